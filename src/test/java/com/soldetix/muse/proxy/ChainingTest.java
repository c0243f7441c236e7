/*
 * Checks that the proxy forwards requests through an upstream proxy, either fixed by PROXY_HOST
 * and PROXY_PORT or chosen for each URL by a PAC script, and that it answers an upstream login
 * challenge. One ProxyHarness and two LoopbackServers, upstream and target, are started once and
 * shared by all tests. The PAC file written in start sends hosts under .chained.example to
 * upstream and all other hosts DIRECT. Tests switch chaining through the shared MuseProxy options,
 * which reset blanks after each test, and clear empties the servers' queues before each test. The
 * last two tests call the PAC interpreter and the authorization filter directly, without the
 * harness.
 */
package com.soldetix.muse.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.HeaderMuseProxyAuthorization;
import com.soldetix.muse.proxy.filter.HeaderMuseProxyAuthorizationFilter;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyPACInterpreter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;

/**
 * Upstream proxy chaining (ProxyChainingDetailsManager, MuseProxyPACInterpreter): with PROXY_HOST
 * and PROXY_PORT every request goes to that upstream proxy with its whole URL; with PROXY_PAC the
 * PAC file (run with Rhino) picks the upstream proxy or DIRECT for each URL. The upstream proxy
 * here is an HTTP server on loopback that answers every request itself.
 */
public class ChainingTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ProxyHarness proxy;
    private static LoopbackServer upstream;
    private static LoopbackServer target;
    private static File pac;

    /**
     * Basic credentials for user/user, which pass the proxy's own login; every request sent
     * through the harness here carries them.
     */
    private static final String USER = "Proxy-Authorization: " + ProxyHarness.basic("user", "user");

    @BeforeClass
    public static void start() throws Exception {
        // Each server answers every request with its own fixed text, so the reply body shows which
        // server was reached.
        upstream = new LoopbackServer("from upstream");
        target = new LoopbackServer("from target");
        pac = folder.newFile("proxy.pac");
        Files.write(pac.toPath(), ("function FindProxyForURL(url, host) {\n"
                + "  if (dnsDomainIs(host, \".chained.example\")) return \"PROXY 127.0.0.1:" + upstream.port() + "\";\n"
                + "  return \"DIRECT\";\n}\n").getBytes(StandardCharsets.UTF_8));
        // The PAC is given as a file: URL at start, so the proxy comes up with PAC chaining on.
        proxy = new ProxyHarness(folder.newFolder()).option("PROXY_PAC", pac.toURI().toURL().toString()).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The null check keeps a failed start from adding a NullPointerException here.
        if (proxy != null) {
            proxy.stop();
        }
        upstream.close();
        target.close();
    }

    @Before
    public void clear() {
        upstream.clear();
        target.clear();
    }

    @After
    public void reset() {
        // Every chaining option, including the PROXY_PAC set at start, is set to an empty string
        // after each test, so no test relies on options another test set;
        // thePacFileSendsMatchingHostsUpstreamAndTheOthersDirect sets PROXY_PAC itself.
        options("PROXY_HOST", "", "PROXY_PORT", "", "PROXY_PAC", "", "PROXY_AUTHORIZATION_USER_NAME", "", "PROXY_AUTHORIZATION_USER_PASSWORD", "");
    }

    /**
     * Takes name and value pairs, with names at even positions and values at odd ones. An odd
     * count throws ArrayIndexOutOfBoundsException at the last name.
     */
    private static void options(String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            MuseProxy.getOptions().putString(namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    @Test
    public void aFixedUpstreamProxyGetsTheWholeURL() throws Exception {
        options("PROXY_HOST", "127.0.0.1", "PROXY_PORT", "" + upstream.port());
        Reply reply = proxy.request("GET", "http://www.chained.example/page?x=1", null, "Host: www.chained.example", USER);
        assertEquals(reply.toString(), 200, reply.status);
        assertEquals("from upstream", reply.text());
        LoopbackServer.Received received = upstream.next();
        // upstream receives the full absolute URL, query included, as a proxy request. The
        // client's Proxy-Authorization for this proxy is not passed on, and target receives
        // nothing.
        assertEquals("http://www.chained.example/page?x=1", received.uri);
        assertNull(received.header("Proxy-Authorization"));
        assertEquals(0, target.pending());
    }

    @Test
    public void theProxyLogsInAtTheUpstreamProxyWhenConfigured() throws Exception {
        // With a user name and password set, the proxy adds its own Basic Proxy-Authorization to
        // the upstream request; the expected value is built with the same ProxyHarness.basic
        // encoding.
        options("PROXY_HOST", "127.0.0.1", "PROXY_PORT", "" + upstream.port(),
                "PROXY_AUTHORIZATION_USER_NAME", "chain", "PROXY_AUTHORIZATION_USER_PASSWORD", "secret");
        Reply reply = proxy.request("GET", "http://www.chained.example/", null, "Host: www.chained.example", USER);
        assertEquals(reply.toString(), 200, reply.status);
        assertEquals(ProxyHarness.basic("chain", "secret"), upstream.next().header("Proxy-Authorization"));
    }

    @Test
    public void thePacFileSendsMatchingHostsUpstreamAndTheOthersDirect() throws Exception {
        options("PROXY_PAC", pac.toURI().toURL().toString());
        // The first request matches the PAC suffix, so it goes upstream with its whole URL.
        Reply reply = proxy.request("GET", "http://www.chained.example/viapac", null, "Host: www.chained.example", USER);
        assertEquals(reply.toString(), 200, reply.status);
        assertEquals("from upstream", reply.text());
        assertEquals("http://www.chained.example/viapac", upstream.next().uri);

        reply = proxy.request("GET", target.url("/direct"), null, "Host: 127.0.0.1:" + target.port(), USER);
        assertEquals(reply.toString(), 200, reply.status);
        assertEquals("from target", reply.text());
        assertEquals("/direct", target.next().uri);
        assertEquals(0, upstream.pending());
    }

    @Test
    public void aPacLookupLeavesNoScriptContextOnTheThread() throws Exception {
        // The interpreter is called directly with the PAC URL, the request URL and its host, and
        // null as the last argument.
        MuseProxyPACInterpreter interpreter = new MuseProxyPACInterpreter();
        assertEquals("DIRECT", interpreter.findProxyForURL(pac.toURI().toURL(), "http://www.example.org/", "www.example.org", null));
        // Context.getCurrentContext is null only if the lookup exited its Rhino Context, leaving
        // none bound to this thread.
        assertNull(Context.getCurrentContext());
    }

    @Test
    public void aDigestChallengeOfTheUpstreamProxyIsAnsweredWithDigest() throws Exception {
        // The request and the challenge are built by hand and tied to the same client session and
        // navigation session ID digest1. The upstream user name and password are stored there as
        // session properties.
        ClientSession clientSession = new ClientSession("digest", null);
        Request request = new Request(null);
        request.setCommand("GET");
        request.setURL("http://www.chained.example/page");
        request.setSession(clientSession);
        request.setNavigationSessionID("digest1");
        NavigationSession session = clientSession.addNavigationSession(request, "digest1");
        session.setProperty("PROXY_AUTHORIZATION_USER_NAME", "chain");
        session.setProperty("PROXY_AUTHORIZATION_USER_PASSWORD", "secret");
        com.soldetix.muse.proxy.core.Reply challenge = new com.soldetix.muse.proxy.core.Reply();
        challenge.setHeaderField("Proxy-Authenticate", "Digest realm=\"chain\", nonce=\"n0nce\", qop=\"auth\"");
        challenge.setSession(clientSession);
        challenge.setNavigationSessionID("digest1");

        // The order matters: the challenge reply passes the filter first, then the request. The
        // filter must carry the Digest realm and nonce from one to the other, so the request gets
        // a Digest header built on nonce n0nce and not a Basic one.
        HeaderMuseProxyAuthorizationFilter filter = (HeaderMuseProxyAuthorizationFilter) new HeaderMuseProxyAuthorization().createFilter();
        filter.filter(challenge);
        filter.filter(request);
        String authorization = request.getHeaderField("Proxy-Authorization");
        assertTrue(authorization, authorization != null && authorization.startsWith("Digest ") && authorization.contains("nonce=\"n0nce\""));
    }
}
