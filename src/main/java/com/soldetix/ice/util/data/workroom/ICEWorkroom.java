package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.core.ICESession;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEInvalidResultSetException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICEResultSet;
import com.soldetix.ice.util.data.ICESavedSearch;
import com.soldetix.ice.util.data.ICETermsExtracted;
import com.soldetix.ice.util.data.vocabulary.ICEVocabulary;
import com.soldetix.ice.util.log.ICELog;

import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The class <code>ICEWorkroom</code> represents the resource where temporary /
 * persistent result sets/vocabularies/saved searches, stored by users during
 * sessions, are placed and maintained.<br/>
 * The calls on <code>ICEWorkroom</code> objects are delegated to an
 * <code>ICEWorkroomImplementation</code>. The use of these methods is in the
 * purpose of results sets management, saved searches management and
 * vocabularies management.
 * 
 * @see com.soldetix.ice.util.data.workroom.ICEWorkroomImplementation
 */

public class ICEWorkroom
{
	/**
	 * Temporary item type.
	 */
	public static final int TEMPORARY = 1;

	/**
	 * Persistent item type.
	 */
	public static final int PERSISTENT = 2;

	/** the session workroom implementation */
	private ICEWorkroomImplementation workroom;

	/**
	 * the base reference for this workroom
	 */
	private ICEWorkroom base;

	private ICESession session;

	/**
	 * Keyed by session, so every ICEWorkroom built for the same session shares one queue per item
	 * type. Entries are dropped only by deleteSessionTemporaryItems; a session that never reaches
	 * it keeps its queues in this static map.
	 */
	private static Hashtable<ICESession, ConcurrentLinkedQueue<String>> resultSetsHash = new Hashtable<ICESession, ConcurrentLinkedQueue<String>>();

	private static Hashtable<ICESession, ConcurrentLinkedQueue<String>> listsHash = new Hashtable<ICESession, ConcurrentLinkedQueue<String>>();

	private static Hashtable<ICESession, ConcurrentLinkedQueue<String>> vocabulariesHash = new Hashtable<ICESession, ConcurrentLinkedQueue<String>>();

	private static Hashtable<ICESession, ConcurrentLinkedQueue<String>> savedSearchesHash = new Hashtable<ICESession, ConcurrentLinkedQueue<String>>();

	/**
	 * Names of temporary result sets to delete at session end. This is the same queue instance
	 * stored in resultSetsHash for this session, not a copy.
	 */
	private ConcurrentLinkedQueue<String> resultSets;

	private ConcurrentLinkedQueue<String> lists;

	private ConcurrentLinkedQueue<String> vocabularies;

	private ConcurrentLinkedQueue<String> savedSearches;

	/**
	 * Started once when the class loads, so one background deleter serves every workroom in the
	 * JVM.
	 */
	public static ICEWorkroomCleaner cleaner;
	static
	{
		cleaner = new ICEWorkroomCleaner();
		// A freshly constructed thread is never alive, so this check always passes here; start is
		// called exactly once per class load.
		if (!cleaner.isAlive()) 
			cleaner.start();
	}
	
	/**
	 * Creates a new <code>ICEWorkroom</code> object.
	 * 
	 * @param workroom the <code>workroom</code> implementation object
	 * @param session the session whose temporary items are tracked
	 */
	public ICEWorkroom(ICEWorkroomImplementation workroom, ICESession session)
	{

		this.workroom = workroom;
		this.session = session;
		
		// the per-session queues are shared by all workrooms of the same session
		synchronized (session)
		{

			resultSets = resultSetsHash.get(session);
			if (resultSets == null)
			{
				resultSets = new ConcurrentLinkedQueue<String>();
				resultSetsHash.put(session, resultSets);
			}

			lists = listsHash.get(session);
			if (lists == null)
			{
				lists = new ConcurrentLinkedQueue<String>();
				listsHash.put(session, lists);
			}

			vocabularies = vocabulariesHash.get(session);
			if (vocabularies == null)
			{
				vocabularies = new ConcurrentLinkedQueue<String>();
				vocabulariesHash.put(session, vocabularies);
			}

			savedSearches = savedSearchesHash.get(session);
			if (savedSearches == null)
			{
				savedSearches = new ConcurrentLinkedQueue<String>();
				savedSearchesHash.put(session, savedSearches);
			}
		}
	}

	/**
	 * Adds a saved search to this workroom.
	 * 
	 * @param savedSearch saved search
	 * @throws IOException
	 */
	public String addSavedSearch(ICESavedSearch savedSearch) throws IOException
	{
		return workroom.addSavedSearch(savedSearch);
	}

	/**
	 * Allocates access to the result set with identifier <code>"key"<code> and
	 * defines operations allowed over the result set.
	 * 
	 * @param key result set identifier
	 * @param flags operations allowed over result set
	 * @return the operations allowed over result set, if allocation has
	 *         succeeded
	 * @exception ICEInvalidResultSetException if allocation has failed
	 */
	public int allocate(String key, int flags) throws ICEInvalidResultSetException
	{
		try
		{
			return workroom.allocate(ICEWorkroomItemTypes.RESULT_SET_TYPE, key, flags);
		}
		catch (ICEDataException e)
		{
			throw new ICEInvalidResultSetException(e.getMessage());
		}
	}

	/**
	 * Allocates access to the item having the specified resource type
	 * <code>"resourceType"</code> and the key <code>"key"</code>, and defines
	 * operations allowed over the item.
	 * 
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @param key item identifier
	 * @param flags operations allowed over item
	 * @return the operations allowed over item, if allocation has succeeded
	 * @exception ICEDataException if allocation has failed
	 */
	public int allocate(ICEWorkroomItemTypes resourceType, String key, int flags) throws ICEDataException
	{
		return workroom.allocate(resourceType, key, flags);
	}

	/**
	 * Appends the results contained in the <code>list</code> to the result set
	 * with identifier <code>"key"<code>.
	 * 
	 * @param key result set identifier
	 * @param list the result set elements
	 * @throws ICEInvalidResultSetException if appending the elements has failed
	 * @throws IOException
	 */
	public void append(String key, ICEList list) throws ICEInvalidResultSetException, IOException
	{
		workroom.append(key, list);
	}

	/**
	 * Appends the results contained in the <code>vocabulary</code> to this
	 * workroom.
	 * 
	 * @param key vocabulary identifier
	 * @param vocabulary the vocabulary elements
	 * @throws ICEInvalidResultSetException if appending the elements has failed
	 * @throws IOException
	 */
	public void append(String key, ICEVocabulary vocabulary) throws ICEInvalidResultSetException, IOException
	{
		workroom.append(key, vocabulary);
	}

	/**
	 * Appends the results contained in the <code>value</code> to the result set
	 * with identifier <code>"key"<code>.
	 * 
	 * @param key result set identifier
	 * @param value the result set elements
	 * @throws ICEInvalidResultSetException if appending the elements has failed
	 */
	public void append(String key, ICEResultSet value) throws ICEInvalidResultSetException
	{
		try
		{
			workroom.append(ICEWorkroomItemTypes.RESULT_SET_TYPE, key, value);
		}
		catch (ICEDataException e)
		{
			throw new ICEInvalidResultSetException(e.getMessage());
		}

	}

	/**
	 * Appends the item <code>"value"</code> to the item with the resource type
	 * <code>"resourceType"</code> and with the key <code>"key"</code>.
	 * 
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @param key item identifier
	 * @param value the set of elements to be added to the item
	 * @throws ICEDataException if appending the elements has failed
	 */
	public void append(ICEWorkroomItemTypes resourceType, String key, ICEWorkroomItem value)
		throws ICEDataException
	{
		workroom.append(resourceType, key, value);
	}

	/**
	 * Adds a <code>selection</code> to this workroom.
	 * 
	 * @param key key where selection will be stored, for later reference
	 * @param selection the documents selection
	 */
	public void appendSelection(String key, String selection) throws ICEDataException, IOException
	{
		workroom.appendSelection(key, selection);
	}

	/**
	 * Cleans items stored in this workroom.
	 * 
	 * @exception IOException
	 */
	public void cleanUp() throws IOException
	{
		workroom.cleanUp();
	}

	/**
	 * Deletes all temporary session items.
	 */
	public void deleteSessionTemporaryItems()
	{
		// Drains the four queues in a fixed order: result sets, vocabularies, saved searches, then
		// lists. Each key is allocated, deleted and freed. A failure on one key is swallowed so
		// the remaining keys are still processed. poll removes the key before the attempt, so a
		// key whose deletion fails is not retried.
		String key = null;

		while ((key = resultSets.poll()) != null)
		{
			try
			{
				// Access is allocated before delete and released after it, in that order, for
				// every type. Flag 1 is passed as the requested operations.
				workroom.allocate(ICEWorkroomItemTypes.RESULT_SET_TYPE, key, 1);
				workroom.delete(ICEWorkroomItemTypes.RESULT_SET_TYPE, key);
				workroom.free(ICEWorkroomItemTypes.RESULT_SET_TYPE, key);
			}
			catch (ICEDataException e)
			{
			}
			catch (IOException e)
			{
			}
		}

		while ((key = vocabularies.poll()) != null)
		{
			try
			{
				workroom.allocate(ICEWorkroomItemTypes.VOCABULARY_TYPE, key, 1);
				workroom.delete(ICEWorkroomItemTypes.VOCABULARY_TYPE, key);
				workroom.free(ICEWorkroomItemTypes.VOCABULARY_TYPE, key);
			}
			catch (ICEDataException e)
			{
			}
			catch (IOException e)
			{
			}
		}

		while ((key = savedSearches.poll()) != null)
		{
			try
			{
				workroom.allocate(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, key, 1);
				workroom.delete(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, key);
				workroom.free(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, key);
			}
			catch (ICEDataException e)
			{
			}
			catch (IOException e)
			{
			}
		}

		while ((key = lists.poll()) != null)
		{
			try
			{
				workroom.allocate(ICEWorkroomItemTypes.LIST_TYPE, key, 1);
				workroom.delete(ICEWorkroomItemTypes.LIST_TYPE, key);
				workroom.free(ICEWorkroomItemTypes.LIST_TYPE, key);
			}
			catch (ICEDataException e)
			{
			}
			catch (IOException e)
			{
			}
		}

		// Removing the session entries means a workroom created later for this session gets fresh,
		// empty queues. Workrooms that already exist keep references to the old, now drained
		// queues, and keys they add afterwards are no longer reachable through the maps.
		resultSetsHash.remove(session);
		listsHash.remove(session);
		vocabulariesHash.remove(session);
		savedSearchesHash.remove(session);

	}

	/**
	 * Builds a new list
	 * 
	 * @param temporary flag for deletion
	 * @param keyPrefix key prefix
	 * @return list
	 */
	public ICEList createList(int temporary, String keyPrefix)
	{
		return workroom.createList(temporary, keyPrefix);
	}

	/**
	 * Removes the result set with identifier <code>"key"</code>.
	 * 
	 * @param key result set identifier
	 * @exception ICEInvalidResultSetException if deletion has failed
	 * @throws IOException
	 */
	public void delete(String key) throws ICEInvalidResultSetException, IOException
	{
		try
		{
			workroom.delete(ICEWorkroomItemTypes.RESULT_SET_TYPE, key);
			// The key is untracked only after the implementation delete succeeds. If delete
			// throws, the key stays queued for session cleanup.
			resultSets.remove(key);
		}
		catch (ICEDataException e)
		{
			throw new ICEInvalidResultSetException(e.getMessage());
		}

	}

	/**
	 * Removes the item with the resource type <code>"resourceType"</code> and
	 * identifier <code>"key"</code> from the list of entities stored by the
	 * workroom implementation.
	 * 
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @param key item identifier
	 * @exception ICEDataException if deletion has failed
	 */
	public void delete(ICEWorkroomItemTypes resourceType, String key) throws ICEDataException, IOException
	{
		// Untracking happens after the implementation delete, so a failed delete leaves the key
		// queued. Types not listed below are deleted but were never tracked.
		workroom.delete(resourceType, key);

		if (resourceType == ICEWorkroomItemTypes.RESULT_SET_TYPE)
		{
			resultSets.remove(key);
		}
		else if (resourceType == ICEWorkroomItemTypes.VOCABULARY_TYPE)
		{
			vocabularies.remove(key);
		}
		else if (resourceType == ICEWorkroomItemTypes.SAVED_SEARCH_TYPE)
		{
			savedSearches.remove(key);
		}
		else if (resourceType == ICEWorkroomItemTypes.LIST_TYPE)
		{
			lists.remove(key);
		}
	}

	/**
	 * Deletes a saved search.
	 * 
	 * @param savedSearchID saved search's identifier
	 * @return <code>true</code> if the saved search is deleted from this
	 *         workroom, <code>false</code> otherwise
	 */
	public boolean deleteSavedSearch(String savedSearchID) throws IOException
	{
		return workroom.deleteSavedSearch(savedSearchID);
	}

	/**
	 * Removes and destroys all temporary objects from this workroom.
	 */
	public void deleteTemporary()
	{
		workroom.deleteTemporary();
	}

	/**
	 * Deletes the temporary location directory (e.g. for session based
	 * workrooms).
	 * 
	 */
	public boolean deleteTemporaryLocation()
	{
		return workroom.deleteTemporaryLocation();
	}

	/**
	 * Checks if the item specified by its identifier <code>"key"</code> still
	 * exists in this workroom .
	 * 
	 * @param key item identifier
	 * @return <code>true</code> if the item exists in workroom,
	 *         <code>false</code> otherwise
	 */
	public boolean exists(String key)
	{
		return workroom.exists(key);
	}

	/**
	 * Checks if the item which have the type <code>"resourceType"</code>
	 * specified by its identifier <code>"key"</code> still exists in this
	 * workroom.
	 * 
	 * @param key item identifier
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @return <code>true</code> if the item exists in workroom,
	 *         <code>false</code> otherwise
	 */
	public boolean exists(ICEWorkroomItemTypes resourceType, String key)
	{
		return workroom.exists(resourceType, key);
	}

	/**
	 * Denies access to the result set with identifier <code>"key"<code>.
	 * 
	 * @param key result set identifier
	 * @exception IOException
	 * @exception ICEInvalidResultSetException if no result set is associated
	 *                with the <code>"key"<code>
	 */
	public void free(String key) throws IOException, ICEInvalidResultSetException
	{
		try
		{
			workroom.free(ICEWorkroomItemTypes.RESULT_SET_TYPE, key);
		}
		catch (ICEDataException e)
		{
			throw new ICEInvalidResultSetException(e.getMessage());
		}
	}

	/**
	 * Denies access to the item which has the resource type
	 * <code>"resourceType"</code> and identifier <code>"key"<code>.
	 * 
	 * @param key item identifier
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @exception IOException
	 * @exception ICEDataException if freeing the item has failed
	 */
	public void free(ICEWorkroomItemTypes resourceType, String key) throws IOException, ICEDataException
	{
		workroom.free(resourceType, key);
	}

	/**
	 * Gets the base of the workroom implementation.
	 * 
	 * @see com.soldetix.ice.util.data.workroom.ICEWorkroomImplementation
	 */
	ICEWorkroomImplementation getBaseImplementation()
	{
		return workroom.getBase();
	}

	/**
	 * Gets the workroom implementation.
	 * 
	 * @see com.soldetix.ice.util.data.workroom.ICEWorkroomImplementation
	 */
	ICEWorkroomImplementation getImplementation()
	{
		return this.workroom;
	}

	/**
	 * Returns the base reference for this workroom.
	 * 
	 * @return ICEWorkroom object
	 */
	public ICEWorkroom getBase()
	{
		return this.base;
	}

	/**
	 * Sets the base reference for this workroom.
	 * 
	 * @param base reference
	 */
	public void setBase(ICEWorkroom base)
	{
		this.base = base;
	}

	/**
	 * Gets the terms list extracted from the result set with identifier
	 * <code>"key"</code>.
	 * 
	 * @param key the result set identifier
	 * @return <code>ICETermsExtracted</code> associated to the result set
	 *         <code>key</code>
	 * @exception ICEInvalidResultSetException if the result set <code>key</code>
	 *                was not found
	 * @exception IOException
	 */
	public ICETermsExtracted getExtractedTerms(String key) throws ICEInvalidResultSetException, IOException
	{
		return workroom.getExtractedTerms(key);
	}

	/**
	 * Returns the number of documents associated with the result set with
	 * identifier <code>"key"</code>.
	 * 
	 * @param key result set identifier
	 * @return number of documents associated with <code>key</code>
	 * @exception ICEInvalidResultSetException if no result set is associated
	 *                with the <code>key</code>
	 * @exception IOException
	 */
	public int getHits(String key) throws ICEInvalidResultSetException, IOException
	{
		return workroom.getHits(key);
	}

	/**
	 * Gets the metadata information for the item with the type
	 * <code>"resourceType"</code> and with the key <code>"key"</code>.
	 * 
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @param key item identifier
	 * @return the item metadata
	 * @exception ICEDataException if the metadata could not be retrieved
	 */
	public ICEWorkroomItemMetaData getMetaData(ICEWorkroomItemTypes resourceType, String key)
		throws ICEDataException
	{
		return workroom.getMetaData(resourceType, key);
	}

	/**
	 * Returns the query used to form the result set with identifier
	 * <code>"key"</code>.
	 * 
	 * @param key result set identifier
	 * @return the query used to form <code>key</code>
	 * @exception ICEInvalidResultSetException if no result set is associated
	 *                with the <code>key</code>
	 * @exception IOException
	 */
	public String getQuery(String key) throws ICEInvalidResultSetException, IOException
	{
		try
		{
			return workroom.getQuery(ICEWorkroomItemTypes.RESULT_SET_TYPE, key);
		}
		catch (ICEDataException e)
		{
			throw new ICEInvalidResultSetException(e.getMessage());
		}

	}

	/**
	 * Returns the query used to form the item with the type
	 * <code>"resourceType"</code> and identifier <code>"key"</code>.
	 * 
	 * @param key item identifier
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @return the query used to form the item <code>"key"</code>
	 * @exception ICEDataException
	 * @exception IOException
	 */
	public String getQuery(ICEWorkroomItemTypes resourceType, String key) throws ICEDataException, IOException
	{
		return workroom.getQuery(resourceType, key);
	}

	/**
	 * Gets a saved search from this workroom.
	 * 
	 * @param savedSearchID identifier of the saved search to return
	 * @return saved search, the saved search with the specified identifier
	 * @throws IOException
	 * @throws ICEDataException
	 */
	public ICESavedSearch getSavedSearch(String savedSearchID) throws IOException, ICEDataException
	{
		return workroom.getSavedSearch(savedSearchID);
	}

	/**
	 * Gets the metadata information for a saved search.
	 * 
	 * @param savedSearchID identifier of the saved search to return
	 * @return metadata information for a saved search
	 * @throws IOException
	 * @throws ICEDataException
	 */
	public ICESavedSearchMetaData getSavedSearchMetaData(String savedSearchID) throws IOException,
		ICEDataException
	{
		return workroom.getSavedSearchMetaData(savedSearchID);
	}

	/**
	 * Returns the number of saved searches in this workroom.
	 * 
	 * @return number of saved searches in this workroom
	 */
	public int getSizeSavedSearches()
	{
		return workroom.getSizeSavedSearches();
	}

	/**
	 * Returns the list of result sets stored in the workroom which have the
	 * specified temporality <code>"temporality"</code>. The list contains the
	 * result set metadata.
	 * 
	 * @param temporality temporality for result sets list, (<code>1</code>
	 *            -temporary/<code>2</code>-persistent)
	 * @return the list of metadata as a <code>ResultSetMetaData</code> array
	 * @see com.soldetix.ice.util.data.workroom.ICEResultSetMetaData
	 */
	public ICEResultSetMetaData[] list(int temporality)
	{
		return workroom.list(temporality);
	}

	/**
	 * Returns the list of items stored in this workroom which have the
	 * specified type <code>"resourceType"</code>. The list contains the item
	 * metadata.
	 * 
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @param temporality list's temporality for resultSets items (
	 *            <code>1</code>-temporary/<code>2</code>-persistent)
	 * @return the list of metadata as a <code>ICEWorkroomItemMetaData</code>
	 *         array
	 * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItemMetaData
	 */
	public ICEWorkroomItemMetaData[] list(ICEWorkroomItemTypes resourceType, int temporality)
	{
		return workroom.list(resourceType, temporality);
	}

	/**
	 * Lists the saved searches in this workroom between the beginning and the
	 * limit position specified.
	 * 
	 * @param beginPos beginning position
	 * @param maxPos limit position
	 * @return the saved searches between the beginning and the limit position
	 *         specified
	 */
	public ICESavedSearch[] listSavedSearches(int beginPos, int maxPos)
	{
		return workroom.listSavedSearches(beginPos, maxPos);
	}

	/**
	 * Lists the saved searches in this workroom.
	 * 
	 * @return the saved searches in this workroom
	 */
	public ICESavedSearch[] listSavedSearches()
	{
		return workroom.listSavedSearches();
	}

	/**
	 * Loads a result set identified by its name ( <code>"key"</code>) in the
	 * string format.
	 * 
	 * @param key result set identifier
	 * @return the string representation of the result set
	 * @exception ICEInvalidResultSetException if the result set could not be
	 *                loaded
	 * @exception IOException
	 */
	public String load(String key) throws ICEInvalidResultSetException, IOException
	{
		try
		{
			return workroom.loadItem(ICEWorkroomItemTypes.RESULT_SET_TYPE, key).toString();
		}
		catch (ICEDataException e)
		{
			throw new ICEInvalidResultSetException(e.getMessage());
		}
	}

	/**
	 * Loads the item which has the resource type <code>"resourceType"</code>
	 * and identifier <code>"key"</code> in the string format.
	 * 
	 * @param key item identifier
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @return a string with the item
	 * @exception IOException
	 * @exception ICEDataException
	 */
	public String load(ICEWorkroomItemTypes resourceType, String key) throws ICEDataException, IOException
	{
		return workroom.load(resourceType, key);
	}

	/**
	 * Loads the configuration of a result set identified by its name (
	 * <code>"key"</code>).
	 * 
	 * @param key result set identifier
	 * @return the result set configuration as a workroomItem object
	 * @exception ICEInvalidResultSetException if the result set could not be
	 *                loaded
	 * @exception IOException
	 */
	public ICEWorkroomItem loadItem(String key) throws ICEInvalidResultSetException, IOException
	{
		try
		{
			return workroom.loadItem(ICEWorkroomItemTypes.RESULT_SET_TYPE, key);
		}
		catch (ICEDataException e)
		{
			throw new ICEInvalidResultSetException(e.getMessage());
		}
	}

	/**
	 * Loads the configuration of the item which has the resource type
	 * <code>"resourceType"</code> and identifier <code>"key"</code>.
	 * 
	 * @param key item identifier
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @return the configuration of the item as a workroomItem object
	 * @exception IOException
	 * @exception ICEDataException
	 */
	public ICEWorkroomItem loadItem(ICEWorkroomItemTypes resourceType, String key) throws ICEDataException,
		IOException
	{
		return workroom.loadItem(resourceType, key);
	}

	/**
	 * Writes a log message through the workroom log.
	 * 
	 * @param level the log level that is associated with the message
	 * @param message message to be logged
	 */
	public void log(int level, String message)
	{
		workroom.log(level, message);
	}

	/**
	 * Creates a new item with given resource type <code>"resourceType"</code>
	 * having the specified temporality <code>"temporality"</code>(e.g.
	 * temporary/persistent).
	 * 
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @param temporality item temporality flag: temporary or persistent
	 * @return a new workroom item
	 * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItemTypes
	 */
	public ICEWorkroomItem newItem(ICEWorkroomItemTypes resourceType, int temporality)
	{
		// Only TEMPORARY items are queued, and the key comes from the name the implementation
		// assigned. Other resource types are not tracked and so are not removed by
		// deleteSessionTemporaryItems.
		ICEWorkroomItem item = workroom.newItem(resourceType, temporality);

		if (temporality == TEMPORARY)
		{
			String key = item.getName();

			if (resourceType == ICEWorkroomItemTypes.RESULT_SET_TYPE)
			{
				// The contains check keeps a key from being queued twice. ConcurrentLinkedQueue
				// does not deduplicate, and check-then-add is not atomic, so two threads racing on
				// the same key can still queue it twice; a second delete attempt then fails and is
				// swallowed.
				if (!resultSets.contains(key)) resultSets.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.VOCABULARY_TYPE)
			{
				if (!vocabularies.contains(key)) vocabularies.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.SAVED_SEARCH_TYPE)
			{
				if (!savedSearches.contains(key)) savedSearches.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.LIST_TYPE)
			{
				if (!lists.contains(key)) lists.add(key);
			}
		}

		return item;
	}

	/**
	 * Creates a new item with the given identifier and having the specified
	 * temporality <code>"temporality"</code>(e.g. temporary/persistent).
	 * 
	 * @param id item identifier
	 * @param resourceType workroom entities type (e.g. collection, result set,
	 *            system, dynamic list, vocabulary terms)
	 * @param temporality item temporality flag: temporary or persistent
	 * @return a new workroom item
	 */
	public ICEWorkroomItem newItem(String id, ICEWorkroomItemTypes resourceType, int temporality)
	{
		ICEWorkroomItem item = workroom.newItem(id, resourceType, temporality);

		// Same tracking as the other newItem, but keyed by the caller-supplied id rather than
		// item.getName().
		if (temporality == TEMPORARY)
		{
			if (resourceType == ICEWorkroomItemTypes.RESULT_SET_TYPE)
			{
				if (!resultSets.contains(id)) resultSets.add(id);
			}
			else if (resourceType == ICEWorkroomItemTypes.VOCABULARY_TYPE)
			{
				if (!vocabularies.contains(id)) vocabularies.add(id);
			}
			else if (resourceType == ICEWorkroomItemTypes.SAVED_SEARCH_TYPE)
			{
				if (!savedSearches.contains(id)) savedSearches.add(id);
			}
			else if (resourceType == ICEWorkroomItemTypes.LIST_TYPE)
			{
				if (!lists.contains(id)) lists.add(id);
			}
		}

		return item;
	}

	/**
	 * Creates a new item from the given content and having the specified
	 * temporality <code>"temporality"</code>(e.g. temporary/persistent).
	 * 
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @param content item content
	 * @param temporality item temporality flag: temporary or persistent
	 * @return a new workroom item
	 * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItemTypes
	 */
	public ICEWorkroomItem newItem(ICEWorkroomItemTypes resourceType, String content, int temporality)
	{
		ICEWorkroomItem item = workroom.newItem(resourceType, content, temporality);

		if (temporality == TEMPORARY)
		{
			String key = item.getName();

			if (resourceType == ICEWorkroomItemTypes.RESULT_SET_TYPE)
			{
				if (!resultSets.contains(key)) resultSets.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.VOCABULARY_TYPE)
			{
				if (!vocabularies.contains(key)) vocabularies.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.SAVED_SEARCH_TYPE)
			{
				if (!savedSearches.contains(key)) savedSearches.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.LIST_TYPE)
			{
				if (!lists.contains(key)) lists.add(key);
			}
		}

		return item;
	}

	/**
	 * Saves the result set configuration. A temporary result set is tracked
	 * for deletion at the end of the session.
	 * 
	 * @param key name of the result set
	 * @exception ICEInvalidResultSetException if saving the configuration of
	 *                the result set has failed
	 * @exception IOException
	 */
	public void save(String key) throws ICEInvalidResultSetException, IOException
	{
		// The item is loaded only to learn whether it is temporary. Load failures are ignored
		// here, so a missing item is simply not tracked, and save below still reports its own
		// error.
		ICEWorkroomItem workroomItem = null;

		try
		{
			workroomItem = workroom.loadItem(ICEWorkroomItemTypes.RESULT_SET_TYPE, key);
		}
		catch (ICEDataException e)
		{
		}
		catch (IOException e)
		{
		}

		// Tracking happens before the save. If the save then fails, the key stays queued and
		// session cleanup will try to delete it.
		if (workroomItem != null && workroomItem.isTemporary())
		{
			if (!resultSets.contains(key)) resultSets.add(key);
		}

		try
		{
			workroom.save(ICEWorkroomItemTypes.RESULT_SET_TYPE, key);
		}
		catch (ICEDataException e)
		{
			throw new ICEInvalidResultSetException(e.getMessage());
		}
	}

	/**
	 * Saves the item configuration of an item of resource type
	 * <code>"resourceType"</code> kept in the workroom under its own name
	 * (<code>"key"</code>). A temporary item is tracked for deletion at the
	 * end of the session.
	 * 
	 * @param key name of the item
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @exception ICEDataException if saving the item configuration has failed
	 * @exception IOException
	 */
	public void save(ICEWorkroomItemTypes resourceType, String key) throws ICEDataException, IOException
	{
		// Same as save(String): a load failure only skips tracking, and save decides success. A
		// non-temporary item is never queued.
		ICEWorkroomItem workroomItem = null;
		try
		{
			workroomItem = workroom.loadItem(resourceType, key);
		}
		catch (ICEDataException e)
		{
		}
		catch (IOException e)
		{
		}

		if (workroomItem != null && workroomItem.isTemporary())
		{
			if (resourceType == ICEWorkroomItemTypes.RESULT_SET_TYPE)
			{
				if (!resultSets.contains(key)) resultSets.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.VOCABULARY_TYPE)
			{
				if (!vocabularies.contains(key)) vocabularies.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.SAVED_SEARCH_TYPE)
			{
				if (!savedSearches.contains(key)) savedSearches.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.LIST_TYPE)
			{
				if (!lists.contains(key)) lists.add(key);
			}
		}

		workroom.save(resourceType, key);
	}

	/**
	 * Defines the log where all log messages are written.
	 * 
	 * @param log the log used for writing the messages
	 */
	public void setLog(ICELog log)
	{
		workroom.setLog(log);
	}

	/**
	 * Sets the saved search object for the specified identifier.
	 * 
	 * @param savedSearchID identifier of the saved search
	 * @param savedSearch the saved search to set
	 * @throws IOException
	 */
	public void setSavedSearch(String savedSearchID, ICESavedSearch savedSearch) throws IOException
	{
		workroom.setSavedSearch(savedSearchID, savedSearch);
	}

	/**
	 * Stores the result set with identifier <code>"key"</code>.
	 * 
	 * @param key result set identifier
	 * @exception ICEInvalidResultSetException if no result set corresponds to
	 *                the value <code>"key"</code>
	 * @exception IOException
	 */
	public void store(String key) throws ICEInvalidResultSetException, IOException
	{
		try
		{
			workroom.store(ICEWorkroomItemTypes.RESULT_SET_TYPE, key);
		}
		catch (ICEDataException e)
		{
			throw new ICEInvalidResultSetException(e.getMessage());
		}
	}

	/**
	 * Stores the item which has the resource type <code>"resourceType"</code>
	 * with identifier <code>"key"</code>.
	 * 
	 * @param key item identifier
	 * @param resourceType item type, types manipulated by the
	 *            <code>workroom</code>
	 * @exception ICEDataException
	 * @exception IOException
	 */
	public void store(ICEWorkroomItemTypes resourceType, String key) throws ICEDataException, IOException
	{
		workroom.store(resourceType, key);
	}

	/**
	 * Updates the <code>"value"</code> list of documents (results) associated
	 * with the result set with identifier <code>"key"</code>.
	 * 
	 * @param key result set identifier
	 * @param value a <code>ICEList</code> object with documents associated
	 *            with <code>"key"</code> result set
	 * @throws ICEInvalidResultSetException if updating the <code>"value"</code>
	 *             list of documents associated with the <code>"key"</code>
	 *             result set has failed
	 * @throws IOException 
	 * @see com.soldetix.ice.util.data.ICEList
	 */
	public void update(String key, ICEList value) throws ICEInvalidResultSetException, IOException
	{
		workroom.update(key, value);
	}

	/**
	 * Updates the <code>"record"</code> document content associated with the
	 * result set with identifier <code>"key"</code>.
	 * 
	 * @param key result set identifier
	 * @param record a <code>ICERecord</code> object that contains a
	 *            document record associated with the <code>"key"</code> result
	 *            set
	 * @throws ICEInvalidResultSetException if updating the <code>"record"</code>
	 *             record content associated with the <code>"key"</code> result
	 *             set has failed
	 * @throws IOException 
	 * @see com.soldetix.ice.util.data.ICERecord
	 */
	public void update(String key, ICERecord record) throws ICEInvalidResultSetException,IOException
	{
		workroom.update(key, record);
	}

	/**
	 * Updates the entry with identifier <code>"key"</code> with the data of
	 * <code>"workroomItem"</code>. The resource type is taken from the item
	 * metadata.
	 * 
	 * @param key item identifier
	 * @param workroomItem the item with updated data
	 * @exception ICEDataException 
	 * @exception IOException
	 */
	public void update(String key, ICEWorkroomItem workroomItem) throws ICEDataException, IOException
	{
		// The type comes from the item's own metadata, not from the caller. A null metadata throws
		// NullPointerException before anything is tracked or updated.
		ICEWorkroomItemTypes resourceType = workroomItem.getMetaData().getResourceType();
		// Tracking happens before the update call, so a failing update still leaves a temporary
		// key queued for deletion.
		if (workroomItem.isTemporary())
		{
			if (resourceType == ICEWorkroomItemTypes.RESULT_SET_TYPE)
			{
				if (!resultSets.contains(key)) resultSets.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.VOCABULARY_TYPE)
			{
				if (!vocabularies.contains(key)) vocabularies.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.SAVED_SEARCH_TYPE)
			{
				if (!savedSearches.contains(key)) savedSearches.add(key);
			}
			else if (resourceType == ICEWorkroomItemTypes.LIST_TYPE)
			{
				if (!lists.contains(key)) lists.add(key);
			}
		}
		
		workroom.update(key, workroomItem);
	}

	/**
	 * Updates the <code>"termsExtracted"</code> list of terms extracted
	 * associated with the result set with identifier <code>"key"</code>.
	 * 
	 * @param key result set identifier
	 * @param termsExtracted a <code>ICETermsExtracted</code> object with terms
	 *            extracted associated with <code>"key"</code> result set
	 * @throws ICEInvalidResultSetException if updating the
	 *             <code>"termsExtracted"</code> list of terms associated with
	 *             the <code>"key"</code> result set has failed
	 * @throws IOException 
	 * @see com.soldetix.ice.util.data.ICETermsExtracted
	 */
	public void update(String key, ICETermsExtracted termsExtracted) throws ICEInvalidResultSetException,
		IOException
	{
		workroom.update(key, termsExtracted);
	}

	/**
	 * Updates a vocabulary in this workroom.
	 * 
	 * @param vocabularyKey vocabulary key
	 * @param vocabulary vocabulary 
	 * @throws ICEDataException
	 * @throws IOException 
	 */
	public void update(String vocabularyKey, ICEVocabulary vocabulary) throws ICEDataException, IOException
	{
		// Vocabularies are tracked only when temporary. A persistent vocabulary already queued
		// under this key is not removed from the queue.
		if (vocabulary.isTemporary())
		{
			if (!vocabularies.contains(vocabularyKey)) vocabularies.add(vocabularyKey);
		}
		workroom.update(vocabularyKey, vocabulary);
	}

}
