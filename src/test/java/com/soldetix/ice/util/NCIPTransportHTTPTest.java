package com.soldetix.ice.util;

import static org.junit.Assert.assertTrue;

import com.soldetix.ice.util.ncip.NCIPSession;
import com.soldetix.ice.util.ncip.data.NCIPResponseMessage;
import com.soldetix.ice.util.ncip.services.NCIPServiceLookUpAgency;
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
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    StringBuilder request = new StringBuilder();
    server.createContext("/ncip", exchange -> {
      request.append(exchange.getRequestMethod()).append(' ').append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
      byte[] reply = ("<NCIPMessage><LookupAgencyResponse><UniqueAgencyId><Value>LIB</Value></UniqueAgencyId>"
          + "</LookupAgencyResponse></NCIPMessage>").getBytes("UTF-8");
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    try {
      NCIPSession session = new NCIPSession(null, null, "HTTP", "http://127.0.0.1:" + server.getAddress().getPort() + "/ncip", 0, 0);
      session.setGlobalProperty(NCIPSession.FROM_AGENCY_UNIQUE_ID_VALUE, "ME");
      session.setGlobalProperty(NCIPSession.TO_AGENCY_UNIQUE_ID_VALUE, "LIB");
      NCIPServiceLookUpAgency lookUp = new NCIPServiceLookUpAgency(session);
      lookUp.setProperty(NCIPServiceLookUpAgency.UNIQUE_AGENCY_ID_VALUE, "LIB");
      lookUp.setProperty(NCIPServiceLookUpAgency.AGENCY_ELEMENT_TYPE, "Name");
      session.sendMessage(lookUp.createMessage());
      NCIPResponseMessage reply = session.receiveMessage();
      session.disconnect();
      assertTrue(request.toString(), request.toString().startsWith("POST <"));
      assertTrue(request.toString(), request.toString().contains("<LookupAgency>"));
      assertTrue(reply.getMessageString(), reply.getMessageString().contains("<Value>LIB</Value>"));
    } finally {
      server.stop(0);
    }
  }
}
