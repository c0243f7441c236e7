/*
 * Holds the per-user statistics that ICEStatMonitor.report accumulates: a user ID, exposed as the
 * application name, and a table of SourceData keyed by source name. Instances are built from a
 * user ID, or rebuilt from a session CompositeData through from, which lets SessionCompositeData
 * validate it and read back the name and source table.
 */
package com.soldetix.ice.util.monitoring;

import java.util.Hashtable;

import javax.management.openmbean.CompositeData;

public class SessionData {
    /**
     * Stays "N/A" only when the no-argument constructor is used.
     */
    String userID = "N/A";
    Hashtable<String,SourceData> searchedSources = null;
    
    /**
     * Leaves searchedSources null, so getSourceData, clear and size need one of the other
     * constructors.
     */
    public SessionData() {
      
    }
    
    public SessionData(String userID) {
        this.userID = userID;
        searchedSources = new Hashtable<String,SourceData>();
    }
    private SessionData(CompositeData cd) {
        final SessionCompositeData scd = SessionCompositeData.validateCompositeData(cd);
        // The userID comes back from the composite's applicationName item, since that is where
        // toCompositeData stores it.
        this.userID = scd.getApplicationName(cd);
        this.searchedSources = scd.getSearchedSearches(cd);
    }
    
    public String getApplicationName() {
        return userID;
    }
    
    public Hashtable<String,SourceData> getSearchedSources() {
        return searchedSources;
    }
    
    // Returns the entry for the source, creating it on first use.
    SourceData getSourceData(String sourceName) {
        SourceData sdInternal = searchedSources.get(sourceName);
        if (sdInternal == null) {
            sdInternal = new SourceData(sourceName);
            searchedSources.put(sourceName,sdInternal);
        }
        return sdInternal;
        
    }
    
    /**
     * Returns null for null input; other CompositeData goes through the private constructor, which
     * rejects anything not of the session composite type.
     */
    public static SessionData from(CompositeData cd) {
        if (cd == null) return null;
        if (cd instanceof SessionCompositeData) {
            return (((SessionCompositeData) cd).getSessionData());
        } else
            return new SessionData(cd);
    }
    
    public void clear()
    {
        searchedSources.clear();
    }
    
    public int size()
    {
        return searchedSources.size();
    }

}
