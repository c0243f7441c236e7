/*
 * Per-session message queue: a Vector keeps message IDs in delivery order and a Hashtable maps
 * each ID to its message, both created by attach() and discarded by detach(). putMessage stores
 * the message, queues its ID at the tail or, for priority, at the head, and wakes any waiting
 * reader. getMessage blocks while the queue is empty and blocking is on, then removes and returns
 * the head message. Turning blocking off wakes readers, which then return null on an empty queue.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.message.ICEMessage;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Mailbox holding the messages sent to one session. Messages put with priority are placed at the head of the queue, the
 * others at its tail.
 */
public class ICEMailbox {

	static final String MAILBOX = "${ICE_HOME}" + File.separator + "mailbox";

	private boolean blocking = true;

	private ICELog log;

	/**
	 * Shared by all mailboxes and resolved from MAILBOX only by the first constructor that finds
	 * it unset.
	 */
	private static String mailboxLocation;
	
	/**
	 * Counter shared by all mailboxes for message IDs, guarded by the static synchronized
	 * getMessageID.
	 */
	private static long messagesCount;

	private String sessionID;
	
	private volatile Vector sessionMessages;
	
	private volatile Hashtable mailbox;

	/**
	 * Produces a mailbox for the given session; it must be attached before use.
	 */
	public ICEMailbox(ICELog log, String sessionID) {
		this.log = log;
		this.sessionID = sessionID;
		if (mailboxLocation == null) {
			mailboxLocation = ICEConfiguration.resolveVariables(MAILBOX);
		}
		log(ICELog.DEBUG, "Mailbox created.");
	}

	/**
	 * Opens the mailbox.
	 */
	synchronized void attach() {
		if (sessionMessages == null) {
			sessionMessages = new Vector();
			mailbox = new Hashtable();
			log(ICELog.DEBUG, "Attached to mailbox.");
		}
		else {
			log(ICELog.DEBUG, "Is already attached to mailbox.");
			throw new IllegalStateException("Already attached to mailbox.");
		}
	}

	/**
	 * Clean all pending messages and remove the {@link #mailbox}.
	 */
	synchronized void detach() {
		// Pending messages are dropped one by one. Afterwards both collections are null, so get
		// and put throw IllegalStateException until attach() is called again.
		if (sessionMessages != null) {
			while (sessionMessages.size() > 0) {
				try {
					String messageID = (String) sessionMessages.firstElement();
					log(ICELog.DEBUG, "Removing message " + messageID + " from mailbox.");
					sessionMessages.remove(messageID);
					mailbox.remove(messageID);
				}
				catch (NullPointerException x) {
					log(ICELog.WARNING, "Message cannot be found in mailbox.");
				}
			}
			sessionMessages = null;
			mailbox = null;
		}
		else {
			log(ICELog.DEBUG, "Not attached to mailbox.");
			throw new IllegalStateException("Not attached to mailbox.");
		}
	}

	boolean getBlocking() {
		return blocking;
	}

	static String getMailboxLocation() {
		return mailboxLocation;
	}

	synchronized ICEMessage getMessage() throws IOException {
		if (sessionMessages == null) {
			log(ICELog.DEBUG, "Cannot get message. Not attached to maibox.");
			throw new IllegalStateException("Not attached to mailbox.");
		}
		// Interrupts are ignored and the wait resumes; only a put or setBlocking ends it.
		while (sessionMessages.isEmpty() && blocking) {
			try {
				wait();
			}
			catch (InterruptedException x) {
			}
		}
		try {
			String messageID = (String) sessionMessages.firstElement();
			log(ICELog.DEBUG, "Getting message " + messageID + " from mailbox.");
			log(ICELog.DEBUG, "Removing message " + messageID + " from mailbox.");
			sessionMessages.remove(messageID);
			return (ICEMessage) mailbox.remove(messageID);
		}
		catch (NoSuchElementException x) {
			return null;
		}
		catch (Exception x) {
			log(ICELog.ERROR, "Cannot read the message. " + x.getMessage());
			throw new IOException(x.getMessage());
		}
	}

	/**
	 * IDs take the form sessionID@n, for example s1@42. After Long.MAX_VALUE the counter restarts
	 * at 0, so the next ID uses 1.
	 */
	private synchronized static String getMessageID(String sessionID) {
		StringBuffer messageID = new StringBuffer();
		if (messagesCount == Long.MAX_VALUE) {
			messagesCount = 0L;
		}
		messagesCount = messagesCount + 1L;
		messageID.append(sessionID);
		messageID.append('@');
		messageID.append(new Long(messagesCount).toString());
		return messageID.toString();
	}
	
	private void log(int logLevel, String string) {
		if (log != null) {
			log.log(logLevel, this, string);
		}
	}

	private String newLine() {
		if (log != null) {
			return log.newLine();
		}
		return System.getProperty("line.separator");
	}

	synchronized ICEMessage putMessage(ICEMessage message, boolean jump) throws IOException {
		if (sessionMessages == null) {
			log(ICELog.DEBUG, "Cannot put message. Not attached to maibox.");
			throw new IllegalStateException("Not attached to mailbox.");
		}
		String messageID = getMessageID(sessionID);
		try {
			// The message is stored before its ID is queued; a failure here, such as Hashtable
			// rejecting a null message, is rethrown as IOException and nothing is queued.
			mailbox.put(messageID, message);
		}
		catch (Exception x) {
			log(ICELog.ERROR, "Cannot write the message. " + x.getMessage());
			throw new IOException(x.getMessage());
		}
		// A jumping message goes ahead of everything already queued, including earlier priority
		// messages.
		if (jump) {
			sessionMessages.insertElementAt(messageID, 0);
		}
		else {
			sessionMessages.addElement(messageID);
		}
		notifyAll();
		return message;
	}

	/**
	 * Public puts place the message by its own priority: a priority message jumps to the head of
	 * the queue, the others go to its tail.
	 */
	public ICEMessage putMessage(ICEMessage message) throws IOException {
		return putMessage(message, message.getPriority());
	}

	/**
	 * Wakes waiting readers so they recheck the flag.
	 */
	synchronized boolean setBlocking(boolean blocking) {
		this.blocking = blocking;
		notifyAll();
		return blocking;
	}

	static String setMailboxLocation(String mailboxLocation) {
		ICEMailbox.mailboxLocation = mailboxLocation;
		return mailboxLocation;
	}

	public String toString() {
		return "[" + this.getClass().getName() + ": " + sessionID + "]";
	}
}
