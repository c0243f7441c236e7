/*
 * Tiny URL context that tracks its own last accessed time, which starts at construction and is
 * refreshed only by getURL(true); the cleaner expires it on that timestamp alone.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

/**
 * A TinyURLContext that keeps its own last accessed time.
 */
public class TinyURLContextWithoutUID extends TinyURLContext
{
    long lastAccessedTime;

    public TinyURLContextWithoutUID(String tinyURLUniqueID) {
        super(tinyURLUniqueID);
        lastAccessedTime = System.currentTimeMillis();
    }

    public String getURL(boolean updateLastAccessedTime) {
        if (updateLastAccessedTime) {
            lastAccessedTime = System.currentTimeMillis();
        }
        return readFromDisk("URL");
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }
}
