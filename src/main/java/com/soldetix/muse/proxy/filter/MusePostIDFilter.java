package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Request filter that moves POST bodies through the navigation session, keyed by a generated post
 * ID, so a POST can survive a redirect and be restored on the follow-up request.
 */
public class MusePostIDFilter implements RequestFilter {
    
    /**
     * Holds the session of the request being filtered; filter() sets it and setRewriteURLToRequest
     * reads it, so one instance serves one request at a time.
     */
    NavigationSession session = null;
    private Handler handler;

    Prefs prefs = null;
    /**
     * This method is used to retransform "x-www-urlencoded" content data from navigation session , for POST type 3, or
     * to rewrite a post type 3
     * 
     * @param request
     *            HttpRequest
     */
    public void filter( Request request) throws FilterException
    {
        if( request == null)
            return;

        String musePostID = getAttributeFromRequest( request, Constants.getProperty( "POST_ID_KEYWORD"));
        session = request.getNavigationSession();
        if( session == null)
            return;

        // With no post ID on the request, fall back to one stored in the session; it is removed
        // right after reading so it is used once only.
        if( musePostID == null)
        {
            musePostID = (String) session.getProperty( Constants.getProperty( "POST_ID_KEYWORD"), true);
            if( musePostID != null) // if it's a response from a location header
                session.removeProperty( Constants.getProperty( "POST_ID_KEYWORD"), true);
        }

        // there is an internal muse post ID -> we have to retrieve data from the session

        String postData = null;
        String tmpPostFileStr = null;
        String contentType = null;
        // Body data lives under three session keys: the ID itself for in-memory data, "CT." plus
        // the ID for the content type, and "file." plus the ID for a temporary file path. The file
        // is looked up only when no in-memory data exists.
        if (musePostID != null) {
            postData = session.getPostData( musePostID);
            contentType = session.getPostData( "CT." + musePostID);
            if (postData == null) {
                tmpPostFileStr = session.getPostData("file." + musePostID);
            }
        }

        // a tiny URL request that requires a redirect: the post is transformed into a get
        // and its data is saved in the navigation session

        if( request.getAttribute( Constants.getProperty( "TINYURL_ID_PARAMETER")) != null
                && request.getAttribute( "RequireRedirectAfterFiltersApplied") != null)
        {
            // Without in-memory data there is nothing to save, so a tiny URL request that carries
            // only a temporary file is left unchanged.
            if( request.getData() == null)
                return;

            String proxyHost = (String) request.getAttribute( "NavigationManagerAddress");
            String postID = generatePostID();
            String museProxyID = (String) request.getAttribute( Constants.getProperty( "ID_KEYWORD"));
            String navigationSessionID = (String) request.getAttribute( Constants
                            .getProperty( "MNM_SESSION_KEYWORD"));
            String museHost = (String) request.getAttribute( Constants.getProperty( "MUSE_HOST_KEYWORD"));
            if( museProxyID == null)
                museProxyID = MuseProxyServerUtils.getMuseProxyID( request);

            // The Type3 session flag is parsed with Boolean.valueOf, so a missing flag counts as
            // false.
            setRewriteURLToRequest( request, request.getURL(), museProxyID, navigationSessionID, museHost,
                                    proxyHost, postID, Boolean.valueOf( (String) session.getProperty( "Type3", true)), true);
            request.setAttribute( "RequireRedirectAfterFiltersApplied", "true");
            request.setAttribute( "Source", this.getClass().getName());
            request.setAttribute( "LocationIsRewritten", "true");
            // The data is stored under the new ID only after the URL carrying that ID has been
            // rewritten, so the redirected request can find it.
            session.setPostData( postID, request.getData());
        }
        

        // the request carries POST data, either in memory or in a temporary file
        else if( request.getData() != null && request.getData().length() > 0
                || request.getTemporaryFilePostData() != null)
        {
            // A request that carries a post ID has its own body replaced by the saved one, and the
            // temporary file is cleared so only one body source is left.
            if( musePostID != null && musePostID.length() > 0)
            {
                // transform the request into a POST if we have some data
                if( postData != null)
                {                    
                    request.setData(postData);
                    request.setTemporaryFilePostData(null);
                    if( contentType != null)
                        request.setHeaderField("Content-Type", contentType);
                    else
                        request.setHeaderField(
                                "Content-Type",
                                "application/x-www-form-urlencoded"); /**
                                                                       * user
                                                                       * typed
                                                                       * data
                                                                       * without
                                                                       * evaluating
                                                                       * POST
                                                                       * request.
                                                                       */
                    // the request is still marked as a get -> we have to remove this mark
                    request.setCommand("POST");
                    // Both keys are removed so the saved body is replayed only once.
                    session.removePostData( musePostID); //remove data after use
                    session.removePostData("CT."+musePostID); // remove the Content type after use
                }
                else if (tmpPostFileStr != null) {
                    request.setTemporaryFilePostData(new File(tmpPostFileStr));
                    // The content type may be null here, because the "CT." entry is saved only
                    // when the original request had one.
                    request.setHeaderField("Content-Type", contentType); 
                    request.setCommand("POST");
                    session.removePostData("file." + musePostID); // remove after use
                    session.removePostData("CT." + musePostID); // remove after use
                }

            }
            else if( request.getAttribute( "RequireRedirectAfterFiltersApplied") != null
                    && request.getAttribute( "RequireRedirectAfterFiltersApplied").equals( "true"))
            {
                // change the request data:
                // remove the get parameters from the URL
                // generate a post id and save the post id to navigation session

                String newID = generatePostID();
                // unrewriteURLFromType2 fills this map with the markers it strips from the URL;
                // the ID, session and host values are read from it below.
                HashMap<String, String> extractedMarkers = new HashMap<String, String>();
                String originalURL = MuseProxyServerUtils.unrewriteURLFromType2(request.getURL(), extractedMarkers,null);
                String museProxyID = extractedMarkers.get(Constants.getProperty("ID_KEYWORD"));
                String navigationSessionID = extractedMarkers.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
                String museHost = extractedMarkers.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
                // Without a navigation session ID the URL is not rewritten, so the body is not
                // saved either.
                if (navigationSessionID != null) { // we have data for the type 3 request. Otherwise we don't rewrite
                                                   // the url.
                    String proxyHost = (String) request.getAttribute("NavigationManagerAddress");
                    File src = null;
                    String ct = request.getHeaderField("Content-Type");
                    if ((src = request.getTemporaryFilePostData()) != null) {
                        //The data is already saved in a temporary file
                        try {
                            // The file is copied rather than kept by reference, so the saved body
                            // still exists after the current request is done with its own file.
                            File dst = File.createTempFile("_rwpStreamPost", null, new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")));
                            copyFile(src, dst);
                            session.setPostData("file." + newID, dst.toString());
                        } catch (IOException e) {
                            // If the copy fails, the filter returns without rewriting the URL and
                            // without saving the content type.
                            return;
                        }
                    }
                    else {
                        session.setPostData(newID, request.getData());
                    }
                    if (ct != null) {
                        session.setPostData("CT." + newID, ct);
                    }
                    // The post ID goes into the URL markers here (type3 is false), not into the
                    // session property.
                    setRewriteURLToRequest(request, originalURL, museProxyID, navigationSessionID, museHost, proxyHost,newID, false, false);
                }
            }
        }

        // no POST data in the request: restore it from the session using the post ID
        else
        {
            // Neither a body nor a post ID is present, so there is nothing to restore.
            if( musePostID == null)
                return;

            // set the request data static
            if( postData != null && postData.length() > 0)
            {
                request.setData( postData);
                if( contentType != null)
                    request.setHeaderField("Content-Type", contentType);
                else
                    request.setHeaderField(
                            "Content-Type",
                            "application/x-www-form-urlencoded"); /**
                                                                   * user typed
                                                                   * data without
                                                                   * evaluating
                                                                   * POST
                                                                   * request.
                                                                   */
                // the request is still marked as a get -> we have to remove this mark
                request.setCommand("POST");
                session.removePostData( musePostID); // forget post data
                session.removePostData("CT."+musePostID);
            }
            else if (tmpPostFileStr != null) {
                request.setTemporaryFilePostData(new File(tmpPostFileStr));
                // The restored temporary file is marked for deletion, because its session entry is
                // removed below and nothing else refers to it.
                request.setDelete(true);
                request.setHeaderField("Content-Type", contentType);
                request.setCommand("POST");
                session.removePostData("file." + musePostID); // remove after use
                session.removePostData("CT." + musePostID); // remove after use
            }
            else
            {
                // the post ID has no saved data
                request.setAttribute( "RequireRedirectAfterFiltersApplied", "true");
                request.setAttribute( "Source", this.getClass().getName());
            }
        }

    }

  /*
     * (non-Javadoc)
     * 
     * @see com.soldetix.muse.proxy.core.RequestFilter#setHandler(com.soldetix.muse.proxy.core.Handler)
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    public void setPrefs( Prefs prefs)
    {
        this.prefs = prefs;

    }

    /**
     * The ID is built from the MD5 of the current millisecond time, so two calls in the same
     * millisecond give the same ID. Each byte is written without zero padding, so 0x0A becomes "a"
     * and the length varies. If MD5 is not available, the raw millisecond value is used instead.
     */
    private String generatePostID()
    {
        Long currentTime = new Long(System.currentTimeMillis());

        try
        {
            MessageDigest md;
            // Obtain a new message digest.

            md = MessageDigest.getInstance( "MD5");
            byte[] digest = md.digest( currentTime.toString().getBytes());
            StringBuffer hexString = new StringBuffer();
            for( int i = 0 ; i < digest.length ; i++)
            { // MD5 has hex
                hexString.append( Integer.toHexString( 0xFF & digest[i]));
            }
            return hexString.toString();
        }
        catch( NoSuchAlgorithmException e)
        {
            // use current java time in miliseconds
            return currentTime.toString();
        }
    }

    /**
     * Returns null when there is no original URL; setURLToRequest then leaves the request URL as
     * it is.
     */
    private String rewriteMNMUrl( String originalURL, String museProxyID, String navigationSessionID, String museHost,
            String proxyHost, String proxyProto, String musePostID, boolean type3, String ifHttp, String ifHttps, Object minCfg)
    {
        if( originalURL == null) // we expect this to be filled
            return null;

        HashMap newMarkers = new HashMap();
        newMarkers.put( Constants.getProperty( "ID_KEYWORD"), museProxyID);
        newMarkers.put( Constants.getProperty( "MNM_SESSION_KEYWORD"), navigationSessionID);
        newMarkers.put( Constants.getProperty( "MUSE_HOST_KEYWORD"), museHost);
        
        // The Type 3 form does not put the post ID in the URL. setRewriteURLToRequest stores it in
        // the session instead.
        if (type3) //if is TYPE 3
            return MuseProxyServerUtils.rewriteMNMUrl3(originalURL, newMarkers, proxyHost, proxyProto, ifHttp, ifHttps, minCfg);
        
        if( musePostID != null) // if we have a post ID, add it to the markers structure
            newMarkers.put( Constants.getProperty( "POST_ID_KEYWORD"), musePostID);
        return MuseProxyServerUtils.rewriteMNMUrl( originalURL, newMarkers, proxyHost, proxyProto, ifHttp, ifHttps);
    }

    /**
     * Set the request URL. If the given URL is null do nothing.
     * 
     * @param request
     *            Request
     * @param urlToSet
     *            String
     */
    private void setURLToRequest( Request request, String urlToSet)
    {
        if( urlToSet == null)
            return;
        request.setURL( urlToSet);
    }

    /**
     * Set a rewritten URL to the request.
     * 
     * @param request
     *            Request
     * @param originalURL
     *            String
     * @param museProxyID
     *            String
     * @param navigationSessionID
     *            String
     * @param museHost
     *            String
     * @param proxyHost
     *            String
     * @param musePostID
     *            String
     */
    private void setRewriteURLToRequest( Request request, String originalURL, String museProxyID,
            String navigationSessionID, String museHost, String proxyHost, String musePostID, boolean type3, boolean tinyUrl)
    {
        String newURL = originalURL;
        if( newURL == null)
            newURL = request.getURL();
        String rewrittenURL;
        String proto = MuseProxyServerUtils.getProtocolForRequest( request);
        
        String ifHttp = null;
        String ifHttps = null;
        // Only the tiny URL path reads the IF_HTTP and IF_HTTPS session values. A START_PROTO
        // value, when present, replaces the protocol taken from the request.
        if( tinyUrl){
            this.session = request.getNavigationSession();
            ifHttp = (String)this.session.getProperty("IF_HTTP", false);
            ifHttps = (String)this.session.getProperty("IF_HTTPS", false);
            if (this.session.getProperty("START_PROTO", true) != null) {
                proto = (String) this.session.getProperty("START_PROTO", false); 
            }
        }
        
        Object minCfg = null;
        if (session != null){
            minCfg = session.getProperty("MC", true);
        }
        
        rewrittenURL = rewriteMNMUrl( newURL, museProxyID, navigationSessionID, museHost, proxyHost, proto, musePostID, type3, ifHttp, ifHttps, minCfg);

        setURLToRequest( request, rewrittenURL);
        // For Type 3 the post ID is stored in the session; the first block of filter() reads it
        // back on the follow-up request and removes it.
        if (type3) {
            NavigationSession session = request.getNavigationSession();
            if (session != null) {
                session.setProperty( Constants.getProperty( "POST_ID_KEYWORD"), musePostID);
            }
        }
    }

    private String getAttributeFromRequest( Request request, String attributeName)
    {
        return (String) request.getAttribute( attributeName);
    }
    
    
    /**
     * Copies the source into the destination, replacing what it held. In the finally block, if
     * closing the input throws, the output is not closed.
     */
    public static void copyFile( File source, File destination)
                throws IOException, FileNotFoundException
    {
        byte[] buff = new byte[2048];

        InputStream in = null;
        OutputStream out = null;

        try
        {
            in = new BufferedInputStream( new FileInputStream( source));
            out = new BufferedOutputStream( new FileOutputStream( destination));

            int c = -1;
            while( (c = in.read( buff)) != -1)
            {
                out.write(buff, 0, c);
            }
        }
        finally
        {
            if( in != null)
                in.close();

            if( out != null)
                out.close();
        }
    }
}
