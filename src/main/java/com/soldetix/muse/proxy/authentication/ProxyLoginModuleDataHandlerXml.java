package com.soldetix.muse.proxy.authentication;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;

/**
 * Base for XML-backed handlers; it takes its file path from the CONFIGURATION_FILE handler
 * parameter.
 */
public abstract class ProxyLoginModuleDataHandlerXml extends ProxyLoginModuleDataHandler {

  /**
   * <p>The user group node constant</p>
   */
  public static final String USER_GROUP_NODE = "USER_GROUP";

  /**
   * <p>The authentication identifier node constant</p>
   */
  public static final String IDENTIFIER_NODE = "AUTHENTICATION_IDENTIFIER";

  /**
   * <p>LogUserID text constant defined in accessData node</p>
   */
  public static final String LOG_USER_ID_NODE = "LOG_USER_ID";
  
  /**
   * <p>String which is placed inside of request attribute 'logUserID'. On which 
   * order it will be placed depends on this node value.</p>
   */
  public static final String LOG_USER_ID_MODE_NODE = "LOG_USER_ID_MODE";
  
  /**
   * <p>The proxy configuration file</p>
   */
  private String configurationFilePath = null;

  public ProxyLoginModuleDataHandlerXml(String authenticationIdentifier, AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData) {

    super(authenticationIdentifier, authenticationModuleHandlerParametersData);

    // get the configuration file path

    this.setConfigurationFilePath((String)authenticationModuleHandlerParametersData.getParameterFirstValue("CONFIGURATION_FILE"));
  }

  public String getConfigurationFilePath() {

    return configurationFilePath;
  }

  public void setConfigurationFilePath(String configurationFilePath) {

    this.configurationFilePath = configurationFilePath;
  }

}
