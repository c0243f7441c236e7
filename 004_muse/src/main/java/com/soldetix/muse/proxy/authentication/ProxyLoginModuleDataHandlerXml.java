package com.soldetix.muse.proxy.authentication;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;

/**
 * <p>
 * The abstract XML handler class used for accessing the data of the below used authentication groups.
 * </p>
 * <p>
 * E.g.: 
 * </p>
 * <pre>
 * &lt;!-- The authentication group used as an example here --&gt;
 * &lt;AUTHENTICATION_GROUP&gt;
 *     &lt;USER_GROUP&gt;
 *         &lt;AUTHENTICATION_IDENTIFIER&gt;EXAMPLE_DATA_HANDLER_XML_ID&lt;/AUTHENTICATION_IDENTIFIER&gt;
 *         &lt;DATA&gt;
 *         	       &lt;username&gt;somePredefinedCredential&lt;/username&gt;
 *             &lt;password&gt;somePredefinedCredential&lt;/password&gt;
 *         &lt;/DATA&gt;
 *         &lt;DATA&gt;
 *         	       &lt;username&gt;somePredefinedCredential&lt;/username&gt;
 *             &lt;password&gt;somePredefinedCredential&lt;/password&gt;
 *         &lt;/DATA&gt;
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
public abstract class ProxyLoginModuleDataHandlerXml extends ProxyLoginModuleDataHandler {
    
    /**
     * The "USER_GROUP" node name which identifies the wrapper 
     * node containing all the authenticated clients data.
     */
    public final static String USER_GROUP_NODE = "USER_GROUP";
    
    /**
     * The "IDENTIFIER" node name specific for each "USER_GROUP" node entry.
     */
    public final static String IDENTIFIER_NODE = "AUTHENTICATION_IDENTIFIER";    
    
    /**
     * The path to the XML configuration file.
     */
    private String configurationFilePath = null;  
    
    /**
     * Constructs an XML ProxyLoginModuleDataHandler instance initialized 
     * with the XML file path and data.
     *
     * @param authenticationIdentifier the specified authentication module identifier handling this data.
     * @param authenticationModuleHandlerParametersData the specified parameters data assign to the handler used by this authentication module.
     */    
    public ProxyLoginModuleDataHandlerXml(String authenticationIdentifier, AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData) {
        
        super(authenticationIdentifier, authenticationModuleHandlerParametersData);
            
        // The parameters object must not be null, or this throws NullPointerException. The path is
        // the first CONFIGURATION_FILE value. The cast throws if that value is not a String, and
        // the path is null when the parameter is absent.
        setConfigurationFilePath((String)authenticationModuleHandlerParametersData.getParameterFirstValue("CONFIGURATION_FILE"));
    }
    
    /**
     * Gets the configuration file path.
     * 
     * @return the configuration file path.
     */
    public String getConfigurationFilePath() {

        // May be null when no CONFIGURATION_FILE parameter was given. Callers must check before
        // opening the file.
        return configurationFilePath;
    }
    
    /**
     * Sets the configuration file path.
     * 
     * @param configurationFilePath the configuration file path to be set.
     */
    public void setConfigurationFilePath(String configurationFilePath) {

        this.configurationFilePath = configurationFilePath;
    }
}
