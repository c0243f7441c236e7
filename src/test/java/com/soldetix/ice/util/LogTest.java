/*
 * Covers loggers built by ICELogFactory from XML logging configurations written into a temporary
 * folder, and the scheduled rotation rules of ICELogScheduledRotation. The config helpers write a
 * LOGGER element with its class, level, file and format, then build the logger by name or build a
 * dispatcher over every logger in the file. Because logging goes through a queue, each test calls
 * stopLogging before reading the log files. The rotation tests pass both the time of the last
 * rotation and the current time, and check when a rule fires.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.log.ICELogFactory;
import com.soldetix.ice.util.log.ICELogScheduledRotation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loggers made by ICELogFactory from a logging configuration, their size rotation, and the
 * scheduled rotation rules.
 */
public class LogTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File config(String logFile) throws Exception {
    // The weekday is written as a name in the default locale, so the configuration matches however
    // the JVM names Saturday.
    String saturday = new DateFormatSymbols().getWeekdays()[Calendar.SATURDAY];
    File config = folder.newFile("log.xml");
    // The size limit of 200 with a backup index of 2 keeps the current file plus .1 and .2; the
    // second scheduled rule has no time fields.
    Files.write(config.toPath(), ("<ICE>"
        + "<LOGGER name=\"search\" enable=\"true\" flush=\"100\">"
        + "<LOG_CLASS>com.soldetix.ice.util.log.ICETextLog</LOG_CLASS>"
        + "<DEBUG>WARNING</DEBUG>"
        + "<LOG>" + logFile + "</LOG>"
        + "<LOG_FORMAT>{1}: {3}</LOG_FORMAT>"
        + "<LOG_SIZE>200</LOG_SIZE>"
        + "<LOG_MAX_BACKUP_INDEX>2</LOG_MAX_BACKUP_INDEX>"
        + "<LOG_SCHEDULED_ROTATION type=\"weekly\" weekday=\"" + saturday + "\" hour=\"3\" minute=\"30\"/>"
        + "<LOG_SCHEDULED_ROTATION type=\"yearly\"/>"
        + "</LOGGER></ICE>").getBytes(StandardCharsets.UTF_8));
    return config;
  }

  @Test
  public void factoryLoggerWritesItsLevelsAndRotatesBySize() throws Exception {
    File logFile = new File(folder.getRoot(), "search.log");
    ICELog log = ICELogFactory.makeLogByName(config(logFile.getPath()).getPath(), "search");
    // the unknown rotation type is dropped; the weekly rule runs on Saturday (day 7) at 03:30
    assertEquals("weekly, ,7,3,30", log.getRotationRules());
    for (int i = 0; i < 40; i++) {
      log.log(ICELog.WARNING, this, "warning number " + i);
      log.log(ICELog.DEBUG, this, "debug number " + i);
    }
    // stopLogging comes before any read so that queued messages have reached the files.
    log.stopLogging();
    String all = "";
    // The backups are read oldest first, so the concatenation follows the order the messages were
    // written.
    for (String name : new String[] {"search.log.2", "search.log.1", "search.log"}) {
      all += read(name);
    }
    assertTrue(all, all.contains("warning number 39"));
    assertFalse(all, all.contains("debug number"));
    // With a backup index of 2, no third backup file may be left behind.
    assertFalse(new File(folder.getRoot(), "search.log.3").exists());
  }

  @Test
  public void logFileThatCannotBeOpenedIsReportedAndTheQueueStillDrains() throws Exception {
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream oldErr = System.err;
    // System.err is swapped for a buffer so that the logger's error report can be read; the
    // finally block puts the original stream back.
    System.setErr(new PrintStream(err, true, "UTF-8"));
    try {
      // The parent directory does not exist, so the log file cannot be opened.
      File logFile = new File(folder.getRoot(), "missing/search.log");
      ICELog log = ICELogFactory.makeLogByName(config(logFile.getPath()).getPath(), "search");
      log.log(ICELog.WARNING, this, "disk almost full");
      // The report comes from the logging thread, so the test polls for up to 50 times 100 ms,
      // five seconds in all, before checking it.
      for (int i = 0; i < 50 && !err.toString("UTF-8").contains("disk almost full"); i++) {
        Thread.sleep(100);
      }
      String reported = err.toString("UTF-8");
      log.stopLogging();
      assertTrue(reported, reported.contains(logFile.getPath()) && reported.contains("disk almost full"));
    } finally {
      System.setErr(oldErr);
    }
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void dispatcherHandsEachMessageToTheLoggersOfItsLevel() throws Exception {
    // Each logger gets its own name, enable flag, level and file from the format arguments.
    String logger = "<LOGGER name=\"%s\" enable=\"%s\" flush=\"100\">"
        + "<LOG_CLASS>com.soldetix.ice.util.log.ICETextLog</LOG_CLASS><DEBUG>%s</DEBUG>"
        + "<LOG>" + folder.getRoot().getPath() + "/%s.log</LOG><LOG_FORMAT>{1}: {3}</LOG_FORMAT></LOGGER>";
    File config = folder.newFile("server.xml");
    Files.write(config.toPath(), ("<ICE>" + String.format(logger, "errors", "true", "ERROR", "errors")
        + String.format(logger, "all", "true", "DEBUG", "all")
        + String.format(logger, "off", "false", "DEBUG", "off") + "</ICE>").getBytes(StandardCharsets.UTF_8));
    ICELog log = ICELogFactory.makeLogDispatcher(config.getPath());
    // The ERROR message must reach both enabled loggers, while the DEBUG message reaches only the
    // one set to DEBUG.
    log.log(ICELog.ERROR, this, "disk full");
    log.log(ICELog.DEBUG, this, "session started");
    log.stopLogging();
    assertTrue(read("errors.log").contains("disk full"));
    assertFalse(read("errors.log").contains("session started"));
    assertTrue(read("all.log").contains("disk full") && read("all.log").contains("session started"));
    // The disabled logger passes if its file is absent or empty.
    assertFalse(new File(folder.getRoot(), "off.log").exists() && read("off.log").length() > 0);
  }

  @Test
  public void unknownLoggerOrConfigurationIsRefused() throws Exception {
    try {
      // An unknown logger name raises ClassNotFoundException with the name in its message.
      ICELogFactory.makeLogByName(config("x.log").getPath(), "nosuch");
      fail();
    } catch (ClassNotFoundException e) {
      assertTrue(e.getMessage().contains("nosuch"));
    }
    try {
      // A configuration file that does not exist raises IllegalStateException.
      ICELogFactory.makeLogByName(new File(folder.getRoot(), "none.xml").getPath(), null);
      fail();
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage().contains("Configuration file not found"));
    }
  }

  /**
   * Months are zero-based here, as in Calendar, so callers pass Calendar constants such as
   * Calendar.DECEMBER.
   */
  private static Calendar at(int year, int month, int day, int hour, int minute) {
    return new GregorianCalendar(year, month, day, hour, minute);
  }

  @Test
  public void scheduledRotationFiresInItsSlotOrAfterAWholeCycle() throws Exception {
    // 2026-12-12 is a Saturday
    Calendar last = at(2026, Calendar.DECEMBER, 12, 1, 0);
    // Here the weekday is given as the short name in the default locale, not the full name used in
    // the configuration helper.
    ICELogScheduledRotation weekly = new ICELogScheduledRotation("weekly", null,
        new DateFormatSymbols().getShortWeekdays()[Calendar.SATURDAY], "3", "30");
    // The rule fires at exactly 03:30 on the Saturday; a minute later, or the same time on the
    // Sunday, is out of its slot.
    assertTrue(weekly.isTimeToRotate(last, at(2026, Calendar.DECEMBER, 12, 3, 30)));
    assertFalse(weekly.isTimeToRotate(last, at(2026, Calendar.DECEMBER, 12, 3, 31)));
    assertFalse(weekly.isTimeToRotate(last, at(2026, Calendar.DECEMBER, 13, 3, 30)));
    // A week after the last rotation a whole cycle has passed, so the rule fires even at 01:00,
    // outside its slot.
    assertTrue(weekly.isTimeToRotate(last, at(2026, Calendar.DECEMBER, 19, 1, 0)));

    // The type name is given in upper case here, and only the minute is set for an hourly rule.
    ICELogScheduledRotation hourly = new ICELogScheduledRotation("HOURLY", null, null, null, "15");
    assertTrue(hourly.isTimeToRotate(last, at(2026, Calendar.DECEMBER, 12, 1, 15)));
    // never twice within the minute after a rotation
    assertFalse(hourly.isTimeToRotate(at(2026, Calendar.DECEMBER, 12, 1, 15), at(2026, Calendar.DECEMBER, 12, 1, 15)));

    ICELogScheduledRotation monthly = new ICELogScheduledRotation("monthly", "1", null, "0", "0");
    // Day 1 at 00:00 fires on the first of the next month; the last day of the month at the same
    // time does not.
    assertTrue(monthly.isTimeToRotate(last, at(2027, Calendar.JANUARY, 1, 0, 0)));
    assertFalse(monthly.isTimeToRotate(last, at(2026, Calendar.DECEMBER, 31, 0, 0)));

    // the collector's form remembers the rotation it reports
    ICELogScheduledRotation daily = new ICELogScheduledRotation("daily", null, null, "0", "0");
    Calendar midnight = at(2099, Calendar.JANUARY, 1, 0, 0);
    // With the long argument the rule keeps the rotation it reports, so the same call right after
    // gives false.
    assertTrue(daily.isTimeToRotate(1000L, midnight));
    assertFalse(daily.isTimeToRotate(1000L, midnight));
  }

  @Test
  public void badRotationRuleIsRefused() {
    // Each row is type, hour and minute: a yearly rule with no day, hour 24, which is outside 0 to
    // 23, and minute 60, which is outside 0 to 59 must all be refused.
    for (String[] rule : new String[][] {{"yearly", "0", "0"}, {"daily", "24", "0"}, {"hourly", "0", "60"}}) {
      try {
        new ICELogScheduledRotation(rule[0], null, null, rule[1], rule[2]);
        fail(rule[0] + " " + rule[1] + ":" + rule[2]);
      } catch (Exception expected) {
      }
    }
  }

  private ICELog logger(String attributes, String logClass) throws Exception {
    File config = folder.newFile("logger.xml");
    // The attributes string is pasted straight into the LOGGER start tag; each test calls this
    // helper at most once, since newFile refuses a name that already exists.
    Files.write(config.toPath(), ("<ICE><LOGGER name=\"plain\"" + attributes + ">"
        + "<LOG_CLASS>com.soldetix.ice.util.log." + logClass + "</LOG_CLASS><DEBUG>WARNING</DEBUG>"
        + "<LOG>" + folder.getRoot().getPath() + "/plain.log</LOG><LOG_FORMAT>{1}: {2}: {3}</LOG_FORMAT>"
        + "</LOGGER></ICE>").getBytes(StandardCharsets.UTF_8));
    return ICELogFactory.makeLogByName(config.getPath(), "plain");
  }

  @Test
  public void loggerWithoutEnableAttributeWrites() throws Exception {
    // With no enable attribute the logger still writes.
    ICELog log = logger("", "ICETextLog");
    log.log(ICELog.WARNING, this, "disk almost full");
    log.stopLogging();
    assertTrue(read("plain.log").contains("disk almost full"));
  }

  @Test
  public void rtfLogTakesANullIdentifierAndEscapesItsText() throws Exception {
    ICELog log = logger(" enable=\"true\"", "ICERtfLog");
    log.log(ICELog.WARNING, null, "cannot open C:\\logs\\{new}");
    log.stopLogging();
    String rtf = read("plain.log");
    // A null identifier is written as the text null, wrapped in the colour and font control words
    // of its field.
    assertTrue(rtf, rtf.contains("\\cf2\\f2 null\\cf0\\f0"));
    // Backslashes and braces in the message are each escaped with a backslash, as RTF requires.
    assertTrue(rtf, rtf.contains("cannot open C:\\\\logs\\\\\\{new\\}"));
  }

  @Test
  public void numericWeekdayCountsFromSunday() throws Exception {
    // 2026-12-12 is a Saturday, 2026-12-13 a Sunday
    Calendar last = at(2026, Calendar.DECEMBER, 1, 0, 0);
    // A numeric weekday counts Sunday as 0, so 6 is Saturday, unlike Calendar, where Saturday is
    // 7.
    ICELogScheduledRotation saturday = new ICELogScheduledRotation("weekly", null, "6", "3", "30");
    assertTrue(saturday.isTimeToRotate(last, at(2026, Calendar.DECEMBER, 5, 3, 30)));
    // December 4 is a Friday, so the Saturday rule does not fire at its hour and minute that day.
    assertFalse(saturday.isTimeToRotate(last, at(2026, Calendar.DECEMBER, 4, 3, 30)));
    ICELogScheduledRotation sunday = new ICELogScheduledRotation("weekly", null, "0", "3", "30");
    assertTrue(sunday.isTimeToRotate(last, at(2026, Calendar.DECEMBER, 6, 3, 30)));
  }
}
