/*
 * Runs one XQuery against the date module through an embedded eXist and checks each result by its
 * position in the returned list, covering parsing, formatting, adding days and the current-time
 * functions.
 */
package com.soldetix.xquery.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class DateModuleTest {

	@Test
	public void parsesFormatsAndAddsDays() throws Exception {
		List<String> r = EmbeddedExist.query(
			"import module namespace date='com.soldetix.xquery.modules.date';\n"
			+ "(date:get-time('1970-01-02 00:00:00 UTC', 'yyyy-MM-dd HH:mm:ss z'),\n"
			+ " date:format-date(xs:long(86400000), 'yyyy'),\n"
			+ " date:add-days('2009-01-31 10:00:00 UTC', 1),\n"
			+ " date:add-days('2009-03-01 10:00:00 UTC', -1),\n"
			+ " date:parse-date('2009-08-10'),\n"
			+ " date:parse-date('10/08/2009', 'dd/MM/yyyy'),\n"
			+ " date:parse-date('no date'),\n"
			+ " date:get-utc-time(),\n"
			+ " date:add-days(1),\n"
			+ " date:current-time-millis())");
		// 1970-01-02 00:00:00 UTC is one day after the epoch, 86400000 ms, and formatting that
		// same value with 'yyyy' gives 1970.
		assertEquals("86400000", r.get(0));
		assertEquals("1970", r.get(1));
		// Adding a day crosses into February, and subtracting one from 1 March 2009 lands on the
		// 28th because 2009 is not a leap year.
		assertEquals("2009-02-01 10:00:00 UTC", r.get(2));
		assertEquals("2009-02-28 10:00:00 UTC", r.get(3));
		// The expected text comes from Date.toString of a parse in the default time zone, so both
		// parse-date forms must match it.
		String august10 = new SimpleDateFormat("yyyy-MM-dd").parse("2009-08-10").toString();
		assertEquals(august10, r.get(4));
		assertEquals(august10, r.get(5));
		assertEquals("", r.get(6));
		assertTrue(r.get(7), r.get(7).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC"));
		assertTrue(r.get(8), r.get(8).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC"));
		long now = System.currentTimeMillis();
		assertTrue(Math.abs(Long.parseLong(r.get(9)) - now) < 60000);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		// add-days with only a count must fall about one day after get-utc-time; a minute of slack
		// covers the time between evaluation and these checks.
		long untilTomorrow = utc.parse(r.get(8)).getTime() - utc.parse(r.get(7)).getTime();
		assertTrue(Math.abs(untilTomorrow - 86400000L) < 60000);
		assertTrue(Math.abs(utc.parse(r.get(7)).getTime() - new Date().getTime()) < 60000);
	}
}
