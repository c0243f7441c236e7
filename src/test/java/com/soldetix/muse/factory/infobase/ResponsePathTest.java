package com.soldetix.muse.factory.infobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.factory.infobase.InfoBaseWebApp.Client;
import com.soldetix.muse.factory.infobase.InfoBaseWebApp.Page;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a response reaches the client: the XML response transformed by the record format (a
 * FreeMarker template giving XSL) and shown in the FreeMarker page template, errors through the
 * error format, and the CSV page templates.
 */
public class ResponsePathTest {

	/**
	 * One app and one logged-on client serve every test of the class, so the sources imported in
	 * start() are visible to all of them.
	 */
	private static InfoBaseWebApp app;
	private static Client client;

	@BeforeClass
	public static void start() throws Exception {
		app = InfoBaseWebApp.start(null);
		client = app.client("global");
		client.get("command", "logon", "userID", "admin", "userPwd", "admin");
		// The first source name carries double quotes so csvTemplate can check that they come out
		// doubled; S1 and S2 are the IDs the tests look up later.
		for (String[] source : new String[][] { { "S1", "First \"quoted\" source" }, { "S2", "Second source" } }) {
			client.get("command", "importAndRepack", "sourcePackageType", "Custom", "sarID", source[0], "mapTargetID", source[0],
					"rePackedSourcePackageName", source[0], "sourceName", source[1], "packageVersion", "1.0");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (app != null) {
			app.stop();
		}
	}

	@Test
	public void pageThroughRecordFormatAndTemplate() throws Exception {
		Page page = client.get("command", "getVersion");
		assertEquals(200, page.code);
		assertTrue(page.contentType, page.contentType.startsWith("text/html"));
		String html = page.text();
		// FreeMarker model: MuseEnv.InfoBase.version, errorFlag, message
		assertTrue(html, html.contains("<title>Muse InfoBase 1.0.4.5</title>"));
		// The status text is matched exactly as the page writes it, SUCESS included.
		assertTrue(html, html.contains("<span id=\"status\">SUCESS</span>"));
		// NULL.xsl shows the response XML as it is
		assertEquals("1.0.4.5", page.value("VERSION"));

		// errors also go through error2HTML.xsl
		html = client.get("command", "getGlobalSourcePackagesInfo").text();
		assertTrue(html, html.contains("<span id=\"status\">ERROR</span>"));
		// (?s) lets .* run across line breaks, and \\s* allows any whitespace around the single
		// list item.
		assertTrue(html, html.matches("(?s).*<div id=\"errors\"><ul class=\"errors\">\\s*<li>Target ID is missing.</li>\\s*</ul></div>.*"));

		// formats and templates outside the document root, or missing, fall back to the defaults
		page = client.get("command", "getVersion", "recordFormat", "../WEB-INF/conf.xml", "responseTemplate", "../jetty.xml");
		assertEquals("1.0.4.5", page.value("VERSION"));
		assertTrue(page.text().contains("<title>Muse InfoBase"));
		assertEquals("1.0.4.5", client.get("command", "getVersion", "responseTemplate", "missing.html").value("VERSION"));
	}

	@Test
	public void xmlDocumentsThroughRecordFormat() throws Exception {
		// a file of the document root, put in a response and shown in the page
		Page page = client.get("command", "displayXMLFile", "file", "error2HTML.xsl", "recordFormat", "NULL.xsl");
		assertEquals("SUCESS", page.status());
		assertEquals(1, page.response().getElementsByTagName("xsl:stylesheet").getLength());
		// A path leaving the document root gets the same answer as a file that does not exist.
		assertEquals("The specified file [../WEB-INF/web.xml] could not be found.\n",
				client.get("command", "displayXMLFile", "file", "../WEB-INF/web.xml", "recordFormat", "NULL.xsl").errors());

		// a document of the database, transformed and sent as it is
		page = client.get("command", "displayXML", "collection", "/db/infobase/SP/SAR", "fileName", "SAR.S2.xml", "file", "SAR.S2.xml",
				"useRemoteFile", "true", "recordFormat", "NULL.xsl");
		assertTrue(page.contentType, page.contentType.startsWith("text/html"));
		// NULL.xsl leaves the document untouched, so the body starts with <SAR> even though the
		// content type is text/html.
		assertTrue(page.text(), page.text().startsWith("<SAR>") && page.text().contains("<NAME>Second source</NAME>"));
	}

	@Test
	public void csvTemplate() throws Exception {
		// targetID is given twice, so the answer holds two records: one line each.
		Page page = client.get("command", "getGlobalSourcePackagesVersionInfo", "targetID", "S1", "targetID", "S2", "recordFormat", "csv.xsl",
				"responseTemplate", "response.csv");
		assertEquals("text/csv", page.contentType);
		// 0xFF 0xFE is the UTF-16LE byte order mark; it is skipped before decoding.
		assertEquals((byte) 0xff, page.bytes[0]);
		assertEquals((byte) 0xfe, page.bytes[1]);
		String csv = new String(Arrays.copyOfRange(page.bytes, 2, page.bytes.length), StandardCharsets.UTF_16LE);
		// split drops the empty string after the final CRLF, so two records give exactly 2 lines.
		String[] lines = csv.split("\r\n");
		assertEquals(csv, 2, lines.length);
		// The quote inside the field is doubled, and the whole field is quoted.
		assertTrue(csv, lines[0].startsWith("\"S1\",\"First \"\"quoted\"\" source\",\"1.0\","));
		assertTrue(csv, lines[1].startsWith("\"S2\",\"Second source\",\"1.0\","));
		// a view's answer: one line per record of its list
		page = client.get("command", "displayView", "viewID", "sources", "recordFormat", "csv.xsl", "responseTemplate", "response.csv");
		assertEquals("\"S1\",\"First \"\"quoted\"\" source\",\"1.0\"\r\n\"S2\",\"Second source\",\"1.0\"\r\n",
				new String(Arrays.copyOfRange(page.bytes, 2, page.bytes.length), StandardCharsets.UTF_16LE));
	}
}
