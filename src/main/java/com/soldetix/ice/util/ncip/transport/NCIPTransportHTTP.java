package com.soldetix.ice.util.ncip.transport;

import com.soldetix.ice.util.ncip.NCIPException;
import com.soldetix.ice.util.ncip.NCIPSession;
import com.soldetix.ice.util.ncip.data.NCIPMessage;
import com.soldetix.ice.util.ncip.data.NCIPResponseMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * NCIPTransportHTTP posts each message to the address it was made with; the reply of that
 * request is the NCIP response, read as NCIPTransportTelnet reads its replies.
 * @see NCIPTransport
 */
public class NCIPTransportHTTP implements NCIPTransport {


    public Map httpProperties = new Hashtable();
    StringBuffer page = null;

    private NCIPSession ncipSession;
    private String httpAddress;
    private HttpURLConnection connection;

public NCIPTransportHTTP(NCIPSession ncipSession, String httpAddress) {
	super();
	this.ncipSession = ncipSession;
	this.httpAddress = httpAddress;
}

public void disconnect() {
	if (connection != null)
		connection.disconnect();
}

    /**
     * Reads the reply of the last posted message; no reply is reported as the server not
     * responding.
     * @return com.soldetix.ice.util.ncip.data.NCIPResponseMessage
     */
   public NCIPResponseMessage receiveMessage() {
       String receivedMessage = null;
       try (InputStream in = connection.getInputStream()) {
           receivedMessage = new String(in.readAllBytes());
       } catch (Exception ex) {
           //nothing to do
       }
       if (receivedMessage == null)
           throw new NCIPException(ncipSession.getNCIPI18N().getMessage("ERROR_MODULE_SERVER_NOTRESPONDING"));

       NCIPResponseMessage reply = new NCIPResponseMessage(ncipSession, receivedMessage);
       reply.parseData();
       return reply;
   }

public void sendMessage(NCIPMessage ncipmessage) throws IOException {
	connection = (HttpURLConnection) new URL(httpAddress).openConnection();
	connection.setDoOutput(true);
	connection.setRequestProperty("Content-Type", "text/xml");
	try (OutputStream out = connection.getOutputStream()) {
		out.write(ncipmessage.formatMessage().getBytes());
	}
}
}
