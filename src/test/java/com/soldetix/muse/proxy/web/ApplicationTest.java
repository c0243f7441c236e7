/*
 * Tests the sample proxy application end to end over HTTP against one proxy started for the whole
 * class in a temporary folder. start() edits the copied configuration first: it points the
 * Catalogue source at a loopback server, makes the Navigation Manager answer unknown sessions with
 * its error page, and registers a second application, "Static". Only after all edits does it start
 * the proxy. Each test then sends requests through a Browser and checks status codes, headers and
 * page text. Tests that change the global CACHE_ENABLED option or add proxy/lib/mnm.jar undo the
 * change in a finally block, because every test shares the same proxy.
 */
package com.soldetix.muse.proxy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.proxy.LoopbackServer;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;
import com.soldetix.muse.proxy.handler.web.Applications;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped proxy application "Sample" (WebModuleApplication with the ApplicationAction*
 * classes) at /sample, with the project's modules: the sources list, login to the password group
 * "2" (XmlUsernamePasswordLoginModule, users of conf/Users.xml), a source (HttpModule) followed
 * through the Navigation Manager to a loopback server, logout.
 */
public class ApplicationTest {

    /**
     * As a class rule the folder is created before start() and deleted after stop(), so it holds
     * the proxy's files for all tests.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ProxyHarness proxy;

    /**
     * Tests read its port to match the MuseHost part of redirects, and its next() to see which
     * request reached it.
     */
    private static LoopbackServer catalogue;

    @BeforeClass
    public static void start() throws Exception {
        // Created first because its URL is needed to rewrite the source file below.
        catalogue = new LoopbackServer("the catalogue");
        proxy = new ProxyHarness(folder.getRoot());
        Path source = proxy.file("proxy/webcontexts/Applications/Sample/conf/sources/Catalogue.xml");
        // The source's base URL becomes the loopback URL ending in "/opac/", which is why a
        // followed source later arrives there as "/opac/".
        Files.writeString(source, Files.readString(source).replace("http://catalogue.example/", catalogue.url("/opac/")));
        // a navigation session configuration answering an unknown or expired navigation session with its error page
        Path navigationManager = proxy.file("proxy/webcontexts/NavigationManager/WebContext.xml");
        // With ON_EXPIRY set to ERROR, an unknown session gets the error page checked in
        // anUnknownNavigationSessionGetsTheErrorPageWhenOnExpiryIsError.
        Files.writeString(navigationManager.resolveSibling("NavigationSessions.xml"), "<ICE-CONFIG><ON_EXPIRY>ERROR</ON_EXPIRY></ICE-CONFIG>");
        // String.replace changes nothing if "</PARAMETERS>" is absent, so this edit depends on
        // that closing tag being in WebContext.xml.
        Files.writeString(navigationManager, Files.readString(navigationManager).replace("</PARAMETERS>",
                "<NAVIGATION_SESSION_CONFIGURATION_FILE>${WEB_CONTEXT_HOME}/NavigationSessions.xml</NAVIGATION_SESSION_CONFIGURATION_FILE></PARAMETERS>"));
        // a second application, "Static", whose only web module serves files (no data modules handler)
        Path applications = proxy.file("proxy/webcontexts/Applications/Applications.xml");
        // Inserted just before "</APPLICATIONS>", after the existing applications; the same silent
        // no-op applies if that tag is missing.
        Files.writeString(applications, Files.readString(applications).replace("</APPLICATIONS>",
                "<APPLICATION><IDENTIFIER code=\"2\">Static</IDENTIFIER><CLASS>com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication</CLASS>"
                + "<DIRECTORY>${MUSE_HOME}/proxy/webcontexts/Applications/Static</DIRECTORY></APPLICATION></APPLICATIONS>"));
        // createDirectories also creates Static itself, so the WebContext.xml written next has a
        // parent directory.
        Files.createDirectories(applications.resolveSibling("Static/www"));
        // The pattern matches "/static" and anything under "/static/", e.g. "/static/a.html", but
        // not "/staticx".
        Files.writeString(applications.resolveSibling("Static/WebContext.xml"), "<ICE-CONFIG><NAME>Static</NAME>"
                + "<CONTEXT_ACTIVATION_RULES><URL_RULES><URL_PATTERN rootPath=\"/static\">/static(/.*)?</URL_PATTERN></URL_RULES></CONTEXT_ACTIVATION_RULES>"
                + "<WEB_MODULES><WEB_MODULE><IDENTIFIER>Static</IDENTIFIER><CLASS>com.soldetix.muse.proxy.handler.web.context.publiccontext.WebModulePublic</CLASS>"
                + "<PARAMETERS><ROOT_PATH>/static</ROOT_PATH></PARAMETERS></WEB_MODULE></WEB_MODULES></ICE-CONFIG>");
        proxy.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Skips the proxy if start() failed before creating it.
        if (proxy != null) {
            proxy.stop();
        }
        catalogue.close();
    }

    @Test
    public void theOpenGroupSeesTheSourcesList() throws Exception {
        // A new Browser carries no login, so this is the page that needs no group login.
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

        // The sortDirection parameter reverses the configured ascending order.
        page = new Browser(proxy).get("/sample/?sortDirection=descending").text();
        assertTrue(page, page.indexOf(">Library catalogue</a>") < page.indexOf(">Electronic journals</a>"));
    }

    @Test
    public void aGroupWithALoginModuleAsksForALoginAndRefusesAWrongPassword() throws Exception {
        Browser browser = new Browser(proxy);
        // Group 2 has a login module, so without a login the reply is 403 with a form that keeps
        // groupID 2.
        Reply reply = browser.get("/sample/?groupID=2");
        assertEquals(reply.toString(), 403, reply.status);
        assertTrue(reply.text(), reply.text().contains("<h1>Sample: log in</h1>"));
        assertTrue(reply.text(), reply.text().contains("name=\"groupID\" value=\"2\""));
        // Before any attempt the form shows no failure message.
        assertFalse(reply.text(), reply.text().contains("Authentication failed"));

        reply = browser.post("/sample/", "groupID", "2", "doLogin", "true", "userName", "change-me", "userPassword", "wrong");
        assertEquals(reply.toString(), 403, reply.status);
        assertTrue(reply.text(), reply.text().contains("Authentication failed: Wrong access details."));
        assertFalse(reply.text(), reply.text().contains("Sources:"));
    }

    @Test
    public void aUserLogsInFollowsASourceAndLogsOut() throws Exception {
        Browser browser = new Browser(proxy);
        // One Browser is used throughout, because the source request and the logout that follow
        // must belong to this logged-in user.
        Reply reply = browser.post("/sample/", "groupID", "2", "doLogin", "true", "userName", "change-me", "userPassword", "change-me");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("<p>Sources: 2</p>"));
        assertTrue(reply.text(), reply.text().contains("groupID=2&amp;sourceID=Catalogue"));

        reply = browser.get("/sample/?action=source&groupID=2&sourceID=Catalogue");
        assertEquals(reply.toString(), 302, reply.status);
        String location = reply.header("Location");
        assertNotNull(reply.toString(), location);
        assertTrue(location, location.contains("MuseHost=127.0.0.1%3A" + catalogue.port()));

        // the redirect is followed through the proxy's Navigation Manager to the source's server
        reply = browser.get(location.substring(location.indexOf("/Muse")));
        assertEquals(reply.toString(), 200, reply.status);
        assertEquals("the catalogue", reply.text());
        assertEquals("/opac/", catalogue.next().uri);

        reply = browser.post("/sample/", "action", "logout", "groupID", "2");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("You have logged out"));

        // After logout group 2 asks for a login again.
        reply = browser.get("/sample/?groupID=2");
        assertEquals(reply.toString(), 403, reply.status);
        assertTrue(reply.text(), reply.text().contains("<h1>Sample: log in</h1>"));
    }

    @Test
    public void aCachedReplyThroughTheNavigationManagerKeepsEveryHeaderOfTheTarget() throws Exception {
        // with CACHE_ENABLED a cacheable reply (it has Last-Modified) is stored in the cache file
        // and sent to the browser as read back from that file
        try (ServerSocket origin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The origin answers one request with a reply carrying Last-Modified and an X-Last
            // header.
            LoopbackServer.answerOnceWithACacheableReply(origin);
            Browser browser = new Browser(proxy);
            // The redirect is fetched while caching is still off; only the request that follows it
            // runs with the cache on.
            String location = browser.get("/sample/?action=source&groupID=1&sourceID=Catalogue").header("Location");
            assertNotNull(location);
            MuseProxy.getOptions().putString("CACHE_ENABLED", "true");
            try {
                // The catalogue's port is swapped for the origin's and "cached" appended, e.g.
                // ".../MusePath/opac/" becomes ".../MusePath/opac/cached".
                Reply reply = browser.get(location.substring(location.indexOf("/Muse"))
                        .replace("%3A" + catalogue.port(), "%3A" + origin.getLocalPort()) + "cached");
                assertEquals(reply.toString(), 200, reply.status);
                assertEquals("cached", reply.text());
                // The header must survive being stored in the cache file and read back.
                assertEquals(reply.toString(), "kept", reply.header("X-Last"));
            } finally {
                // Reset even when an assertion fails, so later tests run with caching off.
                MuseProxy.getOptions().putString("CACHE_ENABLED", "false");
            }
        }
    }

    @Test
    public void anUnknownNavigationSessionGetsTheErrorPageWhenOnExpiryIsError() throws Exception {
        // A session ID the proxy never issued, in the navigation URL form the redirects use.
        Reply reply = new Browser(proxy).get("/MuseSessionID=0000unknown/MuseProtocol=http/MuseHost=127.0.0.1%3A" + catalogue.port() + "/MusePath/opac/");
        assertEquals(reply.toString(), 400, reply.status);
        // The page names the invalid session both in its message and in its details.
        assertTrue(reply.text(), reply.text().contains("<p>The \"0000unknown\" Navigation Session is not valid or has expired.</p>"));
        assertTrue(reply.text(), reply.text().contains("Navigation session: 0000unknown"));
    }

    @Test
    public void aSourceIsFoundByItsUrl() throws Exception {
        // the application's URL table, read from the sources' HttpModule configuration files
        Reply reply = new Browser(proxy).get("/sample/?action=source&url=" + catalogue.url("/opac/search"));
        assertEquals(reply.toString(), 302, reply.status);
        assertTrue(reply.toString(), reply.header("Location").contains("MuseHost=127.0.0.1%3A" + catalogue.port()));
    }

    @Test
    public void anUnknownSourceIsABadGateway() throws Exception {
        // No source has this ID, which the application answers with 502 rather than 404.
        Reply reply = new Browser(proxy).get("/sample/?action=source&groupID=1&sourceID=Nothing");
        assertEquals(reply.toString(), 502, reply.status);
        // The source ID appears HTML-escaped in the page.
        assertTrue(reply.text(), reply.text().contains("&quot;Nothing&quot; cannot be found"));
    }

    @Test
    public void aRefreshKeepsAnUnchangedApplicationWithoutADataModulesFile() throws Exception {
        Applications applications = ApplicationsRefresher.getInstance().getApplications();
        WebContextApplication loaded = applications.getApplicationContextByIdentifier("Static");
        assertNotNull(loaded);
        ApplicationsRefresher.getInstance().refreshApplications();
        // assertSame demands the very same object after a refresh, not an equal one: the unchanged
        // application is not reloaded.
        assertSame(loaded, applications.getApplicationContextByIdentifier("Static"));
    }

    @Test
    public void reloadingTheDataModulesFileKeepsOneMapPerEntry() throws Exception {
        WebContextApplication sample = ApplicationsRefresher.getInstance().getApplications().getApplicationContextByIdentifier("Sample");
        // "Application" is the Sample's web module whose data modules handler owns the sources.
        DataModulesData data = ((WebModuleApplication) sample.getConfiguration().getWebModules().getWebModulesMap().get("Application"))
                .getDataModulesHandlerElementData().getDataModulesData();
        // A second load on top of the one made at start-up; the list must still hold one map, not
        // one per load.
        data.getDataModulesHandler().load();
        assertEquals(1, data.getSources().getDataModuleMapList().size());
    }

    @Test
    public void aLinkIsRewrittenByTheNavigationUtilitiesOfTheRewritingEngineJar() throws Exception {
        // a rewriting engine jar (proxy/lib/mnm.jar) with the navigation utilities class
        Path classes = folder.newFolder().toPath();
        // The compiled class mirrors the package and the six-parameter rewriteMNMUrl signature,
        // returning "engine " plus the URL.
        Path source = classes.resolve("MuseNavigationUtils.java");
        Files.writeString(source, "package com.soldetix.muse.proxy.util.navigation; public class MuseNavigationUtils {"
                + " public static String rewriteMNMUrl(String u, java.util.HashMap m, String d, String p, String h, String s) { return \"engine \" + u; } }");
        // JavaCompiler.run returns 0 on success, so a compile error fails the test here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString()));
        String name = "com/soldetix/muse/proxy/util/navigation/MuseNavigationUtils.class";
        // Deleted in the finally below so no other test sees this jar.
        Path jar = proxy.file("proxy/lib/mnm.jar");
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The entry name must match the class's package path for the class to be found in the
            // jar.
            out.putNextEntry(new JarEntry(name));
            out.write(Files.readAllBytes(classes.resolve(name)));
        }
        try {
            // The "engine " prefix shows the result came from the class in the jar.
            assertEquals("engine http://www.example.org/", MuseProxyServerUtils.rewriteMNMUrl("http://www.example.org/", new HashMap<String, String>(),
                    "127.0.0.1:" + proxy.port(), "http", null, null));
        } finally {
            Files.delete(jar);
        }
    }

    @Test
    public void theApplicationsPrivateFilesAndUnknownPathsAreNotFound() throws Exception {
        // The first three paths are the application's own page files, refused like the unknown
        // page.
        for (String path : new String[] {"/sample/login/login.html", "/sample/logout.html", "/sample/sources.html", "/sample/no-such-page.html"}) {
            Reply reply = new Browser(proxy).get(path);
            assertEquals(path + ": " + reply, 404, reply.status);
            assertTrue(reply.text(), reply.text().contains("<h1>404 Not Found</h1>"));
        }
    }
}
