/*
 * Opens a real ICE client connection to a one-shot loopback server socket, sends a LOGON input,
 * then writes the reply back in three timed pieces and checks that receiveMessage reassembles it
 * with the accented letter intact.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;

import com.soldetix.ice.message.ICEInput;
import com.soldetix.ice.message.ICEOutput;
import com.soldetix.ice.util.net.ICEConnect;
import com.soldetix.ice.util.net.ICEConnectionManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * A client connection of the ICE protocol against a loopback peer that answers in pieces.
 */
public class ICEConnectionManagerTest {

  @Test(timeout = 30000)
  public void replySplitAcrossReadsIsDelivered() throws Exception {
    // Port 0 asks the system for a free port, and a backlog of 1 is enough for the single client.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      ICEConnect connection = ICEConnectionManager.getInstance().createConnection("localhost", server.getLocalPort());
      try (Socket peer = server.accept()) {
        connection.sendMessage(new ICEInput() {
          public String toString() { return "<ICE-INPUT><LOGON/></ICE-INPUT>"; }
          public String getReference() { return "r1"; }
          public String getType() { return "LOGON"; }
        });
        byte[] reply = "<ICE-OUTPUT><REFERENCE_ID>r1</REFERENCE_ID><DATA>caf\u00e9</DATA></ICE-OUTPUT>^#".getBytes("UTF-8");
        // the first piece ends inside the two bytes of the accented letter, the second after the escape
        int letter = new String(reply, "UTF-8").indexOf('\u00e9') + 1, end = reply.length - 1;
        OutputStream out = peer.getOutputStream();
        // Every character before the accented letter is ASCII, so its char index equals its byte
        // offset and letter points just after the first of its two UTF-8 bytes.
        for (int[] piece : new int[][] {{0, letter}, {letter, end}, {end, reply.length}}) {
          out.write(reply, piece[0], piece[1] - piece[0]);
          out.flush();
          // The pause makes it likely that each piece arrives in a separate read.
          Thread.sleep(300);
        }
        // Waits up to 10000 ms for the output whose reference is r1, the same reference the input
        // carried.
        ICEOutput output = connection.receiveMessage("r1", 10000);
        assertEquals("r1", output.getReference());
        assertEquals("caf\u00e9", ICEXmlUtil.getValueByXPath(ICEXmlUtil.createXmlDocument(output.toString(), false).getDocumentElement(), "DATA"));
      } finally {
        connection.close();
      }
    }
  }
}
