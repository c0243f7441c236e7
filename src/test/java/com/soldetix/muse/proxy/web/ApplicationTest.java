package com.soldetix.muse.proxy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped proxy application "Sample" (WebModuleApplication with the ApplicationAction*
 * classes) at /sample: the sources list, login to an authentication group, a source followed,
 * logout. The login and source modules of the product are plug-ins outside this code, so the test
 * names its own in its copy of the application files (PasswordLoginModule for a second
 * authentication group "2", UrlSourceModule for the sources).
 */
public class ApplicationTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ProxyHarness proxy;

    @BeforeClass
    public static void start() throws Exception {
        proxy = new ProxyHarness(folder.getRoot());
        Path conf = proxy.file("proxy/webcontexts/Applications/Sample/conf");
        Path groups = conf.resolve("AuthenticationGroups.xml");
        Files.writeString(groups, Files.readString(groups).replace("  </AUTHENTICATION_GROUPS>",
                "    <AUTHENTICATION_GROUP>\n"
                + "      <IDENTIFIER>2</IDENTIFIER><NAME>Members</NAME><SOURCES_GROUP_IDENTIFIER>all</SOURCES_GROUP_IDENTIFIER>\n"
                + "      <LOGIN_RELATIVE_PATH>login.html</LOGIN_RELATIVE_PATH>\n"
                + "      <AUTHENTICATIONS><AUTHENTICATION><IDENTIFIER>password</IDENTIFIER><LEVEL>required</LEVEL>\n"
                + "        <CLASS>" + PasswordLoginModule.class.getName() + "</CLASS>\n"
                + "        <HANDLER><CLASS>" + PasswordLoginModuleDataHandler.class.getName() + "</CLASS></HANDLER>\n"
                + "      </AUTHENTICATION></AUTHENTICATIONS>\n"
                + "    </AUTHENTICATION_GROUP>\n  </AUTHENTICATION_GROUPS>"));
        Path sources = conf.resolve("Sources.xml");
        // the catalogue gets the test's module; the journals keep the shipped one, whose jar is absent
        Files.writeString(sources, Files.readString(sources).replaceFirst(
                "com\\.soldetix\\.muse\\.proxy\\.application\\.sources\\.modules\\.impl\\.HttpModule", UrlSourceModule.class.getName()));
        proxy.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (proxy != null) {
            proxy.stop();
        }
    }

    @Test
    public void theOpenGroupSeesTheSourcesList() throws Exception {
        Reply reply = new Browser(proxy).get("/sample/");
        assertEquals(reply.toString(), 200, reply.status);
        String page = reply.text();
        assertTrue(page, page.contains("<h1>All sources</h1>"));
        assertTrue(page, page.contains("<p>Sources: 2</p>"));
        // sorted by name, ascending (InterfaceOptions.xml)
        int journals = page.indexOf(">Electronic journals</a>");
        int catalogue = page.indexOf(">Library catalogue</a>");
        assertTrue(page, journals > 0 && catalogue > journals);
        assertTrue(page, page.contains("href=\"/sample/?action=source&amp;groupID=1&amp;sourceID=Catalogue\""));

        page = new Browser(proxy).get("/sample/?sortDirection=descending").text();
        assertTrue(page, page.indexOf(">Library catalogue</a>") < page.indexOf(">Electronic journals</a>"));
    }

    @Test
    public void aGroupWithALoginModuleAsksForALoginAndRefusesAWrongPassword() throws Exception {
        Browser browser = new Browser(proxy);
        Reply reply = browser.get("/sample/?groupID=2");
        assertEquals(reply.toString(), 403, reply.status);
        assertTrue(reply.text(), reply.text().contains("<h1>Sample: log in</h1>"));
        assertTrue(reply.text(), reply.text().contains("name=\"groupID\" value=\"2\""));
        assertFalse(reply.text(), reply.text().contains("Authentication failed"));

        reply = browser.post("/sample/", "groupID", "2", "doLogin", "true", "userName", "user", "userPassword", "wrong");
        assertEquals(reply.toString(), 403, reply.status);
        assertTrue(reply.text(), reply.text().contains("Authentication failed: Wrong access details."));
        assertFalse(reply.text(), reply.text().contains("Sources:"));
    }

    @Test
    public void aUserLogsInFollowsASourceAndLogsOut() throws Exception {
        Browser browser = new Browser(proxy);
        Reply reply = browser.post("/sample/", "groupID", "2", "doLogin", "true", "userName", "user", "userPassword", "user");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("<p>Sources: 2</p>"));
        assertTrue(reply.text(), reply.text().contains("groupID=2&amp;sourceID=Catalogue"));

        reply = browser.get("/sample/?action=source&groupID=2&sourceID=Catalogue");
        assertEquals(reply.toString(), 302, reply.status);
        String location = reply.header("Location");
        assertNotNull(reply.toString(), location);
        assertTrue(location, location.contains("catalogue.example"));

        // the source action left a navigation session for the source in the client session
        ClientSession clientSession = MuseProxy.getSessionManager().getSessions().get(browser.sessionId());
        NavigationSession catalogue = null;
        for (Map.Entry<String, NavigationSession> e : clientSession.getNavigationSessions().entrySet()) {
            if ("Catalogue".equals(e.getValue().getProperty("SOURCE_ID", false))) {
                catalogue = e.getValue();
            }
        }
        assertNotNull(clientSession.getNavigationSessions().toString(), catalogue);
        assertEquals("http://catalogue.example/", catalogue.getOriginalURL());
        assertTrue(location, location.contains(catalogue.getSessionID(false)));

        reply = browser.post("/sample/", "action", "logout", "groupID", "2");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("You have logged out"));

        reply = browser.get("/sample/?groupID=2");
        assertEquals(reply.toString(), 403, reply.status);
        assertTrue(reply.text(), reply.text().contains("<h1>Sample: log in</h1>"));
    }

    @Test
    public void anUnknownSourceIsABadGateway() throws Exception {
        Reply reply = new Browser(proxy).get("/sample/?action=source&groupID=1&sourceID=Nothing");
        assertEquals(reply.toString(), 502, reply.status);
        assertTrue(reply.text(), reply.text().contains("&quot;Nothing&quot; cannot be found"));
    }

    @Test
    public void aSourceWhoseModuleIsNotInstalledIsAnInternalError() throws Exception {
        Browser browser = new Browser(proxy);
        Reply reply = browser.get("/sample/?action=source&groupID=1&sourceID=Journals");
        assertEquals(reply.toString(), 500, reply.status);
        assertTrue(reply.text(), reply.text().contains("Unexpected exception while accessing target source."));
        ClientSession clientSession = MuseProxy.getSessionManager().getSessions().get(browser.sessionId());
        assertTrue(clientSession.getNavigationSessions().toString(), clientSession.getNavigationSessions().isEmpty());
    }

    @Test
    public void theApplicationsPrivateFilesAndUnknownPathsAreNotFound() throws Exception {
        for (String path : new String[] {"/sample/login/login.html", "/sample/logout.html", "/sample/no-such-page.html"}) {
            Reply reply = new Browser(proxy).get(path);
            assertEquals(path + ": " + reply, 404, reply.status);
            assertTrue(reply.text(), reply.text().contains("<h1>404 Not Found</h1>"));
        }
    }
}
