/*
 * Feeds report tables into the static ICEStatMonitor.report and reads the folded statistics back
 * from fresh monitor instances, so the data is held in state shared across instances. Report keys
 * starting with -N carry a per-source count and keys starting with -T carry a per-source total
 * time. Each test uses its own source names so the figures from the two tests never mix.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;

import com.soldetix.ice.util.monitoring.ICEStatMonitor;
import com.soldetix.ice.util.monitoring.SessionData;

import java.util.Hashtable;

import org.junit.Test;

/**
 * The search statistics that ICEStatMonitor folds from the reports of the sessions.
 */
public class ICEStatMonitorTest {

  @Test
  public void reportedResponseTimesAddUpPerSource() {
    Hashtable<String, Object> report = new Hashtable<String, Object>();
    report.put("-NstatTestSource", 3L);
    report.put("-TstatTestSource", 900L);
    report.put("bytesIn", 10L);
    report.put("bytesOut", 5L);
    // The report goes in through a static method, and a newly built monitor still sees it
    // afterwards.
    ICEStatMonitor.report(report);
    ICEStatMonitor monitor = new ICEStatMonitor();
    assertEquals(900L, monitor.getResponseTimePerSource("statTestSource"));
    // The average is the total time divided by the count: 900 / 3 = 300.
    assertEquals(300.0, monitor.getAverageResponseTimePerSource("statTestSource"), 0.001);
  }

  @Test
  public void sessionDataIsReadBackFromTheSessionTable() {
    Hashtable<String, Object> report = new Hashtable<String, Object>();
    report.put("-TstatSessionSource", 700L);
    report.put("bytesIn", 10L);
    report.put("bytesOut", 5L);
    report.put("userID", "statTestUser");
    ICEStatMonitor.report(report);
    // The session table is keyed by a one-element Object array, and the test expects a newly built
    // key array holding the user ID to find the session.
    SessionData session = SessionData.from(new ICEStatMonitor().getSessionData().get(new Object[] {"statTestUser"}));
    // The test expects the reported userID to come back as the session's application name.
    assertEquals("statTestUser", session.getApplicationName());
    assertEquals(700L, session.getSearchedSources().get("statSessionSource").getResponseTime());
  }
}
