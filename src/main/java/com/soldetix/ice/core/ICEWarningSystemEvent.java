/*
 * Event object carrying a warning type and a parameter map; the two constants are the eventID
 * values for memory rising above and falling below a threshold.
 */
package com.soldetix.ice.core;

import java.util.EventObject;
import java.util.HashMap;

public class ICEWarningSystemEvent extends EventObject
{
	private static final long serialVersionUID = -7694667225514295559L;
	public static final int MemoryOverThreshold  = 100;
	public static final int MemoryBelowThreshold = 101;
	private int eventID = 0;
	private HashMap parameters = null;

	public ICEWarningSystemEvent(Object source, int eventID, HashMap parameters)
	{
		super(source);
		this.eventID = eventID;
		this.parameters = parameters;
	}

	public HashMap getParameters()
	{
		return parameters;
	}

	public int getEventID()
	{
		return eventID;
	}
}
