/*
 * Converts SessionData to and from JMX open data: a composite of the user's name and a nested
 * table of per-source rows built through SourceCompositeData. toCompositeData wraps a SessionData
 * and builds the composite against one lazily created, shared CompositeType. validateCompositeData
 * and the reading getters go the other way and are used by SessionData's CompositeData
 * constructor. The shared type must be obtained through getSessionDataCompositeType before its
 * static field is read.
 */
package com.soldetix.ice.util.monitoring;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;

public class SessionCompositeData {
   
    /**
     * APPLICATION_NAME is also the index of the session table built in
     * ICEStatMonitor.getSessionData.
     */
    final static String APPLICATION_NAME = "applicationName";  
    final static String SOURCE_DATA = "searchedSources";
    
    /**
     * Item values in getCompositeData are given in this same order.
     */
    final static String[] sessionDataItemNames = {APPLICATION_NAME,SOURCE_DATA};

    static String[] getSessionDataItemNames() {
        return sessionDataItemNames;
    }
    
    private SessionData sessionData = null;
    private static CompositeType sessionDataCompositeType = null;

    /**
     * Builds the shared type once under the class lock. An OpenDataException is swallowed, null is
     * returned and the next call tries again. The item names double as descriptions, and the
     * second item's type is the source table type, so the nested table from getSourceTabData must
     * use that same type.
     */
    static synchronized CompositeType getSessionDataCompositeType() {
            if (sessionDataCompositeType == null) {
                try {
                    sessionDataCompositeType = new CompositeType("com.soldetix.ice.SessionDataCompositeType",
                            "CompositeType for ICE Session",
                            getSessionDataItemNames(),getSessionDataItemNames(),
                            new OpenType[] {SimpleType.STRING,
                                    SourceCompositeData.getSourceDataTabularType()});
                } catch (OpenDataException e) {}
            }
            return sessionDataCompositeType;
    }
    
    private SessionCompositeData(SessionData sessionData) {
        this.sessionData = sessionData;
    }
    
    /**
     * Turns this session's searched sources into a table of the shared source type. A failure is
     * printed, and the rows added so far are returned, or null if the table itself could not be
     * created.
     */
    TabularData getSourceTabData()
    {
        TabularDataSupport tabSup=null;
        try{
            tabSup=new TabularDataSupport(SourceCompositeData.getSourceDataTabularType());
            Enumeration<String> rtKeys=sessionData.getSearchedSources().keys();
            while(rtKeys.hasMoreElements())
            {
                String source=rtKeys.nextElement();
                tabSup.put(SourceCompositeData.toCompositeData(
                        sessionData.getSearchedSources().get(source)));
            }

        }
        catch(Throwable t){
            System.out.println(t.getMessage());
            t.printStackTrace();
        }
        return tabSup;
    }  
    
    public SessionData getSessionData() {
        return sessionData;
    }
    
    protected CompositeData getCompositeData() {

        // Called for its side effect: the static field read below is set only once this getter has
        // run.
        SessionCompositeData.getSessionDataCompositeType();
        
        final Object[] sourceDataItemValues = {sessionData.getApplicationName(),
                 getSourceTabData()};

        try {
            return new CompositeDataSupport(sessionDataCompositeType,
                    sessionDataItemNames,
                    sourceDataItemValues);
        } catch (OpenDataException e) {
            e.printStackTrace();
            // OpenDataException is rethrown as an unchecked Error, so callers need no throws
            // clause; ICEStatMonitor.getSessionData catches it as a Throwable.
            throw new Error(e.getMessage());
        }

    }
   
    /**
     * Reads the name from cd rather than from the wrapped SessionData, so it works on the instance
     * validateCompositeData returns.
     */
    public String getApplicationName(CompositeData cd) {
            return (String) cd.get(APPLICATION_NAME);
    }
    
    /**
     * The sources are read back from the nested table, one SourceData per row, keyed by source
     * name.
     */
    public Hashtable<String,SourceData> getSearchedSearches(CompositeData cd) {
        Hashtable<String,SourceData> sources = new Hashtable<String,SourceData>();
        // A later row with the same source name replaces an earlier one in the returned table.
        for (Object row : ((TabularData) cd.get(SOURCE_DATA)).values()) {
            SourceData source = SourceData.from((CompositeData) row);
            sources.put(source.getSourceName(), source);
        }
        return sources;
    }
    
    /**
     * Accepts any CompositeData whose type matches the session composite type. The returned
     * instance holds no SessionData; its getters read the values straight from cd.
     */
    public static SessionCompositeData validateCompositeData(CompositeData cd) {
        if (cd == null) {
            throw new NullPointerException("Null CompositeData");
        }
        // isValue compares cd's type with the shared session type, so a composite built from any
        // other type is rejected.
        if (!getSessionDataCompositeType().isValue(cd)) {
            throw new IllegalArgumentException("Can only handle Session Data.");
        }
        
        
        return new SessionCompositeData(null);
    }
    
    /**
     * sessionData must be non-null, since getCompositeData reads its name directly.
     */
    public static CompositeData toCompositeData(SessionData sessionData) {
        SessionCompositeData scd = new SessionCompositeData(sessionData);
        return scd.getCompositeData();
    }
   
 }
