/*
 * Expires TinyURL contexts and removes their cache files. At construction it wipes the TinyURL
 * directory through a runnable passed to MuseProxy.getThread, then registers itself with the
 * janitor as a Cleanable. clean() scans two lists under the TinyURL manager's mutex: the contexts
 * without a UID, and the UIDInfo objects. It unlinks anything idle longer than
 * WEB_TINY_URLS_TIMEOUT. The collected contexts are then dropped from the manager's ID map, and
 * their files are deleted after the lock is released.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.filter.uid.MuseUIDFilter;
import com.soldetix.muse.proxy.filter.uid.UIDInfo;
import com.soldetix.muse.proxy.util.Cleanable;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Periodically removes expired TinyURL contexts and their cache files.
 */
public class TinyURLCacheCleaner implements Cleanable
{
    public TinyURLCacheCleaner() {
        performStartUpClean();
        MuseProxy.getJanitor().add(this);
        MuseProxy.log(4, this, "Started TinyURL Cache Cleaner.");
    }


    private void performStartUpClean() {
        Runnable runnable = new Runnable()
        {
            public void run() {
                // Only the directory's contents are deleted; remAll never deletes the directory
                // passed to it, so the root stays in place for new cache files.
                File dir = new File(getTinyURLDirectory());
                remAll(dir);
            }
        };
        MuseProxy.getThread(runnable);
    }

    public void clean() {

        List<TinyURLContext> collectedContexts = new ArrayList<TinyURLContext>();
        TinyURLContext value = null;
        UIDInfo uidInfoValue = null;

        int numberOfContextsToBeDeleted = 0;
        int numberOfRemainingContexts = 0;

        // The factory takes this same mutex when adding to these lists, so no context is added to
        // a list while it is being iterated and trimmed here.
        synchronized (MuseProxy.getTinyURLManager().mutex) {
            Iterator<TinyURLContextWithoutUID> contextWithoutUIDIterator = MuseProxy.getTinyURLManager().getTinyURLsWithoutUIDList().iterator();
            long currentTime = System.currentTimeMillis();
            long timeout = getTinyURLsTimeout();

            // A null list entry ends the scan early, and any later entries stay unchecked for this
            // pass.
            while (contextWithoutUIDIterator.hasNext() && (value = contextWithoutUIDIterator.next()) != null) {
                // Expiry is strict: with a timeout of 60000 ms, a context idle for exactly 60000
                // ms stays and one idle for 60001 ms is collected.
                if (currentTime - value.getLastAccessedTime() > timeout) {
                    collectedContexts.add(value);
                    numberOfContextsToBeDeleted++;
                    contextWithoutUIDIterator.remove();
                } else {
                    numberOfRemainingContexts++;
                }
            }
            contextWithoutUIDIterator = null;

            Iterator<UIDInfo> uidInfoIterator = MuseProxy.getTinyURLManager().getUIDInfosList().iterator();
            // A UIDInfo expires as a whole, and every context bound to it is collected, because
            // those contexts take their last accessed time from the UIDInfo.
            while (uidInfoIterator.hasNext() && (uidInfoValue = uidInfoIterator.next()) != null) {
                if (currentTime - uidInfoValue.getLastAccessedTime() > timeout) {
                    for (int j = 0; j < uidInfoValue.getTinyURLContextWithUID().size(); j++) {
                        value = (TinyURLContext) uidInfoValue.getTinyURLContextWithUID().get(j);
                        collectedContexts.add(value);
                    }

                    numberOfContextsToBeDeleted += uidInfoValue.getTinyURLContextWithUID().size();

                    // Dropping the uid from MuseUIDFilter's map means that a later request with
                    // the same uid makes the factory create a fresh UIDInfo.
                    MuseUIDFilter.getUIDInfos().remove(uidInfoValue.getUid());
                    uidInfoIterator.remove();
                } else {
                    numberOfRemainingContexts += uidInfoValue.getTinyURLContextWithUID().size();
                }
            }
            uidInfoIterator = null;
        }

        // This loop runs after the synchronized block, so the ID map removal and the file deletion
        // in cleanup() happen without holding the mutex.
        for (int i = 0; i < collectedContexts.size(); i++) {
            value = (TinyURLContext) collectedContexts.get(i);
            MuseProxy.getTinyURLManager().getTinyURLs().remove(value.getID());
            value.cleanup();
        }

        if (numberOfContextsToBeDeleted > 0) {
            StringBuilder message = new StringBuilder("Cleaned ");

            if (numberOfContextsToBeDeleted == 1) {
                message.append("1 expired TinyURLContext object.");
            } else {
                message.append(numberOfContextsToBeDeleted);
                message.append(" expired TinyURLContext objects.");
            }

            message.append(" Remained ");

            if (numberOfRemainingContexts == 1) {
                message.append("1 TinyURLContext objects.");
            } else {
                message.append(numberOfRemainingContexts);
                message.append(" TinyURLContext objects.");
            }

            MuseProxy.log(4, this, message.toString());
            MuseProxy.getStatistics().log(200, this, "491", "" + numberOfContextsToBeDeleted, "" + numberOfRemainingContexts);
        }
        collectedContexts = null;
    }


    //not synchronized
    private void remAll(File dir) {
        // listFiles returns null when dir is not a directory or cannot be read, and that ends this
        // branch of the recursion.
        File[] allFiles = dir.listFiles();

        if (allFiles == null) {
            return;
        }

        for (int i = 0; i < allFiles.length; i++) {
            File file = allFiles[i];

            // Children are removed first because File.delete fails on a directory that is not
            // empty.
            if (file.isDirectory()) {
                remAll(file);
                file.delete();
            } else {
                file.delete();
            }
        }
    }

    String getTinyURLDirectory() {
        return MuseProxy.getOptions().getString("WEB_TINY_URLS_DIRECTORY");
    }

    long getTinyURLsTimeout() {
        return MuseProxy.getOptions().getLong("WEB_TINY_URLS_TIMEOUT");
    }
}
