/*
 * Keeps a search result set as a DOM document whose root RESULT-SET element holds the identifier,
 * created, hits, visible, temporary and name attributes, followed by QUERY, INDIVIDUAL_QUERIES,
 * DESCRIPTION and TERMS_EXTRACTED sections and then the LIST elements, which hold RECORD elements.
 * Lists and records pass between callers and the result set as separate documents: getters
 * deep-copy an element into a fresh document, and setters import the caller's root element.
 * Changes to a returned list or record therefore reach the result set only when it is passed back
 * through replaceList or update. The size field and the hits attribute are kept in step by
 * addList, insertList and removeList. Most setters raise the modified flag, and serialize clears
 * it.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEConstants;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEIndividualQueries;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICEResultSet;
import com.soldetix.ice.util.data.ICETermsExtracted;
import com.soldetix.ice.util.data.workroom.ICEResultSetMetaData;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ICEXmlResultSet implements ICEResultSet{
  /**
   * Every accessor reads and writes this document directly, and toXml hands it out without
   * copying, so outside edits to it bypass size and modified.
   */
  private Document resultSet = null;
  /**
   * Number of LIST elements, counted at construction and then adjusted by add, insert and remove;
   * insertList and removeList check bounds against it, while getLists and getLastList recount the
   * document instead.
   */
  private int size = 0;
  private boolean modified = false;
  /**
   * Shared by all instances and seeded with the clock at class load; incrementAndGet gives each
   * call a distinct, increasing value, even across threads.
   */
  private static AtomicLong resultSetID = new AtomicLong(System.currentTimeMillis());
    /**
     * The trailing Z is a literal character, so the formatter must be set to GMT before use, as
     * the no-argument constructor does.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

  /**
   * Wraps an already parsed document without checking its layout; a document with no root element
   * leaves size at 0.
   */
  ICEXmlResultSet(Document xmlDocument){
    resultSet = xmlDocument;
    size=0;
    
    Element documentRoot = resultSet.getDocumentElement();
    if (documentRoot != null) {
      // getElementsByTagName searches all descendants, so any LIST element below the root is
      // counted, not only its direct children.
      size = documentRoot.getElementsByTagName("LIST").getLength();
    }
  }

  /**
   * Builds the empty skeleton that later calls fill: a RESULT-SET root with default attributes and
   * empty section elements.
   */
  ICEXmlResultSet(){
    resultSet = ICEXmlUtil.createXmlDocument();
    size=0;

    Element root = resultSet.createElement("RESULT-SET");
    resultSet.appendChild(root);
    
    Attr resultSetID = resultSet.createAttribute("identifier");
    root.setAttributeNode(resultSetID);
    // Each call takes a new value from the shared counter, so two empty result sets never get the
    // same identifier.
    root.setAttribute("identifier", getResultSetID());
    
    Attr createdDate = resultSet.createAttribute("created");
    root.setAttributeNode(createdDate);
    // The time zone is set before formatting so that the output, in the form yyyy-MM-ddTHH:mm:ssZ,
    // really is GMT as the literal Z claims.
    sdf.setTimeZone(ICEConstants.timeZoneGMT);
    root.setAttribute("created", sdf.format(Calendar.getInstance(ICEConstants.timeZoneGMT).getTime()));

    Attr hits = resultSet.createAttribute("hits");
    root.setAttributeNode(hits);
    // Hits starts at zero because addList adds each new list's hit count to this total.
    root.setAttribute("hits", "0");
    
    Attr visible = resultSet.createAttribute("visible");
    root.setAttributeNode(visible);
    root.setAttribute("visible", "false");
    
    Attr temporary = resultSet.createAttribute("temporary");
    root.setAttributeNode(temporary);
    root.setAttribute("temporary", "true");
    
    Attr name = resultSet.createAttribute("name");
    root.setAttributeNode(name);
    root.setAttribute("name", "default");
    
    // The sections are appended in this order, so lists added later always follow them.
    Element query = resultSet.createElement("QUERY");
    root.appendChild(query);

    Element individualQueriesElement = resultSet.createElement("INDIVIDUAL_QUERIES");
    root.appendChild(individualQueriesElement);
    
    Element description = resultSet.createElement("DESCRIPTION");
    root.appendChild(description);
    
    Element extractedTerms = resultSet.createElement("TERMS_EXTRACTED");
    root.appendChild(extractedTerms);
  }

  public static String getResultSetID(){
    return Long.toString(resultSetID.incrementAndGet());
  }

  /**
   * Returns -1 when the hits attribute is absent or not an integer, because the parse failure is
   * caught and the default kept.
   */
  public int getHits(){
    Element root = resultSet.getDocumentElement();
    String hitsString = root.getAttribute("hits");
    int hits = -1;
    
	try {
		hits = Integer.parseInt(hitsString);
	} catch (NumberFormatException nfex) {
	}
    
    return hits;
  }

  /**
   * Writes the total only and leaves the modified flag alone.
   */
  public void setHits(int hits){
    Element root = resultSet.getDocumentElement();
    String hitsString = Integer.toString(hits);
    root.setAttribute("hits", hitsString);
  }

  public boolean isVisible(){
    Element root = resultSet.getDocumentElement();
    String visibleString = root.getAttribute("visible");
    // Boolean.valueOf is true only for "true", ignoring case, so a missing or misspelled attribute
    // reads as false.
    return Boolean.valueOf(visibleString).booleanValue();
  }

  public boolean getVisible(){
    return isVisible();
  }

  public void setVisible(boolean visible){
    Element root = resultSet.getDocumentElement();
    String visibleString = new Boolean(visible).toString();
    root.setAttribute("visible", visibleString);
    modified = true;
  }

  public String getName(){
    Element root = resultSet.getDocumentElement();
    return root.getAttribute("name");
  }

  public void setName(String name){
    Element root = resultSet.getDocumentElement();
    root.setAttribute("name", name);
    modified = true;
  }

  public void setDateCreated(String date){
    Element root = resultSet.getDocumentElement();
    root.setAttribute("created", date);
    modified = true;
  }

  public String getDateCreated(){
    Element root = resultSet.getDocumentElement();
    return root.getAttribute("created");
  }

  /**
   * Lists of any other type are ignored without error. The new total is read before anything
   * changes; the list is then told to start at the first number after the current total. For
   * example, a total of 5 and a list with 3 hits gives the list a start of 6 and a new total of 8.
   * The list is updated before it is imported, so the stored copy carries the new numbering.
   */
  public void addList(ICEList list){
    if (list instanceof ICEXmlList){
      int hits = getHits()+list.getHits();
      list.updateHits(getHits()+1);
      ICEXmlList xmlList = (ICEXmlList) list;
      Document xmlListDocument = xmlList.getXmlDocument();
      Element root = resultSet.getDocumentElement();
      Element listElement = xmlListDocument.getDocumentElement();
      // importNode makes a deep copy owned by this document, so later changes to the caller's list
      // do not show up here.
      Node listNode = resultSet.importNode(listElement, true);
      root.appendChild(listNode);
      size++;
      setHits(hits);
      modified = true;
    }
  }

  /**
   * Index must be in 1..size, so this cannot insert into an empty result set. The node goes before
   * the LIST currently at the index, and the hits of all lists are renumbered in order.
   */
  public void insertList(ICEList list, int index)  throws ICEDataException{

    if (list instanceof ICEXmlList){
      // The combined total is taken before insertion and written back only after the renumbering
      // loop.
      int hits = getHits()+list.getHits();
      if (index < 1) throw new ICEDataException("No such list. "+"Index must be greater than zero.");
      if (index > size) throw new ICEDataException("No such list. "+"Index out of bounds.");

      ICEXmlList xmlList = (ICEXmlList) list;
      Document xmlListDocument = xmlList.getXmlDocument();
      Element root = resultSet.getDocumentElement();
      Element listElement = xmlListDocument.getDocumentElement();
      Node listNode = resultSet.importNode(listElement, true);
      // item(index-1) is the LIST currently at that 1-based position, so the new list takes that
      // position and pushes the rest back.
      root.insertBefore(listNode, root.getElementsByTagName("LIST").item(index-1));
      size++;
      // Each list is given a start equal to one plus the hits of all lists before it. Lists with 2
      // and 3 hits get starts 1 and 3. Because getList returns a copy, each renumbered copy must
      // be written back through replaceList.
      int nextHit = 1;
      for (int i = 1; i <= size; i++) {
        ICEList current = getList(i);
        current.updateHits(nextHit);
        nextHit += current.getHits();
        replaceList(i, current);
      }
      setHits(hits);
      modified = true;
    }
  }

  public ICEList removeList(int index) throws ICEDataException{
    // The total is read first so that the removed list's hits can be subtracted from it
    // afterwards.
    int hits = getHits();
    if (index < 1) throw new ICEDataException("No such list. "+"Index must be greater than zero.");
    if (index > size) throw new ICEDataException("No such list. "+"Index out of bounds.");

    int listIndex = index;

    Element root = resultSet.getDocumentElement();
    Element listElement = null;
    if (root == null) throw new ICEDataException("No such list. "+"Empty Document.");
    NodeList nl = root.getElementsByTagName("LIST");

    int length = nl.getLength();
    if (index - 1 > length) throw new ICEDataException("No such list. "+"Index out\tof bounds.");

    listElement = (Element) nl.item(index-1);
    if (listElement == null) throw new ICEDataException("Result set is corrupted: "+toString());
      
    Node listNode = listElement;
    Node nodeToDelete = listElement;
      
    // The element is copied into its own document before it is detached, so the returned list
    // stays usable once the node is gone.
    Document listDocument = ICEXmlUtil.createXmlDocument();
    listNode = listDocument.importNode(listNode, true);
    listDocument.appendChild(listNode);
    ICEXmlList list = new ICEXmlList(listDocument);

    Node parentNode = nodeToDelete.getParentNode();
    if (parentNode != null) {
      parentNode.removeChild(nodeToDelete);
    }
    // Lists after the removed one keep their old numbering; only the total and size are adjusted.
    size--;
    setHits(hits-list.getHits());
    modified = true;
    return list;
  }

  public ICEList getFirstList() throws ICEDataException{
    int index = 1;
    return getList(index);
  }

  /**
   * Positions are 1-based here and converted to the helper's 0-based index; the result is a
   * detached copy, not a live view.
   */
  public ICEList getList(int index) throws ICEDataException{
    Element listElement = ICEXmlUtil.getElementByTagName(resultSet,"LIST", index-1);
    if (listElement == null) throw new ICEDataException("No such list. "+"Index out of bounds.");
    Document listDocument = ICEXmlUtil.createXmlDocument();
    Node listNode = listDocument.importNode(listElement, true);
    listDocument.appendChild(listNode);
    return new ICEXmlList(listDocument);
  }

  /**
   * Recounts LIST elements in the document rather than returning the size field.
   */
  public int getLists() throws ICEDataException{
    int index = 0;
    Element root = resultSet.getDocumentElement();
    if (root != null) {
      index = root.getElementsByTagName("LIST").getLength();
    }
    return index;
  }

  /**
   * Uses the live count as the 1-based position, which is the last list.
   */
  public ICEList getLastList() throws ICEDataException{

    int index = 0;

    Element root = resultSet.getDocumentElement();

    if (root != null) {
      index = root.getElementsByTagName("LIST").getLength();
    }

    return getList(index);
  }

  /**
   * Non-XML lists are ignored, and the hits total is not touched. replaceChild on the root
   * requires the old LIST to be a direct child of the root element.
   */
  public void replaceList(int index, ICEList newList) throws ICEDataException{

    if (newList instanceof ICEXmlList){

      if (index < 1) throw new ICEDataException("No such list."+"Index must be greater than zero.");

      Element root = resultSet.getDocumentElement();
       Element oldListElement = null;
      if (root != null) {
        NodeList nl = root.getElementsByTagName("LIST");
        int length = nl.getLength();

        if (index > length) throw new ICEDataException("No such list. "+"Index out\tof bounds.");

        oldListElement = (Element) nl.item(index-1);

        ICEXmlList xmlList = (ICEXmlList) newList;
        Document xmlListDocument = xmlList.getXmlDocument();
        Element listElement = xmlListDocument.getDocumentElement();
        Node newListNode = resultSet.importNode(listElement, true);
        // The old element is swapped out in place, so the list keeps its position among the
        // others.
        root.replaceChild(newListNode, oldListElement);
        modified = true;
      }
    }
  }

  /**
   * Returns null only when no document is held; otherwise the document is serialized by the
   * helper.
   */
  public String toString(){
    if (resultSet == null) return null;
    return ICEXmlUtil.documentToString(resultSet, false);
  }

  /**
   * Only the first QUERY element is used; its old content is removed before one new text node is
   * added, so repeated calls replace rather than append.
   */
  public void setQuery(String query){

    Element root = resultSet.getDocumentElement();
    Element tagElement = null;
    if (root != null) {

      NodeList nl = root.getElementsByTagName("QUERY");
     // looking for QUERY tag
      if ((nl.getLength() > 0)) {
        tagElement = (Element) nl.item(0);
      }
    }
   //delete QUERY tag value, if it exists
   while (tagElement.hasChildNodes()){

          Node child = tagElement.getFirstChild();
          tagElement.removeChild(child);
    }
    // set the QUERY tag value
    Text tagText = resultSet.createTextNode(query);
    tagElement.appendChild(tagText);
    modified = true;
  }

  public String getQuery(){
    // Reads through the general tag helper, while getDescription uses a different one.
    return ICEXmlUtil.getTagValue(resultSet, "QUERY");

  }

  public void setDescription(String description){
    // A null description leaves the current text unchanged instead of clearing it.
    if (description == null) return;

    Element root = resultSet.getDocumentElement();
        Element tagElement = null;
         if (root != null) {
              NodeList nl = root.getElementsByTagName("DESCRIPTION");
              if (nl.getLength() > 0) {
                tagElement = (Element) nl.item(0);
              }
            }
           //delete DESCRIPTION tag value, if it exists
           while (tagElement.hasChildNodes()){
                  Node child = tagElement.getFirstChild();
                  tagElement.removeChild(child);
            }

            Text tagText = resultSet.createTextNode(description);
            tagElement.appendChild(tagText);
            modified = true;
  }

  public String  getDescription(){
    return ICEXmlUtil.getSpecificTagValue(resultSet, "DESCRIPTION");
  }

  /**
   * Finds the first LIST whose identifier attribute matches, searching all LIST descendants; the
   * identifier is checked before the type, so a missing match throws even for non-XML lists.
   */
  public void update(ICEList list) throws ICEDataException{
    String identifier = list.getIdentifier();
    if (identifier == null) throw new ICEDataException("The list must have an identifier.");
    Element root = resultSet.getDocumentElement();
    Element oldListElement = null;
    if (root != null) {
      NodeList nl = root.getElementsByTagName("LIST");
      int length = nl.getLength();
      for(int i = 0; i < length; i++){
        oldListElement =(Element) nl.item(i);
        if ( identifier.equals(oldListElement.getAttribute("identifier"))) {
          break;
        }
        // Reset on each miss so that, after the loop, a non-null value always means a match was
        // found.
        oldListElement = null;
      }
    }
    if (oldListElement == null) throw new ICEDataException("No such list.");

    if (list instanceof ICEXmlList){
      ICEXmlList xmlList = (ICEXmlList) list;
      Document xmlListDocument = xmlList.getXmlDocument();
      Element listElement = xmlListDocument.getDocumentElement();
      Node newListNode = resultSet.importNode(listElement, true);
      root.replaceChild(newListNode, oldListElement);

          try {
          int oldListHits = ( Integer.valueOf(oldListElement.getAttribute("hits"))).intValue();
          // The total is shifted by the change in this list's hits. For example, a total of 10, an
          // old list with 3 hits and a new one with 5 gives 12. If the old hits attribute is not
          // numeric, the total stays unchanged but the list is still replaced.
          int hits = getHits() + list.getHits() - oldListHits;
          setHits(hits);
        } catch (NumberFormatException ex ){};


      modified = true;
    }
  }

  /**
   * Looks up the RECORD with a matching identifier anywhere in the document, whichever list holds
   * it, and replaces it inside its own parent, so it keeps its list and position.
   */
  public void  update(com.soldetix.ice.util.data.ICERecord record) throws ICEDataException{
      String identifier = record.getIdentifier();

    if (identifier == null) throw new ICEDataException("The record must have an identifier.");

      Element root = resultSet.getDocumentElement();
      Element oldRecordElement = null;

    if (root != null) {
      NodeList nl = root.getElementsByTagName("RECORD");
        int length = nl.getLength();

      for(int i = 0; i < length; i++){
        oldRecordElement =(Element) nl.item(i);
        if ( identifier.equals(oldRecordElement.getAttribute("identifier"))) {
        break;
        }
        oldRecordElement = null;
      }
    }
    if (oldRecordElement == null) throw new ICEDataException("No such record.");

    if (record instanceof ICEXmlRecord){

      Element list = (Element)oldRecordElement.getParentNode();

      ICEXmlRecord xmlRecord = (ICEXmlRecord) record;
      Document xmlRecordDocument = xmlRecord.getXmlDocument();
      Element recordElement = xmlRecordDocument.getDocumentElement();
      //the record inherits the hit value of the old
      recordElement.setAttribute("hit", oldRecordElement.getAttribute("hit"));

      Node newRecordNode = resultSet.importNode(recordElement, true);
      list.replaceChild(newRecordNode, oldRecordElement);
      modified = true;
    }
  }

  /**
   * Returns null for a null or unknown identifier; a match comes back as a copy in its own
   * document.
   */
  public com.soldetix.ice.util.data.ICERecord getRecord(String recordID){

    if (recordID == null) return null;

    Element root = resultSet.getDocumentElement();
    Element oldRecordElement = null;

    if (root != null) {
      NodeList nl = root.getElementsByTagName("RECORD");
      int length = nl.getLength();
      for(int i = 0; i < length; i++){
        oldRecordElement =(Element) nl.item(i);
        if ( recordID.equals(oldRecordElement.getAttribute("identifier"))) {
          break;
        }
        oldRecordElement = null;
      }
    }

    if (oldRecordElement == null) return null;

    Document recordDocument = ICEXmlUtil.createXmlDocument();
    Node recordNode = recordDocument.importNode(oldRecordElement, true);
    recordDocument.appendChild(recordNode);
    return new ICEXmlRecord(recordDocument);
  }

  /**
   * Same search as update, but it returns null instead of throwing and hands back a detached copy.
   */
  public ICEList getList(String listID){

    if (listID == null) return null;

    Element root = resultSet.getDocumentElement();
    Element oldListElement = null;

    if (root != null) {
      NodeList nl = root.getElementsByTagName("LIST");
      int length = nl.getLength();
      for(int i = 0; i < length; i++){
        oldListElement =(Element) nl.item(i);
        if ( listID.equals(oldListElement.getAttribute("identifier"))) {
          break;
        }
        oldListElement = null;
      }
    }

    if (oldListElement == null) return null;

     Document listDocument = ICEXmlUtil.createXmlDocument();
     Node listNode = listDocument.importNode(oldListElement, true);
     listDocument.appendChild(listNode);
     return new ICEXmlList(listDocument);
  }

  public boolean isModified(){
    return modified;
  }

  /**
   * Lets callers mark the set as saved, or force a save, without serializing it.
   */
  public void setModified(boolean modified){
    this.modified = modified;
  }

  /**
   * Writes the text form as UTF-8; closing the writer also closes the given stream, so the stream
   * cannot be used afterwards. The flag is cleared only if writing succeeds.
   */
  public void serialize(OutputStream out) throws Exception{
    BufferedWriter bWriter =  new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

    bWriter.write(toString());
    bWriter.flush();
    bWriter.close();

    modified = false;
  }

  public String getIdentifier(){
    Element root = resultSet.getDocumentElement();
    // Fails if the document has no root element, like the other attribute accessors.
    return root.getAttribute("identifier");
  }

  public boolean isTemporary(){
    Element root = resultSet.getDocumentElement();
    String temporaryString = root.getAttribute("temporary");
    return Boolean.valueOf(temporaryString).booleanValue();
  }

  public void setTemporary(boolean temporary){
    Element root = resultSet.getDocumentElement();
    String temporaryString = new Boolean(temporary).toString();
    root.setAttribute("temporary", temporaryString);
    modified = true;
  }

  /**
   * Builds a snapshot from the current document; later changes to this set do not update the
   * returned object.
   */
  public ICEResultSetMetaData getMetaData(){
    return new ICEResultSetMetaData(getIdentifier(), getDateCreated(), getHits(), isVisible(), isTemporary(), getName(), getQuery(), getQueryType(), getDescription(), getIndividualQueries());
  }

  /**
   * Returns a copy of the first TERMS_EXTRACTED element, or null when that section is missing or
   * the factory cannot build from it.
   */
  public ICETermsExtracted getExtractedTerms() {
    Document extractedTermsDoc = ICEXmlUtil.createXmlDocument();

    Element extractedTerms = ICEXmlUtil.getElementByTagName(resultSet, "TERMS_EXTRACTED", 0);

    if (extractedTerms == null) return null;
      
    Node termsNode = extractedTermsDoc.importNode(extractedTerms, true);
    extractedTermsDoc.appendChild(termsNode);

    ICEXmlTermsExtractedFactory factory = new ICEXmlTermsExtractedFactory();

    try {
      return factory.createObjTermsExtracted(extractedTermsDoc);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The argument is cast to the XML implementation. The first TERMS_EXTRACTED section is removed,
   * and the new one is placed before the first LIST so that the sections stay ahead of the lists;
   * when there are no lists, it is appended.
   */
  public void setExtractedTerms(ICETermsExtracted extractedTerms) {
    if (extractedTerms instanceof ICETermsExtracted) {

      Element root = resultSet.getDocumentElement();
      NodeList terms = root.getElementsByTagName("TERMS_EXTRACTED");
      if (terms != null && terms.getLength() > 0) {
        root.removeChild(terms.item(0));
      }
      Document extractedTermsDocument = ((ICEXmlTermsExtracted)extractedTerms).getXmlDocument();
      Element termsNode = extractedTermsDocument.getDocumentElement();
      Node newTermsNode = resultSet.importNode(termsNode, true);

      NodeList nodes = root.getElementsByTagName("LIST");
      if(nodes != null && nodes.getLength() > 0) {
        root.insertBefore(newTermsNode, nodes.item(0));
      } else {
        root.appendChild(newTermsNode);
      }
      modified = true;
    }
  }

  public void setQueryType(String queryType) {
    // Blank strings are ignored, but null is passed on to setAttribute. Any exception is
    // swallowed, and the modified flag is not raised.
    if (queryType != null && queryType.trim().length() == 0) {
      return;
    }
    
    try {

      Element query = ICEXmlUtil.getElementByTagName(resultSet, "QUERY", 0);
        if (query != null) {
          query.setAttribute("queryType", queryType);
        }
    } catch(Exception e) {}
  }

  public String getQueryType() {
    try {
      Element query = ICEXmlUtil.getElementByTagName(resultSet, "QUERY", 0);
      if (query == null) {
        return null;
      }
      // getAttribute returns an empty string when no query type was ever set.
      return query.getAttribute("queryType");
    } catch (Exception e) {
      return null;
    }
  }

  public ICEIndividualQueries getIndividualQueries() {
    ICEIndividualQueries individualQueries = null;
    // The section is serialized and parsed again into a new document, so the returned object does
    // not share nodes with this set; a parse failure yields null.
    Element individualQueriesNode = ICEXmlUtil.goToSection("INDIVIDUAL_QUERIES", resultSet.getDocumentElement());
    if(individualQueriesNode != null) {
      Document document = null;
      try {
        document = ICEXmlUtil.createXmlDocument(ICEXmlUtil.nodeToString(individualQueriesNode), false);
      } catch(Exception e) {}
        if(document != null) {
          individualQueries = new ICEIndividualQueries(document);
        }
    }
    return individualQueries;
  }

  public void setIndividualQueries(ICEIndividualQueries individualQueries) {
    if (individualQueries == null) {
      return;
    }
    Element root = resultSet.getDocumentElement();
    // The old section is located before the new one is built, so it can be swapped in place; if it
    // is missing, the new section is appended after the existing children. The modified flag is
    // not raised here.
    Element oldIndividualQueriesNode = ICEXmlUtil.goToSection("INDIVIDUAL_QUERIES", resultSet.getDocumentElement());
    Document individualQueriesDocument = individualQueries.toXml();
    if (individualQueriesDocument == null) {
      return;
    }
    Element newIndividualQueriesNode = individualQueriesDocument.getDocumentElement();
    if (newIndividualQueriesNode == null) {
      return;
    }

    if (oldIndividualQueriesNode == null) {
      root.appendChild(resultSet.importNode(newIndividualQueriesNode, true));
    } else {
      root.replaceChild(resultSet.importNode(newIndividualQueriesNode, true), oldIndividualQueriesNode);
    }
  }

  /**
   * Returns the live document, not a copy.
   */
  public org.w3c.dom.Document toXml(){
    return resultSet;
  }

  /**
   * Builds a result set from two lists of two records each, then runs update by list and by record
   * and lookups by identifier, printing the XML after each step.
   */
  public static void main(String[] args) {
    try {
      System.out.println("Test for ICEXmlResultSet");
      System.out.println("Creating a result set.");

      ICEXmlResultSet resultSet = new ICEXmlResultSet();
      System.out.println(resultSet.toString());

      ICEXmlList list1 = new ICEXmlList();
      ICEXmlList list2 = new ICEXmlList();

      ICEXmlRecord record1 = new ICEXmlRecord();
      ICEXmlRecord record2 = new ICEXmlRecord();
      ICEXmlRecord record3 = new ICEXmlRecord();
      ICEXmlRecord record4 = new ICEXmlRecord();

      list1.addRecord(record1);
      list1.addRecord(record2);

      list2.addRecord(record3);
      list2.addRecord(record4);

      resultSet.addList(list1);
      resultSet.addList(list2);
      System.out.println("Add lists and records to result set:");
      System.out.println(resultSet.toString());

      System.out.println("Get the second list and update the result set");
      ICEList list = resultSet.getList(2);

      resultSet.update(list);
      System.out.println(resultSet.toString());

      System.out.println("Get the second record of the first list, add URL field and update the result set");
      list = resultSet.getList(1);
      ICERecord record = list.getRecord(2);
      // The field is added to a detached copy and reaches the result set only through the update
      // call below.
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
    } catch (Exception e){
      e.printStackTrace();
    }
  }
}
