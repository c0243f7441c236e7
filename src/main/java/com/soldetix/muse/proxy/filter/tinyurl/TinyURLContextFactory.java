/*
 * Builds tiny URL contexts and files them where TinyURLCacheCleaner looks for them. With a uid, a
 * context goes under a UIDInfo shared by all contexts of that uid; without one, it goes in the
 * manager's list of contexts without a UID. Each list or map change is made under the TinyURL
 * manager's mutex.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.filter.uid.MuseUIDFilter;
import com.soldetix.muse.proxy.filter.uid.UIDInfo;

public class TinyURLContextFactory
{
    /**
     * Creates a TinyURLContext, bound to the UIDInfo of the given uid when there is one.
     * @param uid
     * @param tinyURLUniqueID
     * @return TinyUrlContext
     */
    public TinyURLContext getTinyURLContext(String uid, String tinyURLUniqueID) {
        TinyURLContext urlContext = null;
        if (uid != null) {
            synchronized (MuseProxy.getTinyURLManager().mutex) {
                UIDInfo uidInfo = MuseUIDFilter.getUIDInfos().get(uid);
                // The first context for a uid creates its UIDInfo and records it in both
                // MuseUIDFilter's map and the manager's list, the two places the cleaner removes
                // it from.
                if (uidInfo == null) {
                    uidInfo = new UIDInfo(uid);
                    MuseUIDFilter.getUIDInfos().put(uid, uidInfo);
                    MuseProxy.getTinyURLManager().getUIDInfosList().add(uidInfo);
                }
                // Creating a context counts as an access, so it also renews the expiry of the
                // uid's existing contexts.
                uidInfo.setLastAccessedTime(System.currentTimeMillis());
                urlContext = new TinyURLContextWithUID(tinyURLUniqueID);
                ((TinyURLContextWithUID) urlContext).setUIDInfo(uidInfo);
                uidInfo.getTinyURLContextWithUID().add((TinyURLContextWithUID) urlContext);
            }
        } else {
            urlContext = new TinyURLContextWithoutUID(tinyURLUniqueID);
            synchronized (MuseProxy.getTinyURLManager().mutex) {
                MuseProxy.getTinyURLManager().getTinyURLsWithoutUIDList().add((TinyURLContextWithoutUID) urlContext);
            }
        }
        return urlContext;
    }
}
