/*
 * Checked exception for one of five serial limits being reached; an integer type code picks which
 * MuseProxySerial message builder formats the text from the given parameters.
 */
package com.soldetix.muse.proxy.util.serial;

public class MuseProxySerialLimitReachedException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Type codes accepted by createMessageForType; they must stay distinct because they select the
     * switch branch.
     */
    public static final int MAX_PROXY_APPLICATIONS_REACHED  = 0;
    public static final int MAX_SOURCES_REACHED             = 1;
    public static final int MAX_SOURCES_GROUPS_REACHED      = 2;
    public static final int MAX_AUTH_GROUPS_REACHED         = 3;
    public static final int MAX_CLIENT_SESSIONS_REACHED     = 4;

    /**
     * The message is built before the super call, so the parameters are used only for formatting
     * and are not kept on the exception.
     */
    public MuseProxySerialLimitReachedException(int type, String... parameters) {
        this(createMessageForType(type, parameters));
    }

    private MuseProxySerialLimitReachedException(String message) {
        super(message);
    }

    public static String createMessageForType(int type, String... parameters) {

        switch (type) {
            case MAX_PROXY_APPLICATIONS_REACHED:
                return MuseProxySerial.getMaxProxyApplicationsExceededMessage(parameters);

            case MAX_SOURCES_REACHED:
                return MuseProxySerial.getMaxSourcesExceededMessage(parameters);

            case MAX_SOURCES_GROUPS_REACHED:
                return MuseProxySerial.getMaxSourcesGroupsExceededMessage(parameters);

            case MAX_AUTH_GROUPS_REACHED:
                return MuseProxySerial.getMaxAuthenticationGroupsExceededMessage(parameters);

            case MAX_CLIENT_SESSIONS_REACHED:
                return MuseProxySerial.getMaxClientSessionsExceededMessage(parameters);

            // An unknown type code gives an empty message instead of an error, e.g. type 5 yields
            // "".
            default:
                return "";
        }
    }
}
