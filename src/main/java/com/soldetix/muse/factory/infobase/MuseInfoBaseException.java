/*
 * Plain checked exception with an optional message; MuseInfoBaseConfiguration.load wraps all of
 * its failures in it.
 */
package com.soldetix.muse.factory.infobase;

public class MuseInfoBaseException extends Exception
{
	public MuseInfoBaseException()
	{
		super();
	}

	public MuseInfoBaseException(String message)
	{
		super(message);
	}
}
