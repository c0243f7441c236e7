package com.soldetix.ice.util.net;

import com.soldetix.ice.message.ICEInput;
import com.soldetix.ice.message.ICEOutput;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * <p>
 * A wrapper arround a <b>SocketChannel</b> used to send and receive messages implementing the <b>ICEInput<b> interface. Received messages can be identified based on their reference.
 * </p>
 *
 * <p>
 * Clients will use this class to connect to an application using a plaint socket or a SSL socket.
 * </p>
 *
 * <p>
 * Messages send through the underlying socket are encoded using an iceProtocol. This protocol defined an escape mechanism which is
 * triggered by the escape character '^'.
 * </p>
 */
public class ICEConnect {

  public static final String HOST = "127.0.0.1";
  public static final int PORT = 2504;

 /**
  * <p>
  * A mapping of reference IDs to a <b>Queue</b> of received messages.
  * </p>
  *
  * <p>
  * A FIFO data structure is used to preserve the received order.
  * </p>
  */
  private final Hashtable<String, Queue<ICEOutput>> receivedMessages = new Hashtable<String, Queue<ICEOutput>>();

 /**
  * A mapping of reference IDs to semaphores.
  *
  * <p> A <b>Semaphore</b> allows counting arround a limited and known pool of resources.
  */
  private final Hashtable<String, Semaphore> semaphores = new Hashtable<String, Semaphore>();

  /**
   * The socket used to send and receive messages.
   */
  private SocketChannel socketChannel = null;

  private ICEConnectionManager manager = null;

  // SSL specific
  private SSLEngine sslEngine = null;
  private final AtomicBoolean closed = new AtomicBoolean(false);
  private final boolean useSSL;

  private int retryCount = 2;

  /** The following buffers are used for SSL communications: **/
  private ByteBuffer dummy;

  /** Flag required to signal a SSLEngine connection close **/
  private final AtomicBoolean shutdown = new AtomicBoolean(false);

  /** <p> The <b>netData</b> buffer hold data to be processed by sslEngine. </p> 
      <p> The <b>flushData</b> method will send remaining data to the output stream.
   */
  public final ByteBuffer netData;

  /** <p> The <b>peerAppData</b> buffer holds the received data of interest to the application. </p>
      <p> The <b>receiveMessage</b> method will extract data from here. </p>
   */
  public final ByteBuffer peerAppData;

  /**
   * <p> The <b>peerNetData</b> buffer holds the received encrypted data from the peer engine. </p>
   */
  public final ByteBuffer peerNetData;


  private final Collection<Listener> listeners = new ArrayList<Listener>();

  
 /**
  * <p>
  * Semaphores used by the wrapper.
  * </p>
  *
  * <p>
  * A semaphore is created by using the class <b>ICEConnect</b> with zero permits.
  * </p>
  * <p>
  * This is done so that all threads requesting some reply ICEInput messages can hang on the semaphore,
  * until the desired information is met. When the requested ICEInput is available, it will be retrieved from
  * the queue; and the latter will be populated based on the reference of the received message and that of the semaphore.
  * </p>
  * <p>
  * After retrieving the requested message, the semaphore is released.
  * </p>
  */
 private final Semaphore connectionSemaphore = new Semaphore(0), messageSemaphore = new Semaphore(0);

  /**
   * The basic constructor for this clas.
   * @param connectionManager
   * @param host
   * @param port
   * @param sslEngineClient
   * @exception java.io.IOException if the socket cannot be opened.
   * @throws UnknownHostException 
   */
  ICEConnect(ICEConnectionManager connectionManager, String host, int port, SSLEngine sslEngineClient)
	  throws UnknownHostException, IOException {
    this.manager = connectionManager;

    // Create socket channel
    socketChannel = SocketChannel.open();
    // Non-blocking mode means connect() may return before the connection completes, and write()
    // may write fewer bytes than requested, so writes loop until the buffer is drained.
    socketChannel.configureBlocking(false);

    //Connect the socket
    socketChannel.connect(new InetSocketAddress(host, port));

    // if a sslEngineClient is passed then is set on the wrapper.
    if (sslEngineClient != null) {
      useSSL = true;
      sslEngine = sslEngineClient;
      sslEngine.setUseClientMode(true);
      sslEngine.setNeedClientAuth(false);

      SSLSession session = sslEngine.getSession();
      netData = ByteBuffer.allocate(session.getPacketBufferSize());
      peerAppData = ByteBuffer.allocate(session.getApplicationBufferSize());
      peerNetData = ByteBuffer.allocate(session.getPacketBufferSize());
      // Turn on flipping
      peerAppData.position(peerAppData.limit());
      netData.position(netData.limit());
      // A zero-length source for wrap, used in close to produce only the close_notify record.
      dummy = ByteBuffer.allocate(0);
    } else {
      useSSL = false;
      netData = null;
      peerAppData = null;
      peerNetData = null;
    }

  }

  ICEConnect(ICEConnectionManager connectionManager, String host, int port)
	  throws UnknownHostException, IOException {
	  this(connectionManager, host, port, null);

  }


 /**
  * Returns the current sslEngine for the instance.
  * @return the sslEngine for the current instance.
  */
  public SSLEngine getSSLEngine(){
    return this.sslEngine;
  }

 /**
  * <p>
  * Sends a message as ICEInput using the underlying socket and marks the expected reference ID for this message.
  * Once a reply message is required (using any of the following methods), the message that will be returned 
  * will be the one that matches this reference.
  * </p>
  *
  * <p>
  * The write is retried up to the configured retry count; this method returns true once the message was written.
  * </p>
  *
  * @param message an instance of ICEInput to be send.
  * @return true on succesfull send.
  * @throws java.io.IOException if the message cannot be send or the connection is closed.
  */
  public boolean sendMessage(ICEInput message) throws IOException {
    if(isClosed()) throw new IOException("Connection closed.");

    String referenceID = message.getReference();
    //without a reference ID no communication can take place
    if (referenceID == null) throw new IOException("Unable to send messages without a reference ID.");

    // getSemaphore always returns a semaphore and registers it, so the null check below never
    // triggers.
    Semaphore semaphore = getSemaphore(referenceID);
    if(semaphore == null){
      semaphore = new Semaphore(0);
    }
    semaphores.put(referenceID, semaphore);

    // The reply queue is created before the write so a reply that arrives quickly is not dropped
    // by addMessageToQueue, which discards messages with no queue.
    if (!receivedMessages.containsKey(referenceID)) {
        Queue<ICEOutput> messages = new LinkedBlockingQueue<ICEOutput>();
        receivedMessages.put(referenceID, messages);
     }

     String data = message.toString();
     IOException ex = null;
     boolean isSocketException = false;
     // Escaping and encoding are redone on every attempt. A retryCount of 0 or less skips the loop
     // and returns false without writing.
     for(int i0 = 0; i0 < retryCount; i0++){
       try{
	ByteBuffer writeBuffer = ByteBuffer.wrap(escapeMessage(data).getBytes("UTF-8"));
	write(writeBuffer);
	return true;
       }catch(NotYetConnectedException e){
	 ex = new IOException(e.getMessage());
       }catch(SocketException se){
	 isSocketException = true;
	 ex = se;
       }catch(IOException ioe){
	 ex = ioe;
       }
    }
     
    if(ex != null){
      // Only a SocketException closes the connection; other IO failures leave it open and are
      // rethrown.
      if(isSocketException){
        try{ close(ex); }catch(IOException ioe){}
      }
    throw ex;
    }

return false;

  }



  /**
   * <p>
   * Retrieves the earliest reply message matching one of the provided references
   * or waits until some messages with that ID become available.
   * </p>
   * <p>
   * This is a blocking call.
   * </p>
   * @param param a list of string containing the reference IDs of possible reply messages
   * @return the earliest received reply ICEInput message for the given reference.
   * @throws java.io.IOException if the connection is closed
   * @throws java.lang.InterruptedException 
   */
  public ICEOutput receiveMessage(String[] param)
      throws IOException, InterruptedException 
  {
	  return receiveMessage(param, 0);
  }


  /**
   * <p> Retrives the earliest reply message matching one of the provided references
   * <p>
   * or waits until some messages with that ID become available. </p>
   * </p>
   * <p>
   * Optionally it can hang on the semaphore for a timeout interval. </p>
   * </p>
   * @param param - a list of string containing the reference IDs of possible reply messages
   * @param timeout - integer, time in milliseconds until the method returns, a value less tha or equal to 0 will hang indefinitely.
   * @return the earliest received reply ICEInput message for the given reference
   * throws java.io.IOException, java.lang.InterruptedException
   */
  public ICEOutput receiveMessage(String[] param, int timeout)
	  throws IOException, InterruptedException
  {
	  if (isClosed())
		  throw new IOException("Connection closed.");
	  
	  // Stale permits are discarded so close() waits only for a release made after this call.
	  messageSemaphore.drainPermits();

	  boolean success = false;
	  Queue<ICEOutput> messageQueue=null;
	  while (!success){
		  // wait on the connection monitor until one of the references holds a permit; a timeout
		  // of 0 or less waits without limit, and awaitPermit then never returns false.
		  // connectionSemaphore is notified for each message that arrives under any
		  // reference and on close, so every waiter re-checks its own references.
		  if (!awaitPermit(param, timeout)) {
			  StringBuffer errMsg = new StringBuffer();
			  for (int i = 0; i < param.length; i++)
				  errMsg.append(param[i]).append(",");

			  if (errMsg.length() > 0)
				  errMsg.deleteCharAt(errMsg.length() - 1);
			  throw new InterruptedException(	"Timeout "+timeout+"ms for referenceIDs: "
							  + errMsg.toString() + " expired.");
		  }

		  for (int i = 0; i < param.length; i++) {
			  String referenceID = param[i];
			  Semaphore s = getSemaphore(referenceID);
			  // Taking a reference's permit consumes it even when its queue is empty, and the loop
			  // then waits for the next arrival. If messageQueue is null here, which happens after
			  // cleanUp or close, isEmpty throws an NPE.
			  if( s != null && s.tryAcquire()){
			    messageQueue = receivedMessages.get(referenceID);
			    if (messageQueue.isEmpty()) continue;
			    messageSemaphore.release();
			    success = true;
			    break;
			  }
		  }

		  // After close, a bulk release keeps waking this loop. It exits only if a queued message
		  // exists or the connection is closed.
		  if ((messageQueue == null || messageQueue.isEmpty()) && isClosed()) {
			  throw new IOException("Connection closed.");
		  }
	  }

	  return messageQueue.remove();

  }

  /**
   * <p>
   * Returns the oldest message with the matching reference ID, or waits hanging on the semaphore for a timeout interval if set.
   * </p>
   * @param referenceID a string containing the message reference
   * @param timeout, time in milliseconds until the method returns, a value less tha or equal to 0 will hang indefinitely.
   * @return an instance of the received message matching the given reference
   * @exception java.io.IOException if the connection is closed
   * @throws InterruptedException 
   */
  public ICEOutput receiveMessage(String referenceID, int timeout) throws IOException, InterruptedException {
    if(isClosed()) throw new IOException("Connection closed.");
    messageSemaphore.drainPermits();
    Semaphore semaphore = getSemaphore(referenceID);
    if(timeout > 0) {
	    // The result of tryAcquire is ignored; a timeout is detected below from an empty queue,
	    // and an interrupt is swallowed.
	    try { semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS); }catch(InterruptedException ex) {}
    }else {
      semaphore.acquire();
    }

    Queue<ICEOutput> messageQueue = receivedMessages.get(referenceID);
    // If cleanUp or close removed the queue, messageQueue is null and this throws an NPE.
    if(timeout > 0 && messageQueue.isEmpty()){
      throw new InterruptedException("Timeout "+timeout+"ms for referenceID "+referenceID+" expired.");
    }
    // After close, one message is returned and everything else queued for the reference is
    // discarded.
    if (isClosed()){
      if(messageQueue.isEmpty()) throw new IOException("Connection closed.");
      ICEOutput message = messageQueue.remove();
      messageQueue.clear();
      // This release lets close() stop waiting on messageSemaphore before it clears the maps.
      messageSemaphore.release();
      return message;
    }
    messageSemaphore.release();
    return messageQueue.remove();
  }

 /** 
  * This method is identical to {@link #receiveMessage(String, int)} without a timeout; it blocks
  * until a message is available. An interruption results in a null return value.
  * @param referenceID a string containing the message reference
  * @exception java.io.IOException if the connection is closed
  * @return an instance of the received message matching the given reference
  */
  public ICEOutput receiveMessage(String referenceID) throws IOException 
  { ICEOutput output=null;
    try{
    	output = receiveMessage(referenceID, 0);
    }catch(InterruptedException ex){}
    return output;
  }

  /** Removes all resources associated with the reference from the pool of stored references.
   * Calling receiveMessage for the same references will result in a NPE.
   * @param reference
   */
  public void cleanUp(String reference){
    semaphores.remove(reference);
    receivedMessages.remove(reference);
  }

  public SocketChannel getChannel(){
    return this.socketChannel;
  }

  public boolean isClosed(){
    return closed.get();
  }

  public String toString(){
    return "["+this.getClass().getName()+"] "+getChannel();
  }

  public void setRetryCount(int retryCount){
    this.retryCount = retryCount;
  }

  /** Performs a connection close by releasing all semaphores.
   */
  public void close() throws IOException{
    close(null);
   }

  void close(Exception ex) throws IOException{
    // compareAndSet makes close run at most once, even when called from several threads.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    if(useSSL && shutdown.compareAndSet(false, true)){
      sslEngine.closeOutbound();
      netData.clear();
      try{
        sslEngine.wrap(dummy, netData);
        netData.flip();
        flushData(netData);
      }catch(IOException ssle){
        // Do we need this ? check later on.
      }
    }

    // release all semaphores.
    Enumeration<Semaphore> semaphoresList = semaphores.elements();
    while (semaphoresList.hasMoreElements()) {
      // A huge release wakes every receiver blocked on any reference; they then see the closed
      // flag or remaining queued messages.
      Semaphore s = semaphoresList.nextElement();
      s.drainPermits();
      s.release(Integer.MAX_VALUE);
    }
    synchronized (connectionSemaphore) {
      connectionSemaphore.notifyAll();
    }
    // manager.close(this) runs before the listeners are notified.
    manager.close(this);

    for(Listener l : listeners){
	    HashMap<String, String> event = new HashMap<String, String>();
	    if(ex != null){
		    event.put("error", ex.getMessage());
	    }
	    l.consumeEvent(new ICEConnectEvent(this, ICEConnectEvent.CONNECTION_CLOSED, event));
    }
    try{
      // This waits up to 500 ms for a receiver to take its message before the maps are cleared.
      // Calls that wake later find the maps empty.
      messageSemaphore.tryAcquire(500, TimeUnit.MILLISECONDS);
    }catch(InterruptedException ie){}
    semaphores.clear();
    receivedMessages.clear();
  } // end method close();

  // called by the manager and perform checks before adding the message in the queue of its reference.
  void addMessageToQueue(ICEOutput message){
    String referenceID = message.getReference();

    if (referenceID == null) return;

    Queue<ICEOutput> messageQueue = receivedMessages.get(referenceID);

    // Both branches return, so any message whose reference has no queue is dropped whether or not
    // the connection is closed.
    if(messageQueue == null && isClosed()){
      return;
    }else if (messageQueue == null){
      return;
    }

    try{
      messageQueue.add(message);
    }catch(Throwable e){}

    Semaphore semaphore = getSemaphore(referenceID);

    if(semaphore != null){
      semaphore.release(1);
    }

    // This notifies all multi-reference receivers so that they can re-scan their references.
    synchronized (connectionSemaphore) {
      connectionSemaphore.notifyAll();
    }
  }

  // Waits until one of the references holds a permit or the connection is closed.
  private boolean awaitPermit(String[] param, int timeout) throws InterruptedException {
    long deadline = System.currentTimeMillis() + timeout;
    synchronized (connectionSemaphore) {
      while (!isClosed() && !hasPermit(param)) {
        if (timeout <= 0) {
          connectionSemaphore.wait();
        } else {
          long remaining = deadline - System.currentTimeMillis();
          if (remaining <= 0) return false;
          connectionSemaphore.wait(remaining);
        }
      }
    }
    return true;
  }

  private boolean hasPermit(String[] param) {
    for (int i = 0; i < param.length; i++) {
      if (getSemaphore(param[i]).availablePermits() > 0) return true;
    }
    return false;
  }

  /** Returns the Semaphore associated with the referenceID.
   * @param referenceID the referenceID associated with the semaphore.
   * @return the Semaphore associated with the referenceID
   */
  private synchronized Semaphore getSemaphore(String referenceID){
    Semaphore semaphore = semaphores.get(referenceID);
    if(semaphore == null){
      semaphore = new Semaphore(0);
      semaphores.put(referenceID, semaphore);
    }
    return semaphore;
  }

  /** Performs a character escape in the provided parameter. The character escape is an ^ followed by an # */
  private static String escapeMessage(String data){
    StringBuffer sb = new StringBuffer();
    char c;
    for(int i0 = 0; i0 < data.length(); i0++){
      c = data.charAt(i0);
      if (c == '^'){
         sb.append('^');
      }

      sb.append(c);
    }
    sb.append('^').append('#');
    return sb.toString();
  }


  private int write(ByteBuffer src) throws IOException{
    if(!useSSL){
      int n=0;
      while(src.hasRemaining()){
        n = n+socketChannel.write(src);
      }
      return n;
    }
    // Wrap the outgoing data
    SSLEngineResult res;
    int n = 0;
    // Wraps are repeated and flushed while they make progress until src is consumed.
    do {
      netData.clear();
      res = this.sslEngine.wrap(src, netData);
      netData.flip();
      flushData(netData);
      n += res.bytesConsumed();
    } while (src.hasRemaining() && res.getStatus() == SSLEngineResult.Status.OK
        && (res.bytesConsumed() > 0 || res.bytesProduced() > 0));
    if (src.hasRemaining()) throw new IOException("Message not fully sent.");
    return n;
  }

  // Writes the remaining SSL data to the channel.
  private void flushData(ByteBuffer netData) throws IOException{

    if (!useSSL) return;

    try{
      while (netData.hasRemaining()){
        socketChannel.write(netData);
      } // end while
    }catch(IOException e){
      // just in case that we want to retry.
      netData.position(netData.limit());
      throw e;
    }
  }


/** Writes a message to a socket channel.
  * @param socketChannel the clients SocketChannel.
  * @param message the message to write to the channel.
  * @throws java.io.IOException
  */
 public static void sendMessage(SocketChannel socketChannel, String message) throws IOException{
    if(socketChannel.isConnected() && socketChannel.isOpen()){
     ByteBuffer readBuffer = ByteBuffer.wrap(escapeMessage(message).getBytes("UTF-8"));
     while(readBuffer.hasRemaining()){ 
       socketChannel.write(readBuffer);
     } 
    }else throw new IOException("Cannot send message. Socket is not open.");
  }

 /** Writes a message to a socket
  * @param socket
  * @param message the message to write to the socket.
  * @throws java.io.IOException
  */
public static void sendMessage(Socket socket, String message) throws IOException{
   OutputStream sout = socket.getOutputStream();
   synchronized(socket){
	   sendMessage(sout, message);
   }
}

/** Write data to an OutputStream based on the iceProtocol 
 * @param out the outocket stream
 * @param message
 * @throws java.io.IOException
 */
public static void sendMessage(OutputStream out, String message) throws IOException{
	 	int length = message.length(); //buffersize included
	 	// The buffer size is set to the unescaped length plus 2; longer escaped output is simply
	 	// flushed in several chunks.
	 	BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"), length + 2);
	 	outWriter.write(escapeMessage(message));
		outWriter.flush();
}

public static String receiveMessage(Socket socket) throws IOException
{
	InputStream sin = socket.getInputStream();
	return receiveMessage(sin);
}
/**
 * Reads a message from the InputStream using the iceProtocol. 
 * @param in the InputStream
 * @return the message received
 * @throws java.io.IOException if the stream is closed or terminated.
 */
public
static
String receiveMessage(InputStream in)
	throws IOException, SocketException
{
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	int state = 0, data = 0;

	while(state != -1){

	  data = in.read();

	  // When the stream ends in the middle of a message, the partial data is discarded and the
	  // exception below is thrown.
	  if(data < 0) break;

	  switch(state){
	    case 0:
	      switch(data){
		  case '^':
		    state = 1;
		 break;
		  default:
		     baos.write(data);
		  break;
	     }
	     break;

	    case 1:

	     switch(data){
		  case '^':
		     baos.write('^');
		     state = 0;
		     break;
		  case '#':
		     state = -1;
		     break;
		  // A '^' followed by any character other than '^' or '#' is kept literally, with both
		  // characters written out.
		  default:
		     baos.write('^');
		     baos.write(data);
		     state = 0;
		     break;
	     } // end switch
	   break;
         } // end switch
      } // end while
      if(data == -1){
	 throw new SocketException("End of stream is reached.");
      }
      // A message that is only "^#" counts as an error, so an empty payload can never be
      // delivered.
      if(baos.size() == 0){
	 throw new SocketException("Empty message received.");
      }

      // Decoding happens once over all the bytes, so a multi-byte UTF-8 character is never split.
      return new String(baos.toByteArray(), "UTF-8");
} // end method receiveMessage

/**
 * The listener list is a plain ArrayList. Adding a listener while close() is iterating can throw
 * ConcurrentModificationException.
 */
public boolean addListener(Listener l){
	return listeners.add(l);
}

public boolean removeListener(Listener listener){
	return listeners.remove(listener);
}

public interface Listener {
    void consumeEvent(ICEConnectEvent event);



}

}
