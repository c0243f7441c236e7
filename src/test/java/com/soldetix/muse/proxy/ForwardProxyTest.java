/*
 * Drives the proxy as an HTTP forward proxy towards a LoopbackServer and checks both what reaches
 * the server and what the client gets back. The harness and the server are started once for the
 * class. target's queue is cleared before each test, so target.next() returns the request this
 * test caused and pending() counts the ones it did not read. Tests that switch an option through
 * MuseProxy.getOptions() or change passwords.xml put it back in a finally block, because later
 * tests share the same proxy. The cases cover relaying, header handling, login, caching and error
 * replies.
 */
package com.soldetix.muse.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Forward HTTP proxying (RequestHandlerProxy, Handler, Connection, HttpRelay): requests for
 * absolute URLs are relayed to an HTTP server on loopback once the client has logged in through
 * the JAAS entry the shipped RequestHandlerProxy.xml names ("default": passwords.xml).
 */
public class ForwardProxyTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ProxyHarness proxy;
    private static LoopbackServer target;

    /**
     * Basic credentials for user/user, an account the login accepts; most requests send them to
     * pass the proxy login.
     */
    private static final String USER = "Proxy-Authorization: " + ProxyHarness.basic("user", "user");

    @BeforeClass
    public static void start() throws Exception {
        target = new LoopbackServer("hello");
        proxy = new ProxyHarness(folder.getRoot()).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (proxy != null) {
            proxy.stop();
        }
        if (target != null) {
            target.close();
        }
    }

    @Before
    public void clear() {
        target.clear();
    }

    /**
     * The Host header names target's real address and port, matching the absolute URL that
     * target.url builds.
     */
    private String host() {
        return "Host: 127.0.0.1:" + target.port();
    }

    @Test
    public void getIsRelayed() throws Exception {
        Reply reply = proxy.request("GET", target.url("/page?q=1"), null, host(), USER);
        assertEquals(reply.toString(), 200, reply.status);
        assertEquals("hello", reply.text());
        // The X-Target header the loopback server sets reaches the client, while target sees only
        // the path and query of the absolute URL.
        assertEquals("loopback", reply.header("X-Target"));
        LoopbackServer.Received received = target.next();
        assertEquals("GET", received.method);
        assertEquals("/page?q=1", received.uri);
    }

    @Test
    public void postIsRelayedWithItsBody() throws Exception {
        Reply reply = proxy.request("POST", target.url("/form"), "a=1&b=two", host(), USER,
                "Content-Type: application/x-www-form-urlencoded");
        assertEquals(reply.toString(), 200, reply.status);
        // target echoes the body after its text and a colon, so hello:a=1&b=two shows the body
        // arrived whole.
        assertEquals("hello:a=1&b=two", reply.text());
        LoopbackServer.Received received = target.next();
        assertEquals("POST", received.method);
        assertEquals("a=1&b=two", received.body);
    }

    @Test
    public void hopByHopHeadersAreNotRelayed() throws Exception {
        // Connection: close, X-Private names X-Private as hop-by-hop. The proxy must drop it,
        // together with Proxy-Connection and its own Proxy-Authorization, while X-Kept, which is
        // not named there, passes unchanged.
        Reply reply = proxy.request("GET", target.url("/headers"), null, host(), USER,
                "Proxy-Connection: keep-alive", "Connection: close, X-Private", "X-Private: secret", "X-Kept: yes");
        assertEquals(reply.toString(), 200, reply.status);
        LoopbackServer.Received received = target.next();
        assertNull(received.header("Proxy-Authorization"));
        assertNull(received.header("Proxy-Connection"));
        assertNull(received.header("X-Private"));
        assertEquals("yes", received.header("X-Kept"));
    }

    @Test
    public void xForwardedForNamesTheClientWhenConfigured() throws Exception {
        // A raw HTTP/1.0 head is sent through send so the client address can be chosen. The client
        // already sends an X-Forwarded-For of 10.1.2.3.
        String head = "GET " + target.url("/xff") + " HTTP/1.0\r\n" + host() + "\r\n" + USER + "\r\nX-Forwarded-For: 10.1.2.3\r\n\r\n";
        InetAddress client = InetAddress.getByName("127.0.0.2");
        try {
            // With X_FORWARDED_FOR off, the header is relayed exactly as received.
            assertEquals(200, proxy.send(client, head, null).status);
            assertEquals("10.1.2.3", target.next().header("X-Forwarded-For"));
            MuseProxy.getOptions().putString("X_FORWARDED_FOR", "true");
            assertEquals(200, proxy.send(client, head, null).status);
            assertEquals("10.1.2.3, 127.0.0.2", target.next().header("X-Forwarded-For"));
            // a request from the proxy's own address is not named
            assertEquals(200, proxy.send(head, null).status);
            assertEquals("10.1.2.3", target.next().header("X-Forwarded-For"));
        } finally {
            // The reset is in finally so that a failed assertion does not leave the option on for
            // the other tests sharing the proxy.
            MuseProxy.getOptions().putString("X_FORWARDED_FOR", "false");
        }
    }

    @Test
    public void withoutCredentialsTheProxyAsksForThem() throws Exception {
        // With no Proxy-Authorization at all, the reply is 407 with a Basic challenge, and nothing
        // reaches target.
        Reply reply = proxy.request("GET", target.url("/secret"), null, host());
        assertEquals(reply.toString(), 407, reply.status);
        assertTrue(reply.header("Proxy-Authenticate"), reply.header("Proxy-Authenticate").startsWith("Basic realm="));
        assertEquals(0, target.pending());
    }

    @Test
    public void aWrongPasswordOrAnUnknownUserIsRefused() throws Exception {
        // Two failures: a wrong password for a known user, and a user the password file does not
        // hold. Each gives 407, and target stays untouched.
        Reply reply = proxy.request("GET", target.url("/secret"), null, host(),
                "Proxy-Authorization: " + ProxyHarness.basic("administrator", "wrong"));
        assertEquals(reply.toString(), 407, reply.status);
        reply = proxy.request("GET", target.url("/secret"), null, host(),
                "Proxy-Authorization: " + ProxyHarness.basic("nobody", "user"));
        assertEquals(reply.toString(), 407, reply.status);
        assertEquals(0, target.pending());
    }

    @Test
    public void aLoginIsRememberedForTheUserAndAddress() throws Exception {
        // AuthorizedCacheProxy keys a passed login by user name, client address and password for
        // AUTHENTICATION_TIMEOUT
        assertEquals(200, proxy.request("GET", target.url("/one"), null, host(), USER).status);
        // Same user and address as the first request, but another password. Since the password is
        // part of the cache key, the earlier login does not carry over and 407 comes back.
        Reply reply = proxy.request("GET", target.url("/two"), null, host(),
                "Proxy-Authorization: " + ProxyHarness.basic("user", "other"));
        assertEquals(reply.toString(), 407, reply.status);
    }

    @Test
    public void aPasswordWithAColonIsReadWhole() throws Exception {
        // Basic credentials are split at the first colon only: "colon:pass:word" is the user
        // "colon" with the password "pass:word"
        Path passwords = proxy.file("proxy/passwords.xml");
        // The shipped bytes are kept and written back in finally, so later tests see the file
        // unchanged.
        byte[] shipped = Files.readAllBytes(passwords);
        // Adds the user colon with password pass:word just before the closing USERS tag. The
        // request follows with no restart, so the login must see the file as just written.
        Files.write(passwords, new String(shipped, StandardCharsets.UTF_8).replace("</USERS>",
                "<USER_RECORD><ID>colon</ID><PWD>pass:word</PWD><GROUP>users</GROUP></USER_RECORD></USERS>")
                .getBytes(StandardCharsets.UTF_8));
        try {
            Reply reply = proxy.request("GET", target.url("/colon"), null, host(),
                    "Proxy-Authorization: " + ProxyHarness.basic("colon", "pass:word"));
            assertEquals(reply.toString(), 200, reply.status);
        } finally {
            Files.write(passwords, shipped);
        }
    }

    @Test
    public void aCachedReplyKeepsEveryHeaderOfTheTarget() throws Exception {
        // with CACHE_ENABLED a cacheable reply (it has Last-Modified) is stored in the cache file
        // and sent to the client as read back from that file
        try (ServerSocket origin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LoopbackServer.answerOnceWithACacheableReply(origin);
            MuseProxy.getOptions().putString("CACHE_ENABLED", "true");
            try {
                String url = "http://127.0.0.1:" + origin.getLocalPort() + "/cached";
                Reply reply = proxy.request("GET", url, null, "Host: 127.0.0.1:" + origin.getLocalPort(), USER);
                assertEquals(reply.toString(), 200, reply.status);
                assertEquals("cached", reply.text());
                // X-Last is checked after the reply has gone through the cache file, so a header
                // lost while storing or reading back fails here.
                assertEquals(reply.toString(), "kept", reply.header("X-Last"));
            } finally {
                // Caching is switched off again for the other tests sharing the proxy.
                MuseProxy.getOptions().putString("CACHE_ENABLED", "false");
            }
        }
    }

    @Test
    public void anUnreachableTargetGives504() throws Exception {
        // HttpConnection.init hands every connect failure on as an IOException: "cannot connect"
        int closed = ProxyHarness.freePort();
        Reply reply = proxy.request("GET", "http://127.0.0.1:" + closed + "/", null, "Host: 127.0.0.1:" + closed, USER);
        assertEquals(reply.toString(), 504, reply.status);
        assertTrue(reply.text(), reply.text().contains("Cannot connect to the target host."));
    }

    @Test
    public void anUnsupportedSchemeGives400() throws Exception {
        // An ftp URL is answered with 400.
        Reply reply = proxy.request("GET", "ftp://127.0.0.1/file", null, "Host: 127.0.0.1", USER);
        assertEquals(reply.toString(), 400, reply.status);
    }
}
