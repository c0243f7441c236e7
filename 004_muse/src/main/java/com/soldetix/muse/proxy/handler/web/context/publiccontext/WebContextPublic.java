/*
 * Makes the public web context publish three stylesheet locations into the global MuseProxy
 * options, each an absolute path under its stylesheets directory. registerMBean exposes the
 * context and then its web module collection over JMX.
 */
package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

public class WebContextPublic extends WebContext implements WebContextPublicMBean {
    
    /**
     * Constructor.
     *
     * @param identifier The identifier of the web context.
     * @param wcDir The root directory for this web context.
     * @exception Exception An exception occurred while instantiating the context.
     */
    public WebContextPublic(String identifier, File wcDir) throws Exception 
    {
        super(identifier, wcDir);
        
        //initialize the options
        MuseProxy.getOptions().put("ERROR_STYLESHEET_FILE", new File(getStylesheetsDirectory(), "ProxyError.xsl").getAbsolutePath());
        MuseProxy.getOptions().put("ERROR_NO_RESOURCES_STYLESHEET_FILE", new File(getStylesheetsDirectory(), "ProxyErrorNoResources.xsl").getAbsolutePath());
        MuseProxy.getOptions().put("JMX_STYLESHEETS_DIRECTORY", new File(getStylesheetsDirectory(), "jmx").getAbsolutePath());
    }

    public void registerMBean(MBeanServer mBeanServer, String objectNameKey) throws Exception 
    { 
        // The object name is built by plain concatenation, so objectNameKey must already end with
        // the domain colon or a comma. With "Muse:" and identifier "public" this gives
        // "Muse:type=public", and the web modules then register as "Muse:type=public,
        // name=WebModules".
        ProxyMBeanUtil.registerModelMBean(mBeanServer, 
                                          WebContextPublicMBean.mBeanInfo, 
                                          this, 
                                          objectNameKey+
                                          "type="+getIdentifier());
        //register the web modules
        getConfiguration().getWebModules().registerMBean(mBeanServer, objectNameKey+"type="+getIdentifier()+", name=WebModules");
        // Logged only after both registrations return; an exception from either one skips the
        // message and propagates to the caller.
        MuseProxy.log(4, this,  "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
        
    }    
    
}
