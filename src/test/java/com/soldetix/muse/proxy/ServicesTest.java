/*
 * Runs one proxy from a temporary folder for the whole class and checks its service endpoints over
 * HTTP: Tiny URL creation and display, the proxy information XML, and authentication tokens. The
 * token checks also call the JAAS login directly. start edits the navigation filter list before
 * the proxy boots, so the filter listing has a duplicate entry to collapse. Every test shares the
 * same proxy, so Tiny URLs, tokens and sessions made by one test stay in place for the rest. The
 * tests therefore assert only on their own ids and never on totals.
 */
package com.soldetix.muse.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.proxy.authentication.jaas.Authenticator;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.web.Browser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Services: Tiny URLs made and shown by WebModuleTinyURLGenerator and the proxy information of
 * WebModuleProxyInformation (services context, users of the "default" JAAS entry); authentication
 * tokens made and deleted from the administrator console (AjaxReply) and used to log in through
 * the JAAS entry "authenticationToken" (JAASLoginModuleMuseProxyAuthenticationToken).
 */
public class ServicesTest {

    /**
     * Root folder for the proxy's copied configuration, logs and data; JUnit creates it once
     * before start and deletes it after stop.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * One running proxy shared by all tests; it is null if construction in start threw.
     */
    private static ProxyHarness proxy;
    private static String host;

    @BeforeClass
    public static void start() throws Exception {
        proxy = new ProxyHarness(folder.getRoot());
        // the enabled filter is named once more among the supported ones, with a suffix after a colon
        Path filters = proxy.file("proxy/webcontexts/NavigationManager/Filters.xml");
        // The extra FILTER element is inserted just before the closing FILTERS tag, so it lands
        // after every shipped entry. Its class is the enabled filter's name plus ":second", which
        // anEnabledFilterIsListedOnceInTheProxyInformation relies on.
        Files.writeString(filters, Files.readString(filters).replace("</FILTERS>",
                "<FILTER><CLASS>com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken:second</CLASS></FILTER></FILTERS>"));
        proxy.start();
        // Sent with every raw request so the proxy sees the loopback address and its own port as
        // the target.
        host = "Host: 127.0.0.1:" + proxy.port();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Guards against start having failed before the harness was assigned.
        if (proxy != null) {
            proxy.stop();
        }
    }

    private static String login(ProxyHarness proxy, String path, String user, String password) throws Exception {
        String cookie = proxy.login(path, user, password);
        // A null cookie means the login form did not open a session, so later requests would only
        // get the login page.
        assertNotNull(cookie);
        return cookie;
    }

    @Test
    public void aTinyURLIsMadeAndResolved() throws Exception {
        String cookie = login(proxy, "/services/TinyURLGenerator/", "user", "user");
        // The target goes in a URL= line of a CRLF-separated body, and the cookie from login lets
        // the request through.
        Reply reply = proxy.request("POST", "/services/TinyURLGenerator/", "-\r\nURL=http://www.example.org/a/b?c=d\r\n", host, cookie);
        assertEquals(reply.toString(), 200, reply.status);
        assertEquals("Success", reply.header("TinyURLGenerator-Status"));
        // The reply keeps host and path but swaps the whole query for a single MuseTinyURLID
        // parameter; its hex value is captured as the id.
        Matcher m = Pattern.compile("^http://www\\.example\\.org/a/b\\?MuseTinyURLID=([0-9a-f]+)$").matcher(reply.text().trim());
        assertTrue(reply.text(), m.matches());
        String id = m.group(1);

        // Checks the stored context, not the reply: the id must map back to the full original URL
        // with its query c=d.
        assertEquals("http://www.example.org/a/b?c=d", MuseProxy.getTinyURLManager().getURLContext(id).getURL(false));
        reply = proxy.request("GET", "/services/TinyURLGenerator/?showID=" + id, null, host, cookie);
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("Original rewritten URL: http://www.example.org/a/b?c=d"));
        // A freshly made id must not be flagged as expired on the show page.
        assertFalse(reply.text(), reply.text().contains("EXPIRED"));
    }

    @Test
    public void theIDsOfTinyURLsAndTokensAreWholeMD5Hashes() {
        // the MD5 of "" has bytes below 0x10 (8f 00 b2 04 ...), each of them two hex digits
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MuseProxyServerUtils.encodeMessageMD5(""));
    }

    @Test
    public void anUnknownTinyURLIsShownAsExpired() throws Exception {
        String cookie = login(proxy, "/services/TinyURLGenerator/", "user", "user");
        // This id was never generated, so the page must report it as missing or expired instead of
        // failing.
        Reply reply = proxy.request("GET", "/services/TinyURLGenerator/?showID=0123abc", null, host, cookie);
        assertTrue(reply.text(), reply.text().contains("Not available or expired"));
        assertTrue(reply.text(), reply.text().contains("EXPIRED"));
    }

    @Test
    public void theGeneratorTakesOnlyAPostWithData() throws Exception {
        String cookie = login(proxy, "/services/TinyURLGenerator/", "user", "user");
        Reply reply = proxy.request("GET", "/services/TinyURLGenerator/", null, host, cookie);
        // A GET has no body to read, so the generator refuses it with 405 and reports the failure
        // in its status header too.
        assertEquals(reply.toString(), 405, reply.status);
        assertEquals("Failed", reply.header("TinyURLGenerator-Status"));
    }

    @Test
    public void theServicesAskForALogin() throws Exception {
        // No cookie is sent, so the service answers 403 with the login form rather than making a
        // URL.
        Reply reply = proxy.request("POST", "/services/TinyURLGenerator/", "-\r\nURL=http://www.example.org/x\r\n", host);
        assertEquals(reply.toString(), 403, reply.status);
        assertTrue(reply.text(), reply.text().contains("name=\"userPassword\""));
        // Credentials posted as a form with a wrong password are refused the same way.
        reply = proxy.request("POST", "/services/ProxyInformation/", "userName=user&userPassword=wrong", host,
                "Content-Type: application/x-www-form-urlencoded");
        assertEquals(reply.toString(), 403, reply.status);
    }

    @Test
    public void aTinyURLRequestSentThroughTheLoginFormKeepsItsData() throws Exception {
        // The POST_PARAMETERS line gives the target URL post data that must survive the login
        // detour.
        Reply reply = proxy.request("POST", "/services/TinyURLGenerator/", "-\r\nURL=http://www.example.org/f\r\nPOST_PARAMETERS=q=1\r\n", host);
        assertEquals(reply.toString(), 403, reply.status);
        // The login page carries the original request in a hidden field; its name and value are
        // reposted with the credentials.
        Matcher m = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(reply.text());
        assertTrue(reply.text(), m.find());
        // the browser posts the login form
        reply = proxy.request("POST", "/services/TinyURLGenerator/", Browser.form(m.group(1), m.group(2), "userName", "user", "userPassword", "user"),
                host, "Content-Type: application/x-www-form-urlencoded");
        assertEquals("Success", reply.header("TinyURLGenerator-Status"));
        m = Pattern.compile("MuseTinyURLID=([0-9a-f]+)").matcher(reply.text());
        assertTrue(reply.text(), m.find());
        // The post data from the first request is stored on the context made after login.
        assertEquals("q=1", MuseProxy.getTinyURLManager().getURLContext(m.group(1)).getPostData());
    }

    @Test
    public void theProxyInformationListsVersionAndConstants() throws Exception {
        // The credentials are posted in the request itself, so the XML comes back without a prior
        // login or cookie.
        Reply reply = proxy.request("POST", "/services/ProxyInformation/", "userName=user&userPassword=user", host,
                "Content-Type: application/x-www-form-urlencoded");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.header("Content-Type"), reply.header("Content-Type").startsWith("text/xml"));
        String xml = reply.text();
        assertTrue(xml, xml.contains("<VERSION>" + MuseProxy.getUnformattedVersion() + "</VERSION>"));
        assertTrue(xml, xml.contains("<CACHE_ENABLED>false</CACHE_ENABLED>"));
        assertTrue(xml, xml.contains("<TINYURL_ID_PARAMETER>MuseTinyURLID</TINYURL_ID_PARAMETER>"));
    }

    @Test
    public void anEnabledFilterIsListedOnceInTheProxyInformation() throws Exception {
        String xml = proxy.request("POST", "/services/ProxyInformation/", "userName=user&userPassword=user", host,
                "Content-Type: application/x-www-form-urlencoded").text();
        String name = "<NAME>com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken</NAME>";
        // indexOf equals lastIndexOf when the name occurs once, or when it is absent (both give
        // -1). The next assertion rules out the absent case and also requires the entry to be
        // enabled.
        assertEquals(xml, xml.indexOf(name), xml.lastIndexOf(name));
        assertTrue(xml, xml.matches("(?s).*<FILTER enabled=\"true\">\\s*" + name + ".*"));
    }

    private static boolean tokenLogin(String token) {
        Authenticator authenticator = new Authenticator();
        authenticator.setJaasContext("authenticationToken");
        authenticator.setUserName("user");
        authenticator.setUserAddress("127.0.0.1");
        authenticator.setAuthenticationTokenId(token);
        return authenticator.authenticateUser().isAuthenticated();
    }

    @Test
    public void anAuthenticationTokenIsMadeUsedAndDeleted() throws Exception {
        String cookie = login(proxy, "/admin/", "administrator", "admin");
        // Only the administrator session cookie from /admin/ allows this ajax action.
        Reply reply = proxy.request("GET", "/admin/ajax?action=generateAuthenticationToken", null, host, cookie);
        assertEquals(reply.toString(), 200, reply.status);
        Matcher m = Pattern.compile("<AUTHENTICATION_TOKEN>([0-9a-f]+)</AUTHENTICATION_TOKEN>").matcher(reply.text());
        assertTrue(reply.text(), m.find());
        String token = m.group(1);
        // The token must be registered with the manager, not just printed in the reply.
        assertNotNull(MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(token));

        assertTrue(tokenLogin(token));
        // A hex string that was never issued must not authenticate.
        assertFalse(tokenLogin("0123456789abcdef"));

        reply = proxy.request("GET", "/admin/ajax?action=deleteAuthenticationToken&authenticationTokenId=" + token, null, host, cookie);
        assertEquals(reply.toString(), 200, reply.status);
        // After the delete action the manager no longer knows the id, and the same login that
        // worked before is refused.
        assertNull(MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(token));
        assertFalse(tokenLogin(token));
    }

    @Test
    public void onlyTheAdministratorMakesTokens() throws Exception {
        // Without a session cookie the console returns its login form, and no token is generated.
        Reply reply = proxy.request("GET", "/admin/ajax?action=generateAuthenticationToken", null, host);
        assertFalse(reply.text(), reply.text().contains("<AUTHENTICATION_TOKEN>"));
        assertTrue(reply.text(), reply.text().contains("name=\"userPassword\""));
    }
}
