/*
 * Serves the login form for the request's authentication group. run takes the first group from the
 * request's authentication manager and resolves that group's login page under
 * ${WEB_CONTEXT_HOME}/www/login. It renders the page through the inherited Freemarker helpers and
 * replies 403 Forbidden with the page as body. A missing or empty group list ends in
 * CleanInterfaceMessageException, while failures building the page are wrapped in
 * NotFoundReplyException carrying the normalized login path.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.CleanInterfaceMessageException;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The Application Login Action.
 */
public class ApplicationActionLogin extends ApplicationAction{

  private static final String FREEMARKER_PAGE_NAME = "Login Page";

  /**
   * Constructs the resource needed for the Login application action.
   *
   * @param webModule The web module for this resource.
   */
  public ApplicationActionLogin(WebModuleApplication webModule, String authenticationGroupIdentifier){
    super(webModule, authenticationGroupIdentifier);
  }

  /**
   * Runs the current action.
   * @throws Exception If anything happens
   */
  public void run() throws Exception{
    String loginFormRelativePath = null;

    AuthenticationGroupsData authenticationGroupsData = webModule.getRequestAuthenticationManager().getAuthenticationGroupsData();
    // A null holder and an empty list are handled alike, and this check guarantees that get(0)
    // below has an element to return.
    if(authenticationGroupsData == null || authenticationGroupsData.getAuthenticationGroupDataList().size() == 0){
      String message = "Authentication group:\"" + authenticationGroupIdentifier + "\" corresponding with the request could not be loaded.";
      throw new CleanInterfaceMessageException(message);
    }

    // Only the first group in the list is used, and its identifier replaces the one given to the
    // constructor; the session made in the constructor still holds the old identifier until
    // initFreemarker runs again below.
    AuthenticationGroupData authenticationGroupData = (AuthenticationGroupData)authenticationGroupsData.getAuthenticationGroupDataList().get(0);
    authenticationGroupIdentifier = authenticationGroupData.getIdentifier();
    loginFormRelativePath = authenticationGroupData.getLoginRelativePath();

    // get the correct absolute path at the ${WEB_CONTEXT_HOME}/www/login directory level
    String resolvedLoginHome = webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www/login");
    try{
      // get the absolute canonical path on the file system
      String loginFormPath = new File(resolvedLoginHome, loginFormRelativePath).getCanonicalPath();
      // Rebuilds request, response and session, so the session now gets the group identifier taken
      // above; the error message must be set after this call, or it would land on a response
      // object that is no longer in the parameters map.
      initFreemarker();

      // Only a doLogin value of exactly "true" adds the error message, so a submitted form that
      // comes back here shows it and a first visit does not.
      if(webModule.getRequestParameters().getParameterFirstValue("doLogin") != null && "true".equals(webModule.getRequestParameters().getParameterFirstValue("doLogin")))
        response.setErrorMessage("Authentication failed: Wrong access details.");
      
      byte[] pageContent = applyFreemarker(FREEMARKER_PAGE_NAME, loginFormPath);

      // send the login form with a forbidden status code
      constructReply(HttpURLConnection.HTTP_FORBIDDEN, "Forbidden", pageContent, loginFormPath, "UTF-8");

    }
    catch(IOException ioe){
      // Canonical path and template reading failures arrive here as IOException; both handlers
      // report the normalized relative path from the group, not the resolved absolute one.
      throw new NotFoundReplyException("The Login Form Page: \"" + webModule.normalizeNotFoundPath(loginFormRelativePath) + "\" cannot be found: " + ioe.getMessage(), webModule.normalizeNotFoundPath(loginFormRelativePath));
    }
    catch(Exception e){
      // Anything else raised while rendering becomes the same exception type, marked as unexpected
      // in its message.
      throw new NotFoundReplyException("Unexpected Exception while constructing Login Form Page: \"" + webModule.normalizeNotFoundPath(loginFormRelativePath) + "\": " + e.getMessage(), webModule.normalizeNotFoundPath(loginFormRelativePath));
    }
  }
}
