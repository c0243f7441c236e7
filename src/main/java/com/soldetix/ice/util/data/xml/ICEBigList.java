/*
 * Keeps an ordered list of XML records with a metadata vector beside it, plus string keys grouped
 * into named sections, and can write all of it out as a LIST document or read it back from one. A
 * list built from stored metadata starts unloaded, so each record accessor and the XML builder
 * first call loadList. loadList fetches the records and keys from the workroom repository by
 * identifier, under parentID when one is set, and only then marks the list loaded. addRecord,
 * insertRecord, removeRecord and replaceRecord change the record vector and the metadata vector at
 * the same position. Key names take the form section:name, and a name with no colon goes to the
 * DEDUPE section.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEInvalidRecordException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListMetadata;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;
import com.soldetix.ice.util.data.ICERecordMetadata;
import com.soldetix.ice.util.data.workroom.ICEFileRepository;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemRepository;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class contains an implementation of ice list whose records and keys are stored in a workroom repository.
 */

public class ICEBigList implements ICEList {

      /**
       * Initial capacity of the record vector, which then grows five slots at a time.
       */
      public static final int      MAX_NO_RECORDS     = 50;
      /**
       * The Z is a literal character, so the text names GMT time only when the formatter's zone is
       * set to GMT, as the repository-only constructor does.
       */
      public static final String   DATE_FORMAT        = "yyyy-MM-dd'T'HH:mm:ss'Z'";
      public static final TimeZone timeZoneGMT        = TimeZone.getTimeZone("GMT");
      /**
       * Per-instance formatter whose zone stays the JVM default unless a constructor changes it.
       */
      private SimpleDateFormat     sdf                = new SimpleDateFormat(DATE_FORMAT);
      /**
       * Shared by all instances; it turns each RECORD document read by the XML constructor into a
       * record.
       */
      private static ICEXmlRecordFactory xmlRecordFactory    = new ICEXmlRecordFactory();
      /**
       * addRecord, insertRecord, removeRecord and replaceRecord keep each entry at the same index
       * as its record in list. getHits counts this vector, so a list built from metadata reports
       * its hits before any record is loaded.
       */
      private Vector<ICERecordMetadata> recordMetadata = new Vector<ICERecordMetadata>();
      private ICEWorkroomItemRepository  repository     = null;
      /**
       * Index 0 holds record 1 for every method that takes a record index.
       */
      private Vector<ICERecord> list                   = new Vector(MAX_NO_RECORDS, 5);
      /**
       * Kept only when the XML constructor gets a null root; every other constructor path
       * overwrites it.
       */
      private String dateCreated          = sdf.format(new Date());
      private String identifier           = null;
      /**
       * -1 means no position, and getXmlDocument then omits the position attribute.
       */
      private int    position             = 0;
      /**
       * Maps a section name to a table of key name to entry; Hashtable order is not fixed, so
       * sections and keys come out in no set order.
       */
      private Hashtable<String, Hashtable<String,KeyEntry>> keys = new Hashtable<String, Hashtable<String,KeyEntry>>();
      /**
       * When set, loadList asks the repository for this list under that parent.
       */
      private String parentID = null;
      /**
       * False only for a list built from metadata; loadList sets it at the very end, so a failed
       * load is tried again on the next access.
       */
      private boolean loaded = false;
      /**
       * Set by updateHits and added to the hit number that addRecord assigns.
       */
      private int startHit=0;

     /**
      * Constructs an ice list of records and keys with the parameter data.
      *
      * @param uri          The repository that stores the list.
      * @param documentRoot The root element of the list document with the records and keys.
      *                     It can be null, in which case the list stays empty.
      * @param parentID     The identifier of the parent of this list.
      */
     ICEBigList(ICEWorkroomItemRepository uri, Element documentRoot, String parentID){
          // Content comes from the document rather than the repository, so the list counts as
          // loaded at once.
          this.repository = uri;
          this.loaded=true;
          this.parentID = parentID;
          // With a null root, the list stays empty and keeps its other field defaults.
          if(documentRoot==null){
              return;
          }

          // Each element child is either a RECORD, which becomes a record, or a section element
          // whose KEY children become keys.
          for(Node recordElement = documentRoot.getFirstChild(); recordElement != null; recordElement = recordElement.getNextSibling()){

              // Text, whitespace and comment nodes between elements are skipped.
              if (recordElement.getNodeType() != Node.ELEMENT_NODE)  { continue;}

              if("RECORD".equals(recordElement.getNodeName())){
                  // Each RECORD is deep-copied into a fresh document as its root, because the
                  // factory builds a record from a whole document.
                  Document recordDocument = ICEXmlUtil.createXmlDocument();
                  Node recordNode = recordDocument.importNode(recordElement, true);
                  recordDocument.appendChild(recordNode);
                  ICEXmlRecord record =null;
                  try{
                    // A record the factory rejects leaves record null and is dropped, so it adds
                    // neither a record nor metadata.
                    record = (ICEXmlRecord) xmlRecordFactory.createRecord(recordDocument);
                  }catch(ICEInvalidRecordException exception){};

                  if(record !=null ){
                      ICERecordMetadata rm = record.getMetadata();
                      this.recordMetadata.add(rm);
                      this.list.add(record);
                  }
              }
              else{
                  if(keys==null){
                      keys = new Hashtable<String, Hashtable<String,KeyEntry>>();
                  }
                  String sectionName = recordElement.getNodeName();
                  Hashtable<String,KeyEntry> sectionHashTable = keys.get(sectionName);

                  for(Node keyElement = recordElement.getFirstChild(); keyElement != null; keyElement = keyElement.getNextSibling()){
                      if (keyElement.getNodeType() != Node.ELEMENT_NODE)  { continue;}
                      if("KEY".equals(keyElement.getNodeName())){
                          // The section table is made only when the first KEY child turns up, so a
                          // section element with no KEY children adds no section.
                          if(sectionHashTable==null){
                              sectionHashTable = new Hashtable<String,KeyEntry>();
                              keys.put(sectionName, sectionHashTable);
                          }
                          // The class attribute gives the key name, the text gives the value and
                          // the time attribute is kept as the entry time. When a section repeats a
                          // class, the last one wins.
                          sectionHashTable.put(((Element)keyElement).getAttribute("class"), new KeyEntry(keyElement.getTextContent(), ((Element)keyElement).getAttribute("time")));
                      }
                  }
              }
          }

          // Root attributes are read after the children; the hits attribute written by
          // getXmlDocument is not read back.
          this.identifier = documentRoot.getAttribute("identifier");
          this.dateCreated = documentRoot.getAttribute("created");
          String positionString = documentRoot.getAttribute("position");
          // position="7" gives 7. A missing or non-numeric attribute leaves -1, since getAttribute
          // returns empty text for a missing attribute and parseInt rejects it.
          this.position = -1;
          try{
            this.position = Integer.parseInt(positionString);
          }catch(NumberFormatException exception){}
     }


     /**
      *  The ICEBigList constructor.
      *
      *  @param  uri            The repository that stores the list.
      */
     ICEBigList(ICEWorkroomItemRepository uri, String parentID){

        // A new empty list named after the repository's item ID, with no position.
        position = -1;

        this.repository = uri;
        this.identifier = uri.getItemID();
    
        this.loaded = true;

        this.parentID = parentID;

        // The formatter is switched to GMT before formatting, so the stored creation time is GMT
        // time, in line with the literal Z in DATE_FORMAT.
        sdf.setTimeZone(timeZoneGMT);
        this.dateCreated = sdf.format(Calendar.getInstance(timeZoneGMT).getTime());
    }

    /**
     * Builds an unloaded list from stored metadata: the creation date, identifier and record
     * metadata are known at once, while records and keys arrive on the first loadList.
     */
    ICEBigList(ICEWorkroomItemRepository uri, ICEListMetadata ilm, String parentID){
      this.position = -1;
      this.loaded = false;

      this.dateCreated = ilm.getCreated();
      this.identifier = ilm.getIdentifier();

      ICERecordMetadata[] rmd = ilm.getRecordMetadata();
      this.recordMetadata.addAll(Arrays.asList(rmd));

      this.parentID = parentID;
      this.repository = uri;
    }

    public void setDateCreated(String date){
        this.dateCreated = date;
    }

    public String getDateCreated(){
        return this.dateCreated;
    }

    /**
     * Counts metadata entries rather than records in memory and never loads; for a list built from
     * metadata it can be above getSize.
     */
    public int getHits(){
        return recordMetadata.size();
    }

    public void addRecord(ICERecord record){
        // Only XML records are accepted; any other record is ignored without error.
        if(!(record instanceof ICEXmlRecord)){
            return;
        }

        if(!loaded){
            try{
              // A failed load is ignored here, so the record joins whatever is already in memory.
              this.loadList();
            }catch(ListNotFoundException exception){}
        }

        if(this.getHits() >= MAX_NO_RECORDS){
        }
        
        // Numbers the record after the existing ones, offset by startHit: with startHit 0 and two
        // records, the new record gets hit 3.
        record.setHit(startHit+getHits()+1);
        this.list.add(record);
        ICERecordMetadata rm = record.getMetadata();
        this.recordMetadata.add(rm);
    }

    /**
     * index is 1-based and may be one past the last record, which appends.
     */
    public void insertRecord(ICERecord record, int index) throws ICEDataException{
        if(!(record instanceof ICEXmlRecord)){
            return;
        }

        // This check runs before any load, so a bad index fails without touching the repository.
        if(index < 1){
            throw new ICEDataException("No such record. Index must be greater than zero.");
        }

        if(!loaded){
            try{
              this.loadList();
            }catch(ListNotFoundException exception){}
        }
        
        // With two records, index 3 appends and index 4 throws.
        if(index > this.list.size()+1){
            throw new ICEDataException("No such record. Index out of bounds.");
        }

        if(this.getHits() >= MAX_NO_RECORDS){
        }

        // The record takes slot index-1 in both vectors and later ones shift up; unlike addRecord,
        // no hit number is set here.
        this.list.insertElementAt(record, index-1);
        ICERecordMetadata rm = record.getMetadata();
        this.recordMetadata.add((index-1), rm);
    }

    public ICERecord getFirstRecord() throws ICEDataException{
        if(!loaded){
            try{
              this.loadList();
            }catch(ListNotFoundException exception){throw new ICEDataException(exception.getMessage());}
        }
        // On an empty list Vector.firstElement throws NoSuchElementException rather than
        // ICEDataException.
        return this.list.firstElement();
    }

    /**
     * Counts records in memory without loading, so it can be 0 for an unloaded list whose getHits
     * is not.
     */
    public int getSize(){
        return this.list.size();
    }

    public ICERecord getRecord(int index) throws ICEDataException{
        if(index < 1){
            throw new ICEDataException("No such record. Index must be greater than zero.");
        }

        if(!loaded){
           try{
             this.loadList();
           }catch(ListNotFoundException exception){throw new ICEDataException(exception.getMessage());}
        }

        // Checked after the load, so the bound is the loaded size; index 1 maps to slot 0.
        if(index > this.list.size()){
            throw new ICEDataException("No such record. Index out of bounds.");
        }

        ICEXmlRecord oldRecord = (ICEXmlRecord)this.list.get(index - 1);
        if(oldRecord == null){
            throw new ICEDataException("Null record.");
        }
        return oldRecord;
    }

    public ICERecord getLastRecord()throws ICEDataException{
        if(!loaded){
           try{
             this.loadList();
           }catch(ListNotFoundException exception){throw new ICEDataException(exception.getMessage());}
        }
        // On an empty list Vector.lastElement throws NoSuchElementException.
        return list.lastElement();
    }

    public ICERecord removeRecord(int index) throws ICEDataException{

        // Unlike getRecord, the load comes before the index checks, so a failed load is reported
        // before a bad index.
        if(!loaded){
           try{
              this.loadList();
           }catch(ListNotFoundException exception){throw new ICEDataException(exception.getMessage());}
        }

        if(index < 1){
            throw new ICEDataException("No such record. Index must be greater than zero.");
        }

        if(this.list == null || this.list.size() == 0){
            throw new ICEDataException("No such list. Empty list.");
        }

        if(index > this.list.size()){
            throw new ICEDataException("No such record. Index out of bounds.");
        }

        if( index - 1 >= this.list.size()){
            throw new ICEDataException("List is corrupted: " + toString());
        }

        // The same slot goes from both vectors so later records keep their metadata: removing
        // record 3 of 5 leaves 4 records, and the old 4 and 5 become 3 and 4.
        ICERecord record = this.list.remove(index - 1);
        this.recordMetadata.remove((index - 1));
        if(record == null){
            throw new ICEDataException("List is corrupted: " + toString());
        }
        return record;
    }

    public void replaceRecord(int index, ICERecord newRecord) throws ICEDataException{

        // Only XML records are accepted; any other record is ignored without error.
        if(!(newRecord instanceof ICEXmlRecord)){
            return;
        }

        if(!loaded){
           try{
              this.loadList();
           }catch(ListNotFoundException exception){throw new ICEDataException(exception.getMessage());}
        }

        if(index < 1){
            throw new ICEDataException("No such record. Index must be greater than zero.");
        }

        if(index > this.list.size()){
            throw new ICEDataException("No such record. Index out of bounds.");
        }

        // Record and metadata are replaced at the same slot, and the metadata is taken fresh from
        // the new record.
        this.list.set( (index - 1) , newRecord);
        ICERecordMetadata rm = newRecord.getMetadata();
        this.recordMetadata.set((index - 1), rm);
    }

    public ICEList getSubList(int start, int count){

        // A failed load is ignored, so the sublist holds only what is in memory.
        if(!loaded){
           try{
             this.loadList();
           }catch(ListNotFoundException exception){}
        }

        // record indexes are 1-based, as in getRecord
        ICEList subList = new ICEBigListFactory(this.repository).createEmptyList();
        // Takes count records from 1-based position start; positions outside the list make
        // getRecord throw and are skipped. With 5 records, start 4 and count 3 give records 4 and
        // 5.
        for(int i = start; i < start+count; i++){
             try{
              // The sublist comes from ICEBigListFactory on the same repository, and each record
              // goes in through that list's addRecord.
              subList.addRecord(getRecord(i));
             }catch(ICEDataException exception){}
        }
        return subList;
    }

    public void addKey(String keyName, String keyValue){
        // Null names or values are ignored.
        if(keyValue ==null || keyName ==null ) return;

        if(keys==null){
            keys = new Hashtable<String,Hashtable<String,KeyEntry>>();
        }

        // The name is split at its first colon: DEDUPE:test gives section DEDUPE and key test,
        // plain test also goes to DEDUPE, and a:b:c gives section a and key b:c.
        String section = "DEDUPE";
        int endSection = keyName.indexOf(":");
        if(endSection!=-1){
           section = keyName.substring(0, endSection);
           keyName = keyName.substring(endSection+1);
        }

        Hashtable<String,KeyEntry> sectionHashTable = keys.get(section);
        if(sectionHashTable ==null){
            sectionHashTable = new Hashtable<String,KeyEntry>();
            keys.put(section, sectionHashTable);
        }
        // Adding an existing key replaces its value and stamps the current time in Date.toString
        // form.
        sectionHashTable.put(keyName, new KeyEntry(keyValue, new java.util.Date().toString()));
    }

    public void removeKey(String keyName){
        if(keyName ==null ) return;

        String section = "DEDUPE";
        int endSection = keyName.indexOf(":");
        if(endSection!=-1){
           section = keyName.substring(0, endSection);
           keyName = keyName.substring(endSection+1);
        }

        if(keys==null){
            return;
        }

        Hashtable<String,KeyEntry> sectionHashTable = keys.get(section);
        if(sectionHashTable !=null){
            sectionHashTable.remove(keyName);
        }

        // After the named section, the bare key name is removed from every section, so removing
        // DEDUPE:test also drops test from any other section.
        Enumeration<Hashtable<String,KeyEntry>> sections = keys.elements();
        if(sections!=null){
            while(sections.hasMoreElements()){
                sectionHashTable = sections.nextElement();
                if(sectionHashTable!=null){
                    sectionHashTable.remove(keyName);
                }
            }
        }
    }

    public void setKey(String keyName, String keyValue){
        if(keyValue ==null || keyName ==null ) return;

        // A key not found in its own section goes through addKey instead.
        if(getKey(keyName)==null){
            this.addKey(keyName, keyValue);
            return;
        }

        if(keys==null){
            keys = new Hashtable<String,Hashtable<String,KeyEntry>>();
        }

        String section = "DEDUPE";
        int endSection = keyName.indexOf(":");
        if(endSection!=-1){
           section = keyName.substring(0, endSection);
           keyName = keyName.substring(endSection+1);
        }

        Hashtable<String,KeyEntry> sectionHashTable = keys.get(section);
        if(sectionHashTable ==null){
            sectionHashTable = new Hashtable<String,KeyEntry>();
            keys.put(section, sectionHashTable);
        }
        sectionHashTable.put(keyName, new KeyEntry(keyValue, new java.util.Date().toString()));

        // Every section that already holds the bare key name then gets the new value too, so
        // setting DEDUPE:test to 2 also rewrites test in any other section that has it.
        Enumeration<Hashtable<String,KeyEntry>> sections = keys.elements();

        if(sections!=null){
            while(sections.hasMoreElements()){
                sectionHashTable = sections.nextElement();
                if(sectionHashTable!=null && sectionHashTable.get(keyName)!=null){
                    sectionHashTable.put(keyName, new KeyEntry(keyValue, new java.util.Date().toString()));
                }
            }
        }
    }

    public String getKey(String keyName){
        if(keyName ==null){
          return null;
        }

        // Same section:name split as addKey. The method returns null when there are no keys, no
        // such section or no such key.
        String section = "DEDUPE";
        int endSection = keyName.indexOf(":");
        if(endSection!=-1){
           section = keyName.substring(0, endSection);
           keyName = keyName.substring(endSection+1);
        }

        if(keys==null){
            return null;
        }

        Hashtable<String,KeyEntry> sectionHashTable = keys.get(section);
        if(sectionHashTable!=null){
          KeyEntry keyEntry = sectionHashTable.get(keyName);
          if(keyEntry!=null){
            return keyEntry.getKeyValue();
          }
          else
            return null;
        }
        else
          return null;
    }

    public String getIdentifier(){
      return this.identifier;
    }

    /**
      * This function tells the xml structure of the ice list.
      *
      * @return     A String representation of the list data
      */
    public String toString(){
        // Serializes the document from getXmlDocument, which loads the list first when needed.
        if(list == null) return null;
        return ICEXmlUtil.documentToString(getXmlDocument(), false);
    }

    public Document toXml(){
      return getXmlDocument();
    }

    /**
     * Builds a LIST root with identifier, created and hits attributes, then each record's root
     * element, then one element per non-empty key section; the XML constructor reads this layout
     * back.
     */
    public Document getXmlDocument(){
        if(!loaded){
           try{
             this.loadList();
           }catch(ListNotFoundException exception){}
        }
        //create empty XML document
        Document listXmlDocument = ICEXmlUtil.createXmlDocument();

        //create LIST element node
        Element root = listXmlDocument.createElement("LIST");

        //append root element node
        listXmlDocument.appendChild(root);

        //create attribute identifier
        Attr listID = listXmlDocument.createAttribute("identifier");

        //append attribute identifier to LIST element
        root.setAttributeNode(listID);

        // set the attribute's value
        root.setAttribute("identifier", this.identifier);

        //create attribute creation date
        Attr createdDate = listXmlDocument.createAttribute("created");

        //append attribute created date to LIST element
        root.setAttributeNode(createdDate);

        // set attribute's value
        root.setAttribute("created", this.dateCreated);


        //create attribute hits
        Attr hits = listXmlDocument.createAttribute("hits");

        //append attribute hits to LIST element
        root.setAttributeNode(hits);
        // hits is the number of records in memory (getSize), not the metadata count from getHits.
        root.setAttribute("hits", Integer.toString(getSize()));


        // The position attribute is written only when a real position is set.
        if( this.position !=-1){
          // create attribute position
          Attr position = listXmlDocument.createAttribute("position");
          // append position to LIST element
          root.setAttributeNode(position);
          root.setAttribute("position" , this.position+"");
        }

        ICERecord record;
        Document xmlRecordDocument;
        Element recordElement;
        Node nodeElement;
        
        for(int i=0; i<list.size(); i++){
            record = list.get(i);
            xmlRecordDocument = ((ICEXmlRecord)record).getXmlDocument();
            recordElement = xmlRecordDocument.getDocumentElement();
            // A DOM node can't be appended to another document, so each record's root is
            // deep-copied in with importNode.
            nodeElement =listXmlDocument.importNode(recordElement,true);
            root.appendChild(nodeElement);
        }


        if(keys != null && !keys.isEmpty()){

            String sectionName;
            Hashtable<String,KeyEntry> sectionHashtable;

            for(Enumeration<String> sections = keys.keys(); sections.hasMoreElements(); ){
              sectionName = sections.nextElement();
              sectionHashtable = keys.get(sectionName);
              // Empty sections, such as one emptied by removeKey, are left out.
              if(!sectionHashtable.isEmpty()){
                // The section name becomes the element name, and DOM createElement rejects text
                // that is not a valid XML name.
                Element sectionElement = listXmlDocument.createElement(sectionName);

                Enumeration<String> sectionKeyList = sectionHashtable.keys();

                while(sectionKeyList.hasMoreElements()){
                  String keyName = sectionKeyList.nextElement();
                  KeyEntry keyEntry = sectionHashtable.get(keyName);
                  String keyValue = keyEntry.getKeyValue();
                  String time = keyEntry.getTime();
                  // create KEY element node
                  Element keyElement = listXmlDocument.createElement("KEY");
                  Attr keyAttr = listXmlDocument.createAttribute("class");
                  // append key name to KEY element
                  keyElement.setAttributeNode(keyAttr);
                  // set the attribute's value
                  keyElement.setAttribute("class" , keyName);

                  keyAttr = listXmlDocument.createAttribute("time");
                  // append key time to KEY element
                  keyElement.setAttributeNode(keyAttr);
                  // set the attribute's value
                  keyElement.setAttribute("time" , time);

                  // create key text value
                  if(keyValue!=null && keyValue.length()>0){
                    // A value with no text leaves the KEY element empty, and the XML constructor
                    // reads that back as an empty string.
                    Text keyText = listXmlDocument.createTextNode(keyValue);
                    // append key text value to KEY
                    keyElement.appendChild(keyText);
                  }
                  // append KEY element to section element
                  sectionElement.appendChild(keyElement);
                }
                root.appendChild(sectionElement);
              }
            }
        }

        return listXmlDocument;
    }

    /**
     * Renumbers records from startHit upward: with startHit 1 and three records they get hits 1, 2
     * and 3.
     */
    public void updateHits(int startHit){
        if(!loaded){
           try{
             this.loadList();
           }catch(ListNotFoundException exception){}
        }
        //recompute the hits
        this.startHit = startHit;
        ICERecord record = null;
        for(int i=0; i < this.list.size(); i++){
            try{
              record = getRecord(i+1);
              record.setHit(startHit+i);
              // Writing the record back through replaceRecord also refreshes its metadata entry
              // from the record.
              replaceRecord(i+1,record);
            }catch(ICEDataException exception){}
        }
    }

    public ICERecordMetadata[] getRecordMetadata(){
        // The array is new, but it holds the same metadata objects as the list.
        return recordMetadata.toArray(new ICERecordMetadata[recordMetadata.size()]);
    }

    /**
     * Fetches this list from the repository by identifier, under parentID when one is set. A null
     * result throws ListNotFoundException and leaves loaded false.
     */
    public void loadList() throws ListNotFoundException{
        ICEList iceList;
        if(parentID==null){
            iceList = this.repository.loadList(this.identifier);
        }
        else{
            iceList = this.repository.loadList(parentID, this.identifier);
        }

        if(iceList==null){
            throw new ListNotFoundException("List "+identifier+" not found.");
        }

        // Records are copied by position: a record already at a position is overwritten and
        // further ones are appended. A record the fetched list can't return is skipped, and
        // recordMetadata is not changed here.
        for(int i=0; i<iceList.getHits(); i++){
            try{
               if(i>=list.size()){
                   this.list.add(iceList.getRecord(i+1));
               }
               else{
                 this.list.set(i,iceList.getRecord(i+1));
               }
            }catch(ICEDataException de){};
        }

        // Fetched keys are merged into the current ones: existing sections are reused, same-named
        // keys are replaced and the rest are kept.
        HashMap<String, String[]> listKeys = iceList.getKeys();
        if(listKeys!=null){
            if(keys==null){
              keys = new Hashtable<String,Hashtable<String,KeyEntry>>();
            }

            Iterator<String> keysIterator = listKeys.keySet().iterator();
            while(keysIterator.hasNext()){
                String nextSection = keysIterator.next();
                Hashtable<String,KeyEntry> sectionHash = keys.get(nextSection);
                if(sectionHash==null){
                  sectionHash = new Hashtable<String,KeyEntry>();
                  keys.put(nextSection, sectionHash);
                }
                String[] keyArray = listKeys.get(nextSection);
                for(int i=0; i<keyArray.length; i++){
                    // Each entry is expected in the "name:value" form produced by getKeys. The
                    // entry is split at the first colon, so "isbn:12:34" gives the name "isbn"
                    // and the value "12:34". A value with no text gives an empty
                    // string. The key time is reset to the moment of loading.
                    String entry = keyArray[i];
                    int colon = entry.indexOf(":");
                    String keyName = colon==-1 ? entry : entry.substring(0, colon);
                    String keyValue = colon==-1 ? "" : entry.substring(colon+1);
                    KeyEntry ke = new KeyEntry(keyValue, new java.util.Date().toString());
                    sectionHash.put(keyName, ke);
                }
            }
        }
        loaded=true;
    }

    /**
     * Flattens the keys into a map from section to name:value strings, the form loadList splits;
     * entry times are not included. With no keys it returns null rather than an empty map, and
     * empty sections are left out. Example: DEDUPE holding test with value 2 gives DEDUPE mapped
     * to [test:2].
     */
    public HashMap<String, String[]> getKeys(){
        if(keys==null || keys.isEmpty()){
            return null;
        }

        HashMap<String, String[]> copiedKeys = new HashMap<String, String[]>();
        String section, keyName, keyValue;
        Hashtable<String,KeyEntry> sectionHashTable;
        int i;
        int size;

        Iterator<String> sectionIterator = keys.keySet().iterator();
        while(sectionIterator.hasNext()){
            section=sectionIterator.next();
            sectionHashTable = keys.get(section);
            if(sectionHashTable!=null && !sectionHashTable.isEmpty()){
                size = sectionHashTable.size();
                String[] keyNamesAndValues = new String[size];
                i=0;
                Iterator<String> keyNamesIterator = sectionHashTable.keySet().iterator();
                while(keyNamesIterator.hasNext()){
                    keyName=keyNamesIterator.next();
                    keyValue = sectionHashTable.get(keyName).getKeyValue();
                    if(i<size)
                        keyNamesAndValues[i]=keyName+":"+keyValue;
                    i++;
                }
                copiedKeys.put(section, keyNamesAndValues);
            }
        }
        return copiedKeys;
    }



  /**
   * Builds a small list in memory and prints it: two records added, a third inserted at position 3
   * (the end), DEDUPE:test set and then changed, a key with an empty name set through DEDUPE:, and
   * hits renumbered from 1.
   */
  public static void main(String[] args){
     ICERecordFactory recordFactory = new ICEXmlRecordFactory();
     ICEBigList list = new ICEBigList(new ICEFileRepository(),(String)null);
     ICERecord record = recordFactory.createEmptyRecord();
     record.addField("one", "one");
     list.addRecord(record);
     System.out.println("AICI");
     record = recordFactory.createEmptyRecord();
     record.addField("three","three");
     list.addRecord(record);
     record = recordFactory.createEmptyRecord();
     record.addField("two", "two");

     try{
      list.insertRecord(record, 3);
      list.setKey("DEDUPE:test", "1");
      list.setKey("DEDUPE:test", "2");  // change the value of key
      list.setKey("DEDUPE:", "3");
      System.out.println("getKey:"+list.getKey("DEDUPE:test"));
      System.out.println("getKey:"+list.getKey("DEDUPE:"));
      list.updateHits(1);
      System.out.println(list);
     }catch(Exception exception){exception.printStackTrace();}
  }

  /**
   * A key's value plus the time it was set, both as text: Date.toString when set in code, or the
   * time attribute when read from XML.
   */
  static class KeyEntry{
    private String keyValue = null;
    private String time     = null;
    public KeyEntry(String keyValue, String time){
      this.keyValue = keyValue;
      this.time     = time;
    }
    public String getKeyValue(){return this.keyValue;}
    public String getTime(){return this.time;}
  }
}
