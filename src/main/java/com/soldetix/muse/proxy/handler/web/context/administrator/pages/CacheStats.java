/*
 * Renders the admin cache statistics page with one statistics section per server cache.
 * constructPage copies the non-null entries of the servers manager's cache-per-server map while
 * holding its cache lock. Then, outside the lock, it appends each cache's specificStatistics node
 * and transforms the document with the status stylesheet into pageContent, which getPage returns
 * as UTF-8 bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Cache;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class CacheStats extends WebModuleAdministratorPage {

    // ---------Static variables

  /** The fileName of the XSL which is used to create the cacheStatus page. */
  static private String PAGE_STYLESHEET = "ProxyAdminCacheStatus.xsl";

  // ---------Current instance variables

  /**
   * The page which is returned by
   * WebModuleAdministrator.getPage(Request request).
   * <P>
   * By defaults the value is null.
   */
  private String pageContent = null;

  // ---------Construction

  public CacheStats(WebModuleAdministrator webModuleAdministrator) {
    // call to the superclass's constructor
    super(webModuleAdministrator, null);
  }

  // ---------Public methods

  /**
   * @see WebModuleAdministratorPage
   */
  @Override
  public void constructPage() {
    Element adminNode = adminPageDocument.getDocumentElement();

    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/cache/stats"));

    Map<String, Cache> currentCachePerServerIPMap = new HashMap<String, Cache>();
    // The snapshot is taken under the cache lock so that the statistics can be generated
    // afterwards without holding it. Servers whose cache is null are skipped.
    synchronized(MuseProxy.getServersManager().getCacheLock())
    {
        Set<String> serverIPsSet = MuseProxy.getServersManager().getCachePerServerIPMap().keySet();
        Iterator<String> serverIPIterator = serverIPsSet.iterator();
        while(serverIPIterator.hasNext() == true) // iterate through servers
        {
            String tmpServerIP = serverIPIterator.next();
            Cache tmpCache = MuseProxy.getServersManager().getCachePerServerIPMap().get(tmpServerIP);
	    if(tmpCache != null)
	    {
	        currentCachePerServerIPMap.put(tmpServerIP, tmpCache);
	    }
        }
    }

    // The copy is a HashMap, so the order of the per-server sections is not fixed. With no caches,
    // only ACTIVE_TAB is added before the transform.
    Set<String> serverIPsSet = currentCachePerServerIPMap.keySet();
    Iterator<String> serverIPIterator = serverIPsSet.iterator();
    while(serverIPIterator.hasNext() == true) // iterate through servers
    {
        String currentServerIP = serverIPIterator.next();
        Cache currentCache = currentCachePerServerIPMap.get(currentServerIP);
        adminNode.appendChild(currentCache.specificStatistics(adminPageDocument));
    }

    pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
  }

  /**
   * @see WebModuleAdministratorPage
   */
  @Override
  public byte[] getPage() {
    // Null until constructPage has run; afterwards the rendered page is encoded as UTF-8.
    if (pageContent == null) {
      return null;
    }

    return pageContent.getBytes(Charset.forName("UTF-8"));
  }
}
