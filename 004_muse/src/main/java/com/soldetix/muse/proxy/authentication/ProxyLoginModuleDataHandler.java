package com.soldetix.muse.proxy.authentication;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;
import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;

import org.w3c.dom.Element;

/**
 * <p>
 * ProxyLoginModuleDataHandler is a class which represents the general interface for accessing all authentication
 * group XML data used by the specified authentication login module.
 * </p>
 * <p>
 * E.g.: 
 * </p>
 * <pre>
 * &lt;AUTHENTICATION_GROUP&gt;
 *     &lt;USER_GROUP&gt;
 *         &lt;AUTHENTICATION_IDENTIFIER&gt;EXAMPLE_USER_GROUP_NAME&lt;/AUTHENTICATION_IDENTIFIER&gt;
 *         &lt;DATA&gt;TITLE_DATA_1&lt;/DATA&gt;
 *         &lt;DATA&gt;TITLE_DATA_2&lt;/DATA&gt;
 *         &lt;DATA&gt;TITLE_DATA_3&lt;/DATA&gt;
 *         &lt;DATA&gt;TITLE_DATA_4&lt;/DATA&gt;
 *         &lt;DATA&gt;...&lt;/DATA&gt;
 *     &lt;/USER_GROUP&gt;
 *     &lt;!-- Handler used by the authentication group --&gt;
 *     &lt;HANDLER className="com.soldetix.muse.proxy.authentication.modules.xml.XmlUsernamePasswordDataHandler"&gt;
 *         &lt;PARAMETERS&gt;
 *             &lt;PARAMETER name="CONFIGURATION_FILE"&gt;/etc/muse/web/configuration/someFile.xml&lt;/PARAMETER&gt;
 *         &lt;/PARAMETERS&gt;
 *     &lt;/HANDLER&gt;
 *     &lt;!-- The authentication group login module entries --&gt;
 *     ...
 * &lt;/AUTHENTICATION_GROUP&gt;
 * </pre>
 * 
 *
 */
public abstract class ProxyLoginModuleDataHandler extends DataHandler{
    
    /**
     * The list with all the authentication data entries of this specific group.
     */
    private ProxyLoginModuleUserGroupsData proxyLoginModuleUserGroupsData = null;
    
    /**
     * The authentication module identifier having set this data handler.
     */
    private String authenticationIdentifier = null;
    
    /**
     * The authentication module handler parameters data.
     */
    private AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData = null;
  
    /**
     * Constructs a ProxyLoginModuleDataHandler instance with the specified
     * authentication module identifier and handler parameters data.
     *
     * @param authenticationIdentifier the authentication module identifier having set this data handler.
     * @param authenticationModuleHandlerParametersData the authentication module handler parameters data.
     */
    public ProxyLoginModuleDataHandler(String authenticationIdentifier, AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData){
       
        // Calls overridable setters from the constructor. A subclass override runs before the
        // subclass's own fields are set.
        setAuthenticationIdentifier(authenticationIdentifier);
        setAuthenticationModuleHandlerParametersData(authenticationModuleHandlerParametersData);
    }
    
    /**
     * <p>
     * Filters the data of the existing authentication groups based upon the specific request parameters.
     * E.g. it may check a client IP address against a specific IP range.
     * This will be called in order to initialized this data handler with request specific data.
     * </p>
     * 
     * @throws Exception in case of any filtering failure.
     */
    public abstract void filter() throws Exception;
    
    /**
     * Returns the data entries parsed from the XML configuration.
     * 
     * @return the data entries parsed from the XML configuration.
     */
    public ProxyLoginModuleUserGroupsData getProxyLoginModuleUserGroupsData(){
    
        // May be null until a subclass or loader sets it.
        return proxyLoginModuleUserGroupsData;
    }
    
    /**
     * Sets the specified proxy module data list.
     * 
     * @param proxyLoginModuleUserGroupsData the proxy module data list to be set.
     */
    public void setProxyLoginModuleUserGroupsData(ProxyLoginModuleUserGroupsData proxyLoginModuleUserGroupsData){
      
        this.proxyLoginModuleUserGroupsData = proxyLoginModuleUserGroupsData;
    }
    
    /**
     * Gets the authentication module identifier.
     * 
     * @return the authentication module identifier.
     */
    public String getAuthenticationIdentifier() {
    
        return authenticationIdentifier;
    }
    
    /**
     * Sets the authentication module identifier.
     * 
     * @param authenticationIdentifier the authentication module identifier to be set.
     */
    public void setAuthenticationIdentifier(String authenticationIdentifier) {
    
        this.authenticationIdentifier = authenticationIdentifier;
    }
    
    /**
     * Returns the authentication module handler parameters data.
     * 
     * @return the authentication module handler parameters data.
     */
    public AuthenticationModuleHandlerParametersData getAuthenticationModuleHandlerParametersData() {
    
        return authenticationModuleHandlerParametersData;
    }
    
    /**
     * Sets the authentication module handler parameters data.
     * 
     * @param authenticationModuleHandlerParametersData the authentication module handler parameters data to be set.
     */
    public void setAuthenticationModuleHandlerParametersData(AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData) {
    
        this.authenticationModuleHandlerParametersData = authenticationModuleHandlerParametersData;
    }
    
    /**
     * Saves all the structured authentication groups data parsed from XML.
     * 
     * @return an XML element having the structured authentication groups data to be save into the source XML file.
     * @throws Exception if anything goes wrong.
     */
    public abstract Element saveToXml() throws Exception;
}
