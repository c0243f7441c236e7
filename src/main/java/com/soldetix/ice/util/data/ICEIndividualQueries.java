package com.soldetix.ice.util.data;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class allows an extracted queries for a given resultset and target to
 * be individually retrieved.
 */
public class ICEIndividualQueries
{
    /**
     * Stays null when the String constructor gets null or unparseable XML, so every reader checks
     * for null.
     */
    private Document queries = null;
    public static final String TARGET_NAME_ATTR = "target";
    private static final String QUERY_TAG = "INDIVIDUAL_QUERY";
    public static final String QUERIES_TAG = "INDIVIDUAL_QUERIES";
    private String targetAttribute = TARGET_NAME_ATTR;

    /**
     * Creates an empty query object
     */
    public ICEIndividualQueries()
    {
        // Builds an empty root element so addIndividualQuery has somewhere to append children.
        this("<" + QUERIES_TAG + "/>");
    }

     /**
     * Creates object for a Document
     * @param a Document containing an DOM tree of the target queries
     */
    public ICEIndividualQueries( Document document )
    {
        setDocument( document );
    }

    /**
     * Creates object for a String representation of the DOM tree
     * @param a String representation of the DOM tree of the the target queries
     */
    public ICEIndividualQueries( String xml )
    {
        // A null string leaves queries null, and every lookup then returns null or 0.
        if( xml != null)
        {
            try
            {
                setDocument(
                    ICEXmlUtil.createXmlDocument(xml, false));
            }
            catch ( IOException io)
            {
            }
            catch ( SAXException se)
            {
            }
        }
    }

      /**
     * Sets the document for these individual queries
     */
    private void setDocument(Document document )
    {
        // A document with no root element is ignored and any earlier document is kept.
        if (document == null || document.getDocumentElement() == null )
            return;
       queries = document;
       targetAttribute = TARGET_NAME_ATTR;
    }

    public Document toXml()
    {
        return queries;
    }

     /**
      * Returns null rather than an empty string when no document is held.
      */
     public String toString()
    {
        Document doc = toXml();

        if ((doc == null) || (doc.getDocumentElement() == null))
            return null;

        return ICEXmlUtil.documentToString(doc);
    }


    /** Returns the value of query element, if exists
     * @param name of target where the query was used
     * @return value of query
     */
    public String getIndividualQuery(String targetIdentifier)
    {
        return ICEXmlUtil.getNodeValue(getIndividualQueryNode(targetIdentifier));
    }

     public String getIndividualQuery(int number)
    {
        return ICEXmlUtil.getNodeValue(getIndividualQueryNode(number));
    }

    /**
     * A blank or missing target attribute comes back as null, not as an empty string.
     */
    public String getIndividualQueryTarget(int number)
    {
        Element e = getIndividualQueryNode(number);
        if (e == null)
            return null;
        String target = e.getAttribute(targetAttribute);
        if ( (target != null) && (target.trim().equals("")) )
            target = null;

        return target;
    }

    /**
     * Add an query to object. Can be used with extraction of query results
     * @param name of target where the query was used
     * @param value of the query results
     * @return true if the query has been successfully added, false otherwise
     */
    public boolean addIndividualQuery(String targetIdentifier, String query)
    {
        // A query is refused when there is no document to append to.
        if ((targetIdentifier == null) || (query == null) || 
			(queries == null) || 
			(queries.getDocumentElement() == null) )
            return false;

        // Both values are trimmed before the empty check, so whitespace-only input is refused and
        // stored values carry no surrounding spaces.
        targetIdentifier = targetIdentifier.trim();
        query = query.trim();

        if ("".equals(targetIdentifier) ||
            "".equals(query))
            return false;

        // Nothing stops a second entry for the same target, and lookup by target then returns only
        // the first one.
        Element  node = ICEXmlUtil.createElement(queries, QUERY_TAG, query);
        node.setAttribute(targetAttribute,targetIdentifier);
        queries.getDocumentElement().appendChild(node);
        return true;
    }

    /**
     * Returns the number of individual queries stored
     * @return number of individual queries
     */
	public int getIndividualQueriesNumber()
	{
	    if (queries == null)
			return 0;
		
		NodeList nl = queries.getElementsByTagName(QUERY_TAG);
		 return nl.getLength();
	}

     /**
     * Checks if two objects are equal. Queries are compared by target
     * @param object that is checked againest
     * @return true if the object are the same
     */
    public boolean equals(Object o)
    {
        // Order does not matter: each query of o is looked up here by its target. Duplicate
        // targets can make two unequal objects compare equal, and hashCode is not overridden to
        // match.
        if ((o == null) || !(o instanceof ICEIndividualQueries))
            return false;

        ICEIndividualQueries oIndividualQueries = (ICEIndividualQueries) o;
        int queriesO = oIndividualQueries.getIndividualQueriesNumber();
        if (queriesO != getIndividualQueriesNumber())
            return false;
        for (int i = 0; i < queriesO; i++)
        {
            String target = oIndividualQueries.getIndividualQueryTarget(i);
            String queryO = oIndividualQueries.getIndividualQuery(i);
            // An entry in o with no target makes the objects unequal, even when this object holds
            // the same entry.
            if ( (target == null) ||
                  (queryO == null) ||
                  (!queryO.equals(getIndividualQuery(target))) )
            return false;
        }

        return true;
    }


    private Element getIndividualQueryNode (int number)
    {
        if (queries == null)
            return null;
       return ICEXmlUtil.getElementByTagName(queries,QUERY_TAG,number);
    }

    /**
     * The target is pasted into an XPath-like selector without escaping, so a target holding a
     * double quote breaks the match.
     */
    private Element getIndividualQueryNode(String targetIdentifier)
    {
        if ( (queries == null) || 
			(targetIdentifier == null) ||  (targetIdentifier.equals("")) )
            return null;
        return ICEXmlUtil.goToSection(
            QUERY_TAG + "[@"+targetAttribute+"=\"" + 
			targetIdentifier + "\"]" , queries.getDocumentElement());
    }
}
