package com.soldetix.ice.util.query;

/**
 * General interface defining the CLUE accepted factory types. The types can be extended to include new syntaxes of query. 
 */
public interface ICEISRFactory
{
    /**
     * Converts a CLUE query request to an ISR.
     * @param query of type String: The search query.
     * @return ICEISR The query converted to an ISR object type.
     * @throws ICEQueryException: If any errors is produced when running the query.
     */
	public ICEISR makeISR(String query) throws ICEQueryException;
	
	/**
	 * Converts a CLUE query request of the given type to an ISR.
     * @param query of type String: The search query.
     * @param type the type of the query.
     * @return ICEISR The query converted to an ISR object type.
     * @throws ICEQueryException: If any errors is produced when running the query.
	 */
    public ICEISR makeISR(String query, String type) throws ICEQueryException;    
}
