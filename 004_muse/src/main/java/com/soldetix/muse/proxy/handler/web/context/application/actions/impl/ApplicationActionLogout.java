/*
 * Answers a logout request either with a rendered logout page or with a 302 redirect to the module
 * root. When no logout page path is configured, or the path gives no file or a directory, run logs
 * the problem and redirects to the root path with the URL-encoded groupID request parameter.
 * Otherwise it renders the page through the inherited Freemarker helpers and replies 200 Ok.
 * Rendering failures surface as NotFoundReplyException holding the normalized configured path.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * The Application Logout Action.
 */
public class ApplicationActionLogout extends ApplicationAction{

  private static final String FREEMARKER_PAGE_NAME = "Logout Page";

  /**
   * Constructs the resource needed for the Logout application action.
   *
   * @param webModule The web module for this resource.
   */
  public ApplicationActionLogout(WebModuleApplication webModule, String authenticationGroupIdentifier){
    super(webModule, authenticationGroupIdentifier);
  }

  /**
   * Runs the current action.
   * @throws Exception If anything happens
   */
  public void run() throws Exception{
    // The cast needs the first groupID value to be a String; encoding turns, for example, "a b&c"
    // into "a+b%26c" so it cannot split the query string.
    String groupId = (String)webModule.getRequestParameters().getParameterFirstValue("groupID");
    // the group id ends up in the Location header and in the redirect page
    if(groupId != null)
      groupId = URLEncoder.encode(groupId, "UTF-8");

    // check logout page
    if(webModule.getLogoutPageRelativePath() == null || webModule.getLogoutPageRelativePath().trim().length() == 0){
      // A missing or blank path is logged at level 2, an invalid one below at level 1; both
      // branches return at once, so no page is rendered.
      constructRedirectReply(webModule.getRootPath() + "?groupID=" + groupId);
      MuseProxy.log(2, this, "[connection.id=" + webModule.getParentHandlerId()+ "][application.id=" + webModule.getParentWebContext().getIdentifier() + "] The "+
                        "ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/LOGOUT_PAGE_RELATIVE_PATH logout page is not defined in the configuration file." );
      return;
    }

    File resourceFile = null;
    resourceFile = this.webModule.getResourceFile(this.webModule.getLogoutPageRelativePath());

    // A null result or a directory cannot be read as a template file, so both fall back to the
    // redirect.
    if(resourceFile == null || resourceFile.isDirectory()){
      constructRedirectReply(webModule.getRootPath() + "?groupID=" + groupId);
      MuseProxy.log(1, this, "[connection.id=" + webModule.getParentHandlerId()+ "][application.id=" + webModule.getParentWebContext().getIdentifier() + "] The "+
                        "ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/LOGOUT_PAGE_RELATIVE_PATH field value is not valid." );
      return;
    }
      
    try{
      // get the absolute canonical path on the file system
      String logoutPagePath = resourceFile.getCanonicalPath();

      // Replaces the Freemarker objects the constructor built with fresh ones just before
      // rendering.
      initFreemarker();
      byte[] pageContent = applyFreemarker(FREEMARKER_PAGE_NAME, logoutPagePath);

      constructReply(HttpURLConnection.HTTP_OK, "Ok", pageContent, logoutPagePath, "UTF-8");

    }
    catch(IOException ioe){
      // Both handlers report the configured relative path in normalized form rather than the
      // canonical path resolved above.
      String logoutPageFullPath = webModule.normalizeNotFoundPath(webModule.getLogoutPageRelativePath());
      throw new NotFoundReplyException("The Logout Page: \"" + logoutPageFullPath + "\" cannot be found: " + ioe.getMessage(), logoutPageFullPath);
    }
    catch(Exception e){
      String logoutPageFullPath = webModule.normalizeNotFoundPath(webModule.getLogoutPageRelativePath());
      throw new NotFoundReplyException("Unexpected Exception while constructing Logout Page: \"" + logoutPageFullPath + "\": " + e.getMessage(), logoutPageFullPath);
    }
  }

  private void constructRedirectReply(String location){
    reply.setStatusLine("HTTP/1.0 302 Object moved");
    reply.addHeaderField("Location", location);

		// The location goes into the href unchanged, so only the groupID part has been encoded.
		String content = new StringBuilder()
				.append("<html><head><title>Object moved</title></head>")
				.append("<body>\r\n<h2>Object moved to <a href='").append(location).append("'>here</a>.</h2>\r\n")
				.append("</body></html>").toString();
		// getBytes() without arguments uses the platform default charset.
		reply.setContent(new ByteArrayInputStream(content.getBytes()));
    reply.setHeaderField("Pragma", "no-cache");
  }
}
