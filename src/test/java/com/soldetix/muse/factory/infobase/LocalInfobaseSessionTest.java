/*
 * Starts one web app for the whole class, whose home first gets three packages in the local
 * download folder, then logs a shared client on to /local and stores the empty IHR record as the
 * template through /global. Each test sends commands through that client and checks the page's
 * status, its error text (empty when the command worked) and named values of its response. Every
 * test shares the app and the logged-on client, so records a test writes stay in the database for
 * the tests that run after it.
 */
package com.soldetix.muse.factory.infobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.factory.infobase.InfoBaseWebApp.Client;
import com.soldetix.muse.factory.infobase.InfoBaseWebApp.Page;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local InfoBase (/local, LocalFreemarkerInfobaseSession) of a customer site: logon, the
 * download and install history of source packages, test records, package versions; and the rules
 * every command follows (logon first, known commands, required parameters).
 */
public class LocalInfobaseSessionTest {

	/**
	 * An IHR record with every field empty; it is the IHR inside the XYZ and AUR packages and also
	 * the template that setInstallationHistoryRecord fills in field by field.
	 */
	private static final String IHR_TEMPLATE = "<IHR><ID/><NAME/><TYPE/><DOWNLOAD_DATE/><INSTALL_DATE/><INSTALL_LEVEL/><APPLICATION/><SOURCE/>"
			+ "<PACKAGE_DATE/><PACKAGE_VERSION/><PACKAGE_SIZE/><PACKAGE_TYPE/></IHR>";

	/**
	 * Created once in start and shared by every test; stop only tears it down when start got as
	 * far as creating it.
	 */
	private static InfoBaseWebApp app;
	/**
	 * Logged on once in start, so the tests below skip the logon step that every command except
	 * getVersion needs.
	 */
	private static Client client;

	@BeforeClass
	public static void start() throws Exception {
		// The callback writes into the home before the app runs, so the packages are already in
		// the download folder when the first command reads it.
		app = InfoBaseWebApp.start(home -> {
			// a downloaded source package (its SAR and IHR records inside) and a package file (its LIR)
			InfoBaseWebApp.writePackage(home.resolve("data/local/download/XYZ.sp"),
					"infobase/SAR.XYZ.xml", "<SAR><ID>XYZ</ID><NAME>Xyz</NAME><PACKAGE_DATE>2026-01-02</PACKAGE_DATE><PACKAGE_VERSION>2.1.0</PACKAGE_VERSION></SAR>",
					"infobase/IHR.XYZ.xml", IHR_TEMPLATE);
			// one whose IHR record already has an (empty) automatic update request
			InfoBaseWebApp.writePackage(home.resolve("data/local/download/AUR.sp"),
					"infobase/IHR.AUR.xml", IHR_TEMPLATE.replace("</IHR>", "<AUTOMATIC_UPDATE_REQUEST/></IHR>"));
			// TOOL.sp holds only an LIR record and no SAR or IHR, so it feeds the package-file
			// commands at 117 and after.
			InfoBaseWebApp.writePackage(home.resolve("data/local/download/TOOL.sp"),
					"infobase/LIR.TOOL_sp.xml", "<LIR><ID>TOOL_sp</ID><NAME>TOOL.sp</NAME><VERSION>3.0</VERSION></LIR>");
		});
		client = app.client("local");
		// Without this logon every command on this client would fail with "Not logged on".
		assertEquals("SUCESS", client.get("command", "logon", "userID", "admin", "userPwd", "admin").status());
		// the record template new IHR records start from, stored through the administration command of /global
		Client admin = app.client("global");
		// /global keeps its own logon, separate from the /local one above, so the upload below
		// needs this call first.
		admin.get("command", "logon", "userID", "admin", "userPwd", "admin");
		// The template must be stored before packageFilesAndInstallationRecords builds NEW1 from
		// it.
		assertEquals("SUCESS", admin.upload("uploadFile", "IHR.xxx.xml", IHR_TEMPLATE.getBytes(java.nio.charset.StandardCharsets.UTF_8),
				"command", "storeFileIntoDatabase", "collection", "/db/infobase/templates", "fileName", "IHR.xxx.xml").status());
	}

	@AfterClass
	public static void stop() throws Exception {
		// If start failed before the app was created, app is still null and there is nothing to
		// stop.
		if (app != null) {
			app.stop();
		}
	}

	@Test
	public void logonAndLogoff() throws Exception {
		// A new client has a session of its own, so it is refused even though the shared client is
		// logged on.
		Client other = app.client("local");
		Page page = other.get("command", "getTestHistoryRecordCollectionList");
		assertEquals("ERROR", page.status());
		assertEquals("Not logged on. Please logon first.\n", page.errors());

		// A wrong password and an unknown user get the same message.
		page = other.get("command", "logon", "userID", "admin", "userPwd", "wrong");
		assertEquals("Authentication failed: Wrong user name or password.\n", page.errors());
		page = other.get("command", "logon", "userID", "nobody", "userPwd", "admin");
		assertEquals("Authentication failed: Wrong user name or password.\n", page.errors());

		page = other.get("command", "logon", "userID", "admin", "userPwd", "admin");
		assertEquals("SUCESS", page.status());
		assertEquals("Logged on.", page.value("BODY"));
		assertEquals("SUCESS", other.get("command", "getTestHistoryRecordCollectionList").status());

		// After logoff the same session is refused again, just as before the logon.
		assertEquals("Logged off.", other.get("command", "logoff").value("BODY"));
		assertEquals("Not logged on. Please logon first.\n", other.get("command", "getTestHistoryRecordCollectionList").errors());
		// getVersion needs no logon
		assertEquals("1.0.4.5", other.get("command", "getVersion").value("VERSION"));
	}

	@Test
	public void downloadAndInstallHistory() throws Exception {
		// Stamps DOWNLOAD_DATE with a time in UTC; the record has no install date until the
		// installation step below.
		assertEquals("", client.get("command", "setSourcePackagesDownloadInfo", "targetID", "XYZ").errors());
		Page history = client.get("command", "getSourcePackagesInstallHistoryInfo", "targetID", "XYZ");
		assertTrue(history.value("DOWNLOAD_DATE").endsWith("UTC"));
		assertEquals("", history.value("INSTALL_DATE"));

		assertEquals("", client.get("command", "setSourcePackagesInstallationInfo", "targetID", "XYZ", "applicationID", "app1").errors());
		history = client.get("command", "getSourcePackagesInstallHistoryInfo", "targetID", "XYZ", "applicationID", "app1");
		// The application-level record gets level A, and its version and date are copied from the
		// SAR in XYZ.sp: 2.1.0 and 2026-01-02.
		assertEquals("A", history.value("INSTALL_LEVEL"));
		assertEquals("app1", history.value("APPLICATION"));
		assertEquals("2.1.0", history.value("PACKAGE_VERSION"));
		assertEquals("2026-01-02", history.value("PACKAGE_DATE"));
		assertTrue(history.value("INSTALL_DATE").endsWith("UTC"));

		// the system-level record of the download is marked for an automatic update
		assertEquals("", client.get("command", "markSourcePackagesAutomaticUpdate", "targetID", "XYZ").errors());
		// Without applicationID the system-level record comes back: TYPE download, SOURCE the path
		// of XYZ.sp.
		Page record = client.get("command", "getInstallationHistoryRecord", "targetID", "XYZ");
		assertEquals("download", record.value("TYPE"));
		assertTrue(record.value("AUTOMATIC_UPDATE_REQUEST").endsWith("UTC"));
		assertTrue(record.value("SOURCE").endsWith("XYZ.sp"));
		// a record that holds an empty request gets it stamped too
		assertEquals("", client.get("command", "setSourcePackagesDownloadInfo", "targetID", "AUR").errors());
		assertEquals("", client.get("command", "markSourcePackagesAutomaticUpdate", "targetID", "AUR").errors());
		assertTrue(client.get("command", "getInstallationHistoryRecord", "targetID", "AUR").value("AUTOMATIC_UPDATE_REQUEST").endsWith("UTC"));

		// Uninstalling removes the application-level record, so the lookup at 107 fails with an
		// error.
		assertEquals("", client.get("command", "setSourcePackagesUninstallationInfo", "targetID", "XYZ", "applicationID", "app1").errors());
		history = client.get("command", "getSourcePackagesInstallHistoryInfo", "targetID", "XYZ", "applicationID", "app1");
		assertEquals("Cannot find application level installation informations for XYZ.\n", history.errors());

		// a package that is not in the local download folder
		assertEquals("Source package NONE.sp not found in local source package repository.\n",
				client.get("command", "setSourcePackagesDownloadInfo", "targetID", "NONE").errors());
	}

	@Test
	public void packageFilesAndInstallationRecords() throws Exception {
		// FILE_NAME comes from the package name, and VERSION 3.0 from the LIR inside TOOL.sp.
		Page info = client.get("command", "getLocalPackageFileInfo", "packageName", "TOOL.sp");
		assertEquals("TOOL.sp", info.value("FILE_NAME"));
		assertEquals("3.0", info.value("VERSION"));
		// Leaving out packageName gives an error instead of a lookup.
		assertEquals("The package name is empty.\n", client.get("command", "getLocalPackageFileInfo").errors());

		assertEquals("", client.get("command", "setPackageFilesDownloadInfo", "packageName", "TOOL.sp").errors());
		assertEquals("", client.get("command", "setPackageFilesInstallationInfo", "packageName", "TOOL.sp", "applicationID", "app1").errors());
		Page history = client.get("command", "getPackageFilesInstallHistoryInfo", "packageName", "TOOL.sp", "applicationID", "app1");
		assertEquals("A", history.value("INSTALL_LEVEL"));
		// The version in the history is the LIR's 3.0, since TOOL.sp holds no SAR.
		assertEquals("3.0", history.value("PACKAGE_VERSION"));
		assertTrue(history.value("DOWNLOAD_DATE").endsWith("UTC"));

		// a record written field by field (tagPath_n / tagValue_n), from the template
		assertEquals("SUCESS", client.get("command", "setInstallationHistoryRecord", "targetID", "NEW1", "tagPath_1", "PACKAGE_TYPE",
				"tagValue_1", "Custom", "tagPath_2", "PACKAGE_VERSION", "tagValue_2", "9.9").status());
		Page record = client.get("command", "getInstallationHistoryRecord", "targetID", "NEW1");
		// ID is filled from targetID, while the other fields keep the template's empty values
		// unless a pair sets them.
		assertEquals("NEW1", record.value("ID"));
		assertEquals("Custom", record.value("PACKAGE_TYPE"));
		assertEquals("9.9", record.value("PACKAGE_VERSION"));
	}

	@Test
	public void localPackageVersionsAndStatus() throws Exception {
		Page versions = client.get("command", "getLocalSourcePackagesVersionInfo", "targetID", "XYZ");
		assertEquals("XYZ.sp", versions.value("PACKAGE_NAME"));
		// The expected size is read from the file on disk instead of being fixed, since it depends
		// on how writePackage builds the archive.
		assertEquals(String.valueOf(app.data("local/download/XYZ.sp").toFile().length()), versions.value("PACKAGE_SIZE"));

		// app2 was never installed, yet the status still holds exactly one STATUS element.
		Page status = client.get("command", "getLocalSourcePackagesStatus", "targetID", "XYZ", "applicationID", "app2");
		assertEquals("XYZ", status.value("ID"));
		assertEquals(1, status.count("STATUS"));
	}

	@Test
	public void testRecords() throws Exception {
		assertEquals("SUCESS", client.get("command", "setTestDefinition", "targetID", "ABC", "applicationID", "app1", "query", "cats").status());
		Page definition = client.get("command", "getTestDefinition", "targetID", "ABC", "applicationID", "app1");
		// The definition ID joins the application and target with an underscore: app1 and ABC give
		// app1_ABC.
		assertEquals("app1_ABC", definition.value("ID"));
		assertEquals("cats", definition.value("QUERY"));

		// Each run holds status, date and count, and the count is sent as both hits and retrieved.
		String[][] runs = { { "1", "2026-12-01 10:00:00 UTC", "5" }, { "0", "2026-12-02 10:00:00 UTC", "0" }, { "1", "2026-12-03 10:00:00 UTC", "7" } };
		for (String[] run : runs) {
			assertEquals("SUCESS", client.get("command", "setTestHistory", "targetID", "ABC", "applicationID", "app1", "query", "cats",
					"status", run[0], "date", run[1], "hits", run[2], "retrieved", run[2]).status());
		}
		Page history = client.get("command", "getTestHistory", "targetID", "ABC", "applicationID", "app1");
		assertEquals(3, history.count("TEST"));
		assertEquals("100", history.value("STATUS"));
		assertEquals("app1_ABC", client.get("command", "getTestHistoryRecordCollectionList").value("ID"));

		// Keeps one entry out of the three written above.
		Page removed = client.get("command", "removeExtraTestEntriesFromTestHistoryRecord", "thrID", "app1_ABC", "maxAllowedEntries", "1",
				"deleteBatchSize", "10");
		assertEquals("3", removed.value("TOTAL_THRS"));
		history = client.get("command", "getTestHistory", "targetID", "ABC", "applicationID", "app1");
		assertEquals(1, history.count("TEST"));
		// The remaining entry is the run of 2026-12-03 with 7 hits, the latest of the three.
		assertEquals("7", history.value("HITS"));

		// The runs above only used 0 and 1, while 5 is refused.
		assertEquals("Invalid status value.\n", client.get("command", "setTestHistory", "targetID", "ABC", "applicationID", "app1",
				"query", "cats", "status", "5").errors());
	}

	@Test
	public void commandRules() throws Exception {
		Page page = client.get("command", "noSuchCommand");
		assertEquals("ERROR", page.status());
		assertEquals("Unknown command [noSuchCommand].\n", page.errors());
		// a command of the global InfoBase is not served here
		assertEquals("Unknown command [getSerialNumbers].\n", client.get("command", "getSerialNumbers").errors());

		page = client.get("command", "getTestDefinition", "targetID", "ABC");
		assertEquals("ERROR", page.status());
		// The check only looks for "pplication", so it passes whether the message writes the word
		// with a capital or a small first letter.
		assertTrue(page.errors(), page.errors().contains("pplication"));
		// An error page carries no BODY value.
		assertNull(page.value("BODY"));
	}
}
