/*
 * Tests SIP2 sessions against a loopback ServerSocket. A background thread, acs, reads each
 * request up to its carriage return and answers with a canned reply. Every test opens the session,
 * exchanges messages and closes it in finally. The timeout and retry count given to TCPIPSIP
 * decide whether an unanswered request is sent again. The telnet test checks that opening again
 * after a close gives a new client.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.ice.util.sip2.SIPClient;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.messages.SIPCheckin;
import com.soldetix.ice.util.sip2.messages.SIPLogin;
import com.soldetix.ice.util.sip2.messages.SIPItemStatusUpdate;
import com.soldetix.ice.util.sip2.messages.SIPLoginResponse;
import com.soldetix.ice.util.sip2.messages.SIPPatronInformation;
import com.soldetix.ice.util.sip2.messages.SIPSCStatus;
import com.soldetix.ice.util.sip2.sessions.TCPIPSIP;
import com.soldetix.ice.util.sip2.sessions.TelnetSIP;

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
    // Port 0 picks a free port, the backlog is one connection, and the socket binds to loopback
    // only.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // "94" is the SIP2 login response code, and the following 1 marks the login as successful.
      acs(server, "941\r");
      // The session uses a 5000 ms timeout and one retry.
      TCPIPSIP sip = open(server, 5000, 1);
      try {
        assertTrue(sip.login(new SIPLogin(sip.getSIPConfiguration(), "0", "0", "sipuser", "secret", "620")).sucessfullLogin());
      } finally {
        sip.closeSession();
      }
    }
  }

  /**
   * This is SIP2's 18-character date: the year, month and day, four spaces for the zone, then the
   * hour, minute and second.
   */
  private static final String DATE = "20261213    105500";

  /**
   * A loopback ACS for one connection: it reads the requests in turn and answers each with the
   * given reply; a null reply leaves that request unanswered.
   */
  private static void acs(ServerSocket server, String... replies) {
    // The server runs on its own thread so the test thread can connect and talk. It accepts one
    // connection only.
    new Thread(() -> {
      try (Socket socket = server.accept()) {
        InputStream in = socket.getInputStream();
        for (String reply : replies) {
          int c;
          // Each SIP2 request ends with '\r'. A return value of -1 stops the wait if the client
          // disconnects.
          do {
            c = in.read();
          } while (c != -1 && c != '\r');
          if (reply != null)
            socket.getOutputStream().write(reply.getBytes("US-ASCII"));
        }
        // After the last reply, this read blocks until the client sends more or closes, which
        // keeps the socket open during the client's read.
        in.read();
      } catch (Exception e) {
        // the client has gone
      }
    }).start();
  }

  private static TCPIPSIP open(ServerSocket server, int timeout, int retries) throws Exception {
    TCPIPSIP sip = new TCPIPSIP(server.getInetAddress().getHostAddress(), server.getLocalPort(), "sipuser", "secret", timeout, retries, false);
    sip.openSession();
    return sip;
  }

  @Test
  public void replyToTheLastRetryIsAccepted() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The first request goes unanswered, and the reply is written only once a second request
      // arrives. The login succeeds only if the client sends again after its 500 ms timeout.
      acs(server, null, "941\r");
      TCPIPSIP sip = open(server, 500, 1);
      try {
        SIPLoginResponse response = sip.login(new SIPLogin(sip.getSIPConfiguration(), "0", "0", "sipuser", "secret", "620"));
        assertNotNull(response);
        assertTrue(response.sucessfullLogin());
      } finally {
        sip.closeSession();
      }
    }
  }

  @Test
  public void repliesWithAFieldNotInTheMessageAreRead() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The first two replies carry a ZZ field that is not defined for their message. The third
      // reply's BZ field holds only two characters.
      acs(server, "98YYYYNN010003" + DATE + "2.00AOinst|ZZvendor|BXYYYYYYYYYYYYYYYY|\r",
          "64              001" + DATE + "000000000000000000000000AOinst|AApatron|ZZvendor|AEname|\r",
          "64              001" + DATE + "000000000000000000000000AOinst|AApatron|AEname|BZ00\r");
      TCPIPSIP sip = open(server, 5000, 1);
      try {
        // BX is still found when the undefined ZZ field comes before it.
        assertEquals("YYYYYYYYYYYYYYYY", sip.SCStatus(new SIPSCStatus(sip.getSIPConfiguration(), "0", "222", "2.00")).getFieldValue("BX"));
        SIPPatronInformation request = new SIPPatronInformation(sip.getSIPConfiguration(), "001", DATE, "Y         ", "inst", "patron", null, null, "1", "1");
        assertEquals("name", sip.patronInformation(request).getFieldValue("AE"));
        try {
          // The cut-off BZ field makes the client reject the reply with a SIPException.
          sip.patronInformation(new SIPPatronInformation(sip.getSIPConfiguration(), "001", DATE, "Y         ", "inst", "patron", null, null, "1", "1"));
          fail("a reply cut inside the hold items limit was read");
        } catch (SIPException e) {
          // the reply is reported as invalid
        }
      } finally {
        sip.closeSession();
      }
    }
  }

  @Test
  public void checkinAndItemStatusUpdateRepliesAreRead() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // "10" is the checkin response with ok flag 1, and "20" is the item status update response
      // with item properties ok 1.
      acs(server, "101YNN" + DATE + "AOinst|ABitem|AQshelf|\r", "201" + DATE + "ABitem|\r");
      TCPIPSIP sip = open(server, 5000, 1);
      try {
        SIPCheckin checkin = new SIPCheckin(sip.getSIPConfiguration(), "N", DATE, DATE, "desk", "inst", "item", "", null, null);
        assertEquals("shelf", sip.checkin(checkin).getFieldValue("AQ"));
        SIPItemStatusUpdate update = new SIPItemStatusUpdate(sip.getSIPConfiguration(), DATE, "inst", "item", null, "new");
        // Fixed fields are looked up by name, so the 1 after the code is returned as "item
        // properties ok".
        assertEquals("1", sip.itemStatusUpdate(update).getFieldValue("item properties ok"));
      } finally {
        sip.closeSession();
      }
    }
  }

  @Test
  public void telnetSessionOpensAgainAfterClose() throws Exception {
    // A backlog of 2 leaves room for both connections the test makes.
    try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
      // The server serves two connections in turn. Each gets a READY line and is held until the
      // client closes it.
      new Thread(() -> {
        for (int session = 0; session < 2; session++) {
          try (Socket socket = server.accept()) {
            socket.getOutputStream().write("READY\r\n".getBytes("US-ASCII"));
            socket.getInputStream().read(); // until the client closes
          } catch (Exception e) {
            // the client has gone
          }
        }
      }).start();
      TelnetSIP sip = new TelnetSIP(server.getInetAddress().getHostAddress(), server.getLocalPort(), null, null, 5000, 1, false);
      sip.openSession();
      SIPClient first = sip.getClient();
      // The same TelnetSIP object is closed and then opened again.
      sip.closeSession();
      sip.openSession();
      try {
        assertNotNull(sip.getClient());
        // The reopened session holds a new client rather than reusing the closed one.
        assertNotSame(first, sip.getClient());
      } finally {
        sip.closeSession();
      }
    }
  }
}
