package com.soldetix.muse.proxy;

import static org.junit.Assert.assertEquals;

import com.soldetix.muse.proxy.core.ProxyHarness;
import com.soldetix.muse.proxy.core.ProxyHarness.Reply;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTTPS CONNECT tunnelling (RequestHandlerProxy, Https, Copy): after "CONNECT host:port" the proxy
 * answers 200 and then passes bytes both ways between the client and a loopback peer, untouched
 * (here a peer that answers each 4-byte block with the block reversed).
 */
public class TunnelTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ProxyHarness proxy;
    private static ServerSocket peer;

    @BeforeClass
    public static void start() throws Exception {
        peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(TunnelTest::servePeer, "tunnel peer");
        t.setDaemon(true);
        t.start();
        proxy = new ProxyHarness(folder.getRoot()).start();
    }

    private static void servePeer() {
        while (!peer.isClosed()) {
            try (Socket s = peer.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                byte[] block = new byte[4];
                while (true) {
                    in.readFully(block);
                    byte[] back = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        back[i] = block[3 - i];
                    }
                    out.write(back);
                    out.flush();
                }
            } catch (Exception e) {
                // connection ended
            }
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        if (proxy != null) {
            proxy.stop();
        }
        if (peer != null) {
            peer.close();
        }
    }

    @Test
    public void bytesPassBothWays() throws Exception {
        try (Socket socket = proxy.connect()) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            out.write(("CONNECT 127.0.0.1:" + peer.getLocalPort() + " HTTP/1.0\r\nHost: 127.0.0.1:" + peer.getLocalPort()
                    + "\r\nProxy-Authorization: " + ProxyHarness.basic("user", "user") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Reply reply = ProxyHarness.read(in, false);
            assertEquals(reply.toString(), 200, reply.status);

            for (String word : new String[] {"abcd", "1234", "\u0000\u00ff\r\n"}) {
                out.write(word.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                byte[] back = new byte[4];
                new DataInputStream(in).readFully(back);
                assertEquals(new StringBuilder(word).reverse().toString(), new String(back, StandardCharsets.ISO_8859_1));
            }
        }
    }

    @Test
    public void aTunnelNeedsALogin() throws Exception {
        Reply reply = proxy.request("CONNECT", "127.0.0.1:" + peer.getLocalPort(), null, "Host: 127.0.0.1:" + peer.getLocalPort());
        assertEquals(reply.toString(), 407, reply.status);
    }

    @Test
    public void aTunnelToAClosedPortFails() throws Exception {
        int closed = ProxyHarness.freePort();
        Reply reply = proxy.request("CONNECT", "127.0.0.1:" + closed, null, "Host: 127.0.0.1:" + closed,
                "Proxy-Authorization: " + ProxyHarness.basic("user", "user"));
        assertEquals(reply.toString(), 504, reply.status);
    }
}
