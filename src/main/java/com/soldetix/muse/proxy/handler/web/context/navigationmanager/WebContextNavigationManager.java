package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

/**
 * This class is used as a context parent for the Navigation Manager web context.
 */
public class WebContextNavigationManager extends WebContext implements WebContextNavigationManagerMBean {
    /**
     * Defines the default timeout, in milliseconds, while an authenticated user in a Navigation Manager Session
     * is still valid after the last authenticated web request for that user was made.
     */
    public static final long DEFAULT_NAVIGATION_SESSION_TIMEOUT = 30 * 60 * 1000; // 30 minutes.

    /**
     * Creates a navigation manager web context with the given key and directory.
     *
     * @param identifier the key used to identify this web context.
     * @param directory the directory of this web context.
     */
    public WebContextNavigationManager(String identifier, File directory) throws Exception {
        // The stylesheets directory is resolved by the base constructor, so the error stylesheet
        // option can only be set after super runs; it overwrites any earlier value of that option
        // on each construction.
        super(identifier, directory);

        // We make sure we have a default error stylesheet for return replies with status other than 200 OK.
        MuseProxy.getOptions().put("NAVIGATION_MANAGER_ERROR_STYLESHEET_FILE", new File(getStylesheetsDirectory(), "ProxyError.xsl").getAbsolutePath());
    }

    /**
     * Registers the MBeans for the Navigation Manager web context and its web modules.
     *
     * @param server The MBeanServer to use when registering the entry.
     * @param prefix The prefix to use when registering the entry.
     * @exception Exception if registration fails.
     */
    public void registerMBean(MBeanServer server, String prefix) throws Exception {
        // Register the web context itself.
        ProxyMBeanUtil.registerModelMBean(server, WebContextNavigationManagerMBean.mBeanInfo, this, prefix + "type=" + getIdentifier());

        // Register the web modules.
        getConfiguration().getWebModules().registerMBean(server, prefix + "type=" + getIdentifier() + ", name=WebModules");

        // Logged only after both the context and its web modules registered; a failure in either
        // throws before this line and nothing is logged.
        MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
    }
}
