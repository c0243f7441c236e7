package com.soldetix.muse.proxy.authentication;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;

import org.w3c.dom.Element;

/**
 * Base for login module data handlers; subclasses filter configuration into group data and write
 * it back as XML.
 */
public abstract class ProxyLoginModuleDataHandler extends DataHandler {

  /**
   * <p>The groups data from groups configuration file</p>
   */
  private ProxyLoginModuleUserGroupsData proxyLoginModuleUserGroupsData = null;

  /**
   * <p>The authentication identifier</p>
   */
  private String authenticationIdentifier = null;

  /**
   * <p>The handler parameters</p>
   */  
  private AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData = null;

  /**
   * <p>The web context of current application</p>
   */
  protected WebContext parentWebContext = null;


  /**
   * <p>The constructor of the abstract class ProxyLoginModuleDataHandler</p>
   * 
   * @param authenticationIdentifier the authentication data identifier
   * @param authenticationModuleHandlerParametersData the Data Handler parameters  
   */
  public ProxyLoginModuleDataHandler(String authenticationIdentifier, AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData) {

    // Goes through the setters, so subclasses that override them take part during construction.
    this.setAuthenticationIdentifier(authenticationIdentifier);

    this.setAuthenticationModuleHandlerParametersData(authenticationModuleHandlerParametersData);
  }


  /**
   * <p>Filter the configuration data to group data</p>
   * 
   * @exception Exception
   */
  public abstract void filter() throws Exception;

  /**
   * Null until a subclass or caller sets it, usually in filter.
   */
  public ProxyLoginModuleUserGroupsData getProxyLoginModuleUserGroupsData() {

    return proxyLoginModuleUserGroupsData;
  }

  public void setProxyLoginModuleUserGroupsData(ProxyLoginModuleUserGroupsData proxyLoginModuleUserGroupsData) {

    this.proxyLoginModuleUserGroupsData = proxyLoginModuleUserGroupsData;
  }

  public String getAuthenticationIdentifier() {

    return authenticationIdentifier;
  }

  public void setAuthenticationIdentifier(String authenticationIdentifier) {

    this.authenticationIdentifier = authenticationIdentifier;
  }

  public AuthenticationModuleHandlerParametersData getAuthenticationModuleHandlerParametersData() {

    return authenticationModuleHandlerParametersData;
  }

  public void setAuthenticationModuleHandlerParametersData(AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData) {

    this.authenticationModuleHandlerParametersData = authenticationModuleHandlerParametersData;
  }

  /**
   * <p>This method is used to save the changed Data to the XML file</p>
   * 
   * @exception Exception
   */
  public abstract Element saveToXml() throws Exception;

  public WebContext getParentWebContext() {

    return parentWebContext;
  }

  public void setParentWebContext(WebContext parentWebContext) {

    this.parentWebContext = parentWebContext;
  }

}
