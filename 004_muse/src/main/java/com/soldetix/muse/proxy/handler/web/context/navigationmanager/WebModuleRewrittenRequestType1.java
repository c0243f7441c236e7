package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;

import javax.management.MBeanServer;

/**
 * This class is used for the RewrittenRequestType1 handling.
 */
public class WebModuleRewrittenRequestType1 extends WebModuleRewrittenRequest implements WebModuleRewrittenRequestType1MBean {
    /**
     * Basic constructor.
     *
     * @param parentContext the context of the current web module.
     */
    public WebModuleRewrittenRequestType1(WebContext parentContext) {
        super(parentContext);

        setWebModuleLoaderXml(new WebModuleRewrittenRequestType1LoaderXml(this));
    }


    /**
     * Runs only when type 1 links are enabled by the serial; otherwise the request ends here with
     * a 404.
     */
    protected void process() throws Exception {
        // Check to see if we can handle a request with this technique.
        boolean enableType1Links = MuseProxy.getMuseProxySerial().getEnableType1Links();

        if (!enableType1Links) {
            MuseProxy.log(1, this, MuseProxySerial.getDisabledType1LinksMessage() + " Returning a \"404 Not Found\" response to Client.");
            // The reply must be stored on the parent handler and marked for sending, or the client
            // gets no response since the normal processing is skipped.
            reply = constructNotFoundErrorReply(handledRequest.getURL());
            getParentHandler().setReply(reply);
            markReplyForSending(reply);
            return;
        }

        super.process();
    }


    /**
     * Registers the MBean for Navigation Manager web modules of type RewrittenRequestType1.
     *
     * @param server The MBeanServer to use when registering the entry.
     * @param prefix The prefix to use when registering the entry.
     * @exception Exception if registration fails.
     */
    public void registerMBean(MBeanServer server, String prefix) throws Exception {
        // The prefix is expected to already hold the type key; this appends only the module name.
        ProxyMBeanUtil.registerModelMBean(server, WebModuleRewrittenRequestType1MBean.mBeanInfo, this, prefix + ",name=" + getIdentifier());

        MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Module MBean.");
    }

}
