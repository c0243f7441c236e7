package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps two views of one set of entries: a map from ID to metadata, and a vector in position order
 * where the entry at vector index i has position i+1. put and delete rely on that mapping.
 */
public class ICEWorkroomItemRepositoryIndex{
    private Hashtable<String, ICEWorkroomItemMetaData> entries = null;
    private Vector<ICEWorkroomItemMetaData> entriesVector = null;
    private ICEWorkroomItemTypes resourceType = null;
    
    /**
     * Constructor for a new empty index.
     */
    public ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes resourceType){
        entries = new Hashtable<String, ICEWorkroomItemMetaData>();
	entriesVector = new Vector<ICEWorkroomItemMetaData>();
        this.resourceType=resourceType;
    }
    
    /**
     * Constructor for an index which contain meta data informations.
     * @param metaData an array that contains meta data informations
     */
    public ICEWorkroomItemRepositoryIndex(ICEWorkroomItemMetaData[] metaData, ICEWorkroomItemTypes resourceType){
        entries = new Hashtable<String, ICEWorkroomItemMetaData>();
        // A null array gives an empty index, as the one-argument constructor does.
        entriesVector = new Vector<ICEWorkroomItemMetaData>();

        if( metaData != null ){
            String identifier;

            for(int i=0; i<metaData.length; i++){
                identifier = metaData[i].getIdentifier();
                entries.put(identifier, metaData[i]);

                int position = metaData[i].getPosition();
                int index = 0;

                // keep the vector ordered by position
                while(index<entriesVector.size() && entriesVector.get(index).getPosition() <= position){
                    index++;
                }

                entriesVector.insertElementAt(metaData[i], index);
            }
            // Renumbers everything from one, so gaps or duplicate positions in the parsed data are
            // closed.
            updatePosition();
        }
        this.resourceType=resourceType;
    }
    
    /**
     * Queries the index and returns the name of the item which has the specified ID.
     * @param ssID the ID of an item
     * @return a <code>String</code> - the name of the item.
     */
    public synchronized String searchID(String ssID){
        if( ssID == null )
            return null;
        ICEWorkroomItemMetaData metaData = entries.get(ssID);
        if( metaData != null ){
            return metaData.getName();
        }
        return null;
    }
    
    /**
     * Sets an entry in the index.
     * @param itemID the item ID
     * @param itemMetaData the item meta data
     */
    public synchronized void put(String itemID, ICEWorkroomItemMetaData itemMetaData) {
        if( itemID == null || itemMetaData == null )
            return;

        try {
            // look for old values
            ICEWorkroomItemMetaData oldSavedMetaData = entries.get(itemID);

            // A replaced entry keeps its old slot and old location, so saving an item again
            // neither reorders the index nor moves its file.
            if( oldSavedMetaData != null ){
                // update the previous positions
                int position = oldSavedMetaData.getPosition();
                // Position is one-based, so slot position-1 holds it; an out-of-range position is
                // caught below, and the entry is then left unchanged.
                entriesVector.set(position-1, itemMetaData);
                itemMetaData.setPosition(position);
                itemMetaData.setLocation(oldSavedMetaData.getLocation());
            }else{
                // insert new ones
                entriesVector.add(itemMetaData);
                // A new entry goes at the end, and its position is the new vector size, for
                // example 3 when it becomes the third entry.
                itemMetaData.setPosition(entriesVector.size());
            }

            entries.put(itemID, itemMetaData);
        }catch(ArrayIndexOutOfBoundsException e) {
        }
    }
    
    /**
     * Returns the saved search meta data information, from a given ID.
     * @param itemID the ID of the saved search
     * @return a <code>ICEWorkroomItemMetaData</code> - the saved search meta data information
     */
    public synchronized ICEWorkroomItemMetaData get(String itemID){
        if (itemID == null)
            return null;

        return entries.get(itemID);
    }
    
    /**
     * Queries the index and returns the ID of the item that matches the given name.
     * @param itemName a name of an item
     * @return a <code>String</code> - the ID of the item that matches the given name.
     */
    public synchronized String search(String itemName){
        String resultSetID;
        ICEWorkroomItemMetaData itemMetaData;
        if(itemName == null)
            return null;
        // Hashtable enumeration order is unspecified, so if several entries share a name, any one
        // of them may be returned.
        Enumeration<String> keys = entries.keys();

        while( keys.hasMoreElements() ){
            resultSetID = keys.nextElement();
            itemMetaData = entries.get(resultSetID);
            if(itemName.equals(itemMetaData.getName())){
                return resultSetID;
            }
        }
        return null;
    }
    
    /**
     * Queries the index and returns the ID of the item that matches the given name and has the same resource type.
     * @param resourceType the resource type
     * @param itemName a name of an item
     * @return a <code>String</code> - the ID of the item that matches the given name.
     */
    public synchronized String search(ICEWorkroomItemTypes resourceType, String itemName){
        String resultSetID;
        ICEWorkroomItemMetaData itemMetaData;
        if(itemName == null)
            return null;
        Enumeration<String> keys = entries.keys();

        while( keys.hasMoreElements() ){
            resultSetID = keys.nextElement();
            itemMetaData = entries.get(resultSetID);
            // The type is compared by identity, which works for enum constants; a null type only
            // matches entries whose type is null.
            if(itemName.equals(itemMetaData.getName()) && itemMetaData.getResourceType()==resourceType ){
                return resultSetID;
            }
        }
        return null;
    }

    public synchronized boolean exists (String itemID){
        if( itemID == null )
            return false;
        return entries.get(itemID) != null;
    }
    
    /**
     * Removes an entry from the index.
     * @param itemID the ID of the entry
     */
    public synchronized void delete(String itemID){
        if(itemID == null)
            return;
        ICEWorkroomItemMetaData data = entries.get(itemID);
        if(data == null)
            return;

        // clean index position
        if(data.getPosition() > 0){
            entriesVector.removeElementAt(data.getPosition()-1);
            updatePosition(data.getPosition()-1);
        }

        entries.remove(itemID);
    }
    
    /**
     * Retrieves IDs of the entries contained in the index.
     * @return an array of <code>String</code> with entries
     */
    public synchronized String[] getIDs(){
        // Returns IDs in position order, unlike toXml, which follows the order of the map.
        Vector<String> ids = new Vector<String>();

        try{
            for(int i=0; i<entriesVector.size(); i++){
                ICEWorkroomItemMetaData ss = entriesVector.get(i);
                if(ss != null){
                    ids.add(ss.getIdentifier() );
                }
            }
        }catch(ArrayIndexOutOfBoundsException e){}

        return ids.toArray(new String[0]);
    }
    
    /**
     * Clears the index.
     */
    public synchronized void clear(){
        entriesVector.clear();
	entries.clear();
    }
    
    /**
     * Returns the size of the index.
     * @return an <code>integer</code> that represents the size of the index
     */
    public synchronized int size(){ return entries.size(); }
    
    /**
     * Generates an XML representation of the index using DOM elements.
     * @return a <code>Document</code> - the XML elements
     */
    public synchronized Document toXml() throws ParserConfigurationException{
        // The XML entries come out in Hashtable order, not position order; each entry carries its
        // own position through toElement.
        Enumeration<String> keys = entries.keys();
        String currentKey;
        ICEWorkroomItemMetaData metaData;
        Document doc = ICEXmlUtil.createXmlDocument();
        String tag = null;
        tag = ICEWorkroomItemFactory.getMetaDataRootTag(resourceType);
        // A type with no root tag cannot be written, so this fails with an exception instead of
        // producing a document without a root.
        if(tag == null)
            throw new ParserConfigurationException("Type not known");

        Element root = doc.createElement(tag);

        doc.appendChild(root);

        root.setAttribute("count", "" + entries.size());

        while(keys.hasMoreElements()){
            currentKey = keys.nextElement();
            metaData = entries.get(currentKey);
            Element itemElement = metaData.toElement(doc);
            root.appendChild(itemElement);
        }
        return doc;
    }
    
    /**
     * Checks for position consistency
     */
    private void updatePosition(){ updatePosition(0); }

    /**
     * Checks for position consistency
     */
    private void updatePosition(int beginWith){
        // Assigns positions i+1 so they stay one-based and match the vector index; null slots are
        // skipped but still take up a number.
        if(entriesVector != null && beginWith >= 0){
            for(int i=beginWith;i<entriesVector.size();i++){
                ICEWorkroomItemMetaData metaData = entriesVector.get(i);

                if(metaData != null)
                    metaData.setPosition(i+1);
            }
	}
    }    
}
