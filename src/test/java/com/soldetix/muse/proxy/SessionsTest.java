package com.soldetix.muse.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.web.Browser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Client sessions (the MuseProxySessionID cookie of the web handler) and their navigation sessions
 * are written to the temporary directory when the proxy stops (PERSISTENCE on, as shipped) and read
 * back when it starts again; with PERSISTENCE off a restart forgets them. Tiny URLs and
 * authentication tokens are kept the same way.
 */
public class SessionsTest {

    /**
     * A fresh home for each test, so sessions one test writes to disk never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ProxyHarness proxy;

    @After
    public void stop() throws Exception {
        // The test may end with the proxy stopped between restarts.
        if (proxy != null && proxy.isWaiting()) {
            proxy.stop();
        }
    }

    /** Logs in to the administrator console: the answer sets the client session cookie. */
    private String login() throws Exception {
        return proxy.login("/admin/", "administrator", "admin");
    }

    private static String sessionId(String cookie) {
        // Everything after the first '=', so the cookie string must be just name=value.
        return cookie.substring(cookie.indexOf('=') + 1);
    }

    @Test
    public void sessionsAreKeptAcrossARestart() throws Exception {
        proxy = new ProxyHarness(folder.getRoot()).start();
        String cookie = login();
        String id = sessionId(cookie);
        ClientSession session = MuseProxy.getSessionManager().getSessions().get(id);
        assertNotNull(MuseProxy.getSessionManager().getSessions().keySet().toString(), session);
        // The navigation session is added on the object itself, not through HTTP, so only
        // persistence can bring it back.
        String navigationId = session.generateNavigationSessionID();
        session.addNavigationSession(navigationId);
        proxy.stop();
        // With PERSISTENCE on, stopping writes the sessions file into the home's proxy/tmp.
        assertTrue(new File(proxy.home().toFile(), "proxy/tmp/_rwpSessions").isFile());

        // The same harness restarts on the same home and so reads the file back.
        proxy.start();
        ClientSession restored = MuseProxy.getSessionManager().getSessions().get(id);
        assertNotNull(restored);
        assertTrue(restored.containsNavigationSession(navigationId));
        // a new navigation session gets an ID never handed out before the restart
        assertFalse(navigationId.equals(restored.generateNavigationSessionID()));

        // the browser's cookie still names its session
        Reply reply = proxy.request("GET", "/admin/ajax?action=generateAuthenticationToken", null,
                "Host: 127.0.0.1:" + proxy.port(), cookie);
        assertEquals(reply.toString(), 200, reply.status);
        // No Set-Cookie: the restored session was found by its id, and no new one was issued.
        assertNull(reply.header("Set-Cookie"));
    }

    @Test
    public void aSessionWithAnApplicationLoginIsKeptAcrossARestart() throws Exception {
        proxy = new ProxyHarness(folder.getRoot()).start();
        // the open group of the Sample application logs the session in (a GroupAuthentication)
        Browser browser = new Browser(proxy);
        assertEquals(200, browser.get("/sample/").status);
        String adminId = sessionId(login());
        proxy.stop();

        proxy.start();
        // The Sample application's open group logged the browser's session in; it must come back
        // too, not only the administrator's.
        assertNotNull(MuseProxy.getSessionManager().getSessions().get(browser.sessionId()));
        assertNotNull(MuseProxy.getSessionManager().getSessions().get(adminId));
    }

    @Test
    public void withoutPersistenceARestartForgetsTheSessions() throws Exception {
        // The same steps as above, with persistence switched off before start.
        proxy = new ProxyHarness(folder.getRoot()).option("PERSISTENCE", "false").start();
        String id = sessionId(login());
        assertNotNull(MuseProxy.getSessionManager().getSessions().get(id));
        proxy.stop();

        proxy.start();
        assertNull(MuseProxy.getSessionManager().getSessions().get(id));
    }

    @Test
    public void tinyURLsAndTokensAreKeptAcrossARestart() throws Exception {
        proxy = new ProxyHarness(folder.getRoot()).start();
        String host = "Host: 127.0.0.1:" + proxy.port();
        String cookie = proxy.login("/services/TinyURLGenerator/", "user", "user");
        Reply reply = proxy.request("POST", "/services/TinyURLGenerator/", "-\r\nURL=http://www.example.org/kept/page\r\n", host, cookie);
        Matcher m = Pattern.compile("MuseTinyURLID=([0-9a-f]+)").matcher(reply.text());
        assertTrue(reply.toString(), m.find());
        String tinyId = m.group(1);
        // The token comes straight from the factory, not from the console, and must still be kept
        // across the restart.
        String token = MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory().createAuthenticationToken().getTokenValue(false);
        proxy.stop();

        proxy.start();
        assertEquals("http://www.example.org/kept/page", MuseProxy.getTinyURLManager().getURLContext(tinyId).getURL(false));
        assertNotNull(MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(token));
    }
}
