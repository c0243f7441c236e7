package com.soldetix.ice.core.commands;

/**
 * The commands accepted on the control port. The name of a constant is the command name sent
 * by the clients (ICECheck, ICEShutdown) and looked up by ICEControlCommandsManager.
 */
public enum ICEControlCommandType {
    /** Reports whether the server is running. */
    CHECK,
    /** Stops the server; the "time" parameter is how long to wait for it to end. */
    SHUTDOWN
}
