package com.soldetix.muse.factory.infobase.util.net;

import com.soldetix.ice.util.net.ICESocketFactory;
import com.soldetix.muse.factory.infobase.request.InfoBaseXmlRequest;
import com.soldetix.muse.factory.infobase.response.InfoBaseResponse;
import com.soldetix.muse.factory.infobase.response.InfoBaseResponseFactory;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponseFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * An InfoBaseConnect allows sending and receiving messages via socket to an InfoBase server.
 * Messages has a proprietary format bitween InfoBaseConnect and InfoBaseServer.
 */
public class InfoBaseConnect{

    /** 
     * Default host.
     **/
    public final static String HOST = "127.0.0.1";  

  /**
   *  Default port
   */
    public static final int PORT = 8005;

    /**
     * Internal object used as monitor.
     */
    private Object connection = null;

    /**
     * Port.
     */
    private int port = PORT;  

    /**
     * Underlying socket.
     */
    private Socket serverSocket;  

    /**
     * Input stream coresponding to serverSocket socket.
     */
    private DataInputStream input;

    /**
     * Output stream corespodning to serverSocket socket.
     */
    private DataOutputStream output;

    /**
     * Internal receive-send hash table collection.
     */
    private Hashtable hashTable = null;

    /**
     * Host.
     */
    private String host = HOST;

    /**
     * Retry count.
     */
    private int retryCount = 2;

    /**
     * Exception.
     */
    private Exception exception = null;

    /**
     * InfoBaseResponse factory
     */
    private InfoBaseResponseFactory ibResponseFactory = new InfoBaseXmlResponseFactory();

    /**
     * End of message marker (follows an escape character).
     */
    private static final char EOM = '#';

    /**
     * Escape character.
     */
    private static final char ESC = '^';

    /**
     * Creates an InfoBaseConnect.
     *
     * @param host                      Host name or IP address.
     * @param port                      TCP port number (the server port number)
     * @exception UnknownHostException  Cannot connect server specified by host name.
     * @exception IOException           Other IO errors.
     */
    public InfoBaseConnect(String host, int port) throws UnknownHostException, IOException {
        this(host,port,0,(String)null,null,null);
    }

    /**
     * Creates an InfoBaseConnect.
     *
     * @param host                      Host name or IP address.
     * @param port                      TCP port number (the server port number)
     * @param readTimeout               specify a timeout on the socket while the underlying client tries to read data. 0 means no timeout (is optional and default is 0).
     * @exception UnknownHostException  Cannot connect server specified by host name.
     * @exception IOException           Other IO errors.
     */
    public InfoBaseConnect(String host, int port, int readTimeout) throws UnknownHostException, IOException {
        this(host,port,readTimeout,(String)null,null,null);
    }

    /**
     * Creates an InfoBaseConnect.
     *
     * @param host                      Host name or IP address.
     * @param port                      TCP port number (the server port number)
     * @param keyStore                  Keystore path
     * @param keyStorePass              Keystore password     
     * @exception UnknownHostException  Cannot connect server specified by host name.
     * @exception IOException           Other IO errors.
     */
    public InfoBaseConnect(String host, int port,String keyStore,String keyStorePass) throws UnknownHostException, IOException {
        this(host,port,0,keyStore,keyStorePass,null);
    }

    /**
     * Creates an InfoBaseConnect.
     *
     * @param host                      Host name or IP address.
     * @param port                      TCP port number (the server port number)
     * @param keyStore                  Keystore path
     * @param keyStorePass              Keystore password  
     * @param keyManagerFactory         Keystore key manager factory
     * @exception UnknownHostException  Cannot connect server specified by host name.
     * @exception IOException           Other IO errors.
     */
    public InfoBaseConnect(String host, int port,String keyStore,String keyStorePass,String keyManagerFactory) throws UnknownHostException, IOException {
        this(host,port,0,keyStore,keyStorePass,keyManagerFactory);
    }

    /**
     * Creates an InfoBaseConnect.
     *
     * @param host                      Host name or IP address.
     * @param port                      TCP port number (the server port number)
     * @param readTimeout               specify a timeout on the socket while the underlying client tries to read data. 0 means no timeout (is optional and default is 0).
     * @param keyStore                  Keystore path
     * @param keyStorePass              Keystore password     
     * @exception UnknownHostException  Cannot connect server specified by host name.
     * @exception IOException           Other IO errors.
     */
    public InfoBaseConnect(String host, int port, int readTimeout,String keyStore,String keyStorePass) throws UnknownHostException, IOException {
        this(host,port,readTimeout,keyStore,keyStorePass,null);
    }

  /**
   * Creates an InfoBaseConnect.
   *
   * @param hostname                  Host name or IP address.
   * @param port                      TCP port number (the server port number)
   * @param readTimeout               specify a timeout on the socket while the underlying client tries to read data. 0 means no timeout (is optional and default is 0).
   * @param keyStore                  Keystore path
   * @param keyStorePass              Keystore password     
   * @param keyManagerFactory         is used to choose which key manager to be used for SSL. 
   *                                  Example: SunX509. Can be null.
   *                                 
   * @exception UnknownHostException  Cannot connect server specified by host name.
   * @exception IOException           Other IO errors.
   */
    public InfoBaseConnect(String hostname, int port, int readTimeout,String keyStore,String keyStorePass,String keyManagerFactory) throws UnknownHostException, IOException {
        this.host = hostname;
        this.port = port;        
        this.serverSocket = null;
        this.input = null;
        this.output = null;
        // connection is the monitor shared by the reader thread and the receive methods; it must
        // be this, because the waits call wait() on this.
        this.connection = this;
        init(host, port, readTimeout,keyStore,keyStorePass,keyManagerFactory);    
    }

    /**
     * Creates an InfoBaseConnect.
     *
     * @param host                      Host name or IP address.
     * @param port                      TCP port number (the server port number)
     * @param keyStore                  InputStream containing the keystore 
     * @param keyStorePass              Keystore password     
     * @exception UnknownHostException  Cannot connect server specified by host name.
     * @exception IOException           Other IO errors.
     */
    public InfoBaseConnect(String host, int port,InputStream keyStore,String keyStorePass) throws UnknownHostException, IOException {
        this(host,port,0,keyStore,keyStorePass,null); 
    } 

    /**
     * Creates an InfoBaseConnect.
     *
     * @param hostname                  Host name or IP address.
     * @param port                      TCP port number (the server port number)
     * @param readTimeout               specify a timeout on the socket while the underlying client tries to read data. 0 means no timeout (is optional and default is 0).
     * @param keyStore                  InputStream containing the keystore 
     * @param keyStorePass              Keystore password     
     * @param keyManagerFactory         used to choose key manager. Can be null.
     * @exception UnknownHostException  Cannot connect server specified by host name.
     * @exception IOException           Other IO errors.
     */
    public InfoBaseConnect(String hostname, int port, int readTimeout,InputStream keyStore,String keyStorePass,String keyManagerFactory) throws UnknownHostException, IOException {
        this.host = hostname;
        this.port = port;        
        this.serverSocket = null;
        this.input = null;
        this.output = null;
        this.connection = this;
        init(host, port, readTimeout,keyStore,keyStorePass,keyManagerFactory);         
    }

    /**
     * Closes this InfoBaseConnect.
     *
     * @exception IOException Other IO errors.
     */
    public void close() throws IOException {
        if (this.serverSocket == null) {
            return;   
        }
        // Half-close is skipped for SSL sockets, which do not support shutdownInput and
        // shutdownOutput.
        if (!(this.serverSocket instanceof SSLSocket)) {
            this.serverSocket.shutdownInput();
            this.serverSocket.shutdownOutput();
        }
        // Closing the socket makes the reader thread's blocking read fail, which stores an
        // exception and wakes all waiting receivers.
        this.serverSocket.close();
        this.serverSocket = null;
    }

    /**
     * Returns the socket associated with this InfoBaseConnect.
     *
     * @return the underlying socket, or null if closed
     */
    public Socket getSocket() {
        return this.serverSocket;
    }

    /**
     * Creates the underlying client socket connection.
     *
     * @param host                       the domain name or the IP address
     * @param port                       the port number
     * @param readTimeout                timeout on the socket while the underlying client tries to read data. 0 means no timeout, the default.
     * @param keyStore                   Keystore path
     * @param keyStorePass               Keystore password
     * @param keyManagerFactory          used to choose key manager. Example:SunX509. Can be null.
     * @exception UnknownHostException   Cannot connect server specified by host name.
     * @exception IOException            Other IO errors.
     */
    private void init(String host, int port, int readTimeout,String keyStore,String keyStorePass,String keyManagerFactory) throws UnknownHostException, IOException {
        
        InputStream keyStoreInputStream = null;
        // A null path means no keystore stream is given to ICESocketFactory.
        if (keyStore != null) {
            keyStoreInputStream = new FileInputStream(keyStore);
        }
         
        init(host,port,readTimeout,keyStoreInputStream,keyStorePass,keyManagerFactory);
    }


    /**
     * Creates the underlying client socket connection.
     *
     * @param host                       the domain name or the IP address
     * @param port                       the port number
     * @param readTimeout                timeout on the socket while the underlying client tries to read data. 0 means no timeout, the default.
     * @param keyStore                   InputStream containing keystore
     * @param keyStorePass               Keystore password
     * @param keyManagerFactory          used to choose key manager. Example:SunX509. Can be null
     * @exception UnknownHostException   Cannot connect server specified by host name.
     * @exception IOException            Other IO errors.
     */
    private void init(String host, int port, int readTimeout,InputStream keyStore,String keyStorePass,String keyManagerFactory) throws UnknownHostException, IOException {
        synchronized (this) {
            ICESocketFactory socketFactory = new ICESocketFactory(keyStore,keyStorePass,keyManagerFactory);
            this.serverSocket = socketFactory.createSocket(host,port);            

            // With a read timeout the stream is left unbuffered; an expired timeout makes the
            // reader thread fail, which ends all reference-ID receiving on this connection.
            if (readTimeout != 0) {
                this.serverSocket.setSoTimeout(readTimeout);
                this.input = new DataInputStream((this.serverSocket).getInputStream());
            } else {
                // 15 KB read buffer
                this.input = new DataInputStream(new BufferedInputStream((this.serverSocket).getInputStream(),1024*15));	
            }

            this.output = new DataOutputStream(new BufferedOutputStream((this.serverSocket).getOutputStream(),5*1000));	     
            this.hashTable = new Hashtable();

            // Reads incoming messages and files them by reference ID for the waiting receivers.
            Thread demonThread =  new Thread() {
                public void run() {

                    try {
                        String localReferenceID = null;
                        while (true) {                            
                            String message = null;
        
                            // Locks input so a direct receiveMessage() call cannot interleave
                            // reads with this thread; each such call still takes a whole message
                            // away from the reference-ID queues.
                            synchronized(input) {
                                message = receiveMessage(input);
                            }

                            InfoBaseResponse ibResponse = ibResponseFactory.makeInfoBaseResponse(message);       
                            localReferenceID = ibResponse.getReference();

                            // Messages whose response has no reference are dropped, so no
                            // receiveMessage(String) can ever return them.
                            if (localReferenceID != null) {
                                synchronized(connection) {
                                    Vector localVector = (Vector)hashTable.get(localReferenceID);
                                    if (localVector == null) {
                                        localVector = new Vector();
                                        hashTable.put(localReferenceID,localVector);
                                    }
                                    localVector.add(message);  
                                    connection.notifyAll();
                                }                                                                
                            }     
                        }
                    } catch (IOException e) {
                        // Any failure ends the thread for good and is kept in exception; every
                        // later reference-ID receive rethrows it and no more messages are read.
                        synchronized(connection) {
                            exception = e;
                            connection.notifyAll();    
                        }        
                    } catch (Exception e) {
                        synchronized(connection) {
                            exception = e;
                            connection.notifyAll();             
                        }              
                    }                                        
                }
            };      
            demonThread.setName("InfoBaseConnectThread");
            demonThread.setDaemon(true);
            demonThread.start();        
        }
    }

    /**
     * Receives a new message from InfoBase server.
     *
     * @return the received message
     * @exception IOException            Other IO errors.
     */
    public String receiveMessage() throws IOException {
        String message = null;                
   
        synchronized(this.input) {
            message = receiveMessage(this.input);        
        }
            
        return message; 
    }

    /**
     * Receives a message ffrom InfoBase server. The message belongs to a given referenceID.
     *
     * @param referenceID                    the reference ID
     * @return the received message
     * @exception IOException                Other IO errors.
     */
    public String receiveMessage(String referenceID) throws IOException {
        String message = null;                
        synchronized (this.connection) {
            Vector vector = null;

            // Waits on this object, which is the same object as connection, so the wait() without
            // a target matches the notifyAll() calls of the reader thread. Interrupts are ignored
            // and the wait goes on.
            while (((vector = (Vector)this.hashTable.get(referenceID)) == null || vector.isEmpty()) && (this.exception == null)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            // A stored failure wins over queued messages: once the reader thread has failed, even
            // messages already filed are no longer handed out.
            if (this.exception != null) {
                if (this.exception instanceof IOException) {
                    throw (IOException)this.exception;
                } else {
                    throw new IOException(this.exception.getMessage());
                }
            } 

            try {
                message = (String)vector.remove(0);
                // Empty queues are removed so hashTable does not grow with each finished
                // reference, and so getFirstReferenceID sees only IDs that hold messages.
                if (vector.isEmpty()) {
                    this.hashTable.remove(referenceID);
                }
                return message;                
            } catch (ArrayIndexOutOfBoundsException e) {
            } catch(NullPointerException e) {
            }                                                                                                             
        }
            
        return null;   
    }   

    /**
     * Receives a message from InfoBase server. The message belongs to a given referenceID.
     *
     * @param referenceID                    the reference ID
     * @param timeout                        timeout (milliseconds)
     * @return the received message
     * @exception IOException                Other IO errors.
     * @exception InterruptedException       Timeout expired.
     */    
    public String receiveMessage(String referenceID,int timeout) throws IOException, InterruptedException {
        String message = null;                
        long startTime = System.currentTimeMillis();  
        long timeToWait = timeout;
        
        synchronized (this.connection) {
            Vector vector = null;

            do {                                
                if (((vector = (Vector)this.hashTable.get(referenceID)) != null && !vector.isEmpty()) || (this.exception != null)) { 
                    if (this.exception != null) {
                        if (this.exception instanceof IOException) {
                            throw (IOException)this.exception;
                        } else {
                            throw new IOException(this.exception.getMessage());
                        }
                    } 

                    try {
                        message = (String)vector.remove(0);
                        if (vector.isEmpty()) {
                            this.hashTable.remove(referenceID);
                        }
                        return message;                
                    } catch (ArrayIndexOutOfBoundsException e) {
                    } catch(NullPointerException e) {
                    }
                    return null;
                }                            
                // Remaining time is measured from the start, so spurious wakeups and notifications
                // for other IDs do not extend the total wait. For example, with timeout 1000 and
                // 400 ms passed, the next wait is 600 ms.
                timeToWait = timeout-(System.currentTimeMillis()-startTime);

                if (timeToWait > 0) {
                    try {
                        wait(timeToWait);                        
                    } catch (InterruptedException e) {}
                }
                vector = (Vector)this.hashTable.get(referenceID);                
            } while (timeToWait > 0 || (vector != null && vector.size() >= 1));

            // The timeout is signalled as InterruptedException, not as an actual thread interrupt;
            // callers must tell the two apart by the message.
            throw new InterruptedException("Timeout "+timeout+"ms for referenceID "+referenceID+" expired.");        
        }
    }   
  /**
   * Find the collection thats appears first in the referenceIDs array and extract a message from it(FIFO).
     *
     * @param referenceIDs                   the reference IDs
     * @return the received message
     * @exception IOException                Other IO errors.
     */
    public String receiveMessage(String[] referenceIDs) throws IOException {
        String message = null;                
        String referenceID = null;

        synchronized (this.connection) {
            Vector vector = null;        

            // IDs are checked in array order, so an earlier ID with waiting messages always wins
            // over later ones.
            referenceID = getFirstReferenceID(referenceIDs);
            vector = (referenceID == null?null:(Vector)this.hashTable.get(referenceID));
    
            while ((vector == null || vector.isEmpty()) && (this.exception == null)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }                                    
                referenceID = getFirstReferenceID(referenceIDs);
                vector = (referenceID == null?null:(Vector)this.hashTable.get(referenceID)); 
            }

            if (this.exception != null) {
                if (this.exception instanceof IOException) {
                    throw (IOException)this.exception;
                } else {
                    throw new IOException(this.exception.getMessage());
                }
            } 

            try {
                message = (String)vector.remove(0);
                if (vector.isEmpty()) {
                    this.hashTable.remove(referenceID);
                }
                return message;                
            } catch (ArrayIndexOutOfBoundsException e) {
            } catch(NullPointerException e) {
            }                                                                                                             
        }
        
        return null;   

    }   

    /**
     * Sends a request message to the InfoBase server.
     *
     * @param request                    request message.
     * @return false, if the request is null.
     * @exception IOException            Other IO errors.
     */
    public boolean sendMessage(String request) throws IOException {				
        IOException exception = null;

        if (request == null) {
            return false;
        }

        // With a retry count of zero or less, no attempt is made and false is returned. Each
        // failed attempt is followed by a 50 ms pause, including after the last one.
        for (int i = 0; i < this.retryCount; i++) {	
            try {
                // Locks output so concurrent senders cannot interleave the bytes of two frames.
                synchronized(this.output) {		
                    sendMessage(this.output,request);  
                }	  
                return true;
            } catch (IOException ex) {
                exception = ex;
            }
            try {Thread.sleep(50);} catch(InterruptedException e) {}
        } 
        if (exception != null) {	 	  
            throw exception;
        }

        return false;
    }

    /**
     * Number of retries to send the request to InfoBase server.
     *
     * @param counter
     */
    public void setRetryCount(int counter) {		
        this.retryCount = counter;
    }

    /**
     * Sets the read timeout of the underlying socket.
     *
     * @param timeOut timeout in seconds
     */
    public void setTimeout(int timeOut) {
        if (this.serverSocket == null) {
            return;
        }

        try {
            // The argument is in seconds, unlike the constructors' readTimeout, which is passed to
            // setSoTimeout as milliseconds. Errors are ignored.
            this.serverSocket.setSoTimeout(timeOut*1000);
        } catch (Exception e) {}
    }

    /**
     * @return the class name and the underlying socket
     */
    public String toString() {		
        StringBuffer st = new StringBuffer();
        st.append("[" + getClass().getName() + "] " + this.serverSocket);
        return st.toString();
    }

    /**
     *  @param referenceIDs an array of referenceIDs
     *  @return  the first reference ID from array (null if no reference ID collection is available).
     */
    private String getFirstReferenceID(String[] referenceIDs) {
        // A null element makes containsKey throw, since Hashtable does not accept null keys.
        for (int i = 0;i < referenceIDs.length;i++) {            
            if(this.hashTable.containsKey(referenceIDs[i])) {
                return referenceIDs[i];
            }            
        }        
        return null;
    }	
	
    /** 
     * Reads one escaped message, terminated by ESC EOM, from the stream.
     *
     * @param in the input stream
     * @return the decoded message
     * @exception IOException
     */
    public static String receiveMessage(InputStream in) throws IOException {	   
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int state = 0;
        int data = 0;

        // Decoder states: 0 copies bytes until ESC; 1 follows an ESC, where ESC ESC yields one
        // ESC, ESC EOM ends the message, and ESC with any other byte keeps both bytes; -1 stops
        // the loop without reading past the marker, so the next message stays in the stream.
        while (state != -1 && (data = in.read()) >= 0) {
            switch(state) {
                case 0 : {
                                if (data == ESC) {
                                    state = 1;
                                } else {
                                    baos.write(data);
                                }
                                break;
                } case 1 : {
                                if (data == ESC) {
                                    state = 0;
                                    baos.write(ESC);                          
                                } else if (data == EOM) {
                                    state = -1;
                                } else {
                                    baos.write(ESC);
                                    baos.write(data);
                                    state = 0; 
                                }
                                break;   
                }
            } // end of switch(state)
        } // end of while
        
        // An empty body is reported as a SocketException, whether the stream hit end of data
        // before any byte or the frame was just ESC EOM; the reader thread in init then stores it
        // and ends.
        if (baos.size() == 0) {
            throw new SocketException("Empty message received.");            
        }
        // Bytes are collected raw and decoded only once the frame is complete, so a multi-byte
        // UTF-8 character is never split by decoding.
        return new String(baos.toByteArray(),"UTF-8");                            	
    }
  
  /**
   * @param socket the socket to read from
   * @return the decoded message
   * @exception IOException
   */
    public static String receiveMessage(Socket socket) throws IOException {	
        InputStream sin = socket.getInputStream();
        return receiveMessage(sin);
    }

    /**
     * Writes the message with ESC characters doubled, followed by ESC EOM.
     *
     * @param out
     * @param message
     * @exception IOException
     */
    public static void sendMessage(OutputStream out, String message) throws IOException {
        int length = message.length();
        // The writer is flushed but never closed, so the caller's stream stays open; the flush
        // pushes the frame through the BufferedOutputStream built in init.
        BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(out,"UTF-8"),length+2); 
        int data = 0;

        for (int i = 0; i < length; i++) {
            data = message.charAt(i);
            // Only ESC is doubled; a lone EOM in the body passes unchanged because the reader
            // treats EOM as a terminator only right after an ESC. For example "a^b" goes out as
            // "a^^b^#".
            if (data == ESC) {
                outWriter.write(ESC);         
            }
            outWriter.write(data);        
        }
    
        outWriter.write(ESC);
        outWriter.write(EOM);
        outWriter.flush();                  
    }

    /**
     * @param socket
     * @param message
     * @exception IOException
     */
    public static void sendMessage(Socket socket, String message) throws IOException {
        OutputStream sout = socket.getOutputStream();
        sendMessage(sout,message);
    
    }

    /**
     * This method is useful to generate reference IDs for the server requests. The ID is the current time in
     * milliseconds; the method waits until the clock advances so that consecutive calls return different IDs.
     * 
     * @return String of referenceID.
     */
    public synchronized static String getReferenceID() {
        StringBuffer referenceID = new StringBuffer();
        Date date = new Date();
        referenceID.append(new Long(date.getTime()).toString());

        // The class-wide lock plus waiting for the clock to change keeps IDs within this JVM
        // distinct; each call takes at least about one millisecond.
        while (date.getTime() == new Date().getTime()) {
            try {
               Thread.sleep(1);
           } catch (InterruptedException e) {
           }
        }
        return referenceID.toString();        
    }


    public static void main(String[] args) {

        try {
            InfoBaseConnect connection = new InfoBaseConnect("127.0.0.1",8405,"c:/muse/center/center.keystore","changeit");

            String type = "logon";
            Hashtable parameters = new Hashtable();
            parameters.put("userPwd","staff");
            parameters.put("userID","staff");
            parameters.put("REFERENCE_ID","1");

            String message = (new InfoBaseXmlRequest(type, parameters)).toXMLString();
            connection.sendMessage(message);    
            System.out.println("Sent: "+message);
            String string = connection.receiveMessage("1");
            System.out.println("Received: "+string);
            connection.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

}
