/*
 * Base for the root web module's actions. Each action renders a FreeMarker template against a
 * model built from the handled HTTP request, and fills a Reply that callers read through getReply
 * after run. The constructor stores the module and builds the model under the keys "response",
 * "request" and "session". It then creates an empty reply. Subclasses implement run and call
 * applyFreemarker to turn a template into UTF-8 bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.root.actions;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.root.WebModuleRoot;
import com.soldetix.muse.proxy.handler.web.context.root.freemarker.RootFreemarkerRequest;
import com.soldetix.muse.proxy.handler.web.context.root.freemarker.RootFreemarkerResponse;
import com.soldetix.muse.proxy.handler.web.context.root.freemarker.RootFreemarkerSession;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class RootAction {
    public static final String DEFAULT_HTTP_DATE_HEADER_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

    public static final Locale DEFAULT_HTTP_DATE_HEADER_LOCALE = Locale.US;
    public static final String DEFAULT_HTTP_DATE_HEADER_TIMEZONE = "GMT";

    protected WebModuleRoot webModule = null;
    protected Reply reply = null;
    protected Map<String, Object> parameters = null;
    protected RootFreemarkerRequest request = null;
    protected RootFreemarkerResponse response = null;
    protected RootFreemarkerSession session = null;

    /**
     * webModule must be assigned before initFreemarker, which reads the handled request, root path
     * and parent web context from it; a null module makes that call throw a NullPointerException.
     */
    public RootAction(WebModuleRoot webModule) {
        this.webModule = webModule;
        initFreemarker();
        reply = new Reply();
    }

    public abstract void run() throws java.lang.Exception;

    protected void initFreemarker() {
        parameters = new HashMap<String, Object>();
        response = new RootFreemarkerResponse();
        // The response model carries whether proxy applications are available according to the
        // serial.
        response.setEnableApplications(MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable());
        parameters.put("response", response);

        request = new RootFreemarkerRequest();
        parameters.put("request", request);
        Map<String, List<String>> postParameters = webModule.getHandledRequest().getPOSTParameters(false);
        Map<String, List<String>> getParameters = webModule.getHandledRequest().getGETParameters(false);
        request.setPOSTParameters(postParameters);
        request.setGETParameters(getParameters);
        request.setPath(webModule.getHandledRequest().getPath());
        request.setHttpHeaders(webModule.getHandledRequest().getHeadersHash());
        String requestRootPath = webModule.getRootPath();
        // Only one trailing slash is dropped: "/root/" becomes "/root", "/root//" becomes
        // "/root/", and a null root path is passed on unchanged.
        if (requestRootPath != null && requestRootPath.endsWith("/")) {
            requestRootPath = requestRootPath.substring(0, requestRootPath.length() - "/".length());
        }
        request.setRootPath(requestRootPath);

        session = new RootFreemarkerSession();
        parameters.put("session", session);
        session.setWebContextName(webModule.getParentWebContext().getName());
        session.setWebContextDescription(webModule.getParentWebContext().getDescription());
        session.setWebContextIndentier(webModule.getParentWebContext().getIdentifier());
    }

    /**
     * Looks up the template by name in the parent web context's FreeMarker configuration, renders
     * it with the shared parameters map into memory, and returns the text as UTF-8 bytes; lookup
     * and rendering errors propagate to the caller.
     */
    protected byte[] applyFreemarker(String name, String filePath) throws java.lang.Exception {
        StringWriter out = new StringWriter();

        Configuration fmConfig = webModule.getParentWebContext().getFMConfiguration();

        Template template = fmConfig.getTemplate(name);

        template.process(parameters, out);

        out.flush();

        return out.toString().getBytes("UTF-8");
    }

    /**
     * Holds the status, headers and content that run filled in; before run it is the empty reply
     * created by the constructor.
     */
    public Reply getReply() {
        return reply;
    }

}
