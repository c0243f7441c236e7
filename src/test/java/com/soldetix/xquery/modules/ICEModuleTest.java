/*
 * Runs nine ice functions on one string that is not a serial number, in the shared embedded
 * database, and checks each answer in query order.
 */
package com.soldetix.xquery.modules;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Only malformed serial numbers are used: each serial-number function must refuse them.
 */
public class ICEModuleTest {

	@Test
	public void malformedSerialNumberIsRefused() throws Exception {
		// string() of an empty sequence is "", so the seven empty strings mean each function gives
		// nothing here, is-serial-number-valid included (false would give "false"); the last two
		// counts show that the two-argument get-applications still returns one APPLICATIONS
		// element, but with no children.
		assertEquals(Arrays.asList("", "", "", "", "", "", "", "1", "0"), EmbeddedExist.query(
			"import module namespace ice='com.soldetix.xquery.modules.ice';\n"
			+ "let $sn := 'NOT-A-SERIAL-NUMBER'\n"
			+ "return (string(ice:is-serial-number-valid($sn)), ice:get-version($sn), ice:get-built-date($sn),\n"
			+ " ice:get-customer-code($sn), ice:get-tracking-number($sn), string(ice:get-features($sn)),\n"
			+ " string(ice:get-applications($sn)), count(ice:get-applications($sn, '../x')/APPLICATIONS),\n"
			+ " count(ice:get-applications($sn, '../x')/APPLICATIONS/*))"));
	}
}
