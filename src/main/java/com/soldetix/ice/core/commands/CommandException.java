package com.soldetix.ice.core.commands;

/**
 * Thrown when a control command cannot be carried out.
 */
public class CommandException extends Exception {

    public CommandException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace stays available.
     */
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
