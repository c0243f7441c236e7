/*
 * Keeps HTTP server authentication state in the navigation session and applies it to requests and
 * replies. On the request side, the credentials and scheme markers are moved from request
 * attributes into session properties. An Authorization header for the Basic, Digest or NTLM scheme
 * is then built from those properties. On the reply side, a WWW-Authenticate challenge updates the
 * session's Digest or NTLM object and sets MustReissueTheRequest on the reply, so the next request
 * through filter(Request) can answer the challenge. The two directions communicate only through
 * session properties, so the flow needs a navigation session.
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

public class HeaderMuseAuthorizationFilter implements RequestFilter, ReplyFilter
{
  Handler               handler;
  Prefs               prefs;
  HeaderMuseAuthorization factory;

  private String currentDomain = null;

  HeaderMuseAuthorizationFilter(HeaderMuseAuthorization factory)
  {
    this.factory = factory;
  }
  //------------------------------------------------------------------------------------

  public void setPrefs(Prefs prefs)
  {
    this.prefs = prefs;
  }
  //------------------------------------------------------------------------------------

  /**
   * Stores the user name and password from the authorization marker in the navigation session
   * @param   request An object representing a request from the user to proxy
   */
  private void processAuthorizationMarker(Request request)
  {
    // The attribute name is read from configuration on each call, so it follows the
    // AUTHORIZATION_PARAMETER property rather than a fixed name.
    String markerName  = Constants.getProperty("AUTHORIZATION_PARAMETER");
    String markerValue = (String)request.getAttribute(markerName);

    // A missing or empty marker leaves the request and session exactly as they were.
    if ((markerValue == null) || (markerValue.length() == 0))
      return;

    // The attribute is removed before the session check, so it is gone from the request even when
    // there is nowhere to store the credentials.
    request.removeAttribute(markerName);

    NavigationSession session = request.getNavigationSession();

    if (session == null)
       return;

    String httpAuthorizationUserName     = null;
    String httpAuthorizationUserPassword = null;
    // An optional leading "Basic " is stripped, so both a bare credential value and one carrying
    // the scheme prefix are accepted.
    String possiblePrefix = "Basic ";

    // Removes the "Basic" prefix
    if (MuseProxyServerUtils.startsWith(markerValue, possiblePrefix, 0, true))
      markerValue = markerValue.substring(possiblePrefix.length());

    try
    {
      // The decoded bytes become a String in the platform default charset, so non-ASCII names
      // depend on the JVM's setting.
      String authorizationDecoded = new String(ICEBase64.decode(markerValue));

      // The split happens at the first colon only, so "user:pa:ss" gives name "user" and password
      // "pa:ss". A value with no colon, such as "user", gives name "user" and an empty password.
      int index = authorizationDecoded.indexOf( ":" );
      if ( index != -1 )
      {
        httpAuthorizationUserName     = authorizationDecoded.substring( 0, index );
        httpAuthorizationUserPassword = authorizationDecoded.substring( index + ":".length() );
      }
      else
      {
        httpAuthorizationUserName     = authorizationDecoded;
        httpAuthorizationUserPassword = "";
      }

      // All three properties are overwritten together, so a new marker replaces any Basic object
      // cached from earlier credentials.
      session.setProperty("HTTP_AUTHORIZATION_USER_NAME",     httpAuthorizationUserName);
      session.setProperty("HTTP_AUTHORIZATION_USER_PASSWORD", httpAuthorizationUserPassword);
      session.setProperty("HTTP_AUTHORIZATION_BASIC",
                          new AuthorizationBasic(httpAuthorizationUserName, httpAuthorizationUserPassword));
    }
    catch(Exception ex)
    {
      // Decoding failures happen before any setProperty call, so they are logged and the session
      // keeps its previous credentials.
      MuseProxy.log( ICELog.ERROR,
                     this,
                     MuseProxyServerUtils.getStackTrace( ex ) );
    }
  }
  //------------------------------------------------------------------------------------

  private void processAuthorizationSchemeMarker(Request request)
  {
    // Same pattern as the credentials marker, but the value is stored verbatim. filter(Request)
    // later compares it case-sensitively against "Basic", "Digest" and "NTLM", and any other value
    // adds no header.
    String markerName  = Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER");
    String markerValue = (String)request.getAttribute(markerName);

    if ((markerValue == null) || (markerValue.length() == 0))
      return;

    request.removeAttribute(markerName);

    NavigationSession session = request.getNavigationSession();

    if (session == null)
      return;

    session.setProperty("HTTP_AUTHORIZATION_SCHEME", markerValue);
  }
  //------------------------------------------------------------------------------------

  public void filter(Request request) throws FilterException
  {
    ///////////////////////////////////////////////////////////////////////////////v
    //  the computation of the current domain to be used for storing the information
    //  related to the current server
    ///////////////////////////////////////////////////////////////////////////////v

    String nativeSiteHost = (String)request.getAttribute("NativeSiteHost");
    // Falls back to the host of the request when no NativeSiteHost attribute is set.
    if (nativeSiteHost == null || nativeSiteHost.length() == 0)
      nativeSiteHost = request.getHost();
    currentDomain = nativeSiteHost;

    int pos = currentDomain.indexOf('.');
    if (pos > 0)
      currentDomain = currentDomain.substring(pos);

    // The markers are processed before the session is read, so credentials or a scheme sent in
    // this same request already take effect for its header.
    processAuthorizationMarker(request);    // adds the username and password information for httpauth
    processAuthorizationSchemeMarker(request);  // adds the type of authentication scheme
    NavigationSession session = request.getNavigationSession();
    if (session == null)
      return;
    //-- get the authorization scheme
    String httpAuthorizationScheme = (String)session.getProperty("HTTP_AUTHORIZATION_SCHEME",true);
    // With no scheme recorded, Basic is used.
    if (httpAuthorizationScheme == null)
      httpAuthorizationScheme = "Basic";
    if (httpAuthorizationScheme.equals("Basic") ) {

      ////////////////////////////////////////////////////////////////v
      // check if exists an HTTP_AUTHORIZATION_BASIC entry in session.
      // if no, build it from the user id and password
      ////////////////////////////////////////////////////////////////v
      AuthorizationBasic authorizationBasic = (AuthorizationBasic)session.getProperty("HTTP_AUTHORIZATION_BASIC", true);

      // The Basic object is built once and cached; a new authorization marker replaces the cached
      // entry with one built from the new name and password.
      if (authorizationBasic == null) {
        String httpAuthorizationUserName     = (String)session.getProperty("HTTP_AUTHORIZATION_USER_NAME", true);
        String httpAuthorizationUserPassword = (String)session.getProperty("HTTP_AUTHORIZATION_USER_PASSWORD", true);
        // Both name and password must be present, so a session with only one of them sends no
        // Basic header.
        if (httpAuthorizationUserName != null && httpAuthorizationUserPassword != null) {
          authorizationBasic = new AuthorizationBasic(httpAuthorizationUserName, httpAuthorizationUserPassword);
          session.setProperty("HTTP_AUTHORIZATION_BASIC", authorizationBasic);
        }
      }

      if (authorizationBasic != null) {
          // Any Authorization header already on the request is removed first, so only the computed
          // one is forwarded.
          if (request.getHeaderField("Authorization") != null) {
            request.removeHeaderField("Authorization");
          }
          request.addHeaderField("Authorization", authorizationBasic.computeAuthorization());
      }
    }
    else if (httpAuthorizationScheme.equals("Digest")) {
      // The Digest object and its nonce come from a previous reply's WWW-Authenticate challenge.
      // Until one has been seen, no Digest header is added.
      AuthorizationDigest authorizationDigest = (AuthorizationDigest)session.getProperty("HTTP_AUTHORIZATION_DIGEST", true);
      if (authorizationDigest != null && authorizationDigest.getNonce() != null)
      {
        //-- compute the nonce count
        authorizationDigest.computeNc();
        //-- set the request URI and the request Method from HTTP request
        authorizationDigest.setRequestURI(request.getFile());
        authorizationDigest.setRequestMethod(request.getCommand());

        try {
          // computeNc and the URI and method set just above must come before this call, since the
          // header is computed from that state.
          String authorization = authorizationDigest.computeAuthorization();

          if ( request != null && request.getHeaderField("Authorization") != null)
            request.removeHeaderField("Authorization");
          request.addHeaderField("Authorization", authorization);
        }
        catch (Exception e) {
          // If computation throws, the removal of the old Authorization header is never reached,
          // so the request keeps whatever header it already had.
          MuseProxy.log( ICELog.ERROR,
                         this,
                         MuseProxyServerUtils.getStackTrace( e ) );
        }
      }
    }
    else if (httpAuthorizationScheme.equals("NTLM")) {
      // The NTLM object is only created in filter(Reply) on an NTLM challenge, so before that no
      // header is added here.
      AuthorizationNTLM authorizationNTLM = (AuthorizationNTLM)session.getProperty("HTTP_AUTHORIZATION_NTLM", true);
      if (authorizationNTLM != null)
      {
        try {
          // compute the correct type 3 message
          String message = authorizationNTLM.computeAuthorization();

          if ( request != null && request.getHeaderField("Authorization") != null)
            request.removeHeaderField("Authorization");

          request.addHeaderField("Authorization", message);
        }
        catch (AuthorizationNTLMException e) {
          // On failure the existing Authorization header, if any, is left on the request.
          MuseProxy.log( ICELog.ERROR,
                         this,
                         MuseProxyServerUtils.getStackTrace( e ) );
        }
      }
    }
  }

  //------------------------------------------------------------------------------------

  public void filter(Reply reply) throws FilterException
  {
    // Replies without a WWW-Authenticate header pass through without any change.
    String wwwAuthenticateHeaderValue = reply.getHeaderField("WWW-Authenticate");
    if (wwwAuthenticateHeaderValue != null)
    {
      //-- get user Id and user password, defaulting to empty values
      String httpAuthorizationUserName = "";
      // The empty defaults mean the Digest and NTLM objects are never built with null credentials,
      // even without a session or stored user.
      String httpAuthorizationUserPassword = "";

      NavigationSession session = reply.getNavigationSession();

      if (session != null)
      {
        httpAuthorizationUserName     = (String)session.getProperty("HTTP_AUTHORIZATION_USER_NAME", true);
        if (httpAuthorizationUserName == null) httpAuthorizationUserName ="";

        httpAuthorizationUserPassword = (String)session.getProperty("HTTP_AUTHORIZATION_USER_PASSWORD", true);
        if (httpAuthorizationUserPassword == null) httpAuthorizationUserPassword ="";
      }

      // "Digest" is matched anywhere in the value and is checked first, while NTLM must be the
      // prefix.
      if (wwwAuthenticateHeaderValue.indexOf("Digest") != -1)
      {
          int firstIndex = -1;
          // Without a session there is nowhere to keep the challenge, so no state is stored and no
          // reissue flag is set.
          if (session != null)
          {
            AuthorizationDigest authorizationDigest = (AuthorizationDigest)session.getProperty("HTTP_AUTHORIZATION_DIGEST", true);
            // An existing Digest object is reused, so the credentials it was built with stay in
            // place and only the challenge fields below are updated.
            if (authorizationDigest == null)
            {
              authorizationDigest = new AuthorizationDigest(httpAuthorizationUserName, httpAuthorizationUserPassword);
            }

            // For "Digest realm=\"r\", nonce=\"abc\"", index points at nonce=", firstIndex skips
            // the 7 characters of nonce=", and lastIndex finds the next quote, giving "abc". The
            // same steps are repeated for each parameter below.
            int index = wwwAuthenticateHeaderValue.indexOf("nonce=\"");
            if (index != -1)
            {
                firstIndex = index + "nonce=\"".length();
                int lastIndex = wwwAuthenticateHeaderValue.indexOf("\"", firstIndex);
                if (lastIndex != -1)
                {
                    String authorizationNonce = wwwAuthenticateHeaderValue.substring(firstIndex, lastIndex);
                    authorizationDigest.setNonce(authorizationNonce);
                }
            }

            index = wwwAuthenticateHeaderValue.indexOf("realm=\"");
            if (index != -1)
            {
                firstIndex = index + "realm=\"".length();
                int lastIndex = wwwAuthenticateHeaderValue.indexOf("\"", firstIndex);
                if (lastIndex != -1)
                {
                    String authorizationRealm = wwwAuthenticateHeaderValue.substring(firstIndex, lastIndex);
                    authorizationDigest.setRealm(authorizationRealm);
                }
            }

            index = wwwAuthenticateHeaderValue.indexOf("qop=\"");
            if (index != -1)
            {
              firstIndex = index + "qop=\"".length();
              int lastIndex = wwwAuthenticateHeaderValue.indexOf("\"", firstIndex);
              if (lastIndex != -1)
              {
                String authorizationQop = wwwAuthenticateHeaderValue.substring(firstIndex, lastIndex);
                authorizationDigest.setQop(authorizationQop);
              }
            }

            // Only quoted parameters are read, so an unquoted value such as algorithm=X is skipped
            // and any earlier value on the object stays.
            index = wwwAuthenticateHeaderValue.indexOf("algorithm=\"");
            if (index != -1)
            {
                firstIndex = index + "algorithm=\"".length();
                int lastIndex = wwwAuthenticateHeaderValue.indexOf("\"", firstIndex);
                if (lastIndex != -1)
                {
                  String authorizationAlgorithm = wwwAuthenticateHeaderValue.substring(firstIndex, lastIndex);
                  authorizationDigest.setAlgorithm(authorizationAlgorithm);
                }
            }

            index = wwwAuthenticateHeaderValue.indexOf("opaque=\"");
            if (index != -1)
            {
                firstIndex = index + "opaque=\"".length();
                int lastIndex = wwwAuthenticateHeaderValue.indexOf("\"", firstIndex);
                if (lastIndex != -1)
                {
                  String authorizationOpaque = wwwAuthenticateHeaderValue.substring(firstIndex, lastIndex);
                  authorizationDigest.setOpaque(authorizationOpaque);
                }
            }
            // The object is stored even when no nonce was found. In that case filter(Request)
            // still skips the Digest header.
            session.setProperty("HTTP_AUTHORIZATION_DIGEST", authorizationDigest);
            // This flag is set for every Digest challenge seen with a session, whatever parameters
            // were parsed.
            reply.setAttribute("MustReissueTheRequest", "true");
          }
      }
      else if (wwwAuthenticateHeaderValue.startsWith("NTLM"))
      {
          if (session != null)
          {
            AuthorizationNTLM authorizationNTLM = (AuthorizationNTLM)session.getProperty("HTTP_AUTHORIZATION_NTLM", true);
            // An existing NTLM object is reused, so the exchange keeps its state across the
            // challenge and response steps.
            if (authorizationNTLM == null)
              authorizationNTLM = new AuthorizationNTLM(httpAuthorizationUserName, httpAuthorizationUserPassword, "", "");

            // remove the 'NTLM' prefix and the surrounding whitespace
            String message = wwwAuthenticateHeaderValue.substring("NTLM".length()).trim();

            // A bare "NTLM" challenge trims to an empty message, so the object is stored without a
            // type 2 message.
            if ( (message != null) && (message.length() > 0) )
            {
                //-- set the received (type 2 ) message from server
                authorizationNTLM.setType2Message(message);
            }

            // -- change session property
            session.setProperty("HTTP_AUTHORIZATION_NTLM", authorizationNTLM);
            // Set for every NTLM-prefixed challenge when a session exists, with or without a type
            // 2 message.
            reply.setAttribute("MustReissueTheRequest", "true");
          }
      }
    }
  }

  //------------------------------------------------------------------------------------

  /**
   * Stores the handler associated with the plugin
   * @param   handler The handler associated with the plugin
   */
  public void setHandler(Handler handler)
  {
    this.handler = handler;
  }

}
