/*
 * Adds a Proxy-Authorization header to outgoing requests and learns the scheme from
 * Proxy-Authenticate challenges in replies, keeping all of its state in the navigation session.
 * The request filter first consumes the proxy authorization marker and stores the decoded user
 * name and password. It then builds a Basic, Digest or NTLM header according to the stored
 * PROXY_AUTHORIZATION_SCHEME, defaulting to Basic. The reply filter parses a Digest or NTLM
 * challenge, stores the authorization object and scheme in the session and flags the reply with
 * MustReissueTheRequest. A scheme learned from a reply therefore takes effect only on a request
 * filtered after that reply.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationBasic;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationDigest;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationNTLM;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationNTLMException;

/**
 * Filter used to handle the authorization scheme required by the remote server, starting
 * from the current proxy authorization marker in the header of the HTTP request.
 * This implementation is used by {@link HeaderMuseProxyAuthorization HeaderMuseProxyAuthorization<code>HeaderMuseProxyAuthorization</code>}.
 * It can handle the Basic, Digest, and NTLM authorization protocols.
 */
public class HeaderMuseProxyAuthorizationFilter implements RequestFilter, ReplyFilter {
    /** the MuseProxy filter manager */
    Handler handler;
    /** set of configurable options */
    Prefs prefs;

    /** a reference to the factory which created this MuseProxy filter */
    HeaderMuseProxyAuthorization factory;
    private String currentDomain = null;

    HeaderMuseProxyAuthorizationFilter(HeaderMuseProxyAuthorization factory) {
        this.factory = factory;
    }

    /**
     * Set the preferences for this filter.
     * @param prefs set of configurable options
     */
    public void setPrefs(Prefs prefs) {
        this.prefs = prefs;
    }

    /**
     * Consumes the proxy authorization marker and records its credentials in the session under
     * PROXY_AUTHORIZATION_USER_NAME and PROXY_AUTHORIZATION_USER_PASSWORD. The Basic branch of the
     * request filter and both reply branches read these two properties.
     */
    private void processProxyAuthorizationMarker(Request request) {
        String markerName = Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER");
        String markerValue = (String)request.getAttribute(markerName);

        // An absent or empty marker leaves the request, and any credentials already in the
        // session, untouched.
        if( markerValue == null || markerValue.length() == 0 ) return;

        // The marker is removed before the session check, so it is consumed even when there is no
        // session to store it in.
        request.removeAttribute(markerName);

        NavigationSession session = request.getNavigationSession();
        if( session == null ) return;

        String proxyAuthorizationUserName = null;
        String proxyAuthorizationUserPassword = null;

        // The marker may carry a "Basic " prefix, as a header value would; it is stripped so that
        // only the encoded part is decoded.
        String possiblePrefix = "Basic ";
        if( MuseProxyServerUtils.startsWith(markerValue,possiblePrefix,0,true) )
            markerValue = markerValue.substring(possiblePrefix.length());

        try {

            // Bytes become text in the platform default charset. The split is at the first colon
            // only, so a decoded "u:p:q" gives user "u" and password "p:q". With no colon, the
            // whole text is the user name and the password is empty.
            String authorizationDecoded = new String(ICEBase64.decode(markerValue));
            int index = authorizationDecoded.indexOf(":");
            if( index != -1 ){
                proxyAuthorizationUserName = authorizationDecoded.substring(0,index);
                proxyAuthorizationUserPassword = authorizationDecoded.substring(index+":".length());
            } else {
                proxyAuthorizationUserName = authorizationDecoded;
                proxyAuthorizationUserPassword = "";
            }

            session.setProperty("PROXY_AUTHORIZATION_USER_NAME",proxyAuthorizationUserName);
            session.setProperty("PROXY_AUTHORIZATION_USER_PASSWORD",proxyAuthorizationUserPassword);

        } catch(Exception ex) {
            // A decode failure is only logged, and the session keeps whatever credentials it had
            // before.
            MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(ex));
        }//end try
    }

    /**
     * Before sending the HTTP request to the remote server, the filter verifies if
     * it must perform an authorization.
     * @param request the content of the HTTP request sent to the remote server
     * @exception FilterException
     */
    public void filter(Request request) throws FilterException {
        // NativeSiteHost, when set and non-empty, takes precedence over the request's own host.
        String nativeSiteHost = (String)request.getAttribute("NativeSiteHost");
        if (nativeSiteHost == null || nativeSiteHost.length() == 0) {
          nativeSiteHost = request.getHost();
        }

        currentDomain = nativeSiteHost;
        int pos = currentDomain.indexOf('.');
        if (pos  > 0) {
            currentDomain = currentDomain.substring(pos);
        }

        // Runs before the scheme lookup so that credentials arriving with this very request are
        // available to the Basic branch below.
        processProxyAuthorizationMarker(request);

        NavigationSession session = request.getNavigationSession();
        // Without a session there is no authorization state, so the request goes out unchanged.
        if( session == null ) return;

        String proxyAuthorizationScheme = (String)session.getProperty("PROXY_AUTHORIZATION_SCHEME",true);
        // While no challenge has set a scheme, Basic is tried with whatever credentials the marker
        // supplied.
        if( proxyAuthorizationScheme == null ) {
            proxyAuthorizationScheme = "Basic";
        }//end if

        if( proxyAuthorizationScheme.equals("Basic") ) {

            AuthorizationBasic proxyAuthorizationBasic = (AuthorizationBasic)session.getProperty("PROXY_AUTHORIZATION_BASIC",true);

            // The Basic object is built once, when both credentials are present, and is then
            // cached in the session. Later markers update the stored user name and password but
            // not this cached object.
            if( proxyAuthorizationBasic == null ) {
                String proxyAuthorizationUserName = (String)session.getProperty("PROXY_AUTHORIZATION_USER_NAME",true);
                String proxyAuthorizationUserPassword = (String)session.getProperty("PROXY_AUTHORIZATION_USER_PASSWORD",true);

                if( proxyAuthorizationUserName != null && proxyAuthorizationUserPassword != null ) {

                    proxyAuthorizationBasic = new AuthorizationBasic(proxyAuthorizationUserName,proxyAuthorizationUserPassword);
                    session.setProperty("PROXY_AUTHORIZATION_BASIC",proxyAuthorizationBasic);
                }
            }

            // Nothing is added while no credentials have been seen. Otherwise an existing
            // Proxy-Authorization header is dropped first, so only the value computed here is
            // sent.
            if( proxyAuthorizationBasic != null ) {

                if(request.getHeaderField("Proxy-Authorization") != null){
                    request.removeHeaderField("Proxy-Authorization");
                }

                request.addHeaderField("Proxy-Authorization",proxyAuthorizationBasic.computeAuthorization());
            }//end if

        } else if( proxyAuthorizationScheme.equals("Digest") ) {

            AuthorizationDigest proxyAuthorizationDigest = (AuthorizationDigest)session.getProperty("PROXY_AUTHORIZATION_DIGEST",true);

            // A Digest header can only be built after a reply challenge has supplied a nonce;
            // until then the request is sent without one.
            if( proxyAuthorizationDigest == null || proxyAuthorizationDigest.getNonce() == null ) return;
            // The same session object is mutated on every request. computeNc runs and this
            // request's URI and method are set before the header value is computed from them.
            proxyAuthorizationDigest.computeNc();
            proxyAuthorizationDigest.setRequestURI(request.getFile());
            proxyAuthorizationDigest.setRequestMethod(request.getCommand());

            try {
                // If computing fails, the error is logged and any Proxy-Authorization header the
                // request already had stays, because removal comes after the computation.
                String proxyAuthorization = proxyAuthorizationDigest.computeAuthorization();

                if(request != null && request.getHeaderField("Proxy-Authorization") != null){
                    request.removeHeaderField("Proxy-Authorization");
                }

                request.addHeaderField("Proxy-Authorization",proxyAuthorization);

            } catch(Exception e) { MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e)); }//end catch

        } else if( proxyAuthorizationScheme.equals("NTLM") ) {

            // NTLM state exists only after a reply challenge has created it; without it nothing is
            // added.
            AuthorizationNTLM proxyAuthorizationNTLM = (AuthorizationNTLM)session.getProperty("PROXY_AUTHORIZATION_NTLM",true);

            if( proxyAuthorizationNTLM != null ){
                try{
                    // If computing the message fails, the exception is logged and any existing
                    // header stays as it was.
                    String message = proxyAuthorizationNTLM.computeAuthorization();

                    if(request != null && request.getHeaderField("Proxy-Authorization") != null){
                        request.removeHeaderField("Proxy-Authorization");
                    }

                    request.addHeaderField("Proxy-Authorization",message);

                }catch(AuthorizationNTLMException e){MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));}//end catch

            }//end if

        }//end if
    }

    /**
     * Verifies if the server requires an authorization. If it is necessary the reply will be processed
     * @param reply the content of the HTTP reply received from the remote server
     * @exception FilterException
     */
    public void filter(Reply reply) throws FilterException {
        // Only replies that carry a Proxy-Authenticate challenge are handled; all others pass
        // through unchanged.
        String proxyAuthenticateHeaderValue = reply.getHeaderField("Proxy-Authenticate");

        if( proxyAuthenticateHeaderValue == null ) return;

        // Credentials default to empty strings when there is no session or the marker never
        // supplied them, so the reply branches never build authorization objects with null values.
        String proxyAuthorizationUserName = "";
        String proxyAuthorizationUserPassword = "";

        NavigationSession session = reply.getNavigationSession();

        if( session != null ) {
            proxyAuthorizationUserName = (String)session.getProperty("PROXY_AUTHORIZATION_USER_NAME",true);
            if( proxyAuthorizationUserName == null ) proxyAuthorizationUserName = "";

            proxyAuthorizationUserPassword = (String)session.getProperty("PROXY_AUTHORIZATION_USER_PASSWORD",true);
            if( proxyAuthorizationUserPassword == null ) proxyAuthorizationUserPassword = "";
        }//end if

        // Digest is matched anywhere in the challenge, while NTLM below must start it. A challenge
        // containing neither, such as a Basic one, changes nothing.
        if( proxyAuthenticateHeaderValue.indexOf("Digest") != -1 ) {

            int firstIndex = -1, lastIndex;

            // Without a session nothing can be stored, so the reply is not flagged.
            if( session != null ) {

                AuthorizationDigest proxyAuthorizationDigest = (AuthorizationDigest)session.getProperty("PROXY_AUTHORIZATION_DIGEST",true);

                // An existing digest object is reused, so fields absent from a new challenge keep
                // their earlier values.
                if( proxyAuthorizationDigest == null ) {
                    proxyAuthorizationDigest = new AuthorizationDigest(proxyAuthorizationUserName,proxyAuthorizationUserPassword);
                }//end if

                // Each parameter is read as the text between its quoted opening and the next
                // quote, e.g. nonce="abc" yields abc. A parameter that is missing or lacks a
                // closing quote is skipped, and unquoted values are not recognised.
                int index = proxyAuthenticateHeaderValue.indexOf("nonce=\"");
                if( index != -1 ) {
                    firstIndex = index + "nonce=\"".length();
                    lastIndex = proxyAuthenticateHeaderValue.indexOf("\"",firstIndex);
                    if( lastIndex != -1 ) {
                        String proxyAuthorizationNonce = proxyAuthenticateHeaderValue.substring(firstIndex,lastIndex);
                        proxyAuthorizationDigest.setNonce(proxyAuthorizationNonce);
                    }//end if
                }//end if

                index = proxyAuthenticateHeaderValue.indexOf("realm=\"");
                if( index != -1 ) {
                    firstIndex = index + "realm=\"".length();
                    lastIndex = proxyAuthenticateHeaderValue.indexOf("\"",firstIndex);
                    if( lastIndex != -1 ) {
                        String proxyAuthorizationRealm = proxyAuthenticateHeaderValue.substring(firstIndex,lastIndex);
                        proxyAuthorizationDigest.setRealm(proxyAuthorizationRealm);
                    }//end if
                }//end if

                index = proxyAuthenticateHeaderValue.indexOf("qop=\"");
                if( index != -1 ) {
                    firstIndex = index + "qop=\"".length();
                    lastIndex = proxyAuthenticateHeaderValue.indexOf("\"",firstIndex);
                    if( lastIndex != -1 ) {
                        String proxyAuthorizationQop = proxyAuthenticateHeaderValue.substring(firstIndex,lastIndex);
                        proxyAuthorizationDigest.setQop(proxyAuthorizationQop);
                    }//end if
                }//end if

                index = proxyAuthenticateHeaderValue.indexOf("algorithm=\"");
                if( index != -1 ) {
                    firstIndex = index + "algorithm=\"".length();
                    lastIndex = proxyAuthenticateHeaderValue.indexOf("\"",firstIndex);
                    if( lastIndex != -1 ) {
                        String proxyAuthorizationAlgorithm = proxyAuthenticateHeaderValue.substring(firstIndex,lastIndex);
                        proxyAuthorizationDigest.setAlgorithm(proxyAuthorizationAlgorithm);
                    }//end if
                }//end if

                index = proxyAuthenticateHeaderValue.indexOf("opaque=\"");
                if( index != -1 ) {
                    firstIndex = index + "opaque=\"".length();
                    lastIndex = proxyAuthenticateHeaderValue.indexOf("\"",firstIndex);
                    if( lastIndex != -1 ) {
                        String proxyAuthorizationOpaque = proxyAuthenticateHeaderValue.substring(firstIndex,lastIndex);
                        proxyAuthorizationDigest.setOpaque(proxyAuthorizationOpaque);
                    }//end if
                }//end if

                // The object and scheme are stored before the reply is flagged, so the next
                // request filter call sees Digest and the new nonce.
                session.setProperty("PROXY_AUTHORIZATION_DIGEST",proxyAuthorizationDigest);
                session.setProperty("PROXY_AUTHORIZATION_SCHEME","Digest");
                reply.setAttribute("MustReissueTheRequest", "true");

            }//end if


        /*NTLM Authentication query on proxy server*/
        }else if(proxyAuthenticateHeaderValue.startsWith("NTLM")){
            if( session != null ) {
                AuthorizationNTLM proxyAuthorizationNTLM =
                            (AuthorizationNTLM)session.getProperty("PROXY_AUTHORIZATION_NTLM",true);
                // A new NTLM object takes the session credentials, with empty strings for its two
                // remaining arguments.
                if(proxyAuthorizationNTLM == null) proxyAuthorizationNTLM =
                    new AuthorizationNTLM(proxyAuthorizationUserName, proxyAuthorizationUserPassword, "", "");
                // The text after "NTLM" is the server's message. A bare "NTLM" challenge leaves it
                // empty, so no Type 2 message is set, yet the object is still stored and the reply
                // flagged.
                String message = proxyAuthenticateHeaderValue.substring("NTLM".length()).trim();
                if(message != null && message.length() > 0) {proxyAuthorizationNTLM.setType2Message(message);}
                    session.setProperty("PROXY_AUTHORIZATION_NTLM",proxyAuthorizationNTLM);
                    session.setProperty("PROXY_AUTHORIZATION_SCHEME","NTLM");
                  reply.setAttribute("MustReissueTheRequest","true");
            }


        }//end if
    }


    /**
     * Set the Handler for this MuseProxy filter
     * @param handler the manager for all the filters
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

}
