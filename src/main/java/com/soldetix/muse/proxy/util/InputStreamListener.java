package com.soldetix.muse.proxy.util;

/**
 * A generic <code>InputSreamListener</code> object (as a parameter)
 * in an input stream object
 */
public abstract class InputStreamListener {
    
    /**
     * Set by the wrapper when this listener is registered, and reset to null when it is removed.
     */
    protected InputStreamWrapper inputStreamWrapper = null;
    
    
    /**
     * Sets as a parameter the parent wrapper object which wraps the InputStream
     * which has this object as a listener
     * @param inputStreamWrapper InputStreamWrapper
     */
    
    public void setInputStreamWrapper(InputStreamWrapper inputStreamWrapper) {
        this.inputStreamWrapper = inputStreamWrapper; 
    }
    
    /**
     * This method allows other objects in the application to be informed  
     * when a new byte has been read in the application's input stream
     * @param b int
     */
    public abstract void byteRead(int b);
    
    /**
     * This method allows other objects in the application to be informed  
     * when a new bytes block has been read in the application's input stream
     * @param b byte[]
     * @param off int
     * @param bytesRequested int - the number of bytes requested and read
     * @param bytesReceived int - the number of bytes received 
     */
    public abstract void bytesRead(byte b[], int off, int bytesRequested, int bytesReceived);
    
    /**
     * This method allows other objects in the application to be informed  
     * when a new skip has been done in the application's input stream
     * @param bytesWantedToSkip long
     * @param bytesSkipped long
     */
    public abstract void bytesSkipped(long bytesWantedToSkip, long bytesSkipped);
    
    /**
     * This method allows other objects in the application to be informed  
     * when the input stream is closed
     */
    public abstract void streamClosed();
}
