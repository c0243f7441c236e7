/*
 * Tiny URL context whose last accessed time lives in a shared UIDInfo, so reading any one context
 * through getURL(true) renews the expiry of every context bound to that UIDInfo.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.muse.proxy.filter.uid.UIDInfo;

/**
 * A TinyURLContext whose last accessed time is kept by its UIDInfo.
 */
public class TinyURLContextWithUID extends TinyURLContext
{
    UIDInfo uidInfo;

    public TinyURLContextWithUID(String tinyURLUniqueID) {
        super(tinyURLUniqueID);
    }

    /**
     * The URL is always read back from the cache file, never from memory.
     */
    public String getURL(boolean updateAccessedTime) {
        if (updateAccessedTime) {
            Long lastAccessedTime = System.currentTimeMillis();
            if (uidInfo != null) {
                uidInfo.setLastAccessedTime(lastAccessedTime);
            }
        }
        return readFromDisk("URL");
    }

    /**
     * Until setUIDInfo is called, the context ages from its creation time.
     */
    public long getLastAccessedTime() {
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
