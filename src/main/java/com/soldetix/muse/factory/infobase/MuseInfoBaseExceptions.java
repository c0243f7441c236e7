/*
 * Collects several error messages into one checked exception. getMessage joins them, each followed
 * by the platform line separator, instead of returning the single superclass message. Messages can
 * be added after construction, and getErrorsCount reports how many are held.
 */
package com.soldetix.muse.factory.infobase;

import java.util.Iterator;
import java.util.Vector;

/**
 * An exception built from a list of error messages.
 *
 * @see MuseInfoBaseException
 */
public class MuseInfoBaseExceptions extends MuseInfoBaseException
{
	private static final String lineSeparator = System.getProperty("line.separator");

	Vector messages = null;

	public MuseInfoBaseExceptions()
	{
		super();
		messages = new Vector();
	}


	public MuseInfoBaseExceptions(String message)
	{
		super(message);
		messages = new Vector();
		messages.add(message);
	}


	/**
	 * The vector is stored as given, so later changes by the caller show up in the message;
	 * passing null makes getMessage and addErrorMessage throw NullPointerException.
	 */
	public MuseInfoBaseExceptions(Vector messages)
	{
		super("");
		this.messages = messages;
	}

	public void addErrorMessage(String message)
	{
		messages.add(message);
	}



	/**
	 * @see Throwable#getMessage()
	 */
	public String getMessage()
	{
		return getMessage(messages);
	}


	/**
	 * Each message is followed by a separator, so "a" and "b" give "a\nb\n" where the separator is
	 * "\n", and an empty list gives "".
	 */
	private String getMessage(Vector messages)
	{
		// -- Combine all messages, one per line.
		StringBuffer buffer = new StringBuffer();
		Iterator it = messages.iterator();
		while(it.hasNext())
		{
			String me = (String) it.next();
			buffer.append(me);
			buffer.append(lineSeparator);
		}
		return buffer.toString();
	}



	public int getErrorsCount()
	{
		return messages.size();
	}

	public Vector getMessages()
	{
		return messages;
	}

}
