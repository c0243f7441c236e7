/*
 * Management interface for traffic, logon, sign-on and search statistics, per-source and
 * per-session tables, and style-sheet cache size and clearing.
 */
package com.soldetix.ice.util.mbeans;

import javax.management.openmbean.TabularData;

public interface ICEStatMonitorMBean {
   public long getBytesIn();
   public long getBytesOut();
   public long getSentMails();
   public long getSuccessfulLogons();
   public long getFailedLogons();
   public long getSuccessfulSignons();
   public long getFailedSignons();
   public long getSuccessfulLogoffs();
   public long getSearchesNumber();
   public long getSearchedSources();
   public double getSourcesPerSearch();
   /**
    * Both tables are open-data TabularData, so JMX clients can read them without this program's
    * classes.
    */
   public TabularData getSourceData();
   public TabularData getSessionData();
   public long getRefusedSessions();

   public int getUsedCaches();
   public int getStyleSheetCacheSize();
   public int getStyleSheetFullCacheSize();
   public void clearStyleSheetCache();
}
