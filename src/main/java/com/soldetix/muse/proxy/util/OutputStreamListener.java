package com.soldetix.muse.proxy.util;

/**
 * A generic listener that can be attached to the OutputStreamWrapper 
 *
 */


public abstract class OutputStreamListener
{

	/**
	 * The field takes the name of its type; inside subclasses the bare name OutputStreamWrapper
	 * means this field.
	 */
	protected OutputStreamWrapper OutputStreamWrapper = null;

	/**
		Constructor.
	*/
	public OutputStreamListener()
	{
	}

	/**
		Set the outputstream wrapper to which this listener is attached
	*/
	public void setOutputStreamWrapper(OutputStreamWrapper OutputStreamWrapper)
	{
		// Called with null when the listener is detached from the wrapper.
		this.OutputStreamWrapper = OutputStreamWrapper;
	}

	/**
		Notify that one byte have been written
	*/
	public abstract void byteWritten (int b);
	/**
		Notify that more bytes have been written
	*/
	public abstract void bytesWritten (byte b[], int off, int len);
   
	/**
		Notify that the stream has been flushed
	*/
	public abstract void streamFlushed ();
	
	/**
		Notify that the stream has been closed. Don't forget to set to null inner references.
	*/
	public abstract void streamClosed ();

}
