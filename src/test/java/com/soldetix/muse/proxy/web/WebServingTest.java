/*
 * Exercises the shipped web contexts over loopback, with one proxy shared by every test of the
 * class, started once before them and stopped after them. Each request sequence uses a new
 * Browser, so no session cookie carries over from another. Tests that change files of the copied
 * MUSE_HOME put them back in finally, because the proxy and its files outlive each test. The last
 * test loads a context file directly with the XML loader, apart from the running proxy.
 */
package com.soldetix.muse.proxy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.WebContextsLoaderXml;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Web serving by the shipped web contexts (RequestHandlerWeb.xml, WebContexts.xml): the home page
 * of the Root context (WebModuleRoot, FreeMarker templates), the files of the Public context
 * (WebModulePublic) and the "404 Not Found" answer of the NotFound context (WebModuleNotFound).
 */
public class WebServingTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ProxyHarness proxy;

    @BeforeClass
    public static void start() throws Exception {
        proxy = new ProxyHarness(folder.getRoot()).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when start threw, in which case there is nothing to stop.
        if (proxy != null) {
            proxy.stop();
        }
    }

    private static Browser browser() {
        return new Browser(proxy);
    }

    @Test
    public void theHomePageGreetsAClientTheRootEntryLetsIn() throws Exception {
        Reply reply = browser().get("/");
        assertEquals(reply.toString(), 200, reply.status);
        // Only the start is checked, so a charset parameter after text/html is allowed.
        assertTrue(reply.header("Content-Type"), reply.header("Content-Type").startsWith("text/html"));
        assertTrue(reply.text(), reply.text().contains("<title>Root</title>"));
        assertTrue(reply.text(), reply.text().contains("Welcome back"));
        assertTrue(reply.text(), reply.text().contains("Requested path: /"));
        assertNotNull("the root context opens a client session", reply.header("Set-Cookie"));
    }

    @Test
    public void aVisitorFromAnAddressNotAllowedGetsTheStaticHomePage() throws Exception {
        Path hosts = proxy.file("proxy/hosts.xml");
        String shipped = Files.readString(hosts);
        Files.writeString(hosts, shipped.replace("<ID>root</ID>\n    <ALLOW>127.0.0.1</ALLOW>", "<ID>root</ID>\n    <DENY>127.0.0.1</DENY>"));
        try {
            Reply reply = browser().get("/");
            assertEquals(reply.toString(), 200, reply.status);
            assertTrue(reply.text(), reply.text().contains("<h1>Welcome</h1>"));
            // the page for recognised clients stays closed to this visitor
            reply = browser().get("/?action=getResource&resourcePath=/index.html");
            // Reaching the recognised-client page through getResource gives 404 as well, not just
            // a different home page.
            assertEquals(reply.toString(), 404, reply.status);
        } finally {
            // Restores the shipped hosts file even when an assertion fails, because later tests
            // rely on the allowed entry.
            Files.writeString(hosts, shipped);
        }
    }

    @Test
    public void getResourceServesPublicAndAuthenticatedFilesButNotPrivateOnes() throws Exception {
        Reply reply = browser().get("/?action=getResource&resourcePath=/static/index.html");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("<h1>Welcome</h1>"));

        // From an allowed address, the same path serves the page for recognised clients, unlike
        // the denied case above.
        reply = browser().get("/?action=getResource&resourcePath=/index.html");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("Welcome back"));

        // the error template is in the private file set: "404", rendered by that same template
        reply = browser().get("/?action=getResource&resourcePath=/error/ProxyError.html");
        assertEquals(reply.toString(), 404, reply.status);
        assertTrue(reply.text(), reply.text().contains("<h1>404 Not Found</h1>"));
        assertTrue(reply.text(), reply.text().contains("Resource not found"));
    }

    @Test
    public void getDocumentServesOnlyFilesOfTheDocFolder() throws Exception {
        Path doc = proxy.file("proxy/doc");
        // createDirectories does nothing if the folder already exists, so the test works whether
        // or not the copy ships one.
        Files.createDirectories(doc);
        Files.writeString(doc.resolve("guide.txt"), "the guide");
        Reply reply = browser().get("/?action=getDocument&resourcePath=guide.txt");
        assertEquals(reply.toString(), 200, reply.status);
        assertEquals("the guide", reply.text());
        // only the file name counts: "../passwords.xml" is looked for as doc/passwords.xml
        reply = browser().get("/?action=getDocument&resourcePath=../passwords.xml");
        assertEquals(reply.toString(), 404, reply.status);
        // The body is also checked for USER_RECORD, so that no content of the passwords file shows
        // up in the error page.
        assertFalse(reply.text(), reply.text().contains("USER_RECORD"));
    }

    @Test
    public void theRootContextAnswers404ToWhatItDoesNotServe() throws Exception {
        // a file outside www, a missing file, an unknown action
        for (String path : new String[] {"/?action=getResource&resourcePath=/../../hosts.xml",
                                         "/?action=getResource&resourcePath=/static/missing.html",
                                         "/?action=nothing"}) {
            // Each path gets its own new Browser, and the assertion message names the path that
            // failed.
            Reply reply = browser().get(path);
            assertEquals(path + ": " + reply, 404, reply.status);
            assertTrue(reply.text(), reply.text().contains("<h1>404 Not Found</h1>"));
        }
    }

    @Test
    public void publicFilesAreServedAsTheyAreOnDisk() throws Exception {
        Reply reply = browser().get("/public/stylesheets/ProxyError.xsl");
        assertEquals(reply.toString(), 200, reply.status);
        assertEquals("text/xml", reply.header("Content-Type"));
        // The expected body is read from the copied MUSE_HOME, so the reply's text must equal the
        // file's text exactly.
        assertEquals(Files.readString(proxy.file("proxy/webcontexts/Public/www/stylesheets/ProxyError.xsl")), reply.text());
        assertNotNull(reply.header("Last-Modified"));
    }

    @Test
    public void aMissingOrOutsidePublicFileIsNotFound() throws Exception {
        // Covers a missing file, a raw parent-folder escape and the same escape with
        // percent-encoded dots; none may be served, and neither USER_RECORD nor USER_RULE may
        // appear in the body.
        for (String path : new String[] {"/public/stylesheets/missing.css", "/public/../../hosts.xml", "/public/%2e%2e/%2e%2e/passwords.xml"}) {
            Reply reply = browser().get(path);
            assertEquals(path + ": " + reply, 404, reply.status);
            assertTrue(reply.text(), !reply.text().contains("USER_RECORD") && !reply.text().contains("USER_RULE"));
        }
    }

    @Test
    public void everyOtherPathIsNotFound() throws Exception {
        Reply reply = browser().get("/no/such/page.html?x=1");
        assertEquals(reply.toString(), 404, reply.status);
        assertTrue(reply.text(), reply.text().contains("<h1>404 Not Found</h1>"));
        // The 404 text quotes the whole request target, query string included.
        assertTrue(reply.text(), reply.text().contains("Resource not found: \"/no/such/page.html?x=1\"."));

        // A POST with a form body is refused in the same way.
        reply = browser().send("POST", "/no/such/form", "a=1");
        assertEquals(reply.toString(), 404, reply.status);
    }

    @Test
    public void aContextConfigurationFileGivenThroughAVariableIsLoaded() throws Exception {
        Path file = proxy.file("proxy/webcontexts/VariableWebContexts.xml");
        Files.writeString(file, "<ICE-CONFIG><WEB_CONTEXTS><WEB_CONTEXT><IDENTIFIER>PublicCopy</IDENTIFIER>"
                + "<CLASS>com.soldetix.muse.proxy.handler.web.context.publiccontext.WebContextPublic</CLASS>"
                + "<DIRECTORY>${MUSE_HOME}/proxy/webcontexts/Public</DIRECTORY>"
                + "<CONTEXT_CONFIGURATION_FILE>${PUBLIC_CONTEXT_FILE}</CONTEXT_CONFIGURATION_FILE>"
                + "</WEB_CONTEXT></WEB_CONTEXTS></ICE-CONFIG>");
        // ${PUBLIC_CONTEXT_FILE} in the written file is filled from this system property, and
        // ${MUSE_HOME} from the one the harness set at start; the property is cleared afterwards
        // so it cannot reach other tests.
        System.setProperty("PUBLIC_CONTEXT_FILE", "WebContext.xml");
        try {
            // A new WebContexts is filled by the loader alone, so the check does not depend on the
            // contexts the running proxy loaded.
            WebContexts webContexts = new WebContexts();
            WebContextsLoaderXml loader = new WebContextsLoaderXml(webContexts);
            loader.setConfigurationFilePath(file.toString());
            loader.load();
            assertNotNull(webContexts.getWebContextByIdentifier("PublicCopy"));
        } finally {
            System.clearProperty("PUBLIC_CONTEXT_FILE");
        }
    }
}
