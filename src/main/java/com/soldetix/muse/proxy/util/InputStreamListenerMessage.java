package com.soldetix.muse.proxy.util;

import com.soldetix.muse.proxy.core.Message;
import com.soldetix.muse.proxy.core.MuseProxy;

public class InputStreamListenerMessage extends InputStreamListener {
	
	// default IP
	public final static String DEFAULT_IP = "127.0.0.1";
	
	// associated Message
	private Message message = null;
	
	// the server's IP
	private String serverIP = DEFAULT_IP;
	
	// the client's IP
	private String remoteIP = null;
	
	// this value will refer to the connection type for this event
	private ConnectionType connectionType = null;
	
	/**
	 * Holds the bytes read on CLIENT connections until commitForIP records them under a logical
	 * IP.
	 */
	private long byteCnt = 0;
		
	/**
	 * The constructor. If no associated Message object is available then it may receive null as argument;
	 * in this case the statistics of the Message won't be added the number of read bytes.
	 * 
	 * @param message the associated Message
	 * @param remoteIP the client/rem IP
	 */
	public InputStreamListenerMessage (Message message, String serverIP, String remoteIP, ConnectionType connectionType) {
		this.message = message;
		// A null server IP keeps DEFAULT_IP, so the statistics always get a non-null key.
		if (serverIP!=null) {
			this.serverIP = serverIP;
		}
		this.remoteIP = remoteIP;
		this.connectionType = connectionType;
	}
	
	/** notify listener about that a new byte has been read */
	public void byteRead(int b) {  
		// -1 marks end of stream, so nothing is counted then.
		if (b != -1) {
			addBytesToMessageStatistics(1);
			// Client bytes are only held back here; all other connection types are recorded right
			// away under remoteIP.
			if (this.connectionType == ConnectionType.CLIENT) {
					byteCnt ++;
			}
			else {
				MuseProxy.getStatistics().getServerIPsStatistics().increaseBytesIn(this.serverIP, this.remoteIP, this.connectionType, 1);
			}
		}
	}
	
	/** notify listener about that a reading of bytes has occured */
	public void bytesRead(byte[] b, int off, int bytesRequested, int bytesReceived) { 
		// Only -1 is skipped; a count of 0 adds nothing.
		if (bytesReceived != -1 /* EOF */){
			addBytesToMessageStatistics(bytesReceived);
			if (this.connectionType == ConnectionType.CLIENT) {
				byteCnt += (long) bytesReceived;
			}
			else {
				MuseProxy.getStatistics().getServerIPsStatistics().increaseBytesIn(this.serverIP, this.remoteIP, this.connectionType, bytesReceived);
			}
		}
	}
	
	/** notify listener about that some bytes have been skipped */
	public void bytesSkipped(long bytesWantedToSkip, long bytesSkipped) {	}

	public void streamClosed() { }
	
	/* update stats for a logical remote IP - the associated message's IP is ignored */
	public void commitForIP(String logicalRemoteIP) {
		if (this.connectionType == ConnectionType.CLIENT) {
			MuseProxy.getStatistics().getServerIPsStatistics().increaseBytesIn(this.serverIP, logicalRemoteIP, this.connectionType, byteCnt);
		}
	}
	
	/** add a given number of bytes to the Message's statistics */
	private void addBytesToMessageStatistics (long bytesToAdd) {
		// Allows listeners that have no Message; the IP statistics are still counted.
		if (message == null) {
			return;
		}
		// incrementing the number of read bytes for the associated Message object
		message.addBytesToInitialSize(bytesToAdd);
	}
	
}
