package com.soldetix.muse.proxy.util;

import com.soldetix.muse.proxy.core.Message;
import com.soldetix.muse.proxy.core.MuseProxy;

/**
 * A generic <code>InputSreamListenerMessage</code> object (as a parameter)
 * in an input stream object
 */
public class InputStreamListenerMessage extends InputStreamListener {

    /**
     * Used when the constructor receives a null server address.
     */
    public static final String DEFAULT_IP = "127.0.0.1";

    private Message message = null;
    private String serverIP = DEFAULT_IP;
    private String remoteIP = null;
    private ConnectionType connectionType = null;
    
    /**
     * Constructor - 
     * @param message Message
     * @param serverIP String
     */
    public InputStreamListenerMessage(Message message, String serverIP,  String remoteIP, ConnectionType connectionType) {
        this.message = message;
        if(serverIP !=null) {
            this.serverIP = serverIP;
        }
        this.remoteIP = remoteIP;
        this.connectionType = connectionType;
    }
    
    /**
     * This method allows other objects in the application to be informed  
     * when a new byte has been read in the application's input stream
     * @param b int
     */
    public void byteRead(int b) {
        // -1 marks end of stream and is not counted as a byte.
        if(b != -1) {
            addBytesToMessageStatistics(1);
            MuseProxy.getStatistics().getServerIPsStatistics().increaseBytesIn(serverIP,remoteIP,connectionType,1);
        }
    }
    
    /**
     * This method allows other objects in the application to be informed  
     * when a new bytes block has been read in the application's input stream
     * @param b byte[]
     * @param off int
     * @param bytesRequested int - the number of bytes requested and read
     * @param bytesReceived int - the number of bytes received 
     */
    public void bytesRead(byte b[], int off, int bytesRequested, int bytesReceived) {
        // Counts bytes actually received, not bytes requested; end of stream (-1) is skipped.
        if(bytesReceived != -1) {
            addBytesToMessageStatistics(bytesReceived);
            MuseProxy.getStatistics().getServerIPsStatistics().increaseBytesIn(serverIP,remoteIP,connectionType,bytesReceived);
        }
    }
    
    /**
     * This method allows other objects in the application to be informed  
     * when a new skip has been done in the application's input stream
     * @param bytesWantedToSkip long
     * @param bytesSkipped long
     */
    public void bytesSkipped(long bytesWantedToSkip, long bytesSkipped) {
    }
    
    /**
     * This method allows other objects in the application to be informed  
     * when the input stream is closed
     */
    public void streamClosed() {
    }
    
    /**
     * This method add a number of bytes to this message
     * @param bytesToAdd long
     */
    private void addBytesToMessageStatistics(long bytesToAdd) {
        // The message is optional; statistics per server address are still recorded without it.
        if(message == null) return;
        message.addBytesToInitialSize(bytesToAdd);
    }    
}
