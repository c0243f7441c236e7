package com.soldetix.ice.util.data;

import com.soldetix.ice.util.data.workroom.ICEWorkroomItem;

/**
 * Acts as an ArrayList in Java. ICEResultSet represents the result of a query.
 * A resultset will contain a number of Lists, which are associated with
 * namespaces
 */
public interface ICEResultSet extends ICEWorkroomItem
{
    /**
     * Returns the hits property. This must actually calculate the total number
     * of hits in all lists
     * 
     * @return the number of hits in ICEResultSet
     */
    public int getHits();

    /**
     * Returns the number of lists contained by a ICEResultSet
     * 
     * @return the number of lists
     * @throws ICEDataException
     */
    public int getLists() throws ICEDataException;

    /**
     * Checks if this is a visible resultset, i.e. is to be listed in the
     * workroom.
     * 
     * @return visibility state
     */
    public boolean getVisible();

    /**
     * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#getName()
     * @return resultset name
     */
    public String getName();

    /**
     * Sets the date the resultset is created (searched)
     * @param creationDate
     */
    public void setDateCreated(String creationDate);
    /**
     * @return resultset creation date
     */
    public String getDateCreated();

    /**
     * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#setName(String)
     * @param name new name
     */
    public void setName(String name);

    /**
     * Adds the list to the resultset. If the namespace already exists, it
     * replaces the namespace with this one. This must be identical to calling
     * replaceList!
     * 
     * @param l
     *            list to be added
     */
    public void addList(ICEList l);

    /**
     * Return the first list within the resultset
     * 
     * @return ICEList the first list in the resultset
     * @throws ICEDataException
     */
    public ICEList getFirstList() throws ICEDataException;

    /**
     * Return the i-th list within the resultset
     * 
     * @return ICEList list at position i
     * @throws ICEDataException
     */
    public ICEList getList(int index) throws ICEDataException;

    /**
     * Return the last list within the resultset
     * 
     * @return ICEList the last list in the resultset
     * @throws ICEDataException
     */
    public ICEList getLastList() throws ICEDataException;

    /**
     * Removes list at position index
     * 
     * @param index
     * @return ICEList the removed namespace
     * @throws ICEDataException
     */
    public ICEList removeList(int index) throws ICEDataException;

    /**
     * Replaces list at position index
     * 
     * @param index
     * @param newList
     * @throws ICEDataException
     */
    public void replaceList(int index, ICEList newList)
            throws ICEDataException;

    /**
     * Inserts list at position index
     * 
     * @param index
     * @param newList
     * @throws ICEDataException
     */
    public void insertList(ICEList newList, int index) throws ICEDataException;

    /**
     * Dumps resultset object what xml format
     * 
     * @return xml format
     */
    public String toString();

    /**
     * Sets query associated with the resultset
     * 
     * @param query
     */
    public void setQuery(String query);

    /**
     * Returns query associated with the resultset
     * 
     * @return query string
     */
    public String getQuery();

    /**
     * Sets description associated with that resultset
     * 
     * @param description
     */
    public void setDescription(String description);

    /**
     * Returns description associated with that resultset
     * 
     * @return description, possibly <code>null</code>
     */
    public String getDescription();

    /**
     * Updates (adds) the list to the resultset. If the namespace already exists, it
     * replaces the namespace with this one. 
     * 
     * @param l
     *            list to be added
     * @throws ICEDataException if list identifier doesn't match any existing list
     */
    public void update(ICEList l) throws ICEDataException;

    /**
     * Updates (adds) the record with identifier matching the provided record identifier. The record
     * is added to list with same namespace as the record.
     * If the list doesn't exist it is added. If the record doesn't exists
     * it is added to the list  
     * @param rec
     *            record to be added
     * @throws ICEDataException if the record cannot be updated
     */
    public void update(ICERecord rec) throws ICEDataException;
   

    /**
     * Retrives the record that matches the specified identifier within a resultset.
     * This doesn't affect the state associated with the current resultset
     * @param recordIdentifier, identifier of a record to be retrived  
     * @return ICERecord that matches
     */
    public ICERecord getRecord(String recordIdentifier);

    /**
     * Retrives the list that matches the specified identifier within a resultset.
     * This doesn't affect the state associated with the current resultset
     * @param listIdentifier, identifier of a list to be retrived  
     * @return ICEList that matches
     */
    public ICEList getList(String listIdentifier);

    /**
     * Returns the unique identifier for this resultset
     * @return unique identifier
     */
    public String getIdentifier();
    
    /**
     * Returns the terms extracted from the query for this result set.
     */
    public ICETermsExtracted getExtractedTerms();

    /**
     * Sets the terms extracted from the query for this result set.
     */
    public void setExtractedTerms(ICETermsExtracted extractedTerms);

    /**
     * Sets the way a given query was interpreted
     * @param queryType string identifying the interpretation
     */
    public void setQueryType(String queryType);
    /**
     * Returns the interpretation for the query associated with
     * this result set. 
     * @return query interpretation
     */
    public String getQueryType();
    
    /**
     * Returns the individual queries associated with each target included in
     * this resultset
     * @return individual queries
     * @see ICEIndividualQueries
     */
     public ICEIndividualQueries getIndividualQueries();

       /**
     * Sets the individual queries for the targets in the resultset
     * @param individualQueries individual queries
     * @see ICEIndividualQueries
     */
     public void setIndividualQueries(ICEIndividualQueries individualQueries);
}
