package com.soldetix.ice.util.net;

import com.soldetix.ice.message.ICEOutput;
import com.soldetix.ice.message.ICEOutputMessageException;
import com.soldetix.ice.message.xml.ICEXmlOutputFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 * The <b>ICEConnectionManager</b> handles ICE connections.
 * <p>
 * It is a singleton class. To create a new instance, use the following methods:
 * </p>
 * <p>
 * Static method <code>getInstance</code> always returns the same instance of the ICEConnectionManager.
 * </p>
 * <p>
 * If a connection cannot be established in a given period of time, the methods creating the connection
 * throw an IOException. The time-out values for connection creation can be the following:
 * </p>
 * <ul>
 * <li>the time-out value passed by the client to <code>createConnection</code>
 * <li>if no time-out value was passed, a default of 2 minutes is used.
 * </ul>
 */
public final class ICEConnectionManager {
    /**
     * The encoding.
     */
    public static final String ENCODING = "UTF-8";
    
    /**
     * Size in bytes of receive buffer.<br>
     * Its value is set to 32768.<br>
     * Data is read into this buffer for each connection.
     */
    public static final int RECEIVE_BUFFER_SIZE = 32768;

    /**
     * Size in bytes of send buffer.<br>
     * Its value is set to 32768.<br>
     */
    public static final int SEND_BUFFER_SIZE = 32768;

    /**
     * <code>char</code> that signals the end of an message.<br>
     * Its value is set to '#'.
     */
    public static final char EOM = '#';
    
    /**
     * <code>char</code> that signals the beginning of an escape sequence.<br>
     * Its value is set to '^'.
     */
    public static final char ESC = '^';
    
    /**
     * Optimum number of <code>Selector</code>s associated to communication channels.<br>
     * Its value is set to 8.
     */
    public static final int COLLECTORS = 8;
    
    /**
     * <code>Selector</code> select timeout.
     */
    private static final long SELECT_TIMEOUT = 5000;
    
    private static final int CONNECT_TIMEOUT = 120000;

    /**
     * The Maximum number of messages to read in a single read bulk.
     */
    public static final int MAX_CONSECUTIVE_MESSAGES = 5;
    
    /**
     * A connection cache by channel.
     */
    private final Hashtable<SocketChannel, ICEConnect> connectionCache = new Hashtable<SocketChannel, ICEConnect>(100);
    
    /**
     * The <code>ICEConnectionManager</code> instance.
     */
    private static ICEConnectionManager instance = null;

    /**
     * The outputfactory.
     */
    private final ICEXmlOutputFactory outputFactory = new ICEXmlOutputFactory();
    
    /**
     * The <code>Charset</code> to use for message extraction from received data.
     */
    final Charset charset = Charset.forName(ENCODING);

    /**
     * Array of the <code>Selector</code>s used to gather messages from sockets.
     */
    private final MessageCollector[] collectors;

    /**
     * The index of the next <code>Selector</code>, i.e. the index of the last <code>Selector</code> that was assigned.
     */
    private volatile int nextSelectorIndex = 0;

    /**
     * maximum number of consecutive messages that can be read from a channel for a single socket read request
     */
    private volatile int maxConsecutiveMessages = MAX_CONSECUTIVE_MESSAGES;

    /**
     * signals that the ICEConnectionManager is scheduled to be shut down
     */
    private volatile AtomicBoolean isShuttingDown = new AtomicBoolean(false);

    /**
     * Constructs a new instance of the <code>ICEConnectionManager</code> class.
     *
     * @param collectorNo <code>int</code> value representing the number of message collectors for data received on connections
     * @param maxConsecutiveMessages <code>int</code> maximum number of consecutive messages that are read from a channel
     *                                 for a single socket read request
     * @exception IOException if a <code>Selector</code> cannot be opened
     */
    private ICEConnectionManager(int collectorNo, int maxConsecutiveMessages) throws IOException {
    	this.maxConsecutiveMessages = maxConsecutiveMessages;
        
        //open the selectors and create the message collectors array
        collectors = new MessageCollector[collectorNo];

        // Each collector gets its own selector and decoder, since a CharsetDecoder must not be
        // shared between threads.
        for (int i = 0; i < collectors.length; i++) {
            MessageCollector mc = new MessageCollector(Selector.open(), charset.newDecoder());
            collectors[i] = mc;
        }

        //start the message collectors
        for (int i = 0; i < collectors.length; i++) {
        	collectors[i].start();
        }
    }

    /**
     * Static method that returns the same instance of the <code>ICEConnectionManager</code> class.
     *
     * @return <code>ICEConnectionManager</code> that the static method returns
     * @exception IOException if a <code>Selector</code> cannot be opened
     */
    public static ICEConnectionManager getInstance() throws IOException {
    	return getInstance(COLLECTORS, MAX_CONSECUTIVE_MESSAGES);
    }
    
    /**
     * Static method that returns the same instance of the <code>ICEConnectionManager</code> class.
     *
     * @param collectors <code>int</code> value representing the number of message collectors for data received on connections
     * @return <code>ICEConnectionManager</code> that the static method returns
     * @exception IOException if a <code>Selector</code> cannot be opened
     */    
    public static ICEConnectionManager getInstance(int collectors) throws IOException {
    	return getInstance(collectors, MAX_CONSECUTIVE_MESSAGES);
    }

    /**
     * Static method that returns the same instance of the <code>ICEConnectionManager</code> class.
     *
     * @param collectors <code>int</code> value representing the number of message collectors for data received on connections
     * @param maxReadMessages <code>int</code> maximum number of consecutive messages that are read from a channel
     *                                 for a single socket read request
     * @return <code>ICEConnectionManager</code> that the static method returns
     * @exception IOException if a <code>Selector</code> cannot be opened
     */
    public static synchronized ICEConnectionManager getInstance(int collectors, int maxReadMessages) throws IOException {
        // The arguments apply only to the first call. Later calls return the existing instance
        // whatever they pass.
        if (instance == null) {
            instance = new ICEConnectionManager(collectors, maxReadMessages);
        }
        return instance;
    }    

    /**
     * Creates an ICE connection in raw form.
     *
     * @param host <code>String</code> representing the host where the ICE connection is opened
     * @param port <code>int</code> representing the port where the ICE connection is accepted
     * @return <code>ICEConnect</code> which is the ICE connection in raw form
     * @exception UnknownHostException if the hostname cannot be resolved to an IP address
     * @exception IOException if there were any I/O errors establishing connection or the connection
     *            cannot be created in the time-out period
     */
    public ICEConnect createConnection(String host, int port) throws java.net.UnknownHostException, java.io.IOException {
    	return createConnection(host, port, CONNECT_TIMEOUT , null  , null, null);
    }

    public ICEConnect createConnection(String host, int port, int connectTimeout) throws java.net.UnknownHostException, java.io.IOException {
        return createConnection(host, port, connectTimeout  , null  , null, null);
    }
    
    public ICEConnect createConnection(String hostname, int port, String keyStore, String keyStorePass) throws UnknownHostException, IOException {
      	return createConnection(hostname, port, CONNECT_TIMEOUT, keyStore, keyStorePass, null);
    }

    public ICEConnect createConnection(String hostname, int port, String keyStore, String keyStorePass, String keyManagerFactory) throws UnknownHostException, IOException {
        return createConnection(hostname, port, CONNECT_TIMEOUT, keyStore, keyStorePass, keyManagerFactory);
    }
    
    public ICEConnect createConnection(String hostname, int port, int connectTimeOut, String keyStore, String keyStorePass) throws UnknownHostException, IOException {
    	return createConnection(hostname, port, connectTimeOut, keyStore, keyStorePass, null);
    }

    public ICEConnect createConnection(String hostname, int port, int connectTimeOut, String keyStore, String keyStorePass, String keyManagerFactory) throws UnknownHostException, IOException {
    	if (isShuttingDown.get()) {
    		throw new IOException("ICEConnectionManger is scheduled to be stopped. No new connections are allowed.");
    	}
        SSLContext sslContext = null;
		SSLEngine sslEngine = null;

		// SSL is used only when both keystore and password are given. The same keystore provides
		// both the trust and the key material.
		if (keyStore != null && keyStorePass != null) {
            try {
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(new FileInputStream(keyStore), keyStorePass.toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);

				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // A named key manager algorithm replaces the platform default.
                if(keyManagerFactory != null) {
                    kmf = KeyManagerFactory.getInstance(keyManagerFactory);
                }
				kmf.init(ks, keyStorePass.toCharArray());
				
				// Every checked security failure is rethrown as an IOException that carries only
				// the message.
				sslContext = SSLContext.getInstance("SSL");
                sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                sslEngine = sslContext.createSSLEngine(hostname, port);
            } catch (KeyStoreException e) {
                throw new IOException(e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e.getMessage());
            } catch (CertificateException e) {
                throw new IOException(e.getMessage());
            } catch (KeyManagementException e) {
            	throw new IOException(e.getMessage());
            } catch (UnrecoverableKeyException e) {
            	throw new IOException(e.getMessage());
            }
		}
    	
    	long start = System.currentTimeMillis();
    	
    	ICEConnect connection = new ICEConnect(this, hostname, port, sslEngine);
        
        try {
        	// Polls finishConnect every 5 ms until the channel connects or the time-out passes.
        	// For example, with the default 120000 ms this is at most about 24000 polls.
        	while (!connection.getChannel().isConnected()
                    && System.currentTimeMillis() - start < connectTimeOut) {
                connection.getChannel().finishConnect();
                Thread.sleep(5);
            }
            // An interrupt during the sleep leaves the loop through the empty catch. The handshake
            // then proceeds even if the channel is not yet connected.
            if (!connection.getChannel().isConnected() && System.currentTimeMillis() - start >= connectTimeOut) {
                connection.getChannel().close();
                connection = null;
                throw new IOException("Connect time out");
            }
        } catch (InterruptedException e) {}
                
        doHandshake(connection.getChannel(), sslEngine, connection.peerNetData, connection.peerAppData, connection.netData, start, connectTimeOut);
        
        register(connection);
        
		return connection;
    }    
    
    /**
	 * Unregisters <code>SocketChannel</code> from its <code>Selector</code> and closes its socket.<br>
	 * This ensures that no events on the channel are received and that the 
	 * <code>Selector</code> canceled key is removed before the next select.
	 * @param connection the ICEConnetion
	 * @throws IOException
	 */
	public void close(ICEConnect connection) throws IOException {
		if (connection == null) {
			return;
		}
		
		try {
			SocketChannel channel = connection.getChannel();
			
			//remove it from the cache.
			connectionCache.remove(channel);
			
			//cancel the key from all selectors in order to eliminate timing problems caused by the selector
			for (int i = 0; i < collectors.length; i++) {
				SelectionKey key = channel.keyFor(collectors[i].selector);
				if (key != null) {
					key.cancel();
				}
			}

			channel.close();
		} finally {
			// Runs even if closing fails, so a pending shutdown finishes once the last connection
			// is gone.
			attemptToStopNow();
		}
	}

	private void attemptToStopNow() {
		//use this variable just so that we don't synchronize if we don't have to
		if(isShuttingDown.get()) {
			// Collectors stop only when no cached connections remain. Until then stop merely
			// refuses new connections.
			synchronized(connectionCache) {
				if(connectionCache.size() == 0) {
					//we can now safely close all the selectors as well as
					//their threads
					for(int i = 0; collectors != null && i < collectors.length; i++) {
						//signal thread that it needs to stop execution
						collectors[i].stopThread();
	
						//wake up and give the thread a chance to act on the signal sent
        				try {
        					collectors[i].interrupt();
        				} catch(Exception e) {}

					}
					//drop the singleton so that a new manager can be created
					instance = null;
				}
			}
		}
	}

	/**
	 * - stops accepting and serving new requests
	 * - closes all the selectors and their threads
	 */
	public void stop() {
	    isShuttingDown.set(true);
	    attemptToStopNow();
	}	    	

    /**
     * Registers the <code>ICEConnect</code> channel with a <code>Selector</code>.<br> 
     * The channel and its associated information are added to the connections cache.<br>
     * This method registers the channel with a read interesting together with an attachment object which
     * contains channel specific data the reading process may need.<br>
     * The wakeup call forces the blocked call to <code>select</code> to return
     * thus allowing the channel registration specified above to occur.
     * 
     * @param connection <code>ICEConnect</code> the <code>ICEConnect</code> channel to be registered
     * @exception IOException if the <code>ICEConnect</code> channel becomes closed during registration
     * @see SocketChannel#register(java.nio.channels.Selector, int, java.lang.Object)
     * @see Selector#wakeup()
     */
	private void register(ICEConnect connection) throws IOException {
		if (connection == null) {
			throw new IOException("Cannot register null connection.");
		}
		
		if (connection.getChannel() == null) {
			throw new IOException("Cannot register connection. Null associated channel.");
		}
		
		if (isShuttingDown.get()) {
    		throw new IOException("ICEConnectionManger is scheduled to be stopped. No new connections are allowed.");
    	}				
        // The connection is cached before selector registration, so a read event can always find
        // it. It is removed again if registration fails.
        connectionCache.put(connection.getChannel(), connection);

        IOException exception = null;
        try {
			Selector selector = getSelector();
			
			// force the blocked call to select() to return
	        // because the channel registration requires exclusive lock
	        selector.wakeup();		
    		KeyAttachment keyAttachment = new KeyAttachment(connection.getSSLEngine(), connection.netData, connection.peerNetData, connection.peerAppData);
			connection.getChannel().register(selector, SelectionKey.OP_READ, keyAttachment);
			
		} catch (ClosedChannelException e) {
			connectionCache.remove(connection.getChannel());
            exception = new IOException("Unable to register connection: " + e.getMessage());
		} catch (SSLException e) {
			connectionCache.remove(connection.getChannel());
			exception = new IOException("Unable to register connection: " + e.getMessage());
		} finally {
            if(exception != null) {				
				// During shutdown a failed registration may have been the last thing holding the
				// cache, so the stop is retried.
				if (isShuttingDown.get()) {
        			attemptToStopNow();
        		}
        		throw exception;
            }        	
        }
    }
	
	/**
     * Select next available <code>Selector</code>.
     * Selectors are used one after the other in a round-robin pattern.
     *
     * @return <code>Selector</code> one of the <code>Selector</code> in our array of <code>Selector</code>s
     */
	public synchronized Selector getSelector() {
        // Round robin. The first call returns index 1, and index 0 is reached only after wrapping,
        // for example 1,2,...,7,0 with 8 collectors.
        nextSelectorIndex++;
        
        if (nextSelectorIndex == collectors.length) {
            nextSelectorIndex = 0;
        }

        return collectors[nextSelectorIndex].selector;
    }

	
	/**
	 * Performs the SSL handshake on the channel, if an <code>SSLEngine</code> is used,
	 * within the remaining connect time-out.
	 */
	private void doHandshake(SocketChannel socketChannel, SSLEngine sslEngine, ByteBuffer peerNetData, ByteBuffer peerAppData, ByteBuffer netData, long start, int connectTimeOut) throws IOException {
        SSLEngineResult res;
        SSLEngineResult.HandshakeStatus hsStatus;

        if (sslEngine == null) {
			return;
		}

		ByteBuffer dummy = ByteBuffer.allocate(0);
		boolean pendingNetData = false;

        sslEngine.beginHandshake();
        hsStatus = sslEngine.getHandshakeStatus();
        while (System.currentTimeMillis() - start < connectTimeOut) {
            switch(hsStatus) {
                case FINISHED:
                    return;
                case NEED_TASK:
                    hsStatus = doTasks(sslEngine);
                    break;
                case NEED_UNWRAP:
                    int bytesRead = 0;

                    peerAppData.clear();
                    
                    // Waits until at least one byte arrives, since the channel is
                    // non-blocking, and gives up once the connect time-out passes.
                    while (!pendingNetData && (bytesRead = socketChannel.read(peerNetData)) == 0) {
                        if (System.currentTimeMillis() - start >= connectTimeOut) {
                            socketChannel.close();
                            throw new IOException("Connection timed out during handshake");
                        }
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {}
                    }
                    while (bytesRead > 0) {
                        bytesRead = socketChannel.read(peerNetData);
                    }
                    
                    if (bytesRead == -1) {
                        sslEngine.closeInbound();
                        return;
                    }
                    
                    peerNetData.flip();

                    do {
                        res = sslEngine.unwrap(peerNetData, peerAppData);
                    } while (res.getStatus() == SSLEngineResult.Status.OK && res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP);

                    // If the loop produced no application data but bytes remain, one more unwrap
                    // is tried on them.
                    if (peerAppData.position() == 0 && res.getStatus() == SSLEngineResult.Status.OK && peerNetData.hasRemaining()) {
                        res = sslEngine.unwrap(peerNetData, peerAppData);
                    }

                    hsStatus = res.getHandshakeStatus();

                    if (res.getStatus() == SSLEngineResult.Status.CLOSED) {
						socketChannel.close();
                        return;
                    }

                    // A partial record is kept for the next read. Otherwise unprocessed records
                    // are kept and the application buffer is prepared for the next step.
                    pendingNetData = res.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW && peerNetData.hasRemaining();
                    if(res.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW && res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                        peerNetData.compact();
                    } else {
                        peerNetData.compact();
                        peerAppData.flip();
                    }

                    break;
                case NEED_WRAP:
                    // Unsent outbound data ends the handshake early, and the connection is
                    // registered in that state.
                    if (netData.hasRemaining()) {
                        //there are pending data
                        return;
                    }
                    
                    netData.clear();
                    // Handshake wrap takes no application data, so an empty source buffer is used.
                    res = sslEngine.wrap(dummy, netData);
                    hsStatus = res.getHandshakeStatus();
                    netData.flip();


                    try {
                        while (netData.hasRemaining()) {
                            socketChannel.write(netData);
                        }
                    } catch (IOException ioe) {
                        // On a write error the buffer is marked as fully drained, so a later
                        // hasRemaining check does not treat the stale bytes as pending.
                        netData.position(netData.limit());
                        throw ioe;
                    }
                    break;
                case NOT_HANDSHAKING:
                    return;
            }
        }
        // The loop exits on time-out, or returns earlier on FINISHED or NOT_HANDSHAKING.
        if(System.currentTimeMillis() - start >= connectTimeOut) {
            socketChannel.close();
            throw new IOException("Connection timed out during handshake");
        }
    }
    private SSLEngineResult.HandshakeStatus doTasks(SSLEngine sslEngine) {
    	Runnable task = null;
	    while ((task = sslEngine.getDelegatedTask()) != null) {
	        task.run();
	    }
		return sslEngine.getHandshakeStatus();
	}

	
	
	/**
     * Inner class representing the collection thread.
     * It selects a <code>SocketChannel</code> for read operation, reads data from it, grabs complete messages
     * from the read data and calls <code>addMessageToQueue</code> of the corresponding <code>ICEConnect</code> object.
     */
    private class MessageCollector extends Thread {
        /**
         * The <code>Selector</code> used to gather messages from read sockets.
         */
        private Selector selector = null;
        
        /**
         * The <code>CharsetDecoder</code> for this thread.
         */
        private CharsetDecoder decoder = null;
        
        /**
         * The state of this thread.
         */
        private volatile boolean runnable = true;

        /**
         * Constructs a new instance of the <code>MessageCollector</code> class.
         *
         * @param selector <code>Selector</code> used to gather the received messages and info from a read socket
         * @param decoder <code>CharsetDecoder</code> used to extract messages from received data
         */
        public MessageCollector(Selector selector, CharsetDecoder decoder) {
            // Daemon threads do not keep the JVM alive. Every collector shares the same thread
            // name.
            super("ICEMessageCollector");
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);

            this.selector = selector;
            this.decoder = decoder;
        }
        
        /**
         * Sends a signal to stop this thread.
         */
        public void stopThread() {
			runnable = false;
		}

        /**
         * Executes the main message read loop of the selected socket.
         */
        public void run() {
            while (runnable) {
                int n = 0;

                try {
                    n = selector.select(SELECT_TIMEOUT);
                } catch (IOException ex) {
                    //no breakage
                }

                // A zero count covers a timeout, a wakeup from register, or a select failure. The
                // short sleep keeps a failing select from spinning.
                if (n == 0) {
                    // there is no message
                    try {
                        sleep(50);
                    } catch (InterruptedException ex) {
                        //no breakage
                    }
                    continue;
                }

                // it gets an iterator (set) on the selected keys, so it determines which events have occured (what channel has data to be read)
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();

                while (keys.hasNext()) {
                    SelectionKey currentKey = keys.next();
                    keys.remove();

                    if (!currentKey.isValid()) {
                        currentKey.cancel();
                        continue;
                    }

                    if (currentKey.isValid() && currentKey.isReadable()) {
                        // we're interested if a message is present in this channel

                        /*
                        the selector is no longer registered for the event read (by making a XOR bitwise operation) in order
                        to not make the selector thread block on reading this socket
                        The reading process consists in parsing all the messages, thus for the channel to be ignored
                        for subsequent reads this "action" must take place (otherwise, a socket might have all parts
                        of a message received, but the last one thus being such parsing will not occur, thus signaling
                        that we need re-registration for read)
                        */

                        try {
                            // Read interest is turned off while this thread reads, so the key is
                            // not selected again meanwhile. It is turned back on below if the key
                            // is still valid.
                            currentKey.interestOps(currentKey.interestOps() ^ SelectionKey.OP_READ);
                        } catch(CancelledKeyException e) {
                            //the channel was already closed -> skip to next one
                            continue;
                        }

                        try {
                            readAndUnwrap(currentKey, decoder);
                        } catch (IOException ioe) {
                            // A read error closes the connection through ICEConnect with the
                            // cause. Failures during that close are ignored so the collector
                            // thread keeps running.
                            try {
                                ICEConnect connection = connectionCache.get(currentKey.channel());
                                if (connection != null) {
                                    connection.close(ioe);
                                }
                            } catch (Exception e) {}
                        }

                        if (currentKey.isValid()) {
                            try {
                                //let the Selector get back to this channel to be able to serve it again
                                currentKey.interestOps(currentKey.interestOps() | SelectionKey.OP_READ);
                            } catch (CancelledKeyException ignore) {}
                        }
                    }
                }
            }

            // Reached after stopThread. Any channels still registered are closed with a shared
            // "Forced stop." cause before the selector itself is closed.
            Iterator<SelectionKey> iterator = selector.keys().iterator();
            Exception forcedStopException = null;

            while (iterator.hasNext()) {
                try {

                    if(forcedStopException == null) {
                        forcedStopException = new Exception("Forced stop.");
                    }

                    ICEConnect connection = connectionCache.get(iterator.next().channel());
                    connection.close(forcedStopException);
                } catch (Exception ignore) {
                    // do nothing
                }
            }

            try {
                selector.close();
            } catch (Exception ignore) {}

            selector = null;
        }
					
		/**
		 * Extracts complete messages from the data read from a <code>SocketChannel</code>
		 * and adds them to the queue of the corresponding <code>ICEConnect</code>.<br>
		 * On I/O errors the channel is closed and its key is canceled.
		 * 
		 * @param key the selection key for the channel
		 * @param decoder the channel decoder
		 */
		private void readMessage(SelectionKey key, CharsetDecoder decoder) {
			
			SocketChannel channel = (SocketChannel)key.channel();
			KeyAttachment attachment = (KeyAttachment)key.attachment();
			ByteBuffer buffer = attachment.peerAppData;
			int numBytesRead = -1;

			try {
				ICEConnect connection = connectionCache.get(channel);
				if (connection == null) {
					throw new IOException("Null connection");
				}

				 // The value is always >= 0 here. The end-of-stream branch below is reached only
				 // when the buffer is empty, which leaves the initial -1, or when remaining() was
				 // 0.
				 if ((numBytesRead = buffer.remaining()) > 0) {
                    ByteBuffer input = buffer;
                    if (attachment.undecoded != null) {
                        input = ByteBuffer.allocate(attachment.undecoded.remaining() + buffer.remaining());
                        input.put(attachment.undecoded).put(buffer);
                        input.flip();
                        attachment.undecoded = null;
                        numBytesRead = input.remaining();
                    }
                    CharBuffer charBuffer = CharBuffer.allocate(input.remaining());
                    decoder.reset();
                    CoderResult result = decoder.decode(input, charBuffer, false);
                    if (result.isError()) {
                        result.throwException();
                    }
                    charBuffer.flip();
                    if (input.hasRemaining()) {
                        attachment.undecoded = ByteBuffer.allocate(input.remaining());
                        attachment.undecoded.put(input);
                        attachment.undecoded.flip();
                    }

                    int length = charBuffer.length(), index = 0;
                    char data = 0;
                    int state = attachment.state;

                    // Scans the decoded chars with a small state machine: state 0 copies plain
                    // text, state 1 follows an ESC, and -1 means a complete message has ended. The
                    // state is saved in the attachment so a message split across reads resumes
                    // where it stopped.
                    while (state != -1 && length > 0) {
                        // Index is measured in chars but is bounded by the byte count. With
                        // multibyte UTF-8 the char count is the smaller of the two, so this check
                        // does not cut the scan short.
                        if (index < numBytesRead) {
                            data = charBuffer.charAt(index);
                        }
                        length--;
                        index++;

                        switch(state) {
                            case 0:
                                if (data == ESC) {
                                    state = 1;
                                } else {
                                    attachment.buffer.append(data);
                                }
                                break;
                            case 1:
                                // Two ESC chars in a row stand for one literal ESC. For example,
                                // "a^^b" yields "a^b".
                                if (data == ESC) {
                                    state = 0;
                                    attachment.buffer.append(data );
                                } else {
                                    // ESC followed by EOM ends the message. A bare EOM in state 0
                                    // is ordinary text, so "x#y^#" yields the single message
                                    // "x#y".
                                    if (data == EOM) {
                                        state = -1;
                                        break;
                                    } else {
                                        // ESC followed by any other char is kept as both chars.
                                        // For example, "^z" stays "^z" in the message.
                                        attachment.buffer.append(ESC);
                                        attachment.buffer.append(data);
                                        state = 0;
                                    }
                                }
                                break;
                        }

                        // A finished message is converted and queued only while the connection is
                        // open. The text buffer is cleared in every case, including on a parse
                        // failure, so the next message never starts with leftover text.
                        if (state == -1) {
                            try {
                                if (connection != null && !connection.isClosed()) {
                                    ICEOutput output = outputFactory.makeICEOutput(attachment.buffer.toString());
                                    connection.addMessageToQueue(output);
                                    attachment.messagesRead.incrementAndGet();
                                }
                            } catch (ICEOutputMessageException ooe) {
                                // do nothing
                            } finally {
                                attachment.buffer.setLength(0);
                            }

                            // Chars remain after the terminator, so scanning goes on in state 0
                            // within this same buffer. With no chars left, the local state stays
                            // -1 and the loop ends.
                            if (length > 0) {
                                state = 0;
                            }

                            attachment.state = 0;
                        }
                    }
                    if (state != -1) {
                        attachment.state = state;
                    }
                }

				if (numBytesRead == -1) {
					ICEConnectionManager.this.close(connectionCache.get(key.channel()));
                }
			} catch (IOException ioe) {
				try {
					key.channel().close();	
				} catch (IOException e1) {
					//no breakage
				}
				key.cancel();
			}
		}

        /**
         * Reads the available data from the channel, unwrapping it when SSL is used, and extracts the messages from it.
         * Without SSL the reading stops after a number of consecutive messages read from the same channel.
         */
        private void readAndUnwrap(SelectionKey key, CharsetDecoder decoder) throws IOException {
            SocketChannel socketChannel = (SocketChannel)key.channel();
            KeyAttachment attachment = (KeyAttachment)key.attachment();
            ByteBuffer peerAppData = attachment.peerAppData;

            peerAppData.clear();

            if (attachment.sslEngine == null) {
				int bytesRead = 0;

                // Each chunk that is read is parsed right away, before the next read reuses the
                // same buffer. This is why the flip comes first and readMessage consumes the whole
                // buffer.
                while ((bytesRead = socketChannel.read(peerAppData)) > 0) {
					peerAppData.flip();
					readMessage(key, decoder);
					// Once maxConsecutiveMessages messages have been counted, the counter resets
					// and the method returns. The channel is then re-armed for read, so other keys
					// on this selector get served. The comparison is exact, so a chunk that
					// carries the count past the limit does not trigger the return.
					if(attachment.messagesRead.compareAndSet(maxConsecutiveMessages, 0)) {
						return;
					}
                }

				if (bytesRead == -1) {
					throw new IOException("End of Stream reached.");
                }

                // Reaching here means the channel is drained without hitting the limit, so the
                // count starts fresh next time.
                attachment.messagesRead.set(0);
            } else {
                boolean keepReading = true;

				while (keepReading) {
                    ByteBuffer peerNetData = attachment.peerNetData;
                    SSLEngine sslEngine = attachment.sslEngine;
                    SSLEngineResult.Status status = attachment.status;

                    // Read the incoming ciphertext into peerNetData
                    int bytesRead = socketChannel.read(peerNetData);

					// Nothing new was read, so only this pass unwraps what is already buffered,
					// and then the loop stops.
					if (bytesRead <= 0) {
						keepReading = false;
					}

                    while (bytesRead > 0) {
                        bytesRead = socketChannel.read(peerNetData);
                    }

					// Space left in peerNetData means the socket ran dry before the buffer filled.
					// Only a full buffer causes another read pass.
					if (peerNetData.hasRemaining()) {
						keepReading = false;
					}

					if (bytesRead == -1) {
                        sslEngine.closeInbound();
						// At end of stream an error is raised only if no ciphertext is pending, or
						// if the last unwrap needed more bytes. Otherwise the buffered records are
						// still unwrapped.
						if (peerNetData.position() == 0 || status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
							throw new IOException("End of Stream reached.");
                        }
                    }

					boolean keepUnwrapping = true;
					
                    while (keepUnwrapping) {
                        peerAppData.clear();
                        peerNetData.flip();
                        
                        SSLEngineResult res;

                        // Unwraps repeatedly while records decode cleanly outside a handshake.
                        // Every record goes into the same peerAppData, which was cleared only once
                        // before this loop.
                        do {
                            res = sslEngine.unwrap(peerNetData, peerAppData);
                        } while (res.getStatus() == SSLEngineResult.Status.OK && res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING);

                        if (!peerNetData.hasRemaining() || res.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW || res.getStatus() == SSLEngineResult.Status.CLOSED) {
							keepUnwrapping = false;
                        }

                        status = res.getStatus();
                        attachment.hsStatus = res.getHandshakeStatus();

                        // Process incoming data
                        peerNetData.compact();
						peerAppData.flip();
						if (decoder != null) {
							readMessage(key, decoder);
						}
                    }
                }
            }
        }
    }

    /**
     * The <b>KeyAttachment</b> class holds the channel specific data attached when
     * registering a channel to read in the <code>Selector</code>.
     */
    private static class KeyAttachment {
        public SSLEngine sslEngine;
        public SSLEngineResult.HandshakeStatus hsStatus;
        public ByteBuffer netData;
        public ByteBuffer peerAppData;
        public ByteBuffer peerNetData;
        public SSLEngineResult.Status status;
        public StringBuffer buffer = new StringBuffer();
        /**
         * Parser state of readMessage (0, 1) kept between reads. It is reset to 0 after each
         * message.
         */
        public int state = 0;
        /**
         * Messages parsed since the last yield point, counted against maxConsecutiveMessages.
         */
        public AtomicInteger messagesRead = new AtomicInteger(0);
        /**
         * Bytes of an incomplete character left over from the previous read, or <code>null</code>.
         */
        public ByteBuffer undecoded = null;

        /**
         * Constructs a new instance of the <code>KeyAttachment</code> class.
         * Should be used to attach data to the register with selector operation.
         * 
         * @param sslEngine <code>SSLEngine</code> of the channel, or <code>null</code> if SSL is not used
         * @param netData <code>ByteBuffer</code> for outgoing SSL data
         * @param peerNetData <code>ByteBuffer</code> for incoming SSL data
         * @param peerAppData <code>ByteBuffer</code> for incoming application data
         * @see SocketChannel#register(Selector, int, Object)
         */
        public KeyAttachment(SSLEngine sslEngine, ByteBuffer netData, ByteBuffer peerNetData, ByteBuffer peerAppData) throws SSLException {
            // SSL channels share the buffers of the connection that did the handshake. Plain
            // channels get a fresh receive buffer of 32768 bytes.
            if(sslEngine != null) {
                this.sslEngine = sslEngine;
                this.netData = netData;
                this.peerNetData = peerNetData;
                this.peerAppData = peerAppData;
                this.hsStatus = sslEngine.getHandshakeStatus();
            } else {
                this.peerAppData = ByteBuffer.allocate(RECEIVE_BUFFER_SIZE);
            }
        }
    }
}
