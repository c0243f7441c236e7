package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;

import javax.management.MBeanServer;

/**
 * Implements an extension of Navigation Manager that
 * provides same functionality as NM with some differences
 * because this context types login as for websites groups.
 */
public class WebModuleRewrittenRequestType1 extends WebModuleRewrittenRequest implements WebModuleRewrittenRequestType1MBean {

  /**
   * Creates the class with a given parent context.
   *
   * @param parentContext parent web navigation context of the web module.
   */
  public WebModuleRewrittenRequestType1 (WebContext parentContext) {
    super(parentContext);

    // Default value true.
    setLogUID(true);
    
    setWebModuleLoaderXml (new WebModuleRewrittenRequestType1LoaderXml(this));
  }

  protected void process () throws Exception {
    // Checked on every request rather than once at construction, so a change to the serial setting
    // applies to the next request.
    boolean enableType1Links = MuseProxy.getMuseProxySerial().getEnableType1Links();
    // if the type1 links are not enabled in MuseProxySerial
    // the generated reply is 404 Not Found
    if(enableType1Links == false) {
      // Log level 1 is used here, lower than the level 4 used for registration messages below.
      MuseProxy.log(1, this, MuseProxySerial.getDisabledType1LinksMessage() + " Returning a \"404 Not Found\" response to Client.");
      // The 404 reply is set on the parent handler and marked for sending, the same two steps a
      // normal reply goes through, so the caller sees a finished reply either way.
      reply = constructNotFoundErrorReply(handledRequest.getURL());
      getParentHandler().setReply(reply);
      markReplyForSending(reply);
    } else {
      super.process();
    }
  }

  public void registerMBean (MBeanServer mbeanServer, String rootObjectName) throws Exception {
    // The object name is the root name plus ",name=" and the identifier, so two modules with the
    // same identifier under one root would clash at registration.
    ProxyMBeanUtil.registerModelMBean(mbeanServer, WebModuleRewrittenRequestType1MBean.mBeanInfo, this, rootObjectName + ",name=" + getIdentifier());
    MuseProxy.log(ICELog.NOTICE, this , "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Module MBean.");
  }
}
