/*
 * Drives the administrator shutdown page against a proxy started from a fresh MUSE_HOME copy for
 * each test and stopped after it, so a test that ends the wait on the servers leaves nothing
 * behind for the next one. Success is judged by the harness's join thread, which ends once that
 * wait is released.
 */
package com.soldetix.muse.proxy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shutdown page of the administrator console (ShutDown): it answers, then releases the
 * thread that waits on the servers as MuseProxy.main does, and only for a logged-in administrator.
 */
public class AdminShutdownTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ProxyHarness proxy;

    @Before
    public void start() throws Exception {
        proxy = new ProxyHarness(folder.getRoot()).start();
    }

    @After
    public void stop() throws Exception {
        proxy.stop();
    }

    @Test
    public void theShutdownPageStopsTheProxy() throws Exception {
        Browser browser = new Browser(proxy);
        // The Browser keeps the session cookie from this login, so the next request is made as the
        // logged-in administrator.
        assertEquals(200, browser.post("/admin/", "userName", "administrator", "userPassword", "admin").status);
        Reply reply = browser.get("/admin/shutdown");
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.text(), reply.text().contains("Shutting down..."));
        // Gives the proxy up to five seconds to release the wait after answering, before the
        // thread is checked.
        proxy.joinThread().join(5000);
        assertFalse("main's wait on the servers has ended", proxy.isWaiting());
    }

    @Test
    public void withoutALoginTheShutdownPageIsRefused() throws Exception {
        Reply reply = new Browser(proxy).get("/admin/shutdown");
        assertEquals(reply.toString(), 403, reply.status);
        // Half a second gives a wrongly accepted shutdown time to release the wait; afterwards the
        // proxy must still be waiting and must still serve the console.
        proxy.joinThread().join(500);
        assertTrue(proxy.isWaiting());
        assertEquals(200, new Browser(proxy).get("/admin/").status);
    }
}
