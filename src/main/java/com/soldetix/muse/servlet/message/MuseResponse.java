package com.soldetix.muse.servlet.message;

/**
 * A response message sent back by a Muse servlet; toString() gives the message as XML.
 */
public abstract class MuseResponse
{
    /**
     * Subclasses must return the complete message as XML.
     */
    public abstract String toString();
}
