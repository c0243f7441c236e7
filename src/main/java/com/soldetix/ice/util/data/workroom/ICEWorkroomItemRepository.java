/*
 * Base class for workroom storage back ends. Subclasses supply saving, loading, listing and
 * deleting of items and lists. This class keeps one in-memory index per result-set, saved-search
 * and vocabulary type, and maps types to collection folders under locationBase. It also hands out
 * item IDs from a counter shared by all instances and forwards messages to an optional logger.
 */
package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICESavedSearch;
import com.soldetix.ice.util.data.xml.ListNotFoundException;
import com.soldetix.ice.util.log.ICELog;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ICEWorkroomItemRepository{
    /**
     * Shared by every repository instance in the JVM and seeded with the current time in
     * milliseconds. Because getItemID uses incrementAndGet, each call gets a distinct value even
     * across threads.
     */
    static AtomicLong itemID = new AtomicLong(System.currentTimeMillis());
    
    /**
     * Values kept in ICEWorkroomItemReference's flag field; PERSISTENT_FLAG is that field's
     * default.
     */
    public static final int TEMPORARY_FLAG=1;
    public static final int PERSISTENT_FLAG=2;
    
    /**
     * Stays null until setLog is called, and while it is null, log() does nothing.
     */
    ICELog log = null;

    protected static final String INDEX_NAME = "index.xml";
    protected static final String LIST_INDEX_NAME = "listIndex.xml";
    
    protected String locationBase = null;

    /**
     * Only result sets, saved searches and vocabularies get an index, so getIndex returns null for
     * LIST_TYPE.
     */
    protected Hashtable<ICEWorkroomItemTypes, ICEWorkroomItemRepositoryIndex> indexHash = new Hashtable<ICEWorkroomItemTypes, ICEWorkroomItemRepositoryIndex>();
    /**
     * Only saved searches and vocabularies have a subfolder; other types, including result sets,
     * resolve to locationBase itself in getLocation.
     */
    protected Hashtable<ICEWorkroomItemTypes, String> collectionNames = new Hashtable<ICEWorkroomItemTypes, String>();
    protected ICEWorkroomItemRepository(){
        indexHash.put(ICEWorkroomItemTypes.RESULT_SET_TYPE, new ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes.RESULT_SET_TYPE));
        indexHash.put(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, new ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE));
        indexHash.put(ICEWorkroomItemTypes.VOCABULARY_TYPE, new ICEWorkroomItemRepositoryIndex(ICEWorkroomItemTypes.VOCABULARY_TYPE));
        
        collectionNames.put(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, "SavedSearches");
        collectionNames.put(ICEWorkroomItemTypes.VOCABULARY_TYPE, "Vocabularies");
    }
    
    public abstract void setProperty(String property, String value);
    public abstract void save(String id, ICEWorkroomItem item) throws java.io.IOException;
    public abstract void saveList(ICEList list) throws ListNotFoundException;
    public abstract void saveList(String owner, ICEList list) throws ListNotFoundException;
    public abstract void delete(ICEWorkroomItemTypes resourceType, String id) throws ICEDataException, java.io.IOException;
    public abstract void deleteList(String owner) throws ListNotFoundException;
    public abstract void deleteList(String owner, String listName) throws ListNotFoundException;
    public abstract ICEWorkroomItem load(ICEWorkroomItemTypes resourceType, String id) throws java.io.IOException, ICEDataException;
    public abstract ICEList loadList(String owner) throws ListNotFoundException;
    public abstract ICEList loadList(String owner, String listName) throws ListNotFoundException;
    public abstract ICEResultSetMetaData[] list(boolean allNew, boolean allVisible);
    public abstract ICEWorkroomItemMetaData[] list(ICEWorkroomItemTypes resourceType, boolean allNew, boolean allVisible);
    public abstract ICEWorkroomItemMetaData[] listAll(boolean allNew, boolean allVisible);
    public abstract boolean exists(ICEWorkroomItemTypes resourceType, String id);
    /**
     * Default saved-search support returns zero, null, empty arrays or false until a subclass
     * overrides these methods.
     */
    public int getSizeSavedSearches(){
		return 0;
	}
    public ICESavedSearch getSavedSearch(String id) throws java.io.IOException, ICEDataException{
    	return null;
    }
    public ICESavedSearchMetaData getSavedSearchMetaData(String id) throws java.io.IOException, ICEDataException{
    	return null;
    }
    public ICESavedSearch[] listSavedSearches(){
		return new ICESavedSearch[0];
	}
    public ICESavedSearch[] listSavedSearches(int offset, int number){
		return new ICESavedSearch[0];
	}
    public String addSavedSearch(ICESavedSearch object) throws java.io.IOException{
    	return null;
    }
    public ICESavedSearch setSavedSearch(String id, ICESavedSearch object) throws java.io.IOException{
        return null;
    }
    public boolean deleteSavedSearch(String id) throws java.io.IOException{
    	return false;
    }
    
    public abstract void cleanUp() throws java.io.IOException;
    public abstract boolean deleteTemporaryLocation() throws java.io.IOException;
    public abstract void flushIndex(ICEWorkroomItemTypes resourceType)  throws java.io.IOException;
    
    /**
     * Empty hook for subclasses that need setup beyond construction.
     */
    public void init() throws Exception{
    }
    public void setLog(ICELog log)  {
        this.log = log;
    }
    
    /**
     * Copies the logger and this object's toString into finals for the anonymous action. It then
     * makes the call inside doPrivileged, so the logger runs with this code's own permissions
     * rather than being limited by those of its callers.
     */
    public void log(final int level, final String message){
        if (log != null){
            final ICELog finalLog = log;
            final String thisString = this.toString();
            AccessController.doPrivileged(new PrivilegedAction(){
                public Object run(){
                    finalLog.log(level, thisString, message);
                    return null;
                }
            });
        }
    }

    /**
     * A null type returns null before the table lookup, because Hashtable.get throws on a null
     * key.
     */
    protected ICEWorkroomItemRepositoryIndex getIndex(ICEWorkroomItemTypes resourceType){
        if (resourceType == null){
            return null;
        }
        return indexHash.get(resourceType);
    }
    /**
     * Joins locationBase and the collection folder with a slash. For example, a base of "/data"
     * with SAVED_SEARCH_TYPE gives "/data/SavedSearches", while RESULT_SET_TYPE gives "/data". A
     * null type gives the empty string.
     */
    protected String getLocation(ICEWorkroomItemTypes resourceType){
        if (resourceType == null){
            return "";
        }

        String collection = collectionNames.get(resourceType);

        if (collection != null){
            return locationBase + "/" + collection;
        }else{
            return locationBase;
        }
    }

    /**
     * Returns null both for a null type and for types without a collection folder.
     */
    protected String getCollectionName(ICEWorkroomItemTypes resourceType){
        if (resourceType == null){
            return null;
        }
        return collectionNames.get(resourceType);
    }
    
    /**
     * Each call advances the shared counter and returns the new value as decimal text. For
     * example, a counter at 1000 yields "1001" and then "1002".
     */
    public String getItemID(){
        return java.lang.Long.toString(itemID.incrementAndGet());
    }
}
