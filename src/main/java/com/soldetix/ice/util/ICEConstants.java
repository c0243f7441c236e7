package com.soldetix.ice.util;

import java.util.Hashtable;
import java.util.TimeZone;

/**
 * ICEConstants is a class for defining constants related to ICE.
 */
public class ICEConstants {

    /**
     * The text is kept verbatim.
     */
    public final static String COPYRIGHT = "Copyright (c) 1998-2010 Example Vendor, Inc. All Rights Reserved.";

    /**
     * Running session state.
     */
    public final static int RUNNING = 0;

    /**
     * Normal logoff.
     */
    public final static int LOGOFF = 1;

    /**
     * Session state field Timeout ICE.
     */
    public final static int TIMEOUT_ICE = 10;

    /**
     * Session state field Timeout Bridge.
     */
    public final static int TIMEOUT_BRIDGE = 11;

    /**
     * Session state field Timeout Browser.   
     */
    public final static int TIMEOUT_BROWSER = 12;

    /**
     * Client connection close
     */
    public final static int CLIENT_CONNECTION_CLOSE = 20;

    /**
     * Forced stop.
     */
    public final static int FORCED_STOP = 30;

    /**
     * Unknown.
     */
    public final static int UNKNOWN = 80;

    /**
     * Error.
     */
    public final static int ERROR = 90;

    /**
     * Date format.
     */
    public final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Time zone GMT.
     */
    public static TimeZone timeZoneGMT = TimeZone.getTimeZone("GMT");

    /**
     * Default data model.
     */
    public final static String DEFAULT_DATA_MODEL = "default";

    /**
     * Holds constants and lookups only, so no instances are made.
     */
    private ICEConstants() {
    }

    /**
     * Map between session states (int) and printable text
     */
    private final static Hashtable<Integer, String> mapSessionStateToString =
            new Hashtable<Integer, String>();

    /**
     * Set up maps with values between INT and text
     */
    static {
        mapSessionStateToString.put(RUNNING, "RUNNING");
        mapSessionStateToString.put(LOGOFF, "LOGOFF");
        mapSessionStateToString.put(TIMEOUT_ICE, "TIMEOUT_ICE");
        mapSessionStateToString.put(TIMEOUT_BRIDGE, "TIMEOUT_BRIDGE");
        mapSessionStateToString.put(TIMEOUT_BROWSER, "TIMEOUT_BROWSER");
        mapSessionStateToString.put(CLIENT_CONNECTION_CLOSE, "CLIENT_CONNECTION_CLOSE");
        mapSessionStateToString.put(FORCED_STOP, "FORCED_STOP");
        mapSessionStateToString.put(UNKNOWN, "UNKNOWN");
        mapSessionStateToString.put(ERROR, "ERROR");
    }

    /**
     * Returns a string from session state code provided as INT
     *
     * @param sessionState code for session state
     */
    public static String sessionStateToString(int sessionState) {
        // Autoboxes the int key, and returns null for any code not mapped in the static block.
        return mapSessionStateToString.get(sessionState);
    }
}
