/*
 * Gives a JMX client a view of the proxy's runtime state and a few controls over it: servers,
 * caches, connections, sessions, short URLs, configuration files, thread-pool details, traffic
 * counters and some tunable options. Each method that returns an HTML report follows the same
 * path. It builds a DOM document, either directly or through WebModuleAdministrator, a server
 * cache or the short-URL manager. It serializes the document with ProxyUtil.writeXMLDocument and
 * transforms that text with a stylesheet that ProxyMBeanUtil resolves by file name. If the
 * transform yields null, the method returns "Error applying stylesheet." instead. The server list,
 * the session table and the handler list are copied while their lock is held, and the copy is then
 * used outside the lock. The class has no fields, so counters and options are always read from, or
 * written to, the MuseProxy statistics and options singletons.
 */
package com.soldetix.muse.proxy.jmx;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Server;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.monitor.HandlersMonitor;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ObjectInfo;
import com.soldetix.muse.proxy.util.ReusableThread;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.management.openmbean.TabularData;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * @see ProxyMonitorMBean
 */
public class ProxyMonitor implements ProxyMonitorMBean {
    
    /**
     * There is nothing to initialise, because every method reaches the proxy through MuseProxy
     * static accessors, so any instance behaves like any other.
     */
    public ProxyMonitor() {
    }
    
    public TabularData getServerIPsStatisticsData() {
        // Turns the per-server-IP statistics from composite data into TabularData, an open MBean
        // type that a generic JMX console can show without the proxy's own classes.
        return MuseProxy.getStatistics().getServerIPsStatistics().getServerIPsStatisticsCompositeData().toTabularData();
    }
    
    public String serversList() {
        Document doc = ICEXmlUtil.createXmlDocument();
        
        // WebModuleAdministrator builds the server description against this document so the node
        // can be appended to it; a node created for another document could not be.
        Node serversNode = WebModuleAdministrator.servers(doc);
        
        // The servers node becomes the only root element, which is what the Servers.xsl transform
        // below receives.
        doc.appendChild(serversNode);
        
        String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation("Servers.xsl");
        String documentAsString = ProxyUtil.writeXMLDocument(doc);
        
        String result = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        // A null result means the transform failed; callers get a fixed error text and never a
        // null report.
        if (result == null) {
            result = "Error applying stylesheet.";
        }
        return result;
    }
    
    public String cacheStats() {
        Vector<Server> servers = new Vector<>();
        
        // Copies the servers while holding the monitor of the collection getAllServers returns, so
        // the cache statistics calls below run without holding that lock for their whole duration.
        synchronized (MuseProxy.getServersManager().getAllServers()) {
            Vector<Server> currentServers = MuseProxy.getServersManager().getAllServers();
            
            for (Server server : currentServers) {
                servers.add(server);
            }
        }
        
        String result = null;
        
        Document doc = ICEXmlUtil.createXmlDocument();
        
        // Every server's cache statistics go under one JMX root, because a DOM document allows
        // only a single element child.
        Node adminNode = doc.createElement("JMX");
        doc.appendChild(adminNode);
        
        for (Server server : servers) {
            // Servers without a cache add nothing, so with no cached servers the stylesheet gets
            // an empty JMX element.
            if (server.getCache() == null) {
                continue;
            }
            // Each cache builds its own statistics node against the shared document; their order
            // here follows the order of the copied server list.
            adminNode.appendChild(server.getCache().specificStatistics(doc));
        }
        
        String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation("CacheStatus.xsl");
        
        String documentAsString = ProxyUtil.writeXMLDocument(doc);
        
        // All servers are rendered in one transform here, whereas cacheFiles runs one transform
        // per server.
        result = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        if (result == null) {
            result = "Error applying stylesheet.";
        }
        
        return result;
    }
    
    public void cacheClean(){
        // This uses the same copy-under-lock step as cacheStats, so emptying the caches, which may
        // be slow, happens outside the server list's lock.
        Vector<Server> servers = new Vector<>();
        
        synchronized (MuseProxy.getServersManager().getAllServers()) {
            Vector<Server> currentServers = MuseProxy.getServersManager().getAllServers();
            
            for (Server server : currentServers) {
                servers.add(server);
            }
        }
        
        // With no servers there is nothing to empty; the loop below would also do nothing, so this
        // only returns earlier.
        if (servers.size() == 0) {
            return;
        }
        
        for (Server server : servers) {
            // A server whose cache is null is skipped rather than dereferenced; every other
            // server's cache is emptied in list order.
            if (server.getCache() == null) {
                continue;
            }
            server.getCache().emptyCache();
        }
    }

  /**
   * Builds the cached-files report for one server, or for all of them, and returns the stylesheet
   * outputs of the servers it walks, joined together. Example: with three servers and
   * serverPosition 1, only the second server is walked; with serverPosition -1 or 5, all three are
   * walked in order.
   */
  public String cacheFiles(int serverPosition, String url, String lastAccessedTimeFrom, String lastAccessedTimeUntil, String sizeFrom, String sizeUntil, String sortColumn, String sortOrder, int start, int perPage) {
    Document doc = ICEXmlUtil.createXmlDocument();    
    Node adminNode = doc.createElement("JMX");
    doc.appendChild(adminNode);

    Vector<Server> servers = new Vector<Server>();
    // The servers are copied under the lock first, so that index positions stay fixed for the
    // whole loop even if the live list changes meanwhile.
    synchronized(MuseProxy.getServersManager().getAllServers()) {
        Vector<Server> currentServers = MuseProxy.getServersManager().getAllServers();
        
        for (Server server : currentServers) {
            servers.add(server);
        }
    }

    StringBuilder result = new StringBuilder();
    
    int from = 0;
    int to = servers.size()-1;
    
    // Narrows the loop to one server when serverPosition is a valid index; any out-of-range value
    // leaves from/to spanning every server. The loop below walks only the servers from/to span.
    if (serverPosition >= from && serverPosition <= to) {
      from = serverPosition;
      to = serverPosition;
    }
    
    // Only non-empty arguments become filter entries; null and "" are treated the same, as no
    // constraint. The size bounds are stored under the keys sizeMin and sizeMax, not under their
    // parameter names.
    Hashtable<String, String> filter = new Hashtable<String, String>();
    if (url != null && url.length() > 0) {
      filter.put("url", url);
    }
    if (lastAccessedTimeFrom != null && lastAccessedTimeFrom.length() > 0) {
      filter.put("lastAccessedTimeFrom", lastAccessedTimeFrom);
    }
    if (lastAccessedTimeUntil != null && lastAccessedTimeUntil.length() > 0) {
      filter.put("lastAccessedTimeUntil", lastAccessedTimeUntil);
    }
    if (sizeFrom != null && sizeFrom.length() > 0) {
      filter.put("sizeMin", sizeFrom);
    }
    if (sizeUntil != null && sizeUntil.length() > 0) {
      filter.put("sizeMax", sizeUntil);
    }
    
    // Each pass appends this server's statistics and SERVER node to the shared JMX root,
    // transforms the document, then removes those nodes again, so each transformed output holds
    // only its own server's nodes before the outputs are concatenated.
    for (int i = from; i <= to; i++) {
        Server server = servers.get(i);
        if (server.getCache() == null) {
            continue;
        }
        
        // Paging and sorting are passed as separate arguments and not through the filter, so start
        // and perPage apply inside each server's own file list.
        Node connectionsNode = server.getCache().generateFilesStatistics(filter, start, perPage, doc, sortOrder, sortColumn);
        
        adminNode.appendChild(connectionsNode);
        
        Node serverNode = doc.createElement("SERVER");
        adminNode.appendChild(serverNode);
        // The SERVER node carries the bind address so that each server's output can show which
        // server it belongs to.
        serverNode.appendChild(ProxyUtil.createXmlNode(doc, "IP", server.getBindAddress()));
        
        String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation("CacheFiles.xsl");
        
        String currentResult = null;
        // The document is serialized before the two nodes are removed, so the text that goes to
        // the transform still contains them; the later removal leaves the JMX root empty for the
        // next pass.
        String documentAsString = ProxyUtil.writeXMLDocument(doc);
        adminNode.removeChild(connectionsNode);
        adminNode.removeChild(serverNode);
        
        currentResult = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        if (currentResult == null) {
            currentResult = "Error applying stylesheet.";
            // A failed transform ends the whole call with only the error text, and output already
            // gathered from earlier servers is not returned.
            return currentResult;
        }

        result.append(currentResult);
    }
    
    // Reached with an empty builder when there are no servers or none walked has a cache, because every
    // transformation that runs either appends its output or returns early.
    if (result.length() == 0) {
      result.append("No cache files were found.");
    }
    
    return result.toString();
  }
    
    /**
     * Clean the Proxy PAC cache.
     */
    public void proxyPACCacheClean(){
        MuseProxy.getProxyPACInterpreter().cacheClean();
    }

    /**
     * Returns the connections report, filtered, sorted and paged by the arguments, as rendered by
     * Connections.xsl.
     */
    public String connections(String type, String id, String requestURL, String sourceIP, String lastAccessedTimeFrom, String lastAccessedTimeUntil, String sortColumn, String sortOrder, int start, int perPage) {
      StringBuilder result = new StringBuilder();
      
      Document doc = ICEXmlUtil.createXmlDocument();
      
      Hashtable<String, String> filter = new Hashtable<String, String>();
      if (type != null && type.length() > 0) {
        filter.put("type", type);
      }
      if (id != null && id.length() > 0) {
        filter.put("id", id);
      }
      if (requestURL != null && requestURL.length() > 0) {
        filter.put("requestURL", requestURL);
      }
      if (sourceIP != null && sourceIP.length() > 0) {
        filter.put("sourceIP", sourceIP);
      }
      if (lastAccessedTimeFrom != null && lastAccessedTimeFrom.length() > 0) {
        filter.put("lastAccessedTimeFrom", lastAccessedTimeFrom);
      }
      if (lastAccessedTimeUntil != null && lastAccessedTimeUntil.length() > 0) {
        filter.put("lastAccessedTimeUntil", lastAccessedTimeUntil);
      }
      
      // Paging values are always set as decimal text, e.g. start 20 and perPage 10 become "20" and
      // "10"; zero and negative numbers pass through unchanged.
      filter.put("start", "" + start);
      filter.put("perPage", "" + perPage);
      // Unlike the filter fields above, the sort values are checked only for null, so an empty
      // string is still stored in the filter.
      if (sortOrder != null) {
        filter.put("sortOrder", sortOrder);
      }
      if (sortColumn != null) {
        filter.put("sortColumn", sortColumn);
      }
      
      // WebModuleAdministrator applies the whole filter, paging included, and returns one node
      // that becomes the document root.
      Node connectionsNode = WebModuleAdministrator.connections(doc, filter);
      
      doc.appendChild(connectionsNode);
      
      String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation("Connections.xsl");
      
      String currentResult = null;
      String documentAsString = ProxyUtil.writeXMLDocument(doc);
      
      currentResult = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
      if (currentResult == null) {
          currentResult = "Error applying stylesheet.";
          return currentResult;
      }
  
      result.append(currentResult);
      
      return result.toString();
    }
    
    /* (non-Javadoc)
     * @see com.soldetix.muse.proxy.jmx.ProxyMonitorMBean#jaasConfigFile()
     */
    public String jaasConfigFile() {
        // The raw option value is passed as it is; showFile leaves resolving the path and reading
        // the file to WebModuleAdministrator.
        String filename = MuseProxy.getOptions().getRawString("JAAS_CONFIG_FILE");
        
        return this.showFile(filename);
    }

    /* (non-Javadoc)
     * @see com.soldetix.muse.proxy.jmx.ProxyMonitorMBean#hostsXmlFile()
     */
    public String hostsXmlFile() {
        String filename = MuseProxy.getOptions().getRawString("HOSTS_FILE");
        
        return this.showFile(filename);
    }

    /* (non-Javadoc)
     * @see com.soldetix.muse.proxy.jmx.ProxyMonitorMBean#passwordsXmlFile()
     */
    public String passwordsXmlFile() {
        String filename = MuseProxy.getOptions().getRawString("PASSWORDS_FILE");
        
        return this.showFile(filename);
    }

    /* (non-Javadoc)
     * @see com.soldetix.muse.proxy.jmx.ProxyMonitorMBean#serverIPsCustomStatisticsFile()
     */
    public String serverIPsCustomStatisticsFile() {
        String filename = MuseProxy.getOptions().getRawString("SERVER_IPS_CUSTOM_STATISTICS_CONFIGURATION_FILE");
        
        return this.showFile(filename);
    }
    
    /**
     * Renders a configuration file through ShowFile.xsl. The file name is handed to
     * WebModuleAdministrator.showFile without being resolved, and null is passed as that call's
     * second argument.
     */
    private String showFile(String unresolvedFileName) {
        StringBuilder result = new StringBuilder();
        
        String xslfilename = "ShowFile.xsl";

        Document doc = ICEXmlUtil.createXmlDocument();

        Node showFileNode = WebModuleAdministrator.showFile(unresolvedFileName, null, doc);

        doc.appendChild(showFileNode);

        String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation(xslfilename);
        String currentResult = null;
        String documentAsString = ProxyUtil.writeXMLDocument(doc);

        currentResult = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        if (currentResult == null) {
            currentResult = "Error applying stylesheet.";
            return currentResult;
        }

        result.append(currentResult);
        
        return result.toString();
    }

    /**
     * Returns one session report. When the clientSessionID filter names a session that exists, the
     * report uses the navigation-session stylesheet; otherwise it uses the client-session list
     * stylesheet. Both sort orders and paging are carried in a single flat filter map.
     */
    public String sessions(String clientSessionID, String clientIP, String creationTimeFrom, String creationTimeUntil, String lastAccessedTimeFrom, String lastAccessedTimeUntil, String navSessID, String navSessCommand, String navSessOriginalURL, String navSessRewrittenURL, String navSessReferer, String navSessCookie, String navSessProxyHost, String navSessProxyPort, String navSessProxyPAC, String navSessProxyAuthorizationUserName, String navSessProxyAuthorizationUserPassword, String navSessProxyAuthorizationScheme, String navSessHTTPAuthorizationUserName, String navSessHTTPAuthorizationUserPassword, String navSessHTTPAuthorizationScheme, String clientSessionSortColumn, String clientSessionSortOrder, String navigationSessionSortColumn, String navigationSessionSortOrder,int clientSessionStart, int clientSessionPerPage, int navigationSessionStart, int navigationSessionPerPage) {
      StringBuilder result = new StringBuilder();

      Map<String, String> filter = new Hashtable<String, String>();
      // As elsewhere, only non-empty values are stored, so an empty string does not restrict the
      // matches.
      if (clientSessionID != null && clientSessionID.length() > 0) {
        filter.put("clientSessionID", clientSessionID);
      }
      if (clientIP != null && clientIP.length() > 0) {
        filter.put("clientIP", clientIP);
      }
      if (creationTimeFrom != null && creationTimeFrom.length() > 0) {
        filter.put("creationTimeFrom", creationTimeFrom);
      }
      if (creationTimeUntil != null && creationTimeUntil.length() > 0) {
        filter.put("creationTimeUntil", creationTimeUntil);
      }
      if (lastAccessedTimeFrom != null && lastAccessedTimeFrom.length() > 0) {
        filter.put("lastAccessedTimeFrom", lastAccessedTimeFrom);
      }
      if (lastAccessedTimeUntil != null && lastAccessedTimeUntil.length() > 0) {
        filter.put("lastAccessedTimeUntil", lastAccessedTimeUntil);
      }
      
      if (navSessID != null && navSessID.length() > 0) {
        filter.put("navSessID", navSessID);
      }
      if (navSessCommand != null && navSessCommand.length() > 0) {
        filter.put("navSessCommand", navSessCommand);
      }
      if (navSessOriginalURL != null && navSessOriginalURL.length() > 0) {
        filter.put("navSessOriginalURL", navSessOriginalURL);
      }
      if (navSessRewrittenURL != null && navSessRewrittenURL.length() > 0) {
        filter.put("navSessRewrittenURL", navSessRewrittenURL);
      }
      if (navSessReferer != null && navSessReferer.length() > 0) {
        filter.put("navSessReferer", navSessReferer);
      }
      if (navSessCookie != null && navSessCookie.length() > 0) {
        filter.put("navSessCookie", navSessCookie);
      }
      if (navSessProxyHost != null && navSessProxyHost.length() > 0) {
        filter.put("navSessProxyHost", navSessProxyHost);
      }
      if (navSessProxyPort != null && navSessProxyPort.length() > 0) {
        filter.put("navSessProxyPort", navSessProxyPort);
      }
      if (navSessProxyPAC != null && navSessProxyPAC.length() > 0) {
        filter.put("navSessProxyPAC", navSessProxyPAC);
      }
      if (navSessProxyAuthorizationUserName != null && navSessProxyAuthorizationUserName.length() > 0) {
        filter.put("navSessProxyAuthorizationUserName", navSessProxyAuthorizationUserName);
      }
      if (navSessProxyAuthorizationUserPassword != null && navSessProxyAuthorizationUserPassword.length() > 0) {
        filter.put("navSessProxyAuthorizationUserPassword", navSessProxyAuthorizationUserPassword);
      }
      if (navSessProxyAuthorizationScheme != null && navSessProxyAuthorizationScheme.length() > 0) {
        filter.put("navSessProxyAuthorizationScheme", navSessProxyAuthorizationScheme);
      }
      if (navSessHTTPAuthorizationUserName != null && navSessHTTPAuthorizationUserName.length() > 0) {
        filter.put("navSessHTTPAuthorizationUserName", navSessHTTPAuthorizationUserName);
      }
      if (navSessHTTPAuthorizationUserPassword != null && navSessHTTPAuthorizationUserPassword.length() > 0) {
        filter.put("navSessHTTPAuthorizationUserPassword", navSessHTTPAuthorizationUserPassword);
      }
      if (navSessHTTPAuthorizationScheme != null && navSessHTTPAuthorizationScheme.length() > 0) {
        filter.put("navSessHTTPAuthorizationScheme", navSessHTTPAuthorizationScheme);
      }
      
      if (clientSessionSortColumn != null && clientSessionSortColumn.length() > 0) {
        filter.put("clientSessionSortColumn", clientSessionSortColumn);
      }
      if (clientSessionSortOrder != null && clientSessionSortOrder.length() > 0) {
        filter.put("clientSessionSortOrder", clientSessionSortOrder);
      }
      
      if (navigationSessionSortColumn != null && navigationSessionSortColumn.length() > 0) {
        filter.put("navigationSessionSortColumn", navigationSessionSortColumn);
      }
      if (navigationSessionSortOrder != null && navigationSessionSortOrder.length() > 0) {
        filter.put("navigationSessionSortOrder", navigationSessionSortOrder);
      }
      
      // The four paging numbers are always present as decimal text, even when zero, so the matcher
      // never finds those keys missing.
      filter.put("clientSessionStart", "" + clientSessionStart);
      filter.put("clientSessionPerPage", "" + clientSessionPerPage);
      filter.put("navigationSessionStart", "" + navigationSessionStart);
      filter.put("navigationSessionPerPage", "" + navigationSessionPerPage);

      Hashtable<String, ClientSession> sessions = new Hashtable<String, ClientSession>();
      // Copies the session table while holding the session manager's lock, so matching and XML
      // building below run on a stable snapshot without blocking session updates.
      synchronized (MuseProxy.getSessionManager().getSessionsLock()) {
          Hashtable<String, ClientSession> currentSessions = MuseProxy.getSessionManager().getSessions();
          
          for (String id : currentSessions.keySet()) {
              sessions.put(id, currentSessions.get(id));
          }
      }
      
      String clientSessionIDParam = null;
      if (filter != null){
          clientSessionIDParam = filter.get("clientSessionID");
      }
      
      // Example: if clientSessionID is "abc" and "abc" is a key in the snapshot,
      // NavigationSessions.xsl is used; if it is empty or not found, ClientSessions.xsl lists the
      // client sessions instead.
      String stylesheet = "";
      if (clientSessionIDParam != null && clientSessionIDParam.length() > 0 && sessions.containsKey(clientSessionIDParam)){
          stylesheet = "NavigationSessions.xsl";
      } else {
          stylesheet = "ClientSessions.xsl";
      }

      Document doc = ICEXmlUtil.createXmlDocument();

      // The final false argument is passed through to getMatchedSessions as it stands.
      Node sessionsNode = WebModuleAdministrator.getMatchedSessions(filter, sessions, doc, false);

      doc.appendChild(sessionsNode);
      
      String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation(stylesheet);
      String currentResult = null;
      String documentAsString = ProxyUtil.writeXMLDocument(doc);

      currentResult = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
      if (currentResult == null) {
          currentResult = "Error applying stylesheet.";
          return currentResult;
      }

      result.append(currentResult);
      
      return result.toString();
    }

    /**
     * Builds the short-URL report through the short-URL manager, which takes its filter as a map
     * of value lists; each supplied argument therefore becomes a list with one element.
     */
    public String tinyURLs(String tinyURLID, String creationTimeFrom, String creationTimeUntil, String lastAccessedTimeFrom, String lastAccessedTimeUntil, String url, String postData, String sortColumn, String sortOrder, int start, int perPage) {

        Map<String, List<String>> filter = new Hashtable<String, List<String>>();
        if (tinyURLID != null && tinyURLID.length() > 0) {
            List<String> tinyURLIDValues = new LinkedList<String>();
            tinyURLIDValues.add(tinyURLID);
            // The identifier is stored under the key "TinyURLID", capitalised differently from the
            // other keys, and getTinyURLsInfo reads it by that key.
            filter.put("TinyURLID", tinyURLIDValues);
        }
        if (creationTimeFrom != null && creationTimeFrom.length() > 0) {
            List<String> creationTimeFromValues = new LinkedList<String>();
            creationTimeFromValues.add(creationTimeFrom);
            filter.put("creationTimeFrom", creationTimeFromValues);
        }
        if (creationTimeUntil != null && creationTimeUntil.length() > 0) {
            List<String> creationTimeUntilValues = new LinkedList<String>();
            creationTimeUntilValues.add(creationTimeUntil);
            filter.put("creationTimeUntil", creationTimeUntilValues);
        }
        if (lastAccessedTimeFrom != null && lastAccessedTimeFrom.length() > 0) {
            List<String> lastAccessedTimeFromValues = new LinkedList<String>();
            lastAccessedTimeFromValues.add(lastAccessedTimeFrom);
            filter.put("lastAccessedTimeFrom", lastAccessedTimeFromValues);
        }
        if (lastAccessedTimeUntil != null && lastAccessedTimeUntil.length() > 0) {
            List<String> lastAccessedTimeUntilValues = new LinkedList<String>();
            lastAccessedTimeUntilValues.add(lastAccessedTimeUntil);
            filter.put("lastAccessedTimeUntil", lastAccessedTimeUntilValues);
        }
        if (url != null && url.length() > 0) {
            List<String> urlValues = new LinkedList<String>();
            urlValues.add(url);
            filter.put("url", urlValues);
        }
        if (postData != null && postData.length() > 0) {
            List<String> postDataValues = new LinkedList<String>();
            postDataValues.add(postData);
            filter.put("postData", postDataValues);
        }
        // Here the sort values are skipped when empty, unlike in connections, where only null
        // skips them.
        if (sortColumn != null && sortColumn.length() > 0) {
            List<String> sortColumnValues = new LinkedList<String>();
            sortColumnValues.add(sortColumn);
            filter.put("sortColumn", sortColumnValues);
        }
        if (sortOrder != null && sortOrder.length() > 0) {
            List<String> sortOrderValues = new LinkedList<String>();
            sortOrderValues.add(sortOrder);
            filter.put("sortOrder", sortOrderValues);
        }
        
        // start and perPage are always added, e.g. start 0 becomes the list ["0"].
        List<String> startValues = new LinkedList<String>();
        startValues.add(start + "");
        filter.put("start", startValues);
        
        List<String> perPageValues = new LinkedList<String>();
        perPageValues.add(perPage + "");
        filter.put("perPage", perPageValues);
        
        StringBuilder result = new StringBuilder();
        // The manager returns a complete document, so no root needs to be appended before
        // serialising.
        Document doc = MuseProxy.getTinyURLManager().getTinyURLsInfo(filter);
        
        String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation("TinyURL.xsl");
        String currentResult = null;
        String documentAsString = ProxyUtil.writeXMLDocument(doc);

        currentResult = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        if (currentResult == null) {
            currentResult = "Error applying stylesheet.";
            return currentResult;
        }
        
        result.append(currentResult);
        
        return result.toString();
    }
    
    public void shutdown() {
        // Stops every server through the servers manager; nothing else in this class is shut down
        // here.
        MuseProxy.getServersManager().stopAllServers();
    }

    /**
     * Ends the first handler whose id matches: cleans it, removes it from the monitor, then
     * destroys it in the pool. An unknown id does nothing.
     */
    public void destroyConnection(String id){
        HandlersMonitor monitor = MuseProxy.getMonitor();

        List<Handler> handlersList = new ArrayList<Handler>();
        // The handlers are copied under the monitor's lock so the cleanup calls below, which
        // include unregistering from that same monitor, run after the lock has been released.
        synchronized (monitor) {
           Enumeration<Handler> handlersEnumeration = monitor.enumerate();
           while (handlersEnumeration.hasMoreElements()){
               Handler handler = handlersEnumeration.nextElement();
               handlersList.add(handler);
           }
        }
        for (Handler handler : handlersList) {
           // handler.getId() is the receiver of equals, so a null id matches no handler and does
           // not throw here.
           if (handler.getId().equals(id)){
               handler.clean();
               monitor.unregister(handler);
               // The handler is unregistered before the pool destroys it, so the monitor stops
               // listing it first.
               MuseProxy.getPool().destroy(handler);
               break;
           } 
        }
        handlersList.clear();
        handlersList = null;
    }   

    public void destroyClientSession(String id){
        // All the work, including what happens for an unknown id, is left to the session manager.
        MuseProxy.getSessionManager().destroyClientSession(id);
    }
    
    public void destroyNavigationSession(String id){
        // The search and the removal run under the sessions lock, so no client session can be
        // added or removed between finding the navigation session and removing it.
        synchronized (MuseProxy.getSessionManager().getSessionsLock()) {
           Enumeration<ClientSession> e = MuseProxy.getSessionManager().getSessions().elements();
           while (e.hasMoreElements()) {
              ClientSession session = e.nextElement();
              NavigationSession ns = session.getNavigationSession(id);
              
              if(ns != null) {
                  session.removeNavigationSession(id);
                  // Only the first client session holding this navigation id loses it; the loop
                  // stops there.
                  break;
              }
           }
        }
    }
    
    public long getActiveThreadsNr(){
        // Counts pool threads that are running work; getIdleThreadsNr gives the other side.
        return MuseProxy.getPool().getBusyThreads();
    }

    /**
     * Finds the busy thread running the handler with this connection id and returns that handler's
     * processing time as text; if there is no match, a message naming the id is returned instead.
     */
    public String getCurrentRequestDuration(String connectionId) {
        Vector<ReusableThread> pool = MuseProxy.getPool().getBusyPool();
        for (int i=0 ; i < pool.size() ; i++){
            Object object = pool.get(i);
            // Entries that are not ReusableThread instances, and threads whose runnable is not a
            // Handler, are skipped rather than cast.
            if (object instanceof ReusableThread){
                ReusableThread rt = (ReusableThread) object;
                Runnable r = rt.getRunnable();
                if (r != null && r instanceof Handler){
                    Handler h = (Handler) r;
                    if (h.getId().equals(connectionId)){
                        return h.getProcessingTime();
                    }
                }
            }
        }
        
        return "Could not find the Connection having the id " + connectionId + ".";
    }

    public long getIdleThreadsNr(){
        return MuseProxy.getPool().getIdleThreads();
    }
    
    public long getActiveRewrittenPagesNr() {
        // The version without arguments reads the total across all server IPs; the overload below
        // narrows it to one bind address.
        return MuseProxy.getStatistics().getServerIPsStatistics().getActiveRewrittenPagesNr();
    }
    
    public long getActiveRewrittenPagesNr(String serverIP) {
        return MuseProxy.getStatistics().getServerIPsStatistics().getActiveRewrittenPagesNr(serverIP);
    }
    
    public long getActiveTinyURLsNr() {
        // The count is the current size of the manager's collection of short URLs when this is
        // called.
        return MuseProxy.getTinyURLManager().getTinyURLs().size();
    }
    
    /**
     * Describes a pool thread. An idle match gives a one-line answer; a busy match gives name, id,
     * state and start time, followed by details from the task it runs. An id found in neither pool
     * gives the not-in-pool message.
     */
    public String threadInfo(long threadId) {
        Vector<ReusableThread> pool = MuseProxy.getPool().getIdlePool();
        for (int i=0 ; i < pool.size() ; i++){
            ReusableThread rt = pool.get(i);
            // The idle pool is checked first, so a thread present in both lists is reported as
            // idle.
            if (rt.getId() == threadId){
                return "This thread is IDLE.";
            }
        }
        
        pool = MuseProxy.getPool().getBusyPool();
        for (int i=0 ; i < pool.size() ; i++){
            Object o = pool.get(i);
            if (o instanceof ReusableThread){
                ReusableThread rt = (ReusableThread)o;
                if (rt.getId() == threadId){
                    
                    StringBuilder details = new StringBuilder();
                    
                    details.append("Thread Name: " + rt.getName() + "\n");
                    details.append("Thread ID: " + rt.getId() + "\n");
                    details.append("Thread State: " + rt.getState() + "\n");
                    // getRunningFrom is shown both raw and as an ISO 8601 date built with new
                    // Date(long), so it is read as epoch milliseconds.
                    details.append("Running from: " + rt.getRunningFrom() + " (" + MuseProxyServerUtils.formatDateToISO8601(new Date(rt.getRunningFrom())) + ")\n");
                    
                    Runnable runnable = rt.getRunnable();
                    
                    // A busy match whose runnable is null does not return here; the search goes on
                    // and, if nothing else matches, ends at the not-in-pool message.
                    if(runnable != null) {
                        try {
                            if(runnable instanceof ObjectInfo) {
                                ObjectInfo objectInfo = (ObjectInfo)runnable;
                                objectInfo.appendObjectInfo(details);
                            } else {
                                // A runnable that does not implement ObjectInfo can still add
                                // details through a public appendObjectInfo(StringBuilder) method
                                // found by reflection; if it has none, getMethod throws
                                // NoSuchMethodException.
                                Method appendObjectInfoMethod = runnable.getClass().getMethod("appendObjectInfo", StringBuilder.class);
                                
                                if(appendObjectInfoMethod != null) {
                                    appendObjectInfoMethod.invoke(runnable, details);
                                }
                            }
                        } catch(Throwable t) {
                            // Any failure while adding details is logged with its stack trace, and
                            // the lines already written are still returned.
                            MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(t));
                        }
                        
                        return details.toString();
                    }
                }
            }
        }
        
        return "The thread having the id " + threadId + " does not belong to " + Constants.getProperty("PRODUCT_NAME") + " pool.";
    }
    
    public long getTotalRequestsNr() {
        // Totals come back as holder objects and are read with get(); active counts are returned
        // directly as numbers.
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalRequestsNr().get();
    }
    
    public long getTotalRequestsNr(String serverIP) {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalRequestsNr(serverIP).get();
    }
    
    public long getActiveRequestsNr() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getActiveRequestsNr();
    }
    
    public long getActiveRequestsNr(String serverIP) {
        return MuseProxy.getStatistics().getServerIPsStatistics().getActiveRequestsNr(serverIP);
    }
    
    public long getTotalConnectionsNr() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalConnectionsNr().get();
    }
    
    public long getTotalConnectionsNr(String serverIP) {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalConnectionsNr(serverIP).get();
    }
    
    public long getActiveConnectionsNr() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getActiveConnectionsNr();
    }
    
    public long getActiveConnectionsNr(String serverIP) {
        return MuseProxy.getStatistics().getServerIPsStatistics().getActiveConnectionsNr(serverIP);
    }
    
    public long getTotalSessionsNr() {
        // Session totals exist only across all IPs; there is no overload for a single server IP.
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalClientSessionsNr().get();
    }
    
    public long getActiveSessionsNr() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getActiveClientSessionsNr();
    }
    
    public long getTotalNavigationSessionsNr() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalNavigationSessionsNr().get();
    }
    
    public long getActiveNavigationSessionsNr() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getActiveNavigationSessionsNr();
    }
    
    public long getTotalBytesIn() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalBytesIn().get();
    }
    
    public long getTotalBytesIn(String serverIP) {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalBytesIn(serverIP).get();
    }
    
    public long getTotalBytesOut() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalBytesOut().get();
    }
    
    public long getTotalBytesOut(String serverIP) {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalBytesOut(serverIP).get();
    }
    
    public long getTotalClientBytesIn() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalClientBytesIn().get();
    }
    
    public long getTotalClientBytesIn(String serverIP) {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalClientBytesIn(serverIP).get();
    }
    
    public long getTotalClientBytesOut() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalClientBytesOut().get();
    }
    
    public long getTotalClientBytesOut(String serverIP) {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalClientBytesOut(serverIP).get();
    }
    
    public long getTotalTargetBytesIn() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalTargetBytesIn().get();
    }
    
    public long getTotalTargetBytesIn(String serverIP) {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalTargetBytesIn(serverIP).get();
    }    
    
    public long getTotalTargetBytesOut() {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalTargetBytesOut().get();
    }
    
    public long getTotalTargetBytesOut(String serverIP) {
        return MuseProxy.getStatistics().getServerIPsStatistics().getTotalTargetBytesOut(serverIP).get();
    }

    public int getObjectsStreamMaxObjects() {
        // Options are read back in their typed form, so a stored value that is not a number
        // depends on how getInteger handles it.
        return MuseProxy.getOptions().getInteger("OBJECTS_STREAM_MAX_OBJECTS");
    }

    public void setObjectsStreamMaxObjects(int objectStreamMaxObjects) {
        // Values are written as decimal text, e.g. 500 is stored as "500", and the getter reads
        // them back as numbers; nothing here checks their range.
        MuseProxy.getOptions().putString("OBJECTS_STREAM_MAX_OBJECTS", ""+objectStreamMaxObjects);
    }

    public int getObjectsStreamMaxObjectSize() {
        return MuseProxy.getOptions().getInteger("OBJECTS_STREAM_MAX_OBJECT_SIZE");
    }

    public void setObjectsStreamMaxObjectSize(int objectsStringMaxObjectSize) {
        MuseProxy.getOptions().putString("OBJECTS_STREAM_MAX_OBJECT_SIZE", ""+objectsStringMaxObjectSize);
    }

    public long getObjectsStreamCycleReadTimeout() {
        // Read as a long, matching the long setter below.
        return MuseProxy.getOptions().getLong("OBJECTS_STREAM_CYCLE_READ_TIMEOUT");
    }

    public void setObjectsStreamCycleReadTimeout(long ojectStreamMaxReadTimeout) {
        MuseProxy.getOptions().putString("OBJECTS_STREAM_CYCLE_READ_TIMEOUT", ""+ojectStreamMaxReadTimeout);
    }

    public long getObjectsStreamCycleWriteTimeout() {
        return MuseProxy.getOptions().getLong("OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT");
    }

    public void setObjectsStreamCycleWriteTimeout(long objectStreamMaxWriteTimeout) {
        MuseProxy.getOptions().putString("OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT", ""+objectStreamMaxWriteTimeout);
    }

    public long getReusableThreadsCycleTimeout() {
        // The value is read from the options every time, so a change made by the setter shows up
        // on the next call.
        return MuseProxy.getOptions().getLong("REUSABLE_THREADS_CYCLE_TIMEOUT");
    }
    
    public void setReusableThreadsCycleTimeout(long reusableThreadsCycleTimeout) {
        // Only the stored option changes here; this class does not pass the new timeout to threads
        // that are already running.
        MuseProxy.getOptions().putString("REUSABLE_THREADS_CYCLE_TIMEOUT", ""+reusableThreadsCycleTimeout);
    }
}
