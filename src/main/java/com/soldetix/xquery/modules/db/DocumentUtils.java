package com.soldetix.xquery.modules.db;

import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.modules.ModuleUtils;
import org.exist.xquery.value.Sequence;

/**
 * Turns XML text built by the module functions into an in-memory document node for the query.
 */
public class DocumentUtils {

	/**
	 * Every checked or runtime failure from the parse reaches the query as one XPathException that
	 * keeps the cause.
	 */
	public static Sequence stringToSequence(String xml, XQueryContext context) throws XPathException {
		try {
			return ModuleUtils.stringToXML(context, xml);
		} catch (Exception e) {
			throw new XPathException("Failed to parse XML: " + e.getMessage(), e);
		}
	}
}
