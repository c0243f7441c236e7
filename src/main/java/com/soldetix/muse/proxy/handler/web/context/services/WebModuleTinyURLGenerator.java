package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.HttpError;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLContext;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * This class represents the implementation of the WebModule interface. It becomes a TinyURL Generator based on its
 * definition in the ROOT Web Context Xml configuration file.
 *
 */
public class WebModuleTinyURLGenerator extends WebModuleServices implements WebModuleTinyURLGeneratorMBean {

    public static final String DEFAULT_TINY_URLS_DIRECTORY = "tmp/TinyURL";
    /**
     * Expressed in milliseconds, 30 * 60 * 1000.
     */
    public static final long DEFAULT_TINY_URLS_TIMEOUT = 1800000; //30 minutes

    private TinyURLConfiguration tinyURLConfiguration = null;

    /**
     * Constructor
     *
     * @param parentContext the parent Web Context that makes this web module accessible at runtime.
     */
    public WebModuleTinyURLGenerator(WebContext parentContext) {
        super(parentContext);
        // The loader keeps a reference to this module and sets its TinyURL configuration when
        // load() runs.
        setWebModuleLoaderXml(new WebModuleTinyURLGeneratorLoaderXml(this));
    }

    protected Reply constructReply() {
        return constructTinyURLReply();
    }

    private Reply constructTinyURLReply() {

        Reply reply = new Reply();
        addDefaultHeadersToReply(reply);

        String requestURL = handledRequest.getURL();
        boolean requestOK = false;
        int first = -1;
        int last = -1;
        // The showID value runs from just after "showID=" up to the next '&' or the end of the
        // URL. It is split on commas, so "showID=a,b" lists two IDs. The lookup is a plain
        // substring search, so any query text containing "showID=" takes this branch.
        if (requestURL.indexOf("?") != -1 && (first = requestURL.indexOf("showID=")) != -1) {
            first = first + "showID=".length();
            last = requestURL.indexOf("&", first);
            if (last == -1) {
                last = requestURL.length();
            }
            String[] ids = requestURL.substring(first, last).split(",");
            StringBuffer content = new StringBuffer();
            if (ids != null) {
                // Only the first ID is checked for "all". A list such as "all,x" still gets the
                // not-implemented page.
                if (ids[0].equalsIgnoreCase("all")) {
                    content.append("<HTML><BODY>Not implemented!");
                    content.append("</BODY></HTML>");
                } else {
                    content.append("<HTML><BODY>Information about requested TinyURLs:");
                    content.append("<OL>");
                    // Narrowed to int and later read as milliseconds, the same unit as
                    // DEFAULT_TINY_URLS_TIMEOUT. tinyURLConfiguration must already be set by the
                    // loader, or this line throws.
                    int timeout = (int) tinyURLConfiguration.getTinyURLsTimeout();
                    for (int i = 0; i < ids.length; i++) {
                        TinyURLContext urlContext = MuseProxy.getTinyURLManager().getURLContext(ids[i]);
                        String url = "Not available or expired";
                        String postData = null;
                        long lastAccessedTime = 0;
                        if (urlContext != null) {
                            url = urlContext.getURL(false);
                            lastAccessedTime = urlContext.getLastAccessedTime();
                            postData = urlContext.getPostData();
                        }

                        // Every value echoed from the request or the TinyURL store goes through
                        // escapeHtml before it is placed in the page.
                        content.append("<LI>TinyURL ID: " + escapeHtml(ids[i]));
                        content.append("<UL>");
                        content.append("<LI>Original rewritten URL: " + escapeHtml(url) + "</LI>");
                        if (postData != null) {
                            content.append("<LI>POST Data: " + escapeHtml(postData) + "</LI>");
                        }

                        // lastAccessedTime stays 0 when the ID is unknown, so the difference is
                        // about the current epoch time and the result is negative, which prints as
                        // EXPIRED. Example: timeout 1800000 ms with last access 600000 ms ago
                        // gives 1200 s left.
                        long expirationPeriod = timeout - (System.currentTimeMillis() - lastAccessedTime);
                        expirationPeriod = expirationPeriod / 1000;
                        String expires = "EXPIRED";
                        if (expirationPeriod > 0) {
                            // Splits the remaining seconds into zero-padded hh:mm:ss. Example:
                            // 3725 s gives 01:02:05. Hours are not capped at 24.
                            long hh = expirationPeriod / 3600;
                            expirationPeriod = expirationPeriod % 3600;
                            long mm = expirationPeriod / 60;
                            long ss = expirationPeriod % 60;
                            expires = (hh < 10 ? ("0" + hh) : "" + hh) + ":"+(mm < 10 ? ("0" + mm) : "" + mm )+":" + (ss < 10 ? ("0" + ss) : "" + ss );
                        }
                        content.append("<LI>Expires in: " + expires + "</LI>");


                        content.append("</UL>");
                        content.append("</LI>");


                    }
                    content.append("</OL>");
                    content.append("</BODY></HTML>");
                }
                reply.setStatusLine("HTTP/1.0 200 OK");
                reply.setContent(new ByteArrayInputStream(content.toString().getBytes()));
                reply.setHeaderField("Pragma", "no-cache");
                String contentTypeHeader = reply.getHeaderField("Content-Type");
                if ((contentTypeHeader == null) || (contentTypeHeader.length() == 0)) {
                    contentTypeHeader = "text/html;charset=UTF-8";
                    reply.setHeaderField("Content-Type", contentTypeHeader);
                }
            }
        } else {
            reply.setStatusLine("HTTP/1.0 200 Ok");
            reply.setHeaderField("Pragma", "no-cache");
            String content = null;

            // Requests without showID must be non-empty POSTs. Anything else gets an HTTP error
            // reply in place of the 200 status set above.
            TinyURLGeneratorRequestValidationResult validationResult = validateTinyURLGeneratorRequest();
            if (validationResult != TinyURLGeneratorRequestValidationResult.VALID) {
                HttpError error = null;
                if (TinyURLGeneratorRequestValidationResult.NO_POST.equals(validationResult)) {
                    Map<String, String> customParameters
                            = new HashMap<String, String>(1);
                    customParameters.put("ROOT_PATH", rootPath);

                    error = constructHttpError(405,
                            "The request for TinyURLGenerator is not a valid POST Request.", customParameters);
                }

                // error is assigned only for NO_POST. A new non-VALID result added to the enum
                // would need its own branch here.
                reply = error.getReply();
                reply.setContent(new ByteArrayInputStream(error.getContent().getBytes()));
                // Clients read the TinyURLGenerator-Status header to tell success from failure,
                // because the status line is 200 in the exception path.
                reply.setHeaderField("TinyURLGenerator-Status", "Failed");

            } else {
                try {
                    content = MuseProxy.getTinyURLManager().parseRequest(handledRequest);
                    reply.setContent(new ByteArrayInputStream(content.getBytes()));
                    reply.setHeaderField("TinyURLGenerator-Status", "Success");
                } catch (Exception e) {
                    MuseProxy.log(ICELog.ERROR, this, "Exception occurred:"+ Constants.CRLF
                    + "Cause: "+e.getCause()+Constants.CRLF
                    + "Message: "+e.getMessage()+ Constants.CRLF
                    + "Class: " + e.getClass()+Constants.CRLF
                    + "StackTrace: "+MuseProxyServerUtils.getStackTrace(e));
                    content = "Tiny URL generation process failed.";
                    reply.setContent(new ByteArrayInputStream(content.getBytes()));
                    reply.setHeaderField("TinyURLGenerator-Status", "Failed");
                }
            }
        }
        return reply;
    }

    /**
     * Escapes the HTML special characters of the given text.
     *
     * @param text the text to be escaped.
     * @return the escaped text, or null if the text is null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // '&' must be replaced first. Otherwise the ampersands in the entities added by the later
        // replacements would be escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Retrieves the name of this web module.
     *
     * @return the name of this web module.
     */
    public String getServiceName() {
        return "Tiny URL Generator";

    }

    /**
     * Retrieves the object that defines the TinyURL configuration.
     *
     * @return the object that defines the TinyURL configuration if set or null otherwise.
     */
    public TinyURLConfiguration getTinyURLConfiguration() {
        return tinyURLConfiguration;
    }

    /**
     * Sets the object that defines the TinyURL configuration for this Tiny URL Generator web module.
     *
     * @param tinyURLConfiguration the object to be set as this Tiny URL Generator web module configuration
     *                             data.
     */
    public void setTinyURLConfiguration(TinyURLConfiguration tinyURLConfiguration) {
        this.tinyURLConfiguration = tinyURLConfiguration;
    }

    /**
     * Retrieves the path of the configuration file that defines settings with regard to the Tiny URLs behavior.
     *
     * @return the path of the configuration file that defines settings with regard to the Tiny URLs behavior.
     */
    public String getTinyURLConfigurationFile() {
        // Returns an empty string rather than null when no configuration was loaded, so the JMX
        // attribute always has a value.
        if (tinyURLConfiguration == null) {
            return "";
        }
        return tinyURLConfiguration.getConfigurationPath();
    }

    /**
     * Registers the MBean associated with the current service.
     *
     * @param mbeanServer    the JMX MBean Server to be used as a container for this MBean.
     * @param rootObjectName the object name of the MBean to be created. Has to be created in such a manner
     *                       that it respects the generic object name structure used by the JMX MBeans created by the MUSE Proxy Server (
     *                       e.g. muse:type=WebContext,name=root).
     */
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName)
            throws Exception {
        // The module's MBean and the configuration's MBean share the same object name suffix. This
        // throws if the loader never set a configuration.
        ProxyMBeanUtil.registerModelMBean(mbeanServer, mBeanInfo, this, rootObjectName + ",name=" + getIdentifier());
        tinyURLConfiguration.registerMBean(mbeanServer, rootObjectName + ",name=" + getIdentifier());
        MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"" + getIdentifier()
        + "\" Web Module MBean.");
    }

    /**
     * Validates the handled request for correctness.
     *
     * @return the validation result.
     */
    public TinyURLGeneratorRequestValidationResult validateTinyURLGeneratorRequest() {
        String requestCommand = handledRequest.getCommand();
        // The method comparison ignores case, so "post" is accepted as well. A POST with a null or
        // empty body is reported the same way as a non-POST request.
        if (requestCommand == null || requestCommand.length() == 0
        || !MuseProxyServerUtils.equals(requestCommand, "POST", true)) {
            return TinyURLGeneratorRequestValidationResult.NO_POST;
        }

         String requestData = handledRequest.getData();
         if (requestData == null || requestData.length() == 0){
            return TinyURLGeneratorRequestValidationResult.NO_POST;
         }

        return TinyURLGeneratorRequestValidationResult.VALID;
    }

    /**
    * Defines the possible request validation results.
    *
    */
   public enum TinyURLGeneratorRequestValidationResult {

       /**
        * The request is a valid HTTP Post request.
        */
       VALID,

       /**
        * The request is not a valid HTTP Post request carrying data.
        */
       NO_POST
   }
}
