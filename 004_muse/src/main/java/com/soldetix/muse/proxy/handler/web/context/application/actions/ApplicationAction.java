package com.soldetix.muse.proxy.handler.web.context.application.actions;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.freemarker.ApplicationFreemarkerRequest;
import com.soldetix.muse.proxy.handler.web.context.application.freemarker.ApplicationFreemarkerResponse;
import com.soldetix.muse.proxy.handler.web.context.application.freemarker.ApplicationFreemarkerSession;
import com.soldetix.muse.proxy.util.MuseProxyDateUtils;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents a generic application web context action.
 */
public abstract class ApplicationAction{

  /** 
   * The default date header format for HTTP dates.
   */
  public static final String DEFAULT_HTTP_DATE_HEADER_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

  /** 
   * The default date header locale for HTTP dates.
   */
  public static final Locale DEFAULT_HTTP_DATE_HEADER_LOCALE = Locale.US;

  /**
   * The default date header timezone for HTTP dates.
   */
  public static final String DEFAULT_HTTP_DATE_HEADER_TIMEZONE = "GMT";


  protected WebModuleApplication webModule = null;
  protected Reply reply = null;

  protected Map<String, Object> parameters = null;
	protected ApplicationFreemarkerRequest request = null;
	protected ApplicationFreemarkerResponse response = null;
	protected ApplicationFreemarkerSession session = null;

  protected String authenticationGroupIdentifier = null;

  /**
   * The constructor already builds the Freemarker request, response and session from the handled
   * request, so subclasses can read them before run; reply starts empty.
   */
  public ApplicationAction(WebModuleApplication webModule, String authenticationGroupIdentifier){
    this.webModule = webModule;
    
    this.authenticationGroupIdentifier = authenticationGroupIdentifier;

    // This needs webModule set first, since it reads the handled request, request parameters and
    // parent web context.
    initFreemarker();

    reply = new Reply();
  }

  /**
   * Runs the current action.
   * @throws Exception If anything happens
   */
  public abstract void run() throws Exception;

  /**
   * Initializes the Freemarker objects
   */
	protected void initFreemarker(){

		// Each call replaces all three template objects and the parameter map, so values set on
		// the old response before a later call are lost.
		parameters = new HashMap<String, Object>();

		response = new ApplicationFreemarkerResponse();
		parameters.put("response", response);

		request = new ApplicationFreemarkerRequest();
		parameters.put("request", request);

		Map<String, List<String>> postParameters = webModule.getHandledRequest().getPOSTParameters(false);
		Map<String, List<String>> getParameters  = webModule.getHandledRequest().getGETParameters(false);

		request.setPOSTParameters(postParameters);
		request.setGETParameters(getParameters);

		request.setPath(webModule.getHandledRequest().getPath());

		request.setHttpHeaders(webModule.getHandledRequest().getHeadersHash());

    // Only a non-logout action keeps the request parameters for redirects; the
    // "forceAuthentication" entry is dropped from that copy.
    Object action = webModule.getRequestParameters().getParameterFirstValue("action");
    if(action != null && !((String) action).equals("logout")){
      request.setRedirectParameters(webModule.getRequestParameters());
      request.getRedirectParameters().remove("forceAuthentication");
    }

		String requestRootPath = webModule.getRootPath();
		// A single trailing slash is cut so templates can append "/..." without doubling it, e.g.
		// "/app/" becomes "/app"; null stays null.
		if(requestRootPath != null && requestRootPath.endsWith("/"))
			requestRootPath = requestRootPath.substring(0, requestRootPath.length() - "/".length());
		request.setRootPath(requestRootPath);

		session = new ApplicationFreemarkerSession();
		session.setAuthenticationTimeout(webModule.getParentWebContext().getAuthenticationTimeout());
		session.setGroupID(authenticationGroupIdentifier);
		session.setAuthenticationTimeoutAlertWindowDuration(webModule.getAuthenticationTimeoutAlertWindowDuration());
		session.setAuthenticationTimeoutAlertWindowType(webModule.getAuthenticationTimeoutAlertWindowType());
		// The session object is put into the map before its properties are filled, which is fine
		// because the map holds the same object.
		parameters.put("session", session);
		session.setSessionProperties(this.webModule.getSessionProperties());
		session.setWebContextName(this.webModule.getParentWebContext().getName());
		session.setWebContextDescription(this.webModule.getParentWebContext().getDescription());
		session.setWebContextIndentier(this.webModule.getParentWebContext().getIdentifier());
	}

  /**
   * Apply Freemarker
   * @param name Freemarker's page name
   * @param filePath The template path
   *
   * @return the result of applying the templating engine, UTF-8 encoded
   *
   * @throws Exception if there's an error
   */
  protected byte[] applyFreemarker(String name, String filePath) throws Exception{
		// Reads the template as UTF-8, renders it with the current parameters and returns UTF-8
		// bytes; a missing file throws FileNotFoundException to the caller.
		FileInputStream fileInputStream = null;
		Reader reader = null;
		StringWriter out = new StringWriter();
		try{
			File file = new File(filePath);

			fileInputStream = new FileInputStream(file);
			reader = new InputStreamReader(fileInputStream, "UTF-8");

			File freemarkerRoot = null;

			try{
				// Failure to resolve the template root is only logged, so the page still renders
				// but cannot load other templates relative to the web context.
				freemarkerRoot = new File(this.webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www"));
			}
			catch(Exception e){
				MuseProxy.log(1, this, "[connection.id=" + this.webModule.getParentWebContext().getParentRequestHandler().getParentHandler().getId() + "] The Freemarker root cannot be set: " + e.getMessage());
			}

			// Each render uses its own copy of Freemarker's default configuration, so the
			// loading directory set below applies only to this render.
			Configuration configuration = (Configuration) Configuration.getDefaultConfiguration().clone();
			Template template = new Template(name, reader, configuration);
			template.setEncoding("UTF-8");

			if (freemarkerRoot != null) {
				template.getConfiguration().setDirectoryForTemplateLoading(freemarkerRoot);
			}

			template.process(parameters, out);

			out.flush();
		}
		finally{
			// Close failures are ignored so they cannot hide an exception from rendering.
			try{
				if (reader != null)
					reader.close();
			}
			catch(Exception ex){}

			try{
				if (fileInputStream != null)
					fileInputStream.close();
			}
			catch(Exception ex){}
		}

		return out.toString().getBytes("UTF-8");
	}

  /**
   * Construct a default reply.
   * @param responseCode The response code that will be applied
   * @param responseCodeExplanation The response code explanation
   * @param pageContent The page content
   * @param templateFilePath The template path, whose extension gives the content type
   * @param encoding The content charset, or null to omit it.
   */
  protected void constructReply(int responseCode, String responseCodeExplanation, byte[] pageContent, String templateFilePath, String encoding){
    // The explanation text is written as given, e.g. 403 and "Forbidden" give "HTTP/1.0 403
    // Forbidden".
    reply.setStatusLine("HTTP/1.0 " + responseCode + " " + responseCodeExplanation);

    // Set all the default headers for reply
    addDefaultHeadersToReply();

    // Content-Length is the byte count of the encoded page, not its character count.
    reply.setHeaderField("Content-Length", pageContent.length);
    
    reply.setContent(new ByteArrayInputStream(pageContent));

    // The MIME type comes from the text after the last dot of the whole path, e.g. "login.html"
    // gives "html"; with no dot "bin" is used and no charset is added.
    int extensionStart = templateFilePath.lastIndexOf(".");
    if(extensionStart == -1)
      reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension("bin"));
    else{
      String extension = templateFilePath.substring(extensionStart + ".".length());
      String contentTypeValue = webModule.getMIMETypeForExtension(extension);
      if(encoding != null)
        contentTypeValue += "; charset=" + encoding;
      reply.setHeaderField("Content-Type", contentTypeValue);
    }
  }

  /**
   * Adds the default Server and Date headers to the reply when they are missing.
   */
  protected void addDefaultHeadersToReply(){
    // Headers already set by the action are kept; only missing or empty ones are filled.
    String replyServerHeader = reply.getHeaderField("Server");
    if(replyServerHeader == null || replyServerHeader.length() == 0)
      reply.setHeaderField("Server", Constants.getProperty("PRODUCT_ID") + "/" + MuseProxy.getVersion());

    String replyDateHeader = reply.getHeaderField("Date");
    if(replyDateHeader == null || replyDateHeader.length() == 0)
      reply.setHeaderField("Date", MuseProxyDateUtils.getDateString(Long.valueOf(System.currentTimeMillis()), DEFAULT_HTTP_DATE_HEADER_FORMAT, DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE));
  }

  /**
   * Returns the reply constructed as a result of running the current action.
   *
   * @return the constructed reply
   */
  public Reply getReply(){
    return reply;
  }

}
