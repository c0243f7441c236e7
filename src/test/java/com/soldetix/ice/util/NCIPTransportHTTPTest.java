/*
 * Tests the NCIP session over HTTP. One test starts a JDK HttpServer on loopback that records the
 * request method and body and answers with a fixed LookupAgencyResponse. The session then sends a
 * service-built message and receives that reply, always in that order. The other tests only format
 * messages or parse a reply, so no server runs for them. Global properties set on the session
 * carry into every service message built from it.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldetix.ice.util.ncip.NCIPSession;
import com.soldetix.ice.util.ncip.data.NCIPResponseMessage;
import com.soldetix.ice.util.ncip.services.NCIPServiceCreateUser;
import com.soldetix.ice.util.ncip.services.NCIPServiceLookUpAgency;
import com.soldetix.ice.util.ncip.services.NCIPServiceLookUpItem;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * An NCIP exchange over HTTP with a loopback server: the request is posted, the reply parsed.
 */
public class NCIPTransportHTTPTest {

  @Test
  public void lookUpAgencyIsPostedAndItsReplyRead() throws Exception {
    // Port 0 asks for any free port, and a backlog of 0 takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    StringBuilder request = new StringBuilder();
    // The handler runs on a server thread. Its StringBuilder is read only after receiveMessage
    // returns, by which time the handler has already written the reply.
    server.createContext("/ncip", exchange -> {
      request.append(exchange.getRequestMethod()).append(' ').append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
      byte[] reply = ("<NCIPMessage><LookupAgencyResponse><UniqueAgencyId><Value>LIB</Value></UniqueAgencyId>"
          + "</LookupAgencyResponse></NCIPMessage>").getBytes("UTF-8");
      // The reply's exact length is declared as the content length.
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    try {
      // The real port is read back from the server because 0 was requested.
      NCIPSession session = new NCIPSession(null, null, "HTTP", "http://127.0.0.1:" + server.getAddress().getPort() + "/ncip", 0, 0);
      session.setGlobalProperty(NCIPSession.FROM_AGENCY_UNIQUE_ID_VALUE, "ME");
      session.setGlobalProperty(NCIPSession.TO_AGENCY_UNIQUE_ID_VALUE, "LIB");
      NCIPServiceLookUpAgency lookUp = new NCIPServiceLookUpAgency(session);
      lookUp.setProperty(NCIPServiceLookUpAgency.UNIQUE_AGENCY_ID_VALUE, "LIB");
      lookUp.setProperty(NCIPServiceLookUpAgency.AGENCY_ELEMENT_TYPE, "Name");
      session.sendMessage(lookUp.createMessage());
      NCIPResponseMessage reply = session.receiveMessage();
      session.disconnect();
      // The body starts with markup straight after the method, with no form encoding.
      assertTrue(request.toString(), request.toString().startsWith("POST <"));
      assertTrue(request.toString(), request.toString().contains("<LookupAgency>"));
      assertTrue(reply.getMessageString(), reply.getMessageString().contains("<Value>LIB</Value>"));
    } finally {
      // Stopping inside finally releases the port even when an assertion fails.
      server.stop(0);
    }
  }

  private static NCIPSession session() throws Exception {
    // These tests only format or parse messages, so this URL is never contacted.
    NCIPSession session = new NCIPSession(null, null, "HTTP", "http://localhost/ncip", 0, 0);
    session.setGlobalProperty(NCIPSession.FROM_AGENCY_UNIQUE_ID_VALUE, "ME");
    session.setGlobalProperty(NCIPSession.TO_AGENCY_UNIQUE_ID_VALUE, "LIB");
    return session;
  }

  private static int count(String text, String part) {
    // The limit -1 keeps trailing empty strings, so a match at the very end is still counted. For
    // example, "a<X>b<X>" split on "<X>" gives ["a","b",""], which counts 2. The part is used as a
    // regular expression, and the tags passed here hold no special characters.
    return text.split(part, -1).length - 1;
  }

  @Test
  public void requestsCarryTheConfiguredIdentifiersOnce() throws Exception {
    NCIPSession session = session();
    session.setGlobalProperty(NCIPSession.FROM_SYSTEM_ID_VALUE, "ICE");
    session.setGlobalProperty(NCIPSession.SCHEME_FROM_SYSTEM_ID, "http://example.org/systems");
    session.setGlobalProperty(NCIPSession.UNIQUE_USER_ID_IDENTIFIER_VALUE, "u1");
    NCIPServiceCreateUser create = new NCIPServiceCreateUser(session);
    create.setProperty(NCIPServiceCreateUser.NAME_INFORMATION_UNSTRUCTURED_PERSONAL_USERNAME, "Jo Reader");
    String message = create.createMessage().formatMessage();
    // The user ID is set once as a global property and must appear exactly once in the CreateUser
    // message.
    assertEquals(message, 1, count(message, "<UniqueUserId>"));
    assertTrue(message, message.contains("http://example.org/systems"));

    NCIPServiceLookUpItem lookUp = new NCIPServiceLookUpItem(session);
    lookUp.setProperty(NCIPServiceLookUpItem.VISIBLE_ITEM_ID, "b42");
    lookUp.setProperty(NCIPServiceLookUpItem.ITEM_ELEMENT_TYPE, "Bibliographic Description");
    message = lookUp.createMessage().formatMessage();
    assertTrue(message, message.contains("<VisibleItemIdentifier>b42</VisibleItemIdentifier>"));
  }

  /**
   * The timeout fails the test if parsing a cut-off document never ends.
   */
  @Test(timeout = 10000)
  public void truncatedReplyEndsTheParse() throws Exception {
    NCIPResponseMessage reply = new NCIPResponseMessage(session(), "<!DOCTYPE NCIPMessage PUBLIC");
    reply.parseData();
    // A reply without the element yields null rather than an exception.
    assertEquals(null, reply.getInformationValue("UniqueAgencyId"));
  }
}
