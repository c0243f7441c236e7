package com.soldetix.muse.proxy.handler.web.context.root;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

import org.w3c.dom.Document;

/**
 * The Root web context.
 * 
 * @see WebContext
 * @see WebContextRootMBean
 */

public class WebContextRoot extends WebContext implements WebContextRootMBean
{
    /**
     * Constructor
     * 
     * @param identifier
     *          a String representing the identifier of the web
     *          context.
     * @param pathToDomXMLFileOfWebContext
     *          the location of the web context configuration.
     * @throws Exception
     *          if the configuration of the web context cannot be
     *          loaded
     */
    public WebContextRoot(String identifier, File pathToDomXMLFileOfWebContext) throws Exception
    {
        super(identifier, pathToDomXMLFileOfWebContext);
    }
    
    /**
     * Registers this web context and its web modules to the given MBean Server.
     */
    @Override
    public void registerMBean(MBeanServer mbeanServer, String objectNamePart) throws Exception
    {
        // The object name is the caller's prefix plus "type=" and the identifier, so
        // objectNamePart must already end with a separator such as a comma; registering a second
        // context with the same identifier under the same prefix gives a duplicate name.
        ProxyMBeanUtil.registerModelMBean(mbeanServer, WebContextRootMBean.mBeanInfo, this, objectNamePart + "type=" + getIdentifier());
        // The web modules are registered under the context's own name with ", name=WebModules"
        // added, so this call must follow the context registration and use the same prefix to stay
        // grouped beneath it.
        getConfiguration().getWebModules().registerMBean(mbeanServer, objectNamePart + "type=" + getIdentifier() + ", name=WebModules");
        MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
    }
    
    /**
     * Overridden only to delegate, so the Root context saves the same configuration as a generic
     * web context.
     */
    @Override
    protected void updateDocumentForSaveToDiskAction(Document configuration)
    {
        super.updateDocumentForSaveToDiskAction(configuration);
    }
}
