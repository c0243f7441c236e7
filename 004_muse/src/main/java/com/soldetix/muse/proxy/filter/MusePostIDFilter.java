/*
 * Carries form POST bodies across redirects by storing them in the navigation session under a
 * generated post ID and later restoring them onto a request. filter first finds the post ID,
 * either from a request attribute or from a session property that is removed as soon as it is
 * read. It then takes one of three branches. A tiny-URL redirect stores the body and rewrites the
 * URL with a new ID. A request that already has a body either has that body replaced by stored
 * data, or has it stored and its URL rewritten for a pending redirect. A request with no body has
 * its stored data replayed as a POST. The session field is set at the start of each filter call
 * and reused by setRewriteURLToRequest, so the helpers depend on filter having run first.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class MusePostIDFilter implements RequestFilter {

    /**
     * Navigation session of the request last passed to filter; setRewriteURLToRequest also uses it
     * and reassigns it in the tiny-URL case.
     */
    NavigationSession session = null;
    private Handler handler;
    Prefs prefs = null;

    public MusePostIDFilter() {
    }

    public void filter(Request req) throws FilterException {
        if (req == null) return;

        // An explicit post ID marker on the request takes priority over one remembered in the
        // session.
        String musePostID = getAttributeFromRequest(req, Constants.getProperty("POST_ID_KEYWORD"));
        session = req.getNavigationSession();

        if (session == null) return;

        if (musePostID == null) {
            // Falls back to the ID that a type-3 rewrite left in the session; it is removed once
            // read, so it serves one request only.
            musePostID = (String)session.getProperty( Constants.getProperty("POST_ID_KEYWORD"), true);
            if (musePostID != null)
                session.removeProperty(Constants.getProperty("POST_ID_KEYWORD"), true);
        }
        String postData = null;

        if (musePostID != null) {
            postData = session.getPostData(musePostID);
        }

        // Tiny-URL branch, taken only when both the tiny-URL attribute and the redirect attribute
        // are present; a request without a body leaves here unchanged.
        if (req.getAttribute(Constants.getProperty("TINYURL_ID_PARAMETER")) != null && req.getAttribute("RequireRedirectAfterFiltersApplied") != null) {
            if (req.getData() == null) return;

            String proxyHost = (String)req.getAttribute("NavigationManagerAddress");
            String postID = generatePostID();
            String museProxyID = (String) req.getAttribute(Constants.getProperty("ID_KEYWORD"));
            String navigationSessionID = (String) req.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));
            String museHost = (String) req.getAttribute(Constants.getProperty("MUSE_HOST_KEYWORD"));
            if (museProxyID == null) {
                museProxyID = MuseProxyServerUtils.getMuseProxyID(req);
            }
            // The Type3 session property is parsed with Boolean.valueOf, so null or any text other
            // than "true" (in any case) gives false. tinyUrl=true makes the rewrite read IF_HTTP,
            // IF_HTTPS and START_PROTO from the session.
            setRewriteURLToRequest(req, req.getURL(), museProxyID, navigationSessionID, museHost, proxyHost, postID, Boolean.valueOf((String)session.getProperty("Type3", true)).booleanValue(), true);

            req.setAttribute("RequireRedirectAfterFiltersApplied", "true");
            req.setAttribute("Source", getClass().getName());
            req.setAttribute("LocationIsRewritten", "true");
            // The body is stored under the same ID that the rewritten URL carries, so the
            // redirected request can fetch it back by that ID.
            session.setPostData(postID, req.getData());

        } else if (req.getData() != null && req.getData().length() > 0) {

            if (musePostID != null && musePostID.length() > 0) {
                // A body plus a post ID with nothing stored for that ID leaves the request as it
                // is.
                if (postData == null) return;

                // Stored data replaces the incoming body, and the request is forced into a
                // form-encoded POST; the stored entry is then dropped so it is replayed once.
                req.setData(postData);
                req.setHeaderField("Content-Type", "application/x-www-form-urlencoded");
                req.setCommand("POST");

                session.removePostData(musePostID);

            } else if (req.getAttribute("RequireRedirectAfterFiltersApplied") != null && req.getAttribute("RequireRedirectAfterFiltersApplied").equals("true")) {
                // Pending redirect with a body but no post ID: the type-2 URL is un-rewritten to
                // recover its markers, and the body is stored under a fresh ID that the new
                // rewritten URL carries.
                String newID = generatePostID();
                HashMap<String, String> extractedMarkers = new HashMap<String, String>();
                String originalURL = MuseProxyServerUtils.unrewriteURLFromType2(req.getURL(), extractedMarkers, null);
                String museProxyID = extractedMarkers.get(Constants.getProperty("ID_KEYWORD"));
                String navigationSessionID = extractedMarkers.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
                String museHost = extractedMarkers.get(Constants.getProperty("MUSE_HOST_KEYWORD"));

                // If the URL carries no session marker, nothing is stored and the URL is left
                // untouched.
                if (navigationSessionID != null) {
                    String proxyHost = (String)req.getAttribute("NavigationManagerAddress");
                    session.setPostData(newID, req.getData());
                    setRewriteURLToRequest(req, originalURL, museProxyID, navigationSessionID, museHost, proxyHost, newID, false, false);
                }
            }

        } else if (musePostID != null) {

            // Request with no body but with a post ID: stored data turns it into a POST; if
            // nothing is stored, the request is flagged for a redirect instead.
            if (postData != null && postData.length() > 0) {
                req.setData(postData);
                req.setHeaderField("Content-Type", "application/x-www-form-urlencoded");
                req.setCommand("POST");

                session.removePostData(musePostID);

            } else {
                req.setAttribute("RequireRedirectAfterFiltersApplied", "true");
                req.setAttribute("Source", getClass().getName());
            }
        }
    }

    public void setHandler(Handler h) {
        handler = h;
    }

    public void setPrefs(Prefs prefs) {
        this.prefs = prefs;
    }

    // hex MD5 of the current time, or the plain time if MD5 is unavailable
    private String generatePostID() {
        Long currentTime = new Long(System.currentTimeMillis());
        String temp = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            temp = currentTime.toString();

            byte[] sessionID = md.digest(temp.getBytes());
            StringBuffer hexString = new StringBuffer();

            // Each byte is printed without zero padding, so a byte such as 0x0A adds the single
            // digit "a" and IDs can be shorter than 32 characters.
            for (int i=0; i < sessionID.length; i++)
                hexString.append(Integer.toHexString(0xFF & sessionID[i]));
            temp = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            temp = currentTime.toString();
        }
        return temp;
    }

    /**
     * Builds the marker map for the rewrite. On the type-3 path the post ID is never put in the
     * map; setRewriteURLToRequest keeps it in the session instead. Other URLs carry the ID
     * whenever it is non-null.
     */
    private String rewriteMNMUrl(String originalURL, String museProxyID, String navigationSessionID, String museHost, String proxyHost, String proxyProto, String musePostID, boolean type3, String ifHttp, String ifHttps) {
        if (originalURL == null)
            return null;

        HashMap newMarkers = new HashMap();

        newMarkers.put(Constants.getProperty("ID_KEYWORD"), museProxyID);
        newMarkers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), navigationSessionID);
        newMarkers.put(Constants.getProperty("MUSE_HOST_KEYWORD"), museHost);

        if (type3) {
            return MuseProxyServerUtils.rewriteMNMUrl3(originalURL, newMarkers, proxyHost, proxyProto, ifHttp, ifHttps);
        } else {

            if (musePostID != null)
                newMarkers.put(Constants.getProperty("POST_ID_KEYWORD"), musePostID);

            return MuseProxyServerUtils.rewriteMNMUrl(originalURL, newMarkers, proxyHost, proxyProto, ifHttp, ifHttps);
        }
    }

    /**
     * A null rewrite result leaves the request URL as it was.
     */
    private void setURLToRequest(Request request, String urlToSet) {
        if (urlToSet == null)
            return;
        request.setURL(urlToSet);

    }

    /**
     * Uses the request's own URL when originalURL is null. The protocol comes from the request
     * unless a tiny-URL rewrite finds START_PROTO in the session.
     */
    private void setRewriteURLToRequest(Request request, String originalURL, String museProxyID, String navigationSessionID, String museHost, String proxyHost, String musePostID, boolean type3, boolean tinyUrl) {
        String newURL = originalURL;
        String proto = null;

        if (newURL == null) {
            newURL = request.getURL();
        }
        proto = MuseProxyServerUtils.getProtocolForRequest(request);
        String ifHttp = null;
        String ifHttps = null;
        if (tinyUrl) {
            // Expects the request to have a navigation session; filter only reaches this point
            // after checking for one.
            session = request.getNavigationSession();
            ifHttp = (String)session.getProperty("IF_HTTP", false);
            ifHttps = (String)session.getProperty("IF_HTTPS", true);
            if (session.getProperty("START_PROTO", true) != null)
                proto = (String)session.getProperty("START_PROTO", true);
        }
        String rewrittenURL = rewriteMNMUrl(newURL, museProxyID, navigationSessionID, museHost, proxyHost, proto, musePostID, type3, ifHttp, ifHttps);
        setURLToRequest(request, rewrittenURL);

        // For type-3 rewrites the post ID is kept in the session, where filter reads it and
        // removes it on the next request.
        if (type3) {
            NavigationSession session = request.getNavigationSession();
            if (session != null) {
                session.setProperty(Constants.getProperty("POST_ID_KEYWORD"), musePostID);
            }
        }
    }

    private String getAttributeFromRequest(Request request, String attributeName) {
        return (String)request.getAttribute(attributeName);
    }

}
