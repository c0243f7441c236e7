package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEInvalidListException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICEListMetadata;
import com.soldetix.ice.util.data.ICEResultSetFactory;
import com.soldetix.ice.util.data.ICESavedSearch;
import com.soldetix.ice.util.data.xml.ICEBigResultSetFactory;
import com.soldetix.ice.util.data.xml.ICEXmlListFactory;
import com.soldetix.ice.util.data.xml.ICEXmlSavedSearch;
import com.soldetix.ice.util.data.xml.ListNotFoundException;
import com.soldetix.ice.util.data.xml.ResultSetNotFoundException;
import com.soldetix.ice.util.log.ICELog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * This implementation of ICEWorkroomItemRepository class use filesystem as storage structure.
 */

public class ICEFileRepository extends ICEWorkroomItemRepository {

    private Hashtable<String, String> properties = null;

    /**
     * The parameter <code>location</code> specifies location of the personal directory.
     * Value of type: String
     */
    private String location = null;
    
    /**
     * The parameter <code>personalID</code>  specifies the personal ID of the user for storing.
     * Value of type: String
     */
    private String personalID = null;
    
    private boolean initialized = false;

    private static ICEListFactory listFactory = new ICEXmlListFactory();
    private ICEResultSetFactory resultSetFactory;

    private static final String SUBDIR_PREFIX = "rs";
    
    /**
     * The parameter <code>workroomLevels</code>  specifies the number of subcolections for the result sets.
     * Value of type: String
     */
    private int workroomLevels = 0;

    /**
     * The parameter <code>workroomCleanupTimeout</code>  specifies the length of timeout for waiting for the cleanup to finish.
     * Any operation after this moment may fail as it may use result sets or other workroom items that are just being deleted.
     * Value of type: String
     */
    private long workroomCleanupTimeout = 0;

    /**
     * Round-robin cursor used by getNextLocation; it always stays in 0..workroomLevels-1.
     */
    AtomicInteger nextLocation = new AtomicInteger(0);

    /**
     * Types handled by listAll and cleanUp; lists are not among them, so list files are never
     * cleaned up.
     */
    static final ICEWorkroomItemTypes[] resourceTypes = new ICEWorkroomItemTypes[] {ICEWorkroomItemTypes.RESULT_SET_TYPE, ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, ICEWorkroomItemTypes.VOCABULARY_TYPE};

    public ICEFileRepository(){
        properties = new Hashtable<String, String>();
        resultSetFactory = new ICEBigResultSetFactory(this);
    }

    public void setProperty(String propertyName, String propertyValue) {
        // Null names or values are ignored and not stored.
        if(propertyName == null || propertyValue == null) return; 
        if ("location".equals(propertyName)) this.location = propertyValue;
        if ("personalID".equals(propertyName)) this.personalID = propertyValue;
        if ("workroomLevels".equals(propertyName)) {
            try {
                workroomLevels = Integer.parseInt(propertyValue);
                // Negative levels are treated as 0, meaning no subcollections.
                if (workroomLevels < 0) workroomLevels = 0;
            } catch (NumberFormatException nfe) {
                try {
                    workroomLevels = Integer.parseInt(ICECore.WORKROOM_LEVELS);
                    if (workroomLevels < 0) workroomLevels = 0;
                } catch (NumberFormatException nfe2) {
                    // Fallback used when both the given value and the core default fail to parse.
                    workroomLevels = Integer.parseInt("10");
                }
            }
        }
        if ("workroomCleanupTimeout".equals(propertyName)) {
            try {
                workroomCleanupTimeout = Long.parseLong(propertyValue);
            } catch (NumberFormatException nfe) {
                try {
                    workroomCleanupTimeout = Long.parseLong(ICECore.WORKROOM_CLEANUP_TIMEOUT);
                } catch (NumberFormatException nfe2) {
                    // Fallback timeout used when neither the given value nor the core default
                    // parses.
                    workroomCleanupTimeout = Long.parseLong("10000");
                }
            }
        }
        this.properties.put(propertyName, propertyValue);
    }
    //**********************************************************************************************************************************************/
    //object management events


    /**
     * Delete a workroom item: related object from disk and index entry.
     *
     * @param resourceType type of the object to be deleted
     * @param itemName identifier identifying the object to be deleted
     * @exception ICEDataException identifier could not be found
     * @exception IOException file could not be found
     */
    public void delete( ICEWorkroomItemTypes resourceType, String itemName) throws ICEDataException, IOException {

        if (!initialized) {
            init();
        }

        // Null arguments are a silent no-op, but only after init has run.
        if (resourceType == null || itemName == null) return;

        ICEWorkroomItemRepositoryIndex index = getIndex(resourceType);

        if (index == null) {
                throw new IOException("Item: " + itemName + " cannot be found. There is no index attached to the file repository for resourceType: " + resourceType + ".");
        }

        String itemID = index.search(itemName);

        if (itemID != null) {
            ICEWorkroomItemMetaData rsMD = index.get(itemID);
            // The index entry is removed before the files; if the deletion then fails, the
            // orphaned files remain for cleanUp to find.
            index.delete(itemID);
            File itemFile = null;
            // RESULT SET
            if ( resourceType == ICEWorkroomItemTypes.RESULT_SET_TYPE) {
                String location = rsMD.getLocation();

                // Result sets are resolved through the subcollection stored in their metadata, for
                // example root/rs02/ID.
                itemFile = new File(makeLocation(getLocation(resourceType), location, itemID));
            // OTHER TYPES
            } else {
                itemFile = fileItem(resourceType, itemID);
            }

            if (!deleteDir(itemFile)) {
                throw new IOException("Cannot delete Item.");
            }
        }
    }

    /**
     * Delete a list.
     * @param listID the list identifier
     * @exception ListNotFoundException list identifier could not be found
     */
    public void deleteList( String listID) throws ListNotFoundException {

        if (!initialized) {
            try {
                init();
            } catch (IOException ex) {
                throw new ListNotFoundException(ex.getMessage());
            }
        }

        if (listID == null) return;

        ICEWorkroomItemRepositoryIndex index = getIndex(ICEWorkroomItemTypes.LIST_TYPE);

        if (index == null) {

            throw new ListNotFoundException("Item: " + listID + " cannot be found. There is no index attached to the file repository for resourceType: " + ICEWorkroomItemTypes.LIST_TYPE + ".");
        }


        // listID is already known to be non-null here. Deletion is handed to the cleaner, so no
        // failure is reported.
        if (listID != null) {
            index.delete(listID);
            File itemFile = new File(getLocation(ICEWorkroomItemTypes.LIST_TYPE), listID);
            deleteDir(itemFile);
        }
    }

    /**
     * Delete a list.
     * @param parentID the identifier of the parent object
     * @param listID the list identifier
     * @exception ListNotFoundException list identifier could not be found
     */
    public void deleteList( String parentID, String listID) throws ListNotFoundException {

        if (!initialized) {
            try {
                init();
            } catch (IOException ex) {
                throw new ListNotFoundException(ex.getMessage());
            }
        }

        if (listID == null) return;
        if (parentID == null) return;

        ICEWorkroomItemRepositoryIndex index = getIndex(ICEWorkroomItemTypes.RESULT_SET_TYPE);

        if (index == null) {
            throw new ListNotFoundException("Item: " + parentID + " cannot be found. There is no index attached to the file repository for resourceType: " + ICEWorkroomItemTypes.RESULT_SET_TYPE + ".");
        }

        // A list attached to a result set lives inside that result set's directory, so the parent
        // must be indexed to locate it.
        if (!index.exists(parentID)) throw new ListNotFoundException("Item: " + parentID + " cannot be found in index.");

        ICEWorkroomItemMetaData md = index.get(parentID);
        File itemFile = new File(makeLocation(getLocation(ICEWorkroomItemTypes.RESULT_SET_TYPE),md.getLocation(), parentID, listID));
        deleteDir(itemFile);

    }

    //*********************************************************************************************************************************************/
    //events for obtaining workroom items


    /**
     * Load a workroom item.
     * Return an item related to itemName identifier.
     * If the identifier is not found, then an IOException will be thrown.
     *
     * @param itemName the item identifier
     * @return an object in ICEWorkroomItem type
     * @exception ICEDataException item identifier could not be found
     * @exception IOException file related to the identifier could not be loaded
     */
    public ICEWorkroomItem load(ICEWorkroomItemTypes resourceType, String itemName) throws IOException, ICEDataException {

        if (!initialized)  init();

        ICEWorkroomItemRepositoryIndex index = getIndex(resourceType);

        if (index == null) {
            throw new IOException("Workroom item: " + itemName + " cannot be found. There is no index attached to the file repository.");
        }

        String itemID = index.search(itemName);

        if (itemID == null) throw new IOException("Workroom item " + itemName + " was not found.");

        ICEWorkroomItem item = loadFromDisk(resourceType, itemID);

        if (item != null) {
            return item;
        } else {
            throw new IOException("Workroom item identified by " + itemID + " was not found.");
        }
    }

    /**
     * Load a list.
     * Return the list related to listID.
     * If the identifier is not found, then a ListNotFoundException will be thrown.
     *
     * @param listID the list identifier
     * @exception ListNotFoundException the list identifier could not be found
     */
    public ICEList loadList( String listID) throws ListNotFoundException {

        if (!initialized) {
            try {
                init();
            } catch (IOException ex) {
                throw new ListNotFoundException(ex.getMessage());
            }
        }

        ICEWorkroomItemRepositoryIndex index = getIndex(ICEWorkroomItemTypes.LIST_TYPE);

        if (index == null) {
            throw new ListNotFoundException("Workroom item: " + listID + " cannot be found. There is no index attached to the file repository.");
        }

        // A null identifier returns null, but only after the index presence check, which may throw
        // first.
        if (listID == null) return null;

        File listFile = new File(getLocation(ICEWorkroomItemTypes.LIST_TYPE), listID);

        if (!listFile.exists()) {
            throw new ListNotFoundException("Item: " + listID + " cannot be found.");
        }

        String item = null;
        try {
            item = loadFromDisk(listFile);
        } catch (IOException ex) {
            throw new ListNotFoundException(ex.getMessage());
        }

        if (item != null) {
            try {
                return listFactory.createList(item);
            } catch (ICEInvalidListException ex) {
                throw new ListNotFoundException(ex.getMessage());
            }
        } else {
            throw new ListNotFoundException("Item: " + listID + " cannot be found.");
        }


    }
    /**
     * Load a list.
     * Return the list related to listID.
     * If the identifier is not found, then a ListNotFoundException will be thrown.
     *
     * @param parentID identifier of the parent object
     * @param listID the list identifier
     * @exception ListNotFoundException the list identifier could not be found
     */
    public ICEList loadList( String parentID, String listID) throws ListNotFoundException {

        if (!initialized) {
            try {
                init();
            } catch (IOException ex) {
                throw new ListNotFoundException(ex.getMessage());
            }
        }

        ICEWorkroomItemRepositoryIndex index = getIndex(ICEWorkroomItemTypes.RESULT_SET_TYPE);

        if (index == null) {
            throw new ListNotFoundException("Workroom item: " + parentID + " cannot be found. There is no index attached to the file repository.");
        }

        // A null or empty listID returns null without checking the parent.
        if (listID == null || listID.length() == 0) return null;

        if (!index.exists(parentID)) throw new ListNotFoundException("Workroom item: " + parentID + " cannot be found in index. The list: " + listID + " cannot be loaded.");

        ICEWorkroomItemMetaData rsMD = index.get(parentID);

        File listFile = new File(makeLocation(getLocation(ICEWorkroomItemTypes.RESULT_SET_TYPE), rsMD.getLocation(),parentID, listID));

        if (!listFile.exists()) {
            throw new ListNotFoundException("List identified by: " + listID + " cannot be found.");
        }

        String item = null;

        try {
            item = loadFromDisk(listFile);
        } catch (IOException ex) {
            throw new ListNotFoundException(ex.getMessage());
        }

        if (item != null) {
            try {

                return listFactory.createList(item);

            } catch (ICEInvalidListException ex) {
                throw new ListNotFoundException(ex.getMessage());
            }
        } else {
            throw new ListNotFoundException("Item: " + listID + " cannot be found.");
        }


    }

    //*********************************************************************************************************************************************/
    //saving events


    /**
     * Save a workroom item.
     * This operation overwrite any object with the same name.
     *
     * @param itemName identifier assigned to the object to be saved
     * @param workroomItem object type to be saved
     * @exception IOException object can not be saved
     */
    public void save(String itemName, ICEWorkroomItem workroomItem) throws IOException {

        if (!initialized)  init();
        if (workroomItem == null) return;
        if (itemName == null) throw new IOException("Workroom Item name cannot be null");


        ICEWorkroomItemTypes resourceType = workroomItem.getMetaData().getResourceType();

        ICEWorkroomItemRepositoryIndex index = getIndex(resourceType);
        if (index == null) {
            throw new IOException("Workroom Item: " + itemName + " cannot be saved - " + " there is no index attached to the file repository.");
        }

        try {
            // The search, write, index update and removal of the replaced item run under the index
            // lock so concurrent saves of the same name cannot interleave.
            synchronized (index) {
                String existentItemID = index.search(itemName);
                // When no item has this name the existing ID is null and the existing metadata is
                // expected to be null too.
                ICEWorkroomItemMetaData existentMetadata = index.get(existentItemID);
                ICEWorkroomItemMetaData itemMetaData = workroomItem.getMetaData();
                String newItemID = itemMetaData.getIdentifier();

                File itemFile;
                if (resourceType ==  ICEWorkroomItemTypes.RESULT_SET_TYPE) {

                    String location = null;
                    // Re-saving under an existing name keeps the previous subcollection, so a
                    // replacement lands next to the item it replaces.
                    if (existentMetadata != null) {
                        location = existentMetadata.getLocation();
                    }

                    if (location == null) {
                        //we must get a new location
                        location = getNextLocation();
                    }

                    itemMetaData.setLocation(location);
                    itemFile = new File(makeLocation(getLocation(resourceType), location, newItemID));
                    // The result set directory must exist before its index.xml can be opened for
                    // writing.
                    itemFile.mkdirs();
                    itemFile = new File(makeLocation(getLocation(resourceType), location, newItemID, "index.xml"));
                } else {
                    itemFile = fileItem(resourceType, newItemID);
                }

                FileOutputStream output = new FileOutputStream(itemFile);
                workroomItem.serialize(output);
                output.flush();
                output.close();


                // The new entry is added before the old one is removed, so the name is never
                // absent from the index during a rename.
                index.put(newItemID, itemMetaData);

                // A save that changes the identifier removes the old item synchronously and
                // ignores any failure, leaving cleanUp to remove leftovers.
                if (!newItemID.equals(existentItemID) && existentItemID != null) {
                    index.delete(existentItemID);
                    File existentFile;
                    if (resourceType ==  ICEWorkroomItemTypes.RESULT_SET_TYPE) {

                        existentFile = new File(makeLocation(getLocation(resourceType), existentMetadata.getLocation(), existentItemID));
                    } else {
                        existentFile = new File(makeLocation(getLocation(resourceType), existentItemID));
                    }
                    try {
                        deleteDir(existentFile, true);
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }

    }

    /**
     * Save a list.
     * This operation overwrite any object with the same name.
     * @param list the list be saved
     * @exception ListNotFoundException the list can not be saved
     */
    public void saveList( ICEList list) throws ListNotFoundException {

        if (!initialized) {
            try {
                init();
            } catch (IOException ex) {
                throw new ListNotFoundException(ex.getMessage());
            }
        }
        if (list == null) return;
        String listID = list.getIdentifier();
        ICEWorkroomItemTypes resourceType = ICEWorkroomItemTypes.LIST_TYPE;

        ICEWorkroomItemRepositoryIndex index = getIndex(resourceType);
        if (index == null) {
            throw new ListNotFoundException("Workroom Item: " + listID + " cannot be saved - " + " there is no index attached to the file repository.");
        }

        try {
            synchronized (index) {
                FileOutputStream output = new FileOutputStream(fileItem(resourceType, listID));
                ICEXmlUtil.serialize(list.toXml(), output);
                output.flush();
                output.close();

                ICEListMetadata itemMetaData = new ICEListMetadata();
                // Lists are indexed with empty metadata, keyed only by their identifier.
                index.put(listID, itemMetaData);
            }
        } catch (Exception e) {
            throw new ListNotFoundException(e.getMessage());
        }
    }

    /**
     * Save a list.
     * This operation overwrite any object with the same name.
     * @param list the list to be saved
     * @param parentID the identifier of the object to which the list is attached to.
     * @exception ListNotFoundException the list can not be saved
     */
    public void saveList( String parentID, ICEList list) throws ListNotFoundException {

        if (!initialized) {
            try {
                init();
            } catch (IOException ex) {
                throw new ListNotFoundException(ex.getMessage());
            }
        }
        if (list == null) return;
        String listID = list.getIdentifier();

        if (parentID == null || parentID.length() == 0) {
            throw new ListNotFoundException("Workroom Item: " + listID + " cannot be saved - " + " the parent is null.");
        }

        ICEWorkroomItemTypes resourceType = ICEWorkroomItemTypes.RESULT_SET_TYPE;

        ICEWorkroomItemRepositoryIndex index = getIndex(resourceType);
        if (index == null) {
            throw new ListNotFoundException("Workroom Item: " + listID + " cannot be saved - " + " the parent (" + parentID + ") cannot be found in index.");
        }

        try {
            synchronized (index) {

                // The parent result set must already be indexed; its directory is where the list
                // file is written. Attached lists get no index entry of their own.
                if (index.get(parentID) == null) {
                    throw new IOException("Workroom Item: " + listID + " cannot be saved - " + " the parent (" + parentID + ") cannot be found in index.");
                }

                ICEWorkroomItemMetaData md = index.get(parentID);
                FileOutputStream output = new FileOutputStream(makeLocation(getLocation(resourceType), md.getLocation(), parentID, listID));
                ICEXmlUtil.serialize(list.toXml(), output);
                output.flush();
                output.close();
            }
        } catch (Exception e) {
            throw new ListNotFoundException(e.getMessage());
        }
    }
    //**********************************************************************************************************************************************/
    //list events

    /**
     * List all Result Set workroom items.
     * If there is no result set, return an empty list.
     *
     * @param visible if true then visible items will be listed, otherwise hidden ones
     * @param temporary if true then temporary items will be listed, otherwise permanent ones
     * @return list of objects with specified type
     */
    public ICEResultSetMetaData[] list( boolean visible, boolean temporary) {

        ICEWorkroomItemMetaData[] metaData = list(ICEWorkroomItemTypes.RESULT_SET_TYPE, visible, temporary);
        ICEResultSetMetaData[] resultSetMetaData = new ICEResultSetMetaData[metaData.length];
        for (int i = 0; i < resultSetMetaData.length; i++) {
            resultSetMetaData[i] = (ICEResultSetMetaData)metaData[i];
        }
        return resultSetMetaData;
    }

    /**
     * List all workroom items of the repository.
     * If there are no objects, return an empty list.
     *
     * @param visible if true then visible items will be listed, otherwise hidden ones
     * @param temporary if true then temporary items will be listed, otherwise permanent ones
     * @return list of objects with specified type
     */
    public ICEWorkroomItemMetaData[] listAll(boolean visible, boolean temporary) {

        Vector<ICEWorkroomItemMetaData> toReturn = new Vector<ICEWorkroomItemMetaData>();

        for (int i = 0; i < resourceTypes.length; i++) {
            ICEWorkroomItemMetaData[] metaDatas = list(resourceTypes[i], visible, temporary);
            if (metaDatas!= null) {
                toReturn.addAll(Arrays.asList(metaDatas));
            }
        }

        ICEWorkroomItemMetaData[] meta = new ICEWorkroomItemMetaData[toReturn.size()];

        return toReturn.toArray(meta);
    }

    /**
     * List all workroom items with specified type.
     * If there is no object of the <code>resourceType</code> type return an empty list.
     *
     * @param visible if true then visible items will be listed, otherwise hidden ones
     * @param temporary if true then temporary items will be listed, otherwise permanent ones
     * @return list of objects with specified type
     */
    public ICEWorkroomItemMetaData[] list(ICEWorkroomItemTypes resourceType, boolean visible, boolean temporary) {

        try {
            if (!initialized) init();
        } catch (IOException ex) {
            return new ICEWorkroomItemMetaData[0];
        }

        ICEWorkroomItemRepositoryIndex index = getIndex(resourceType);

        // check whether the item directory is available as place for storing
        File items = new File(getLocation(resourceType));

        // Returns an empty array when the type's directory is missing or it has no index.
        if ((items.isDirectory() && (index != null))) {

            int n = 0;

            Vector<ICEWorkroomItemMetaData> metaVector = new Vector<ICEWorkroomItemMetaData>();

            synchronized (index) {
                String [] identifiers = index.getIDs();
                for (int i = 0; i < identifiers.length; i++) {
                    try {
                        ICEWorkroomItemMetaData metaData = index.get(identifiers[i]);
                        // XOR keeps only items whose flags match both arguments exactly, for
                        // example visible=true, temporary=false selects visible permanent items
                        // only.
                        if (metaData != null && !(metaData.isVisible() ^ visible) && !(metaData.isTemporary() ^ temporary ) )   {
                            metaVector.add(metaData);
                            n++;
                        }
                    } catch (Exception ex) {}
                }
            }

            return metaVector.toArray(new ICEWorkroomItemMetaData[n]);

        }
        return new ICEWorkroomItemMetaData[0];
    }

    //**********************************************************************************************************************************************/
    // check if an object exists


    /**
     * Return true if the item identified by <code>itemName</code> exists inside the repository.
     * The name must be unique in repository.
     */
    public boolean exists(ICEWorkroomItemTypes resourceType, String itemName) {

        try {
            if (!initialized) init();
        } catch (IOException ex) {
            return false;
        }

        ICEWorkroomItemRepositoryIndex index = getIndex(resourceType);
        if (index== null) return false;

        String resultSetID = index.search(itemName);
        return (resultSetID != null);
    }

    //**********************************************************************************************************************************************/
    // initialization



    public void init() throws IOException {

        // Both location and personalID must have been set through setProperty; the repository
        // lives in location/personalID.
        if (this.location != null && this.personalID != null) {

            File dir = new File(location, personalID);
            locationBase = dir.toString();

            // Waits up to workroomCleanupTimeout for a pending cleanup of this directory, such as
            // one started by deleteTemporaryLocation, then continues anyway, only logging.
            boolean safeToContinue = ICEWorkroom.cleaner.isCleanupFinalizedWithWait(dir, workroomCleanupTimeout);
            if (!safeToContinue) {
                log(ICELog.ERROR, "The file repository for the location [" + dir.getAbsolutePath() + "] may not work correctly as it is still being cleanup. Raise the workroom timeout or else the first operations needing result set may fail. Ignore this error if system is shutting down.");
            }

            boolean error = false;

            //create main directory
            dir.mkdirs();

            //create directories for the resultset subcollections
            for (int i=0; i<workroomLevels; i++) {
                // Names must match getNextLocation exactly (prefix plus two-digit padding for
                // 0..9), otherwise saved result sets would land in directories that cleanUp does
                // not scan.
                String subdir = Integer.toString(i);
                if (i < 10) {
                    subdir = "0" + subdir;
                }
                File f = new File(dir, SUBDIR_PREFIX + subdir);
                f.mkdirs();
            }

            // open result set index
            if( dir.exists() && dir.isDirectory()) {
                // get the root dir.
                try {
                   // A missing or unparsable index file yields an empty index rather than failing
                   // initialization.
                   Document xmlDocument = ICEXmlUtil.createXmlDocument(fileIndex(ICEWorkroomItemTypes.RESULT_SET_TYPE), false);
                   ICEResultSetMetaData meta = new ICEResultSetMetaData();
                   indexHash.put(ICEWorkroomItemTypes.RESULT_SET_TYPE, new ICEWorkroomItemRepositoryIndex( meta.parse(xmlDocument), ICEWorkroomItemTypes.RESULT_SET_TYPE));
                } catch (java.io.IOException ex) {
                    indexHash.put(ICEWorkroomItemTypes.RESULT_SET_TYPE, new ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes.RESULT_SET_TYPE));
                } catch (org.xml.sax.SAXException ex) {
                    indexHash.put(ICEWorkroomItemTypes.RESULT_SET_TYPE, new ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes.RESULT_SET_TYPE));
                }

                try {
                   Document xmlDocument = ICEXmlUtil.createXmlDocument(fileIndex(ICEWorkroomItemTypes.LIST_TYPE), false);
                   ICEListMetadata meta = new ICEListMetadata();
                   indexHash.put(ICEWorkroomItemTypes.LIST_TYPE, new ICEWorkroomItemRepositoryIndex( meta.parse(xmlDocument), ICEWorkroomItemTypes.LIST_TYPE));
                } catch (java.io.IOException ex) {
                    indexHash.put(ICEWorkroomItemTypes.LIST_TYPE, new ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes.LIST_TYPE));
                } catch (org.xml.sax.SAXException ex) {
                    indexHash.put(ICEWorkroomItemTypes.LIST_TYPE, new ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes.LIST_TYPE));
                }

                // open saved search index
                dir = new File(getLocation(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE));
                dir.mkdirs();

                if( dir.exists() && dir.isDirectory()) {
                    try {
                       Document xmlDocument = ICEXmlUtil.createXmlDocument(fileIndex(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE), false);
                       ICESavedSearchMetaData meta = new ICESavedSearchMetaData();
                       indexHash.put(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, new ICEWorkroomItemRepositoryIndex( meta.parse(xmlDocument), ICEWorkroomItemTypes.SAVED_SEARCH_TYPE));
                    } catch (java.io.IOException ex) {
                        indexHash.put(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, new ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE));
                    } catch (org.xml.sax.SAXException ex) {
                        indexHash.put(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, new ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE));
                   }
                } else {
                    error = true;
                }
                
                //open vocabulary index
                if (!error) {
                    dir = new File(getLocation(ICEWorkroomItemTypes.VOCABULARY_TYPE));
                    dir.mkdirs();

                    if (dir.exists() && dir.isDirectory()) {

                        try {
                            Document xmlDocument = ICEXmlUtil.createXmlDocument(fileIndex(ICEWorkroomItemTypes.VOCABULARY_TYPE), false);
                            ICEVocabularyMetaData meta = new ICEVocabularyMetaData();
                            indexHash.put(ICEWorkroomItemTypes.VOCABULARY_TYPE, new ICEWorkroomItemRepositoryIndex(meta.parse(xmlDocument), ICEWorkroomItemTypes.VOCABULARY_TYPE));
                        } catch (java.io.IOException ex) {
                            indexHash.put(ICEWorkroomItemTypes.VOCABULARY_TYPE, new ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes.VOCABULARY_TYPE));
                        } catch (org.xml.sax.SAXException ex) {
                            indexHash.put(ICEWorkroomItemTypes.VOCABULARY_TYPE, new ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes.VOCABULARY_TYPE));
                        }
                    } else {
                        error = true;
                    }
                }
            } else {
                error = true;
            }

            // On error initialized is still set before throwing, so later calls do not retry init.
            if (error) {
                initialized = true;

                if( !dir.exists()) throw new IOException("Cannot initialize file repository. " + dir.toString() + " is missing.");
                if( !dir.isDirectory()) throw new IOException("Cannot initialize file repository. " + dir.toString() + " should be a directory.");
            }

            initialized = true;
        } else {
            throw new IOException("Location and personal identifier could not be null.");
        }
    }

    public void flushIndex(ICEWorkroomItemTypes resourceType) throws IOException {

        ICEWorkroomItemRepositoryIndex index = getIndex(resourceType);
        if (index == null) return;

        // Failures while building or writing the XML are swallowed, so the index on disk may stay
        // stale; only stream IOExceptions propagate.
        try {
            Document indexXML = index.toXml();

            FileOutputStream output = new FileOutputStream(fileIndex(resourceType));
            ICEXmlUtil.serialize(indexXML, new StreamResult(output) );
            output.flush();
            output.close();

        } catch (ParserConfigurationException ex) {
        } catch (TransformerException tex) {
        }
    }

    public void cleanUp() throws IOException {

        if (!initialized) init();

        
        //delete folders and files that are not in the index
        for (int j = 0; j < resourceTypes.length; j++) {

            ICEWorkroomItemRepositoryIndex index = getIndex(resourceTypes[j]);
            if (index == null) continue;

            synchronized (index) {
                String [] fileList = new File(getLocation(resourceTypes[j])).list();

                if (fileList != null) {
                    // With subcollections, only entries inside directories starting with
                    // SUBDIR_PREFIX are examined; other result set directory entries are left
                    // alone.
                    if (resourceTypes[j] == ICEWorkroomItemTypes.RESULT_SET_TYPE && workroomLevels > 0) {

                        //ATTHENTION: this code expects that all folders are named by SUBDIR_PREFIX + i

                        for (int i = 0; i < fileList.length; i++) {
                            String currentFile = fileList[i];
                            if (currentFile.startsWith(SUBDIR_PREFIX)) {
                                //we found a subdirecoty
                                String [] rsList = new File(getLocation(resourceTypes[j]), currentFile).list();
                                if (rsList != null) {
                                    for (int k=0; k<rsList.length; k++) {
                                        if (!index.exists(rsList[k])) {
                                            File rsFile = new File(makeLocation(getLocation(resourceTypes[j]), currentFile, rsList[k]));
                                            deleteDir(rsFile);
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        for (int i = 0; i < fileList.length; i++) {
                            String currentFile = fileList[i];
                            // Index files, the other types' collection directories and the
                            // subcollection directories are kept; any other entry not in the index
                            // is treated as an orphan.
                            if (!currentFile.equalsIgnoreCase("index.xml") && !currentFile.equalsIgnoreCase("listIndex.xml") && !isSubcollection(resourceTypes[j], currentFile)
                                  && !index.exists(currentFile) && !currentFile.startsWith(SUBDIR_PREFIX)) {
                                File f = fileItem(resourceTypes[j], currentFile);
                                deleteDir(f);
                            }
                        }
                    }
                }

                //delete index entries that do not have files for them
                String [] ids = index.getIDs();
                for(int i = 0; i< ids.length; i++) {
                    File temp = null;

                    if (resourceTypes[j] == ICEWorkroomItemTypes.RESULT_SET_TYPE) {
                        ICEWorkroomItemMetaData md = index.get(ids[i]);
                        temp = new File(makeLocation(getLocation(resourceTypes[j]), md.getLocation(), ids[i]));
                    } else {
                        temp = fileItem(resourceTypes[j], ids[i]);
                    }

                    if (!temp.exists()) {
                        index.delete(ids[i]);
                    }
                }
                flushIndex(resourceTypes[j]);

            }
        }
    }

    /**
     * Returns the number of saved search repository.
     * If saved search repository index is not created, return 0.
     */
    public int getSizeSavedSearches() {
        try {
            if (!initialized) init();

            ICEWorkroomItemRepositoryIndex ssIndex = getIndex(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE);
            // If init failed and no saved search index exists, synchronizing on null throws and
            // the size falls back to 0.
            synchronized (ssIndex) {
                return ssIndex.size();
            }

        } catch (Exception ex) { return 0;}

    }

    /**
     * Returns saved search object loaded from disk identified by <code>savedSearchID</code>.
     * If <code>savedSearchID</code> is null, return null.
     * @param savedSearchID identifier of saved search object
     * @return a saved search object
     * @exception java.io.IOException saved search object not found
     * @exception ICEDataException saved search object not found
     */
    public ICESavedSearch getSavedSearch(String savedSearchID) throws IOException, ICEDataException {

        if (savedSearchID == null) return null;
        if (!initialized)
            try { init(); } catch (Exception ex) { throw new IOException(ex.getMessage()); }


        return  (ICESavedSearch)loadFromDisk(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, savedSearchID);
    }

    /**
     * Returns saved search object meta data identified by <code>savedSearchID</code>.
     * If saved search meta data is not found, return null.
     * @param savedSearchID identifier of saved search object
     * @return saved Search object Meta Data
     * @exception java.io.IOException saved search object not found
     * @exception ICEDataException saved search object not found
     */
    public ICESavedSearchMetaData getSavedSearchMetaData(String savedSearchID) throws IOException, ICEDataException {

        ICESavedSearch savedSearch = getSavedSearch(savedSearchID);

        if (savedSearch == null) return null;

        return (ICESavedSearchMetaData)savedSearch.getMetaData();

    }

    /**
     * Returns an array of ICESavedSearch objects with all the saved searches present in
     * file repository.
     *
     *
     * If saved search are not present in repository, return empty array.
     * @return array of ICESavedSearch objects
     */
    public ICESavedSearch[] listSavedSearches() {

        // getSizeSavedSearches runs init when needed, so the index read from disk is counted.
        return listSavedSearches(1, getSizeSavedSearches());
    }


    /**
     * Returns an array of ICESavedSearch objects with the saved searches present in
     * file repository between <code>start</code> and <code>stop</code>.
     * To obtain all saved search we recommend as <code>start</code> value 1 and
     * as <code>stop</code> value getSizeSavedSearches().
     * @param start the first element of the array
     * @param stop the last element of the array: values greater than getSizeSavedSearches() are reduced to it.
     * @return array of ICESavedSearch objects in is repository betwen  <code>start</code> and <code>stop</code>
     */
    public ICESavedSearch[] listSavedSearches(int start, int stop) {

        ICESavedSearch [] emptyArray = new ICESavedSearch[0];
        try {
            if (!initialized) init();
        } catch (IOException ex) {
            return emptyArray;
        }

        int n = 0;

        Vector<ICESavedSearch> ssVector = new Vector<ICESavedSearch>();

        ICEWorkroomItemRepositoryIndex ssIndex = getIndex(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE);

        synchronized (ssIndex) {
            String [] identifiers = ssIndex.getIDs();

            // start is 1-based and clamped to at least 1, stop to the number of IDs; for example
            // (0, 100) over 5 IDs returns entries 1 to 5.
            if (start <= 0) start = 1;
            if (stop > identifiers.length ) stop = identifiers.length;

            if (start > 0 && stop <= identifiers.length && start <= stop)
            for (int i = start - 1; i < stop; i++) {
                ICESavedSearchMetaData ss = (ICESavedSearchMetaData)ssIndex.get(identifiers[i]);
                if (ss != null) {
                    try {
                        ssVector.add(getSavedSearch(ss.getIdentifier()));
                        n++;
                    } catch (Exception ex) { log(ICELog.ERROR, "Error loading saved search: " + ex.getMessage()); }
                }
            }
        }

        return ssVector.toArray(new ICESavedSearch[n]);

    }

    /**
     * Generate a new identifier for <code>savedSearch</code> object.
     * After insertion, the previous identifier is overwrite.
     * @param savedSearch saved search oject
     * @return the new saved search identifier
     * @exception java.io.IOException cannot insert new saved search run query identifier
     */
    public String addSavedSearch(ICESavedSearch savedSearch) throws IOException {

        if (savedSearch == null) return null;

        try {
            if (!initialized) init();
        } catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }

        // The identifier is always newly generated, replacing any identifier the object carried.
        String savedSearchID = ICEXmlSavedSearch.getSavedSearchID();

        savedSearch.setIdentifier(savedSearchID);

        ICEWorkroomItemRepositoryIndex ssIndex = getIndex(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE);

        synchronized (ssIndex) {

            // saveToDisk is given the new ID as the existing key, so no previous entry is removed.
            // The index is flushed here but not in setSavedSearch.
            saveToDisk(savedSearchID, savedSearch);
            ssIndex.put(savedSearchID, savedSearch.getMetaData());

            flushIndex(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE);
        }

        return savedSearchID;
    }

    /**
     * Store a new <code>savedSearch</code> object in <code>ICESavedSearchRepository</code> with identifier <code>savedSearchID</code>.
     * After insertion, the object with the identifier set is returned; if any argument is null, null is returned.
     * @param savedSearchID identifier of  saved search <code>savedSearch</code> object
     * @param savedSearch the new saved search object to be added
     * @return the new saved search object
     * @exception java.io.IOException cannot insert new saved search run query identifier
     */
    public ICESavedSearch setSavedSearch(String savedSearchID, ICESavedSearch savedSearch) throws IOException {

        if (savedSearchID == null || savedSearch == null) return null;

        if (!initialized)
            init();

        savedSearch.setIdentifier(savedSearchID);

        ICEWorkroomItemRepositoryIndex ssIndex = getIndex(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE);

        synchronized (ssIndex) {

            saveToDisk(savedSearchID, savedSearch);
            ssIndex.put(savedSearchID, savedSearch.getMetaData());
        }
        return savedSearch;
    }

    /**
     * Delete saved search identifier of ICESavedSearchRepository object and files related to the identifier.
     * After deletion, it return true, if deletion was succesful, otherwise return false.
     * @param savedSearchID the identifier of saved search object to be deleted
     * @return boolean value assigned to true if deletion was succesful, otherwise return false.
     * @exception java.io.IOException cannot delete saved search run query identifier
     */
    public boolean deleteSavedSearch ( String savedSearchID ) throws IOException {

        if(!initialized)
            init( );

        if( savedSearchID != null) {

            ICEWorkroomItemRepositoryIndex ssIndex = getIndex(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE);

            synchronized (ssIndex) {

                ssIndex.delete(savedSearchID);

                File itemFile = fileItem( ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, savedSearchID);
                // A missing file counts as success since the index entry is already removed.
                if (!itemFile.exists())  {
                    log(ICELog.DEBUG, "File does not exist. Already deleted.");
                    return true;
                }

                try {
                    if (!itemFile.delete()) throw new IOException ("Cannot delete Item.");
                    return true;
                } catch (Exception e) { throw new IOException(e.getMessage()); }
            }
        }

        return false;
    }

    //**********************************************************************************************************************************************/
    //auxiliary methods -----------------------------------------------------------------------------------------------------------------------------
    //**********************************************************************************************************************************************/

    File fileIndex( ICEWorkroomItemTypes resourceType) {

        if (resourceType == ICEWorkroomItemTypes.LIST_TYPE)
            return new File(getLocation(resourceType), "listIndex.xml");

        else
            return new File(getLocation(resourceType), "index.xml");
    }


    File fileItem(ICEWorkroomItemTypes resourceType,  String itemID) {
        return new File(getLocation(resourceType), itemID);
    }

    private boolean isSubcollection(ICEWorkroomItemTypes resourceType, String fileName) {

        // Saved search and vocabulary directories sit beside result sets and lists, so they must
        // not be treated as orphan items during cleanUp.
        if (resourceType == ICEWorkroomItemTypes.RESULT_SET_TYPE
            && (fileName.equalsIgnoreCase(getCollectionName( ICEWorkroomItemTypes.SAVED_SEARCH_TYPE))
                || fileName.equalsIgnoreCase(getCollectionName( ICEWorkroomItemTypes.VOCABULARY_TYPE)))) return true;

        if (resourceType == ICEWorkroomItemTypes.LIST_TYPE
            && (fileName.equalsIgnoreCase(getCollectionName( ICEWorkroomItemTypes.SAVED_SEARCH_TYPE))
                || fileName.equalsIgnoreCase(getCollectionName( ICEWorkroomItemTypes.VOCABULARY_TYPE)))) return true;

        return false;

    }

    //**********************************************************************************************************************************************/
    //serialization to disk

    private void saveToDisk( String itemID, ICEWorkroomItem workroomItem) throws IOException {

        try {
            ICEWorkroomItemTypes resourceType = workroomItem.getMetaData().getResourceType();

            ICEWorkroomItemRepositoryIndex index = getIndex(resourceType);
            synchronized (index) {
                String existentItemID = itemID;
                ICEWorkroomItemMetaData itemMetaData = workroomItem.getMetaData();

                String newItemID = itemMetaData.getIdentifier();

                File itemFile = fileItem(resourceType, newItemID);
                // This path ignores the subcollection location, so it matches where result sets
                // are stored only when workroomLevels is 0; in this class it is only reached for
                // saved searches.
                if (resourceType ==  ICEWorkroomItemTypes.RESULT_SET_TYPE) {
                    itemFile = new File(makeLocation(getLocation(resourceType), newItemID, "index.xml"));
                }

                FileOutputStream output = new FileOutputStream(itemFile);
                workroomItem.serialize(output);
                output.flush();
                output.close();

                index.put(newItemID, itemMetaData);

                // If the item's own identifier differs from the key it was saved under, the old
                // entry and file are removed so only the new identifier remains.
                if (!newItemID.equals(existentItemID)) {
                    if (existentItemID != null) {
                       index.delete(existentItemID);
                       try {
                           fileItem( resourceType, existentItemID).delete();
                       } catch (Exception e) {}
                    }
                }
            }
        } catch (Exception e) {throw new IOException(e.getMessage());}
    }

    private ICEWorkroomItem loadFromDisk( ICEWorkroomItemTypes resourceType, String itemID) throws IOException {

        if (itemID == null) return null;

        File itemFile = fileItem(resourceType, itemID);

        // Result sets are directories holding an index.xml, placed under the subcollection
        // recorded in the index metadata; other types are single files named by their ID.
        if (resourceType ==  ICEWorkroomItemTypes.RESULT_SET_TYPE) {
            ICEWorkroomItemRepositoryIndex index = getIndex(resourceType);
            ICEWorkroomItemMetaData md = index.get(itemID);
            itemFile = new File(makeLocation(getLocation(resourceType), md.getLocation(), itemID, "index.xml"));
        }


        if( itemFile.exists() && itemFile.canRead()) {

           InputStream input = new BufferedInputStream( new FileInputStream(itemFile));

           ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
           byte [] buffer = new byte[4096]; int n;

           // Reads while available() reports bytes; for a local file this is the remaining length,
           // and an empty file yields an empty string. The content is decoded as UTF-8.
           while( input.available() > 0 ) {
              n   =   input.read(buffer);
              baos.write( buffer, 0, n );
           }
           input.close( );
           String data = new String( baos.toByteArray( ), "UTF-8");

           ICEWorkroomItem item = ICEWorkroomItemFactory.newWorkroomItem(resourceType, data, resultSetFactory);

           if (item != null)
            return item;
           else
               throw new IOException("Item with ID: " + itemID + " cannot be created as type: " + resourceType );
        } else throw new IOException("Item with ID " + itemID + " cannot be loaded. File: " + itemFile.getAbsolutePath() + " does not exist or is not readable.");

    }

    private String loadFromDisk( File itemFile) throws IOException {

        InputStream input = new BufferedInputStream( new FileInputStream(itemFile));

        ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
        byte [] buffer = new byte[4096]; int n;

        while( input.available() > 0 ) {
           n   =   input.read(buffer);
           baos.write( buffer, 0, n );
        }
        input.close( );
        return new String( baos.toByteArray( ), "UTF-8");

    }

    /**
     * Delete the personal location where items are stored.
     * The directory is marked for cleanup and handed to the cleaner for deletion.
     * A call to <code>init</code> method is needed to initalize indexes.
     */
    public boolean deleteTemporaryLocation() throws IOException {

        File dir = new File(location, personalID);
        locationBase = dir.toString();
        boolean error = false;
        if( dir.exists() && dir.isDirectory()) {
            ICEWorkroom.cleaner.markForCleanup(dir);
            // Directory deletion is handed to the cleaner, so true means it was queued, not
            // finished; init waits for this cleanup.
            error = deleteDir(dir);
        }
        // Indexes are not cleared here; the next operation re-runs init and reloads them from
        // whatever remains.
        initialized = false;
        return error;
    }

  private boolean deleteDir(File dir) {
    return deleteDir(dir, false);
  }

  private boolean deleteDir(File dir, boolean now) {

    // By default deletion is handed to the cleaner and reported as successful at once; only
    // now=true deletes synchronously, recursing depth first so each directory is empty before its
    // own delete.
    if (!now) {
        ICEWorkroom.cleaner.deleteFile((dir));
        return true;
    }
    if (dir.isDirectory()) {
       String[] children = dir.list();
       if (children != null) {
         for (int i=0; i<children.length; i++) {
            boolean success = deleteDir(new File(dir, children[i]), now);
            // Stops at the first child that cannot be removed, leaving the rest in place and the
            // parent undeleted.
            if (!success) {
               return false;
            }
         }
       }
    }
    // The directory is now empty so delete it
    boolean deleted = false;
    final File fileToDelete = dir;
    try {
    // Runs the delete as privileged so it is governed by this code's permissions rather than the
    // caller's when a security manager is installed.
    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
       public Object run() throws Exception {
            if (!fileToDelete.delete()) {
                throw new ResultSetNotFoundException("Cannot delete Item.");
            }
            return null;
        }});
        deleted = true;
    } catch (PrivilegedActionException ex1) {}
    
    // Anything that could not be deleted now is scheduled for removal when the JVM exits.
    if (!deleted) {
        dir.deleteOnExit();
    }
    return deleted;
  }

  private String makeLocation(String root, String ... ids) {
      StringBuffer sb = new StringBuffer();
      sb.append(root).append(File.separator);
      for (int i=0; i<ids.length; i++) {
          if (ids[i] == null || ids[i].length() == 0) continue;
          sb.append(ids[i]);
          sb.append(File.separator);
      }
      // Drops the trailing separator; with root "/w" and ids ("rs03", "", "abc") the result is
      // "/w/rs03/abc", since null and empty ids are skipped. With no usable ids it drops the
      // separator after root, returning root itself.
      sb.deleteCharAt(sb.length() - 1);
      return sb.toString();
  }

  private String getNextLocation() {

      // With no subcollections the location is empty, which makeLocation skips, so result sets sit
      // directly under the result set directory.
      if (workroomLevels == 0) return "";

      int nextIndex = nextLocation.get();

      String theLocation = Integer.toString(nextIndex);

      // Pads single digits so names sort and match the directories created in init, for example 7
      // becomes "rs07" while 12 stays "rs12".
      if (nextIndex < 10) {
        theLocation = "0" + theLocation;
      }

      theLocation = SUBDIR_PREFIX + theLocation;

      // Round-robin over the subcollections: with workroomLevels 3 the locations go rs00, rs01,
      // rs02, rs00. The get and the increment are separate steps, so two concurrent callers can
      // receive the same location; that only places two result sets in one subcollection.
      if (nextLocation.incrementAndGet() >= workroomLevels) nextLocation.set(0);

      return theLocation;
  }
}
