/*
 * Checks that a field value holding a surrogate pair, one character outside the Basic Multilingual
 * Plane, comes back from InfoBaseXmlResult unchanged.
 */
package com.soldetix.muse.factory.infobase.util.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InfoBaseXmlResultTest {

	@Test
	public void fieldKeepsCharacterOutsideTheBasicPlane() throws Exception {
		InfoBaseXmlResult result = new InfoBaseXmlResult();
		result.addField("NAME", "note \uD83C\uDFB5");
		assertEquals("note \uD83C\uDFB5", result.getField("NAME"));
	}
}
