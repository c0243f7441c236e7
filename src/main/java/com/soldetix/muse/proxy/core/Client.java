/*
 * Represents the proxy's accepted connection from a user agent. It adds buffering on top of the
 * byte-counting streams set up by Connection and lets a forwarded end-user address replace the
 * socket peer address. It reads each Request and writes each Reply with a counting listener
 * attached. Each read first drops any message-counting listeners left from the previous exchange,
 * including the one a write attached, so counts do not carry over between exchanges.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.util.ConnectionType;
import com.soldetix.muse.proxy.util.InputStreamListenerMessage;
import com.soldetix.muse.proxy.util.OutputStreamListenerMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class Client extends Connection {
    
    /**
     * When non-null, getInetAddress reports this address instead of the socket's peer, so read and
     * write attribute their traffic to it.
     */
    public volatile InetAddress endUserIP = null; 
    public volatile int endUserPort = -1;
    public volatile boolean first = true;
    public volatile String scheme = null;
    
    public Client(Socket socket) throws IOException {
        super( socket);
        // Buffering wraps the counting wrappers the superclass installed, so the buffered streams
        // returned by getInputStream and getOutputStream still have every underlying byte counted.
        this.in = new BufferedInputStream(this.in);
        this.out = new BufferedOutputStream(this.out);
    }

    public InetAddress getInetAddress() {
        if (this.endUserIP == null) {
            return super.getInetAddress();
        } else {
            return this.endUserIP; 
        }
    }

    /**
     * An unresolvable name clears any earlier value, so getInetAddress falls back to the socket's
     * peer rather than keeping a stale address.
     */
    public void setClientAddress (String ip) {
        try {
            this.endUserIP =  InetAddress.getByName(ip); 
        } catch (UnknownHostException e) {
            this.endUserIP = null;
        }
    }
    
    
    public Request read() throws IOException {
        removeCountingInputStreamListeners();
        removeCountingOutputStreamListeners();
        Request request = new Request(this);
        String serverIPAddress = this.getLocalServerIpAddress();
        // Uses the superclass address, the actual socket peer, even when an end-user address is
        // set.
        String remoteIPAddress = super.getInetAddress().getHostAddress();
        // to be sure we count the bytes received from the client
        // this will be commited later (see commitForIP() method) 
        InputStreamListenerMessage listener = new InputStreamListenerMessage( request, serverIPAddress, remoteIPAddress, ConnectionType.CLIENT);
        addInputStreamListener(listener);
        try {
            request.setLocalServerIpAddress ( InetAddress.getByName (serverIPAddress) );
            request.read(getInputStream());
        } finally {
            // Because this runs in finally, the bytes read are committed and the listener detached
            // even when parsing the request throws; the commit is keyed by the end-user address
            // when one was set.
            listener.commitForIP( getInetAddress().getHostAddress() );
            removeInputStreamListener(listener);
        }
        return request;
    }

    public void write(Reply reply) throws IOException {
        String serverIPAddress = this.getLocalServerIpAddress();
        String remoteIPAddress = getInetAddress().getHostAddress();
        OutputStreamListenerMessage listener = new OutputStreamListenerMessage( reply, serverIPAddress, remoteIPAddress, ConnectionType.CLIENT);
        // This listener is not removed here; it stays attached until the next read removes the
        // message-counting listeners.
        addOutputStreamListener(listener);
        reply.write(getOutputStream());
    }

}
