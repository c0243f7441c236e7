package com.soldetix.ice.util.query;

/**
 *  Interface for an abstract CLUE query to ISR converter. Helpful in deciding the ISR type of the request (that is the query type and version).
 * 
 */
public interface ICEISRConverter
{
    /**
     * Parses the given query text into an ISR; failures are reported as ICEQueryException.
     */
    public ICEISR toISR(String query) throws ICEQueryException;
    public String getSyntax();
}
