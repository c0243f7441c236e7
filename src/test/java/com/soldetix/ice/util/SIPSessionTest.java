package com.soldetix.ice.util;

import static org.junit.Assert.assertTrue;

import com.soldetix.ice.util.sip2.messages.SIPLogin;
import com.soldetix.ice.util.sip2.sessions.TCPIPSIP;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * A SIP2 exchange over TCP/IP (TCPIPSIP) with a loopback server that answers each request once.
 */
public class SIPSessionTest {

  @Test
  public void loginWithOneTryAcceptsTheReply() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread acs = new Thread(() -> {
        try (Socket socket = server.accept()) {
          InputStream in = socket.getInputStream();
          int c;
          do {
            c = in.read(); // the request, up to its end
          } while (c != -1 && c != '\r');
          socket.getOutputStream().write("941\r".getBytes("US-ASCII"));
          in.read();
        } catch (Exception e) {
          // the client has gone
        }
      });
      acs.start();
      TCPIPSIP sip = new TCPIPSIP(server.getInetAddress().getHostAddress(), server.getLocalPort(), "sipuser", "secret", 5000, 1, false);
      sip.openSession();
      try {
        assertTrue(sip.login(new SIPLogin(sip.getSIPConfiguration(), "0", "0", "sipuser", "secret", "620")).sucessfullLogin());
      } finally {
        sip.closeSession();
      }
    }
  }
}
