package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEIndividualQueries;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICEListMetadata;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordMetadata;
import com.soldetix.ice.util.data.ICEResultSet;
import com.soldetix.ice.util.data.ICETermsExtracted;
import com.soldetix.ice.util.data.workroom.ICEFileRepository;
import com.soldetix.ice.util.data.workroom.ICEResultSetMetaData;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemRepository;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * An <code>ICEBigResultSet</code> object keeps only the metadata of its lists in memory and uses an
 * <code>ICEWorkroomItemRepository</code> to store the lists themselves.
 * The programmer can call functions like getLists(), getList(int no), getRecord(String recordID) and it will return the requested data
 * using the repository, caching the most recently used lists.
 *
 */
public class ICEBigResultSet implements ICEResultSet
{

    /**
    * DATE_FORMAT is a <code>String</code> that contains the format of the date
    */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
    * timeZoneGMT represent the timeZone for the converting dateString
    */
    public static final TimeZone timeZoneGMT = TimeZone.getTimeZone("GMT");

    private SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

    private ICEWorkroomItemRepository repository;

    /**
     * recordFactory is a <code>static ICEXmlRecordFactory</code> object used to create records
     */
    private static ICEXmlRecordFactory recordFactory = new ICEXmlRecordFactory();

    /**
     * visible is a <code>boolean</code> flag indication the visibility to other users of this result set.
     */
    private boolean visible = false;

    /**
     * temporary is a <code>boolean</code> flag indication if this result set is temporary(just in memory)
     * or will be saved on disk
     */
    private boolean temporary = false;

    /**
     * modified is a <code>boolean</code> flag indication if this result set was modified
     */
    private boolean modified = false;

    /**
     * hits is a <code>int</code> that represent the total number records
     */
    private int hits = 0;

    /**
     * creationDate is a <code>String</code> object containing the date in a special format ({@link ICEBigResultSet#DATE_FORMAT DATE_FORMAT})
     */
    private String creationDate;

    /**
     * queryType is an attribute that holds the type of the query that generates the whole result set
     */
    private String queryType;

    /**
     * description is a <code>String</code> object containing a description for the search query
     */
    private String description;

    /**
     * identifier is a <code>String</code> object containing the identifier of the result set
     */
    private String identifier;

    /**
     * name is a <code>String</code> object which holds information about the name of an result set
     */
    private String name;

    /**
     * query is an attribute that holds the query that generates the whole result set
     */
    private String query;

    /**
     * An <code>ICETermsExtracted</code> object with the set of term bags
     */
    private ICETermsExtracted extractedTerms;

    /**
     * resultSet is a <code>Vector</code> object holding the metadata of each
     * list, because the lists themselves are stored in the repository
     */
    private Vector<ICEListMetadata> resultSet = null;

    private Vector<ICEList> listCache = null;

    /**
     * The maximum number of lists kept in the list cache
     */
    private static int listCacheMaxDimension = 1;

    /** A <code>Hashtable</code> used for storing the number
    * of initial records inserted in each list
    */
    private Hashtable<String, Integer> initialListHits;

    /**
     * individualQueries is an <code>ICEIndvidualQueries</code> object that contains informations about the queries
     */
    private ICEIndividualQueries individualQueries = null;

    /**
     * the constructor of this class for new empty result set, typically used to create a new result set
     *
     */
    ICEBigResultSet(ICEWorkroomItemRepository repository)
    {
        resultSet = new Vector<ICEListMetadata> ();
        initialListHits = new Hashtable<String, Integer> ();
        listCache = new Vector<ICEList> ();
        this.repository = repository;
        // A file repository marks the result set as temporary, kept in memory only; any other
        // repository makes it persistent.
        if(repository instanceof ICEFileRepository){
            temporary = true;
        }else{
            temporary = false;
        }

        identifier = repository.getItemID();
        // The formatter is switched to GMT before use so that the literal 'Z' in DATE_FORMAT
        // matches the time written.
        sdf.setTimeZone(timeZoneGMT);

        // The creation date is the current time in DATE_FORMAT, for example 2000-01-31T13:05:00Z.
        creationDate = sdf.format(Calendar.getInstance(timeZoneGMT).getTime());
        visible = false;
        name = "default";
        query = null;
        individualQueries = new ICEIndividualQueries();
        queryType = null;
        description = null;
        extractedTerms = null;
    }

    /**
     * the constructor of this class sets this result set and receives an xml document (containing already list(s)/record(s))
     */
    ICEBigResultSet(ICEWorkroomItemRepository repository, Document xmlDocument)
    {
        this.repository = repository;
        resultSet = new Vector<ICEListMetadata> ();
        initialListHits = new Hashtable<String, Integer> ();
        listCache = new Vector<ICEList>();
        Element documentRoot = xmlDocument.getDocumentElement();
        if (documentRoot != null) {
            // Attributes that are missing come back as empty strings, not null, and a missing
            // visible or temporary attribute reads as false.
            identifier = documentRoot.getAttribute("identifier");
            creationDate = documentRoot.getAttribute("created");
            visible = (Boolean.valueOf(documentRoot.getAttribute("visible"))).booleanValue();
            temporary = (Boolean.valueOf(documentRoot.getAttribute("temporary"))).booleanValue();
            name = documentRoot.getAttribute("name");

            String hitsString = documentRoot.getAttribute("hits");
            try {
                // A missing or non-numeric hits attribute leaves hits at 0; the handler performs
                // no action.
                hits = Integer.parseInt(hitsString);
            }
            catch (NumberFormatException e) {
                for (int i = 0; i < resultSet.size(); i++) {
                }
            }

            // getElementsByTagName matches LIST elements at any depth, not just direct children of
            // the root.
            NodeList elementList = documentRoot.getElementsByTagName("LIST");
            int lenght = elementList.getLength();
            for (int i = 0; i < lenght; i++) {
                Element listElement = (Element) elementList.item(i);
                ICEListMetadata ilm = new ICEListMetadata(listElement);
                String listID = ilm.getIdentifier();
                // Lists without an identifier are dropped, matching addList.
                if (listID != null) {
                    resultSet.add(ilm);
                    // The hits recorded for each list are those stored in the document, so later
                    // removals subtract what was loaded.
                    initialListHits.put(listID, ilm.getHits());
                }
            }

            Element descriptionElement = ICEXmlUtil.getElementByTagName(documentRoot, "DESCRIPTION", 0);
            if (descriptionElement != null) {
                description = ICEXmlUtil.getNodeValue(descriptionElement);
            }

            // Failures while reading the query are ignored, leaving query and queryType null.
            try{
              Element queryElement = ICEXmlUtil.getElementByTagName(documentRoot, "QUERY", 0);
              if (queryElement != null) {
                  query = ICEXmlUtil.getNodeValue(queryElement);
                  queryType = queryElement.getAttribute("queryType");
              }
            }catch(Exception ex){}

            // If building the individual queries fails, individualQueries stays null, unlike the
            // other constructors, which always set it.
            try{
              Document individualQueriesDoc = ICEXmlUtil.createXmlDocument();
              Element individualQueriesElement = ICEXmlUtil.getElementByTagName(documentRoot, "INDIVIDUAL_QUERIES", 0);
              if(individualQueriesElement != null){
                // The element is imported into a fresh document because ICEIndividualQueries is
                // constructed from a whole Document.
                individualQueriesDoc.appendChild(individualQueriesDoc.importNode(individualQueriesElement, true));
                individualQueries = new ICEIndividualQueries(individualQueriesDoc);
              }else{
                individualQueries = new ICEIndividualQueries();
              }
            }catch(Exception ex){}

            Document extractedTermsDoc = ICEXmlUtil.createXmlDocument();
            // This local variable hides the field of the same name; the field is assigned through
            // this below.
            Element extractedTerms = ICEXmlUtil.getElementByTagName(documentRoot,"TERMS_EXTRACTED",0);
            if(extractedTerms != null){
               Node termsNode = extractedTermsDoc.importNode(extractedTerms,true);
               extractedTermsDoc.appendChild(termsNode);
               ICEXmlTermsExtractedFactory factory = new ICEXmlTermsExtractedFactory();
               try{
                 // If the terms cannot be parsed, extractedTerms stays null and toXml then writes
                 // an empty TERMS_EXTRACTED element.
                 this.extractedTerms = factory.createObjTermsExtracted(extractedTermsDoc);
               }catch(Exception ex){}
            }
        }
    }
    /**
     * Copies another result set under a new repository item identifier, reloading each list and
     * storing it again through addList.
     */
    ICEBigResultSet(ICEWorkroomItemRepository repository, ICEResultSet originSet, String newName)
    {
      this.repository = repository;
      resultSet = new Vector<ICEListMetadata>();
      initialListHits = new Hashtable<String, Integer>();
      listCache = new Vector<ICEList>();
      if(repository instanceof ICEFileRepository){
        temporary = true;
      }else{
        temporary = false;
      }
        if (originSet != null) {
            identifier = repository.getItemID();
            creationDate = originSet.getDateCreated();
            visible = originSet.getVisible();
            if (newName != null) {
              name = newName;
            }
            else {
                // Without a new name the copy is named after the origin with a "CopyOf" prefix.
                name = "CopyOf" + originSet.getName();
            }

              try{
                // The result set is saved before its lists are added, so the first saved entry
                // holds only the header fields; a save failure is ignored.
                repository.save(name, this);
              }catch(IOException e1){}

            ICEList list;
            int lenght = 0;
            try {
                lenght = originSet.getLists();
            } catch (ICEDataException e) {}

            for (int i = 0; i < lenght; i++) {
                list = null;
                try {
                    // The origin's lists are 1-based; a list that fails to load is skipped.
                    list = originSet.getList(i + 1);
                } catch (com.soldetix.ice.util.data.ICEDataException e) {}

                if (list != null) {
                    addList(list);
                }
            }

            // hits is overwritten with the origin's total, discarding the sum built up by addList,
            // so the copy reports the same total as the origin.
            hits = originSet.getHits();

            description = originSet.getDescription();

            query = originSet.getQuery();

            queryType = originSet.getQueryType();

            extractedTerms = originSet.getExtractedTerms();

            individualQueries = originSet.getIndividualQueries();
        }
    }

    /**
     * Copy constructor using the default "CopyOf" name.
     */
    ICEBigResultSet(ICEWorkroomItemRepository repository, ICEResultSet originSet)
    {
      this(repository, originSet, null);
    }

    /**
     * Gets the number of hits in the result set.
     *
     * @return    the number hits in the result set
     */
    public int getHits()
    {
        return hits;
    }

    /**
     * Gets the visibility attribute of the result set
     *
     * @return the visibility attribute of the result set
     */
    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Gets the visibility attribute of the result set.
     * The same as isVisible;
     *
     * @return the visibility attribute of the result set
     */
    public boolean getVisible()
    {
        return isVisible();
    }

    /**
     * Sets the visibility attribute of the result set.
     *
     * @param visible boolean value for the result set visibility
     */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /**
     * Gets the name attribute of the result set.
     *
     * @return the name attribute of the result set
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of the result set.
     *
     * @param name the name of the result set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Sets the date created attribute of the result set
     *
     * @param date   date to be set for created attribute
     */
    public void setDateCreated(String date)
    {
        creationDate = date;
    }

    /**
     * Gets the date created attribute of the result set
     *
     * @return the date created attribute of the result set
     */
    public String getDateCreated()
    {
        return creationDate;
    }

    public void addList(ICEList list)
    {
        String listID = list.getIdentifier();
        // Lists without an identifier are silently ignored, because the identifier keys both the
        // metadata and the repository entry.
        if (listID == null) {
            return;
        }

        String oldListID = null;
        for (int index = 0;index < resultSet.size();index++ ) {
            oldListID = resultSet.get(index).getIdentifier();
            if (listID.equals(oldListID)) {
                break;
            }
            else {oldListID = null;}
        }

        // A list whose identifier is already present replaces the existing one instead of being
        // appended, so identifiers stay unique in resultSet.
        if (oldListID != null) {
            try {
                update(list);
            }
            catch (com.soldetix.ice.util.data.ICEDataException e) {}
            return;
        }

        // The list's hit numbering is shifted to start after the current total before the total
        // grows, so record positions continue across lists. Example: with hits at 5, a 3-record
        // list is renumbered from 6 and hits becomes 8.
        list.updateHits(hits + 1);
        hits += list.getHits();
        // The list is copied into an ICEBigList from its XML before saving, so the stored copy
        // carries this result set's identifier rather than the caller's object.
        ICEList newList = new ICEBigList(repository, list.toXml().getDocumentElement(),identifier);

        // A failed save is ignored here, so the metadata below is still recorded even when the
        // repository holds no copy of the list.
        try{
          repository.saveList(identifier, newList);
        }catch(Exception e){}

        ICEListMetadata ilm = new ICEListMetadata(newList.getIdentifier(), newList.getHits(),
                                                 newList.getDateCreated(), newList.getRecordMetadata());

        resultSet.add(ilm);

        // The hit count recorded here is the one subtracted later by removeList and replaceList,
        // so the running total stays consistent even if the list's own count changes afterwards.
        initialListHits.put(newList.getIdentifier(), list.getHits());
        // The caller's list, not the stored copy, is what goes into the cache.
        addToListCache(list);
        modified = true;
    }

    /**
     * Insert a <code>ICEList</code> object in the result set
     *
     * @param list      A <code>ICEList</code> object to be inserted in the <code>ICEResultSet</code>
     * @param index    an <code>int</code> representing the position in the result set to insert the list
     * @exception com.soldetix.ice.util.data.ICEDataException
     */
    public void insertList(ICEList list, int index) throws com.soldetix.ice.util.data.ICEDataException
    {
      // The bounds are checked against the list count before the identifier is examined, so an
      // update of an existing list through this method also needs a valid index.
      if (index < 1) {
          throw new ICEDataException("No such list. Index must be greater than zero.");
      }
      if (index > resultSet.size()) {
          throw new ICEDataException("No such list. Index out of bounds.");
      }


        String listID = list.getIdentifier();
        if (listID == null) {
            return;
        }

        String oldListID = null;
        for (int i = 0;i < resultSet.size();i ++ ) {
            oldListID = resultSet.get(i).getIdentifier();
            if (listID.equals(oldListID)) {
                break;
            }
            else { oldListID = null; }
        }

        if (oldListID != null) {
            try {
                update(list);
            }
            catch (com.soldetix.ice.util.data.ICEDataException e) {}
            return;
        }

        // Unlike addList, the hit numbering of the inserted list is not shifted, and a failed save
        // is reported as an ICEDataException.
        ICEList newList = new ICEBigList(repository, list.toXml().getDocumentElement(),identifier);
        hits += newList.getHits();

        String newListID = newList.getIdentifier();

        try{
          repository.saveList(identifier, newList);
        }catch(Exception e){
          throw new ICEDataException(e.getMessage());
        }



        ICEListMetadata ilm = new ICEListMetadata(newListID, newList.getHits(), newList.getDateCreated(), newList.getRecordMetadata());
        // Positions are 1-based; index n puts the list before the current n-th list. Because index
        // must not exceed the current size, this method cannot append at the end.
        resultSet.insertElementAt(ilm, index - 1);

        initialListHits.put(newListID, newList.getHits());
        addToListCache(newList);
        modified = true;
    }

    /**
     * Removes the list, at the position defined by index, from the result set and from the repository
     *
     * @param index    an <code>int</code> representing the position in the result set to remove the list
     * @return    always <code>null</code>
     * @exception com.soldetix.ice.util.data.ICEDataException
     */
    public ICEList removeList(int index) throws com.soldetix.ice.util.data.ICEDataException
    {
        if (index < 1) {
            throw new ICEDataException("No such list. Index must be greater than zero.");
        }
        if (index > resultSet.size()) {
            throw new ICEDataException("No such list. Index out of bounds.");
        }

        ICEList list = null;
        ICEListMetadata ilm = resultSet.remove(index - 1);

        // The entry is dropped from the cache before the list is reloaded, so no stale copy
        // survives the removal.
        removeFromListCache(ilm.getIdentifier());
        try{
          // The list is loaded from the repository only to learn its hit count, before the stored
          // copy is deleted below.
          list = new ICEBigList(repository, ilm,identifier);
        }catch(Exception e){
          throw new ICEDataException(e.getMessage());
        }

        if (list != null) {
            // The hits recorded when the list was added are subtracted first; the loaded list's
            // current count is used only when no recorded value exists.
            Integer oldValue = initialListHits.remove(ilm.getIdentifier());
            if (oldValue != null) {
                hits -= oldValue.intValue();
            }
            else {
                hits -= list.getHits();
            }
            modified = true;
        }

        try{
          repository.deleteList(identifier, ilm.getIdentifier());
        }catch(Exception e){
          throw new ICEDataException(e.getMessage());
        }
        // The removed list is not returned; callers always receive null.
        return null;
    }

    /**
     * Get  search result set list (<code>ICEList</code> object) with the lowest identifiers (the first list)
     *
     * @return the first list in result set
     */
    public ICEList getFirstList() throws com.soldetix.ice.util.data.ICEDataException
    {
         try {
            // firstElement throws on an empty result set; that is rethrown as an ICEDataException.
            ICEListMetadata ilm = resultSet.firstElement();
            String listID = ilm.getIdentifier();

            ICEList list = getListFromCache(listID);
            if (list == null) {
                list = new ICEBigList(repository, resultSet.firstElement(), identifier);
                addToListCache(list);
            }
            return list;
        }catch(Exception e){
          throw new ICEDataException(e.getMessage());
        }
    }


    /**
     * Get a particular result set list requested by index
     *
     * @param    index       the index of the list (first list has 1 as index)
     * @return    the list at the specified position in result set
     */
    public ICEList getList(int index) throws com.soldetix.ice.util.data.ICEDataException
    {
        if (index < 1) {
            throw new ICEDataException("No such list. Index out must be greater than zero.");
        }
        if (index > resultSet.size()) {
            throw new ICEDataException("No such list. Index out of bounds.");
        }

        try {
            ICEListMetadata ilm = resultSet.get(index - 1);
            String listID = ilm.getIdentifier();

            ICEList list = getListFromCache(listID);
            if (list == null) {
                list = new ICEBigList(repository, resultSet.get(index - 1),identifier);
                addToListCache(list);
            }

            return list;
        }catch(Exception e){
          throw new ICEDataException(e.getMessage());
        }
    }

    /**
     * Get the number of lists in result set
     */
    public int getLists() throws com.soldetix.ice.util.data.ICEDataException
    {
        return resultSet.size();
    }

    /**
     * Get the result set list with the highest identifier
     */
    public ICEList getLastList() throws com.soldetix.ice.util.data.ICEDataException
    {
        try {
            // lastElement throws on an empty result set; that is rethrown as an ICEDataException.
            ICEListMetadata ilm = resultSet.lastElement();
            String listID = ilm.getIdentifier();

            ICEList list = getListFromCache(listID);
            if (list == null) {
                list = new ICEBigList(repository, resultSet.lastElement(), identifier);
                addToListCache(list);
            }
            return list;
        }catch(Exception e){
          throw new ICEDataException(e.getMessage());
        }
    }

    /**
     * Replaces an existing list with an another list
     *
     * @param    index          index where to replace the list (first list has 1 as index)
     * @param    replacementList the new list to replace the old one
     * @exception com.soldetix.ice.util.data.ICEDataException
     */
    public void replaceList(int index, ICEList replacementList) throws com.soldetix.ice.util.data.ICEDataException
    {
        if (resultSet == null) {
            throw new ICEDataException("No such list.Result set empty.");
        }
        if (index < 1) {
            throw new ICEDataException("No such list.Index must be greater than zero.");
        }
        if (index > resultSet.size()) {
            throw new ICEDataException("No such list. Index out of bounds.");
        }

        ICEList oldList = null;
        try{
          oldList = new ICEBigList(repository,  resultSet.get(index - 1),identifier);
        }catch(Exception e){
          throw new ICEDataException(e.getMessage());
        }

        ICEList newList = new ICEBigList(repository, replacementList.toXml().getDocumentElement(),identifier);
        String newListID = newList.getIdentifier();

        try {
            // The old stored list is deleted only when the identifier changes; with the same
            // identifier the save below overwrites it.
            if(!newListID.equals(oldList.getIdentifier())){
              repository.deleteList(identifier, oldList.getIdentifier());
            }
            repository.saveList(identifier, newList);
        }catch(Exception e){
          throw new ICEDataException(e.getMessage());
        }

        ICEListMetadata ilm = new ICEListMetadata(newListID, newList.getHits(),
                                                 newList.getDateCreated(), newList.getRecordMetadata());

        // The cache entry for the old list is removed before the metadata slot is overwritten,
        // because afterwards that list's identifier is no longer reachable through resultSet.
        removeFromListCache(resultSet.get(index - 1).getIdentifier());
        resultSet.set(index - 1, ilm);

        // Hits are corrected by subtracting the old list's recorded count and adding the new
        // list's count. Example: total 8, old list recorded 3, new list has 4, so the total
        // becomes 9.
        Integer oldValue = initialListHits.remove(oldList.getIdentifier());
        if (oldValue != null) {
            hits -= oldValue.intValue();
        }
        else {
            hits -= oldList.getHits();
        }

        hits += newList.getHits();
        initialListHits.put(newListID, newList.getHits());
        addToListCache(newList);
        modified = true;
    }

    /**
     * <code>toString</code> returns a representation of the result set's informations
     *
     * @return a <code>String</code> object
     */
    public String toString()
    {
        return ICEXmlUtil.documentToString(this.toXml());
    }

    /**
     * Sets a query attribute for the result set
     *
     * @param query a <code>String</code> object that is the query
     */
    public void setQuery(String query)
    {
        this.query = query;
    }

    /** Sets the query type of the result set
     * @param queryType the query type of the search that generates the full result set
     */
    public void setQueryType(String queryType)
    {
        this.queryType = queryType;
    }

    /**
     * Gets a query attribute for the result set
     *
     * @return a <code>String</code> object that is the query
     */
    public String getQuery()
    {
        return query;
    }

    /**
     * Gets the query type
     *
     * @return the query type
     */
    public String getQueryType()
    {
        return queryType;
    }

    /**
     * Sets the description of the search query
     *
     * @param description a <code>String</code> description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Gets the description of the search query
     *
     * @return a <code>String</code> object that represents the description of the search query
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Updates a list from the result set with the specified new list
     *
     * @param list the new list
     * @exception com.soldetix.ice.util.data.ICEDataException
     */
    public void update(ICEList list) throws com.soldetix.ice.util.data.ICEDataException
    {
        // This local variable hides the field identifier, the result set's own identifier, for the
        // rest of the method.
        String identifier = list.getIdentifier();

        if (identifier == null) {
            throw new ICEDataException("The list must have an identifier.");
        }

        String oldListID = null;
        int index;
        for (index = 0; index < resultSet.size();index++ ) {
            oldListID = resultSet.get(index).getIdentifier();
            if (identifier.equals(oldListID)) {
                break;
            }
            else { oldListID = null; }
        }

        if (oldListID == null) {
            throw new ICEDataException("No such list.");
        }

        // replaceList takes a 1-based position, hence index + 1.
        replaceList(index + 1, list);
        // Puts the caller's list into the cache slot where replaceList had placed the stored copy;
        // if the cache was not holding that identifier, nothing changes.
        updateCache(list);
        modified = true;
    }

    /**
     * Updates a record from the result set with the specified new record.
     *
     * @param record the new record
     * @exception com.soldetix.ice.util.data.ICEDataException
     */
    public void update(ICERecord record) throws com.soldetix.ice.util.data.ICEDataException
    {
        String recordID = record.getIdentifier();
        if (recordID == null) {
            throw new ICEDataException("The record must have an identifier.");
        }

        ICEList list = null;
        ICEListMetadata ilm;
        ICERecordMetadata[] rm;

        // Only the cached lists are searched under the lock; the fallback below reads the metadata
        // without it.
        synchronized(this) {
            for (int i = 0;i < listCache.size(); i ++) {
                list = listCache.get(i);
                if (list != null) {
                    // Record positions in a list are 1-based, hence j + 1.
                    for (int j = 0;j < list.getHits(); j ++) {
                        if (list.getRecord(j + 1).getIdentifier().equals(recordID)) {
                            list.replaceRecord(j + 1, record);
                            update(list);
                            return;
                        }
                    }
                }
            }
        }

        // A record outside the cache is located through the stored record metadata, whose array
        // position gives the record's 1-based index as j + 1.
        for (int i = 0;i < resultSet.size(); i ++) {
            ilm = resultSet.get(i);
            ilm.getIdentifier();
            rm = ilm.getRecordMetadata();
            for (int j = 0; j < rm.length; j++) {
                if (recordID.equals( rm[j].getIdentifier())) {
                    // the cache doesn't contain the list, we will load the list from the repository
                    list = new ICEBigList(repository, ilm,identifier);
                    list.replaceRecord(j + 1, record);
                    update(list);
                    return;
                }
            }
        }
    }

    /**
     * Gets a list given an identifier
     *
     * @param listID the identifier of the list searched
     * @return <code>ICEList</code> object with the specified identifer
     */
    public ICEList getList(String listID)
    {
        if (listID == null) {
            return null;
        }

        try{
          ICEList list = getListFromCache(listID);

          if (list == null) {
              // The loaded list is cached; a load failure returns null instead of throwing.
              list = repository.loadList(identifier, listID);

              if (list != null) {
                  addToListCache(list);
              }
          }

          return list;
        }catch(Exception e){return null;}
    }

    /** Method used to obtain a searched specified record
    * @param  recordID the record identifier
    * @return the record with the specified identifier
    */
    public ICERecord getRecord(String recordID)
    {
        if (recordID == null) {
            return null;
        }

        ICERecord record = getRecordFromListCache(recordID);
        if (record != null) {
            return record;
        }

        ICEListMetadata ilm;
        ICERecordMetadata[] rm;
        String listID = null;
        int recordIndex = 0;

        // The scan does not stop at the first match, so a record identifier found in several lists
        // resolves to the last one.
        for (int i = 0; i < resultSet.size(); i ++) {
            ilm = resultSet.get(i);
            rm = ilm.getRecordMetadata();
            for (int j = 0; j < rm.length; j++) {
                if (recordID.equals(rm[j].getIdentifier())) {
                    listID = ilm.getIdentifier();
                    recordIndex = j + 1;
                }
            }
        }

        if (listID != null) {
            try {

                ICEList list = repository.loadList(identifier, listID);
                if (list == null) {
                    return null;
                }
                else {
                    addToListCache(list);
                    return list.getRecord(recordIndex);
                }
            }
            catch(Throwable t) {
                return record;
            }
        }
        else {
            return record;
        }
    }

    /**
     * Returns true if the result set has been modified
     *
     */
    public boolean isModified()
    {
        return modified;
    }

    /**
     * Sets modified property
     *
     */
    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    /**
     * A method that writes the XML content to the given stream
     *
     * @param  out  OutputStream used to write the XML content
     */
    public void serialize(OutputStream out)  throws Exception
    {
        // The output is written as UTF-8, and the writer is closed, which also closes the caller's
        // stream.
        BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        bWriter.write(toString());
        bWriter.flush();
        bWriter.close();
        // The modified flag is cleared only after a complete write; an exception leaves it set.
        modified=false;
    }

    /**
     * Gets the identifier of the result set.
     *
     * @return the identifier of the result set
     */
    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * Returns true if the result set will not be saved on disk
     */
    public boolean isTemporary()
    {
        return temporary;
    }

    /**
     * Sets the temporary attribute of this result set
     *
     * @param temporary the flag used
     */
    public void setTemporary(boolean temporary)
    {
        this.temporary = temporary;
    }

    public void setRepository(ICEWorkroomItemRepository repository)
    {
        this.repository = repository;
    }

    public ICEWorkroomItemRepository getRepository()
    {
        return repository;
    }

    /** Gets a <code>ICEResultSetMetaData</code> meta data object
     *
     * @return A <code> ICEResultSetMetaData</code> object containing meta data information
     */
    public ICEResultSetMetaData getMetaData()
    {
        return new ICEResultSetMetaData(getIdentifier(),getDateCreated(),getHits(),isVisible(),isTemporary(),getName(),getQuery(),getQueryType(),getDescription(),getIndividualQueries());
    }

    /** Returns the set of term bags
    * @return a <code>ICETermsExtracted</code> with the set of term bags
    */
    public ICETermsExtracted getExtractedTerms()
    {
      return extractedTerms;
    }

    /** Sets the set of term bags
    * @param extractedTerms an <code>ICETermsExtracted</code> object with the set of term bags
    */
    public void setExtractedTerms(ICETermsExtracted extractedTerms)
    {
      this.extractedTerms = extractedTerms;
    }

    /** Gets the result set as an Xml document when the content of the list is not included
     *
     * @return the <code>Document</code> representing the result set's content objects
     */
    public Document toXml()
    {
        // Only list metadata is written here; toXmlDetailed loads each list from the repository to
        // include its full content.
        Document resultSetXmlDocument = ICEXmlUtil.createXmlDocument();
        Element root = resultSetXmlDocument.createElement("RESULT-SET");
        resultSetXmlDocument.appendChild(root);

        // Attributes are created as nodes and then given their values with setAttribute; a null
        // value for a field such as identifier or name would be passed on to the DOM as is.
        Attr resultSetID = resultSetXmlDocument.createAttribute("identifier");
        root.setAttributeNode(resultSetID);
        root.setAttribute("identifier", identifier);

        Attr createdDate = resultSetXmlDocument.createAttribute("created");
        root.setAttributeNode(createdDate);
        root.setAttribute("created", creationDate);

        Attr hits = resultSetXmlDocument.createAttribute("hits");
        root.setAttributeNode(hits);
        root.setAttribute("hits", Integer.toString(getHits()));

        Attr visible = resultSetXmlDocument.createAttribute("visible");
        root.setAttributeNode(visible);
        root.setAttribute("visible", Boolean.valueOf(this.visible).toString());

        Attr temporary = resultSetXmlDocument.createAttribute("temporary");
        root.setAttributeNode(temporary);
        root.setAttribute("temporary", Boolean.valueOf(this.temporary).toString());

        Attr name = resultSetXmlDocument.createAttribute("name");
        root.setAttributeNode(name);
        root.setAttribute("name", this.name);

        // Add the query into the result set
        Element queryElement = resultSetXmlDocument.createElement("QUERY");
        if (queryType != null) {
            Attr queryTypeAttr = resultSetXmlDocument.createAttribute("queryType");
            queryElement.setAttributeNode(queryTypeAttr);
            queryElement.setAttribute("queryType", queryType);
        }
        if ((query != null) && (query.length() > 0)) {
            Text queryText = resultSetXmlDocument.createTextNode(query);
            queryElement.appendChild(queryText);
        }
        Node queryNode = resultSetXmlDocument.importNode(queryElement, true);
        root.appendChild(queryNode);

        // Verifies if the result set contains the set of queries
        if(individualQueries != null){
            Document individualQueriesDocument = individualQueries.toXml();
            if (individualQueriesDocument != null) {
                Node individualQueryNode = individualQueriesDocument.getDocumentElement();
                if (individualQueryNode != null) {
                    root.appendChild(resultSetXmlDocument.importNode(individualQueryNode, true));
                }
            }
        }

        Element descriptionElement = resultSetXmlDocument.createElement("DESCRIPTION");
        if ((description != null) && (description.length() > 0)) {
            Text descriptionText = resultSetXmlDocument.createTextNode(description);
            descriptionElement.appendChild(descriptionText);
        }
        Node descriptionNode = resultSetXmlDocument.importNode(descriptionElement, true);
        root.appendChild(descriptionNode);

        // Add the set of terms extracted into the result set
        Element termsElement = null;
        if(extractedTerms != null){
          // The terms are cast to ICEXmlTermsExtracted, so any other ICETermsExtracted
          // implementation fails here with a ClassCastException.
          Document extractedTermsDocument = ((ICEXmlTermsExtracted)extractedTerms).getXmlDocument();
          termsElement = extractedTermsDocument.getDocumentElement();
          }else{
            // An empty TERMS_EXTRACTED element is written when there are no terms; the reading
            // constructor then passes that empty element to the terms factory.
            termsElement = resultSetXmlDocument.createElement("TERMS_EXTRACTED");
          }
        Node termsNode = resultSetXmlDocument.importNode(termsElement, true);
        root.appendChild(termsNode);

        ICEListMetadata ilm;

        for (int i = 0;i < resultSet.size(); i ++) {
          ilm = resultSet.get(i);
          Element listElement = resultSetXmlDocument.createElement("LIST");
          listElement.setAttribute("identifier", ilm.getIdentifier());
          listElement.setAttribute("hits", Integer.toString(ilm.getHits()));
          listElement.setAttribute("created", ilm.getCreated());

          ICERecordMetadata rm;
          for (int j = 0;j < ilm.getRecordMetadata().length ; j++) {
              rm = ilm.getRecordMetadata()[j];
              Document recordMetadataDocument = rm.toXml();
              if (recordMetadataDocument != null) {
                  Element recordMetadataRoot = recordMetadataDocument.getDocumentElement();
                  if (root != null) {
                      listElement.appendChild(resultSetXmlDocument.importNode(recordMetadataRoot, true));
                  }
              }

          }

          root.appendChild(listElement);
        }

        return resultSetXmlDocument;
    }

    /** Gets the result set as an Xml document
     *
     * @return the <code>Document</code> representing the result set's content objects
     */
    public Document toXmlDetailed()
    {
        Document resultSetXmlDocument = ICEXmlUtil.createXmlDocument();
        Element root = resultSetXmlDocument.createElement("RESULT-SET");
        resultSetXmlDocument.appendChild(root);

        Attr resultSetID = resultSetXmlDocument.createAttribute("identifier");
        root.setAttributeNode(resultSetID);
        root.setAttribute("identifier", identifier);

        Attr createdDate = resultSetXmlDocument.createAttribute("created");
        root.setAttributeNode(createdDate);
        root.setAttribute("created", creationDate);

        Attr hits = resultSetXmlDocument.createAttribute("hits");
        root.setAttributeNode(hits);
        root.setAttribute("hits", Integer.toString(getHits()));

        Attr visible = resultSetXmlDocument.createAttribute("visible");
        root.setAttributeNode(visible);
        root.setAttribute("visible", Boolean.valueOf(this.visible).toString());

        Attr temporary = resultSetXmlDocument.createAttribute("temporary");
        root.setAttributeNode(temporary);
        root.setAttribute("temporary", Boolean.valueOf(this.temporary).toString());

        Attr name = resultSetXmlDocument.createAttribute("name");
        root.setAttributeNode(name);
        root.setAttribute("name", this.name);

        // Add the query into the result set
        Element queryElement = resultSetXmlDocument.createElement("QUERY");
        if (queryType != null) {
            Attr queryTypeAttr = resultSetXmlDocument.createAttribute("queryType");
            queryElement.setAttributeNode(queryTypeAttr);
            queryElement.setAttribute("queryType", queryType);
        }
        if ((query != null) && (query.length() > 0)) {
            Text queryText = resultSetXmlDocument.createTextNode(query);
            queryElement.appendChild(queryText);
        }
        Node queryNode = resultSetXmlDocument.importNode(queryElement, true);
        root.appendChild(queryNode);

        // Verifies if the result set contains the set of queries
        if(individualQueries != null){
            Document individualQueriesDocument = individualQueries.toXml();
            if (individualQueriesDocument != null) {
                Node individualQueryNode = individualQueriesDocument.getDocumentElement();
                if (individualQueryNode != null) {
                    root.appendChild(resultSetXmlDocument.importNode(individualQueryNode, true));
                }
            }
        }

        Element descriptionElement = resultSetXmlDocument.createElement("DESCRIPTION");
        if ((description != null) && (description.length() > 0)) {
            Text descriptionText = resultSetXmlDocument.createTextNode(description);
            descriptionElement.appendChild(descriptionText);
        }
        Node descriptionNode = resultSetXmlDocument.importNode(descriptionElement, true);
        root.appendChild(descriptionNode);

        // Add the set of terms extracted into the result set
        Element termsElement = null;
        if(extractedTerms != null){
          Document extractedTermsDocument = ((ICEXmlTermsExtracted)extractedTerms).getXmlDocument();
          termsElement = extractedTermsDocument.getDocumentElement();
          }else{
            termsElement = resultSetXmlDocument.createElement("TERMS_EXTRACTED");
          }
        Node termsNode = resultSetXmlDocument.importNode(termsElement, true);
        root.appendChild(termsNode);

        ICEList list = null;

        // A list that fails to load is left out of the output without notice, so the detailed
        // document can contain fewer lists than the result set.
        for (int i = 0;i < resultSet.size(); i ++) {
            try {
                list = repository.loadList(identifier, resultSet.get(i).getIdentifier());
            } catch(Exception e) {
                list = null;
            }

            if(list != null) {
                Element listElement = list.toXml().getDocumentElement();
                Node listNode = resultSetXmlDocument.importNode(listElement, true);
                root.appendChild(listNode);
            }
        }

        return resultSetXmlDocument;
    }

    private synchronized void addToListCache(ICEList list)
    {
        // A list whose identifier is already cached is not added again and does not refresh its
        // position, so the cached copy stays the one stored earlier.
        int listCacheSize = listCache.size();
        for (int i = 0; i < listCacheSize; i ++) {
            ICEList tempList = listCache.get(i);
            if ((tempList != null) && tempList.getIdentifier().equals(list.getIdentifier())) {
                return;
            }
        }
        // Evicts the oldest entry first, so the cache acts as a FIFO of at most
        // listCacheMaxDimension lists; with the default of 1, every newly cached list displaces
        // the previous one.
        if (listCacheSize == listCacheMaxDimension) {
            listCache.remove(0);
        }

        listCache.add(list);
    }

    private synchronized void removeFromListCache(String listID)
    {
        int listCacheSize = listCache.size();

        for (int i = 0; i < listCacheSize; i ++) {
            ICEList tempList = listCache.get(i);
            if ((tempList != null) && tempList.getIdentifier().equals(listID)) {
                listCache.remove(i);
                break;
            }
        }
    }

    private synchronized void updateCache(ICEList list)
    {
        int listCacheSize = listCache.size();

        for (int i = 0; i < listCacheSize; i ++) {
            ICEList tempList = listCache.get(i);
            if ((tempList != null) && tempList.getIdentifier().equals(list.getIdentifier())) {
                listCache.set(i, list);
                break;
            }
        }
    }

    private synchronized ICEList getListFromCache(String listID)
    {
        if (listID == null) {
            return null;
        }

        for (int i = 0; i < listCache.size(); i++) {
            ICEList list = listCache.get(i);
            if ((list != null) && listID.equals(list.getIdentifier())) {
                return list;
            }
        }

        return null;
    }

    /**
     * Assumes no null entries in the cache, unlike the other cache methods, which check each entry
     * for null.
     */
    private synchronized ICERecord getRecordFromListCache(String recordID)
    {
        if(recordID == null) {
            return null;
        }

        for (int i = 0; i < listCache.size(); i ++) {
            ICEList list = listCache.get(i);

            ICERecordMetadata[] rm = list.getRecordMetadata();
            for(int j = 0;j < rm.length; j ++) {
                if(recordID.equals( rm[j].getIdentifier())) {
                    try {
                        return list.getRecord( j + 1);
                    }
                    catch (ICEDataException e) {
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * This method is used to get <code>ICEIndividualQueries</code> object with informations about individual queries
     * @return the <code>ICEIndividualQueries</code> object
     */
    public ICEIndividualQueries getIndividualQueries()
    {
        return individualQueries;
    }

    /**
     * This method is used to set the individual queries within the result set
     * @param individualQueries the <code>ICEIndividualQueries</code> object
     */
    public void setIndividualQueries(ICEIndividualQueries individualQueries)
    {
        // A null argument is ignored, so the individual queries can never be cleared through this
        // setter.
        if(individualQueries == null){
            return;
        }

        this.individualQueries = individualQueries;
    }

    /**
     * Manual exercise of adding, updating and looking up lists and records, using a file
     * repository.
     */
    public static void main(String args[])
    {
        try {
            ICEListFactory listFactory = new ICEXmlListFactory();
            System.out.println("Test for ICEXmlResultSet");
            System.out.println("Creating a result set.");

            ICEBigResultSet resultSet = new ICEBigResultSet(new ICEFileRepository());
            System.out.println(resultSet.toString());

            ICEList list1 = listFactory.createEmptyList();
            ICEList list2 = listFactory.createEmptyList();

            ICEXmlRecord record1 = (ICEXmlRecord)recordFactory.createEmptyRecord();
            ICEXmlRecord record2 = (ICEXmlRecord)recordFactory.createEmptyRecord();
            ICEXmlRecord record3 = (ICEXmlRecord)recordFactory.createEmptyRecord();
            ICEXmlRecord record4 = (ICEXmlRecord)recordFactory.createEmptyRecord();

            list1.addRecord(record1);
            list1.addRecord(record2);
            for (int j = 1;j <= list1.getHits();j ++) {
                System.out.println(list1.getRecord(j).toString());
            }

            list2.addRecord(record3);
            list2.addRecord(record4);
            for (int j = 1;j <= list2.getHits();j ++) {
                System.out.println(list2.getRecord(j).toString());
            }

            resultSet.addList(list1);
            resultSet.addList(list2);

            for (int j = 1;j <= list1.getHits();j ++) {
                System.out.println(list1.getRecord(j).toString());
            }
            for (int j = 1;j <= list2.getHits();j ++) {
                System.out.println(list2.getRecord(j).toString());
            }

            System.out.println("Add lists and records to result set:");
            System.out.println(resultSet.toString());
            System.out.println("Get the second list and update the result set");
            ICEList list = resultSet.getList(2);

            resultSet.update(list);

            System.out.println(resultSet.toString());

            System.out.println("Get the second record of the first list, add URL field and update the result set");
            list = resultSet.getList(1);
            System.out.println(list.getHits());
            ICERecord record = list.getRecord(2);
            record.addField("URL", "http://localhost/test/");
            resultSet.update(record);

            System.out.println(resultSet.toString());

            ICEList firstList = resultSet.getFirstList();
            ICEList listByID = resultSet.getList(firstList.getIdentifier());
            System.out.println("1st list:");
            System.out.println(firstList.toString());
            System.out.println("list by ID:");
            System.out.println(listByID.toString());

            ICERecord firstRecord = firstList.getFirstRecord();
            ICERecord recordByID = resultSet.getRecord(firstRecord.getIdentifier());
            System.out.println("1st record:");
            System.out.println(firstRecord.toString());
            System.out.println("record by ID:");
            System.out.println(recordByID.toString());

            System.out.println(resultSet.toString());
            for (int i = 1;i <= resultSet.getLists(); i ++) {
                ICEList tempList = resultSet.getList(i);
                System.out.println(tempList.toString());
                for (int j = 1;j <= tempList.getHits();j ++) {
                    System.out.println(tempList.getRecord(j).toString());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
