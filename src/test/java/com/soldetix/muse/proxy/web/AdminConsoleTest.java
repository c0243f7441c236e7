/*
 * Drives the administrator console of one proxy through a cookie-keeping Browser: login and
 * logout, each page, sessions, statistics mappings, log downloads, licence information and the
 * password tools. All tests share the proxy started in start, which first adds a trailing comment
 * to the server statistics file. Tests that change shared state put it back before returning: the
 * serial, the passwords and hosts files, and the statistics mapping at index 0 are all restored in
 * finally blocks or by a later delete. This keeps the other tests independent of run order. Some
 * checks read the proxy's state directly through MuseProxy, which runs in the same JVM.
 */
package com.soldetix.muse.proxy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The administrator console (WebModuleAdministrator and its pages) of the shipped Administrator
 * web context, used from a browser: login through the "administrator" JAAS entry, the
 * configuration and status pages, navigation sessions, statistics mappings, log files, logout.
 */
public class AdminConsoleTest {

    /**
     * Temporary root for the proxy files; aConfigurationFileIsCopiedAsItIs also creates its backup
     * copy here.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * One running proxy shared by every test; it is null if setup failed before assignment.
     */
    private static ProxyHarness proxy;

    @BeforeClass
    public static void start() throws Exception {
        proxy = new ProxyHarness(folder.getRoot());
        // the statistics file gets a second comment after its header comment
        Path statistics = proxy.file("proxy/modules/statistics/server/ServerIPsCustomStatistics.xml");
        // The note goes just before the closing root tag, so the file keeps its original header
        // comment first and this one later.
        // savingTheStatisticsMappingsKeepsTheHeaderCommentOfTheFile needs that layout.
        Files.writeString(statistics, Files.readString(statistics).replace("</ICE-CONFIG>", "  <!-- a later note -->\n</ICE-CONFIG>"));
        proxy.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (proxy != null) {
            proxy.stop();
        }
    }

    /** A browser logged in to the console. */
    private static Browser admin() throws Exception {
        // Each call starts a new Browser with no cookie, so each returns a separate client
        // session. theStatusPagesShowConnectionsAndClientSessions relies on that to get a second
        // session it can delete.
        Browser browser = new Browser(proxy);
        Reply reply = browser.post("/admin/", "userName", "administrator", "userPassword", "admin");
        assertEquals(reply.toString(), 200, reply.status);
        assertNotNull(browser.cookie());
        return browser;
    }

    @Test
    public void theAdministratorLogsInAndSeesTheConfiguration() throws Exception {
        Browser browser = new Browser(proxy);
        // Without a cookie the console answers 200 with the login form, not 403.
        Reply reply = browser.get("/admin/");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("name=\"userPassword\""));

        reply = browser.post("/admin/", "userName", "administrator", "userPassword", "admin");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("Administrator console"));

        reply = browser.get("/admin/Configuration");
        assertEquals(reply.toString(), 200, reply.status);
        // The configuration page shows the absolute path of the main configuration file inside the
        // temporary folder, and its content escaped as HTML entities.
        assertTrue(reply.text(), reply.text().contains(proxy.file("proxy/MuseProxy.xml").toString()));
        assertTrue(reply.text(), reply.text().contains("&lt;REQUEST_HANDLERS_CONFIGURATION_FILE&gt;"));

        // the page the console shows when the login has timed out
        reply = browser.get("/admin/timeout");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("name=\"userPassword\""));
    }

    @Test
    public void everyConsolePageIsRendered() throws Exception {
        Browser browser = admin();
        // Every listed path must render with status 200 and at least one h1 or h2 heading. A
        // transform that failed with an empty or error body would miss the heading.
        for (String path : new String[] {"/", "/connections", "/sessions", "/sessions/session", "/sessions/session/navigation",
                "/TinyURL", "/logfiles", "/Configuration", "/HostsXml", "/PasswordsXml", "/JaasConfig", "/JaasPolicy", "/SAMLAuth",
                "/SSOAuth", "/cache/stats", "/cache/empty", "/cache/files", "/servers", "/update", "/BackupRestore", "/advanced/VM",
                "/advanced/operations", "/RewriteURL", "/UnRewriteURL", "/EncryptPassword", "/DecryptPassword", "/HMACLinkGenerator",
                "/EvaluateRegex", "/Shortcuts", "/statistics/server", "/statistics/server/edit", "/tests", "/timeout"}) {
            Reply reply = browser.get("/admin" + path);
            assertEquals(path + ": " + reply, 200, reply.status);
            assertTrue(path + ": " + reply.text(), reply.text().matches("(?s).*<h[12]>.*"));
        }
        // The log is shared with earlier requests, so this also catches stylesheet errors raised
        // by pages rendered before this test.
        String log = Files.readString(proxy.file("proxy/logs/MuseProxy.log"));
        assertFalse(log, log.contains("Error applying stylesheet"));
    }

    @Test
    public void theAboutAndLicencePagesShowTheVersionAndTheSerialAndAMadeUpKeyFileIsRefused() throws Exception {
        Browser browser = admin();
        Reply reply = browser.get("/admin/ajax?action=getAboutInformationContent");
        assertEquals(reply.toString(), 200, reply.status);
        // The version shown must be the formatted one from getVersion.
        assertTrue(reply.text(), reply.text().contains("Version: " + MuseProxy.getVersion()));

        reply = browser.get("/admin/ajax?action=getAboutLicenseInformationContent");
        assertTrue(reply.text(), reply.text().contains("<dt>SERIAL_PROPERTIES</dt>") && reply.text().contains("<dt>LICENSE_TYPE</dt>"));
        assertFalse(reply.text(), reply.text().contains("LICENSE_KEY_IS_INVALID"));
        // The installed serial is kept so that the finally block can put back the same instance; a
        // swapped-in test licence would otherwise leak into later tests.
        MuseProxySerial licence = MuseProxy.getMuseProxySerial();
        MuseProxy.setMuseProxySerial(new ProxyHarness.TestLicence(false, true));
        try {
            reply = browser.get("/admin/ajax?action=getAboutLicenseInformationContent");
            // With the substituted licence the page must show the short out-of-validity-interval
            // message.
            assertTrue(reply.text(), reply.text().contains(MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR_SHORT));
        } finally {
            MuseProxy.setMuseProxySerial(licence);
        }

        // proxy/License.txt is not shipped: the page shows the file the code read
        reply = browser.get("/admin/ajax?action=getAboutLicenseAgreementContent");
        assertTrue(reply.text(), reply.text().contains("File: " + proxy.file("proxy/License.txt")));

        // A multipart body with boundary b: one part names the action, the other uploads a
        // plain-text serial.properties.
        String body = "--b\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupdateSerialPropertiesFile\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"newSerialPropertiesFile\"; filename=\"serial.properties\"\r\n\r\nserialNumber=1\r\n--b--\r\n";
        // Sent raw because the multipart content type and the boundary must be set by hand; the
        // cookie is copied from the logged-in browser.
        reply = proxy.request("POST", "/admin/ajax", body, "Host: 127.0.0.1:" + proxy.port(), "Cookie: " + browser.cookie(),
                "Content-Type: multipart/form-data; boundary=b");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("ERROR: The License Key File [") && reply.text().contains("cannot be read: Encrypted files"));
        // The refused upload must not leave a serial.properties file in the proxy folder.
        assertFalse(Files.exists(proxy.file("proxy/serial.properties")));
        // The running serial must stay the same object as before the upload.
        assertSame(licence, MuseProxy.getMuseProxySerial());
    }

    @Test
    public void theRewritingProxyTestPageShowsTheFailedConnection() throws Exception {
        Reply reply = admin().get("/admin/tests/RewritingProxyTests");
        assertEquals(reply.toString(), 200, reply.status);
        // The test page must report the URL it used through the proxy's own port and the
        // configured target host.
        assertTrue(reply.text(), reply.text().contains("URL: http://127.0.0.1:" + proxy.port() + "/?"));
        assertTrue(reply.text(), reply.text().contains("Target: http://www.proxytest.example/"));
    }

    @Test
    public void aWrongPasswordOrAUserOutsideTheAdministratorsGroupIsRefused() throws Exception {
        // Three failing pairs: a wrong password, a user outside the administrators group, and an
        // unknown user.
        for (String[] login : new String[][] {{"administrator", "wrong"}, {"user", "user"}, {"nobody", "admin"}}) {
            Browser browser = new Browser(proxy);
            Reply reply = browser.post("/admin/", "userName", login[0], "userPassword", login[1]);
            assertEquals(login[0] + ": " + reply, 403, reply.status);
            assertTrue(reply.text(), reply.text().contains("Login failed"));
            reply = browser.get("/admin/Configuration");
            // A later page is still refused, so the failed login left no usable session behind.
            assertEquals(reply.toString(), 403, reply.status);
        }
    }

    @Test
    public void anAccountWithoutAGroupIsRefused() throws Exception {
        // the console asks for the "administrators" group, which an account without a group lacks
        Path passwords = proxy.file("proxy/passwords.xml");
        Path hosts = proxy.file("proxy/hosts.xml");
        String shippedPasswords = Files.readString(passwords);
        String shippedHosts = Files.readString(hosts);
        // A user record with no group, plus a host rule allowing it from loopback, so the refusal
        // can only come from the missing group.
        Files.writeString(passwords, shippedPasswords.replace("</USERS>", "<USER_RECORD><ID>bare</ID><PWD>bare</PWD></USER_RECORD></USERS>"));
        Files.writeString(hosts, shippedHosts.replace("</HOSTS>", "<USER_RULE><ID>bare</ID><ALLOW>127.0.0.1</ALLOW></USER_RULE></HOSTS>"));
        try {
            Reply reply = new Browser(proxy).post("/admin/", "userName", "bare", "userPassword", "bare");
            assertEquals(reply.toString(), 403, reply.status);
        } finally {
            // The shipped files are written back even if the assertion fails, so later logins in
            // the shared proxy see the original users.
            Files.writeString(passwords, shippedPasswords);
            Files.writeString(hosts, shippedHosts);
        }
    }

    @Test
    public void aConsolePageAsksForALoginFirstAndUnknownPagesAreNotFound() throws Exception {
        Reply reply = new Browser(proxy).get("/admin/sessions");
        assertEquals(reply.toString(), 403, reply.status);
        // The login form keeps the requested path in initialURL, and no session data may appear
        // before login.
        assertTrue(reply.text(), reply.text().contains("name=\"initialURL\" value=\"/admin/sessions\""));
        assertTrue(reply.text(), reply.text().contains("name=\"userPassword\""));
        assertFalse(reply.text(), reply.text().contains("CLIENT_SESSION"));

        // Once logged in, an unknown console path gives 404 rather than the login form.
        reply = admin().get("/admin/no-such-page");
        assertEquals(reply.toString(), 404, reply.status);
    }

    @Test
    public void logoutEndsTheSessionAndASecondLogoutFails() throws Exception {
        Browser browser = admin();
        String cookie = browser.cookie();
        Reply reply = browser.post("/admin/", "action", "logout");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("Logged out"));
        // DELETE_CLIENT_SESSION_ON_LOGOUT: the cookie is expired and the session is gone
        assertTrue(reply.header("Set-Cookie"), reply.header("Set-Cookie").contains("Expires="));
        assertNull(browser.cookie());
        // The session id is the cookie text after its first '='; for example "x=ab12" gives
        // "ab12".
        String id = cookie.substring(cookie.indexOf('=') + 1);
        // the handler removes the session once the reply is written
        for (int i = 0; i < 50 && MuseProxy.getSessionManager().getSessions().containsKey(id); i++) {
            Thread.sleep(20);
        }
        assertFalse(MuseProxy.getSessionManager().getSessions().containsKey(id));

        // The browser no longer holds a cookie, so this logout has no session to end; it still
        // returns 200 but reports the failure.
        reply = browser.post("/admin/", "action", "logout");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("Logout failed"));
    }

    @Test
    public void theStatusPagesShowConnectionsAndClientSessions() throws Exception {
        Browser browser = admin();
        String id = browser.sessionId();

        Reply reply = browser.get("/admin/connections");
        assertEquals(reply.toString(), 200, reply.status);
        // The connections page lists the request that produced it, marked as a CLIENT connection.
        assertTrue(reply.text(), reply.text().contains("<td>/admin/connections</td>"));
        assertTrue(reply.text(), reply.text().contains("<td>CLIENT</td>"));

        reply = browser.get("/admin/sessions");
        assertEquals(reply.toString(), 200, reply.status);
        // The sessions page links each session id to its detail page through clientSessionID.
        assertTrue(reply.text(), reply.text().contains("clientSessionID=" + id + "\">" + id + "</a>"));

        reply = browser.get("/admin/sessions/session?clientSessionID=" + id);
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("Client session " + id));
        assertTrue(reply.text(), reply.text().contains("<td>Administrator</td>"));
        assertTrue(reply.text(), reply.text().contains("<td>administrator</td>"));

        // another client session, deleted from the sessions page
        Browser other = admin();
        String otherId = other.sessionId();
        // The first browser deletes the second one's session by id through the sessions page.
        reply = browser.get("/admin/sessions?deleteClientSession=" + otherId);
        assertEquals(reply.toString(), 200, reply.status);
        assertFalse(reply.text(), reply.text().contains(otherId));
        assertFalse(MuseProxy.getSessionManager().getSessions().containsKey(otherId));
        // The deleted browser's cookie no longer matches a session, so it is asked to log in
        // again.
        assertEquals(403, other.get("/admin/sessions").status);
    }

    @Test
    public void navigationSessionsAreListedAndDeleted() throws Exception {
        Browser browser = admin();
        String id = browser.sessionId();
        // The proxy runs in the same JVM, so the test can reach the live ClientSession behind the
        // browser's cookie.
        ClientSession clientSession = MuseProxy.getSessionManager().getSessions().get(id);
        // what a source action leaves in the client session
        NavigationSession navigationSession = clientSession.addNavigationSession("navtest1");
        navigationSession.setOriginalURL("http://127.0.0.1:1/catalogue/");

        Reply reply = browser.get("/admin/sessions/session/navigation?clientSessionID=" + id);
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("<td>navtest1</td>"));
        assertTrue(reply.text(), reply.text().contains("<td>http://127.0.0.1:1/catalogue/</td>"));

        // Deleting by navigation session id through a query parameter must remove it from both the
        // page and the ClientSession.
        reply = browser.get("/admin/sessions/session/navigation?clientSessionID=" + id + "&deleteNavigationSession=navtest1");
        assertEquals(reply.toString(), 200, reply.status);
        assertFalse(reply.text(), reply.text().contains("<td>navtest1</td>"));
        assertTrue(reply.text(), reply.text().contains("No Navigation Session was found."));
        assertNull(clientSession.getNavigationSession("navtest1"));
    }

    @Test
    public void aStatisticsMappingIsAddedShownAndSavedToItsFile() throws Exception {
        Browser browser = admin();
        // The regex has escaped dots, and the page must show it with its backslashes intact. Index
        // 0 puts the new mapping first.
        String mapping = "<STATISTICS_MAPPING><SERVER_IPS_PATTERNS><SERVER_IPS_PATTERN>10\\.9\\.8\\..*</SERVER_IPS_PATTERN>"
                + "</SERVER_IPS_PATTERNS><ENABLED_ATTRIBUTES><ATTRIBUTE>TotalRequestsNr</ATTRIBUTE></ENABLED_ATTRIBUTES></STATISTICS_MAPPING>";
        Reply reply = browser.post("/admin/statistics/server/edit", "action", "save", "newServerStatisticsMappingIndex", "0", "mapping", mapping);
        assertEquals(reply.toString(), 200, reply.status);
        // The save action answers with a bare text message, not a page.
        assertEquals("The Mapping was successfully saved.", reply.text());

        reply = browser.get("/admin/statistics/server");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("10\\.9\\.8\\..*"));

        reply = browser.get("/admin/statistics/server/edit?currentServerStatisticsMappingIndex=0");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("(EDIT)"));
        assertTrue(reply.text(), reply.text().contains("&lt;ATTRIBUTE&gt;TotalRequestsNr&lt;/ATTRIBUTE&gt;"));

        // Saving writes the mapping to the statistics file on disk, not just to memory.
        String saved = Files.readString(proxy.file("proxy/modules/statistics/server/ServerIPsCustomStatistics.xml"));
        assertTrue(saved, saved.contains("10\\.9\\.8\\..*"));

        // deleted again from the statistics page
        reply = browser.get("/admin/statistics/server?action=delete&currentServerStatisticsMappingIndex=0");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("The Mapping was deleted successfully."));
        assertFalse(reply.text(), reply.text().contains("10\\.9\\.8\\..*"));
    }

    @Test
    public void savingTheStatisticsMappingsKeepsTheHeaderCommentOfTheFile() throws Exception {
        Browser browser = admin();
        String mapping = "<STATISTICS_MAPPING><SERVER_IPS_PATTERNS><SERVER_IPS_PATTERN>10\\.7\\..*</SERVER_IPS_PATTERN>"
                + "</SERVER_IPS_PATTERNS></STATISTICS_MAPPING>";
        // The save sits outside the try, so if it fails there is no mapping at index 0 for the
        // cleanup to delete.
        Reply reply = browser.post("/admin/statistics/server/edit", "action", "save", "newServerStatisticsMappingIndex", "0", "mapping", mapping);
        assertEquals("The Mapping was successfully saved.", reply.text());
        try {
            String saved = Files.readString(proxy.file("proxy/modules/statistics/server/ServerIPsCustomStatistics.xml"));
            // This text is from the file's header comment; it must survive a save even though a
            // second comment follows it.
            assertTrue(saved, saved.contains("No custom mapping: every server IP counts all its traffic."));
        } finally {
            browser.get("/admin/statistics/server?action=delete&currentServerStatisticsMappingIndex=0");
        }
    }

    @Test
    public void anInvalidStatisticsMappingIsRefused() throws Exception {
        Reply reply = admin().post("/admin/statistics/server/edit", "action", "save", "newServerStatisticsMappingIndex", "0",
                "mapping", "<STATISTICS_MAPPING><SERVER_IPS_PATTERNS/></STATISTICS_MAPPING>");
        assertEquals(reply.toString(), 200, reply.status);
        // An empty SERVER_IPS_PATTERNS element is refused with an ERR text ending in a bar, and
        // nothing is saved.
        assertEquals("ERR: The Mapping must contain at least one Server IP(s) Pattern.|", reply.text());
    }

    @Test
    public void theLogFilesAreListedAndDownloadedAsAZip() throws Exception {
        Browser browser = admin();
        Reply reply = browser.get("/admin/logfiles");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains(proxy.file("proxy/logs").toString()));
        assertTrue(reply.text(), reply.text().contains("<td>MuseProxy.log</td>"));
        assertTrue(reply.text(), reply.text().contains("<td>MuseProxyAccess.log</td>"));

        // File names are separated by semicolons, and the zip holds one entry per file, in the
        // order requested.
        reply = browser.get("/admin/logfiles?action=download&downloadedLogFiles=MuseProxy.log;MuseProxyAccess.log");
        assertEquals(reply.toString(), 200, reply.status);
        assertEquals("application/zip", reply.header("Content-Type"));
        assertEquals(List.of("MuseProxy.log", "MuseProxyAccess.log"), entries(reply.body));
    }

    @Test
    public void aDownloadNamesOnlyFilesOfTheLogFolder() throws Exception {
        // The name containing ../ is left out of the zip, and only the file from the log folder is
        // packed.
        Reply reply = admin().get("/admin/logfiles?action=download&downloadedLogFiles=../passwords.xml;MuseProxy.log");
        assertEquals(reply.toString(), 200, reply.status);
        assertEquals(List.of("MuseProxy.log"), entries(reply.body));
    }

    @Test
    public void updatingAnIPsPatternThatIsNotListedShowsTheError() throws Exception {
        // The replacement is the configured BINDADDRESS, a valid value, so the error can come only
        // from the unknown pattern being replaced.
        String listed = MuseProxy.getOptions().getString("BINDADDRESS");
        Reply reply = admin().post("/admin/servers", "do", "update", "toReplace", "no-such-pattern", "replaceWith", listed);
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("ERROR action=update"));
        assertTrue(reply.text(), reply.text().contains("Cannot find the \"no-such-pattern\" IP(s) pattern."));
    }

    @Test
    public void aPasswordDecryptedWithTheWrongEncodingIsReportedAsAnError() throws Exception {
        Browser browser = admin();
        String reply = browser.post("/admin/ajax", "action", "encryptPassword", "password", "secret", "algorithm", "DES", "encoding", "Hex").text();
        // Pulls the hex ciphertext out of the XML reply by swapping the whole text for the
        // ENCRYPTED_PASSWORD content.
        String hex = reply.replaceAll("(?s).*<ENCRYPTED_PASSWORD>(.*)</ENCRYPTED_PASSWORD>.*", "$1");
        reply = browser.post("/admin/ajax", "action", "decryptPassword", "password", hex, "algorithm", "DES", "encoding", "Hex").text();
        assertTrue(reply, reply.contains("<UNENCRYPTED_PASSWORD>secret</UNENCRYPTED_PASSWORD>") && !reply.contains("<ERROR>"));
        // The same hex text read as Base64 must not decrypt and must give an ERROR element.
        reply = browser.post("/admin/ajax", "action", "decryptPassword", "password", hex, "algorithm", "DES", "encoding", "Base64").text();
        assertTrue(reply, reply.contains("<ERROR>"));
    }

    @Test
    public void aConfigurationFileIsCopiedAsItIs() throws Exception {
        // the copy behind the backups of twoStageSaveToDisk (the servers' BINDADDRESS, filter settings)
        Path file = proxy.file("proxy/MuseProxy.xml");
        // newFile creates an empty target in the temporary folder, so copyFile writes over an
        // existing file.
        Path copy = folder.newFile("MuseProxy.xml.backup").toPath();
        assertTrue(MuseProxyServerUtils.copyFile(file.toFile(), copy.toFile()));
        assertEquals(Files.readString(file), Files.readString(copy));
    }

    /**
     * Lists the entry names of an in-memory zip in stream order, which lets the download tests
     * check both which files were packed and their order.
     */
    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
