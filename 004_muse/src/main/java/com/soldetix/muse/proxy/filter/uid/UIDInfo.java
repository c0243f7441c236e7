package com.soldetix.muse.proxy.filter.uid;

import com.soldetix.muse.proxy.filter.tinyurl.TinyURLContextWithUID;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds info about a session UID, such as list of <{@link TinyURLContextWithUID}>s that were served to a user with this specific UID, the UID, the last time this
 * UID was used by the user.
 * 
 * Used by {@link MuseUIDFilter}.
 */
public class UIDInfo {

    /**
     * @see #getLastAccessedTime()
     * @see #setLastAccessedTime(long)
     */
    volatile long lastAccessedTime = System.currentTimeMillis();
    
    
    /**
     * @see #getUid()
     * @see #setUid(String)
     */
    private String uid;
    
    /**
     * Not used by any of the methods in this class.
     */
    private Object mutex = new Object();
    
    /**
     * @see #getTinyURLContextWithUID()
     * @see #setTinyURLContextWithUID(List)
     */
    List<TinyURLContextWithUID> tinyURLContextWithUID = new LinkedList<TinyURLContextWithUID>();

    /**
     * Sets no uid; lastAccessedTime starts at construction time and the context list starts empty.
     */
    public UIDInfo() {
    }
    
    /**
     * Uses {@link #UIDInfo()} and adds and UID to this instance. 
     */
    public UIDInfo(String uid) {
        this();
        this.uid = uid;
    }

    /**
     * @see #lastAccessedTime
     * @return
     */
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /**
     * @see #lastAccessedTime
     * @param lastAccessedTime
     */
    public void setLastAccessedTime(long lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }


    /**
     * @see #uid
     */
    public String getUid() {
        return uid;
    }


    /**
     * @see #uid
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @see #tinyURLContextWithUID
     */
    public List<TinyURLContextWithUID> getTinyURLContextWithUID() {
        // Returns the live list; a LinkedList is not synchronized, so callers sharing it must
        // arrange their own locking.
        return tinyURLContextWithUID;
    }

    /**
     * @see #tinyURLContextWithUID
     */
    public void setTinyURLContextWithUID(List<TinyURLContextWithUID> tinyURLContextWithUID) {
        // Replaces the list reference outright, so a caller that kept the previous list no longer
        // sees updates.
        this.tinyURLContextWithUID = tinyURLContextWithUID;
    }
    
    
    
}
