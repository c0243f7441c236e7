/*
 * Takes the source ID marker from the request attributes and records it in the navigation session
 * as SOURCE_ID. Any client keystore options the factory read for that source are recorded with it.
 * The marker attribute is removed from the request before it is checked, so later filters never
 * see it.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.util.Map;

public class MuseSourceIDFilter implements RequestFilter {

	private Handler handler;

	private Prefs prefs = null;

	private Map<String, Map<String, Object>> sourcesOptions = null;

	public void setSourcesOptions(Map<String, Map<String, Object>> sourcesOptions) {
		this.sourcesOptions = sourcesOptions;
	}

	public void filter(Request request) throws FilterException {

		NavigationSession session = request.getNavigationSession();

		// the connection id stays empty when no handler has been set
		String connectionId = "";
		if (this.handler != null) {
			// The handler ID only labels the debug log lines.
			connectionId = this.handler.getId();
		}
		
		String sourceIdMarker = (String) request.getAttribute(Constants.getProperty("SOURCE_ID_PARAMETER"));
		request.removeAttribute(Constants.getProperty("SOURCE_ID_PARAMETER"));
		// validate the source_id marker.
		if (sourceIdMarker == null || sourceIdMarker.length() == 0) {
			return;
		}

		// With no session the marker is dropped without effect.
		if (session != null) {

			// When the session already holds the same ID the method returns before the option
			// lookup. Keystore options are therefore copied only when the source ID is first set
			// or changes.
			String sourceIdFromSession = (String) session.getProperty("SOURCE_ID", true);
			// if the navigation session already contains the same source_id marker then do not proceed further.
			if (sourceIdFromSession != null && sourceIdFromSession.equals(sourceIdMarker)) {
				MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + connectionId + "] The Navigation Session \""
								+ session.getSessionID(true) + "\" already contains the \"" + "SOURCE_ID" + "\"=\"" + sourceIdMarker
								+ "\" property.");
				return;
			}

			// set the sourceID marker into the navigation session.
			session.setProperty("SOURCE_ID", sourceIdMarker);

			MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + connectionId + "] Added the \"" + "SOURCE_ID" + "\"=\"" + sourceIdMarker
							+ "\" property to the Navigation Session \"" + session.getSessionID(true) + "\".");
			
			if (sourcesOptions != null) {
				Map<String, Object> options = sourcesOptions.get(sourceIdMarker);
				if (options != null) {
					// Options are copied only when the entry holds CLIENT_KEYSTORE, and the
					// password is copied with it even if null.
					String clientKS = (String) options.get("CLIENT_KEYSTORE"); 
					if (clientKS != null) {
						String clientKSPwd = (String) options.get("CLIENT_KEYSTORE_PWD");
						session.setProperty("CLIENT_KEYSTORE", clientKS);
						session.setProperty("CLIENT_KEYSTORE_PWD", clientKSPwd);
					}
				}
			}
		}
	}

	public void setPrefs(Prefs prefs) {
		this.prefs = prefs;
	}

	/**
	 * Sets the filter's forwarded handler.
	 * 
	 * @param handler the handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
