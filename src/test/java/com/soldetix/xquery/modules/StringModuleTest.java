/*
 * Checks the string module's tokenize, trim, resolve-template and resolve-string-path by running
 * XQuery through the shared embedded database.
 */
package com.soldetix.xquery.modules;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StringModuleTest {

	private static final String IMPORT = "import module namespace string='com.soldetix.xquery.modules.string';\n";

	@Test
	public void tokenizeKeepsEscapedDelimiters() throws Exception {
		// The XQuery literal holds a;b\;c;;d: the backslash keeps the ';' inside the token and is
		// dropped, and the two adjacent delimiters give an empty token.
		assertEquals(Arrays.asList("a", "b;c", "", "d"),
			EmbeddedExist.query(IMPORT + "string:tokenize('a;b\\;c;;d', ';')"));
	}

	@Test(timeout = 30000)
	public void resolveTemplateKeepsValueHoldingOwnPlaceholder() throws Exception {
		// In an XQuery element constructor {{ and }} are literal braces, so a holds [${a}]; the
		// expected result shows that a substituted value is not expanded again.
		assertEquals(Arrays.asList("[${a}]B"), EmbeddedExist.query(IMPORT
			+ "string:resolve-template('${a}${b}', <v><a>[${{a}}]</a><b>B</b></v>)"));
	}

	@Test
	public void trimResolveTemplateAndPath() throws Exception {
		// MUSE_HOME is saved here and restored in finally, so the value set for this test does not
		// reach other tests in the same JVM.
		String previous = System.getProperty("MUSE_HOME");
		System.setProperty("MUSE_HOME", "C:\\muse");
		try {
			List<String> r = EmbeddedExist.query(IMPORT
				+ "(string:trim('  some text \t'),\n"
				+ " string:resolve-template('Dear ${name}, ${unknown} ${MUSE_HOME}', <v><name>Ann</name></v>),\n"
				+ " string:resolve-string-path('${MUSE_HOME}\\home\\applications.xml'))");
			// An unknown placeholder leaves its bare name, MUSE_HOME is taken from the system
			// property, and the path gets forward slashes.
			assertEquals(Arrays.asList("some text", "Dear Ann, unknown C:\\muse", "C:/muse/home/applications.xml"), r);
		} finally {
			if (previous == null) {
				System.clearProperty("MUSE_HOME");
			} else {
				System.setProperty("MUSE_HOME", previous);
			}
		}
	}
}
