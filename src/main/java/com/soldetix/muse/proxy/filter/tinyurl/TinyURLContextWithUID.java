/*
 * Variant whose last access time lives in a shared UIDInfo, so reading any context of a UID keeps
 * the whole group alive. Forcing expiry does nothing here.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.muse.proxy.filter.uid.UIDInfo;

public class TinyURLContextWithUID extends TinyURLContext {

	UIDInfo uidInfo;

	public TinyURLContextWithUID(String tinyURLUniqueID) {
		super(tinyURLUniqueID);
	}

	@Override
	public String getURL(boolean updateAccessedTime) {
		if (updateAccessedTime) {
			Long lastAccessedTime = Long.valueOf(System.currentTimeMillis());
			if (uidInfo != null) {
				uidInfo.setLastAccessedTime(lastAccessedTime);
			}
		}
		return readFromDisk("URL");
	}

	public void expire() {
	}

	@Override
	public long getLastAccessedTime() {
		// Without a UIDInfo, the creation time counts as the last access.
		long lastAccessedTime = getCreationTime();
		if (uidInfo != null) {
			lastAccessedTime = uidInfo.getLastAccessedTime();
		}
		return lastAccessedTime;
	}

	public void setUIDInfo(UIDInfo uidInfo) {
		this.uidInfo = uidInfo;
	}

	public UIDInfo getUIDInfo() {
		return uidInfo;
	}

}
