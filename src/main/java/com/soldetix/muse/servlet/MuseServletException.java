package com.soldetix.muse.servlet;

/**
 * Exception raised by the Muse servlet framework.
 */
public class MuseServletException extends Exception
{
    public MuseServletException(String message)
    {
        super(message);
    }

    /**
     * Keeps the cause, so the original failure stays in the stack trace.
     */
    public MuseServletException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
