/*
 * Serves files of the public web context without authentication. process() builds the reply
 * through constructReply(), stores it on the parent handler, keeps that stored reply in the reply
 * field and marks it for sending. constructReply() answers any path the parent context flags as
 * private with a not-found reply. For any other path it maps requestRelativePath to a file and
 * builds a resource reply from it. Configuration comes from WebModulePublicLoaderXml, which the
 * constructor installs.
 */
package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

public class WebModulePublic extends WebModule implements WebModulePublicMBean {

    public static final String DEFAULT_ERROR_NO_RESOURCES_STYLESHEET_NAME = "ProxyErrorNoResources.xsl";

    public WebModulePublic(WebContext webContext) {
        super(webContext);
        // This loader also reads a ROOT_PATH element inside PARAMETERS and passes its value to
        // setRootPath.
        setWebModuleLoaderXml(new WebModulePublicLoaderXml(this));
    }

    protected void process() throws Exception {
        getParentHandler().setReply(constructReply());
        // Reads the reply back from the parent handler, so the field holds the object that was
        // actually stored there.
        reply = getParentHandler().getReply();

        //mark reply for sending
        markReplyForSending(reply);
    }

    /**
     * Overrides the abstract method defined in the WebModule class.
     * The Public web module does not need authentication so this method
     * return null in any case.
     *
     * @return null.
     */
    protected WebContextAuthentication authenticateRequest() {
        return null;
    }

    public void registerMBean(MBeanServer mBeanServer, String objectNameKey) throws Exception 
    { 
        ProxyMBeanUtil.registerModelMBean(mBeanServer, 
                                          WebModulePublicMBean.mBeanInfo, 
                                          this, 
                                          objectNameKey+
                                          ",name="+getIdentifier());    
    }

    private Reply constructReply() {
        //check if the relative path denotes a private resource; if yes, return error
        if (parentWebContext.isPrivateResource(requestRelativePath)) {
            // Stays empty when there is no grandparent handler, so getId() is called only on a
            // handler that exists and the log then shows an empty connection id.
            String handlerId = "";
            if (parentRequestHandler.getParentHandler() != null) {
                handlerId = parentRequestHandler.getParentHandler().getId();
            }
            MuseProxy.log(4, this, "[connection.id=" + handlerId + "] Cannot serve resource " + requestRelativePath + " because the resource is private.");
            // A private resource gets the same not-found reply, built from the request URL, as one
            // that does not exist.
            return constructNotFoundErrorReply(handledRequest.getURL());
        }

        File resourceFile = getResourceFile(requestRelativePath);
        return constructResourceReply(resourceFile);
    }

    protected boolean verifyMuseProxySerial() throws Exception
    {
        return true;
    }
}
