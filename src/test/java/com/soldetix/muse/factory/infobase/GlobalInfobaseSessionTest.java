package com.soldetix.muse.factory.infobase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.muse.factory.infobase.InfoBaseWebApp.Client;
import com.soldetix.muse.factory.infobase.InfoBaseWebApp.Page;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.infobase.stub.InfoBaseStubServer;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;

import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The global InfoBase (/global, GlobalFreemarkerInfobaseSession): the source package catalogue,
 * the XQuery views, the serial number and registration records, the administration commands, and
 * the record-ID check that also asks a remote source factory (the socket stand-in).
 */
public class GlobalInfobaseSessionTest {

	private static InfoBaseStubServer remote;
	private static InfoBaseWebApp app;
	private static Client client;

	@BeforeClass
	public static void start() throws Exception {
		remote = new InfoBaseStubServer("factory", "factory-pwd", "REMOTE");
		remote.addRecord("SAR", "REM1");
		int remotePort = remote.start(0);
		app = InfoBaseWebApp.start(home -> {
			Path factories = home.resolve("WEB-INF/factory/SourceFactoriesConfiguration.xml");
			String text = new String(Files.readAllBytes(factories), StandardCharsets.UTF_8)
					.replace("enabled=\"false\"", "enabled=\"true\"").replace("<PORT>8005</PORT>", "<PORT>" + remotePort + "</PORT>")
					.replace("<USER>admin</USER>", "<USER>factory</USER>").replace("<PASSWORD></PASSWORD>", "<PASSWORD>factory-pwd</PASSWORD>");
			Files.write(factories, text.getBytes(StandardCharsets.UTF_8));
			// an update view whose query answers with two ERROR elements
			Files.write(home.resolve("WEB-INF/factory/profiles/views/check.xml"), ("<MUSE-INFOBASE-VIEW><ID>check</ID><NAME>Check</NAME><TYPE>update</TYPE>"
					+ "<QUERY><![CDATA[<CHECKED>{<ERROR>first</ERROR>, <ERROR>second</ERROR>}</CHECKED>]]></QUERY><PARAMETERS/><METADATA/></MUSE-INFOBASE-VIEW>")
					.getBytes(StandardCharsets.UTF_8));
			Path views = home.resolve("WEB-INF/factory/profiles/groups/admin/profile/views.xml");
			Files.write(views, new String(Files.readAllBytes(views), StandardCharsets.UTF_8).replace("</VIEWS>", "<VIEW><ID>check</ID><NAME>Check</NAME>"
					+ "<TYPE level=\"full\">update</TYPE><PATH>${MUSE_HOME}/factory/profiles/views/check.xml</PATH></VIEW></VIEWS>").getBytes(StandardCharsets.UTF_8));
			// the map package of source ABC, as the source factory keeps it
			InfoBaseWebApp.writePackage(home.resolve("data/sources/lib/ABC.jar"), "ABC.xml", "<MAP><NAME>ABC</NAME></MAP>");
			// a package file (LIR), to pack
			InfoBaseWebApp.writePackage(home.resolve("data/sources/temp/mnm.jar"), "mnm/Tool.class", "code");
		});
		client = app.client("global");
		assertEquals("SUCESS", client.get("command", "logon", "userID", "admin", "userPwd", "admin").status());
		// records the commands below work on
		// source ABC, exclusive to admin, before its import
		store("/db/infobase/SP/SAR", "SAR.ABC.xml", "<SAR><ID>ABC</ID><IDREF type=\"PER\">E1</IDREF></SAR>");
		store("/db/infobase/CUSTOMER/PER", "PER.E1.xml", "<PER><ID>E1</ID><IDREF type=\"PIR\">admin</IDREF></PER>");
		store("/db/infobase/SP/SAR", "SAR.XYZ.xml", "<SAR><ID>XYZ</ID><NAME>Xyz Source</NAME><PACKAGE_VERSION>2.1.0</PACKAGE_VERSION></SAR>");
		store("/db/infobase/SP/CAR", "CAR.CAR1.xml", "<CAR><ID>CAR1</ID><NAME>Car one</NAME></CAR>");
		store("/db/infobase/DEVELOPMENT/AHR/CAR", "AHR.car_CAR1.xml", "<AHR><ID>car_CAR1</ID><NAME>CAR1</NAME></AHR>");
		// a partner (the user admin), its source, and what an export and an import read
		store("/db/infobase/CUSTOMER/PIR", "PIR.admin.xml", "<PIR><ID>admin</ID><NAME>Admin partner</NAME><CUSTOMER_CODE>AD</CUSTOMER_CODE><TYPE>partner</TYPE></PIR>");
		store("/db/infobase/SP/SAR", "SAR.P1.xml", "<SAR><ID>P1</ID><NAME>Partner source</NAME><LAST_UPDATE>2026-12-01 10:00:00 UTC</LAST_UPDATE>"
				+ "<IDREF type=\"PIR\">admin</IDREF><IDREF type=\"DAR\">D1</IDREF></SAR>");
		store("/db/infobase/SP/DAR", "DAR.D1.xml", "<DAR><ID>D1</ID><NAME>Data</NAME></DAR>");
		assertEquals("SUCESS", client.get("command", "importAndPackCustomJarFile", "fileName", "mnm.jar").status());
		store("/db/infobase/SP/LIR", "LIR.modulesutil_jar.xml", "<LIR><ID>modulesutil_jar</ID><DATE_UPDATED>2026-12-01 10:00:00 UTC</DATE_UPDATED></LIR>");
		store("/db/infobase/lists", "XF_.SF_PROPERTIES.xml", "<SF_PROPERTIES><ID>SF1</ID></SF_PROPERTIES>");
		store("/db/infobase/templates", "PIR.xxx.xml", "<PIR><ID/><NAME/><CUSTOMER_CODE/><TYPE/></PIR>");
		store("/db/infobase/templates", "PGR.xxx.xml", "<PGR><ID/><NAME/><TYPE/><AUTOUPDATE/><READONLY/><LIMIT/><IDREF type=\"PIR\"/></PGR>");
		store("/db/infobase/templates", "AHR.xxx.xml", "<AHR><ID/><NAME/><STATUS/><TYPE/><UPDATED_BY/><DATES><UPDATED/></DATES><USER_IP/><UPDATES_ARCHIVE/></AHR>");
	}

	/** Stores an XML file in the database (administration command storeFileIntoDatabase). */
	private static void store(String collection, String name, String xml) throws Exception {
		assertEquals("SUCESS", client.upload("uploadFile", name, xml.getBytes(StandardCharsets.UTF_8), "command", "storeFileIntoDatabase",
				"collection", collection, "fileName", name).status());
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			if (app != null) {
				app.stop();
			}
		} finally {
			remote.stop();
		}
	}

	@Test
	public void importRepackListAndDownloadSourcePackage() throws Exception {
		// imports the source record, then repacks the map package with its records into ABC.sp
		Page imported = client.get("command", "importAndRepack", "sourcePackageType", "SAR", "sarID", "ABC", "mapTargetID", "ABC",
				"sourcePackage", "ABC.jar", "rePackedSourcePackageName", "ABC.sp", "sourceName", "Abc Source", "packageVersion", "1.0.0",
				"description", "Test source", "carInfos", "CAR1:Car one:1.0");
		assertEquals("", imported.errors());
		assertEquals("true", imported.value("IMPORTED"));
		assertEquals("CAR1", imported.value("CARs"));
		Path repacked = app.data("download/ABC.sp");
		try (java.util.jar.JarFile jar = new java.util.jar.JarFile(repacked.toFile())) {
			assertTrue(jar.getEntry("ABC.jar") != null);
			assertTrue(new String(jar.getInputStream(jar.getEntry("infobase/SAR.ABC.xml")).readAllBytes(), StandardCharsets.UTF_8).contains("<NAME>Abc Source</NAME>"));
			assertTrue(jar.getEntry("infobase/CAR.CAR1.xml") != null);
			assertTrue(jar.getEntry("infobase/AHR.car_CAR1.xml") != null);
		}

		Page list = client.get("command", "getGlobalSourcePackagesInfo", "targetID", "ABC", "targetID", "XYZ");
		assertEquals(2, list.count("RESULT"));
		assertEquals("Abc Source", list.value("NAME"));
		assertEquals("admin", list.value("UPDATED_BY"));
		// the import kept the exclusivity
		assertTrue(client.get("command", "extractFileFromDatabase", "collection", "/db/infobase/SP/SAR", "fileName", "SAR.ABC.xml").text()
				.contains("<IDREF type=\"PER\">E1</IDREF>"));
		assertEquals("1.0.0", client.get("command", "getGlobalSourcePackagesVersionInfo", "targetID", "ABC").value("VERSION"));
		assertEquals("Test source", client.get("command", "getSourcesDescription", "sourceID", "ABC").value("DESCRIPTION"));
		// a field changed in place
		assertEquals("SUCESS", client.get("command", "updateRecord", "recordType", "SAR", "recordID", "ABC", "field_DESCRIPTION", "Changed").status());
		assertEquals("Changed", client.get("command", "getSourcesDescription", "sourceID", "ABC").value("DESCRIPTION"));
		// and emptied
		assertEquals("SUCESS", client.get("command", "updateRecord", "recordType", "SAR", "recordID", "ABC", "field_DESCRIPTION", "").status());
		assertEquals("", client.get("command", "getSourcesDescription", "sourceID", "ABC").value("DESCRIPTION"));

		byte[] file = Files.readAllBytes(repacked);
		// inside the response, base64
		Page packages = client.get("command", "getSourcePackages", "targetID", "ABC");
		assertEquals("ABC.sp", packages.value("SOURCE_PACKAGE"));
		assertArrayEquals(file, Base64.getMimeDecoder().decode(packages.value("DATA")));
		// streamed
		Page download = client.get("command", "downloadSourcePackage", "sourcePackageName", "ABC.sp");
		assertEquals("attachment; filename=\"ABC.sp\"", download.disposition);
		assertArrayEquals(file, download.bytes);
		assertEquals("You do not have access to download this Source Package.\n",
				client.get("command", "downloadSourcePackage", "sourcePackageName", "NONE").errors());
		// repacking needs the name of the map package
		assertEquals("Source Package name is missing.\n", client.get("command", "importAndRepack", "sourcePackageType", "SAR", "sarID", "ABC",
				"mapTargetID", "ABC", "rePackedSourcePackageName", "ABC.sp", "sourceName", "Abc Source", "carInfos", "CAR1").errors());
	}

	@Test
	public void repackUpdatedSourceWithoutCarsAndAars() throws Exception {
		Page repacked = client.get("command", "repackUpdatedSource", "SAR", "ABC");
		assertEquals(repacked.text(), "", repacked.errors());
	}

	@Test
	public void partnerDatabaseExportAndImport() throws Exception {
		Page export = client.get("command", "exportPartnerSpRelatedRecords");
		assertEquals("", export.errors());
		assertEquals("admin", export.value("PARTNER"));
		Path location = java.nio.file.Paths.get(export.value("EXPORT_LOCATION"));
		assertTrue(location.startsWith(app.data("tmp/exports/admin")));
		assertTrue(Files.exists(location.resolve("manifest.xml")));
		assertTrue(Files.exists(location.resolve("db/infobase/SP/SAR/SAR.P1.xml")));
		assertTrue(Files.exists(location.resolve("db/infobase/SP/DAR/DAR.D1.xml")));
		assertTrue(new String(Files.readAllBytes(location.resolve("db/infobase/SP/partner_sp_record_ids.xml")), StandardCharsets.UTF_8)
				.contains("<IDREF type=\"SAR\">P1</IDREF>"));
		assertTrue(Files.notExists(location.resolve("db/infobase/SP/SAR/SAR.XYZ.xml")));

		// imported back here, the records it already has are put aside as conflicts
		Page imported = client.get("command", "importPartnerSpRelatedRecords", "dbPath", location.toString());
		assertEquals("", imported.errors());
		assertEquals("P1", imported.value("SAR"));
		assertEquals("D1", imported.value("DAR"));
		Page conflicts = client.get("command", "getConflictualRecords");
		assertTrue(conflicts.text(), conflicts.text().contains("<PATH>/db/infobase/conflicts/SP/SAR/SAR.P1.xml</PATH>"));
		// the import adds its two partners beside admin
		assertEquals(3, client.get("command", "getPartners").count("RESULT"));

		assertEquals("P1", client.get("command", "getPartnerUpdatedSpIDs", "updatedAfter", "2026-11-01 00:00:00 UTC").value("PACKAGE"));
		// a record changed by updateRecord is stamped
		String before = MuseInfoBaseUtil.getUTCTime(new Date(System.currentTimeMillis() - 1000));
		assertEquals("SUCESS", client.get("command", "updateRecord", "recordType", "SAR", "recordID", "P1", "field_NAME", "Renamed").status());
		assertEquals("P1", client.get("command", "getPartnerUpdatedSpIDs", "updatedAfter", before).value("PACKAGE"));
		assertEquals("admin", client.get("command", "getGlobalSourcePackagesInfo", "targetID", "P1").value("UPDATED_BY"));
		assertEquals("Missing parameter: [dbPath]\n", client.get("command", "importPartnerSpRelatedRecords").errors());
	}

	@Test
	public void exportKeepsTheFolderOfAnExportOfTheSameSecond() throws Exception {
		// the folders an export of admin made in this second or the next ones has
		long now = System.currentTimeMillis();
		Path[] made = new Path[10];
		for (int i = 0; i < made.length; i++) {
			made[i] = app.data("tmp/exports/admin/export-db-records-admin-" + MuseInfoBaseUtil.doID(MuseInfoBaseUtil.getUTCTime(new Date(now + i * 1000L))));
			Files.createDirectories(made[i]);
			Files.write(made[i].resolve("manifest.xml"), "<REPORT/>".getBytes(StandardCharsets.UTF_8));
		}
		try {
			String errors = client.get("command", "exportPartnerSpRelatedRecords").errors();
			assertTrue(errors, errors.contains("Unable to create export directory"));
			for (Path folder : made) {
				assertTrue(folder.toString(), Files.exists(folder.resolve("manifest.xml")));
			}
		} finally {
			for (Path folder : made) {
				Files.deleteIfExists(folder.resolve("manifest.xml"));
				Files.deleteIfExists(folder);
			}
		}
	}

	@Test
	public void packageFiles() throws Exception {
		// mnm.jar, packed by start() into mnm.jar.sp with its LIR record
		Page packages = client.get("command", "getPackages", "targetID", "mnm.jar", "packagesType", "LIR");
		assertEquals("", packages.errors());
		assertArrayEquals(Files.readAllBytes(app.data("download/mnm.jar.sp")), Base64.getMimeDecoder().decode(packages.value("DATA")));
		Page info = client.get("command", "getGlobalPackagesFileInfo", "packageName", "mnm.jar");
		assertEquals("mnm.jar.sp", info.value("FILE_NAME"));
		assertTrue(info.value("DATE_UPDATED"), info.value("DATE_UPDATED").endsWith(" UTC"));
		assertEquals("attachment; filename=\"mnm.jar.sp\"", client.get("command", "downloadPackageFile", "packageName", "mnm.jar").disposition);
	}

	@Test
	public void packageFileExclusiveToThePartnerThroughItsExclusiveRecord() throws Exception {
		// own.jar is exclusive (PER E1) to admin, other.jar (PER E2) to another partner
		store("/db/infobase/CUSTOMER/PER", "PER.E2.xml", "<PER><ID>E2</ID><IDREF type=\"PIR\">other</IDREF></PER>");
		store("/db/infobase/SP/LIR", "LIR.own_jar.xml", "<LIR><ID>own_jar</ID><IDREF type=\"PER\">E1</IDREF></LIR>");
		store("/db/infobase/SP/LIR", "LIR.other_jar.xml", "<LIR><ID>other_jar</ID><IDREF type=\"PER\">E2</IDREF></LIR>");
		Files.write(app.data("download/own.jar.sp"), "own".getBytes(StandardCharsets.UTF_8));
		Files.write(app.data("download/other.jar.sp"), "other".getBytes(StandardCharsets.UTF_8));
		Page own = client.get("command", "getPackages", "targetID", "own.jar", "packagesType", "LIR");
		assertEquals("", own.errors());
		assertEquals("own", new String(Base64.getMimeDecoder().decode(own.value("DATA")), StandardCharsets.UTF_8));
		assertEquals("You do not have access to download this package [other.jar.sp].\n",
				client.get("command", "getPackages", "targetID", "other.jar", "packagesType", "LIR").errors());
	}

	@Test
	public void aSecureDatabaseLocationIsRefusedRatherThanReachedInTheClear() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		try {
			new InfoBaseManager("xmldb:exist:https://admin:secret@127.0.0.1:" + port + "/exist/xmlrpc");
			fail("an https location was taken");
		} catch (MalformedURLException e) {
			assertEquals("Secure XML:DB locations are not supported.", e.getMessage());
		}
	}

	@Test
	public void xqueryViews() throws Exception {
		Page views = client.get("command", "listViews");
		assertEquals("sources", views.value("ID"));
		assertEquals("Source packages", views.value("NAME"));

		Page view = client.get("command", "displayView", "viewID", "sources", "name", "Xyz");
		assertEquals(1, view.count("SOURCE"));
		assertEquals("XYZ", view.value("ID"));
		assertEquals("Xyz", ((org.w3c.dom.Element) view.response().getElementsByTagName("PARAM").item(0)).getElementsByTagName("VALUE").item(0).getTextContent());
		assertEquals(0, client.get("command", "displayView", "viewID", "sources", "name", "nothing like it").count("SOURCE"));
		assertEquals("View unknown not found.\n", client.get("command", "displayView", "viewID", "unknown").errors());
		// every ERROR the view answers is reported
		assertEquals("first\nsecond\n", client.get("command", "displayView", "viewID", "check").errors());
	}

	@Test
	public void groupHomeFromTheDefaultGroupsFile() {
		assertEquals("${MUSE_HOME}/factory/profiles/groups/admin",
				new MuseInfoBaseUserManager(MuseInfoBaseUserManager.GROUPS_CONFIG_FILE).getGroupHome("admin"));
	}

	@Test
	public void displayXmlOfStoredRecord() throws Exception {
		store("/db/infobase/lists", "NOTE.2.xml", "<NOTE><TEXT>caf\u00e9</TEXT></NOTE>");
		Page page = client.get("command", "displayXML", "collection", "/db/infobase/lists", "fileName", "NOTE.2.xml", "useRemoteFile", "true");
		assertTrue(page.text(), page.text().contains("<TEXT>caf\u00e9</TEXT>"));
	}

	@Test
	public void serialNumberAndRegistrationRecords() throws Exception {
		// a back-office record under a made-up ID; no licence is made from it
		assertEquals("SUCESS", client.get("command", "addSerialNumber", "sn", "RECORD-1", "ips", "127.0.0.1", "startLifespan", "2026-01-01",
				"endLifespan", "2026-12-31", "note", "test record").status());
		Page list = client.get("command", "getSerialNumbers");
		assertEquals("RECORD-1", list.value("ID"));
		assertEquals("enabled", list.value("STATUS"));

		assertEquals("SUCESS", client.get("command", "disableSerialNumber", "sn", "RECORD-1").status());
		assertEquals("The serial number [RECORD-1] is disabled.\n", client.get("command", "verifySerialNumber", "sn", "RECORD-1").errors());
		assertEquals("SUCESS", client.get("command", "enableSerialNumber", "sn", "RECORD-1").status());
		Page record = client.get("command", "verifySerialNumber", "sn", "RECORD-1");
		assertEquals("enabled", record.value("STATUS"));
		assertEquals("127.0.0.1", record.value("IP"));
		assertEquals(3, record.count("EVENT"));

		// extended to a later period, it is not valid yet
		assertEquals("SUCESS", client.get("command", "extendSerialNumber", "sn", "RECORD-1", "ips", "127.0.0.1", "startLifespan", "2099-01-01",
				"endLifespan", "2099-12-31", "note", "renewed").status());
		assertEquals("The serial number [RECORD-1] is not valid before 2099-01-01.\n", client.get("command", "verifySerialNumber", "sn", "RECORD-1").errors());
		assertEquals("2099-12-31", client.get("command", "getSerialNumbers").value("LIFESPAN_END"));

		assertEquals("SUCESS", client.get("command", "addRegistrationInformation", "sn", "RECORD-1", "FIRST_NAME", "Ann").status());
		assertEquals("SUCESS", client.get("command", "deleteSerialNumber", "sn", "RECORD-1").status());
		assertEquals(0, client.get("command", "getSerialNumbers").count("RESULT"));
		assertEquals("ERROR", client.get("command", "verifySerialNumber", "sn", "bad sn!").status());
	}

	@Test
	public void administration() throws Exception {
		Page stored = client.upload("uploadFile", "NOTE.1.xml", "<NOTE><TEXT>kept</TEXT></NOTE>".getBytes(StandardCharsets.UTF_8), "command",
				"storeFileIntoDatabase", "collection", "/db/infobase/lists", "fileName", "NOTE.1.xml");
		assertEquals("SUCESS", stored.status());
		Page extracted = client.get("command", "extractFileFromDatabase", "collection", "/db/infobase/lists", "fileName", "NOTE.1.xml");
		assertEquals("attachment; filename=\"NOTE.1.xml\"", extracted.disposition);
		assertTrue(extracted.text(), extracted.text().contains("<TEXT>kept</TEXT>"));
		assertEquals("ERROR", client.upload("uploadFile", "bad.xml", "not xml".getBytes(StandardCharsets.UTF_8), "command", "storeFileIntoDatabase",
				"collection", "/db/infobase/lists", "fileName", "bad.xml").status());

		assertEquals("SUCESS", client.get("command", "reindexCollection", "collectionPath", "/db/infobase").status());
		assertEquals("SUCESS", client.get("command", "clearCacheFromInfobaseManager").status());
		assertEquals("SUCESS", client.get("command", "createSARIndex").status());
		Page index = client.get("command", "extractFileFromDatabase", "collection", "/db/infobase/lists", "fileName", "SAR_INDEX.xml");
		assertTrue(index.text(), index.text().contains("<ID>XYZ</ID>"));
		// a stored XQuery function (functions/NAME.xq); this one is also well-formed XML, so the upload stores it
		store("/db/infobase/functions", "flagNote.xq", "<DONE>{update insert <FLAG/> into doc('/db/infobase/lists/NOTE.1.xml')/NOTE}</DONE>");
		assertEquals("SUCESS", client.get("command", "query", "functionName", "flagNote").status());
		assertTrue(client.get("command", "extractFileFromDatabase", "collection", "/db/infobase/lists", "fileName", "NOTE.1.xml").text().contains("<FLAG/>"));
		assertEquals("Function [none] not found.\n", client.get("command", "query", "functionName", "none").errors());

		store("/db/infobase/lists", "STATUS_CODES.xml", "<STATUS_CODES><STATUS code=\"100\">New</STATUS><STATUS code=\"700\">Live</STATUS></STATUS_CODES>");
		assertEquals(2, client.get("command", "getDevelopmentStatusCodes").count("STATUS"));
	}

	@Test
	public void recordIDsOfLocalAndRemoteFactories() throws Exception {
		Page page = client.get("command", "getRecordIDsInfo", "recordIDs", "XYZ;REM1;NEW1", "recordTypes", "SAR;SAR;SAR",
				"appendRemoteInfo", "true", "prefixValidate", "false", "timeout", "5000");
		String text = page.text();
		assertEquals(text, "SUCESS", page.status());
		// XYZ is here, REM1 only at the remote factory, NEW1 nowhere
		assertTrue(text, text.matches("(?s).*<ID>XYZ</ID>\\s*<TYPE>SAR</TYPE>\\s*<STATUS>1</STATUS>\\s*<INFO owned=\"true\" providerID=\"local\" status=\"1\"/>"
				+ "\\s*<INFO host=\"127.0.0.1\" owned=\"false\" providerID=\"remote\" status=\"0\"/>.*"));
		assertTrue(text, text.matches("(?s).*<ID>REM1</ID>\\s*<TYPE>SAR</TYPE>\\s*<STATUS>1</STATUS>\\s*<INFO owned=\"false\" providerID=\"local\" status=\"0\"/>"
				+ "\\s*<INFO host=\"127.0.0.1\" owned=\"true\" providerID=\"remote\" status=\"1\"/>.*"));
		assertTrue(text, text.matches("(?s).*<ID>NEW1</ID>\\s*<TYPE>SAR</TYPE>\\s*<STATUS>0</STATUS>.*"));
	}
}
