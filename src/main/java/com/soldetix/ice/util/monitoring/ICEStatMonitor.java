/*
 * Collects runtime statistics in static state and exposes them through the monitoring MBean
 * interface. Callers feed it through the static add methods or through report, which takes a table
 * of keyed Long values and updates global counters, per-source totals and per-user SessionData
 * records holding per-source SourceData. The instance getters only read that static state, so
 * every instance sees the same figures. getSourceData and getSessionData turn the per-source and
 * per-user maps into open-data tables via SourceCompositeData and SessionCompositeData, while the
 * cache methods delegate to CacheCleanUpThread and ICEXslUtil.
 */
package com.soldetix.ice.util.monitoring;

import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.cache.CacheCleanUpThread;
import com.soldetix.ice.util.mbeans.ICEStatMonitorMBean;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

public class ICEStatMonitor implements ICEStatMonitorMBean {
    /**
     * All counters are static, so every instance and every static adder share one set of totals;
     * no method in this class resets them.
     */
    private static AtomicLong bytesIn =          new AtomicLong(0);
    private static AtomicLong bytesOut =         new AtomicLong(0);
    private static AtomicLong sentMails =        new AtomicLong(0);
    private static AtomicLong successfulLogons =  new AtomicLong(0);
    private static AtomicLong failedLogons =          new AtomicLong(0);
    private static AtomicLong successfulSignons =        new AtomicLong(0);
    private static AtomicLong failedSignons =  new AtomicLong(0);
    private static AtomicLong successfulLogoffs =  new AtomicLong(0);
    private static AtomicLong searchesNumber =    new AtomicLong(0);
    /**
     * Counts sources searched over all searches; getSearchedSources returns it and
     * getSourcesPerSearch divides it by searchesNumber.
     */
    private static AtomicLong sourcesNumber =     new AtomicLong(0);
    
    /**
     * Per-source running totals keyed by source name, fed by report's "-N" keys (search counts)
     * and "-T" keys (summed response times); they parallel the searches and responseTime fields in
     * sourceData but are read only by the per-source getters below.
     */
    private static Hashtable<String,Long> searchesPerSource =     new Hashtable<String,Long>();
    private static Hashtable<String,Long> responseTimePerSource =     new Hashtable<String,Long>();
    
    private static AtomicLong refusedSessions =     new AtomicLong(0);
    
    /**
     * sourceData holds one SourceData per source name over all users; sessionData holds one
     * SessionData per userID, each with its own per-source SourceData. Both gain entries only
     * inside report.
     */
    private static Hashtable<String,SourceData> sourceData = new Hashtable<String,SourceData>();
    private static Hashtable<String,SessionData> sessionData = new Hashtable<String,SessionData>();

  
    public long getBytesIn() {
        return bytesIn.get();
    }

    public long getBytesOut() {
        return bytesOut.get();
    }

    /**
     * The argument is a delta added to the running total, not a new value.
     */
    public static void addBytesIn(long bytesIn) {
        ICEStatMonitor.bytesIn.addAndGet(bytesIn);
    }
    
    public static void addBytesOut(long bytesOut) {
        ICEStatMonitor.bytesOut.addAndGet(bytesOut);
    }   
    
 
    /**
     * Adds exactly one; report adds its "sentMails" value in a single step instead.
     */
    public static void addSentMail() {
        sentMails.incrementAndGet();
    }

    public long getSentMails() {
        return sentMails.get();
    }


    
    
    public long getSuccessfulLogons() {
        return successfulLogons.get();
    }

    public static void addSuccessfulLogons(long successfulLogons) {
        ICEStatMonitor.successfulLogons.addAndGet(successfulLogons);
    }   
    
    
    public long getFailedLogons() {
        return failedLogons.get();
    }

    public static void addFailedLogons(long failedLogons) {
        ICEStatMonitor.failedLogons.addAndGet(failedLogons);
    }       
    
    
    public long getSuccessfulSignons() {
        return successfulSignons.get();
    }

    public static void addSuccessfulSignons(long successfulSignons) {
        ICEStatMonitor.successfulSignons.addAndGet(successfulSignons);
    }   
    
    
    public long getFailedSignons() {
        return failedSignons.get();
    }

    public static void addFailedSignons(long failedSignons) {
        ICEStatMonitor.failedSignons.addAndGet(failedSignons);
    }  
    
    
    public long getSuccessfulLogoffs() {
        return successfulLogoffs.get();
    }

    public static void addSuccessfulLogoffs(long successfulLogoffs) {
        ICEStatMonitor.successfulLogoffs.addAndGet(successfulLogoffs);
    }       
    
    
    
    public long getSearchesNumber() {
        return searchesNumber.get();
    }

    public static void addSearchesNumber(long searchesNumber) {
        ICEStatMonitor.searchesNumber.addAndGet(searchesNumber);
    }   
    
    
    public long getSearchedSources() {
        return sourcesNumber.get();
    }

    /**
     * Returns -1 as a marker while no search has been recorded, which also avoids dividing by
     * zero; otherwise 10 sources over 4 searches gives 2.5.
     */
    public double getSourcesPerSearch() {
        double sources = -1;
        
        if (searchesNumber.get() != 0) {
           sources =  1.0 * sourcesNumber.get() / searchesNumber.get();
        }
        
        return sources;
    }

    public static void addSourcesNumber(long sourcesNumber) {
        ICEStatMonitor.sourcesNumber.addAndGet(sourcesNumber);
    } 
    
    /**
     * A source with no entry starts from 0: a first call with 3 stores 3, and a second call with 2
     * stores 5.
     */
    public static void incrementSearchPerSource(String sourceName, long number) {
        long previous = 0;
        if (searchesPerSource.get(sourceName) != null) {
            previous = searchesPerSource.get(sourceName);
        }
        searchesPerSource.put(sourceName, previous + number);
    }
    
    /**
     * Accumulates like incrementSearchPerSource, summing response times instead of search counts.
     */
    public static void addResponseTimePerSource(String sourceName, long responseTime) {
        long previous = 0;
        if (responseTimePerSource.get(sourceName) != null) {
            previous = responseTimePerSource.get(sourceName);
        }
        responseTimePerSource.put(sourceName, previous + responseTime);
    }
    
    /**
     * Unknown sources read as 0 rather than null.
     */
    public long getSearchesPerSource(String sourceName) {
        long value = 0;
        if (searchesPerSource.get(sourceName) != null) {
            value =  searchesPerSource.get(sourceName);
        }
        return value;
    }
    
    public long getResponseTimePerSource(String sourceName) {
        long value = 0;
        if (responseTimePerSource.get(sourceName) != null) {
            value =  responseTimePerSource.get(sourceName);
        }
        return value;
    }    
    
    /**
     * Mean response time per search for one source: -1 when either total is missing or the search
     * count is 0, else 900 total over 3 searches gives 300.0. A source that has only appeared in
     * "-T" keys therefore reports -1.
     */
    public double getAverageResponseTimePerSource(String sourceName) {
        double value = -1;
        if ((responseTimePerSource.get(sourceName) != null) &&             
            (searchesPerSource.get(sourceName) != null) &&
            (searchesPerSource.get(sourceName) != 0))
        {
            value =  1.0 * responseTimePerSource.get(sourceName) / searchesPerSource.get(sourceName);
        }
        return value;
    }    

    
    public static void addRefusedSessions(long refusedSessions) {
        ICEStatMonitor.refusedSessions.addAndGet(refusedSessions);
    }
    
    public long getRefusedSessions() {
        return refusedSessions.get();
    }
    
    /**
     * Each "-N<source>" key adds its value as searches for that source; each "-T<source>" key adds
     * response time plus the report's byte counts and optional timings; both also update the
     * user's SessionData when "userID" is present. For example {"-NA":2, "-TA":350,
     * "bytesIn":1000, "bytesOut":200, "userID":"u1"} adds 2 searches and 350 response time to
     * source A both overall and for u1, and 1000/200 bytes to A, to u1's A and to the global
     * counters.
     */
    public static void report(Hashtable<String,Object> reportData) {
       try {
           Enumeration<String> reportDataKeys = reportData.keys();
           while (reportDataKeys.hasMoreElements()) {
               String key = reportDataKeys.nextElement();
               String sourceName = null;
               // The prefix is stripped to get the source name; the key's value must be a Long or
               // the cast throws.
               if (key.startsWith("-N")) {

                   sourceName = key.substring("-N".length());
                   incrementSearchPerSource( sourceName, (Long)reportData.get(key));

                   // Creates the per-source entry on first sight so the get below always finds
                   // one.
                   if (!sourceData.containsKey(sourceName)) {
                       sourceData.put(sourceName, new SourceData(sourceName));
                   }

                   SourceData sd = sourceData.get(sourceName);
                   sd.searches   += ((Long) reportData.get(key)).longValue();
                   
                   // userID must be a String; without it only the overall per-source figures
                   // change.
                   String userID = (String)reportData.get("userID");
                   if (userID != null) {
                       if (!sessionData.containsKey(userID)) {
                           sessionData.put(userID, new SessionData(userID));
                       }      
                       
                       SessionData sessData = sessionData.get(userID);
                       // getSourceData creates the session's per-source entry on first use, so
                       // this addition never meets a missing entry.
                       sessData.getSourceData(sourceName).searches += ((Long) reportData.get(key)).longValue();
                   }  
                   
               }
                
               else if (key.startsWith("-T")) {

                   sourceName = key.substring("-T".length());
                   addResponseTimePerSource(sourceName, (Long)reportData.get(key));

                   if (!sourceData.containsKey(sourceName)) {
                       sourceData.put(sourceName, new SourceData(sourceName));
                   }

                   SourceData sd = sourceData.get(sourceName);
                   sd.responseTime   += ((Long) reportData.get(key)).longValue();
                   // bytesIn and bytesOut must be present whenever a "-T" key is: a missing one
                   // unboxes null, and the NullPointerException lands in the catch below, leaving
                   // the rest of the report unapplied. With several "-T" keys in one report, these
                   // byte counts go to each of those sources, while the global totals take them
                   // once.
                   sd.bytesIn        += ((Long) reportData.get("bytesIn")).longValue();
                   sd.bytesOut       += ((Long) reportData.get("bytesOut")).longValue();
                   
                   // processingTime and timeUntilFirstRecordParsed are optional and are added only
                   // when present.
                   if (reportData.containsKey("processingTime")) {
                       sd.processingTime += ((Long) reportData.get("processingTime")).longValue();                  
                   }
                   
                   if (reportData.containsKey("timeUntilFirstRecordParsed")) {
                       sd.timeUntilFirstRecordParsed += ((Long) reportData.get("timeUntilFirstRecordParsed")).longValue();                  
                   }
                   
                   String userID = (String)reportData.get("userID");
                   if (userID != null) {
                       if (!sessionData.containsKey(userID)) {
                           sessionData.put(userID, new SessionData(userID));
                       }
                       SessionData sessData = sessionData.get(userID);
                       SourceData sessionSD = sessData.getSourceData(sourceName);
                       sessionSD.responseTime += ((Long) reportData.get(key)).longValue();
                       sessionSD.bytesIn      += ((Long) reportData.get("bytesIn")).longValue();
                       sessionSD.bytesOut     += ((Long) reportData.get("bytesOut")).longValue();
                   
                       if (reportData.containsKey("processingTime")) {
                           sessionSD.processingTime += ((Long) reportData.get("processingTime")).longValue();                  
                       }
                       
                       if (reportData.containsKey("timeUntilFirstRecordParsed")) {
                           sessionSD.timeUntilFirstRecordParsed += ((Long) reportData.get("timeUntilFirstRecordParsed")).longValue();                  
                       }
                   } 
               }
           }
           
           // Global counters are applied after the loop, once per report, however many source keys
           // it held.
           if (reportData.containsKey("bytesIn"))
               ICEStatMonitor.addBytesIn(((Long)reportData.get("bytesIn")).longValue());
           if (reportData.containsKey("bytesOut"))
               ICEStatMonitor.addBytesOut(((Long)reportData.get("bytesOut")).longValue());
           if (reportData.containsKey("sentMails"))
               ICEStatMonitor.sentMails.addAndGet(((Long)reportData.get("sentMails")).longValue());
           if (reportData.containsKey("successfulLogons"))
               ICEStatMonitor.addSuccessfulLogons(((Long)reportData.get("successfulLogons")).longValue());
           if (reportData.containsKey("failedLogons"))
               ICEStatMonitor.addFailedLogons(((Long)reportData.get("failedLogons")).longValue());
           if (reportData.containsKey("successfulSignons"))
               ICEStatMonitor.addSuccessfulSignons(((Long)reportData.get("successfulSignons")).longValue());
           if (reportData.containsKey("failedSignons"))
               ICEStatMonitor.addFailedSignons(((Long)reportData.get("failedSignons")).longValue());
           if (reportData.containsKey("successfulLogoffs"))
               ICEStatMonitor.addSuccessfulLogoffs(((Long)reportData.get("successfulLogoffs")).longValue());         

           if (reportData.containsKey("searchesNumber"))
               ICEStatMonitor.addSearchesNumber(((Long)reportData.get("searchesNumber")).longValue());
           if (reportData.containsKey("sourcesNumber"))
               ICEStatMonitor.addSourcesNumber(((Long)reportData.get("sourcesNumber")).longValue());
           if (reportData.containsKey("refusedSessions"))
               ICEStatMonitor.addRefusedSessions(((Long)reportData.get("refusedSessions")).longValue());
   
       } catch (Exception e) {
           // A failure such as a missing key or a wrong value type is printed and swallowed;
           // updates made before it stay applied, and since Hashtable key order is unspecified,
           // which sources were updated is not fixed.
           System.out.println(e.getMessage());
           e.printStackTrace();
       }
    }
    
    /**
     * Builds a fresh table on each call from the overall per-source map. If a row cannot be added,
     * the rows added so far are returned; if the table itself cannot be created, the result is
     * null.
     */
    public TabularData getSourceData() {
        TabularDataSupport tabSup = null;
        try {
            tabSup = new TabularDataSupport(SourceCompositeData.getSourceDataTabularType());
            Enumeration<String> rtKeys = sourceData.keys();
            while (rtKeys.hasMoreElements()) {
                String source = rtKeys.nextElement();
                tabSup.put(SourceCompositeData.toCompositeData(sourceData.get(source)));
            }
        } catch (Throwable t) {
            System.out.println(t.getMessage());
            t.printStackTrace();
        }
        
        return tabSup;
    }  



    /**
     * The table is indexed by applicationName, which is each SessionData's userID, so each key of
     * sessionData yields a distinct row. Unlike getSourceData, any failure returns null rather
     * than a partial table, including the Error SessionCompositeData throws when a composite
     * cannot be built.
     */
    public TabularData getSessionData() {
        TabularDataSupport tabSup = null;
        try {
            tabSup = new TabularDataSupport(new TabularType("Tabular Type",
                    "Session Tabular Data",SessionCompositeData.getSessionDataCompositeType(),
                    new String[] {SessionCompositeData.APPLICATION_NAME}));
            Enumeration<String> rtKeys = sessionData.keys();
            while (rtKeys.hasMoreElements()) {
                String userID = rtKeys.nextElement();
                CompositeData sessionComp = SessionCompositeData.toCompositeData(sessionData.get(userID));
                tabSup.put(sessionComp);
            }
            
        } catch (Throwable t) {
            System.out.println(t.getMessage());
            t.printStackTrace();
            return null;
        }
        return tabSup;
    }
    
    /**
     * The cache figures are not kept here; they are read from CacheCleanUpThread and ICEXslUtil at
     * call time, and clearStyleSheetCache delegates to ICEXslUtil.
     */
    public int getUsedCaches() {
        return CacheCleanUpThread.getUsedCaches();
    }
    public int getStyleSheetCacheSize() {
        return ICEXslUtil.getCacheSize();
    }
    public int getStyleSheetFullCacheSize() {
        return ICEXslUtil.getFullCacheSize();
    }
    public void clearStyleSheetCache() {
        ICEXslUtil.clearCache();
    }
    
}
