/*
 * Groups the tiny URL contexts that belong to one UID under a single last access time. The cleaner
 * evicts the whole group once that time is older than the timeout.
 */
package com.soldetix.muse.proxy.filter.uid;

import com.soldetix.muse.proxy.filter.tinyurl.TinyURLContextWithUID;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class UIDInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;
	private transient Object mutex = new Object();
	/**
	 * This is volatile so that a refresh written by getURL on one thread is seen by the cleaner
	 * reading it on another.
	 */
	volatile long lastAccessedTime = System.currentTimeMillis();
	
	/**
	 * The cleaner evicts and counts every element of this list together when the UID expires.
	 */
	List<TinyURLContextWithUID> tinyURLContextWithUID = new LinkedList<TinyURLContextWithUID>();

	public UIDInfo(){}

    public UIDInfo(String uid){

        this.uid = uid;
    }
    
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}
	public void setLastAccessedTime(long lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public List<TinyURLContextWithUID> getTinyURLContextWithUID() {
		return tinyURLContextWithUID;
	}
	public void setTinyURLContextWithUID(List<TinyURLContextWithUID> tinyURLContextWithUID) {
		this.tinyURLContextWithUID = tinyURLContextWithUID;
	}
	


}
