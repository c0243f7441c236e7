package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Admin page that empties the cache as a side effect of being built, then reports it.
 */
public class CacheEmpty extends WebModuleAdministratorPage {

    // ---------Static variables

    /** The fileName of the XSL which is used to create the cacheEmpty page. */
    static private String PAGE_STYLESHEET = "ProxyAdminCacheEmpty.xsl";

    // ---------Current instance variables

    /**
     * The cacheEmpty page which is returned by
     * WebModuleAdministrator.getPage(Request request).
     * <P>
     * By defaults the value is null.
     */
    private String pageContent = null;

    // ---------Construction

    public CacheEmpty(WebModuleAdministrator webModuleAdministrator) {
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
	// The cache is emptied on every build of this page, with no confirmation parameter; the
	// message below is added whatever the outcome.
	MuseProxy.getServersManager().emptyCache();

	Node cacheCleanNode = adminPageDocument.createElement("CACHE-CLEAN");
	cacheCleanNode.appendChild(
		ProxyUtil.createXmlNode(adminPageDocument, "message", "Cache was emptied."));
	adminNode.appendChild(cacheCleanNode);

	// apply the stylesheet PAGE_STYLESHEET to the pageData
	// the pagecontent should be the result
	pageContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, PAGE_STYLESHEET,
		Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * @see WebModuleAdministratorPage
     */
    @Override
    public byte[] getPage() {
	if (pageContent == null) {
	    return null;
	}

	return pageContent.getBytes(Charset.forName("UTF-8"));
    }
}
