package com.soldetix.ice.util.ncip.transport;

import com.soldetix.ice.util.ncip.NCIPException;
import com.soldetix.ice.util.ncip.NCIPI18N;
import com.soldetix.ice.util.ncip.NCIPSession;
import com.soldetix.ice.util.ncip.data.NCIPMessage;
import com.soldetix.ice.util.ncip.data.NCIPResponseMessage;
import com.soldetix.ice.util.telnet.TelnetWrapper;

import java.io.IOException;

/**
 * NCIPTransportTelnet class which implements the NCIPTransport interface and offers methods for
 * sending messages and receiving responses to/from the ICG Server.
 * @see NCIPTransport
 */
public class NCIPTransportTelnet implements NCIPTransport
{
    /**
     * The NCIPSession object to be used.
     */
    private NCIPSession ncipSession;
     /**
     * The TelnetWrapper object to be used.
     */
    private TelnetWrapper telnetWrapper;

    /**
     * The importail information about the TelnetServer to connect to.
     */
    private String host = null;
    private int port = 7000;




       /**
        * The only known constructor for the class.
        * @param ncipSession com.soldetix.ice.util.ncip.NCIPSession
	 * @throws NCIPException if can't connect
        */
       public NCIPTransportTelnet(	NCIPSession ncipSession,
                                       String host,
                                       int port,
                                       int timeOut)
           throws Exception
       {
           super();

           // The wrapper is built with the timeout before connecting, so the connect attempt and
           // later reads are both bounded by that value.
           telnetWrapper = new TelnetWrapper(timeOut);
           this.ncipSession = ncipSession;
           this.host = host;
           this.port = port;

           try
           {
               // The connection is opened in the constructor, so a constructed instance is already
               // connected or construction failed.
               telnetWrapper.connect(this.host, this.port);
           }
           catch (IOException ioe)
           {
               // The IOException detail is dropped; callers only see the localized "server not
               // responding" message.
               NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
               throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_SERVER_NOTRESPONDING"));
           }
       }


       /**
        * Disconnects from the telnetServer.
        */
       public void disconnect()
       {
           try
           {
                      telnetWrapper.disconnect();
           }
           catch (IOException ioe)
           {
               // Disconnect failures are only printed, never rethrown, so disconnect always
               // returns normally.
               ioe.printStackTrace();
           }
       }


	public void sendMessage(NCIPMessage ncipmessage) throws IOException
	{
		// getBytes() uses the platform default charset, so non-ASCII content depends on the JVM's
		// encoding.
		String strMessage = ncipmessage.formatMessage();
		telnetWrapper.write(strMessage.getBytes());
    }


       /**
        * Waits until it gets the ICG Server's response and then returns the response formatted as
        * a NCIPResponseMessage object.
        * @return com.soldetix.ice.util.ncip.data.NCIPResponseMessage
        */
       public NCIPResponseMessage receiveMessage()
       {
           // A reply ends at either closing tag; waitfor returns once the first of them is seen,
           // so version replies and regular messages share one read path.
           String set_terminatorS[] = {
               "</NCIPMessage>",
               "</NCIPVersionMessage>"
           };

           NCIPResponseMessage reply = null;
           String receivedMessage = null;

           try
           {
               // Any failure while waiting, including a timeout, leaves receivedMessage null and
               // is reported below as the server not responding.
               receivedMessage = telnetWrapper.waitfor(set_terminatorS);
           }
           catch (Exception ex)
           {
               //nothing to do
           }

           if (receivedMessage == null)
           {
               NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
               // NCIPException escapes a method without a throws clause, which only compiles if it
               // is unchecked.
               throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_SERVER_NOTRESPONDING"));
           }

           reply = new NCIPResponseMessage(ncipSession, receivedMessage);
           reply.parseData();

           return reply;
       }
}
