package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

/**
 * Implements the Web Context for serving all public resources
 * that are located in its baseDirectory directory.
 */
public class WebContextPublic extends WebContext implements WebContextPublicMBean {


   /**
    * Creates the Web Context.
    *
    * @param identifier    the identifier of the Web Context.
    * @param directory     the Context directory.
    *
    * @throws Exception if any problems occurs when constructs the Web Context.
    */
   public WebContextPublic (String identifier, File directory) throws Exception {
      // Setup beyond the superclass constructor happens in specificSettings.
      super(identifier, directory);
      
   }


   /**
    * Performs specific operations for this Web Context type.
    */
   public void specificSettings () {

      // Set the values for the Options.

      // Error stylesheet.
      MuseProxy.getOptions().put("ERROR_STYLESHEET_FILE", new File(getStylesheetsDirectory(), "ProxyError.xsl").getAbsolutePath());


      // Error no resources stylesheet.
      MuseProxy.getOptions().put("ERROR_NO_RESOURCES_STYLESHEET_FILE", new File(getStylesheetsDirectory(), "ProxyErrorNoResources.xsl").getAbsolutePath());
      
      // JMX stylesheets directory
      MuseProxy.getOptions().put("JMX_STYLESHEETS_DIRECTORY", new File(getStylesheetsDirectory(), "jmx").getAbsolutePath());
      
      // Custom Http headers
      MuseProxy.getOptions().put("CUSTOM_HTTP_HEADERS", super.getConfiguration().getCustomHttpHeaders());
   }


   /**
    * Registers the WebContextPublic to the MBeanServer.
    *
    * @param mbeanServer    the MBeanServer used for registration.
    * @param rootObjectName the root object name for this Proxy instance.
    *
    * @throws Exception if any problems occurs when registering the monitoring objects.
    */
   public void registerMBean (MBeanServer mbeanServer, String rootObjectName) throws Exception {

      // REGISTRATION OF THE TOP LEVEL MBEAN OF THE CONTEXT
      ProxyMBeanUtil.registerModelMBean(mbeanServer, WebContextPublicMBean.mBeanInfo, this, rootObjectName + "type=" + getIdentifier());

      // REGISTRATION OF THE MBEAN THAT HOLDS ALL WEB MODULES REGISTERED TO THE CONTEXT
      getConfiguration().getWebModules().registerMBean(mbeanServer, rootObjectName + "type=" + getIdentifier() + ", name=WebModules");

      MuseProxy.log(ICELog.NOTICE, this , "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
   }

}
