/*
 * Rejects client connections handed over through a shared blocking queue by answering each with an
 * error reply and then closing it. The producer must put a Socket followed by its message String,
 * because run takes them as a pair and uses the string as the reply text. processSocket reads one
 * client message and converts it through the XML input, message and output factories, adding error
 * parameters and the client's reference. It sends the result, waits briefly and closes the socket.
 * Interrupting the thread ends the loop, and clearQueue then closes any sockets still queued.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.message.ICEInput;
import com.soldetix.ice.message.ICEInputFactory;
import com.soldetix.ice.message.ICEMessage;
import com.soldetix.ice.message.ICEMessageFactory;
import com.soldetix.ice.message.ICEOutput;
import com.soldetix.ice.message.ICEOutputFactory;
import com.soldetix.ice.message.xml.ICEXmlInputFactory;
import com.soldetix.ice.message.xml.ICEXmlMessageFactory;
import com.soldetix.ice.message.xml.ICEXmlOutputFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICEConnect;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;

public class ICESystemBusyHandler extends Thread
{

   private ICELog              log             = null;
   /**
    * Shared with the producer; it holds alternating Socket and String entries, which run reads in
    * that order.
    */
   private BlockingQueue<Object> busyQueue       = null;
   private boolean             runnable        = true;
   private ICEMessageFactory   msgFactory      = null;
   private ICEInputFactory     iceInputFactory = null;
   private ICEOutputFactory    iceOutputFactory = null;
   /**
    * Overwritten by each string taken from the queue, so this initial text is replaced before any
    * reply is sent.
    */
   private String              errorMessage    = "Sessions limit reached. Please try again later.";

   /**
    * Reused across clients; processSocket clears it first so no entry from the previous client
    * carries over.
    */
   private Hashtable<String,String> conversionParameters = new Hashtable<String,String>();

   /**
    * Read timeout in milliseconds (20 s) applied to each rejected socket, so a client that never
    * sends cannot block receiveMessage indefinitely.
    */
   private int socketTimeout = 20000;
   private long rejectedClients = 0;

   public ICESystemBusyHandler(ICELog log, BlockingQueue<Object> busyQueue)
   {
      this.log = log;
      this.busyQueue = busyQueue;

      setName("com.soldetix.ice.core.ICESystemBusyHandler");

      this.msgFactory = new ICEXmlMessageFactory(ICESession.getStyleSheetsLocation());
      this.iceInputFactory = new ICEXmlInputFactory(ICESession.getStyleSheetsLocation());
      this.iceOutputFactory = new ICEXmlOutputFactory(ICESession.getStyleSheetsLocation());
   }

   public void run()
   {
      log(ICELog.NOTICE, "Started ICESystemBusyHandler.");

      while (runnable)
      {
         try
         {
            Socket s = (Socket) busyQueue.take();
            errorMessage = (String) busyQueue.take();
            s.setSoTimeout(socketTimeout);
            rejectedClients ++;
            processSocket(s);
            log(ICELog.DEBUG, "Number of rejected clients: " + rejectedClients);
         }
         catch (InterruptedException ie)
         {
            runnable = false;
            clearQueue();
         }
         catch (SocketException se)
         {
         }
      }

      log(ICELog.NOTICE, "ICESystemBusyHandler is stopped.");
   }

   private void processSocket(Socket s)
   {
      try
      {

         log(ICELog.DEBUG, "Send \"" + errorMessage + "\" message to client: " + s);

         ICEInput iceInput = iceInputFactory.makeICEInput(ICEConnect.receiveMessage( s ));
         log(ICELog.DEBUG, "Received message from client: " + iceInput);

         conversionParameters.clear();
         conversionParameters.put("data", errorMessage );
         conversionParameters.put("error", "true");
         conversionParameters.put("status", java.lang.Integer.toString(907));
         conversionParameters.put( "referenceID", iceInput.getReference());

         ICEMessage iceMessage = msgFactory.makeICEMessage( iceInput, conversionParameters );

         // The first conversion uses the data, error, status and referenceID entries; recvFrom is
         // added only for the second pass, which converts the intermediate message rather than the
         // raw input.
         conversionParameters.put( "recvFrom", "ERROR");
         iceMessage = msgFactory.makeICEMessage( iceMessage, conversionParameters);

         ICEOutput iceOutput = iceOutputFactory.makeICEOutput(iceMessage, conversionParameters);

         log(ICELog.DEBUG, "Send message to client: " + iceOutput);
         ICEConnect.sendMessage(s,  iceOutput.toString());
         log(ICELog.DEBUG, "Closing client socket...");
      }
      catch (Exception e)
      {
         // Any failure while reading, converting or sending is only logged; the finally block
         // still closes the socket.
         log(ICELog.ERROR, e.getMessage());
      }
      finally
      {
         try
         {
			//a small delay => the client can read the transmitted data
			try
			{
			   sleep(100);
			}
			catch (InterruptedException ie)
			{
			}
            s.close();
         }
         catch (IOException e)
         {
            log(ICELog.ERROR, "Cannot close client socket: "+e.getMessage());
         }
      }
   }

   public void clearQueue()
   {
      Object o = null;

      while ((o = busyQueue.poll()) != null)
      {
         // Message strings left in the queue are simply dropped; only sockets hold a connection
         // that must be closed.
         if (o instanceof Socket)
         {
            Socket s = (Socket)o;
            try
            {
               s.close();
            }
            catch (IOException e)
            {
            }
         }
      }
   }

   private void log(int logLevel, String message)
   {
      // Logging is skipped when no logger was passed to the constructor.
      if (log != null)
         log.log(logLevel, this, message);
   }

   private void log(int logLevel, String[] token)
   {
      if (log != null)
         log.log(logLevel, this, token);
   }
}
