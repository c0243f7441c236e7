package com.soldetix.ice.util.ncip.transport;

import com.soldetix.ice.util.ncip.data.NCIPMessage;
import com.soldetix.ice.util.ncip.data.NCIPResponseMessage;

import java.io.IOException;

/**
 *
 * The interfaces that must be implemented if we want to support another transport protocol.
 * @see NCIPResponseMessage and NCIPMessage
 */
public interface NCIPTransport {
    /**
    * Sends an NCIP message to the NCIP server
    * @param ncipmessage
    * @throws java.io.IOException
    */
    public void sendMessage(NCIPMessage ncipmessage) throws IOException;

    /**
    * Receive a message from the NCIP server
    * @return NCIPResponseMessage
    */
    public NCIPResponseMessage receiveMessage();

    /**
    * Disconnect from the NCIP server
    */
    public void disconnect();


}
