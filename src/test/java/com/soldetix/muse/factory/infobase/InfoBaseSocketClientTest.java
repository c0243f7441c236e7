package com.soldetix.muse.factory.infobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.muse.factory.infobase.request.InfoBaseXmlRequest;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.util.InstallUtil;
import com.soldetix.muse.factory.infobase.util.net.InfoBaseConnection;
import com.soldetix.muse.infobase.stub.InfoBaseStubServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The InfoBase socket client (InfoBaseConnection, InstallUtil) against the stand-in
 * server on loopback: logon, commands, the logon again after the server forgot the session, and
 * the registration commands, which the stand-in refuses.
 */
public class InfoBaseSocketClientTest {

	private static Properties settings = new Properties();
	private static InfoBaseStubServer server;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// the shipped settings, and a user of the test
		try (InputStream in = Files.newInputStream(Paths.get("stubs/src/main/resources/infobase-stub.properties"))) {
			settings.load(in);
		}
		// Adds the user installer with password secret, which the clients below log on with.
		settings.setProperty("user.installer", "secret");
		server = new InfoBaseStubServer(settings);
		// Port 0 lets the server pick a free port.
		port = server.start(0);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void connectionLogonAndCommands() throws Exception {
		InfoBaseConnection connection = new InfoBaseConnection("127.0.0.1", port, "installer", "secret");
		// makeConnection only opens the socket; logging on is a separate step.
		connection.makeConnection();
		try {
			assertTrue(connection.doLogon());
			InfoBaseXmlResponse response = connection.executeCommand(request("getVersion"));
			assertEquals(0, response.getStatus());
			assertEquals("<VERSION>" + settings.getProperty("version") + "</VERSION>", response.getResponseMessage().trim());

			// the server ends the logon; the next command logs on again by itself
			connection.executeCommand(request("logoff"));
			response = connection.executeCommand(request("getVersion"));
			assertEquals(0, response.getStatus());
		} finally {
			connection.close();
		}

		InfoBaseConnection wrong = new InfoBaseConnection("127.0.0.1", port, "installer", "wrong");
		wrong.makeConnection();
		try {
			wrong.doLogon();
			fail("logon with a wrong password");
		} catch (MuseInfoBaseException e) {
			// The message is the server's text, passed on unchanged.
			assertEquals(InfoBaseStubServer.AUTHENTICATION_FAILED, e.getMessage());
		} finally {
			wrong.close();
		}
	}

	@Test
	public void registrationIsRefused() throws Exception {
		// the host/user/password constructor points the installer's client at this machine
		InstallUtil install = new InstallUtil(null, null, "127.0.0.1:" + port, "installer", "secret");
		assertTrue(install.verifySerialNumber("ANY").contains(InfoBaseStubServer.REFUSED));
		assertTrue(install.downloadSerialProperties("ANY").contains(InfoBaseStubServer.REFUSED));
		HashMap<String, String> registration = new HashMap<String, String>();
		registration.put(InstallUtil.RegistrationParametersName.FIRST_NAME, "Ann");
		assertTrue(install.addRegistrationInformation("ANY", registration).contains(InfoBaseStubServer.REFUSED));

		try {
			new InstallUtil(null, null, "127.0.0.1:" + port, "installer", "wrong");
			fail("logon with a wrong password");
		} catch (MuseInfoBaseException e) {
			assertEquals(InfoBaseStubServer.AUTHENTICATION_FAILED, e.getMessage());
		}
	}

	private static InfoBaseXmlRequest request(String type) throws MuseInfoBaseException {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		// Every request carries a REFERENCE_ID taken from getReferenceID.
		parameters.put("REFERENCE_ID", InfoBaseConnection.getReferenceID());
		return new InfoBaseXmlRequest(type, parameters);
	}
}
