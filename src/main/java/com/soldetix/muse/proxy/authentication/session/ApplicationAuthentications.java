/*
 * Serializable map of GroupAuthentication entries keyed by their authentication group id, with
 * lookup, listing, removal and add.
 */
package com.soldetix.muse.proxy.authentication.session;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApplicationAuthentications implements Serializable{

    private static final long serialVersionUID = 1L;

    private Map<String, GroupAuthentication> groupAuthentications = null;


    /**
     * Constructor
     */
    public ApplicationAuthentications() {
        // LinkedHashMap keeps the order in which group ids were first added, and re-adding an id
        // replaces the value but keeps its position.
        groupAuthentications = new LinkedHashMap<String, GroupAuthentication>();
    }


    /**
     * Returns GroupAuthentication
     *
     * @param authenticationGroupIndentifier String
     * @return GroupAuthentication
     */
    public GroupAuthentication getGroupAuthentication(String authenticationGroupIndentifier) {
        return groupAuthentications.get(authenticationGroupIndentifier);
    }


    /**
     * Returns groupAuthentications
     *
     * @return Map<String, GroupAuthentication>
     */
    public Map<String, GroupAuthentication> getGroupAuthentications() {
        // This returns the live map, so changes made through it change this object.
        return groupAuthentications;
    }


    /**
     * Removes GroupAuthentication
     *
     * @param groupID String
     * @return GroupAuthentication
     */
    public GroupAuthentication removeGroupAuthentication(String groupID) {
        return groupAuthentications.remove(groupID);
    }


    /**
     * Adds GroupAuthentication
     *
     * @param groupAuthentication GroupAuthentication
     */
    public void addGroupAuthentication(GroupAuthentication groupAuthentication) {
        // The key is read from the entry at this moment, so an entry with an id already present
        // replaces the older entry.
        groupAuthentications.put(groupAuthentication.getAuthenticationGroupID(), groupAuthentication);
    }
}
