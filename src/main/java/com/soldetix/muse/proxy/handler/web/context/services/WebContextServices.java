package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

/**
 * The Web context for Webservices operations.
 */
public class WebContextServices extends WebContext implements WebContextServicesMBean{

   /**
    * Creates a new Web Context for the given identifier, and
    * with the configuration loaded from the given directory.    
    * @param identifier the identifier of this Web Context.
    * @param directory the directory from where to load the Web Context configuration.
    */
	public WebContextServices(String identifier, File directory) throws Exception{
		super(identifier, directory);
	}

	/**
	* Registers this MBean and the related configuration object for JMX monitoring.
	* @param mbeanServer the MBean Server used for registering this MBean
	* @param rootObjectName the parent tree (sub-tree) under which this MBean is registered
	*/
	@Override
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception{
		// rootObjectName is joined with no separator, so it must already end where a key list
		// starts. For example, "Root:" with identifier "services" gives "Root:type=services", and
		// the web modules go under "Root:type=services, name=WebModules".
		ProxyMBeanUtil.registerModelMBean(mbeanServer,WebContextServicesMBean.mBeanInfo,this,rootObjectName + "type=" + getIdentifier());
		
		// registers the associated web modules configuration
		getConfiguration().getWebModules().registerMBean(mbeanServer, rootObjectName + "type=" + getIdentifier() + ", name=WebModules");
		
		// This is logged only after both registrations succeed.
		MuseProxy.log(ICELog.NOTICE,this,"Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
	}

}
