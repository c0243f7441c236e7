/*
 * Appends the client's address to the X-Forwarded-For header of outgoing requests when the
 * X_FORWARDED_FOR_PARAMETER marker, or a value remembered in the navigation session, is "true".
 * The one-argument filter reads the session value first. It then calls the two-argument filter,
 * which consumes the marker and stores a true value in the session for later requests.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;

public class HeaderMuseXForwardedForFilter implements RequestFilter {

    Handler handler;

    Prefs prefs;

    HeaderMuseXForwardedFor factory;

    HeaderMuseXForwardedForFilter(HeaderMuseXForwardedFor factory) {
        this.factory = factory;
    }



    public void setPrefs(Prefs prefs) {
        this.prefs = prefs;
    }


    public String filter(Request req, String x_forwarded_for_key) throws FilterException {

        NavigationSession session = req.getNavigationSession();

        String x_forwarded_for_value  = (String)req.getAttribute(x_forwarded_for_key);

        if (session != null) {

            // Boolean.valueOf is true only for "true" in any case, and false for null, so only
            // such a value is remembered. Any other non-null value is still removed below but does
            // not clear a stored one.
            if ( Boolean.valueOf(x_forwarded_for_value) ) {
                session.setProperty("X-Forwarded-For",x_forwarded_for_value);
            }

            if (x_forwarded_for_value != null) {
                req.removeAttribute(x_forwarded_for_key);
            }
        }

        return x_forwarded_for_value;
    }



    public void filter(Request req) throws FilterException {
        String x_forwarded_for_key = Constants.getProperty("X_FORWARDED_FOR_PARAMETER");

        String x_forwarded_for_session_value = null;

        NavigationSession session = req.getNavigationSession();

        if (session != null) {
            x_forwarded_for_session_value = (String)session.getProperty("X-Forwarded-For", true);
        }

        // A marker on this request overrides the session value even when it is not true, e.g.
        // "false" turns the header off for this request only.
        String x_forwarded_for_value = filter(req, x_forwarded_for_key);
        if (x_forwarded_for_value == null && x_forwarded_for_session_value != null) {
            x_forwarded_for_value = x_forwarded_for_session_value;
        }

        if ( Boolean.valueOf(x_forwarded_for_value) && (session != null) ) {
            String clientAddress  = session.getParent().getHostAddress();

            // Nothing is added when the client address equals the handler's server IP, or before
            // setHandler has been called.
            if( (clientAddress != null) && (handler !=null) && (!clientAddress.equals(handler.getServerIP()) ) ) {

                String initial_value = "";

                if (req.containsHeaderField("X-Forwarded-For")) {
                    initial_value = req.getHeaderField("X-Forwarded-For") + ", ";
                    req.removeHeaderField("X-Forwarded-For");
                }

                initial_value += clientAddress;
                req.setHeaderField("X-Forwarded-For", initial_value);
            }

        }
    }


    /**
     * Sets the handler of this filter.
     * @param handler the Handler
     */
    public void setHandler(Handler handler) {
      this.handler = handler;
    }

}
