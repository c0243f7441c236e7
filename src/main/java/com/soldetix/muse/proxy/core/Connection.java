/*
 * Wraps a socket with input and output streams that notify listeners as bytes pass, and gives the
 * proxy one place to read addresses, set timeouts and close. The socket constructor sets
 * everything up at once. The host/port/source constructor only records the destination, leaving
 * socket and streams null until a subclass assigns the socket and calls
 * setupInputAndOutputStreams. Subclasses may rewrap in and out, while the listener methods act on
 * the wrappers created in setupInputAndOutputStreams and do nothing while those are null.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.util.InputStreamListener;
import com.soldetix.muse.proxy.util.InputStreamListenerMessage;
import com.soldetix.muse.proxy.util.InputStreamWrapper;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.OutputStreamListener;
import com.soldetix.muse.proxy.util.OutputStreamListenerMessage;
import com.soldetix.muse.proxy.util.OutputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

public class Connection {
    protected Socket socket = null;
    protected InputStream in = null;
    /**
     * Kept apart from in because in may be rewrapped, as Client does with buffering, while
     * listeners must still attach to this wrapper.
     */
    private InputStreamWrapper inputStreamWrapper = null;
    protected OutputStream out = null;
    private OutputStreamWrapper outputStreamWrapper = null;
    /**
     * Textual address of the local interface the socket is bound to; it stays null for the
     * host/port constructor until setLocalServerIpAddress is called.
     */
    private String localServerIpAddress = null;
    protected String host = null;
    protected int port = 0;
    /**
     * Local address to connect from, used by subclasses when they create the outgoing socket.
     */
    InetAddress source = null;

    Connection() {
        super();
    }

    Connection(Socket socket) throws IOException {
        this.socket = socket;
        setupInputAndOutputStreams(socket);
        // initialize this.localServerIpAddress
        if (socket != null) {
            // getLocalAddress() - Gets the local address this socket is bound to.
            InetAddress localAddress = socket.getLocalAddress();
            if (localAddress != null) {
                this.localServerIpAddress = localAddress.getHostAddress();
            }
        }
    }

    /**
     * Records the destination only and opens no socket, so getInputStream and getOutputStream
     * return null, and socket-based methods need a subclass to assign socket first.
     */
    Connection(String host, int port, InetAddress source) throws IOException {
        this.host = host;
        this.port = port;
        this.source = source;
    }

    /**
     * Each raw stream is captured, wrapped, and the wrapper replaces the field, so every read or
     * write through in and out reaches the listeners. Calling this again creates new wrappers, and
     * listeners on the old ones no longer see traffic.
     */
    protected void setupInputAndOutputStreams(Socket socket) throws IOException {
        this.in = socket.getInputStream();
        inputStreamWrapper = new InputStreamWrapper(this.in);
        this.in = inputStreamWrapper;

        this.out = socket.getOutputStream();
        outputStreamWrapper = new OutputStreamWrapper(this.out);
        this.out = outputStreamWrapper;
    }


    /**
     * Ignored silently when the streams have not been set up yet.
     */
    public void addInputStreamListener(InputStreamListener listener) {
        if (inputStreamWrapper != null) {
            inputStreamWrapper.addListener(listener);
        }
    }

    public void removeInputStreamListener(InputStreamListener listener) {
        if (inputStreamWrapper != null) {
            inputStreamWrapper.removeListener(listener);
        }
    }

    public void addOutputStreamListener(OutputStreamListener listener) {
        if (outputStreamWrapper != null) {
            outputStreamWrapper.addListener(listener);
        }
    }

    public void removeOutputStreamListener(OutputStreamListener listener) {
        if (outputStreamWrapper != null) {
            outputStreamWrapper.removeListener(listener);
        }
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() throws IOException {

        // Returning early makes a second close, or closing a connection that never got a socket,
        // do nothing.
        if ((socket == null) || (socket.isClosed())) {
            return;
        }
        closeSocket(socket);
    }

    /**
     * Half-closes the socket and then closes it; Server uses it too for connections it drops.
     * The socket is closed even when the half-close fails.
     */
    static void closeSocket(Socket socket) throws IOException {
        try {
            // SSLSocket does not support half-close: its shutdownOutput and shutdownInput throw
            // UnsupportedOperationException, so SSL sockets go straight to close.
            if (!(socket instanceof SSLSocket)) {
                // Output is shut down first, so the peer sees end of stream before the read side
                // is shut down.
                socket.shutdownOutput();
                socket.shutdownInput();
            }
        } finally {
            // Method close() to notice that it can be accessed from other thread
            // and when an I/O operation is blocked in this socket another thread can close it
            // the I/O operation in the thread will throw a SocketException.
            socket.close();
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public int getPort() {
        return socket.getPort();
    }

    /**
     * Formats as address:port of the socket's peer; Client's override of getInetAddress changes
     * the address part here and in toString.
     */
    public String getHostPort() {
        return getInetAddress().getHostAddress() + ":" + getPort();
    }

    public String toString() {
        return getInetAddress().getHostAddress() + ":" + getPort();
    }

    /**
     * Value in milliseconds. Zero disables the timeout; otherwise a blocked read throws
     * SocketTimeoutException once the time passes.
     */
    public void setTimeout(int timeout) throws SocketException {
        socket.setSoTimeout( timeout );
    }

    /**
     * Sets the local server IP address.
     *
     * @param  localServerIpAddress  The local server IP address
     */
    public void setLocalServerIpAddress(String localServerIpAddress) {
        this.localServerIpAddress = localServerIpAddress;
    }

    /**
     * Returns the local server IP address.
     *
     * @return The local server IP address
     */
    public String getLocalServerIpAddress() {
        // btw: localServerIpAddress needs to be set before calling this method
        return this.localServerIpAddress;
    }

    public InputStreamWrapper getInputStreamWrapper() {
        return inputStreamWrapper;
    }

    public OutputStreamWrapper getOutputStreamWrapper() {
        return outputStreamWrapper;
    }
    
    /**
     * Unlike getInetAddress, returns null when there is no socket or the socket is not connected,
     * and it reads the socket directly, bypassing any subclass override.
     */
    public String getRemoteAddress() {
        String remoteIPAddress = null;
        if (socket != null) {
            InetAddress inetAddress = socket.getInetAddress();
            if (inetAddress != null) {
                remoteIPAddress = inetAddress.getHostAddress();
            } 
        }
        return remoteIPAddress;
    }

    /**
     * Removes only InputStreamListenerMessage instances and leaves other listener types attached.
     * Client.read calls it so that listeners from the previous request stop counting.
     */
    public void removeCountingInputStreamListeners() {
        InputStreamWrapper inputStreamWrapper = this.getInputStreamWrapper();
        if (inputStreamWrapper == null) {
            return;
        }
        try 
        {
            // Holds the wrapper's monitor while scanning and editing its listener list.
            synchronized (inputStreamWrapper) {
                Vector<InputStreamListener> listeners = inputStreamWrapper.getListeners();
                Iterator<InputStreamListener> it = listeners.iterator();
                while(it.hasNext()) {
                    InputStreamListener tmpListener = it.next();
                    if (tmpListener instanceof InputStreamListenerMessage) {
                        inputStreamWrapper.removeListener(tmpListener); 
                    }
                }
            }
        } catch (Throwable ex) {
            MuseProxy.log(ICELog.WARNING, this, "An error occured while trying to remove the "
            + "InputStreamListeners which count the bytes from the stream, so "
            + "the Traffic reported through JMX might be affected: "
            + MuseProxyServerUtils.getStackTrace(ex));
        }
    }

    /**
     * Does the same as removeCountingInputStreamListeners for OutputStreamListenerMessage
     * instances, including the one Client.write leaves attached.
     */
    public void removeCountingOutputStreamListeners() {
        OutputStreamWrapper outputStreamWrapper = this.getOutputStreamWrapper();
        if (outputStreamWrapper == null) {
            return;
        }
        try 
        {
            synchronized (outputStreamWrapper) {
                Vector<OutputStreamListener> listeners = outputStreamWrapper.getListeners();
                Iterator<OutputStreamListener> it = listeners.iterator();
                while(it.hasNext()) {
                    OutputStreamListener tmpListener = it.next();
                    if (tmpListener instanceof OutputStreamListenerMessage) {
                        outputStreamWrapper.removeListener(tmpListener); 
                    }
                }
            }
        } catch (Throwable ex) {
            MuseProxy.log(ICELog.WARNING, this, "An error occured while trying to remove the "
            + "OutputStreamListeners which count the bytes from the stream, so "
            + "the Traffic reported through JMX might be affected: "
            + MuseProxyServerUtils.getStackTrace(ex));
        }
    }
}
