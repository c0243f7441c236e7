package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * This class contains information about the global definition of the Web Contexts.
 * It contains all the web contexts defined in the application.
 */

public class WebContexts {

    /**
     * The prefix that will be used when constructing the registration name for any Web Context MBean.
     */
    public static final String WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME = "com.soldetix.muse.proxy.handler.web.context:";

    /**
     * The default name of the document used as a Web Context configuration file.
     */
    public static final String WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE = "WEB-INF/web.xml";

    /**
     * The absolute path of the (default) web configuration file to use when nothing is specified.
     */
    private String defaultContextConfigurationFile = null;

    /**
     * The collection of web contexts for this instance of the configuration.
     */
    private Map<String, WebContext> webContexts = null;

    /**
     * The "helper" used by this object for loading itself into memory, out of a XML file.
     */
    private WebContextsLoaderXml webContextsLoaderXml = new WebContextsLoaderXml(this);

    /**
     * The applications list.
     */
    private Applications applications = null;

    /**
     * Creates a default instance of this object.
     */
    public WebContexts() {

        // A LinkedHashMap keeps contexts in insertion order, which fixes the order in which their
        // MBeans are registered.
        this.webContexts = new LinkedHashMap<>();
        this.applications = new Applications();

    } // end of constructor

    /**
     * Looks for a specific Web Context into the list of loaded web contexts.
     *
     * @param identifier the identifier of the Web Context to look for
     * @return the requested Web Context instance
     */
    public WebContext getWebContextByIdentifier(String identifier) {

        // A null identifier yields null directly; an unknown identifier also yields null.
        if (identifier == null) {
            return null;
        }
        return this.webContexts.get(identifier);

    } // end of getWebContextByIdentifier(String)

    /**
     * Adds a specific Web Context to the internal collection this class has.
     *
     * @param webContextIdentifier the identifier of the Web Context to add
     * @param webContext           the Web Context instance to add
     */
    public void addWebContext(String webContextIdentifier, WebContext webContext) {

        // Null or empty identifiers and null contexts are dropped silently. Adding an identifier
        // that already exists replaces the earlier context but keeps its original position in the
        // order.
        if (webContextIdentifier == null || webContextIdentifier.length() == 0 || webContext == null) {
            return;
        }

        this.webContexts.put(webContextIdentifier, webContext);

    } // end of addWebContext(String, WebContext)

    /**
     * Retrieves the absolute path of the (default) web configuration file to use when nothing is specified.
     *
     * @return the absolute path of the (default) web configuration file to use when nothing is specified
     */
    public String getDefaultContextConfigurationFile() {
        return this.defaultContextConfigurationFile;
    } // end of getDefaultContextConfigurationFile()

    /**
     * Specifies the absolute path of the (default) web configuration file to use when nothing is specified.
     *
     * @param defaultContextConfigurationFile the absolute path of the (default) web configuration file to use when nothing is specified
     */
    public void setDefaultContextConfigurationFile(String defaultContextConfigurationFile) {
        this.defaultContextConfigurationFile = defaultContextConfigurationFile;
    } // end of setDefaultContextConfigurationFile(String)

    /**
     * Retrieves the "helper" used by this object for loading itself into memory, out of a XML file.
     *
     * @return the "helper" used by this object for loading itself into memory, out of a XML file
     */
    public WebContextsLoaderXml getWebContextLoaderXml() {
        return this.webContextsLoaderXml;
    } // end of getWebContextLoaderXml()

    /**
     * Retrieves the applications list.
     *
     * @return the applications list
     */
    public Applications getApplications() {
        return this.applications;
    } // end of getApplications()

    /**
     * Specifies the applications list.
     *
     * @param applications the applications list
     */
    public void setApplications(Applications applications) {
        this.applications = applications;
    } // end of setApplications(Applications)

    /**
     * Registers the MBeans of all the web contexts and application contexts with the given MBean server.
     *
     * @param mbeanServer the MBean server to register with
     * @throws Exception if a registration fails
     */
    public void registerMBean(MBeanServer mbeanServer) throws Exception {

        // Web contexts are registered before application contexts, all with the same name prefix.
        // The first registration failure stops the loop, leaving the earlier MBeans registered.
        for (String webContextIdentifier : this.webContexts.keySet()) {

            WebContext webContext = this.webContexts.get(webContextIdentifier);
            webContext.registerMBean(mbeanServer, WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME);

        } // end for

        for (String applicationIdentifier : this.applications.getApplicationContexts().keySet()) {

            // The value comes from a second lookup by identifier rather than from the map entry
            // itself.
            WebContext webContext = this.applications.getApplicationContextByIdentifier(applicationIdentifier);
            webContext.registerMBean(mbeanServer, WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME);

        } // end for

    } // end of registerMBean(MBeanServer)

} // end of class WebContexts
