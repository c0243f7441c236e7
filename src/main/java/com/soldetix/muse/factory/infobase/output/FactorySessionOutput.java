/*
 * Output contract for InfoBase session responses: callers can render an InfoBaseXmlResponse
 * directly, or pass an exception, an error list or a message and let the implementation wrap it.
 */
package com.soldetix.muse.factory.infobase.output;

import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.servlet.output.SessionOutput;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FactorySessionOutput extends SessionOutput
{
    /**
     * In FactoryFreemarkerOutput, every other display method here ends up calling this one.
     */
    public void displayResponse( HttpServletRequest request, HttpServletResponse response, InfoBaseXmlResponse responseMsg );
    public void displayError(HttpServletRequest request, HttpServletResponse response, Exception exception);
    public void displayError(HttpServletRequest request, HttpServletResponse response, Vector errors);
    public void displayMessage( HttpServletRequest request, HttpServletResponse response, String message);
    public void displayMessage( HttpServletRequest request, HttpServletResponse response, String message, Vector errorMessages);
    
}
