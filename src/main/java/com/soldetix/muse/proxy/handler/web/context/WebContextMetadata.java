/*
 * Holds the per-session state for one web context: the authentications of its web modules, the
 * owning WebContextsMetadata, and the context's configuration. The configuration is transient, so
 * readObject restores it after deserialization from the first WEB request handler it finds. match
 * tests the record against a map of string filters. It first narrows to the configured web modules
 * whose identifiers contain the module filter. It then requires that at least one of those
 * modules' authentications pass each non-empty type, property and last-access filter.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
import com.soldetix.muse.proxy.handler.web.RequestHandlerWeb;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the metadata of one web context:
 * - the WebContextAuthentications instance corresponding to that web context
 * 
 */
public class WebContextMetadata implements Serializable
{
  private static final long serialVersionUID = 1L; 

  /**
   * Serialized with this record, so a deserialized record keeps its owner.
   */
  private WebContextsMetadata parentWebContextsMetadata = null;
  private String webContextIdentifier = null;
  /**
   * Not serialized; readObject fills it back in by identifier, and it may stay null.
   */
  private transient WebContextConfiguration webContextConfiguration = null;

  /**
   * Created in the constructor with a back-reference to this record, and restored by
   * defaultReadObject after deserialization.
   */
  private WebContextAuthentications webContextAuthentications = null;
  
  // restore webContextConfiguration at deserialization
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
  {
    // Must run first so webContextIdentifier is set before it is used for the lookup.
    in.defaultReadObject();

    // Only the first handler of type WEB is consulted; the loop breaks after it whether or not the
    // identifier was found.
    Vector<RequestHandler> v = MuseProxy.getRequestHandlersManager().getAvailableRequestHandlers();

    for (RequestHandler requestHandler : v)
    {
      if (RequestHandlerType.WEB.equals(requestHandler.getType()))
      {
        // Leaves the field null if the handler no longer knows this identifier.
        WebContext webContext = ((RequestHandlerWeb)requestHandler).getWebContextForID(webContextIdentifier);
        if (webContext != null)
          webContextConfiguration = webContext.getConfiguration();
        break;
      }
    }
  }  
  
  public WebContextMetadata(WebContextsMetadata parentWebContextsMetadata, String webContextIdentifier, 
                            WebContextConfiguration webContextConfiguration)
  {
    this.parentWebContextsMetadata = parentWebContextsMetadata;
    this.webContextIdentifier = webContextIdentifier;
    this.webContextConfiguration = webContextConfiguration;
    // The authentications hold a reference to this record, so they are built only after the other
    // fields are set.
    this.webContextAuthentications = new WebContextAuthentications(this);
  }
  
  public String getWebContextIdentifier()
  {
    return this.webContextIdentifier;
  }
  
  public WebContextAuthentications getWebContextAuthentications()
  {
    return this.webContextAuthentications;
  }

  /**
   * Returns the same value as getWebContextIdentifier; WebContextsMetadata.clean uses it as the
   * map key when it drops an empty record.
   */
  public String getIdentifier()
  {
    return this.webContextIdentifier;
  }  
  
  public WebContextsMetadata getParentWebContextsMetadata()
  {
    return this.parentWebContextsMetadata;
  }
  
  public WebContextConfiguration getWebContextConfiguration()
  {
    return this.webContextConfiguration;
  }
 
  /**
   * WebContextsMetadata.clean removes this record from its map when this reaches zero after clean.
   */
  public int getSize()
  {
    return this.webContextAuthentications.getSize();
  }
  
  /**
   * Cleans the authentications of this web context.
   */
  public void clean()
  {
    // Delegates entirely to the authentications; any removal of this record is left to the caller.
    this.webContextAuthentications.clean();
  }
 
  
  /**
   * Tells if this web context metadata match with the given filter parameters.
   * 
   * Returns true if there is no filter parameters.
   * 
   * @param webContextFilterParameters webContextIdentifier filter, webModuleIdentifier filter, authenticationType filter,
   * authentication property filters and last accessed time filters
   * @return true only if the web context matched
   */
  public boolean match(Map<String, String> webContextFilterParameters)
  {
    // The filter groups are checked in order, and the first group that fails returns false at
    // once.
    if ((webContextFilterParameters != null) &&
        (!webContextFilterParameters.isEmpty()))
    {
      String webContextIdentifierParameter = webContextFilterParameters.get("webContextIdentifier");
      // An absent filter becomes the empty string, which indexOf finds at 0 in every identifier,
      // so nothing is rejected on identifier.
      if (webContextIdentifierParameter == null) webContextIdentifierParameter = "";
      
      String webContextIdentifier = getWebContextIdentifier();

      // Identifiers other than the three listed names are rejected here when they do not contain
      // the filter; for example, "library" with the filter "lib" gives indexOf 0 and passes.
      if ((webContextIdentifier != null) && 
          (!"administrator".equals(webContextIdentifier)) &&
          (!"navigationManager".equals(webContextIdentifier)) &&
          (!"services".equals(webContextIdentifier)) &&
          (webContextIdentifier.indexOf(webContextIdentifierParameter) == -1)) return false;

      // Substring test: filter "lib" matches identifier "soldetix".
      if ((webContextIdentifier != null) &&
          (webContextIdentifierParameter != null) &&
          (webContextIdentifier.indexOf(webContextIdentifierParameter) == -1)) return false;

      String webModuleIdentifierParameter = webContextFilterParameters.get("webModuleIdentifier");
      // With the empty string, every configured module identifier matches, so only the later
      // filters narrow the list.
      if (webModuleIdentifierParameter == null) webModuleIdentifierParameter = "";

      List<String> webModuleIdentifiersListMatched = getWebModuleIdentifiersListMatched(webModuleIdentifierParameter);

      // No candidate modules means a non-empty filter map never matches; this includes a null
      // configuration, for example after deserialization when the handler no longer knows the
      // identifier.
      if (webModuleIdentifiersListMatched.size() == 0) return false;

      String authenticationTypeParameter = webContextFilterParameters.get("authenticationType");
      
      if ((authenticationTypeParameter != null) && 
          (authenticationTypeParameter.length() > 0))
      {
        boolean authenticationTypeMatched = false;
        
        for (String currentWebModuleIdentifier : webModuleIdentifiersListMatched)
        {
          WebContextAuthentication webContextAuthentication = this.webContextAuthentications.getAuthenticationForWebModule(currentWebModuleIdentifier);
          // Modules without an authentication are skipped, so the type filter passes only if some
          // matched module has an authentication of that type.
          if (webContextAuthentication == null) continue;

          WebContextAuthentication.AuthenticationCreationType currentAuthenticationCreationType = webContextAuthentication.getAuthenticationCreationType();
          
          // Compares against the enum constant's toString, ignoring case.
          if (authenticationTypeParameter.equalsIgnoreCase(currentAuthenticationCreationType.toString()))
          {
            authenticationTypeMatched = true;
            break;
          }
        }
        
        if (!authenticationTypeMatched) return false;
      }

      // Each name is looked up as an authentication property. A filter passes when any matched
      // module's property value contains the filter value as a substring.
      String[] parameterNames = {"jaasContextIdentifier", "jaasUserGroup", "userID"};
      
      for (int i = 0; i < parameterNames.length; i++)
      {
        String currentParameterName = parameterNames[i];
        String currentParameterValue = webContextFilterParameters.get(currentParameterName);
        
        if ((currentParameterValue != null) &&
            (currentParameterValue.length() > 0))
        {
          boolean parameterMatched = false;

          for (String currentWebModuleIdentifier : webModuleIdentifiersListMatched)
          {
            WebContextAuthentication webContextAuthentication = this.webContextAuthentications.getAuthenticationForWebModule(currentWebModuleIdentifier);
            if (webContextAuthentication == null) continue;

            AuthenticationResult authenticationResult = webContextAuthentication.getAuthenticationResult();
            if (authenticationResult == null) continue;
            
            // The property value is cast to String; a missing value (null) cannot satisfy the
            // filter.
            String currentAuthenticationPropertyValue = (String)authenticationResult.getAuthenticationProperty(currentParameterName);

            if ((currentAuthenticationPropertyValue != null) &&
                (currentAuthenticationPropertyValue.indexOf(currentParameterValue) != -1))
            {
              parameterMatched = true;
              break;
            }
          }
          
          if (!parameterMatched) return false;
        }
      }

      String webModuleLastAccessedTimeFromParameter = webContextFilterParameters.get("webModuleLastAccessedTimeFrom");
      String webModuleLastAccessedTimeUntilParameter = webContextFilterParameters.get("webModuleLastAccessedTimeUntil");
      
      // The time check runs when either bound is non-empty; an empty or absent bound leaves that
      // side open.
      if (((webModuleLastAccessedTimeFromParameter != null) &&
           (webModuleLastAccessedTimeFromParameter.length() > 0)) ||
          ((webModuleLastAccessedTimeUntilParameter != null) &&
           (webModuleLastAccessedTimeUntilParameter.length() > 0)))
      {
        boolean webModuleLastAccessedTimeMatched = false;
        
        for (String currentWebModuleIdentifier : webModuleIdentifiersListMatched)
        {
          WebContextAuthentication webContextAuthentication = this.webContextAuthentications.getAuthenticationForWebModule(currentWebModuleIdentifier);
          if (webContextAuthentication == null) continue;

          // in ISO-8601 format
          String currentLastAccessTime = MuseProxyServerUtils.formatDateToISO8601(new Date(webContextAuthentication.getLastAccessedTime()));
          
          if (currentLastAccessTime != null)
          {
            // Both bounds are inclusive: a time equal to the from or until string passes.
            // Comparison is lexicographic and ignores case.
            if (((webModuleLastAccessedTimeFromParameter == null) ||
                 (webModuleLastAccessedTimeFromParameter.length() <= 0) ||
                 (currentLastAccessTime.compareToIgnoreCase(webModuleLastAccessedTimeFromParameter) >= 0)) &&
                ((webModuleLastAccessedTimeUntilParameter == null) ||
                 (webModuleLastAccessedTimeUntilParameter.length() <= 0) ||
                 (currentLastAccessTime.compareToIgnoreCase(webModuleLastAccessedTimeUntilParameter) <= 0)))
            {
              webModuleLastAccessedTimeMatched = true;
              break;
            }
          }
        }
        
        if (!webModuleLastAccessedTimeMatched) return false;
      }
    }
    
    return true;
  }

  /**
   * Get the web module identifiers matched
   * 
   * @param webModuleIdentifierPart the text that the web module identifiers must contain
   * @return the identifiers of the web modules containing the given text
   */
  private List<String> getWebModuleIdentifiersListMatched(String webModuleIdentifierPart)
  {
    List<String> returnedWebModulesIdentifiersList = new ArrayList<String>();
    
    WebContextConfiguration currentWebContextConfiguration = getWebContextConfiguration();
    // Each missing level of the configuration yields an empty list, which makes match return
    // false.
    if (currentWebContextConfiguration == null) return returnedWebModulesIdentifiersList;

    WebModules currentWebModules = currentWebContextConfiguration.getWebModules();
    if (currentWebModules == null) return returnedWebModulesIdentifiersList;

    Map<String, WebModule> currentWebModulesMap = currentWebModules.getWebModulesMap();
    if (currentWebModulesMap == null) return returnedWebModulesIdentifiersList;

    List<String> currentWebModulesIdentifiersList = new ArrayList<String>();

    // Keys are copied while holding the map's own monitor, and filtering happens afterwards
    // outside the lock. This keeps the critical section short and avoids iterating the live key
    // set.
    synchronized (currentWebModulesMap)
    {
      for (String currentWebModuleIdentifier : currentWebModulesMap.keySet())
      {
        currentWebModulesIdentifiersList.add(currentWebModuleIdentifier);
      }
    }    

    for (String currentWebModuleIdentifier : currentWebModulesIdentifiersList)
    {
      // Plain substring test; the empty part matches every key.
      if (currentWebModuleIdentifier.indexOf(webModuleIdentifierPart) != -1)
      {
        returnedWebModulesIdentifiersList.add(currentWebModuleIdentifier);
      }
    }
    
    return returnedWebModulesIdentifiersList;
  }
}
