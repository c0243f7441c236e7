/*
 * Serves requests whose URL starts with "/" by giving each one a client session and a per-request
 * copy of a WebContext chosen through the configured request mappings, then handing the request to
 * that context. load() must run first, because it builds the RequestHandlerWebConfiguration that
 * every other method reads. Around each request, handleRequest finds or creates the session,
 * records the client address and Host header, and afterwards destroys or drops the session
 * according to request attributes. The remaining methods are JMX operations. They read and write
 * the timeouts kept in the global options, write the in-memory configuration back into its XML
 * file, render the mappings through a stylesheet, refresh applications, and copy a fixed set of
 * options from a fresh read of the proxy configuration file.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingWeb;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestHandlerWeb extends RequestHandler implements RequestHandlerWebMBean
{
  /**
   * Contains a ${MUSE_HOME} variable, which the constructor resolves through
   * ICEConfiguration.resolveVariables before the path is used.
   */
  public static final String DEFAULT_CONFIGURATION_FILE = "${MUSE_HOME}/proxy/modules/handlers/RequestHandlerWeb.xml";

  /**
   * Stays null until load() runs, so calling any method that reads it before load() fails with a
   * NullPointerException.
   */
  private RequestHandlerWebConfiguration configuration;

  public RequestHandlerWeb(RequestHandlerType type,
                           String description,
                           String configurationFilePath)
  {
    super(type, description, configurationFilePath);
    // A null or empty path is replaced with the resolved default path, so load() and saveToDisk
    // always have a path to work with when the caller supplies none.
    if(configurationFilePath == null || configurationFilePath.length() == 0)
    {
      this.configurationFilePath = ICEConfiguration.resolveVariables(DEFAULT_CONFIGURATION_FILE);

      MuseProxy.log(2, this, "No configuration file was provided. The default '"+this.configurationFilePath+"' will be used.");
    }
  }

  /**
   * Each call builds a new configuration, which also resets both timeouts in the global options to
   * their defaults. It then points that configuration's own XML loader at the file and loads it. A
   * HandledException keeps its message unchanged; any other failure is reported with the handler
   * identifier and file path, and both are rethrown as IOException.
   */
  public void load() throws Exception
  {
    configuration = new RequestHandlerWebConfiguration();

    RequestHandlerWebConfigurationLoaderXml requestHandlerWebConfigurationLoaderXml = configuration.getRequestHandlerWebConfigurationLoaderXml();
    requestHandlerWebConfigurationLoaderXml.setConfigurationFilePath(configurationFilePath);

    try
    {
      requestHandlerWebConfigurationLoaderXml.load();
    }
    catch(HandledException he)
    {
      throw new IOException(he.getMessage());
    }
    catch(Exception e)
    {
      throw new IOException("Cannot load "+type.getIdentifier()+" configuration file '"+configurationFilePath+"': "+e.getMessage());
    }
  }

  /**
   * Searches the configured mappings in list order and returns the first one whose identifier
   * equals the argument exactly, matching case. It returns null for a null or empty identifier and
   * when nothing matches.
   */
  public RequestMappingWeb getRequestMapping(String requestMappingIdentifier)
  {
    if(requestMappingIdentifier == null || requestMappingIdentifier.length() == 0)
    {
      return null;
    }

    List<RequestMappingWeb> availableRequestMappings = configuration.getRequestMappingsList();
    // Locks on the configuration's own list instance, so this search does not overlap other code
    // that synchronizes on the same list.
    synchronized(availableRequestMappings)
    {
      for(Iterator iterator = availableRequestMappings.iterator(); iterator.hasNext();)
      {
        RequestMappingWeb requestMapping = (RequestMappingWeb)iterator.next();

        if(requestMapping.getIdentifier().equals(requestMappingIdentifier))
        {
          return requestMapping;
        }
      }
    }

    return null;
  }

  public boolean canHandleRequest(Request request)
  {
    if(request.getURL().startsWith("/"))
    {
      return true;
    }

    return false;
  }

  public void handleRequest() throws Exception
  {
    // Stays empty when there is no parent handler; it is used only to tag log and statistics
    // entries.
    String parentHandlerId = "";
    if(parentHandler != null)
    {
      parentHandlerId = parentHandler.getId();
    }

    // Both flags are reset before the session lookup, so the checks below see only values set
    // while this request is handled. Without the reset, a value left from earlier handling could
    // mark an existing session as new or remove it.
    handledRequest.setAttribute("NewClientSessionCreated", "false");
    handledRequest.setAttribute("RemoveClientSession", "false");

    boolean newSessionCreated = false;

    //retrieve or  create the Session
    ClientSession session = MuseProxy.getSessionManager().getSession(handledRequest);
    // When the session manager has no session for the request, the request is asked to create one.
    if (session == null)
    {
        session = handledRequest.getSession(true);
    }

    // The session counts as new only when the attribute holds exactly the string "true".
    if (handledRequest.getAttribute("NewClientSessionCreated") != null && handledRequest.getAttribute("NewClientSessionCreated").equals("true"))
    {
      newSessionCreated = true;
    }

    // assign the Session to the request
    handledRequest.setSession(session);

    //update the session's last accessed time
    session.updateLastAccessedTime();

    //set the client HostAddress on the session
    Client client = handledRequest.getClient();
    // The host address is updated only when both the client and its remote address are present;
    // otherwise the session keeps the value it already had.
    if (client != null)
    {
      String remoteAddress = client.getRemoteAddress();
      if (remoteAddress != null)
      {
        session.setHostAddress(remoteAddress);
      }
    }

    if(newSessionCreated)
    {
      MuseProxy.log(4, this, "[connection.id="+parentHandlerId+"] [ClientSession.id="+session.getSessionID()+"] Created new temporary ClientSession to handle the request. Currently managing: "+MuseProxy.getSessionManager().getSessions().size()+" sessions.");

      // Put the value of the HOST header as a session property (only for newly created sessions).
      String host = handledRequest.getHeaderField("Host");
      // Only a non-empty Host header is stored, and only on a session created for this request, so
      // an existing session keeps the value stored on its first request.
      if (host != null && host.length() > 0)
      {
        session.setProperty("", "MyHostAddress", host);
      }
    }
    else
    {
      MuseProxy.log(4, this, "[connection.id="+parentHandlerId+"] [ClientSession.id="+session.getSessionID()+"] Assigned existing ClientSession to handle the Request.");
    }

    MuseProxy.getStatistics().log(200, this, "214", parentHandlerId, session.getSessionID());

    //try to assign a Web Context to handle this request
    WebContext webContext = getWebContextForRequest();
    // This is thrown before the try block, so the session cleanup in the finally block does not
    // run when no mapping produces a context.
    if(webContext == null)
    {
      throw new Exception("Cannot assign a Web Context to handle request: "+handledRequest);
    }
    // The parent handler is set on the copy that getWebContextForRequest returns, not on the
    // instance held by the mapping.
    webContext.setParentRequestHandler(this);
    //end of try to assign a Web Context to handle this request

    MuseProxy.getStatistics().log(200, this, "215", parentHandlerId, webContext.getIdentifier());
    MuseProxy.log(4, this, "[connection.id="+parentHandlerId+"] [WebContext.id="+webContext.getIdentifier()+"] Assigned WebContext to handle the request.");

    // The finally block runs the session cleanup whether or not the context throws.
    try
    {
      webContext.handleRequest(handledRequest);
    }
    finally
    {
      boolean removedClientSession = false;
      Object removeClientSessionObject = handledRequest.getAttribute("RemoveClientSession");
      // The attribute is cast to String and parsed with Boolean.parseBoolean, so "true" in any
      // letter case destroys the session, while any other string keeps it.
      if (removeClientSessionObject != null && Boolean.parseBoolean((String)removeClientSessionObject))
      {
        removedClientSession = true;

        //invalidate this session
        String sessionID = session.getSessionID();
        MuseProxy.getSessionManager().destroyClientSession(sessionID);
      }

      // A session created for this request is removed only if the manager still reports it as
      // temporary. A session that became permanent while the request was handled, or one that
      // already existed, stays in place.
      if (!removedClientSession)
      {
        String sessionID = session.getSessionID();
        if (newSessionCreated && MuseProxy.getSessionManager().isSessionTemporary(sessionID))
        {
          MuseProxy.getSessionManager().removeTemporarySession(sessionID);
        }
      }
    }
  }

  /**
   * Tries the mappings in list order and takes the first non-null context. A mapping that throws
   * is logged and the next mapping is tried. It returns a clone of the matched context, or null
   * when nothing matched or the clone failed; handleRequest turns null into an exception.
   */
  public WebContext getWebContextForRequest() throws IOException, CloneNotSupportedException
  {
    //try to assign a Web Context to handle this request
    List<RequestMappingWeb> availableRequestMappings = configuration.getRequestMappingsList();

    WebContext webContext = null;

    for(RequestMappingWeb requestMapping: availableRequestMappings)
    {
      try
      {
        webContext = requestMapping.getMappedObject(handledRequest);
        if(webContext == null)
        {
          continue;
        }
        break;
      }
      catch(Exception e)
      {
        String parentHandlerId = "";
        if(parentHandler != null)
        {
          parentHandlerId = parentHandler.getId();
        }


        MuseProxy.log(4, this, "[connection.id="+parentHandlerId+"] Problem encountered while trying to map a WebContext for the request: "+MuseProxyServerUtils.getStackTrace(e));
      }
    }

    if(webContext == null)
    {
      return null;
    }

    try
    {
      return (WebContext)webContext.clone();
    }
    catch(Exception e)
    {
      String parentHandlerId = "";
      if(parentHandler != null)
      {
        parentHandlerId = parentHandler.getId();
      }

      MuseProxy.log(4, this, "[connection.id="+parentHandlerId+"] [WebContext.id="+webContext.getIdentifier()+"] Cannot clone the WebContext: "+MuseProxyServerUtils.getStackTrace(e));
      return null;
    }
  }

  /**
   * The handler is registered under rootObjectName followed by ",name=" and the type identifier;
   * for example, root "a:type=b" becomes "a:type=b,name=<identifier>". The web contexts are then
   * registered on the same server.
   */
  public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
  {
    ProxyMBeanUtil.registerModelMBean(mbeanServer, RequestHandlerWebMBean.mBeanInfo, this, rootObjectName+",name="+type.getIdentifier());

    configuration.getWebContexts().registerMBean(mbeanServer);

    MuseProxy.log(4, this, "Registered JMX monitoring for the \""+type.getIdentifier()+"\" Request Handler MBean.");
  }

  /**
   * Returns quietly when there is no path, but throws a RuntimeException when the file does not
   * exist. The current configuration is serialized into a new document. Each element child of the
   * file's first ICE-CONFIG element then takes the text value of the same-named element from that
   * new document, and the file is written back.
   */
  public void saveToDisk()
  {
    String configurationFilePath = this.configurationFilePath;

    if(configurationFilePath == null || configurationFilePath.length() == 0)
    {
      return;
    }

    File configurationFile = new File(configurationFilePath);

    if(!configurationFile.exists())
    {
      throw new RuntimeException("Invalid RequestHandlerWeb Configuration File: '"+configurationFilePath+"'.");
    }

    Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();
    RequestHandlerWebConfigurationSaverXml configurationSaverXml = configuration.getRequestHandlerWebConfigurationSaverXml();
    RequestHandlerWebConfigurationSaverXml cloneOfConfigurationSaverXml = null;
    try
    {
      // The clone, rather than the configuration's own saver, is given the new document, so the
      // saver held by the configuration is not re-pointed by this call.
      cloneOfConfigurationSaverXml = (RequestHandlerWebConfigurationSaverXml)configurationSaverXml.clone();
    }
    catch(CloneNotSupportedException cnse)
    {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration:  "+cnse.getMessage());
    }

    cloneOfConfigurationSaverXml.setDocument(savedConfigurationDocument);

    try
    {
      cloneOfConfigurationSaverXml.save();
    }
    catch(Exception e)
    {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration:  "+e.getMessage());
    }

    Element savedConfigurationRootElement = cloneOfConfigurationSaverXml.getSavedElement();
    // The saved element becomes the document root so that the tag-name lookups below can find its
    // children.
    savedConfigurationDocument.appendChild(savedConfigurationRootElement);

    Document document = null;
    try
    {
      document = ICEXmlUtil.createXmlDocument(configurationFile, false);
    }
    catch(Exception e)
    {
      throw new RuntimeException("Invalid '"+configurationFilePath+"' XML RequestHandlerWeb Configuration File: "+e.getMessage());
    }

    // Only the first ICE-CONFIG element is updated; any later ICE-CONFIG elements are left as they
    // are.
    Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
    NodeList childs = iceConfig.getChildNodes();

    for (int i = 0; i < childs.getLength(); i++)
    {
      // Check nodeType to avoid "#text" nodes.
      Node n = childs.item(i);
      if(n.getNodeType() != Node.ELEMENT_NODE)
      {
        continue;
      }

      String nodeName = n.getNodeName();
      Element newValueElement = ICEXmlUtil.getElementByTagName(savedConfigurationDocument, nodeName, 0);
      String newValue = ICEXmlUtil.getNodeValue(newValueElement);

      // When the saved document yields no value for this name, the element in the file is left
      // unchanged.
      if(newValue != null)
      {
        //remove the old values elements
        while (n.getFirstChild() != null)
        {
          n.removeChild(n.getFirstChild());
        }

        //add the new value to the element
        n.appendChild(document.createTextNode(newValue));
      }
    }

    boolean successfullySaved = false;
    try
    {
      // A failure while writing is reported to the caller; only a successful save is logged.
      successfullySaved = MuseProxyServerUtils.saveFileToDisk(configurationFile, document);
    }
    catch(Exception e)
    {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration: " + e.getMessage());
    }

    // A false result from saveFileToDisk is neither logged nor thrown, so the caller cannot tell
    // it apart from a save with no changes.
    if(successfullySaved)
    {
      MuseProxy.log(4, this, "RequestHandlerWeb configuration file "+configurationFile.getAbsolutePath()+" was successfully saved.");
    }
  }

  ////////////////////////////////////////////////////////
  //JMX GETTERS AND SETTERS
  ////////////////////////////////////////////////////////

  public long getClientSessionTimeout()
  {
    return configuration.getClientSessionTimeout();
  }

  /**
   * Setting the current value again does nothing. Otherwise the option is written, and the change
   * is logged unless the old value was -1.
   */
  public void setClientSessionTimeout(long clientSessionTimeout)
  {
    long oldValue = getClientSessionTimeout();
    if(oldValue == clientSessionTimeout)
    {
      return;
    }

    configuration.setClientSessionTimeout(clientSessionTimeout);

    if(oldValue != -1)
    {
      MuseProxy.log(4, this, "The value for the RequestHandlerProxy CLIENT_SESSION_TIMEOUT property was changed from \""+oldValue+"\" to \""+clientSessionTimeout+"\".");
    }
  }

  public long getAuthenticationTimeout()
  {
    return configuration.getAuthenticationTimeout();
  }

  /**
   * Follows the same rules as setClientSessionTimeout: writing an unchanged value is skipped, and
   * an old value of -1 is not logged.
   */
  public void setAuthenticationTimeout(long authenticationTimeout)
  {
    long oldValue  = getAuthenticationTimeout();
    if(oldValue == authenticationTimeout)
    {
      return;
    }

    configuration.setAuthenticationTimeout(authenticationTimeout);

    if(oldValue != -1)
    {
      MuseProxy.log(4, this, "The value for the RequestHandlerWeb AUTHENTICATION_TIMEOUT property was changed from \""+oldValue+"\" to \""+authenticationTimeout+"\".");
    }
  }

  /**
   * Serializes the configuration the same way saveToDisk does, but includes the request mappings
   * and writes nothing to disk. The result is transformed with the RequestHandlerWebMappings.xsl
   * stylesheet, and a null result becomes a fixed error message. The configuration file must still
   * exist, or a RuntimeException is thrown.
   */
  public String getRequestMappings() throws Exception
  {
    String configurationFilePath = this.configurationFilePath;

    if(configurationFilePath == null || configurationFilePath.length() == 0)
    {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration.");
    }

    File configurationFile = new File(configurationFilePath);

    if(!configurationFile.exists())
    {
      throw new RuntimeException("Invalid RequestHandlerWeb Configuration File: '"+configurationFilePath+"'.");
    }

    Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();
    RequestHandlerWebConfigurationSaverXml configurationSaverXml = configuration.getRequestHandlerWebConfigurationSaverXml();
    RequestHandlerWebConfigurationSaverXml cloneOfConfigurationSaverXml = null;
    try
    {
      cloneOfConfigurationSaverXml = (RequestHandlerWebConfigurationSaverXml)configurationSaverXml.clone();
    }
    catch(CloneNotSupportedException cnse)
    {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration:  "+cnse.getMessage());
    }

    cloneOfConfigurationSaverXml.setDocument(savedConfigurationDocument);
    cloneOfConfigurationSaverXml.setSaveRequestMappingsAlso(true);

    try
    {
      cloneOfConfigurationSaverXml.save();
    }
    catch(Exception e)
    {
      throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration:  "+e.getMessage());
    }

    String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation("RequestHandlerWebMappings.xsl");
    String result = ProxyUtil.applyXSLtoString(ICEXmlUtil.nodeToString(cloneOfConfigurationSaverXml.getSavedElement()), stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);

    if(result == null)
    {
      result = "Error applying stylesheet.";
    }

    return result;
  }

  /**
   * Runs a refresh that does not ignore changes to the applications index file.
   */
  public boolean refreshApplicationsNow() throws Exception
  {
    return refreshApplicationsNow(false);
  }

  /**
   * Returns false when there is no refresher instance or when the refresh throws; any Throwable is
   * logged and reported as false. It returns true otherwise, including when the serial reports
   * that applications are unavailable and nothing is refreshed. Synchronizing on the refresher
   * makes callers of this method run their refreshes one at a time.
   */
  public boolean refreshApplicationsNow(boolean ignoreApplicationsIndexFileChanges) throws Exception
  {
    ApplicationsRefresher applicationsRefresher = ApplicationsRefresher.getInstance();

    if(applicationsRefresher == null)
    {
      MuseProxy.log(1, this, "Applications are not available.");
      return false;
    }

    try
    {
      if(MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable())
      {
        synchronized(applicationsRefresher)
        {
          applicationsRefresher.refreshApplications(ignoreApplicationsIndexFileChanges);
        }
      }
      return true;
    }
    catch(Throwable t)
    {
      MuseProxy.log(1, this, "Applications refresh action has failed:"+MuseProxyServerUtils.getStackTrace(t));
      return false;
    }
  }

  /**
   * Reads the configuration file again into a new Options object and copies only the listed keys
   * into the live options. Keys not listed, such as the web timeouts, keep their current values.
   * It always returns true; an exception from reading the file propagates to the caller.
   */
  public boolean refreshConfigNow() throws Exception{
      Options lastOptions = new Options(MuseProxy.getConfigurationFileName() );

      // takes all the acute options from lastOptions and fill them to the current options.
      Options options = MuseProxy.getOptions();
      options.putString("PORT", lastOptions.getString("PORT"));
      options.putString("PORT_ENABLED", lastOptions.getString("PORT_ENABLED"));
      options.putString("SSL_PORT", lastOptions.getString("SSL_PORT"));
      options.putString("SSL_PORT_ENABLED", lastOptions.getString("SSL_PORT_ENABLED"));

      options.putString("SSL_KEYSTORE_FILE", lastOptions.getString("SSL_KEYSTORE_FILE"));
      options.putString("SSL_KEYSTORE_PASSWORD", lastOptions.getString("SSL_KEYSTORE_PASSWORD"));

      // These entries are copied with get and put instead of the string accessors, so whatever
      // object is stored under the key is carried over as it is.
      options.put("SSL_KS_BY_IP", lastOptions.get("SSL_KS_BY_IP"));
      options.put("SSL_KS_PWD_BY_IP", lastOptions.get("SSL_KS_PWD_BY_IP"));

      options.putString("SERVER_NAMES", lastOptions.getString("SERVER_NAMES"));
      
      options.put("SERVER_NAMES_SPLIT", lastOptions.get("SERVER_NAMES_SPLIT"));

      options.putString("SSL_ENABLED_PROTOCOLS", lastOptions.getString("SSL_ENABLED_PROTOCOLS"));
      options.putString("SSL_PROTOCOL", lastOptions.getString("SSL_PROTOCOL"));
      options.putString("SSL_CLIENT_ENABLED_PROTOCOLS", lastOptions.getString("SSL_CLIENT_ENABLED_PROTOCOLS"));
      options.putString("SSL_CLIENT_PROTOCOL", lastOptions.getString("SSL_CLIENT_PROTOCOL"));

      options.put("SSL_ENABLED_PROTOCOLS_SPLIT", lastOptions.get("SSL_ENABLED_PROTOCOLS_SPLIT"));
      options.put("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", lastOptions.get("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT"));
      
      options.putString("GLOBAL_IB_HOST", lastOptions.getString("GLOBAL_IB_HOST"));
      options.putString("GLOBAL_IB_PORT", lastOptions.getString("GLOBAL_IB_PORT"));
      options.putString("GLOBAL_IB_USER", lastOptions.getString("GLOBAL_IB_USER"));
      options.putString("GLOBAL_IB_PASSWORD", lastOptions.getString("GLOBAL_IB_PASSWORD"));
      options.putString("GLOBAL_IB_PASSWORD_ENCRYPTION", lastOptions.getString("GLOBAL_IB_PASSWORD_ENCRYPTION"));

      options.putString("PROXY_PAC", lastOptions.getString("PROXY_PAC"));
      options.putString("PROXY_HOST", lastOptions.getString("PROXY_HOST"));
      options.putString("PROXY_PORT", lastOptions.getString("PROXY_PORT"));
      // Proxy authorization parameters
      options.putString("PROXY_AUTHORIZATION_USER_NAME", lastOptions.getString("PROXY_AUTHORIZATION_USER_NAME"));
      options.putString("PROXY_AUTHORIZATION_USER_PASSWORD", lastOptions.getString("PROXY_AUTHORIZATION_USER_PASSWORD"));

      options.putString("KEEP_ALIVE", lastOptions.getString("KEEP_ALIVE"));
      options.putString("READ_TIMEOUT", lastOptions.getString("READ_TIMEOUT"));

      options.putString("KEEP_ALIVE_INTERVAL", lastOptions.getString("KEEP_ALIVE_INTERVAL"));

      options.putString("TARGET_KEEP_ALIVE", lastOptions.getString("TARGET_KEEP_ALIVE"));
      options.putString("TARGET_CONNECT_TIMEOUT", lastOptions.getString("TARGET_CONNECT_TIMEOUT"));
      options.putString("TARGET_READ_TIMEOUT", lastOptions.getString("TARGET_READ_TIMEOUT"));
      options.putString("TARGET_KEEP_ALIVE_INTERVAL", lastOptions.getString("TARGET_KEEP_ALIVE_INTERVAL"));


      options.putString("CACHE_MAX_OBJECT_SIZE", lastOptions.getString("CACHE_MAX_OBJECT_SIZE"));
      options.putString("CACHE_MIN_OBJECT_SIZE", lastOptions.getString("CACHE_MIN_OBJECT_SIZE"));
      options.putString("CACHE_MAX_SIZE", lastOptions.getString("CACHE_MAX_SIZE"));
      options.putString("CACHE_MIN_FREE_SPACE", lastOptions.getString("CACHE_MIN_FREE_SPACE"));
      options.putString("CACHE_MAX_OBJECTS", lastOptions.getString("CACHE_MAX_OBJECTS"));
      options.putString("CACHE_MIN_FREE_SLOTS", lastOptions.getString("CACHE_MIN_FREE_SLOTS"));
      options.putString("CLEANUP_INTERVAL", lastOptions.getString("CLEANUP_INTERVAL"));
      options.putString("REFRESH_INTERVAL", lastOptions.getString("REFRESH_INTERVAL"));

      options.putString("MAX_IDLE_THREADS", lastOptions.getString("MAX_IDLE_THREADS"));
      options.putString("MIN_IDLE_THREADS", lastOptions.getString("MIN_IDLE_THREADS"));
      options.putString("MAX_THREADS", lastOptions.getString("MAX_THREADS"));

      options.putString("ID", lastOptions.getString("ID"));

      options.putString("SOCKET_BACKLOG", lastOptions.getString("SOCKET_BACKLOG"));

      options.putString("X_FORWARDED_FOR", lastOptions.getString("X_FORWARDED_FOR"));

      options.putString("IF_HTTP", lastOptions.getString("IF_HTTP"));
      options.putString("IF_HTTPS", lastOptions.getString("IF_HTTPS"));

      return true;
  }

  /**
   * Turns the boolean result of refreshApplicationsNow into a message for JMX callers; details of
   * a failure appear only in the log.
   */
  public String refreshApplications() throws Exception
  {
    if(!refreshApplicationsNow())
    {
      return "Applications refresh action has failed. See the log for more details.";
    }

    return "Applications refresh action was successful.";
  }
}
