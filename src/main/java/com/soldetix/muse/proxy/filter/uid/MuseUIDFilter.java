package com.soldetix.muse.proxy.filter.uid;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.util.Hashtable;

/**
 * This filter will check a received request that is received for a specific handler and will extract for that a parameter with a "UID" value 
 * and will update that UID to the navigation session that the current Request is part of. 
 */
public class MuseUIDFilter implements RequestFilter {

	private Handler handler;
	private Prefs prefs = null;

	/**
	 * this hashtable will have sessions uids as keys: uid1, uid2, uid3, uid4... mapped as values to {@link UIDInfo} objects.
	 */
	private static Hashtable<String, UIDInfo> UIDInfos = new Hashtable<String, UIDInfo>();
	
    /**
     * @param prefs the preferences of this filter
     */
	public void setPrefs(Prefs prefs) {
		this.prefs = prefs;
	}

	/**
	 * this method will find if an UID is sent in current request, if so this UID will be set into the navigation session that is attached to the request.
	 */
	@Override
	public void filter(Request request) throws FilterException {
		
        NavigationSession session = request.getNavigationSession();

        // An empty ID is used in log lines when no handler has been attached.
        String connectionId = "";
        if (handler != null) {
        	connectionId = handler.getId();
        }

		String uid = (String)request.getAttribute(Constants.getProperty("SESSION_UID_PARAMETER"));
		
		// An empty UID is not treated as absent, so it passes this check and is processed below.
		if (uid == null) {
			// No UID found in the request.
			return;
		}
		
		
		// Update the last access time of the UID with the current time.
        UIDInfo uidInfo = MuseUIDFilter.getUIDInfos().get(uid);
        // A UID with no registered UIDInfo is still stripped from the request and still stored on
        // the session; only the timestamp update is skipped.
        if (uidInfo != null) {
            uidInfo.setLastAccessedTime(System.currentTimeMillis());
        }
        
        // Remove UID from request parameters.
        request.removeAttribute(Constants.getProperty("SESSION_UID_PARAMETER"));
        
		// The parameter is removed even when there is no session, so it never reaches later
		// processing.
		if (session != null) {
			// update navigation session with found UID.
			String uidFromSession = (String) session.getProperty("UID", true);
			if (uidFromSession != null
					&& uidFromSession.equals(uid)) {
				// the navigation session is already linked with the uid
				MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + connectionId + "] The Navigation Session \"" + session.getSessionID(true) + "\" already contains the UID \"" + uid + "\".");
			} else {
				// Overwrites any different UID already held by the session.
				session.setProperty("UID", uid);
				MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + connectionId + "] Added the UID \"" + uid + "\" to the Navigation Session \"" + session.getSessionID(true) + "\".");
			}
		}

		
	}
	
	/**
	 * Returns the live shared table itself, not a copy, so callers mutate state shared across all
	 * filter instances.
	 */
	public static Hashtable<String, UIDInfo> getUIDInfos() {
        return UIDInfos;
    }

    @Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
