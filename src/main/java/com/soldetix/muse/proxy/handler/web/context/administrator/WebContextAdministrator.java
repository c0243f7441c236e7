package com.soldetix.muse.proxy.handler.web.context.administrator;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

import org.w3c.dom.Document;

/**
 * This class extends the behavior of WebContext, by adding specific functionality for the Administrator web context.
 */
public class WebContextAdministrator extends WebContext implements WebContextAdministratorMBean
{

  /**
   * The constructor method of this class is the default constructor used for instantiating the objects of this class.
   *
   * @param   identifier         the identifier of this web context.
   * @param   directory          the directory on the disk from where the configuration of this web context is loaded.
   *
   * @exception Exception If an unexpected problem occurred.
   */
  public WebContextAdministrator(String identifier, File directory) throws Exception
  {
    // Configuration loading is done by the WebContext constructor from the given directory.
    super(identifier, directory);
  } // end WebContextAdministrator()

  /**
   * This method registers the MBean objects associated to the web context.
   *
   */
  @Override
  public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
  {
    // JMX monitoring
    ProxyMBeanUtil.registerModelMBean(mbeanServer, WebContextAdministratorMBean.mBeanInfo, this, rootObjectName + "type=" + getIdentifier());

    // register the Web Modules
    getConfiguration().getWebModules().registerMBean(mbeanServer, rootObjectName + "type=" + getIdentifier() + ", name=WebModules");

    // success
    MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
  }

  /**
   * This method updates the XML document with information specific for this web context, before this document
   * is saved to the disk.
   *
   * @param configurationDocument The XML document to be updated.
   */
  @Override
  protected void updateDocumentForSaveToDiskAction(Document configurationDocument)
  {
    // Nothing is added for this context; the base update runs unchanged.
    super.updateDocumentForSaveToDiskAction(configurationDocument);
  } // end updateDocumentForSaveToDiskAction()

} // end class WebContextAdministrator
