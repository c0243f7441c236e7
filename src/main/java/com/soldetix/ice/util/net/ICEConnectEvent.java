/*
 * Event holding an integer ID and a map of parameters; ICEConnect's close sends CONNECTION_CLOSED
 * with an "error" entry when closed because of an exception.
 */
package com.soldetix.ice.util.net;

import java.util.EventObject;
import java.util.HashMap;

public class ICEConnectEvent extends EventObject {
    public static final int CONNECTION_CLOSED = 100;
    private int eventID=0;
    private HashMap parameters=null;

    public ICEConnectEvent(Object source, int eventID, HashMap parameters)
    {
        super(source);
        this.eventID=eventID;
        this.parameters=parameters;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public HashMap getParameters()
    {
        return parameters;
    }

    public int getEventID()
    {
        return eventID;
    }

}
