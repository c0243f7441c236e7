package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEIndividualQueries;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Represents metaData information for the result set.
 */
public class ICEResultSetMetaData extends ICEWorkroomItemMetaData {
    /**
     * The number of hits of the result set.
     */
    public int hits = 0;
    /**
     * The query type of the result set.
     */
    public String queryType = null;

    /**
     * Null when the result set carries no individual queries.
     */
    public ICEIndividualQueries individualQueries = null;

    /**
     * Creates an empty <code>ICEResultSetMetaData</code> object.
     */
    public ICEResultSetMetaData() {
        super(ICEWorkroomItemTypes.RESULT_SET_TYPE);
    }

    /**
     * Creates a <code>ICEResultSetMetaData</code> object with the provided parameters.
     *
     * @param identifier the result set's id.
     * @param created the result set's created date.
     * @param hits the result set's hits.
     * @param visible the result set's visibility.
     * @param temporary the result set's temporary status.
     * @param name the result set's name.
     * @param description the result set's description.
     * @param queryType the result set's query type.
     * @param query the result set's query clause.
     */
    public ICEResultSetMetaData(String identifier, String created, int hits, boolean visible, boolean temporary, String name, String query, String queryType, String description) {
        // Leaves both individual queries and location null.
        this(identifier, created, hits, visible, temporary, name, query, queryType, description, null, null);
    }
    public ICEResultSetMetaData(String identifier, String created, int hits, boolean visible, boolean temporary, String name, String query, String queryType, String description, ICEIndividualQueries individualQueries) {
        this(identifier, created, hits, visible, temporary, name, query, queryType, description, individualQueries, null);
    }
    public ICEResultSetMetaData(String identifier, String created, int hits, boolean visible, boolean temporary, String name, String query, String queryType, String description, String location) {
        this(identifier, created, hits, visible, temporary, name, query, queryType, description, null, location);
    }
    public ICEResultSetMetaData(String identifier, String created, int hits, boolean visible, boolean temporary, String name, String query, String queryType, String description, ICEIndividualQueries individualQueries, String location) {
        // Identifier, dates, visibility, name, description, query and location are held by the
        // base class; only hits, query type and individual queries live here.
        super(ICEWorkroomItemTypes.RESULT_SET_TYPE, identifier, created, visible, temporary, name, description, query, location);
        this.hits = hits;
        this.queryType = queryType;
        this.individualQueries = individualQueries;
    }

    /**
     * Returns the number of hits of the result set.
     *
     * @return the number of hits of the result set.
     */
    public int getHits() {
        return hits;
    }

    /**
     * Returns the query type of the result set.
     *
     * @return the query type of the result set.
     */
    public String getQueryType() {
        return queryType;
    }

    public ICEIndividualQueries getIndividualQueries() {
        return individualQueries;
    }

    public void setIndividualQueries(ICEIndividualQueries individualQueries) {
        this.individualQueries = individualQueries;
    }

    /**
     * Compares this object with the passed object.
     *
     * @return true if the current object and the passed object are the same or false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // Only compares hits and query type when the base fields already match; objects of any
        // other class are never equal.
        boolean theSame = super.equals(obj);
        if (theSame) {
            if (obj instanceof ICEResultSetMetaData) {
                ICEResultSetMetaData rsmd = (ICEResultSetMetaData) obj;
                // Uses the base class's two-argument equals, so two null query types count as
                // equal.
                theSame = rsmd.getHits() == this.getHits() && equals(rsmd.getQueryType(), this.getQueryType());
            } else {
                theSame = false;
            }
        }
        return theSame;
    }

    /**
     * Return the corresponding element representation of the object for a given document.
     *
     * @param doc the document to be used as a base for the element creation.
     * @return the corresponding element representation of the object for the given document.
     */
    @Override
    public Element toElement(Document doc) {

        // Without a document, a new one is created, so the returned element belongs to that new
        // document.
        if(doc == null) doc = ICEXmlUtil.createXmlDocument();

        Element resultSetElement = doc.createElement(ICEWorkroomItemFactory.getMetaDataTag(resourceType));

        resultSetElement.setAttribute("identifier", getIdentifier());
        resultSetElement.setAttribute("created", getCreated());
        resultSetElement.setAttribute("hits", "" + getHits());
        resultSetElement.setAttribute("visible", "" + isVisible());
        resultSetElement.setAttribute("temporary", "" + isTemporary());
        resultSetElement.setAttribute("name", getName());
        // The location attribute is written only when it is non-empty, and parse reads a missing
        // attribute back as "".
        if (getLocation() != null && getLocation().length() > 0) {
            resultSetElement.setAttribute("location", getLocation());
        }

        Element descriptionElement = doc.createElement("DESCRIPTION");
        String description = getDescription();
        // A null description or query is written as empty text, so parse reads it back as "", not
        // null.
        if (description == null) description = "";

        Text descriptionText = doc.createTextNode(description);
        descriptionElement.appendChild(descriptionText);

        Element queryElement = doc.createElement("QUERY");
        String query = getQuery();
        if (query == null) query = "";

        Text queryText = doc.createTextNode(query);
        queryElement.appendChild(queryText);

        String queryType = getQueryType();

        // A null query type is written as an empty attribute, so the attribute is always present.
        if (queryType == null) queryType = "";

        queryElement.setAttribute("queryType", queryType);

        resultSetElement.appendChild(descriptionElement);
        resultSetElement.appendChild(queryElement);

        return resultSetElement;

    }

    /**
     * Parses the provided document and returns an array of objects of the corresponding results.
     *
     * @param indexDocument the document to be parsed.
     * @return an array of objects of the corresponding results.
     */
    @Override
    public ICEWorkroomItemMetaData[] parse(Document indexDocument) {
        // Builds one metadata object per matching element; an element that fails to parse is
        // skipped and never stops the rest.
        Vector<ICEWorkroomItemMetaData> results = new Vector<ICEWorkroomItemMetaData>();

        Element root = indexDocument.getDocumentElement();

        NodeList resultSetList = root.getElementsByTagName(ICEWorkroomItemFactory.getMetaDataTag(resourceType));
        int resultSets = resultSetList.getLength();

        for (int i = 0; i < resultSets; i++) {
            try {
                Element currentElement = (Element) resultSetList.item(i);

                String identifier = currentElement.getAttribute("identifier");
                String created = currentElement.getAttribute("created");
                // A missing or non-numeric hits value throws here, and the whole element is
                // dropped.
                int hits = Integer.parseInt(currentElement.getAttribute("hits"));
                boolean visible = Boolean.valueOf(currentElement.getAttribute("visible"));
                boolean temporary = Boolean.valueOf(currentElement.getAttribute("temporary"));
                String name = currentElement.getAttribute("name");
                String location = currentElement.getAttribute("location");


                // A missing DESCRIPTION or QUERY child throws a NullPointerException, which also
                // drops the element.
                Element descriptionElement = (Element) currentElement.getElementsByTagName("DESCRIPTION").item(0);
                String description = "";
                if (descriptionElement.getFirstChild() != null) {
                    description = descriptionElement.getFirstChild().getNodeValue();
                }

                Element queryElement = (Element) currentElement.getElementsByTagName("QUERY").item(0);
                String query = "";
                if (queryElement.getFirstChild() != null) {
                    query = queryElement.getFirstChild().getNodeValue();
                }

                String queryType = "";
                if (queryElement.getAttribute("queryType") != null) {
                    queryType = queryElement.getAttribute("queryType");
                }
                ICEIndividualQueries individualQueries = null;
                // The section is looked up from the document root, not from the current element,
                // so every result set in the index receives its own copy of the same individual
                // queries.
                Element individualQueriesElement = ICEXmlUtil.goToSection("INDIVIDUAL_QUERIES", root);
                if (individualQueriesElement != null) {
                    Document individualQueriesDoc = ICEXmlUtil.createXmlDocument();
                    // A deep import into a fresh document lets ICEIndividualQueries own its nodes
                    // apart from the index document.
                    Node termsNode = individualQueriesDoc.importNode(individualQueriesElement, true);
                    individualQueriesDoc.appendChild(termsNode);
                    individualQueries =  new ICEIndividualQueries(individualQueriesDoc);
                }
                ICEWorkroomItemMetaData metaData = new ICEResultSetMetaData(identifier, created, hits, visible, temporary, name, query, queryType, description, individualQueries, location);
                results.add(metaData);
            } catch (Exception e) {
            }
        }

        ICEWorkroomItemMetaData[] meta = null;

        // Empty input gives a zero-length array, never null.
        if (results.size() > 0) {
            meta = new ICEWorkroomItemMetaData[results.size()];
            results.copyInto(meta);
        } else {
            meta = new ICEWorkroomItemMetaData[0];
        }

        return meta;

    }

}
