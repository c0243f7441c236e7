package com.soldetix.muse.proxy.handler.web.context.notfound;

import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.MBeanServer;

/**
 * Web module that answers every request with a not-found reply, whatever path was asked for.
 */
public class WebModuleNotFound extends WebModule implements WebModuleNotFoundMBean {

    public WebModuleNotFound(WebContext webContext) {
        super(webContext);
    }

    /**
     * Creates the reply.
     */
    protected void process() throws Exception {
        getParentHandler().setReply(constructNotFoundErrorReply(handledRequest.getURL()));
        // Unlike the public module, this also adds the default headers before marking the reply
        // for sending.
        reply = getParentHandler().getReply();

        //adding default headers to reply
        addDefaultHeadersToReply(reply);

        //mark reply for sending
        markReplyForSending(reply);
    }

    /**
     * Overrides the abstract method defined in the WebModule class.
     * The Not Found web module does not need authentication so this method
     * return null in any case.
     *
     * @return null.
     */
    protected WebContextAuthentication authenticateRequest() {
        return null;
    }

    public void registerMBean(MBeanServer mBeanServer, String objectNameKey) throws Exception
    {
        // Name is objectNameKey + ",name=" + identifier, so objectNameKey must not end in a
        // separator.
        ProxyMBeanUtil.registerModelMBean(mBeanServer,
                                          WebModuleNotFoundMBean.mBeanInfo,
                                          this,
                                          objectNameKey+
                                          ",name="+getIdentifier());
    }

    /**
     * Always true, so the not-found module skips the serial check.
     */
    protected boolean verifyMuseProxySerial() throws Exception
    {
        return true;
    }
}
