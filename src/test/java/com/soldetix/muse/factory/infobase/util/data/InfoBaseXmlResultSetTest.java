/*
 * Checks that a result set read from a response whose RESULT-SET gives no count still counts its
 * RESULT elements, two here, and keeps their order, so the last one is B.
 */
package com.soldetix.muse.factory.infobase.util.data;

import static org.junit.Assert.assertEquals;

import com.soldetix.ice.util.ICEXmlUtil;

import org.junit.Test;

public class InfoBaseXmlResultSetTest {

	@Test
	public void embeddedResultSetWithoutCount() throws Exception {
		InfoBaseXmlResultSet set = new InfoBaseXmlResultSet(ICEXmlUtil.createXmlDocument(
				"<RESPONSE><RESULT-SET><RESULT><ID>A</ID></RESULT><RESULT><ID>B</ID></RESULT></RESULT-SET></RESPONSE>", false));
		assertEquals(2, set.getCount());
		assertEquals("B", set.getLastResult().getField("ID"));
	}
}
