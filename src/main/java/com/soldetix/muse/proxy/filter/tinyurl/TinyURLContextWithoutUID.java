/*
 * Variant that keeps its own last access time, starting from construction and refreshed by
 * getURL(true).
 */
package com.soldetix.muse.proxy.filter.tinyurl;

public class TinyURLContextWithoutUID extends TinyURLContext {

	long lastAccessedTime = System.currentTimeMillis();

	public TinyURLContextWithoutUID(String tinyURLUniqueID) {
		super(tinyURLUniqueID);
	}

	@Override
	public String getURL(boolean updateLastAccessedTime) {
		if (updateLastAccessedTime) {
			lastAccessedTime = System.currentTimeMillis();
		}
		return readFromDisk("URL");
	}

	@Override
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	@Override
	public void expire() {
		// Backdates the access by the timeout minus one second: with a 600000 ms timeout it
		// subtracts 599000 ms, so the cleaner evicts the context once about one more second
		// passes.
		lastAccessedTime -= ((com.soldetix.muse.proxy.core.MuseProxy.getOptions().getLong("WEB_TINY_URLS_TIMEOUT") - 1000));
	}

}
