/*
 * Contract through which a session sends its answers: raw streams, error and message pages, and
 * the record format for a request.
 */
package com.soldetix.muse.servlet.output;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The way a session writes its answers to the client.
 */
public interface SessionOutput
{
    public void sendStream(HttpServletRequest request, HttpServletResponse response, InputStream stream, String contentType);

    /**
     * BaseSession reports refused logons here and reports outcomes through displayMessage.
     */
    public void displayError(HttpServletRequest request, HttpServletResponse response, String message);

    public void displayMessage(HttpServletRequest request, HttpServletResponse response, String message);

    public String getRecordFormat(HttpServletRequest request);
}
