package com.soldetix.muse.proxy.authentication;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * ProxyLoginModuleUserGroupsData is a class which encapsulates the user authentication groups data.
 * </p>
 * <p>
 * E.g.: 
 * </p>
 * <pre>
 * &lt;AUTHENTICATION_GROUP&gt;
 *     &lt;USER_GROUP&gt;
 *         &lt;AUTHENTICATION_IDENTIFIER&gt;EXAMPLE_USER_GROUP_NAME&lt;/AUTHENTICATION_IDENTIFIER&gt;
 *         ...
 *     &lt;/USER_GROUP&gt;
 *     &lt;USER_GROUP&gt;
 *         &lt;AUTHENTICATION_IDENTIFIER&gt;EXAMPLE_USER_GROUP_NAME&lt;/AUTHENTICATION_IDENTIFIER&gt;
 *         ...
 *     &lt;/USER_GROUP&gt;
 *     &lt;!-- Handler used by the authentication group --&gt;
 *     &lt;HANDLER className="com.soldetix.muse.proxy.authentication.modules.xml.XmlUsernamePasswordDataHandler"&gt;
 *         &lt;PARAMETERS&gt;
 *             ...
 *         &lt;/PARAMETERS&gt;
 *     &lt;/HANDLER&gt;
 *     &lt;!-- The authentication group login module entries --&gt;
 *     &lt;AUTHENTICATION_MODULE id="01"&gt;
 *         ...
 *     &lt;/AUTHENTICATION_MODULE&gt;
 *     &lt;AUTHENTICATION_MODULE id="02"&gt;
 *         ...
 *     &lt;/AUTHENTICATION_MODULE&gt;
 *     &lt;AUTHENTICATION_MODULE id="03"&gt;
 *         ...
 *     &lt;/AUTHENTICATION_MODULE&gt;
 *     &lt;AUTHENTICATION_MODULE id="04"&gt;
 *         ...
 *     &lt;/AUTHENTICATION_MODULE&gt;
 *     &lt;AUTHENTICATION_MODULE id="..."&gt;
 *         ...
 *     &lt;/AUTHENTICATION_MODULE&gt;
 * &lt;/AUTHENTICATION_GROUP&gt;
 * </pre>
 * 
 *
 */
public class ProxyLoginModuleUserGroupsData {
  
    /**
     * The handler used for accessing the loaded data.
     */
    private ProxyLoginModuleDataHandler proxyLoginModuleDataHandler = null;
    
    /**
     * A list containing the parsed data entries of type ProxyLoginModuleUserGroupData.
     */
    private List<ProxyLoginModuleUserGroupData> userGroupList = null;
    
    /**
     * Constructs a ProxyLoginModuleUserGroupsData instance with an empty user group list.
     */
    public ProxyLoginModuleUserGroupsData(){

        // Starts with an empty list, so getUserGroupList is never null unless a setter passes
        // null. The handler stays null until set.
        setUserGroupList(new ArrayList<ProxyLoginModuleUserGroupData>());
    }
    
    /**
     * Returns the list with all the parsed data entries.
     * 
     * @return the list with all the parsed data entries.
     */
    public List<ProxyLoginModuleUserGroupData> getUserGroupList(){
    
        // Returns the live list. Entries are kept in insertion order and duplicates are allowed.
        return userGroupList;
    }

    /**
     * Sets the list with the data entries to the specified userGroupList.
     * 
     * @param userGroupList the data list to set.
     */
    public void setUserGroupList(List<ProxyLoginModuleUserGroupData> userGroupList){
    
        // Replaces the list as given. A later change by the caller shows here, and passing null
        // makes the getter return null.
        this.userGroupList = userGroupList;
    }

    /**
     * Returns the data handler used for accessing the loaded data.
     * 
     * @return the data handler used for accessing the loaded data.
     */
    public ProxyLoginModuleDataHandler getProxyLoginModuleDataHandler(){
    
        return proxyLoginModuleDataHandler;
    }

    /**
     * Sets the data handler used for accessing the loaded data to the specified proxyLoginModuleDataHandler.
     * 
     * @param proxyLoginModuleDataHandler the data handler to set.
     */
    public void setProxyLoginModuleDataHandler(ProxyLoginModuleDataHandler proxyLoginModuleDataHandler){
    
        // Only stores the reference back to the handler. Nothing keeps it in step with the
        // handler's own copy of this object.
        this.proxyLoginModuleDataHandler = proxyLoginModuleDataHandler;
    }   
}
