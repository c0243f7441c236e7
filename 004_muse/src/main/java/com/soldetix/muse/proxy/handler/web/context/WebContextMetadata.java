package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This class is used to manage the web context metadata
 */
public class WebContextMetadata{

  //A WebContextsMetadata instance
  private WebContextsMetadata parentWebContextsMetadata = null;

  //The web context identifier
  private String webContextIdentifier = null;

  //A web context configuration instance
  private WebContextConfiguration webContextConfiguration = null;

  //A web context authentications instance
  private WebContextAuthentications webContextAuthentications = null;

  /**
   * Creates a WebContextMetadata instance
   * @param parentWebContextsMetadata - a WebContextsMetadata instance
   * @param webContextIdentifier - web context identifier
   * @param webContextConfiguration - an WebContextConfiguration instance
   */
  public WebContextMetadata(WebContextsMetadata parentWebContextsMetadata, String webContextIdentifier, WebContextConfiguration webContextConfiguration){

    this.parentWebContextsMetadata = parentWebContextsMetadata;
    this.webContextIdentifier = webContextIdentifier;
    this.webContextConfiguration = webContextConfiguration;

    //Creates a new WebContextAuthentications instance which will hold the web modules authentications done inside this web context
    this.webContextAuthentications = new WebContextAuthentications(this);

  }

  /**
   * Return the WebContext instance's unique id
   * @return String - the WebContext instance's unique id
   */
  public String getWebContextIdentifier(){

    return this.webContextIdentifier;

  }

  /**
   * Returns an WebContextAuthentcations instance
   * @return WebContextAuthentications - an WebContextAuthentcations instance for this context
   */
  public WebContextAuthentications getWebContextAuthentications(){

    return this.webContextAuthentications;

  }

  /**
   * Return the web context identifier (for tree children identification purposes)
   * @return String - the identifier
   */
  public String getIdentifier(){

    return this.webContextIdentifier;

  }

  //Getter methods

  /**
   * Returns parent WebContextsMetadata instance
   * @return WebContextsMetadata - an WebContextsMetadata instance
   */
  public WebContextsMetadata getParentWebContextsMetadata(){

    return this.parentWebContextsMetadata;

  }

  /**
   * Returns the WebContextConfiguration instance
   * @return WebContextConfiguration - an WebContextConfiguration instance
   */
  public WebContextConfiguration getWebContextConfiguration(){

    return this.webContextConfiguration;

  }

  /**
   * Return the number of managed authentications attached to this web context
   * @return int - the number of managed authentications attached to this web context
   */
  public int getSize(){

    return this.webContextAuthentications.getSize();

  }

  /**
   * Clean the inactive authentications from the held web modules authentications
   */
  public void clean(){

    this.webContextAuthentications.clean();

  }

  /**
   * Searches if this object matchs the given WebContextsMetadata attributes filter
   * @param webContextFilterParameters - WebContextsMetadata attributes filter
   * @return boolean - true if this object matchs the given WebContextsMetadata attributes filter, false otherwise
   */
  public boolean match(Map<String, String> webContextFilterParameters){

    String webContextIdentifierParameter = null;
    String webModuleIdentifierParameter = null;
    String authenticationTypeParameter = null;

    //No filter parameters, all objects match
    if(webContextFilterParameters == null || webContextFilterParameters.isEmpty())
      return true;

    //Check web context identifier

    webContextIdentifierParameter = webContextFilterParameters.get("webContextIdentifier");
    // A missing identifier filter becomes the empty string, which indexOf finds in any identifier,
    // so it matches everything.
    if(webContextIdentifierParameter == null)
      webContextIdentifierParameter = "";

    String webContextIdentifier = getWebContextIdentifier();
    // Only the administrator, navigationManager and services contexts can ever match a non-empty
    // filter; any other named context is rejected here.
    if(webContextIdentifierParameter.length() > 0 && webContextIdentifier != null && (!webContextIdentifier.equals("administrator")) && (!webContextIdentifier.equals("navigationManager")) && (!webContextIdentifier.equals("services")) )
      return false;
    // Substring match: a filter of "admin" matches "administrator".
    if(webContextIdentifier != null && webContextIdentifierParameter != null && webContextIdentifier.indexOf(webContextIdentifierParameter) == -1)
      return false;

    //Check web module identifier

    webModuleIdentifierParameter = webContextFilterParameters.get("webModuleIdentifier");
    if(webModuleIdentifierParameter == null)
      webModuleIdentifierParameter = "";

    // Every later check looks only at web modules whose identifiers contain this part; a context
    // with no configured modules never matches.
    List<String> webModuleIdentifiersListMatched = this.getWebModuleIdentifiersListMatched(webModuleIdentifierParameter);
    if(webModuleIdentifiersListMatched.size() == 0)
      return false;

    //Check authentication type

    authenticationTypeParameter = webContextFilterParameters.get("authenticationType");
    if(authenticationTypeParameter != null && authenticationTypeParameter.length() > 0){

      boolean authenticationTypeMatched = false;

      // The type matches if any matched module has an authentication of that creation type;
      // modules without an authentication are skipped.
      for(String currentWebModuleIdentifier : webModuleIdentifiersListMatched){

        WebContextAuthentication webContextAuthentication = this.webContextAuthentications.getAuthenticationForWebModule(currentWebModuleIdentifier);
        if(webContextAuthentication == null)
          continue;
        WebContextAuthentication.AuthenticationCreationType currentAuthenticationCreationType = webContextAuthentication.getAuthenticationCreationType();
        if(authenticationTypeParameter.equalsIgnoreCase(currentAuthenticationCreationType.toString())){
          authenticationTypeMatched = true;
          break;
        }

      }

      if(!authenticationTypeMatched)
        return false;

    }

    //Check JAAS context identifier, user group and userID
    String[] parameterNames = new String[]{"jaasContextIdentifier", "jaasUserGroup", "userID"};
    // Each of these three parameters must be met by at least one matched module, but not
    // necessarily the same module for all three.
    for(int i=0; i<parameterNames.length; i++){

      String currentParameterName = parameterNames[i];

      String currentParameterValue = webContextFilterParameters.get(currentParameterName);
      if(currentParameterValue != null && currentParameterValue.length() > 0){

        boolean parameterMatched = false;

        for(String currentWebModuleIdentifier : webModuleIdentifiersListMatched){

          WebContextAuthentication webContextAuthentication = this.webContextAuthentications.getAuthenticationForWebModule(currentWebModuleIdentifier);
          if(webContextAuthentication == null)
            continue;
          AuthenticationResult authenticationResult = webContextAuthentication.getAuthenticationResult();
          if(authenticationResult == null)
            continue;

          // Property values are compared by substring, so "ab" matches a user ID of "cab".
          String currentAuthenticationPropertyValue = (String)authenticationResult.getAuthenticationProperty(currentParameterName);
          if(currentAuthenticationPropertyValue != null && currentAuthenticationPropertyValue.indexOf(currentParameterValue) != -1){
            parameterMatched = true;
            break;
          }

        }

        if(!parameterMatched)
          return false;

      }

    }

    //Check if exists at least a web module which was used in the filter date
    String webModuleLastAccessedTimeFromParameter = webContextFilterParameters.get("webModuleLastAccessedTimeFrom");
    String webModuleLastAccessedTimeUntilParameter = webContextFilterParameters.get("webModuleLastAccessedTimeUntil");

    // The date range is checked only when at least one bound is given; either bound alone leaves
    // the other side open.
    if( (webModuleLastAccessedTimeFromParameter != null && webModuleLastAccessedTimeFromParameter.length() > 0) ||
        (webModuleLastAccessedTimeUntilParameter != null && webModuleLastAccessedTimeUntilParameter.length() > 0) ){

        boolean webModuleLastAccessedTimeMatched = false;

        for(String currentWebModuleIdentifier : webModuleIdentifiersListMatched){

          WebContextAuthentication webContextAuthentication = this.webContextAuthentications.getAuthenticationForWebModule(currentWebModuleIdentifier);
          if(webContextAuthentication == null)
            continue;

          // Times are compared as ISO 8601 strings, so the bounds must use the same format for the
          // text order to follow time order.
          String currentLastAccessTime = MuseProxyServerUtils.formatDateToISO8601(new Date(webContextAuthentication.getLastAccessedTime()));
          if(currentLastAccessTime != null){
            // Both bounds are inclusive: a module accessed exactly at From or Until matches.
            if(
               (webModuleLastAccessedTimeFromParameter == null || webModuleLastAccessedTimeFromParameter.length() <= 0 || currentLastAccessTime.compareToIgnoreCase(webModuleLastAccessedTimeFromParameter) >= 0) &&
               (webModuleLastAccessedTimeUntilParameter == null || webModuleLastAccessedTimeUntilParameter.length() <= 0 || currentLastAccessTime.compareToIgnoreCase(webModuleLastAccessedTimeUntilParameter) <= 0)){
              webModuleLastAccessedTimeMatched = true;
              break;
            }
          }

        }

        if(!webModuleLastAccessedTimeMatched)
          return false;

    }

    return true;

  }

  /**
   * Returns a list containing the web modules identifiers configured for this web context which partially match the given web module identifier
   * @param webModuleIdentifierPart - the web module identifier part to be searched in the list of configured web modules for this context
   * @return List - a List of web module identifiers configured which partially contain the given web module identifier
   */
  private List<String> getWebModuleIdentifiersListMatched(String webModuleIdentifierPart){

      List<String> returnedWebModulesIdentifiersList = new ArrayList<String>();

      WebContextConfiguration currentWebContextConfiguration = this.getWebContextConfiguration();
      if(currentWebContextConfiguration == null)
          return returnedWebModulesIdentifiersList;

      WebModules currentWebModules = currentWebContextConfiguration.getWebModules();
      if(currentWebModules == null)
          return returnedWebModulesIdentifiersList;

      Map<String, WebModule> currentWebModulesMap = currentWebModules.getWebModulesMap();
      if(currentWebModulesMap == null)
          return returnedWebModulesIdentifiersList;

      //Obtain the currently defined identifiers for this web context's web modules
      List<String> currentWebModulesIdentifiersList = new ArrayList<String>();
      // The keys are copied while holding the map's lock, so the search below runs on a snapshot
      // and does not iterate the live map.
      synchronized(currentWebModulesMap){

        for(String currentWebModuleIdentifier : currentWebModulesMap.keySet())
          currentWebModulesIdentifiersList.add(currentWebModuleIdentifier);

      }

      //Search for the wanted web modules in the web context's configuration

      for(String currentWebModuleIdentifier : currentWebModulesIdentifiersList){
          // An empty part matches every identifier.
          if(currentWebModuleIdentifier.indexOf(webModuleIdentifierPart) != -1)
              returnedWebModulesIdentifiersList.add(currentWebModuleIdentifier);
      }

      return returnedWebModulesIdentifiersList;

  }

}
