package com.soldetix.muse.proxy.util;

import com.soldetix.muse.proxy.core.Message;
import com.soldetix.muse.proxy.core.MuseProxy;

/**
 * Listener which writes directly to a Message.
 * This class is used for updating the number of bytes of the message, for statistics
 */
public class OutputStreamListenerMessage extends OutputStreamListener
{

	/**
	 * The default IP of the server.  
	 */
	public static final String DEFAULT_IP = "127.0.0.1";

	/**
	 * Holds the IP/Name of the local server on which this object (muse application) runs.
	 */
	private String serverIP = DEFAULT_IP;

	/**
	 * Holds the IP/Name of the remote server to which the attached message connects.
	 */
	private String remoteIP = null;

	/**
	 * Specifies the type of connection between the local, server (Muse) and the remote server. 
	 */
	private ConnectionType connectionType = null;

	/**
	 * May be null; byte counts then go only to server statistics.
	 */
	private Message message = null;

	/**
		Constructor.
	*/
	public OutputStreamListenerMessage(Message message, String serverIP, String remoteIP, ConnectionType connectionType)
	{
		this.message = message;
		// A null serverIP keeps DEFAULT_IP, so statistics always get a local address.
		if (serverIP != null) {
			this.serverIP = serverIP;
		}
		this.remoteIP = remoteIP;
		this.connectionType = connectionType;
	}

	/**
		Notify that one byte have been written
	*/
	public void byteWritten (int ch)
	{
		// -1 is skipped as an end-of-stream marker, not counted as a byte.
		if (ch != -1) {
			addBytesToMessageStatistics (1);
			//add a byte to the number of bytes sent from the server to the given remote server.
			MuseProxy.getStatistics().getServerIPsStatistics().increaseBytesOut(serverIP, remoteIP, connectionType, 1L);
		}
	}
	/**
		Notify that more bytes have been written
	*/
	public void bytesWritten (byte b[], int off, int len)
	{
		// Only len equal to -1 is skipped; a zero length still calls the statistics with 0.
		if (len != -1) {
			addBytesToMessageStatistics (len);
			//add len bytes to the number of bytes sent from the server to the given remote server.
			MuseProxy.getStatistics().getServerIPsStatistics().increaseBytesOut(serverIP, remoteIP, connectionType, len);
		}
	}
    
	/**
		Notify that the stream has been flushed
	*/
	public void streamFlushed ()
	{
	}
	
	/**
		Notify that the stream has been closed. Don't forget to set to null inner references.
	*/
	public void streamClosed ()
	{
	}
	
	/**
	 * Add the number of given bytes to the final size of the message.
	 * @param bytesToAdd - number of bytes to add to the total number of bytes of the message. 
	 */
	public void addBytesToMessageStatistics (long bytesToAdd) {
		if (message == null) {
			return;
		}
		message.addBytesToFinalSize (bytesToAdd);
	}
	
}
