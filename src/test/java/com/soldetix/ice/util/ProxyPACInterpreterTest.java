/*
 * Tests ProxyPACInterpreter on PAC scripts. findProxyForURL loads the script at a URL, runs
 * FindProxyForURL with the URL and host, and returns its string result. Besides the shipped PAC
 * file, small scripts are written into a temporary folder to exercise the predefined date, time,
 * weekday and host functions. Each failing check in those scripts returns its own letter, so the
 * assertion message shows which check missed. One interpreter instance serves every test.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;

import com.soldetix.ice.util.net.pac.ProxyPACInterpreter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.JavaScriptException;

/**
 * PAC evaluation with the PAC file shipped under ice/tools/pac.
 */
public class ProxyPACInterpreterTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * This single static instance is reused for all scripts and tests.
   */
  private static final ProxyPACInterpreter PAC = new ProxyPACInterpreter();

  private static String find(URL pac, String url, String host) throws Exception {
    return PAC.findProxyForURL(pac, url, host);
  }

  @Test
  public void shippedPacChoosesTheProxyForEachUrl() throws Exception {
    URL pac = new File("ice/tools/pac/proxy.pac").toURI().toURL();
    assertEquals("DIRECT", find(pac, "http://intranet/", "intranet"));
    assertEquals("DIRECT", find(pac, "http://www.intranet.example/a", "www.intranet.example"));
    // the domain must end the host name
    assertEquals("PROXY 127.0.0.1:8080; DIRECT", find(pac, "http://www.intranet.example.org/", "www.intranet.example.org"));
    // A PDF URL on the same host gets a different proxy from the site root below.
    assertEquals("PROXY 127.0.0.1:3128", find(pac, "http://www.example.org/report.pdf", "www.example.org"));
    assertEquals("PROXY 127.0.0.1:8080; DIRECT", find(pac, "http://www.example.org/", "www.example.org"));
  }

  @Test
  public void dateAndTimeRangesTakeEachArgumentForm() throws Exception {
    File f = folder.newFile("range.pac");
    try (FileWriter w = new FileWriter(f)) {
      // The year ranges are checked both in local time and with "GMT": 2000 to 2999 must hold and
      // 1990 to 1991 must not. The time range spans the whole day and the month range spans the
      // whole year, so both must hold.
      w.write("function FindProxyForURL(url, host) {\n"
          + " if (!dateRange(2000, 2999) || dateRange(1990, 1991, \"GMT\")) return \"A\";\n"
          + " if (!timeRange(0, 0, 0, 23, 59, 59) || !dateRange(\"JAN\", \"DEC\")) return \"B\";\n"
          + " return \"DIRECT\";\n}\n");
    }
    assertEquals("DIRECT", find(f.toURI().toURL(), "http://a.example/", "a.example"));
  }

  @Test
  public void weekdayRangeTakesBothEndDays() throws Exception {
    String[] days = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes days. For example, Tuesday is 3,
    // giving index 2 and "TUE"; next is (2+1)%7=3, "WED", and previous is (2+6)%7=1, "MON".
    int today = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.DAY_OF_WEEK) - 1;
    String first = days[today], next = days[(today + 1) % 7], previous = days[(today + 6) % 7];
    File f = folder.newFile("weekday.pac");
    try (FileWriter w = new FileWriter(f)) {
      // The range from today to tomorrow must include today. The range from tomorrow to yesterday
      // wraps round the week and covers every day but today, so it must exclude it. Both hold only
      // if each end day counts as inside the range.
      w.write("function FindProxyForURL(url, host) {\n"
          + " if (weekdayRange(\"" + first + "\", \"" + next + "\", \"GMT\")"
          + " && !weekdayRange(\"" + next + "\", \"" + previous + "\", \"GMT\")) return \"DIRECT\";\n"
          + " return \"NONE\";\n}\n");
    }
    assertEquals("DIRECT", find(f.toURI().toURL(), "http://a.example/", "a.example"));
  }

  @Test
  public void hostAndCalendarFunctionsFollowTheirArguments() throws Exception {
    String[] days = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    String[] months = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    // A month six away from the current one never matches dateRange with that single month. The
    // current day of the month always lies within 1 to 31.
    String today = days[now.get(Calendar.DAY_OF_WEEK) - 1], otherMonth = months[(now.get(Calendar.MONTH) + 6) % 12];
    File f = folder.newFile("functions.pac");
    try (FileWriter w = new FileWriter(f)) {
      w.write("function FindProxyForURL(url, host) {\n"
          + " if (dnsDomainLevels(\"www\") != 0 || dnsDomainLevels(\"www.example.org\") != 2) return \"A\";\n"
          + " if (shExpMatch(\"www.example.org\", \"example\") || localHostOrDomainIs(\"www.other.org\", \"www.example.org\")) return \"B\";\n"
          + " if (!localHostOrDomainIs(\"www\", \"www.example.org\")) return \"C\";\n"
          + " if (!dateRange(1, 31) || dateRange(\"" + otherMonth + "\")) return \"D\";\n"
          + " if (!weekdayRange(\"" + today + "\", \"GMT\")) return \"E\";\n"
          + " return \"DIRECT\";\n}\n");
    }
    assertEquals("DIRECT", find(f.toURI().toURL(), "http://a.example/", "a.example"));
  }

  @Test
  public void endOfLineCommentsEndAtTheLineEnd() throws Exception {
    File f = folder.newFile("comments.pac");
    try (FileWriter w = new FileWriter(f)) {
      // Both lines end in // comments, and the return statement sits between them.
      w.write("function FindProxyForURL(url, host) { // one proxy\n return \"PROXY 127.0.0.1:3128\"; // always\n}\n");
    }
    assertEquals("PROXY 127.0.0.1:3128", find(f.toURI().toURL(), "http://a.example/", "a.example"));
    // main prints its result to System.out. Output is captured in a buffer and the original stream
    // is put back in finally, so later tests print normally.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      ProxyPACInterpreter.main(new String[] {f.getPath(), "http://a.example/", "a.example"});
    } finally {
      System.setOut(out);
    }
    // trim drops the line terminator printed after the result.
    assertEquals("PROXY 127.0.0.1:3128", printed.toString().trim());
  }

  @Test
  public void noPacMeansDirect() throws Exception {
    // With no PAC URL the answer is DIRECT.
    assertEquals("DIRECT", find(null, "http://a.example/", "a.example"));
  }

  /**
   * The script cannot be parsed, and the test expects that failure to reach the caller as a
   * JavaScriptException.
   */
  @Test(expected = JavaScriptException.class)
  public void brokenPacIsReported() throws Exception {
    File f = folder.newFile("broken.pac");
    try (FileWriter w = new FileWriter(f)) {
      w.write("function FindProxyForURL(url, host) { return ; ( }\n");
    }
    find(f.toURI().toURL(), "http://a.example/", "a.example");
  }
}
