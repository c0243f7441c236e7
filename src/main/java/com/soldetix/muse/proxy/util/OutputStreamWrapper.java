package com.soldetix.muse.proxy.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A wrapper for an OutputStream. This enables another objects to track how much bytes did a write to this outputStream
 *
 */

public class OutputStreamWrapper extends OutputStream
{

	/**
	 * Every write reaches this stream before any listener is told, so listeners see only data
	 * already written.
	 */
	private OutputStream outputStream = null;
	private Vector<OutputStreamListener> listeners = new Vector<OutputStreamListener>(); // the listeners of this OutputStream
	private Vector<OutputStreamListener> listenersToAdd = new Vector<OutputStreamListener>(); // listeners which needs to be added to this OutputStream
	private Vector<OutputStreamListener> listenersToRemove = new Vector<OutputStreamListener>(); // listeners which needs to be removed from this OutputStream
	/**
	 * Adds and removes are queued and applied at the next stream operation, so listener changes
	 * never alter the list in mid-iteration.
	 */
	private boolean listenersShouldBeRefreshed = false;
	private boolean haveListeners = false;
	private Object lock = new Object();

	/**
		Constructor.
	*/
	public OutputStreamWrapper(OutputStream outputStream)
	{
		this.outputStream = outputStream;
	}


	/**
		Writes the specified byte to this OutputStream.
	*/
	public void write(int b) throws IOException
	{
		outputStream.write(b);
		// The flag is read without the lock, so a change queued concurrently may be applied one
		// operation later.
		if (listenersShouldBeRefreshed)
			refreshListeners();
		if (haveListeners)
			synchronized(lock)
			{
				int size = listeners.size();
				for (int i = 0; i < size; i++)
				{
					OutputStreamListener listener = listeners.elementAt(i);
					listener.byteWritten(b);
				}
			}
	}
	
	/**
		Writes off...len bytes from the specified byte array to this OutputStream.
	*/
	public void write(byte[] b, int off, int len) throws IOException
	{
		outputStream.write(b, off, len);
		if (listenersShouldBeRefreshed)
			refreshListeners();
		if (haveListeners)
			synchronized(lock)
			{
				int size = listeners.size();
				for (int i = 0; i < size; i++)
				{
					OutputStreamListener listener = listeners.elementAt(i);
					listener.bytesWritten(b, off, len);
				}
			}
	}

	/**
		Flushes this OutputStream.
	*/
	public void flush() throws IOException
	{
		outputStream.flush();
		if (listenersShouldBeRefreshed)
			refreshListeners();
		if (haveListeners)
			synchronized(lock)
			{
				int size = listeners.size();
				for (int i = 0; i < size; i++)
				{
					OutputStreamListener listener = listeners.elementAt(i);
					listener.streamFlushed();
				}
			}
	}	

	/**
		Closes the stream and notifies all of the listeners
	*/
	public void close() throws IOException
	{
		// If close throws, listeners never get streamClosed.
		outputStream.close();

		if (listenersShouldBeRefreshed)
			refreshListeners();

		if (haveListeners)
			synchronized(lock)
			{
				int size = listeners.size();
				for (int i = 0; i < size; i++)
				{
					OutputStreamListener listener = listeners.elementAt(i);
					listener.streamClosed();
				}
			}
	}

	/**
		Add a listener
	*/
	public void addListener (OutputStreamListener listener)
	{
		synchronized(lock)
		{
			listenersToAdd.add(listener);
			listenersShouldBeRefreshed = true;
		}
	}

	/**
		Remove a listener
	*/
	public void removeListener (OutputStreamListener listener)
	{
		synchronized(lock)
		{
			listenersToRemove.add(listener);
			listenersShouldBeRefreshed = true;
		}
	}

	/**
	 * Returns the live vector; callers changing it bypass the pending add and remove queues.
	 */
	public Vector<OutputStreamListener> getListeners ()
	{
		return listeners;
	}


	private void refreshListeners()
	{
		synchronized(lock)
		{
			try
			{	
				while (listenersToAdd.size() > 0) {
					OutputStreamListener listener = listenersToAdd.remove(0);
					// A listener is added at most once even if queued repeatedly.
					if (!listeners.contains(listener)) {
						listeners.add(listener);
						listener.setOutputStreamWrapper(this);
					}
				}

				// Removals run after additions, so a listener queued for both in one cycle ends up
				// removed.
				while (listenersToRemove.size() > 0) {
					OutputStreamListener listener = listenersToRemove.remove(0);
					listeners.remove(listener);
					listener.setOutputStreamWrapper(null);
				}
			} finally {
				listenersShouldBeRefreshed = false;
				// Kept in finally so the fast-path flag matches the list even if a listener
				// callback throws.
				haveListeners = (listeners.size() > 0);
			}
		}
	}

}
