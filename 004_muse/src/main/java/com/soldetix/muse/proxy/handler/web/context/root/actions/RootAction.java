package com.soldetix.muse.proxy.handler.web.context.root.actions;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.root.WebModuleRoot;
import com.soldetix.muse.proxy.handler.web.context.root.freemarker.RootFreemarkerRequest;
import com.soldetix.muse.proxy.handler.web.context.root.freemarker.RootFreemarkerResponse;
import com.soldetix.muse.proxy.handler.web.context.root.freemarker.RootFreemarkerSession;
import com.soldetix.muse.proxy.util.MuseProxyDateUtils;

import freemarker.template.Template;

import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is the base abstract class for the clasess that will handle the
 * requests to a particular 'root' web module.
 *
 */
public abstract class RootAction {

	/**
	 * The default HTTP Date header format.
	 */
	public static final String DEFAULT_HTTP_DATE_HEADER_FORMAT             = "EEE, dd MMM yyyy HH:mm:ss z";
	/**
	 * The default HTTP Date header locale.
	 */
	public static final Locale DEFAULT_HTTP_DATE_HEADER_LOCALE             = Locale.US;
	/**
	 * The default HTTP Date timezone.
	 */
	public static final String DEFAULT_HTTP_DATE_HEADER_TIMEZONE           = "GMT";


    /**
     * The module whose handled request, root path and parent web context feed the template data
     * model.
     */
    protected WebModuleRoot webModule = null;

    /**
     * It represents the answer to be ultimately returned to the client.
     */
    protected Reply reply = null;

    /**
     * Data model handed to Freemarker. Templates see it through the keys "request", "response" and
     * "session".
     */
    protected Map<String, Object> parameters = null;
    protected RootFreemarkerRequest request = null;
    protected RootFreemarkerResponse response = null;
    protected RootFreemarkerSession session = null;


    // constructors
    /**
     * Constructor for the RootAction object.
     *
     * @param webModule The 'root' web module that handles the request.
     */
    public RootAction (WebModuleRoot webModule) {

        // parse parameters
        this.webModule = webModule;
        // This must run after webModule is assigned, because initFreemarker reads the handled
        // request and the parent context from it.
        initFreemarker();

        // initialize the inner structures
        this.reply = new Reply();
    }

    /**
     * Method that must be implemented by all stuff the will handle a request to a 'root' web module.
     *
     * @exception Exception
     */
    public abstract void run() throws Exception;

    /**
     * Rebuilds the whole data model from the current request. A second call replaces the earlier
     * request, response and session objects rather than updating them.
     */
    protected void initFreemarker() {
        parameters = new HashMap<String, Object>();

        // set the response
        this.response = new RootFreemarkerResponse();
        response.setEnableApplications(MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable());
        parameters.put("response", response);

        // set the request
        this.request = new RootFreemarkerRequest();
        parameters.put("request", request);

        // The false argument is passed through unchanged to the request parser.
        Map<String, List<String> > postParameters = webModule.getHandledRequest().getPOSTParameters(false);
        Map<String, List<String> > getParameters = webModule.getHandledRequest().getGETParameters(false);
        request.setPOSTParameters(postParameters);
        request.setGETParameters(getParameters);
        request.setPath(webModule.getHandledRequest().getPath());
        request.setHttpHeaders(webModule.getHandledRequest().getHeadersHash());
        String requestRootPath = webModule.getRootPath();
        // A single trailing slash is dropped so templates can append "/path" without doubling it.
        // For example, "/root/" becomes "/root", and "/" becomes "". A null root path is passed
        // through as null.
        if(requestRootPath != null && requestRootPath.endsWith("/")) {
          requestRootPath = requestRootPath.substring(0, requestRootPath.length() - "/".length());
        }
        request.setRootPath(requestRootPath);

        //set the session
        session = new RootFreemarkerSession();
        parameters.put("session", session);
        session.setWebContextName(webModule.getParentWebContext().getName());
        session.setWebContextDescription(webModule.getParentWebContext().getDescription());
        session.setWebContextIndentier(webModule.getParentWebContext().getIdentifier());
    }

    /**
     * Renders the template at filePath against the parameters model and returns the result as
     * UTF-8 bytes.
     */
    protected byte[] applyFreemarker(String name, String filePath)
    throws Exception {
        FileReader fileReader = new FileReader(filePath);

        Template template = new Template(name, fileReader, null);

        StringWriter out = new StringWriter();

        File freemarkerRoot = null;
        try {
            freemarkerRoot = new File(webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www"));
        }
        catch(Exception ex) {
            MuseProxy.log(1, this, "[connection.id=" + webModule.getParentWebContext().getParentRequestHandler().getParentHandler().getId() + "] The Freemarker root cannot be set: " + ex.getMessage());
        }

        if(freemarkerRoot != null) {
          template.getConfiguration().setDirectoryForTemplateLoading(freemarkerRoot);
        }
        template.process(parameters, out);

        out.flush();

        // close the reader
        fileReader.close();

        // The encoding here must match the "charset=UTF-8" that callers put in Content-Type.
        return out.toString().getBytes("UTF-8");

    }


    /**
     * Fills in Server and Date only when they are absent or empty, so values already set on the
     * reply are kept.
     */
    protected void addDefaultHeadersToReply() {

      String replyServerHeader = reply.getHeaderField("Server");
      if(replyServerHeader == null || replyServerHeader.length() == 0) {
      	reply.setHeaderField("Server", Constants.getProperty("PRODUCT_ID") + "/" + MuseProxy.getVersion());
      }

      String replyDateHeader = reply.getHeaderField("Date");
      if(replyDateHeader == null || replyDateHeader.length() == 0) {
      	reply.setHeaderField("Date", MuseProxyDateUtils.getDateString(Long.valueOf(System.currentTimeMillis()), DEFAULT_HTTP_DATE_HEADER_FORMAT, DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE));
      }

    }

    /**
     * Retrieves the reply object.
     *
     * @return A reply object.
     */
    public Reply getReply() {
        return reply;
    }
}
