package com.soldetix.muse.proxy.authentication;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * ProxyLoginModuleUserGroupData is a class which encapsulates the specific data entries of an authentication group.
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
public class ProxyLoginModuleUserGroupData {
  
    /**
     * The specific identifier of this data entry.
     */
    private String userGroupIdentifier = null;
    
    /**
     * The specific data of this data entry.
     */
    private List<ProxyLoginModuleData> proxyLoginModuleDataList = null;
    
    /**
     * Constructs a ProxyLoginModuleUserGroupData instance.
     */
    public ProxyLoginModuleUserGroupData(){

        // Starts with an empty list, so callers can add entries without a null check. The
        // identifier stays null until set.
        setProxyLoginModuleDataList(new ArrayList<ProxyLoginModuleData>());
    }
    
    /**
     * Returns the list with the data entries.
     * 
     * @return the list with the data entries.
     */
    public List<ProxyLoginModuleData> getProxyLoginModuleDataList(){

        // Returns the live list, not a copy, so changes made through it are seen by this object.
        return proxyLoginModuleDataList;
    }

    /**
     * Sets the list with the data entries to the specified proxyLoginModuleDataList.
     * 
     * @param proxyLoginModuleDataList the data list to set.
     */
    public void setProxyLoginModuleDataList(List<ProxyLoginModuleData> proxyLoginModuleDataList){

        // Replaces the list. Passing null makes getProxyLoginModuleDataList return null.
        this.proxyLoginModuleDataList = proxyLoginModuleDataList;
    }

    /**
     * Returns this data entry identifier.
     * 
     * @return this data entry identifier.
     */
    public String getUserGroupIdentifier() {
        
        // Is null until setUserGroupIdentifier is called, since the constructor leaves it unset.
        return userGroupIdentifier;
    }

    /**
     * Sets this data entry identifier.
     *
     * @param  userGroupIdentifier the data entry identifier to set.
     */
    public void setUserGroupIdentifier(String userGroupIdentifier) {
        
        this.userGroupIdentifier = userGroupIdentifier;
    } 
}
