package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * This class handles the web contexts
 */
public class WebContexts
{
    /* MBean Registration related constants */
    
    /**
     * The WebContext MBeans root domain name
     */
    public static final String WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME 
        = "com.soldetix.muse.proxy.handler.web.context:";

    
    /**
     * The default WebContext configuration file relative to its configuration directory
     */
    public static final String WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE = "WEB-INF/web.xml";
    
    /**
     * The default Web Context configuration file
     */
    private String defaultContextConfigurationFile = null;

    
    /**
     * the loaded and active web contexts;
     */
    private Map<String, WebContext> webContexts = null;
    
    /**
     * The Xml loader will know how to load the web contexts 
     */
    private WebContextsLoaderXml webContextsLoaderXml = new WebContextsLoaderXml(this);
    
    /**
     * The Applications instance will manage the Applications
     */
    private Applications applications = null;
    
    /**
     * The list of header elements to be inserted into each requested served file
     */
    protected List<Pair<String, String>> customHttpHeaders = null;
    
    /** 
     * WebContexts constructor
     *
     */
    public WebContexts()
    {
        // Insertion order is kept, so MBean registration follows the order in which contexts were
        // added.
        this.webContexts = new LinkedHashMap<String,WebContext>();

        this.applications = new Applications();
    }

    /** 
     * Will return the web context based on the web context identifier
     * 
     * @param identifier the identifier
     * 
     * @return the web context based on the web context identifier
     */
    public WebContext getWebContextByIdentifier(String identifier)
    {
        if(identifier==null)
        {
            return null;
        }
        
        return this.webContexts.get(identifier);
    }
    
    /**
     * Will add a web context to the web contexts list. 
     * 
     * @param webContextIdentifier the web context identifier
     * @param webContext the web context configuration
     */
    public void addWebContext(String webContextIdentifier, WebContext webContext)
    {
        // Null, empty identifiers and null contexts are ignored without notice. An existing
        // identifier is replaced.
        if((webContextIdentifier==null) 
                || (webContextIdentifier!=null && webContextIdentifier.length()==0)
                || (webContext == null))
        {
            return;
        }
        
        this.webContexts.put(webContextIdentifier, webContext);
    }
    
    /**
     * Returns the default Web Context configuration file.
     * 
     * @return the default Web Context configuration file name
     */
    public String getDefaultContextConfigurationFile()
    {
        return defaultContextConfigurationFile;
    }

    /**
     * Sets the default Web Context configuration file.
     * 
     * @param defaultContextConfigurationFile the web context configuration file name
     */
    public void setDefaultContextConfigurationFile(String defaultContextConfigurationFile)
    {
        this.defaultContextConfigurationFile = defaultContextConfigurationFile;
    }
    
    /**
     * This method will return the web context loader
     * 
     * @return the web context loader
     */
    public WebContextsLoaderXml getWebContextLoaderXml()
    {
        return this.webContextsLoaderXml;
    }
    
    /**
     * Will return the Applications of this WebContexts
     * 
     * @return the Applications of this WebContexts
     */
    public Applications getApplications()
    {
        return applications;
    }

    /**
     * Will set the Applications for this WebContexts
     *
     * @param applications the Applications
     */
    public void setApplications(Applications applications)
    {
        this.applications = applications;
    }

    /**
     * Returns the list of extra http headers to be inserted into each requested served file
     * 
     * @return the list of headers 
     */
    public List<Pair<String, String>> getCustomHttpHeaders()
    {
        return this.customHttpHeaders;
    }
    
    /**
     * Sets the list of extra http headers to be inserted into each requested served file
     */
    public void setCustomHttpHeaders(List<Pair<String, String>> headers)
    {
        this.customHttpHeaders = headers;
    }
    
    /**
     * Will register WebContexts as MBean this will register also all the web contexts from the Applications.
     * 
     * @param mbeanServer the MBeanServer to be used.
     */
    public void registerMBean(MBeanServer mbeanServer) throws Exception
    {
        WebContext webContext = null;
        
        for (String webContextIdentifier : webContexts.keySet())
        {
            webContext = webContexts.get(webContextIdentifier);
            
            /* register and creates object name on the fly for web context */
            webContext.registerMBean(mbeanServer, WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME);
        }
        
        /* now must register WebContexts from the Applications */
        for (String applicationIdentifier : applications.getApplicationContexts().keySet())
        {
            webContext = 
                applications.getApplicationContextByIdentifier(applicationIdentifier);

            /* register and creates object name on the fly for web context */
            webContext.registerMBean(mbeanServer, WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME);
        }
    }
    
}
