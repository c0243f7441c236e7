package com.soldetix.ice.util.ncip.transport;

import com.soldetix.ice.util.ncip.NCIPSession;
import com.soldetix.ice.util.ncip.data.NCIPMessage;
import com.soldetix.ice.util.ncip.data.NCIPResponseMessage;

import java.util.Hashtable;
import java.util.Map;

/**
 * Every method here is an empty body: sendMessage discards the message, receiveMessage always
 * returns null and disconnect does nothing, so callers must handle a null reply.
 */
public class NCIPTransportHTTP implements NCIPTransport {


    public Map httpProperties = new Hashtable();
    StringBuffer page = null;

public NCIPTransportHTTP(NCIPSession ncipSession, String httpAddress) {
	super();

}

public void disconnect() {
}

    /**
     *
     * @return com.soldetix.ice.util.ncip.data.NCIPResponseMessage
     */
   public NCIPResponseMessage receiveMessage() {
       return null;
   }

public void sendMessage(NCIPMessage ncipmessage) {

}
}
