/*
 * Sets up the not-found web context, whose construction only delegates to WebContext.
 * registerMBean exposes the context under objectNameKey plus "type=" and the identifier, and its
 * web module collection under that name plus ", name=WebModules".
 */
package com.soldetix.muse.proxy.handler.web.context.notfound;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

public class WebContextNotFound extends WebContext implements WebContextNotFoundMBean{

    /**
     * Constructor.
     *
     * @param name The identifier of the web context.
     * @param contextDirectory The root directory for this web context.
     */
    public WebContextNotFound(String name, File contextDirectory) throws Exception {
        super(name, contextDirectory);
    }

    public void registerMBean(MBeanServer mBeanServer, String objectNameKey) throws Exception 
    { 
        // objectNameKey is joined without a separator, so it must already end with the domain
        // colon or a comma.
        ProxyMBeanUtil.registerModelMBean(mBeanServer, 
                                          WebContextNotFoundMBean.mBeanInfo, 
                                          this, 
                                          objectNameKey+
                                          "type="+getIdentifier());
        //register the web modules
        getConfiguration().getWebModules().registerMBean(mBeanServer, objectNameKey+"type="+getIdentifier()+", name=WebModules");
        // Uses the ICELog.NOTICE level constant and is written only after both registrations have
        // returned.
        MuseProxy.log(ICELog.NOTICE, this,  "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
        
    }    
}
