package com.soldetix.muse.proxy.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class wraps an existing input stream object and allows
 * other objects in the application to be informed or to actively influence 
 * any IO stream operation 
 */
public class InputStreamWrapper extends InputStream {
    /**
     * The wrapped input stream object
     */
    private InputStream inputStream = null;
    /**
     * The registered listeners of this object
     */
    private Vector<InputStreamListener> listeners = new Vector<InputStreamListener>();
    
    /**
     * The added listeners to this object
     */
    private Vector<InputStreamListener> listenersToAdd = new Vector<InputStreamListener>();
    /**
     * The removed listeners to this object
     */
    private Vector<InputStreamListener> listenersToRemove = new Vector<InputStreamListener>();
    
    /**
     * Set to true when listeners have been added or removed, indicating that
     * the registered listeners should be refreshed
     */
    private boolean listenersShouldBeRefreshed = false;
    /**
     * Initially this flag will be false, after any attempt to refresh the listeners
     * lists it will be set accordingly (true/false) depending on the number of
     * registered listeners at that time
     */
    private boolean haveListeners = false;
    
    
    /**
     * Guards the listener lists and the refresh flag; listeners are called while it is held, so a
     * listener must not wait on another thread that needs this lock.
     */
    private Object lock = new Object();
    
    
    /**
     * The class constructor
     * @param inputStream InputStream the input stream which will be wrapped
     */
    public InputStreamWrapper(InputStream inputStream) {
        this.inputStream = inputStream;
    }
    
    /**
     * Reads a single byte from the input stream. If no byte is available because the
     * end of the stream has been reached, the value -1 is returned
     * After reading the byte all registered listeners (if there are any) to this object
     * will be informed about this act
     * @exception IOException if an I/O error occurs.
     */
    public int read() throws IOException {
        int b = inputStream.read();
        // Listener changes are applied lazily, at the next stream operation, so a listener added
        // now first hears about that later operation.
        if(listenersShouldBeRefreshed) {
            refreshListeners();
        } 
        // Lets operations skip the lock entirely when nobody is listening. The flag is read
        // without the lock, so a change made by another thread may appear only at a later
        // operation.
        if(haveListeners) {
            synchronized(lock) {
                int size = listeners.size();
                for(int i=0; i<size; i++) {
                    InputStreamListener listener = listeners.elementAt(i);
                    // Listeners receive -1 at end of stream and must handle it themselves.
                    listener.byteRead(b);
                }
            }
        }
        return b;
    }
    
    /**
     * Reads up to len bytes of data from the input stream into an array of bytes.
     * An attempt is made to read as many as len bytes, but a smaller number may 
     * be read, possibly zero. The number of bytes actually read is returned 
     * as an integer.
     * If len is zero, then no bytes are read and 0 is returned; otherwise, there 
     * is an attempt to read at least one byte. If no byte is available because 
     * the stream is at end of file, the value -1 is returned; otherwise, at least
     * one byte is read and stored into b.
     * After reading the bytes all registered listeners (if there are any) to this object
     * will be informed about this act
     * @param b byte[] the array where the input stream reads the bytes.
     * @param off int the offset in the array where to start the storing the written bytes
     * @param len int the maximum number of bytes to read.
     * @return int the actual number of written bytes (will be >=0) or -1 if the end of the
     *             stream had been reached.
     *             
     * @exception IOException if an I/O error occurs.
     */
    
    public int read(byte b[], int off, int len) throws IOException {

        int n = inputStream.read(b, off, len);
        if(listenersShouldBeRefreshed) {
            refreshListeners();
        }
        if(haveListeners) {
            synchronized(lock) {
                int size = listeners.size();
                for(int i=0; i<size; i++) {
                    InputStreamListener listener = listeners.elementAt(i);
                    // Both the requested length and the actual count, which may be -1 or 0, are
                    // passed on.
                    listener.bytesRead(b, off, len, n);
                }
            }
        }
        return n;
    }
    
    /**
     * Skips over and discards n bytes of data from this input stream. 
     * After skipping the bytes all registered listeners (if there are any) to this object
     * will be informed about this act
     * @exception IOException if an I/O error occurs.
     * @param n long
     * @return long
     */
    
    public long skip(long n) throws IOException {

        long n1 = inputStream.skip(n);
        if(listenersShouldBeRefreshed) {
            refreshListeners();
        }
        if(haveListeners) {
            synchronized(lock) {
                int size = listeners.size();
                for(int i=0; i<size; i++) {
                    InputStreamListener listener = listeners.elementAt(i);
                    listener.bytesSkipped(n, n1);
                }
            }
        }
        return n1;
    }
    
    
    /**
     * Closes this input stream. After closing this stream all
     * registered listeners (if there are any) to this object
     * will be informly about this act
     */
    public void close() throws IOException {
        // If closing throws, listeners are not told that the stream closed.
        inputStream.close();
        if(listenersShouldBeRefreshed) {
            refreshListeners();
        }
        if(haveListeners) {
            synchronized(lock) {
                int size = listeners.size();
                for(int i=0; i<size; i++) {
                    InputStreamListener listener = listeners.elementAt(i);
                    listener.streamClosed();
                }
            }
        }
    }
    
    /**
     * Add <code>InputStreamListener</code> to the listeners
     * @param listener InputStreamListener
     */
    public void addListener(InputStreamListener listener) {
        synchronized(lock) {
            // Queued only; it takes effect at the next read, skip or close.
            listenersToAdd.add(listener);
            listenersShouldBeRefreshed = true;
        }
    }
    
    /**
     * Removes the specified <code>InputStreamListener</code> from the listeners
     * @param listener InputStreamListener
     */
    public void removeListener(InputStreamListener listener) {
        synchronized(lock) {
            listenersToRemove.add(listener);
            listenersShouldBeRefreshed = true;
        }
    }
    
    /**
     * Returns the listeners
     * @return Vector
     */
    public Vector<InputStreamListener> getListeners() {
        // Returns the live list, not a copy; iterating it without holding the lock can race with
        // refreshes.
        return listeners;
    }
    
    /**
     * Refreshes the listeners (refresh includes adding or removal of the 
     * listeners)
     */
    private void refreshListeners() {
        synchronized(lock) {
            try {
                InputStreamListener listener = null;
                // Additions run before removals, so a listener both added and removed before a
                // refresh ends up unregistered.
                while(listenersToAdd.size() > 0) {
                    listener = listenersToAdd.remove(0);
                    // Duplicates are ignored, so each listener is called once per operation.
                    if(!listeners.contains(listener)) {
                        listeners.add(listener);
                        listener.setInputStreamWrapper(this);
                    }
                }
                while(listenersToRemove.size() > 0) {
                    listener = listenersToRemove.remove(0);
                    listeners.remove(listener);
                    listener.setInputStreamWrapper(null);
                }
            } finally {
                // Runs in finally so the flag is cleared and haveListeners reflects the list even
                // if a listener callback throws.
                listenersShouldBeRefreshed = false;
                haveListeners = (listeners.size() > 0);
            }
        }
    }
}
