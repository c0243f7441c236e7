package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.ExceptionWithDisplayStylesheet;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.HttpError;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.freemarker.ErrorFreemarkerResponse;
import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerRequest;
import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerSession;
import com.soldetix.muse.proxy.io.CustomByteArrayOutputStream;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.SessionManager;
import com.soldetix.muse.proxy.util.MuseProxyDateUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class should be sub-classed for each class of web resource that needs to be handled by
 * the {@link WebContext} class dynamically.<p>
 *
 * As first step in handling real requests, there are methods which aid resource file handling.
 *
 * The functions for normal handling of resource files are {@link #constructResourceFile(String)},
 * which constructs a {@link File} object naively, without paying attention whether the file is valid or not, and
 * {@link #isValidResourceFile(File)}, which validates the constructed {@link File},
 * by checking if it's a real file that it's not a directory.<p>
 *
 *
 * @see         WebModuleLoaderXml
 * @see         WebContext
 *
 */

public abstract class WebModule implements Cloneable {

  /** Default root path of the web module, that is "/". */
  public static final String DEFAULT_ROOT_PATH= "/";

  /** Default request path for the web module, that is "/". */
  public static final String DEFAULT_REQUEST_PATH= "/";

  /** Default MIME type of the message, that is "text/html". */
  public static final String DEFAULT_MIME_TYPE= "text/html";

  /** The default name of the error stylesheet file located in the stylesheets directory. */
  public static final String DEFAULT_ERROR_STYLESHEET_NAME= "ProxyError.xsl";

  public static final String DEFAULT_FREEMARKER_ERROR_HTML_PATH= "/error/ProxyError.html";

  public static final String DEFAULT_HTTP_DATE_HEADER_FORMAT= "EEE, dd MMM yyyy HH:mm:ss z";

  public static final Locale DEFAULT_HTTP_DATE_HEADER_LOCALE= Locale.US;

  public static final String DEFAULT_HTTP_DATE_HEADER_TIMEZONE= "GMT";

  /** The identifier of the web module. */
  protected String identifier= null;
  
  /** The description of the web module. */
  protected String description= null;
  
  /** The request handler which called this instance of WebModule. */
  protected RequestHandler parentRequestHandler= null;
  
  /** The parent web context of the web module. */
  protected WebContext parentWebContext= null;

  /** The root path of the web module. */
  protected String rootPath= DEFAULT_ROOT_PATH;

  /** The request which is handled by a particular instance of a WebModule. */
  protected Request handledRequest= null;

  /** The request URL relative path to the {@link #rootPath}. */
  protected String requestRelativePath= DEFAULT_REQUEST_PATH;

  /** The reply to be send - set by the instances. */
  protected Reply reply= null;

  /** The map used to specify MIME types mapping for file extensions,
   *  obtained from the web context.
   *
   * @see #handleRequest(com.soldetix.muse.proxy.core.Request)
   */
  protected Map<String, WebContextMIMEMapping> mimeMappingsMap;
  
  // Loader of the XML configuration of the web module
  protected WebModuleLoaderXml webModuleLoaderXml= new WebModuleLoaderXml(this);


  /**
   * Creates a web module with the given parent {@link WebContext}.
   *
   * @param parentContext The parent web context of the instance.
   */
  public WebModule( final WebContext parentContext) {
    this.parentWebContext= parentContext;
  }

  /**
   * Constructs a {@link Reply} which uses an HTTPS redirect.<p>
   *
   * It uses the HTTP Host header and {@link Request#getURL()} to create the location of the page to
   * redirect to.
   *
   * @return the constructed redirect reply to be sent to the client.
   *
   */
  protected Reply constructHttpsRedirectReply() {
    final Reply reply= new Reply();
    reply.setStatusLine("HTTP/1.0 302 Object moved");
    String location= "https://";
    final String host= handledRequest.getHeaderField("Host");
    // Without a Host header there is nothing to redirect to, so a 400 error page is returned in
    // place of the redirect.
    if(host==null || host.length()<=0) {
      // The Freemarker error reply may be null when the error template is missing or fails, so
      // callers can receive null from this method.
      return constructHttpErrorReplyUsingFreemarker(400, "Invalid HTTP request, Host is missing.");
    }
    // The port in the Host header is adjusted for the https scheme before it goes into the
    // redirect location.
    final String hostAndPort= MuseProxyServerUtils.adjustPort(host, "https");
    location+= hostAndPort;
    // now add the request URI to the location
    final String url= handledRequest.getURL();
    if(url==null) {
      return constructHttpErrorReplyUsingFreemarker(400, "Invalid Request URI.");
    }
    try{ // normalize request URI
      // The request URL is resolved against the https origin, so an absolute URL replaces it and a
      // path keeps the client's Host; a value the URL class rejects gives 400 instead of a broken
      // Location header.
      location= new URL(new URL(location), url).toString();
    }catch(final MalformedURLException e) {
      return constructHttpErrorReplyUsingFreemarker(400, "Invalid Request URI.");
    }
    reply.addHeaderField("Location", location);
    final String content= "<html><head><title>Object moved</title></head><body>\r\n"+
                                  "<h2>Object moved to <a href='"+escapeHtmlAttribute(location)+"'>here</a>.</h2>\r\n"+
                                  "</body></html>";

    // The body is encoded with the platform default charset and no Content-Type is set here.
    reply.setContent( new ByteArrayInputStream(content.getBytes()) );
    reply.setHeaderField("Pragma", "no-cache");
    return reply;
  }

  /**
   * Handles the request.<p>
   *
   * The concrete handling is done by {@link #process()}, if {@link #verifyMuseProxySerial()} allows it.
   * Afterwards, if the reply is marked for sending, it is written to the client.
   *
   * @param request The request which must be handled.
   * @exception Exception if any error occurs during processing it.
   *
   * @see         #process()
   * @see         #markReplyForSending(Reply)
   */
  public void handleRequest( final Request request)
      throws Exception {

    // Setting request
    this.handledRequest= request;

    // A "RootPath" attribute on the request overrides the configured root path, and it must be set
    // before the relative path below is computed from it.
    final String ctxRoot= (String) request.getAttribute("RootPath");
    if(ctxRoot != null)this.rootPath= ctxRoot;

    // This must be set before any use of getParentHandlerId(), which reads it.
    this.parentRequestHandler= this.parentWebContext.getParentRequestHandler();

    // Defining requestRelativePath
    this.requestRelativePath= getURLFileRelativeToWebModuleRootPath( this.handledRequest.getPath());

    // MIME mappings are taken from the web context
    this.mimeMappingsMap= this.parentWebContext.getMIMEMappingsMap();

    // Any Throwable from the serial check or from process() leaves this method as an
    // ExceptionWithDisplayStylesheet, so the caller always has an error stylesheet to render it
    // with; in that case nothing is sent from here.
    try {

      // Process only if the serial is valid.
      if( verifyMuseProxySerial()) {

        // Call the concrete handler implementataion.
        process();
      }

    }catch( final Throwable th) {
      // If the exception is already an ExceptionWithDisplayStylesheet it does not need
      // more information, we just throw it to the upper caller.
      if(th instanceof ExceptionWithDisplayStylesheet) {
        // This is rethrown unchanged so that a stylesheet chosen further down is not replaced by
        // the default one.
        throw (ExceptionWithDisplayStylesheet) th;
      }else {
        // This exception is wrapped in an ExceptionWithDisplayStylesheet with
        // the error stylesheet location and parameters added.
        // After that it is thrown to the upper caller.
        final ExceptionWithDisplayStylesheet exceptionWithDisplayStylesheet= new ExceptionWithDisplayStylesheet(
                th, getErrorStylesheetLocation(), getErrorStylesheetDefaultParameters() );
        throw exceptionWithDisplayStylesheet;
      }
    }

    // Following code checks if the reply is marked for sending. If so, it writes the reply.
    if( isReplyMarkedForSending(reply)) {

      // handle Navigation Manager - new session creation and existing session removal
      final ClientSession session= handledRequest.getSession();
      // get proxy FQDN (which may have a port associated)
      String proxyFQDN= (String) handledRequest.getAttribute("NavigationManagerAddress");
      // The host address stored in the session is used only when the request does not carry a
      // Navigation Manager address.
      if((proxyFQDN == null) && session != null) {
        proxyFQDN= (String) session.getProperty("", "MyHostAddress");
      }
      if(proxyFQDN != null && proxyFQDN.trim().length() > 0) {
        // remove the port from proxyFQDN (if specified)
        final int colInd= proxyFQDN.indexOf(":");
        // Only the host part is used for the cookie Domain; for example "proxy.example.org:8080"
        // becomes "proxy.example.org".
        if(colInd != -1)proxyFQDN= proxyFQDN.substring(0, colInd);
      }

      // Creating a new session and removing a session are handled as exclusive cases; when both
      // attributes are set, only the creation is handled.
      if( Boolean.parseBoolean((String) handledRequest.getAttribute("NewClientSessionCreated"))) { // new session created on request, write corresponding cookie
        if(session != null) {
          final String clientSessionID= session.getSessionID();
          // A cookie is written only for a persistent session, and only when a proxy host is
          // known.
          if(MuseProxy.getSessionManager().isSessionPersistent(clientSessionID)) {
            if(proxyFQDN != null) {
              // A Domain attribute is added only for a dotted host name; a bare host name gets a
              // host-only cookie.
              if(proxyFQDN.indexOf('.') != -1) {
                reply.addHeaderField("Set-Cookie", SessionManager.getSessionCookieName()+"="+clientSessionID+"; Domain="+proxyFQDN+"; "+"path"+"=/");
              }else {
                reply.addHeaderField("Set-Cookie", SessionManager.getSessionCookieName()+"="+clientSessionID+"; "+"path"+"=/");
              }
            }
          }
        }
      }else
      if( Boolean.parseBoolean((String) handledRequest.getAttribute("RemoveClientSession"))) { // logout - expire session cookie
        if(session != null) {
          final String clientSessionID= session.getSessionID();
          final GregorianCalendar calendar= new GregorianCalendar();
          // Setting the expiry ten years back makes the browser drop the session cookie at once.
          // roll() changes only the year field.
          calendar.roll(GregorianCalendar.YEAR, -10);
          // As with creation, no expiring cookie is sent when no proxy host is known.
          if(proxyFQDN != null) {
            if(proxyFQDN.indexOf('.') != -1) {
              reply.addHeaderField("Set-Cookie", SessionManager.getSessionCookieName()+"="+clientSessionID+"; Domain="+proxyFQDN+"; "+"path"+"=/"+
                                                 "; Expires=\""+MuseProxyDateUtils.getDateString(calendar.getTimeInMillis(), DEFAULT_HTTP_DATE_HEADER_FORMAT,
                                                                                                 DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE)+"\"");
            }else {
              reply.addHeaderField("Set-Cookie", SessionManager.getSessionCookieName()+"="+clientSessionID+"; "+"path"+"=/"+
                                                 "; Expires=\""+MuseProxyDateUtils.getDateString(calendar.getTimeInMillis(), DEFAULT_HTTP_DATE_HEADER_FORMAT,
                                                                                                 DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE)+"\"");
            }
          }
        }
      }// end if else - handle Navigation Manager

      // The reply is written to the client only when the request is not marked as recursive.
      if( this.handledRequest.getAttribute("recursive") == null) {

        final String parentHandlerId= getParentHandlerId();
        final Client client= getParentHandler().getClient();

        // The DEBUG bit of the logging level is tested before the reply text is built for the log.
        if(MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG) {
          MuseProxy.log(ICELog.DEBUG, this, "[connection.id="+parentHandlerId+"] WROTE REPLY: "+reply.toString());
        }

        // get the content length of the reply
        final String contentLengthString= reply.getHeaderField( "Content-Length");

        // If parsing the "Content-Length" header fails, this is logged.
        int contentLength= -1;
        // A missing or empty header leaves the length at -1; a value that cannot be parsed is
        // logged and also leaves it at -1.
        if(contentLengthString != null && contentLengthString.length() > 0) {
          try{
            contentLength= Integer.parseInt( contentLengthString);
          }catch( final NumberFormatException e) {
            MuseProxy.log(ICELog.ERROR,
                          this,
                          "[connection.id="+parentHandlerId+"] The \""+"Content-Length"+"\" reply header could not be computed correctly: "+
                          MuseProxyServerUtils.getStackTrace(e));
          }
        }// end if - end parsing "Content-Length" from reply header

        boolean need2Close= true;

        // When the reply can be gzipped, the whole body is compressed into memory first, so the
        // Content-Length header can give the compressed size before anything is written to the
        // client.
        if( MuseProxyServerUtils.isGzipable( handledRequest, reply)) {
          final CustomByteArrayOutputStream under= new CustomByteArrayOutputStream(8192);// TO DO: memorize the increments for better memory usage
          final GZIPOutputStream gzos= new GZIPOutputStream( under);

          // The content length read from the header is passed as the copy limit; -1 means the
          // length was missing or could not be parsed.
          getParentHandler().copy( reply.getContent(), gzos, contentLength, false);

          try {
						reply.getContent().close();
					}catch(final Exception ex) {
					}
          // The original stream is already closed here, so the close after the send is skipped for
          // the in-memory buffer.
          need2Close= false;

          gzos.flush();
          // finish() writes the gzip trailer; without it the buffer would hold a truncated stream
          // and the size read below would be wrong.
          gzos.finish();

          // The length is taken from the buffer size, not from the array, because the array
          // returned by getBuffer() can be longer than the data written to it.
          contentLength= under.size();
          reply.setHeaderField("Content-Length", contentLength);
          reply.setHeaderField("Content-Encoding", "gzip"); // TO DO: Add "Vary" header
          reply.setContent( new ByteArrayInputStream( under.getBuffer()));
        }// end if - gziped reply

        // send reply
        client.write(reply);
        // The headers are written before the body; the body copy is bounded by contentLength,
        // which after gzip is the compressed size.
        getParentHandler().copy( reply.getContent(), client.getOutputStream(), contentLength, true);

        if(need2Close) {
          try {
						reply.getContent().close();
					}catch(final Exception ex) {
					}
        }
      }// end if - check for "recursive"
    }// end if - isReplyMarkedForSending
  }// end method - handleRequest

  /**
   * Decode the relative path using decodePath function.<p>
   * The requestRelativePath will be set to the decoded path.<br>
   */
  protected void decodeRelativePath() {

    // The path is decoded only when a decode function has been set; on failure the path is kept as
    // it was and only a warning is logged.
    if(MuseProxyServerUtils.decodePath != null) {
      try {
        this.requestRelativePath= MuseProxyServerUtils.decodePath.apply(this.requestRelativePath);
      }catch( final Exception ex) {
        MuseProxy.log(ICELog.WARNING,
                      this,
                      "[connection.id="+getParentHandlerId()+
                      "] Decoding path "+
                      this.requestRelativePath+
                      " failed, leaving it as it is for backward compatibility. ["+
                      ex.getMessage()+
                      "]");
      }
    }

  }

  /**
   * Processes the handled request.
   *
   * @exception Exception thrown at the element module.
   */
  protected abstract void process()
            throws Exception;

  /**
   * Some WebModules have associated a serial, and should not handle the request,
   * if the serial is not valid.<p>
   *
   * If the WebModules does not have a serial, should consider it's a valid serial.
   *
   * @return              true if the serial of the WebModule is a valid one, or if the WebModule
   *                      does not have a serial, but can handle the request.
   *
   * @throws Exception  exception thrown at the element module.
   *
   */
  protected abstract boolean verifyMuseProxySerial()
                      throws Exception;

  /**
   * Tries to authenticate the request handled by this WebModule.<p>
   *
   * @return a {@link WebContextAuthentication} instance if the authentication process was successfull, and null otherwise.
   */
  protected abstract WebContextAuthentication authenticateRequest();

  /**
   * Verifies if the request handled by the instance has been authenticated for this Web Module.<p>
   * The method uses data from the Client Session object corresponding to the request.<p>
   *
   * If the authentication process did not succeed, the {@link #authenticateRequest} method is called to
   * authenticate the request.<p>
   *
   * @param extendExistingAuthentication The method will update the time of the last request for an existing authentication.
   *        MuST be false only for internal operations.
   *
   * @return The result of the authentication process, or null if the request is not associated with any Client Session.
   */
  protected RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult verifyRequestAuthentication( final boolean extendExistingAuthentication) {
    // The result starts as FAILED and is set to SUCCESS by the first of three checks that passes,
    // in this order: cached authentication, authentication relation, direct authentication.
    RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult result= RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.FAILED;

    String userIpAddress= "";
    if( handledRequest.getClient() != null && handledRequest.getClient().getSocket()  != null 
        && handledRequest.getClient().getInetAddress() != null){    	
    	userIpAddress= handledRequest.getClient().getInetAddress().getHostAddress();
    }
    final String parentHandlerId= getParentHandlerId();
    
    
    MuseProxy.getStatistics().log(300, this, "311",
    		                      parentHandlerId, userIpAddress );
    
    // The request is marked as not authorized before the checks, so only a successful check below
    // can set it again.
    handledRequest.setAuthorized( false);

    WebContextAuthentication.AuthenticationValidationType authenticationVerificationType= null;

    final ClientSession requestClientSession= handledRequest.getSession();
    if( requestClientSession == null) {
      MuseProxy.log(ICELog.ERROR, this, "[connection.id="+parentHandlerId+"] Cannot handle request: The request is not associated with any "+
                                           "Client Session.");
      // A null result here means there is no session, which is different from FAILED; callers must
      // handle both.
      return null;
    }

    WebContextAuthentication webContextAuthentication= null;
    // The session's web context metadata object is used as the lock for reading and changing this
    // module's authentication entry.
    synchronized( requestClientSession.getWebContextsMetadata()) {
      webContextAuthentication= requestClientSession.getWebContextsMetadata().getWebContextAuthentication( this);
    }

    // 1. first verify if there is an existing valid authentication
    if( webContextAuthentication != null) {
      // user already has a valid authentication for this web module

      MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+parentHandlerId+"] Authorization still valid for \""+
                                               getIdentifier()+"\" Web Module.");
      // also extend the authentication in this case, if necessary
      if( extendExistingAuthentication) {
        // The last-access time is updated only when the caller asks for it, so internal checks do
        // not make an authentication last longer.
        requestClientSession.getWebContextsMetadata().updateLastAccessedTime( this, webContextAuthentication);
      }

      handledRequest.setAuthorized( true);
      result= RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS;
      authenticationVerificationType= WebContextAuthentication.AuthenticationValidationType.CACHE;
    }

    // 2. if no valid authentication exists then search for a valid web module authentication relation
    if( !result.equals( RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS)) {

      final WebModuleAuthenticationRelations webModuleAuthenticationRelations=
                                                      parentWebContext.getConfiguration().getWebModuleAuthenticationRelations();

      // A relation lets authentication in other web modules of the same session count for this
      // module.
      final WebModuleAuthenticationRelation validWebModuleAuthenticationRelation=
                      requestClientSession.getWebContextsMetadata()
                                          .getValidWebModuleAuthenticationRelation( this, webModuleAuthenticationRelations);
      if( validWebModuleAuthenticationRelation != null) {
        // if user is authenticated to another web module, then create metadata about this web module too
        // and use this metadata for these authentication relations.
        String webContextIdentifier= "";
        final WebContext parentWebContext= getParentWebContext();
        if( parentWebContext != null) {
          webContextIdentifier= parentWebContext.getIdentifier();
        }

        // An entry is created for this module from the relation, so the next request is served by
        // the cached check in step 1.
        webContextAuthentication= WebContextAuthenticationFactory.createWebContextAuthentication( webContextIdentifier,
                                                                                                  validWebModuleAuthenticationRelation);
        synchronized( requestClientSession.getWebContextsMetadata()) {
          requestClientSession.getWebContextsMetadata().addWebContextAuthentication( this,
                                                                                    webContextAuthentication,
                                                                                    validWebModuleAuthenticationRelation);
        }
        handledRequest.setAuthorized( true);
        result= RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS;

        int relationWebModulesNumber= 0;
        final StringBuilder relationWebModulesBuilder= new StringBuilder();

        // build and log the list of authenticating web modules
        final Set<String> relationWebModulesSet= validWebModuleAuthenticationRelation.getAuthenticatedByWebModuleIdentifiers();
        boolean first= true;
        for( final String relationWebModule: relationWebModulesSet) {
          if( !first) {
            relationWebModulesBuilder.append( "; ");
          }else {
            first= false;
          }

          relationWebModulesNumber++;
          relationWebModulesBuilder.append( relationWebModule);
        }// end for - relationWebModulesSet

        // The count only chooses between the singular and plural wording of the log message; an
        // empty set logs nothing.
        if( relationWebModulesNumber > 0) {
          if( relationWebModulesNumber == 1) {
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+parentHandlerId+"]"+
                                                     "[application.id="+webContextIdentifier+"] "+
                                                     "Request containing the URL: \""+handledRequest.getURL()+
                                                       "\" authenticated by relation with the following Web Module: \""+
                                                         relationWebModulesBuilder.toString()+"\".");
          }else {
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+parentHandlerId+"]"+
                                                     "[application.id="+webContextIdentifier+"] "+
                                                     "Request containing the URL: \""+handledRequest.getURL()+
                                                       "\" authenticated by relations with the following Web Modules: \""+
                                                         relationWebModulesBuilder.toString()+"\".");
          }
        }// end if - relationWebModulesNumber gt 0

        authenticationVerificationType= WebContextAuthentication.AuthenticationValidationType.RELATION;
      }// end if - validWebModuleAuthenticationRelation != null

    }// end if - result

    // 3. if neither an existing authentication nor a relation exists then perform the real authentication
    if( !result.equals( RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS)) {
      MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+parentHandlerId+"] Entry which corresponds to the request containing the URL: \""+
                                                handledRequest.getURL()+"\" is not in cache or expired.");


      // authenticate the request
      webContextAuthentication= authenticateRequest();

      if( webContextAuthentication != null) {
        //first arg is for the web module
        synchronized( requestClientSession.getWebContextsMetadata()) {
          requestClientSession.getWebContextsMetadata().addWebContextAuthentication( this, webContextAuthentication);
        }

        handledRequest.setAuthorized( true);
        result= RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS;

        authenticationVerificationType= WebContextAuthentication.AuthenticationValidationType.DIRECT;
      }

    }// end if - result again

    // The statistics record success as a boolean together with the label of the check that
    // succeeded, or an empty label when all checks failed.
    final boolean successfullAuthentication= (result != null && RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS.equals( result));
    String authenticationVerificationTypeString= "";
    if( authenticationVerificationType != null) {
      authenticationVerificationTypeString= authenticationVerificationType.getLabel();
    }

    // log the result of the authentication - user successfully authenticated / unsuccessfully authenticated
    MuseProxy.getStatistics().log(300, this, "391",
                                  parentHandlerId, ""+getIdentifier(), ""+successfullAuthentication, authenticationVerificationTypeString );

    // also log information about the relation authentication
    if( authenticationVerificationType != null && WebContextAuthentication.AuthenticationValidationType.RELATION.equals( authenticationVerificationType)) {
      // On this path webContextAuthentication always comes from the relation branch, so its
      // authentication relations can be read here.
      MuseProxy.getStatistics().log(300, this, "392",
                                    requestClientSession.getSessionID(), getIdentifier(),
                                    webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModulesString() );
    }

     return result;
  }// end method - verifyRequestAuthentication

  /**
   * Make a logout for the request handled by this WebModule instance.<p>
   *
   * It removes the authentication metadata from the request's Client Session.
   *
   * @return The webContextAuthentication object from the request's Client Session for this webModule.
   *
   */
  protected WebContextAuthentication handleLogoutRequest() {

    final String parentHandlerId= getParentHandlerId();

    final ClientSession requestClientSession= handledRequest.getSession();
    if( requestClientSession == null) {
      MuseProxy.log(ICELog.ERROR, this, "[connection.id="+parentHandlerId+"] Cannot logout request: The request is not associated with any "+
                                           "Client Session.");
      // Null is returned both when there is no session and when the user is not logged in; both
      // cases are logged at level 1.
      return null;
    }

    WebContextAuthentication webContextAuthentication= null;
    synchronized( requestClientSession.getWebContextsMetadata()) {
      webContextAuthentication= requestClientSession.getWebContextsMetadata().getWebContextAuthentication( this);
    }

    if( webContextAuthentication == null) {
      MuseProxy.log(ICELog.ERROR, this, "[connection.id="+parentHandlerId+"] Cannot logout request: User not logged in.");
      return null;
    }

    // The entry is looked up and removed under two separate locks, so it can be removed by another
    // thread between them; the removal result then decides whether the logout success is logged.
    synchronized( requestClientSession.getWebContextsMetadata()) {
      webContextAuthentication= requestClientSession.getWebContextsMetadata()
                                                    .removeWebContextAuthentication(
                                                                                   WebModule.this,
                                                                                   WebContextAuthentication.AuthenticationRemovalReason.ON_DEMAND);
    }

    if( webContextAuthentication != null) {
      MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+parentHandlerId+"] Successfully logged out.");
    }

    return webContextAuthentication;
  }

  /**
   * Returns the name of the file described by the URL, after the resources directory of the web context had been removed.<p>
   *
   * As a first step it checks the validity of the file (e.g. something like resources/../File and
   * such cases would be invalid), then it returns the complete name - seen as relative to the
   * context's resources directory.<p>
   *
   * It's a shortcut method for constructResourceFile and isValidResourceFile.<p>
   *
   * @param urlFile A {@link String} with the URL relative to the root directory of the context.
   * @return A {@link File} object representing the URL, if it points to a correct file,
   * or null is returned if it's invalid.
   *
   * @see         #constructResourceFile(java.lang.String)
   * @see         #isValidResourceFile(File)
   *
   */
  public File getResourceFile( final String urlFile) {

    if( urlFile == null || urlFile.length() == 0) {
      return null;
    }

    // A null or empty path is rejected before a File is built; the File built is checked for
    // location and type before it is returned.
    final File requestedFile= constructResourceFile( urlFile);
    if( isValidResourceFile( requestedFile)) {
      return requestedFile;
    }
    return null;
  }

  /**
   * Returns a File representing the file.<p>
   *
   * The file is constructed relative to the resources directory specified in the configuration
   * of the web context, without any validation.<p>
   *
   * @param urlFile A {@link String} with the URL relative to the root directory of the context.
   * @return A {@link File} object representing the URL, except the resources directory of the context.
   *
   * @see         #getResourceFile(String)
   * @see         #isValidResourceFile(File)
   *
   */
  protected File constructResourceFile( final String urlFile) {

    if( urlFile == null || urlFile.length() == 0) {
      return null;
    }

    return new File( parentWebContext.getResourcesDirectory(), urlFile);
  }

  /**
   * Returns true if the file is valid.<p>
   *
   * This method should be used to validate any file, for instance in the handleRequest method,
   * before pushing it to user.<p>
   *
   * This method returns true if the file is inside the resources directory and if is not a directory.
   *
   * @param resourceFile The file to be validated.
   * @return true if the file is validated.
   *
   * @see         #getResourceFile(String)
   * @see         #constructResourceFile(String)
   *
   */
  protected boolean isValidResourceFile( final File resourceFile) {

    try{
      // Canonical paths resolve ".." parts and symbolic links, so "resources/../x" is compared by
      // its real location.
      String requestedFileCanonical= resourceFile.getCanonicalPath();
      String resourcesDirectory= parentWebContext.getResourcesDirectory().getCanonicalPath();
      // compare against the directory with a trailing separator, so that sibling directories sharing the prefix are rejected
      if( !resourcesDirectory.endsWith( File.separator)) {
        resourcesDirectory+= File.separator;
      }
      // With the separator added, "/res" never accepts "/res2/a", and the resources directory
      // itself is never accepted.
      if( !requestedFileCanonical.startsWith(resourcesDirectory)) {
        return false;
      }
    }catch( final IOException e) {
      // A path that cannot be made canonical is treated as outside the resources directory.
      return false;
    }

    // Only an existing regular file is valid; a directory inside the resources directory is
    // rejected.
    if( resourceFile.exists()) {
      if( !resourceFile.isDirectory()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Constructs the reply for the resource file.
   *
   * @param resourceFile The file which will be attached to this reply.
   * @return A reply which contains the contents of the file.
   *
   * @see         #getResourceFile(String)
   *
   */
  protected Reply constructResourceReply( final File resourceFile) {

    final String parentHandlerId= getParentHandlerId();

    // A null file, as returned by getResourceFile for an invalid path, becomes a 404 naming the
    // requested URL.
    if( resourceFile == null) {
      MuseProxy.log(ICELog.ERROR, this, "[connection.id="+parentHandlerId+"] Cannot validate resource file \""+handledRequest.getURL()+
                                           "\".");
      return constructNotFoundErrorReply( handledRequest.getURL());
    }

    final Reply reply= new Reply(null);

    boolean isStatusLineSet= false;
    boolean isHttpNotModifiedResponse= false;

    final Date ifModifiedSinceDate= getIfModifiedSinceRequestHeaderValueAsDate( handledRequest);
    if( ifModifiedSinceDate != null) {
      final long resourceFileLastModifiedTimeStamp= resourceFile.lastModified();
      final long ifModifiedSinceDateTimeStamp= ifModifiedSinceDate.getTime();

      // Milliseconds are dropped before comparing because HTTP dates have one-second resolution;
      // for example a file modified at 10:00:00.700 is not newer than an If-Modified-Since of
      // 10:00:00.
      final MuseProxyDateUtils.DateComparisonResult dateComparisonResult= MuseProxyDateUtils.compareDatesAsTimestampsWithoutMilliseconds(
                                                              resourceFileLastModifiedTimeStamp, ifModifiedSinceDateTimeStamp);

      if( dateComparisonResult.equals( MuseProxyDateUtils.DateComparisonResult.SECOND_IS_GREATER) ||
          dateComparisonResult.equals( MuseProxyDateUtils.DateComparisonResult.ARE_EQUAL)) {

        final String rangeHeader= handledRequest.getHeaderField( "Range");
        // A 304 is sent when there is no Range header, or when the Range header is not empty; an
        // empty Range header gives a full 200.
        if( rangeHeader == null || rangeHeader.length() > 0) {
          reply.setStatusLine("HTTP/1.0 304 Not Modified");
          isStatusLineSet= true;
          isHttpNotModifiedResponse= true;
        }// end if - Range header not found / not empty
      }// end if - check last modified and If-Modified-Since values
    }// end if - ifModifiedSinceDate calculation

    if( !isStatusLineSet) { // status line has not been set already
      // The status line is set before the default headers and Last-Modified are added, so a 304
      // carries the same headers as a 200.
      reply.setStatusLine("HTTP/1.0 200 Ok");
      isStatusLineSet= true;
    }
    addDefaultHeadersToReply( reply);

    // add Last-Modified header to reply
    reply.setHeaderField( "Last-Modified", MuseProxyDateUtils.getDateString( resourceFile.lastModified(), DEFAULT_HTTP_DATE_HEADER_FORMAT,
                                                                             DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE));

    final String resourcePath= resourceFile.getAbsolutePath();

    // The extension is taken after the last dot of the absolute path, so for "/res/a.tar.gz" it is
    // "gz"; a path with no dot maps as "bin".
    final int extensionStart= resourcePath.lastIndexOf( ".");
    if( extensionStart == -1) {
      // it has no extension
      reply.setHeaderField( "Content-Type", getMIMETypeForExtension( "bin"));
    }else {
      // it has extension
      final String extension= resourcePath.substring( extensionStart + (".").length());
      reply.setHeaderField( "Content-Type", getMIMETypeForExtension( extension));
    }// end if else - check extension

    // A 304 gets an empty body and Content-Length 0, and the file is never opened.
    if( isHttpNotModifiedResponse) {
      // we have first headers and now it's time to set the content
      final byte[] contentBytes= new byte[0];
      reply.setHeaderField( "Content-Length", ""+contentBytes.length);
      reply.setContent( new ByteArrayInputStream( contentBytes));
      return reply;
    }

    // set content, etc.
    reply.setHeaderField( "Content-Length", ""+resourceFile.length());
    InputStream content= null;
    try{
      // When the file cannot be opened, the 200 reply built so far is dropped and a 404 is
      // returned instead.
      content= new FileInputStream(resourceFile);
    }catch( final FileNotFoundException e) {
      MuseProxy.log(ICELog.ERROR, this, "[connection.id="+parentHandlerId+
                                           "] Cannot find resource file \""+resourceFile.getAbsolutePath()+"\".");
      return constructNotFoundErrorReply( handledRequest.getURL());
    }catch( final Exception e) {
      MuseProxy.log(ICELog.ERROR, this, "[connection.id="+parentHandlerId+
                                           "] Cannot validate resource file \""+handledRequest.getURL()+"\".");
      return constructNotFoundErrorReply( handledRequest.getURL());
    }
    reply.setContent( content);

    return reply;
  }// end method - constructResourceReply
  
  
  /**
   * Constructs the reply for the resource file, but it use Freemarker to generate error messages
   *
   * @param resourceFile The file which will be attached to this reply.
   * @return A reply which contains the contents of the file.
   *
   * @see         #getResourceFile(String)
   *
   */
  public Reply constructTransparentReplyWFMError( final File resourceFile) {

    // This mirrors constructResourceReply, except that each error page is rendered with the
    // Freemarker template.
    final String parentHandlerId= getParentHandlerId();

    if( resourceFile == null) {
      MuseProxy.log(ICELog.ERROR, this, "[connection.id="+parentHandlerId+"] Cannot validate resource file \""+handledRequest.getURL()+
                                           "\".");
      // This can return null when the Freemarker error template itself is missing or fails.
      return constructNotFoundErrorReplyUsingFreemarker( handledRequest.getURL());
    }

    final Reply reply= new Reply(null);

    boolean isStatusLineSet= false;
    boolean isHttpNotModifiedResponse= false;

    final Date ifModifiedSinceDate= getIfModifiedSinceRequestHeaderValueAsDate( handledRequest);
    if( ifModifiedSinceDate != null) {
      final long resourceFileLastModifiedTimeStamp= resourceFile.lastModified();
      final long ifModifiedSinceDateTimeStamp= ifModifiedSinceDate.getTime();

      final MuseProxyDateUtils.DateComparisonResult dateComparisonResult= MuseProxyDateUtils.compareDatesAsTimestampsWithoutMilliseconds(
                                                              resourceFileLastModifiedTimeStamp, ifModifiedSinceDateTimeStamp);

      if( dateComparisonResult.equals( MuseProxyDateUtils.DateComparisonResult.SECOND_IS_GREATER) ||
          dateComparisonResult.equals( MuseProxyDateUtils.DateComparisonResult.ARE_EQUAL)) {

        final String rangeHeader= handledRequest.getHeaderField( "Range");
        // The same rule as in constructResourceReply: an empty Range header gives a full 200 in
        // place of a 304.
        if( rangeHeader == null || rangeHeader.length() > 0) {
          reply.setStatusLine("HTTP/1.0 304 Not Modified");
          isStatusLineSet= true;
          isHttpNotModifiedResponse= true;
        }// end if - Range header not found / not empty
      }// end if - check last modified and If-Modified-Since values
    }// end if - ifModifiedSinceDate calculation

    if( !isStatusLineSet) { // status line has not been set already
      reply.setStatusLine("HTTP/1.0 200 Ok");
      isStatusLineSet= true;
    }
    addDefaultHeadersToReply( reply);

    // add Last-Modified header to reply
    reply.setHeaderField( "Last-Modified", MuseProxyDateUtils.getDateString( resourceFile.lastModified(), DEFAULT_HTTP_DATE_HEADER_FORMAT,
                                                                             DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE));

    final String resourcePath= resourceFile.getAbsolutePath();

    final int extensionStart= resourcePath.lastIndexOf( ".");
    if( extensionStart == -1) {
      // it has no extension
      reply.setHeaderField( "Content-Type", getMIMETypeForExtension( "bin"));
    }else {
      // it has extension
      final String extension= resourcePath.substring( extensionStart + (".").length());
      reply.setHeaderField( "Content-Type", getMIMETypeForExtension( extension));
    }// end if else - check extension

    if( isHttpNotModifiedResponse) {
      // we have first headers and now it's time to set the content
      final byte[] contentBytes= new byte[0];
      reply.setHeaderField( "Content-Length", ""+contentBytes.length);
      reply.setContent( new ByteArrayInputStream( contentBytes));
      return reply;
    }

    // set content, etc.
    reply.setHeaderField( "Content-Length", ""+resourceFile.length());
    InputStream content= null;
    try{
      content= new FileInputStream(resourceFile);
    }catch( final FileNotFoundException e) {
      MuseProxy.log(ICELog.ERROR, this, "[connection.id="+parentHandlerId+
                                           "] Cannot find resource file \""+resourceFile.getAbsolutePath()+"\".");
      return constructNotFoundErrorReplyUsingFreemarker( handledRequest.getURL());
    }catch( final Exception e) {
      MuseProxy.log(ICELog.ERROR, this, "[connection.id="+parentHandlerId+
                                           "] Cannot validate resource file \""+handledRequest.getURL()+"\".");
      return constructNotFoundErrorReplyUsingFreemarker( handledRequest.getURL());
    }
    reply.setContent( content);

    return reply;
  }// end method - constructTransparentReplyWFMError

  /**
   * Applies the stylesheet on the given document.<p>
   *
   * Can be sub-classed in case there are several stylesheets to apply, and
   * also to add additional steps, like parameters passing with HashMap).<p>
   *
   * @param document  The document for which to apply the stylesheet
   * @param stylesheetName    The name of the stylesheet, located in the stylesheets directory of the web context.
   * @param constants  Java HashTable structure used to pass some other stylesheet parameters.
   * @return The transformed document, as a {@link String}, without the XML declaration.
   * @exception StylesheetProcessingException Thrown if a problem occurs
   *
   */
  protected String applyStylesheet( Document document, String stylesheetName, Hashtable constants)
      throws StylesheetProcessingException {

    // A null name is rejected here, before any file or document work is done.
    if( stylesheetName == null) {
      throw new StylesheetProcessingException( "Stylesheet \"null\" cannot be processed.");
    }

    StringBuilder result= new StringBuilder();
    String documentAsString= ProxyUtil.writeXMLDocument( document);

    File stylesheetFile= new File(parentWebContext.getStylesheetsDirectory(), stylesheetName);
    // The stylesheet must be an existing file in the stylesheets directory of the web context;
    // anything else throws.
    if( stylesheetFile == null || !stylesheetFile.exists() || stylesheetFile.isDirectory()) {
      throw new StylesheetProcessingException( "Stylesheet \""+stylesheetName+"\" is not valid.");
    }// end if - check if stylesheetFile exists

    String currentResult= ProxyUtil.applyXSLtoString( documentAsString, stylesheetFile.getAbsolutePath(), constants);

    // A null from the transformation means it failed, and this is reported as an exception, not as
    // empty output.
    if( currentResult == null) {
      throw new StylesheetProcessingException( "Stylesheet \""+stylesheetName+"\" cannot be processed: Error applying stylesheet.");
    }

    // check if the result of the transformation is an xml document and if so, take off the xml header
    if( MuseProxyServerUtils.startsWith( currentResult, "<?xml", 0, true)) {
       int index= currentResult.indexOf( "?>");
       if( index != -1) {
         index+= "?>".length();
         currentResult= currentResult.substring( index);
       }
    }

    result.append( currentResult);

    return result.toString();
  }// end method applyStylesheet

  //////////////////////////////
  //                          //
  //   STRING SPECIALIZATION  //
  //                          //
  //////////////////////////////

  /**
   * Returns the request file computed from the URL and the rootPath of the web module.
   * URLFile  must be without prefixes up to the root path.<p>
   *
   * @param urlFile A {@link String} with the URL relative to the root directory of the context.
   * @return A String, relative to the {@link #rootPath} of the {@link WebModule},
   * made from the URL given in the first argument.
   *
   */
  protected String getURLFileRelativeToWebModuleRootPath( String urlFile) {

    // Null or empty paths are returned unchanged, without a leading slash.
    if( urlFile == null || urlFile.length() == 0) {
      return urlFile;
    }else {
      String resultURL= urlFile;
      
      // The root path prefix is removed and the result always starts with "/"; for example
      // "/sae/a.html" under root "/sae/" gives "/a.html".
      resultURL= MuseProxyServerUtils.getURLFileRelativeToURLPath(urlFile, rootPath);
      
      if( !resultURL.startsWith( "/")) {
        resultURL= "/" + resultURL;
      }
      
      return resultURL;
    }
  }// end method - getURLFileRelativeToWebModuleRootPath

  /**
   * Construct a redirect {@link com.soldetix.muse.proxy.core.Reply} using
   * the arguments from {@link com.soldetix.muse.proxy.core.Request} by getting the "Location"
   * attribute.<p>
   *
   * @param request A {@link Request} object from which to construct the {@link Reply} object.
   * @return The constructed redirect reply to be sent to the client.
   *
   */
  public Reply constructRedirectReply( final Request request) {

    final Reply reply= new Reply();

    reply.setStatusLine("HTTP/1.0 302 Object moved");
    // The Location attribute is used as it is; only the copy in the HTML body is escaped.
    final String location= (String)request.getAttribute("Location");
    reply.addHeaderField("Location", location);
    final String content= "<html><head><title>Object moved</title></head><body>\r\n"+
                                  "<h2>Object moved to <a href='"+escapeHtmlAttribute(location)+"'>here</a>.</h2>\r\n"+
                                  "</body></html>";
    reply.setContent( new ByteArrayInputStream(content.getBytes()));
    reply.setHeaderField( "Pragma", "no-cache");

    return reply;
  }

  /**
   * Construct a redirect {@link com.soldetix.muse.proxy.core.Reply} using
   * the arguments from {@link com.soldetix.muse.proxy.core.Request} by getting the "Location"
   * attribute, with a 307 status so that POST data is preserved.<p>
   *
   * @param request A {@link Request} object from which to construct the {@link Reply} object.
   * @return The constructed redirect reply to be sent to the client.
   *
   */
  public Reply constructPostRedirectReply( final Request request) {
    final Reply reply= new Reply();
    // A 307 makes the client repeat the same method and body at the new location, unlike the 302
    // used above.
    reply.setStatusLine("HTTP/1.1 307 Object moved");
    final String location= (String)request.getAttribute("Location");
    reply.addHeaderField("Location", location);
    final String content= "<html><head><title>Object moved</title></head><body>\r\n"+
                            "<h2>Object moved to <a href='"+escapeHtmlAttribute(location)+"'>here</a>.</h2>\r\n"+
                            "</body></html>";
    reply.setContent( new ByteArrayInputStream(content.getBytes()));
    reply.setHeaderField( "Pragma", "no-cache");

    return reply;
  }

  /**
   * Encodes a value for use inside a quoted HTML attribute.
   *
   * @param value the value to encode
   * @return the encoded value
   */
  private static String escapeHtmlAttribute( final String value) {
    if( value == null) {
      // A null value gives the text "null", so the HTML body always has something inside the
      // attribute.
      return String.valueOf( value);
    }
    final StringBuilder sb= new StringBuilder( value.length());
    for( int i= 0; i < value.length(); i++) {
      final char c= value.charAt( i);
      switch( c) {
        case '&': sb.append( "&amp;"); break;
        case '<': sb.append( "&lt;"); break;
        case '>': sb.append( "&gt;"); break;
        case '"': sb.append( "&quot;"); break;
        // Both quote characters are escaped, so the value is safe inside single- or double-quoted
        // attributes; the bodies above use single quotes.
        case '\'': sb.append( "&#39;"); break;
        default: sb.append( c);
      }
    }
    return sb.toString();
  }

  /**
   * Constructs an {@link Reply} object with 404
   * (Resource not found, for unknown path request) status message, also showing which path was not
   * found.
   *
   * @param resourceNotFound A string identifying the file not found.
   * @return An {@link Reply} object with a 404 status code.
   *
   */
  protected Reply constructNotFoundErrorReply( final String resourceNotFound) {
    return constructNotFoundErrorReply(resourceNotFound, getErrorStylesheetDefaultParameters());
  }

  /**
   * Constructs an {@link Reply} object with 404
   * (Resource not found, for unknown path request) status message, also showing which path was not
   * found.
   *
   * @param resourceNotFound A string identifying the file not found.
   * @param customParameters  custom parameters to be passed to proxy error stylesheet
   * @return An {@link Reply} object with a 404 status code.
   *
   */
  protected Reply constructNotFoundErrorReply( String resourceNotFound, final Map<String, String> customParameters) {
    // escape the incorrect request URI
    resourceNotFound= MuseProxyServerUtils.escapeHTML( resourceNotFound);
    return constructErrorReply( 404, "Resource not found: \""+resourceNotFound+"\".", customParameters);
  }

  /**
   * Constructs an {@link Reply} object with 404
   * (Resource not found, for unknown path request) status message, also showing which path was not
   * found. This errorMessage is constructed using the Freemarker templates
   *
   * @param resourceNotFound A string identifying the file not found.
   * @return An {@link Reply} object with a 404 status code.
   *
   */
  protected Reply constructNotFoundErrorReplyUsingFreemarker( final String resourceNotFound) {
    // The message is not escaped here because constructHttpErrorReplyUsingFreemarker escapes it.
    return constructHttpErrorReplyUsingFreemarker( 404, "Resource not found: \""+resourceNotFound+"\".");
  }

  /**
   * Constructs an error {@link Reply} object with the specified message and error code.
   * The stylesheet used for transforming the XML document constructed, which contains the message as text
   * is the stylesheet whose location is returned by the getErrorStylesheetLocation() method.
   *
   * @param status        The HTTP error status code.
   * @param message       The error message which should be included into the response body.
   * @return              An {@link Reply} object with the specified status code and message.
   *
   * @see         #constructErrorReply(int, String, Map)
   *
   */
  protected Reply constructErrorReply( final int status, final String message) {
    return constructErrorReply( status, message, getErrorStylesheetDefaultParameters());
  }

  /**
   * Constructs an error {@link Reply} object with the specified message and error code.
   * The stylesheet used for transforming the XML document constructed, which contains the message as text
   * is the stylesheet whose location is returned by the getErrorStylesheetLocation() method.
   *
   * @param status        The HTTP error status code.
   * @param message       The error message which should be included into the response body.
   * @param customParameters  custom parameters to be passed to proxy error stylesheet
   * @return              An {@link Reply} object with the specified status code and message.
   *
   * @see         #constructHttpError(int, String, Map)
   *
   */
  protected Reply constructErrorReply( final int status, final String message, final Map<String, String> customParameters) {
    final HttpError error= constructHttpError( status, message, customParameters);
    return error.getReplyWithContent();
  }

  /** Constructs an {@link HttpError} object with the specified message and error code.
   * The stylesheet used for transforming the XML document constructed, which contains the message as text
   * is the stylesheet whose location is returned by the getErrorStylesheetLocation() method.
   *
   * @param status        The HTTP error status code.
   * @param message       The error message which should be included into the response body.
   * @return                A {@link HttpError}object with the specified status code and message.
   *
   * @see         #constructHttpError(int, String, Map)
   *
   */
  protected HttpError constructHttpError( final int status, final String message) {
    return constructHttpError( status, message, null);
  }

  /**
   * Constructs an {@link HttpError} object with the specified message and error code.
   * The stylesheet used for transforming the XML document constructed, which contains the message as text
   * is the stylesheet whose location is returned by the getErrorStylesheetLocation() method, unless
   * a error stylesheet is specified by the "ERROR_STYLESHEET_LOCATION" parameter.
   *
   * @param status        The HTTP error status code.
   * @param message       The error message which should be included into the response body.
   * @param customParameters  custom parameters to be passed to proxy error stylesheet
   * @return                A {@link HttpError} object with the specified status code and message.
   *
   * @see         #constructHttpError(int, String)
   *
   */
  protected HttpError constructHttpError( final int status, String message, Map<String, String> customParameters) {

    if( message == null) {
      // A null message is replaced by a generic text that uses the configured product name.
      message= Constants.getProperty( "PRODUCT_NAME")+" has encountered an error which prevented it from fulfilling the request.";
    }

    final String stylesheetLocation;
    {
      String tmpStylesheetLocation= getErrorStylesheetLocation(); // default stylesheet location

      if( customParameters != null) {

        // A non-empty "ERROR_STYLESHEET_LOCATION" parameter replaces the default stylesheet; the
        // key is then removed so it is not passed on as a stylesheet parameter.
        if( customParameters.get( "ERROR_STYLESHEET_LOCATION") != null && customParameters.get( "ERROR_STYLESHEET_LOCATION").length() > 0){
          tmpStylesheetLocation= customParameters.get("ERROR_STYLESHEET_LOCATION");
        }
        // This changes the caller's map, so a map shared between calls loses the key after its
        // first use.
        customParameters.remove( "ERROR_STYLESHEET_LOCATION");
      }// end if - custom params are used

      stylesheetLocation= tmpStylesheetLocation;
    }// end block - custom stylesheet location

    // The error object is built with the connection id of the parent handler and the chosen
    // stylesheet location; when the default stylesheet file is missing, that location is an empty
    // string.
    final HttpError newHttpError= new HttpError( getParentHandler().getId(), status, message, stylesheetLocation);

    if( customParameters != null) {
      String parameterName;
      final Set<String> parameterNamesSet= customParameters.keySet();
      for( final Iterator<String> iter= parameterNamesSet.iterator(); iter.hasNext();) {
        parameterName= iter.next();
        newHttpError.addCustomParameter( parameterName, customParameters.get( parameterName));
      }// end for - custom parameter - add custom parameters to complete list
    }// end if - custom parameters

    // The web context's custom HTTP headers are added to every XSL error reply.
    final List<Pair<String, String>> customHttpHeaders= parentWebContext.getConfiguration().getCustomHttpHeaders();
    if( customHttpHeaders != null && customHttpHeaders.size() > 0) {
      for( final Pair<String,String> pair: customHttpHeaders) {
        newHttpError.addCustomHTTPHeader( pair.key, pair.value);
      }
    }

    // The reply is initialized only after all custom parameters and headers have been added, so it
    // includes them.
    newHttpError.initHttpErrorReply();
    return newHttpError;
  }// end method - constructHttpError

  /**
   * Constructs an error {@link Reply} rendered with the Freemarker error template of the web context.
   *
   * @param status  The HTTP error status code.
   * @param message The error message; it is HTML escaped before being rendered.
   * @return The error reply, or null if the template is missing or cannot be processed.
   */
  protected Reply constructHttpErrorReplyUsingFreemarker(final int status, String message){

    // The template must pass the same location check as any other resource; a missing template is
    // logged and gives null, not a fallback page.
    File resourceFile= getResourceFile( DEFAULT_FREEMARKER_ERROR_HTML_PATH);

    if( resourceFile == null) {
      MuseProxy.log(ICELog.ERROR, this,
              "[connection.id="+getParentHandlerId()+"][webContext.id="+parentWebContext.getIdentifier()+"]"+
              " Proxy Error Freemarker Template file not found: ["+DEFAULT_FREEMARKER_ERROR_HTML_PATH+"]");
        return null;
    }

    Reply reply = new Reply();

    try {

      Map<String, Object> parameters = new HashMap<String, Object>();

      ErrorFreemarkerResponse response = new ErrorFreemarkerResponse();

      if( message == null) {
        message = Constants.getProperty( "PRODUCT_NAME")+" has encountered an error which prevented it from fulfilling the request.";
      }else {
        // Only a message passed by the caller is escaped; the generic default text is used as it
        // is.
        message = MuseProxyServerUtils.escapeHTML(message);
      }
      response.setErrorMessage(message);
      response.setErrorStatusCode(status);
      String error= HttpError.constructError(status);
      response.setErrorStatusDescription( error);
      parameters.put("response", response);

      FreemarkerRequest request = new FreemarkerRequest();
      parameters.put("request", request);
      request.setPath(handledRequest.getPath());
      request.setHttpHeaders(handledRequest.getHeadersHash());
      String requestRootPath = getRootPath();
      // One trailing slash is removed so the template can add its own; for example "/sae/" becomes
      // "/sae".
      if(requestRootPath != null && requestRootPath.endsWith("/")) {
        requestRootPath = requestRootPath.substring(0, requestRootPath.length()-"/".length());
      }
      request.setRootPath(requestRootPath);

      FreemarkerSession session = new FreemarkerSession();
      parameters.put("session", session);
      session.setWebContextName(getParentWebContext().getName());
      session.setWebContextDescription(getParentWebContext().getDescription());
      session.setWebContextIndentier(getParentWebContext().getIdentifier());

      String encoding = "UTF-8";
      StringWriter out = new StringWriter();
      Configuration fmConfig = getParentWebContext().getFMConfiguration();       
      Template template = fmConfig.getTemplate( DEFAULT_FREEMARKER_ERROR_HTML_PATH);
      template.process(parameters, out);

      out.flush();
      // The page is encoded as UTF-8, which matches the charset named in the Content-Type header.
      byte[] pageContent = out.toString().getBytes(encoding);
      
            reply.setStatusLine( "HTTP/1.0 "+status+" "+error);
            reply.setHeaderField( "Content-Type", "text/html; charset="+encoding);
            // Error replies ask the client to close the connection.
            reply.setHeaderField( "Connection", "close");

      Boolean serverTokensEnabled = (Boolean) MuseProxy.getOptions().get("SERVER_TOKENS_ENABLED");
      String serverTokens = MuseProxy.getOptions().getString("SERVER_TOKENS");
      if(serverTokensEnabled != null && serverTokensEnabled && serverTokens != null) {
        reply.setHeaderField("Server", serverTokens);
      }
      reply.setHeaderField("Pragma", "no-cache");
            reply.setHeaderField( "Content-Length", pageContent.length);
            // Only the custom headers are added here, not the Date header that
            // addDefaultHeadersToReply would set.
            addCustomHeadersToReply( reply);
            reply.setContent( new ByteArrayInputStream(pageContent));

    } catch(Exception e) {
      MuseProxy.log(ICELog.ERROR, this,
              "[connection.id="+getParentHandlerId()+"][webContext.id="+parentWebContext.getIdentifier()+"]"+
              " Proxy Error Freemarker Template error: ["+e.getMessage()+"]");
        // Any template failure gives null, so callers must handle the case where no reply is
        // returned.
        return null;
    }
        return reply;
  }

  /**
   * Gets the location of the {@link WebContext} error stylesheet.<p>
   *
   * Gets the location of the error stylesheet (XSLT), which can be used to create an {@link Reply}.
   *
   * @return  A String containing the location of the error stylesheet.
   *
   */
  public String getErrorStylesheetLocation() {
    return getStylesheetLocation(DEFAULT_ERROR_STYLESHEET_NAME);
  }

  /**
   * @return the full path of the specified stylesheet name, if the stylesheet file exists and it's valid, and an empty string otherwise
   */
  public String getStylesheetLocation(String stylesheetName){

    File stylesheetFile= new File(parentWebContext.getStylesheetsDirectory(), stylesheetName);
    // An empty string, not null, means the stylesheet file is missing or is a directory.
    if( stylesheetFile != null && stylesheetFile.exists() && !stylesheetFile.isDirectory()) {
      return stylesheetFile.getAbsolutePath();
    }

    return "";
  }

  /**
   * Returns the default parameters as key-value pairs which can be passed to the proxy error stylesheet and are needed for the proper stylesheet function.
   * Default implementation returns null. WebModule subclasses can override this method.
   *
   * @return the default parameters to be passed to the proxy error stylesheet
   */
  public Map<String,String> getErrorStylesheetDefaultParameters(){
    // Null means no default parameters; the error reply builders accept null.
    return null;
  }

  /**
   * Adds default headers to the <code>reply</code>.<p>
   *
   * It add this default headers to the specified reply, if not already set:<br>
   * Date- when the response is generated<br>
   * Server- the server tokens, if enabled<br>
   * and also the custom HTTP headers of the web context.
   *
   *
   * @param reply reply message to be sent to the client
   */
  public void addDefaultHeadersToReply( Reply reply){

    if( reply == null) return;

    // An existing Server header is kept; the configured tokens are used only when the header is
    // empty and the option is switched on.
    String replyServerHeader= reply.getHeaderField("Server");
    if( replyServerHeader == null || replyServerHeader.length() == 0){
      Boolean serverTokensEnabled= (Boolean) MuseProxy.getOptions().get( "SERVER_TOKENS_ENABLED");
      String serverTokens= MuseProxy.getOptions().getString( "SERVER_TOKENS");
      if( serverTokensEnabled != null && serverTokensEnabled &&
                                         serverTokens != null){
        reply.setHeaderField("Server", serverTokens);
      }
    }// end if - replyServerHeader is not set so it will be the default server name

    String replyDateHeader= reply.getHeaderField("Date");
    // An existing Date header is kept; otherwise the current time is written in GMT using the US
    // locale.
    if( replyDateHeader == null || replyDateHeader.length() == 0){
      reply.setHeaderField("Date", MuseProxyDateUtils.getDateString( System.currentTimeMillis(), DEFAULT_HTTP_DATE_HEADER_FORMAT,
                                                                      DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE));
    }// end if - replyDateHeader is not set so it will be current date

    List<Pair<String, String>> customHttpHeaders= parentWebContext.getConfiguration().getCustomHttpHeaders();
    if( customHttpHeaders != null && customHttpHeaders.size() > 0) {
      for(Iterator<Pair<String, String>> iter= customHttpHeaders.iterator(); iter.hasNext();){

        Pair<String, String> pair= iter.next();
        // Custom headers with a blank name or a null value are skipped; any others replace headers
        // already set, including Server and Date.
        if( pair.key != null && pair.key.trim().length() > 0 && pair.value != null){
          reply.setHeaderField( pair.key, pair.value);
        }
      } //end for - customHttpHeaders
    } // end if - customHttpHeaders != null
  }

  /**
   * Adds the custom http headers of the web context to the <code>reply</code>.<p>
   *
   * @param reply reply message to be sent to the client
   */

  public void addCustomHeadersToReply( Reply reply){
    if( reply == null) return;

    List<Pair<String, String>> customHttpHeaders= parentWebContext.getConfiguration().getCustomHttpHeaders();
    if( customHttpHeaders != null && customHttpHeaders.size() > 0) {
      for(Iterator<Pair<String, String>> iter= customHttpHeaders.iterator(); iter.hasNext();){

        Pair<String, String> pair= iter.next();
        if( pair.key != null && pair.key.trim().length() > 0 && pair.value != null){
          reply.setHeaderField( pair.key, pair.value);
        }
      } //end for - customHttpHeaders
    } // end if - customHttpHeaders != null
  }

  /**
   * Translates the extension to the default MIME type.
   * This method search in the table if there is corresponding MIME types mapping for the
   * file extension in the table.
   * If it does not exist, then {@link #DEFAULT_MIME_TYPE} is returned by default.
   *
   * @param extension extension of the file
   *
   * @return The MIME type of the file, which depends on the extension.
   *
   */
  public String getMIMETypeForExtension( final String extension) {

    if( extension == null || extension.length() == 0) return DEFAULT_MIME_TYPE;

    String mimeType= null;

    if( mimeMappingsMap != null) {
      final WebContextMIMEMapping mimeMapping= mimeMappingsMap.get( extension);
      if( mimeMapping != null) {
        mimeType= mimeMapping.getType();
      }
    }

    if( mimeType == null) {
      // the extension could not be found
      mimeType= DEFAULT_MIME_TYPE;
    }

    return mimeType;
  }// end method - getMIMETypeForExtension

  /**
   * Gets the identifier of the web module.
   *
   * @return  A String containing the identifier of the web module.
   *
   */
  public String getIdentifier() {
    return identifier;
  }

  /**
   * Sets the identifier of the web module.
   *
   * @param identifier  A String containing the identifier of the web module.
   *
   */
  public void setIdentifier( String identifier) {
    this.identifier= identifier;
  }

  /**
   * Gets the description of the web module.
   *
   * @return  A String containing the description of the web module.
   *
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the description of the web module.
   *
   * @param description  A String containing the description of the web module.
   *
   */
  public void setDescription( String description) {
    this.description= description;
  }

  /**
   * Sets the rootPath (the {@link WebModule} path) as given, for the object.<p>
   *
   * Usually root path is seen as a relative URL, like "/sae/".<p>
   *
   * @param rootPath The root path for the {@link WebModule} instance.
   *
   */
  public void setRootPath( final String rootPath) {
    this.rootPath= rootPath;
  }

  /**
   * Sets the {@link WebContext} parent context for the instance.
   *
   * @param parentWebContext The parent context where WebModule instance was created.
   *
   */
  public void setParentContext( final WebContext parentWebContext) {
    this.parentWebContext= parentWebContext;
  }

  // Related to reply

  /**
   * Marks the internal reply to be sent.
   *
   * @param reply The reply to be marked for sending.
   *
   */
  protected void markReplyForSending( final Reply reply) {
    // This attribute is the only thing handleRequest checks before writing the reply to the
    // client.
    reply.setAttribute(REPLY_SEND_ATTRIBUTE_NAME, "true");
  }

  /**
   * Verifies if the internal reply is marked for sending.
   *
   * @param reply The reply to be verified.
   * @return If the reply is marked for sending.
   *
   */
  protected boolean isReplyMarkedForSending( final Reply reply) {

    if( reply == null) {
      return false;
    }

    final String replySendAttribute= (String) reply.getAttribute( REPLY_SEND_ATTRIBUTE_NAME);
    if( replySendAttribute == null) {
      return false;
    }
    // Any value other than "true" (case ignored) means the reply is not sent.
    return Boolean.parseBoolean( replySendAttribute);
  }

  /**
   * Name of the {@link Reply} attribute which marks the reply for sending.
   */
  public static final String REPLY_SEND_ATTRIBUTE_NAME = "SendMe";

  /**
   * Gets the handler which was used to send the request to the web module.<p>
   *
   * @return The {@link Handler} which was used to send the request.
   *
   */
  protected Handler getParentHandler() {
    // This goes through the web context each time, not through the parentRequestHandler field set
    // in handleRequest.
    return parentWebContext.getParentRequestHandler().getParentHandler();
  }

  /**
   * Creates a copy of the current instance.<p>
   * Only the parent {@link WebContext}
   * is set, not anything inbetween the root path and the parent web module.
   *
   * It's expected that the sub-classes will make a one level copy
   * when this method is called / overiden.
   *
   * @return A clone of the instance, with only the parent web context set, not described further.
   *
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // super.clone() is a shallow copy, so the clone shares the request, reply and loader
    // references of this instance until a subclass replaces them.
    final WebModule clone= (WebModule) super.clone();
    clone.setParentContext( parentWebContext);

    // no need to set the cloned instance's rootPath

    return clone;
  }

  /**
   * Gets the instance of {@link WebModuleLoaderXml} used by the instance.
   * 
   * @return the instance of {@link WebModuleLoaderXml} used by the instance.
   */
  public WebModuleLoaderXml getWebModuleLoaderXml() {
    return this.webModuleLoaderXml;
  }
  
  /**
   * Sets the instance of {@link WebModuleLoaderXml} used by this instance.
   * 
   * @param webModuleLoaderXml the instance of {@link WebModuleLoaderXml} to be used by the instance.
   */
  public void setWebModuleLoaderXml( final WebModuleLoaderXml webModuleLoaderXml) {
    this.webModuleLoaderXml= webModuleLoaderXml;
    
  }

  /** Gets the {@link WebContext} containing the instance.
   * 
   * @return The {@link WebContext} containing the instance.
   */
  public WebContext getParentWebContext() {
    return this.parentWebContext;
  }

  /**
   * Gets the identifier of the handler which sent the request.
   *
   * @return The identifier of the parent handler, or an empty string if there is none.
   */
  public String getParentHandlerId() {
    // parentRequestHandler is set only in handleRequest, so this must not be called before a
    // request has been handled.
    if( parentRequestHandler.getParentHandler() == null) {
      return "";
    }
    return parentRequestHandler.getParentHandler().getId();
  }
  
  /**
   * Registers the MBean of the web module.
   * 
   * Default implementation does nothing.
   * 
   * @param mbeanServer the MBeanServer in which to register the MBean
   * @param rootObjectName the domain of the object name under which to register the MBean
   */
  public void registerMBean( MBeanServer mbeanServer, String rootObjectName) throws Exception {
  }
  
  /**
   * Unregister the MBean from the MBean server given.
   * 
   * Implementations of this method should have a fail-safe procedure to avoid errors or losing
   * configuration in case the MBean is not yet registered in the MBean server.
   * 
   * @param mbeanServer the MBean server from which to remove the MBean from.
   */
  public void unregisterMBean( MBeanServer mbeanServer) throws Exception {
  }

  /**
   * Called by saveToDisk with the PARAMETERS element of this module; the default implementation
   * leaves the document unchanged.
   */
  protected void updateDocumentForSaveToDiskAction( final Document configurationDocument, final Element parametersElement) {
    // default implementation does nothing; subclasses update the parameters element
  	
  }

  /**
   * Saves the configuration of the web module, through the parent web context configuration document.
   *
   */
  public void saveToDisk() {

    // create DOM document
    final Document webContextConfigurationDocument= parentWebContext.createWebContextConfigurationDocument();

    // compute XPath used to create elements in the parameters section of the configuration file for the web module
    final Element parametersElement= (Element) ICEXmlUtil.getNodeByXPath( webContextConfigurationDocument.getDocumentElement(),
                                                                          "./WEB_MODULES/WEB_MODULE[IDENTIFIER='"+getIdentifier()+"']/PARAMETERS");
    // The parameters element may be null when no matching module entry exists; implementations
    // must check for that.
    updateDocumentForSaveToDiskAction( webContextConfigurationDocument, parametersElement);

    // save document to disk
    parentWebContext.saveUpdatedDocumentToDisk( webContextConfigurationDocument);
  }
  
  public String getRootPath(){
    return rootPath;
  }

  /**
   * Gets the value of the "If-Modified-Since" header field from the request as a {@link Date}.<p>
   *
   * Method will use the DEFAULT_HTTP_DATE_HEADER_FORMAT to parse the date from the <code>String</code> value of
   * the "If-Modified-Since" header returned by {@link Request#getHeaderField(String)}.
   *
   * @param request The {@link Request} from which to get the header value.
   * @return A {@link Date} when the header field value is valid according to the given format
   *    * and null if the header value was not found or it is not valid.
   */
  protected Date getIfModifiedSinceRequestHeaderValueAsDate( final Request request) {
    final String ifModifiedSinceHeaderValue= request.getHeaderField( "If-Modified-Since");
    if( ifModifiedSinceHeaderValue == null || ifModifiedSinceHeaderValue.length() == 0) {
      return null;
    }// end if - ifModifiedSinceHeaderValue

    // Only the single format in DEFAULT_HTTP_DATE_HEADER_FORMAT is accepted; a value that does not
    // parse is logged and ignored, so the file is sent in full.
    final Date ifModifiedSinceDate= MuseProxyDateUtils.getDateFromString( ifModifiedSinceHeaderValue,
                                                                            DEFAULT_HTTP_DATE_HEADER_FORMAT,
                                                                            DEFAULT_HTTP_DATE_HEADER_LOCALE,
                                                                            DEFAULT_HTTP_DATE_HEADER_TIMEZONE);
    if( ifModifiedSinceDate == null) {
      // log
      MuseProxy.log( ICELog.WARNING, this, "[connection.id="+getParentHandlerId()+"] "+
                     "Request contains header: \""+"If-Modified-Since"+": "+ifModifiedSinceHeaderValue+"\" "+
                     "but its value cannot be parsed to a valid date by the \""+DEFAULT_HTTP_DATE_HEADER_FORMAT+"\" format.");
      return null;
    }// end if - check ifModifiedSinceDate

    return ifModifiedSinceDate;
  }
  
  public void validateClientSession() throws MuseProxySerialLimitReachedException {
		// A session is made persistent only on the request that created it.
		if (!Boolean.parseBoolean((String) handledRequest.getAttribute("NewClientSessionCreated"))) {
			return;
		}
		
		// getSession(false) is used so that this check does not create a session.
		final ClientSession clientSession = handledRequest.getSession( false);
		if (clientSession != null){
			MuseProxy.getSessionManager().makeSessionPersistent(clientSession.getSessionID(),
			handledRequest);
		}
	}

  /**
  * Returns the message of the throwable, ending with a period if it ends with a letter or digit.
  *
  * @param throwable The exception that has been thrown
  *
  * @return the error message.
  *
  */
 protected String getCorrectedErrorMessage(Throwable throwable) {
   if(throwable == null) {
     return null;
   }
   
    // A null message is returned as null and an empty message is returned unchanged.
    String exceptionErrorMessage = MuseProxyServerUtils.getMessage(throwable);
    
    if (exceptionErrorMessage == null) {
      return null;
    } 
    
    if( exceptionErrorMessage != null && exceptionErrorMessage.length() > 0) {
        char lastChar= exceptionErrorMessage.charAt( exceptionErrorMessage.length()-1);
        // A period is added only after a letter or digit, so "Failed" becomes "Failed." and
        // "Failed!" stays as it is.
        if( Character.isLetterOrDigit( lastChar)) {
          exceptionErrorMessage += ".";
        }
    }
    
    return exceptionErrorMessage;
 }

	public String normalizeNotFoundPath( String relativeFilePath) {
		if( relativeFilePath == null){
		  return null;
		}
		
		// add a slash in front of the relative path if doesn't , normal is to have it
		if( !relativeFilePath.startsWith( "/")){
		  relativeFilePath= "/"+relativeFilePath;
		}
		
		// verify if the path already starts with the root path
		if( relativeFilePath.startsWith( rootPath)){
		  return relativeFilePath;
		}else{
		  return rootPath+relativeFilePath;
		}
	}	

  /**
   * Gets the current handled request.
   *
   * @return the current handled request.
   *
   */
  public Request getHandledRequest() {
    return handledRequest;
  }

  public static void main(String[] args){
    String location= "https://host.example";
    try {
			// Resolving an empty reference against the origin keeps the base URL, the same case as
			// an empty request URL in constructHttpsRedirectReply.
			location = new URL(new URL(location), "").toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    System.out.println("location:"+location);
  }
}// end class - WebModule
