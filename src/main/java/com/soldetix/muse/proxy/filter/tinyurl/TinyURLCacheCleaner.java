/*
 * Tracks the lifetime of tiny URL cache files, both in memory and on disk. On construction it runs
 * a one-time sweep of the tiny URL directory, then registers with the janitor so that clean() runs
 * later. The sweep deletes the whole directory tree when persistence is off, and only orphan files
 * otherwise. clean() evicts expired contexts from the manager's two lists and from the tiny URL
 * map while holding the manager's mutex. It then deletes each evicted context's cache file after
 * the lock is released.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.filter.uid.MuseUIDFilter;
import com.soldetix.muse.proxy.filter.uid.UIDInfo;
import com.soldetix.muse.proxy.util.Cleanable;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TinyURLCacheCleaner implements Cleanable {

	public TinyURLCacheCleaner() {
		boolean persistence = true;

		// Only the text "false", in any letter case, turns persistence off, and any other value
		// leaves it on.
		if ("false".equalsIgnoreCase(MuseProxy.getOptions().getString("PERSISTENCE"))) {
			persistence = false;
		}

		// The startup sweep is set up before this object joins the janitor, so files left over
		// from an earlier run are dealt with independently of the periodic cleaning.
		performStartUpClean(persistence);

		MuseProxy.getJanitor().add(this);
		MuseProxy.log(ICELog.NOTICE, this, "Started TinyURL Cache Cleaner.");
	}

	private void performStartUpClean(boolean persistence) {

		final boolean pers = persistence;

		Runnable runnable = new Runnable() {
			public void run() {
				File dir = new File(getTinyURLDirectory());
				// With persistence, files whose names are still keys in the tiny URL map survive,
				// while without it nothing in the directory does.
				if (pers) {
					try {
						remOrphans(dir);
					} catch (Throwable t) {
						MuseProxy.log(ICELog.ERROR, this, "Unexpected exception while removing orphan tiny URLs:" + MuseProxyServerUtils.getStackTrace(t));
					}
				} else {
					remAll(dir);
				}
			}
		};

		// The sweep runs as a Runnable passed to MuseProxy.getThread rather than inline, and any
		// Throwable from the orphan sweep is logged instead of propagated.
		MuseProxy.getThread(runnable);
	}

	/**
	 * This method is called by the Janitor.<br>
	 * The method is removing all TinyURLContext objects that were not accessed for longer than the XML parameter
	 * "WEB_TINY_URLS_TIMEOUT".<br>
	 */
	public void clean() {

		// Expired contexts are gathered here so that their disk cleanup can happen after the mutex
		// is released.
		List<TinyURLContext> collectedContexts = new ArrayList<TinyURLContext>();
		int numberOfContextsToBeDeleted = 0;
		int numberOfRemainingContexts = 0;

		TinyURLContext value = null;

		UIDInfo uidInfoValue = null;

		synchronized (com.soldetix.muse.proxy.core.MuseProxy.getTinyURLManager().mutex) {

			// *** first we verify lastAccessedTime of TinyURLsWithoutUID ************
			Iterator<TinyURLContextWithoutUID> contextWithoutUIDIterator = com.soldetix.muse.proxy.core.MuseProxy.getTinyURLManager().
			                                                             getTinyURLsWithoutUIDList().iterator();

			// *********** remove only expired tiny urls
			long currentTime = System.currentTimeMillis();
			long tinyURLimeInMilis = getTinyURLsTimeout();
			// The scan also stops at the first null element, leaving any elements after it
			// unchecked in this pass.
			while (contextWithoutUIDIterator.hasNext() && (value = contextWithoutUIDIterator.next()) != null) {

				// The check is strict: with a timeout of 600000 ms, a context last accessed
				// exactly 600000 ms ago stays, while one accessed 600001 ms ago is evicted.
				if ((currentTime - value.getLastAccessedTime()) > tinyURLimeInMilis) {

					collectedContexts.add(value);
					numberOfContextsToBeDeleted++;

					contextWithoutUIDIterator.remove();

				} else {
					numberOfRemainingContexts++;
				}

			}
			contextWithoutUIDIterator = null;

			// *** second we verify lastAccessedTime of TinyURLsWithUID *************
			Iterator<UIDInfo> uidInfoIterator = com.soldetix.muse.proxy.core.MuseProxy.getTinyURLManager().getUIDInfosList().iterator();

			// *********** remove only expired tiny urls
			while (uidInfoIterator.hasNext() && (uidInfoValue = uidInfoIterator.next()) != null) {

				// A UID group expires as a whole, based on the UIDInfo's single access time, so
				// every context in it is collected together.
				if ((currentTime - uidInfoValue.getLastAccessedTime()) > tinyURLimeInMilis) {

					for (int cnt = 0; cnt < uidInfoValue.getTinyURLContextWithUID().size(); cnt++) {

						value = uidInfoValue.getTinyURLContextWithUID().get(cnt);

						collectedContexts.add(value);

					}
					numberOfContextsToBeDeleted += uidInfoValue.getTinyURLContextWithUID().size();

					// The UID is also dropped from MuseUIDFilter's registry, so the filter and the
					// manager list stay consistent.
					MuseUIDFilter.getUIDInfos().remove(uidInfoValue.getUid());
					uidInfoIterator.remove();

				} else {

					numberOfRemainingContexts += uidInfoValue.getTinyURLContextWithUID().size();
				}

			}
			uidInfoIterator = null;

			// sync block ends
		}

		// Each context is removed from the map by ID before cleanup(), because cleanup() sets the
		// ID to null.
		for (int cnt = 0; cnt < collectedContexts.size(); cnt++) {

			value = collectedContexts.get(cnt);
			com.soldetix.muse.proxy.core.MuseProxy.getTinyURLManager().getTinyURLs().remove(value.getID());
			value.cleanup();

		}

		// Nothing is logged or counted in statistics when no context expired.
		if (numberOfContextsToBeDeleted > 0) {
			StringBuilder message = new StringBuilder("Cleaned ");

			if (numberOfContextsToBeDeleted == 1) {
				message.append("1 expired TinyURLContext object.");
			} else {
				message.append(numberOfContextsToBeDeleted).append(" expired TinyURLContext objects.");
			}

			message.append(" Remained ");

			if (numberOfRemainingContexts == 1) {
				message.append("1 TinyURLContext objects.");
			} else {
				message.append(numberOfRemainingContexts).append(" TinyURLContext objects.");
			}

			MuseProxy.log(ICELog.NOTICE, this, message.toString());
			MuseProxy.getStatistics().log(200, this, "491", "" + numberOfContextsToBeDeleted, "" + numberOfRemainingContexts);
		}

		collectedContexts = null;
	}

	/**
	 * Recursively deletes every file and subdirectory below dir, while leaving dir itself in
	 * place.
	 */
	private void remAll(File dir) {
		File[] allFiles = dir.listFiles();
		if (allFiles == null) {
			return;
		}
		for (int i = 0; i < allFiles.length; i++) {
			File file = allFiles[i];
			if (file.isDirectory()) {
				remAll(file);
				file.delete();
			} else {
				file.delete();
			}

		}
	}

	/**
	 * Recursively deletes files that no live context owns, then removes any subdirectory that has
	 * become empty.
	 */
	private void remOrphans(File dir) {

		File[] allFiles = dir.listFiles();
		if (allFiles == null) {
			return;
		}
		for (int i = 0; i < allFiles.length; i++) {
			File file = allFiles[i];
			if (file.isDirectory()) {
				remOrphans(file);
				File[] after = file.listFiles();
				if (after != null && after.length == 0) {
					file.delete();
				}
			} else {
				// Cache files are named by context ID, so a name that is missing from the map
				// marks an orphan.
				if (!com.soldetix.muse.proxy.core.MuseProxy.getTinyURLManager().getTinyURLs().containsKey(file.getName())) {
					file.delete();
				}
			}
		}

	}

	String getTinyURLDirectory() {
		return com.soldetix.muse.proxy.core.MuseProxy.getOptions().getString("WEB_TINY_URLS_DIRECTORY");
	}

	long getTinyURLsTimeout() {
		return com.soldetix.muse.proxy.core.MuseProxy.getOptions().getLong("WEB_TINY_URLS_TIMEOUT");
	}

}
