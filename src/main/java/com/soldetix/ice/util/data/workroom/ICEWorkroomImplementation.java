/*
 * Keeps a reference-counted cache of workroom items (result sets, vocabularies, saved searches)
 * keyed by name, backed by a temporary and a persistent repository, and can pass temporary items
 * on to an optional base workroom of the same class. Callers must allocate a name first, which
 * creates or reuses an ICEWorkroomItemReference carrying a TEMPORARY or PERSISTENT bit flag; they
 * then load, update, append or save through that reference, and finally free it. The last free
 * writes a modified item back unless it is marked for deletion, then removes the entry. Most item
 * operations on a temporary item that was also allocated in the base are forwarded there, and most
 * of them then mark the reference as used from base so later calls go straight to the base. Saved
 * searches bypass the cache and go directly to the persistent repository.
 */
package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEInvalidListException;
import com.soldetix.ice.util.data.ICEInvalidResultSetException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICEResultSet;
import com.soldetix.ice.util.data.ICEResultSetFactory;
import com.soldetix.ice.util.data.ICESavedSearch;
import com.soldetix.ice.util.data.ICETermsExtracted;
import com.soldetix.ice.util.data.vocabulary.ICEVocabulary;
import com.soldetix.ice.util.data.xml.ICEBigListFactory;
import com.soldetix.ice.util.data.xml.ICEBigResultSet;
import com.soldetix.ice.util.data.xml.ICEBigResultSetFactory;
import com.soldetix.ice.util.data.xml.ICEXmlTermsExtractedFactory;
import com.soldetix.ice.util.log.ICELog;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

/**
 * allocate and free lock the whole workroom, while the other item methods look the reference up
 * without that lock and then lock only the reference itself, so work on different items can
 * overlap.
 */
public class ICEWorkroomImplementation {

    /**
     * Each map holds the live references for one resource type, keyed by item name;
     * getItemManagers picks the map, allocate puts entries, the free that reaches a count of zero
     * removes them and cleanUp clears all three.
     */
    private HashMap<String,ICEWorkroomItemReference> resultSets = new HashMap<String,ICEWorkroomItemReference>();
    private HashMap<String,ICEWorkroomItemReference> vocabularySets = new HashMap<String,ICEWorkroomItemReference>();
    private HashMap<String,ICEWorkroomItemReference> savedSearches = new HashMap<String,ICEWorkroomItemReference>();
    private ICELog log = null;
    /**
     * Each factory is bound to one repository; they start null, are built on first use by
     * getListFactory and getResultSetFactory, and are rebuilt when a repository is replaced.
     */
    private ICEListFactory persistentListFactory = null;
    private ICEListFactory temporaryListFactory = null;
    private ICEResultSetFactory persistentResultSetFactory = null;
    private ICEResultSetFactory  temporaryResultSetFactory = null;
    /**
     * One terms factory shared by every instance; appendSelection uses it only to make an empty
     * terms object when a result set has none yet.
     */
    private static ICEXmlTermsExtractedFactory termsFactory = new ICEXmlTermsExtractedFactory();

    private ICEWorkroomItemRepository persistentRepository = null;
    private ICEWorkroomItemRepository temporaryRepository = null;

    /**
     * Bit flags: every test is (flag & X) == X, so 3 carries both bits; allocate reads 3 as a
     * request to find the item in the repositories, and the factory getters send any value with
     * bit 1 to the temporary side.
     */
    public static final int TEMPORARY = 1;
    public static final int PERSISTENT = 2;

    /**
     * Optional workroom in which temporary items are also allocated; when null every operation
     * stays local. Calls to it can in turn reach its own base.
     */
    private ICEWorkroomImplementation base = null;

    /**
     * The repositories are stored before cleanUp runs because cleanUp dereferences both of them;
     * it empties the maps, deletes every temporary item and cleans both repositories, so a new
     * workroom starts with nothing allocated. An IOException from that clean-up is dropped.
     */
    public ICEWorkroomImplementation(ICEWorkroomItemRepository permanentHandler, ICEWorkroomItemRepository temporary, ICEWorkroomImplementation base) {

        this.persistentRepository = permanentHandler;
        this.temporaryRepository = temporary;
        this.base = base;
        try {
            cleanUp();
        } catch (IOException e) {
            // No Action required
        }
    }

    /**
     * Result set form; any ICEDataException, including one for an unknown type, is rethrown as
     * ICEInvalidResultSetException with the same message.
     */
    public synchronized int allocate(String itemName, int flag) throws ICEInvalidResultSetException {

        try {
            return allocate(ICEWorkroomItemTypes.RESULT_SET_TYPE, itemName, flag);
        } catch (ICEDataException e) {
            throw new ICEInvalidResultSetException(e.getMessage());
        }
    }

    /**
     * Creates or reuses the reference for a name and returns its flag. A first allocation fixes
     * the storage side; a repeat allocation only raises the count and keeps the stored flag, so
     * the new flag matters only for the base step below.
     */
    public synchronized int allocate(ICEWorkroomItemTypes resourceType, String itemName, int flag) throws ICEDataException {

        log(ICELog.DEBUG,"Allocating Item with name: " + itemName);

        if (itemName == null) {
            throw new ICEInvalidResultSetException("Invalid Workroom Item name.");
        }

        ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);
        // With flag 3 the temporary repository is asked first, so a name stored in both
        // repositories resolves to TEMPORARY.
        int itemType = flag;

        if (itemReference == null) {

            // Example: flag 3 for a name stored only persistently gives PERSISTENT; for a name
            // stored nowhere it falls back to TEMPORARY. Any other flag value is kept as given.
            if (flag == 3) {
                if (temporaryRepository.exists(resourceType, itemName)) {
                    itemType = TEMPORARY;
                } else if (persistentRepository.exists(resourceType, itemName)) {
                    itemType = PERSISTENT;
                } else {
                    itemType = TEMPORARY;
                }
            }

            itemReference = new ICEWorkroomItemReference(itemType);
            putReference(resourceType, itemName, itemReference);
        } else {
            // Each allocate must be matched by one free; the count decides when free writes back
            // and drops the entry.
            itemReference.incrementReferences();
            log(ICELog.DEBUG,"Item already in cache. Referenced by " + itemReference.getReferences() + " objects.");
        }

        // This tests the caller's flag, not the resolved one: flag 3 has bit 1, so the base gets
        // an allocation even when the name resolved to PERSISTENT. Each such call allocates once
        // more in the base, and each later free releases the base once.
        if (base != null && (flag & TEMPORARY) == TEMPORARY) {
            base.allocate(resourceType, itemName, TEMPORARY);
            itemReference.setBaseAllocated(true);
        }

        return itemReference.getFlag();
    }

    public synchronized void free(String resultSetName) throws IOException, ICEInvalidResultSetException {

        try {
            free(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
        } catch (ICEDataException e) {
            throw new ICEInvalidResultSetException(e.getMessage());
        }
    }

    /**
     * Drops one reference. At a count of zero a cached, modified item not marked for deletion is
     * written to each repository whose bit is set, the entry leaves the map, and a pending delete
     * is carried out. The base is released on every call that gets past the write-back, matching
     * the base allocation each allocate made.
     */
    public synchronized void free(ICEWorkroomItemTypes resourceType, String itemName) throws IOException, ICEDataException {

        if (itemName == null) {
            throw new ICEInvalidResultSetException("Invalid WorkroomItem name: null.");
        }

        log(ICELog.DEBUG,"Freeing WorkroomItem with name: " + itemName);
        ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);

        if (itemReference == null) {
            throw new ICEInvalidResultSetException("Cannot free WorkroomItems with name: " + itemName + ". Item not allocated.");
        }

        // Locking the reference keeps save, delete and the other per-item methods on this item
        // from running between the count change and the write-back.
        synchronized (itemReference) {

            itemReference.decrementReferences();
            log(ICELog.DEBUG,"WorkroomItems references: " + itemReference.getReferences());

            int type = itemReference.getFlag();
            // Example: two allocate calls followed by two frees leave counts 1 then 0, and only
            // the second free saves, removes and deletes.
            if (itemReference.getReferences() <= 0) {
                try {
                    ICEWorkroomItem item = itemReference.getWorkroomItem();
                    if (item != null && item.isModified() && !itemReference.isDeleteMark()) {
                        if ((type & TEMPORARY) == TEMPORARY) {
                            log(ICELog.DEBUG,"Saving WorkroomItem with name: " + itemName + " using handler " + temporaryRepository);
                            item.setTemporary(true);
                            temporaryRepository.save(itemName, item);
                        }
                        if ((type & PERSISTENT) == PERSISTENT) {
                            log(ICELog.DEBUG,"Saving WorkroomItem with name: " + itemName + " using handler " + persistentRepository);
                            item.setTemporary(false);
                            persistentRepository.save(itemName, item);
                        }
                    }
                } catch (IOException exception) {
                    // There was something wrong when we tried to save
                    // intermediary results. Keep the entry and its reference so the free can be retried.
                    itemReference.incrementReferences();
                    throw exception;
                }

                log(ICELog.DEBUG,"Removing ResultSet from the cache.");
                // The entry is removed before the repository deletes below, so a delete that
                // throws still leaves no map entry, and a later allocate starts a fresh reference.
                HashMap<String,ICEWorkroomItemReference> table = getItemManagers(resourceType);
                table.remove(itemName);

                // Now, if the ResultSet should be deleted, do it
                if (itemReference.isDeleteMark()) {
                    if ((type & TEMPORARY) == TEMPORARY) {
                        log(ICELog.DEBUG,"Deleting ResultSet with name: " + itemName + " using handler " + temporaryRepository);
                        temporaryRepository.delete(resourceType, itemName);
                    }
                    if ((type & PERSISTENT) == PERSISTENT) {
                        log(ICELog.DEBUG,"Deleting ResultSet with name: " + itemName + " using handler " + persistentRepository);
                        persistentRepository.delete(resourceType, itemName);
                    }
                }
            }
            // Any failure while releasing the base is ignored, so the call still returns after the
            // local clean-up.
            if (base != null && itemReference.isBaseAllocated()) {
                try {
                    base.free(resourceType, itemName);
                } catch (Exception e) {
                }
            }
        }
    }

    public void save(String resultSetName) throws ICEInvalidResultSetException, IOException {

        try {
            save(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
        } catch (ICEDataException e) {
            throw new ICEInvalidResultSetException(e.getMessage());
        }
    }

    /**
     * Writes the cached item to the repository for each set bit and clears its modified flag and
     * the delete mark. On the temporary side an item used from the base is saved by the base
     * instead. The name is reset to the allocation key before writing, so the stored copy carries
     * that name.
     */
    public void save(ICEWorkroomItemTypes resourceType, String itemName) throws ICEDataException, IOException {

        if (itemName == null) {
            throw new ICEDataException("Invalid Item name: null.");
        }

        log(ICELog.DEBUG,"Saving Item with name:" + itemName);
        ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);

        if (itemReference == null) {
            throw new ICEDataException("Cannot save. Item not allocated.");
        }

        synchronized (itemReference) {

            int type = itemReference.getFlag();
            // Nothing cached and nothing held by the base means there is no content to write; the
            // call only logs and returns, leaving the delete mark unchanged.
            if (itemReference.getWorkroomItem() == null && !itemReference.isUsedFromBase()) {
                log(ICELog.NOTICE,"Nothing to save. Item with name: " + itemName + " is empty.");
                return;
            }
            if ((type & TEMPORARY) == TEMPORARY) {
                if (base != null && itemReference.isUsedFromBase()) {
                    log(ICELog.DEBUG,"Delegating save request to the base workroom.");
                    base.save(resourceType, itemName);
                } else {
                    log(ICELog.DEBUG,"Saving Item with name: " + itemName + " using handler " + temporaryRepository);
                    itemReference.getWorkroomItem().setTemporary(true);
                    itemReference.getWorkroomItem().setName(itemName);
                    temporaryRepository.save(itemName, itemReference.getWorkroomItem());
                    itemReference.getWorkroomItem().setModified(false);
                }
            }
            // The persistent write is skipped when nothing is cached locally, which is the case
            // for an item used from the base.
            if ((type & PERSISTENT) == PERSISTENT) {
                log(ICELog.DEBUG,"Saving Item with name: " + itemName + " using handler " + persistentRepository);
                if (itemReference.getWorkroomItem() != null) {
                    itemReference.getWorkroomItem().setTemporary(false);
                    itemReference.getWorkroomItem().setName(itemName);
                    persistentRepository.save(itemName, itemReference.getWorkroomItem());
                    itemReference.getWorkroomItem().setModified(false);
                }
            }
            // A completed save cancels any deletion that delete marked while the item was shared.
            itemReference.setDeleteMark(false);
        }
    }

    /**
     * Adds one list to a result set. Every failure, including the name and allocation checks here,
     * leaves this method as an IOException carrying only the original message.
     */
    public void append(String resultSetName, ICEList list) throws ICEInvalidResultSetException, IOException {

        try {
            if (resultSetName == null) {
                throw new ICEInvalidResultSetException("Invalid ResultSet name: null.");
            }

            log(ICELog.DEBUG,"Appending list to ResultSet with name: " + resultSetName);
            ICEWorkroomItemReference resultSetReference = resultSets.get(resultSetName);

            if (resultSetReference == null) {
                throw new ICEInvalidResultSetException("Cannot append list. ResultSet not allocated.");
            }

            synchronized (resultSetReference) {
                // Forwarding rule shared by the item methods: once used from base, calls go to the
                // base; otherwise a temporary item allocated in the base is forwarded and the
                // reference switched to used from base. A used-from-base reference with no base
                // falls through to local handling.
                if (resultSetReference.isUsedFromBase()) {
                    if (base != null) {
                        log(ICELog.DEBUG, "Delegating append list request to the base workroom.");
                        base.append(resultSetName, list);
                        return;
                    }
                } else {
                    if ((resultSetReference.getFlag() & TEMPORARY) == TEMPORARY && base != null && resultSetReference.isBaseAllocated()) {
                        log(ICELog.DEBUG, "Delegating append list request to the base workroom.");
                        base.append(resultSetName, list);
                        resultSetReference.setUsedFromBase(true);
                        return;
                    }
                }
                ICEResultSet resultSet = (ICEResultSet) resultSetReference.getWorkroomItem();
                // With no cached result set, an empty one is built by the factory for the item's
                // side, cached by update and written by save. update caches what newWorkroomItem
                // builds from the result set's text, so the variable is read again from the
                // reference before the list is added.
                if (resultSet == null) {
                    resultSet = (ICEResultSet) ICEWorkroomItemFactory.newWorkroomItem(ICEWorkroomItemTypes.RESULT_SET_TYPE, getResultSetFactory(resultSetReference.getFlag()));
                    resultSet.setName(resultSetName);
                    update(resultSetName, resultSet);
                    save(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
                    resultSet = (ICEResultSet) resultSetReference.getWorkroomItem();
                }

                resultSet.addList(list);
                // Adding content cancels a pending deletion.
                resultSetReference.setDeleteMark(false);
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Adds a selection string to the result set's extracted terms, creating an empty terms object
     * from the shared factory when there is none, and setting the terms back on the result set.
     * Null names and selections fail with ICEDataException before any lookup.
     */
    public void appendSelection(String resultSetName, String selection) throws ICEDataException, IOException {

        if (resultSetName == null) {
            throw new ICEDataException("Invalid ResultSet name: null.");
        }

        if (selection == null) {
            throw new ICEDataException("Invalid Selection name: null.");
        }

        log(ICELog.DEBUG,"ExtractedTerms updating ResultSet with name: " + resultSetName);
        ICEWorkroomItemReference resultSetReference = resultSets.get(resultSetName);

        if (resultSetReference == null) {
            throw new ICEInvalidResultSetException("Cannot update ExtractedTerms. ResultSet not allocated.");
        }

        synchronized (resultSetReference) {

            if (resultSetReference.isUsedFromBase()) {
                if (base != null) {
                    log(ICELog.DEBUG,"Delegating getExtractedTerms request to the base workroom.");
                    base.appendSelection(resultSetName, selection);
                    return;
                }
            } else {
                if ((resultSetReference.getFlag() & TEMPORARY) == TEMPORARY && base != null && resultSetReference.isBaseAllocated()) {
                    log(ICELog.DEBUG,"Delegating getExtractedTerms request to the base workroom.");
                    base.appendSelection(resultSetName, selection);
                    resultSetReference.setUsedFromBase(true);
                    return;
                }
            }

            ICEResultSet resultSet = (ICEResultSet) resultSetReference.getWorkroomItem();
            if (resultSet == null) {
                resultSet = (ICEResultSet) ICEWorkroomItemFactory.newWorkroomItem(ICEWorkroomItemTypes.RESULT_SET_TYPE, getResultSetFactory(resultSetReference.getFlag()));
                resultSet.setName(resultSetName);
                update(resultSetName, resultSet);
                save(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
                resultSet = (ICEResultSet) resultSetReference.getWorkroomItem();
            }

            ICETermsExtracted terms = resultSet.getExtractedTerms();
            if (terms == null) {
                terms = termsFactory.createEmptyTermsExtracted();
            }
            terms.addSelection(selection);
            resultSet.setExtractedTerms(terms);
        }
    }

    public void append(String vocabularyName, ICEVocabulary vocabulary) throws ICEInvalidResultSetException, IOException {

        try {
            append(ICEWorkroomItemTypes.VOCABULARY_TYPE, vocabularyName, vocabulary);
        } catch (ICEDataException e) {
            throw new ICEInvalidResultSetException(e.getMessage());
        }
    }

    /**
     * Result set form of the generic append; ICEDataException becomes
     * ICEInvalidResultSetException, and unlike the list form it declares no IOException.
     */
    public void append(String resultSetName, ICEResultSet content) throws ICEInvalidResultSetException {

        try {
            append(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName, content);
        } catch (ICEDataException e) {
            throw new ICEInvalidResultSetException(e.getMessage());
        }
    }

    /**
     * Merges content into an allocated item. With nothing cached, non-null content becomes the
     * cached item, rebuilt from content.toString() by the factory for the item's side and marked
     * modified so the last free saves it. With an item cached, result sets gain each list of
     * content and vocabularies gain each selected term source and term; other types are left as
     * they are.
     */
    public void append(ICEWorkroomItemTypes resourceType, String itemName, ICEWorkroomItem content) throws ICEDataException {

        if (itemName == null) {
            throw new ICEInvalidResultSetException("Invalid WorkroomItem name: null.");
        }

        log(ICELog.DEBUG,"Appending to WorkroomItem with name: " + itemName);
        ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);

        if (itemReference == null) {
            throw new ICEInvalidResultSetException("Cannot append. WorkroomItem not allocated.");
        }

        synchronized (itemReference) {

            if (itemReference.isUsedFromBase()) {
                if (base != null) {
                    log(ICELog.DEBUG,"Delegating WorkroomItem append request to the base workroom.");
                    base.append(resourceType, itemName, content);
                    return;
                }
            } else {
                if ((itemReference.getFlag() & TEMPORARY) == TEMPORARY && base != null && itemReference.isBaseAllocated()) {
                    log(ICELog.DEBUG,"Delegating WorkroomItem append request to the base workroom.");
                    base.append(resourceType, itemName, content);
                    itemReference.setUsedFromBase(true);
                    return;
                }
            }

            ICEWorkroomItem item = itemReference.getWorkroomItem();
            if (item == null) {
                if (content != null) {
                    itemReference.setWorkroomItem(ICEWorkroomItemFactory.newWorkroomItem(resourceType, content.toString(), getResultSetFactory(itemReference.getFlag())));
                    itemReference.getWorkroomItem().setModified(true);
                }
            } else {
                switch (resourceType) {
                    case RESULT_SET_TYPE: {

                        ICEResultSet resultSet = (ICEResultSet) item;
                        ICEResultSet contentResultSet = (ICEResultSet) content;
                        try {
                            int lists = contentResultSet.getLists();
                            // Lists are numbered from 1: a content set reporting 3 lists
                            // contributes getList(1), getList(2) and getList(3) in that order.
                            for (int i = 1; i <= lists; i++) {
                                resultSet.addList(contentResultSet.getList(i));
                            }
                            itemReference.setDeleteMark(false);

                        } catch (ICEDataException e) {
                            throw new ICEInvalidResultSetException(e.getMessage());
                        }
                        break;
                    }
                    case VOCABULARY_TYPE: {
                        ICEVocabulary vocabulary = (ICEVocabulary) item;
                        ICEVocabulary contentVocabulary = (ICEVocabulary) content;
                        try {
                            // Term sources and terms are numbered from 0, unlike result set lists,
                            // and sources are copied before terms.
                            int termsSources = contentVocabulary.getSelectedTermsSourceCount();
                            for (int i=0; i< termsSources; i++){
                                vocabulary.addSelectedTermSource(contentVocabulary.getSelectedTermSource(i));
                            }

                            int termsCount = contentVocabulary.getTermsCount();
                            for (int i=0; i<termsCount; i++){
                                vocabulary.addTerm(contentVocabulary.getTerm(i));
                            }

                            itemReference.setDeleteMark(false);

                        } catch (Exception e) {
                            // Any failure while copying, not only ICEDataException, surfaces as
                            // ICEInvalidResultSetException; sources and terms copied before it
                            // stay in the vocabulary.
                            throw new ICEInvalidResultSetException(e.getMessage());
                        }
                        break;
                    }
                    default: break;
                }
            }
        }
    }

    /**
     * Loads the result set and returns its text form through toString.
     */
    public String load(String resultSetName) throws ICEInvalidResultSetException, IOException {

        try {
            return loadItem(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName).toString();
        } catch (ICEDataException e) {
            throw new ICEInvalidResultSetException(e.getMessage());
        }
    }

    public ICEWorkroomItem loadItem(String resultSetName) throws ICEInvalidResultSetException, IOException {

        try {
            return loadItem(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
        } catch (ICEDataException e) {
            throw new ICEInvalidResultSetException(e.getMessage());
        }
    }

    public String load(ICEWorkroomItemTypes resourceType, String itemName) throws ICEDataException, IOException {

        return loadItem(resourceType, itemName).toString();
    }

    /**
     * Returns the cached item or fills the cache from storage. The order is the base (temporary
     * items allocated there), then the temporary repository, then the persistent repository, each
     * step only when its bit is set and nothing earlier succeeded. Repository failures are
     * swallowed; the only error is an IOException when no step yields an item.
     */
    public ICEWorkroomItem loadItem(ICEWorkroomItemTypes resourceType, String itemName) throws ICEDataException, IOException {

        if (itemName == null) {
            throw new ICEInvalidResultSetException("Invalid WorkroomItem name: null.");
        }

        log(ICELog.DEBUG,"Loading WorkroomItem with name: " + itemName);
        ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);

        if (itemReference == null) {
            throw new ICEInvalidResultSetException("Cannot load WorkroomItem. WorkroomItem not allocated.");
        }

        synchronized (itemReference) {

            ICEWorkroomItem resultSet = itemReference.getWorkroomItem();

            if (resultSet != null) {
                log(ICELog.DEBUG,"WorkroomItem already loaded.");
                return resultSet;
            }

            long start = System.currentTimeMillis();

            int flag = itemReference.getFlag();
            boolean loaded = false;

            if ((flag & TEMPORARY) == TEMPORARY) {
                if (base != null && itemReference.isBaseAllocated()) {

                    try {
                        log(ICELog.DEBUG,"Delegating WorkroomItem load request to the base workroom.");
                        // A base hit is returned without being cached here; the used-from-base
                        // mark makes later calls forward instead of reading the local cache.
                        resultSet = base.loadItem(resourceType, itemName);
                        itemReference.setUsedFromBase(true);
                        loaded = true;
                        return resultSet;
                    } catch (Throwable t) {
                        // Any throwable from the base, errors included, drops through to the
                        // temporary repository.
                        loaded = false;
                    }
                } else {
                    loaded = false;
                }
                if (!loaded) {
                    try {
                        log(ICELog.DEBUG,"Loading WorkroomItem from temporary repository.");
                        resultSet = temporaryRepository.load(resourceType, itemName);
                        // loaded turns true as soon as the call returns, even with null, so a
                        // temporary lookup that finds nothing without throwing keeps the
                        // persistent repository from being tried.
                        loaded = true;
                        log(ICELog.DEBUG,"WorkroomItem loaded from temporary repository");
                    } catch (Throwable t) {
                    }
                }
            }
            // Example: flag 2 skips the temporary block and reads only the persistent repository;
            // flag 1 never reaches this block.
            if ((flag & PERSISTENT) == PERSISTENT) {
                if (!loaded) {
                    try {
                        log(ICELog.DEBUG,"Loading WorkroomItem from persistent repository.");
                        resultSet = persistentRepository.load(resourceType, itemName);
                        log(ICELog.DEBUG,"WorkroomItem loaded form persistent repository");
                    } catch (Throwable t) {
                    }
                }
            }

            long end = System.currentTimeMillis();
            log(ICELog.DEBUG,"WorkroomItem loaded in: " + (end - start) + " ms.");

            // Null here covers every failed or empty lookup, since the exceptions above were
            // dropped.
            if (resultSet == null) {
                throw (new IOException("WorkroomItem " + itemName + " not found."));
            }
            itemReference.setWorkroomItem(resultSet);
            return resultSet;
        }
    }

    public void store(String resultSetName) throws ICEInvalidResultSetException, IOException {

        try {
            store(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
        } catch (ICEDataException e) {
            throw new ICEInvalidResultSetException(e.getMessage());
        }
    }

    /**
     * Fills the reference by reading the item with the same order as loadItem (base, temporary
     * repository, persistent repository) but returns nothing. An item already cached returns at
     * once; a base hit only marks the reference as used from base and caches nothing here.
     */
    public void store(ICEWorkroomItemTypes resourceType, String itemName) throws ICEDataException, IOException {

        if (itemName == null) {
            throw new ICEInvalidResultSetException("Invalid WorkRoomItem name: null.");
        }

        log(ICELog.DEBUG,"Storing WorkRoomItem with name: " + itemName);
        ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);

        if (itemReference == null) {
            throw new ICEInvalidResultSetException("Cannot store WorkroomItem. WorkRoom Item not allocated.");
        }

        synchronized (itemReference) {

            ICEWorkroomItem resultSet = itemReference.getWorkroomItem();

            long start = System.currentTimeMillis();

            if (resultSet != null) {
                log(ICELog.DEBUG,"WorkroomItem already stored.");
                return;
            }

            int flag = itemReference.getFlag();
            boolean stored = false;

            if ((flag & TEMPORARY) == TEMPORARY) {
                if (base != null && itemReference.isBaseAllocated()) {

                    try {
                        log(ICELog.DEBUG,"Delegating WorkroomItem store request to base workroom.");
                        base.store(resourceType, itemName);
                        itemReference.setUsedFromBase(true);
                        stored = true;
                        return;
                    } catch (Throwable t) {
                        stored = false;
                    }
                } else {
                    stored = false;
                }
                if (!stored) {
                    try {
                        log(ICELog.DEBUG,"Storing WorkRoomItem to temporary repository.");
                        // Reads the item from the temporary repository; the result is cached on
                        // the reference at the end.
                        resultSet = temporaryRepository.load(resourceType, itemName);
                        stored = true;
                        log(ICELog.DEBUG,"WorkRoomItem stored to temporary repository");
                    } catch (Throwable t) {
                    }
                }
            }

            if ((flag & PERSISTENT) == PERSISTENT) {
                if (!stored) {
                    try {
                        log(ICELog.DEBUG,"Storing WorkRoomItem to persistent repository.");
                        resultSet = persistentRepository.load(resourceType, itemName);
                        log(ICELog.DEBUG,"WorkRoomItem stored to persistent repository");
                    } catch (Throwable t) {
                    }
                }
            }

            long end = System.currentTimeMillis();
            log(ICELog.DEBUG,"WorkroomItem stored in: " + (end - start) + " ms.");

            if (resultSet == null) {
                throw (new IOException("WorkroomItem " + itemName + " not found."));
            }
            itemReference.setWorkroomItem(resultSet);
        }
    }

    /**
     * Replaces a list in the cached result set through resultSet.update. With nothing cached, an
     * empty result set is created, cached and saved, and the list is added rather than updated; an
     * ICEDataException from that set-up is ignored and the reference is read again.
     */
    public void update(String resultSetName, ICEList list) throws ICEInvalidResultSetException, IOException {

        if (resultSetName == null) {
            throw new ICEInvalidResultSetException("Invalid ResultSet name: null.");
        }

        log(ICELog.DEBUG,"List updating in the ResultSet with name: " + resultSetName);
        ICEWorkroomItemReference resultSetReference = resultSets.get(resultSetName);

        if (resultSetReference == null) {
            throw new ICEInvalidResultSetException("Cannot update list. ResultSet not allocated.");
        }

        synchronized (resultSetReference) {

            if (resultSetReference.isUsedFromBase()) {
                if (base != null) {
                    log(ICELog.DEBUG,"Delegating list update request to the base workroom.");
                    base.update(resultSetName, list);
                    return;
                }
            } else {
                if ((resultSetReference.getFlag() & TEMPORARY) == TEMPORARY && base != null && resultSetReference.isBaseAllocated()) {
                    log(ICELog.DEBUG,"Delegating list update request to the base workroom.");
                    base.update(resultSetName, list);
                    resultSetReference.setUsedFromBase(true);
                    return;
                }
            }

            ICEResultSet resultSet = (ICEResultSet) resultSetReference.getWorkroomItem();

            if (resultSet == null) {
                resultSet = (ICEResultSet) ICEWorkroomItemFactory.newWorkroomItem(ICEWorkroomItemTypes.RESULT_SET_TYPE, getResultSetFactory(resultSetReference.getFlag()));
                resultSet.setName(resultSetName);
                try {
                    update(resultSetName, resultSet);
                    save(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
                } catch (ICEDataException e) {
                }
                resultSet = (ICEResultSet) resultSetReference.getWorkroomItem();
                resultSet.addList(list);
            } else {
                try {
                    resultSet.update(list);
                } catch (ICEDataException e) {
                    throw new ICEInvalidResultSetException(e.getMessage());
                }

            }
            resultSetReference.setDeleteMark(false);
        }
    }

    /**
     * Updates one record in the cached result set, creating and saving an empty result set first
     * when none is cached. The delete mark is cleared only after the record update succeeds.
     */
    public void update(String resultSetName, ICERecord record) throws ICEInvalidResultSetException, IOException {

        if (resultSetName == null) {
            throw new ICEInvalidResultSetException("Invalid ResultSet name: null.");
        }

        log(ICELog.DEBUG,"Record updating ResultSet with name: " + resultSetName);
        ICEWorkroomItemReference resultSetReference = resultSets.get(resultSetName);

        if (resultSetReference == null) {
            throw new ICEInvalidResultSetException("Cannot update record. ResultSet not allocated.");
        }

        synchronized (resultSetReference) {
            if (resultSetReference.isUsedFromBase()) {
                if (base != null) {
                    log(ICELog.DEBUG,"Delegating record update request to the base workroom.");
                    base.update(resultSetName, record);
                    return;
                }
            } else {
                if ((resultSetReference.getFlag() & TEMPORARY) == TEMPORARY && base != null && resultSetReference.isBaseAllocated()) {
                    log(ICELog.DEBUG,"Delegating record update request to the base workroom.");
                    base.update(resultSetName, record);
                    resultSetReference.setUsedFromBase(true);
                    return;
                }
            }
            ICEResultSet resultSet = (ICEResultSet) resultSetReference.getWorkroomItem();

            if (resultSet == null) {
                resultSet = (ICEResultSet) ICEWorkroomItemFactory.newWorkroomItem(ICEWorkroomItemTypes.RESULT_SET_TYPE, getResultSetFactory(resultSetReference.getFlag()));
                resultSet.setName(resultSetName);
                try {
                    update(resultSetName, resultSet);
                    save(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
                } catch (ICEDataException e) {
                }
                resultSet = (ICEResultSet) resultSetReference.getWorkroomItem();
            }

            try {
                resultSet.update(record);
                resultSetReference.setDeleteMark(false);
            } catch (ICEDataException e) {
                throw new ICEInvalidResultSetException(e.getMessage());
            }
        }
    }

    /**
     * Replaces the cached item for a name, choosing the map from the item's own metadata rather
     * than from a parameter. The cached object is built by the factory for the item's side and
     * marked modified, so the last free writes it out.
     */
    public void update(String itemName, ICEWorkroomItem item) throws ICEDataException, IOException {

        if (itemName == null) {
            throw new ICEInvalidResultSetException("Invalid ResultSet name: null.");
        }

        log(ICELog.DEBUG,"Updating WorkroomItem with name: " + itemName);
        ICEWorkroomItemTypes resourceType = item.getMetaData().getResourceType();

        ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);

        if (itemReference == null) {
            throw new ICEInvalidResultSetException("Cannot update WorkroomItem. Item not allocated.");
        }

        synchronized (itemReference) {
            if (itemReference.isUsedFromBase()) {
                if (base != null) {
                    log(ICELog.DEBUG, "Delegating WorkroomItem update request to the base workroom.");
                    base.update(itemName, item);
                    return;
                }
            } else {
                if ((itemReference.getFlag() & TEMPORARY) == TEMPORARY && base != null && itemReference.isBaseAllocated()) {
                    log(ICELog.DEBUG, "Delegating WorkroomItem update request to the base workroom.");
                    base.update(itemName, item);
                    itemReference.setUsedFromBase(true);
                    return;
                }
            }

            if (item != null) {
                // A big result set known under another name is copied under itemName by the big
                // result set factory; the cast holds because every factory this class assigns is
                // an ICEBigResultSetFactory. A same-named item, or any other kind, is rebuilt from
                // its text form.
                if (item instanceof ICEBigResultSet && !itemName.equals(item.getName())) {
                    ICEBigResultSet rs = ((ICEBigResultSetFactory) getResultSetFactory(itemReference.getFlag())).createICEBigResultSet((ICEResultSet) item,itemName);
                    itemReference.setWorkroomItem(rs);
                    itemReference.getWorkroomItem().setModified(true);
                } else {
                    itemReference.setWorkroomItem(ICEWorkroomItemFactory.newWorkroomItem(resourceType, item.toString(), getResultSetFactory(itemReference.getFlag())));
                    itemReference.getWorkroomItem().setModified(true);
                }
            } else {
                itemReference.setWorkroomItem(null);
            }
            itemReference.setDeleteMark(false);
        }
    }

    /**
     * Replaces the result set's extracted terms with the given object, creating and saving an
     * empty result set first when none is cached.
     */
    public void update(String resultSetName, ICETermsExtracted extractedTerms) throws ICEInvalidResultSetException, IOException {

        if (resultSetName == null) {
            throw new ICEInvalidResultSetException("Invalid ResultSet name: null.");
        }

        log(ICELog.DEBUG,"Updating the extracted terms in the ResultSet with name: " + resultSetName);
        ICEWorkroomItemReference resultSetReference = resultSets.get(resultSetName);

        if (resultSetReference == null) {
            throw new ICEInvalidResultSetException("Cannot update extracted terms. ResultSet not allocated.");
        }

        synchronized (resultSetReference) {

            if (resultSetReference.isUsedFromBase()) {
                if (base != null) {
                    log(ICELog.DEBUG, "Delegating extracted terms update request to the base workroom.");
                    base.update(resultSetName, extractedTerms);
                    return;
                }
            } else {
                if ((resultSetReference.getFlag() & TEMPORARY) == TEMPORARY && base != null && resultSetReference.isBaseAllocated()) {
                    log(ICELog.DEBUG,"Delegating extracting terms update request to the base workroom.");
                    base.update(resultSetName, extractedTerms);
                    resultSetReference.setUsedFromBase(true);
                    return;
                }
            }

            ICEResultSet resultSet = (ICEResultSet) resultSetReference.getWorkroomItem();

            if (resultSet == null) {
                resultSet = (ICEResultSet) ICEWorkroomItemFactory.newWorkroomItem(ICEWorkroomItemTypes.RESULT_SET_TYPE, getResultSetFactory(resultSetReference.getFlag()));
                resultSet.setName(resultSetName);
                try {
                    update(resultSetName, resultSet);
                    save(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
                } catch (ICEDataException e) {
                }
                resultSet = (ICEResultSet) resultSetReference.getWorkroomItem();
            }

            resultSet.setExtractedTerms(extractedTerms);
            resultSetReference.setDeleteMark(false);
        }

    }

    /**
     * The cast selects the generic item overload, so the vocabulary's map is chosen from the
     * vocabulary's metadata.
     */
    public void update(String vocabularyName, ICEVocabulary vocabulary) throws ICEDataException, IOException {

        update(vocabularyName, (ICEWorkroomItem) vocabulary);
    }

    public String getQuery(String resultSetName) throws ICEInvalidResultSetException, IOException {

        try {
            return getQuery(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
        } catch (ICEDataException e) {
            throw new ICEInvalidResultSetException(e.getMessage());
        }
    }

    /**
     * Returns the query of the cached item, or null when nothing is cached; it does not load from
     * a repository. Forwarded calls return the base's answer, and the first one marks the
     * reference as used from base.
     */
    public String getQuery(ICEWorkroomItemTypes resourceType, String itemName) throws ICEDataException, IOException {

        if (itemName == null) {
            throw new ICEInvalidResultSetException("Invalid Workroom name: null.");
        }

        log(ICELog.DEBUG,"getQuery for: " + itemName);
        ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);

        if (itemReference == null) {
            throw new ICEDataException("Cannot save. Item not allocated.");
        }

        synchronized (itemReference) {
            if (itemReference.isUsedFromBase()) {
                if (base != null) {
                    log(ICELog.DEBUG,"Delegating update request to the base workroom.");
                    return base.getQuery(resourceType, itemName);
                }
            } else {
                if ((itemReference.getFlag() & TEMPORARY) == TEMPORARY && base != null && itemReference.isBaseAllocated()) {
                    log(ICELog.DEBUG, "Delegating update request to the base workroom.");
                    itemReference.setUsedFromBase(true);
                    return base.getQuery(resourceType, itemName);
                }
            }

            ICEWorkroomItem item = itemReference.getWorkroomItem();
            if (item == null) {
                return null;
            } else {
                return item.getQuery();
            }
        }
    }

    /**
     * Every exception, including the in-use notice and IOException, is rewrapped as
     * ICEInvalidResultSetException, so callers of this form cannot tell a pending deletion from a
     * failure by type.
     */
    public void delete(String resultSetName) throws ICEInvalidResultSetException, IOException {

        try {
            delete(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
        } catch (Exception e) {
            throw new ICEInvalidResultSetException(e.getMessage());
        }
    }

    /**
     * Removes an allocated item from storage; the reference stays in the map until free. The item
     * must also pass exists, which asks the repositories and the base; when nothing is stored the
     * call only logs a warning.
     */
    public void delete(ICEWorkroomItemTypes resourceType, String itemName) throws ICEDataException, IOException {

        if (itemName == null) {
            throw new ICEInvalidResultSetException("Invalid WorkroomItem name: null.");
        }

        log(ICELog.DEBUG,"Deleting ResultSet with name: " + itemName);
        ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);

        if (itemReference == null) {
            throw new ICEInvalidResultSetException("Cannot delete. WorkroomItem not allocated.");
        }

        if (!exists(resourceType, itemName)) {
            log(ICELog.WARNING,"WorkroomItem does not exist in repository. Internal error.");
            return;
        }

        synchronized (itemReference) {

            String errorMessage = null;
            int flag = itemReference.getFlag();

            // A shared item is only marked unless it is temporary and allocated in the base, in
            // which case the base decides. Example: two holders of a persistent item give the mark
            // and an ICEDataException; the free that takes the count to zero then deletes it.
            if (itemReference.getReferences() > 1) {
                if ((flag & TEMPORARY) != TEMPORARY || base == null || !itemReference.isBaseAllocated()) {
                    itemReference.setDeleteMark(true);
                    throw new ICEDataException("WorkroomItem is still in use. Marking it for deletion...");
                }
            }

            // The temporary repository is used only when the base delete was not tried or threw.
            if ((flag & TEMPORARY) == TEMPORARY) {
                boolean deleted = false;

                try {
                    if (base != null && itemReference.isBaseAllocated()) {
                        log(ICELog.DEBUG, "Delegating delete request to the base workroom.");
                        base.delete(resourceType, itemName);
                        deleted = true;
                    } else {
                        deleted = false;
                    }
                } catch (Throwable t) {
                    deleted = false;
                }

                if (!deleted) {
                    try {
                        temporaryRepository.delete(resourceType, itemName);
                    } catch (Throwable f) {
                        errorMessage = f.getMessage();
                    }
                }
            }
            if ((flag & PERSISTENT) == PERSISTENT) {
                try {
                    persistentRepository.delete(resourceType, itemName);
                } catch (Exception e) {
                    // Messages are joined with " --- ": temporary failure A and persistent failure
                    // B give "A --- B", and a persistent failure alone gives " --- B".
                    if (errorMessage == null) {
                        errorMessage = "";
                    }
                    errorMessage = errorMessage + " --- " + e.getMessage();
                }
            }
            // One IOException reports the collected failures after both sides were attempted.
            if (errorMessage != null) {
                throw new IOException(errorMessage);
            }
        }
    }

    /**
     * Empties the temporary repository of items listed under either visibility value that no
     * reference in this workroom still holds.
     */
    public void deleteTemporary() {

        deleteItems(false, true);
        deleteItems(true, true);
    }

    /**
     * Delegates to the temporary repository; an IOException is logged and reported as false.
     */
    public boolean deleteTemporaryLocation() {

        try {
            return temporaryRepository.deleteTemporaryLocation();
        } catch (IOException e) {
            log(ICELog.ERROR, "An error occured when deleting temporary files and directories: " + e.getMessage());
            return false;
        }
    }

    /**
     * Persistent counterpart of deleteTemporary covering both visibility values; any exception
     * ends the run silently.
     */
    void deletePersistent() {

        try {
            deleteItems(true, false);
            deleteItems(false, false);
        } catch (Exception e) {
            // Nothing to do
        }
    }

    /**
     * Deletes each item the chosen repository lists for the given visibility, skipping names this
     * workroom still holds a reference for. Items of a type without a map are skipped, and a
     * failed delete is logged before the loop moves on, so one bad item does not stop the rest.
     */
    void deleteItems(boolean visibility, boolean temporary) {

        ICEWorkroomItemRepository repository = null;
        String typeStr = null;

        if (temporary) {
            repository = temporaryRepository;
            typeStr = "temporary";
        } else {
            repository = persistentRepository;
            typeStr = "persistent";
        }

        ICEWorkroomItemReference itemReference = null;

        ICEWorkroomItemMetaData[] iceMetaDataArray = repository.listAll(visibility, temporary);
        log(ICELog.DEBUG,"Deleting " + iceMetaDataArray.length + " " + typeStr + " workRoom items.");

        for (int i = 0; i < iceMetaDataArray.length; i++) {
            ICEWorkroomItemMetaData iceMetaData = iceMetaDataArray[i];

            String name = iceMetaData.getName();
            try {
                itemReference = getReference(iceMetaData.getResourceType(), name);
            } catch (ICEDataException e) {
                continue;
            }
            if (itemReference != null) {
                log(ICELog.WARNING,"Cannot delete Item with name: " + name + ". It is still referenced by: " + itemReference.getReferences() + " objetcs.");
            } else {
                try {
                    log(ICELog.DEBUG,"Deleting " + typeStr + " item with name: " + name);
                    repository.delete(iceMetaData.getResourceType(), name);
                } catch (Exception e) {
                    log(ICELog.WARNING,e.getMessage());
                }
            }
        }
    }

    /**
     * Concatenates result set metadata, persistent entries first, then temporary ones, each
     * gathered only when its bit is set and listed with visibility true. Example: flag 3 with 2
     * persistent and 3 temporary entries gives 5, the temporary ones at indexes 2 to 4.
     */
    public ICEResultSetMetaData[] list(int flag) {

        ICEResultSetMetaData[] plist = new ICEResultSetMetaData[0];
        ICEResultSetMetaData[] tlist = new ICEResultSetMetaData[0];

        long start = System.currentTimeMillis();

        if ((flag & PERSISTENT) == PERSISTENT) {
            log(ICELog.DEBUG,"Listing ResultSets from persistent repository...");
            plist = persistentRepository.list(true, false);
            log(ICELog.DEBUG,"Found: " + plist.length + " ResultSets.");
        }
        if ((flag & TEMPORARY) == TEMPORARY) {
            log(ICELog.DEBUG,"Listing ResultSets from temporary repository...");
            tlist = temporaryRepository.list(true, true);
            log(ICELog.DEBUG,"Found: " + tlist.length + " ResultSets.");
        }

        ICEResultSetMetaData[] both = new ICEResultSetMetaData[plist.length + tlist.length];

        System.arraycopy(plist, 0, both, 0, plist.length);
        System.arraycopy(tlist, 0, both, plist.length, tlist.length);

        long end = System.currentTimeMillis();

        log(ICELog.DEBUG,"Total ResultSets found: " + both.length + ". Listing took: " + (end - start) + " ms.");

        return both;
    }

    public boolean exists(String resultSetName) {

        return exists(ICEWorkroomItemTypes.RESULT_SET_TYPE, resultSetName);
    }

    /**
     * Reports whether an allocated item is stored somewhere. A null name, an unknown type or a
     * name not allocated here gives false even when a repository holds it. For temporary items the
     * base is asked whenever one exists, not only when the item was allocated there; results from
     * all sides asked are ORed.
     */
    public boolean exists(ICEWorkroomItemTypes resourceType, String itemName) {

        if (itemName == null) {
            return false;
        }

        ICEWorkroomItemReference itemReference = null;

        try {
            itemReference = getReference(resourceType, itemName);
        } catch (Exception e) {
            return false;
        }
        if (itemReference == null) {
            return false;
        }

        synchronized (itemReference) {

            int type = itemReference.getFlag();

            boolean found = false;
            if ((type & TEMPORARY) == TEMPORARY) {
                found |= temporaryRepository.exists(resourceType, itemName);
                if (base != null) {
                    log(ICELog.DEBUG, "Delegating exists request to the base workroom.");
                    found |= base.exists(resourceType, itemName);
                }
            }
            if ((type & PERSISTENT) == PERSISTENT) {
                found |= persistentRepository.exists(resourceType, itemName);
            }
            return found;
        }
    }

    /**
     * Reads terms from the cached result set or from the base; returns null when nothing is
     * cached, without loading. Forwarding here does not set the used-from-base mark.
     */
    public ICETermsExtracted getExtractedTerms(String resultSetName) throws ICEInvalidResultSetException, IOException {

        if (resultSetName == null) {
            throw new ICEInvalidResultSetException("Invalid ResultSet name: null.");
        }

        log(ICELog.DEBUG,"Updating ResultSet with name: " + resultSetName);
        ICEWorkroomItemReference resultSetReference = resultSets.get(resultSetName);

        if (resultSetReference == null) {
            throw new ICEInvalidResultSetException("Cannot update. ResultSet not allocated.");
        }

        synchronized (resultSetReference) {
            if (resultSetReference.isUsedFromBase()) {
                if (base != null) {
                    log(ICELog.DEBUG,"Delegating getExtractedTerms request to the base workroom.");
                    return base.getExtractedTerms(resultSetName);
                }
            } else {
                if ((resultSetReference.getFlag() & TEMPORARY) == TEMPORARY && base != null && resultSetReference.isBaseAllocated()) {
                    log(ICELog.DEBUG,"Delegating getExtractedTerms request to the base workroom.");
                    return base.getExtractedTerms(resultSetName);
                }
            }
            ICEResultSet resultSet = (ICEResultSet) resultSetReference.getWorkroomItem();

            if (resultSet == null) {
                return null;
            }

            return resultSet.getExtractedTerms();
        }
    }

    /**
     * Hits of the cached result set, or 0 when nothing is cached, so an unloaded set reads as
     * empty until loadItem or store fills the cache.
     */
    public int getHits(String resultSetName) throws ICEInvalidResultSetException, IOException {

        if (resultSetName == null) {
            throw new ICEInvalidResultSetException("Invalid ResultSet name: null.");
        }

        log(ICELog.DEBUG,"Getting Hits for ResultSet with name: " + resultSetName);
        ICEWorkroomItemReference itemReference = resultSets.get(resultSetName);

        if (itemReference == null) {
            throw new ICEInvalidResultSetException("Cannot getHits. ResultSet not allocated.");
        }

        synchronized (itemReference) {
            if (itemReference.isUsedFromBase()) {
                if (base != null) {
                    log(ICELog.DEBUG,"Delegating getHits request to the base workroom.");
                    return base.getHits(resultSetName);
                }
            } else {
                if ((itemReference.getFlag() & TEMPORARY) == TEMPORARY && base != null && itemReference.isBaseAllocated()) {
                    log(ICELog.DEBUG,"Delegating getHits request to the base workroom.");
                    itemReference.setUsedFromBase(true);
                    return base.getHits(resultSetName);
                }
            }
            ICEResultSet resultSet = (ICEResultSet) itemReference.getWorkroomItem();

            if (resultSet == null) {
                return 0;
            }
            return resultSet.getHits();
        }
    }

    /**
     * Saved searches are read and written only through the persistent repository; these methods
     * never consult the savedSearches map.
     */
    public int getSizeSavedSearches() {
        return persistentRepository.getSizeSavedSearches();
    }

    public ICESavedSearch[] listSavedSearches(int start, int end) {
        return persistentRepository.listSavedSearches(start, end);
    }

    public ICESavedSearch[] listSavedSearches() {
        return persistentRepository.listSavedSearches();
    }

    public ICESavedSearch getSavedSearch(String savedSearchID) throws IOException, ICEDataException {
        return persistentRepository.getSavedSearch(savedSearchID);
    }

    public ICESavedSearchMetaData getSavedSearchMetaData(String savedSearchID) throws IOException, ICEDataException {
        return persistentRepository.getSavedSearchMetaData(savedSearchID);
    }

    public String addSavedSearch(ICESavedSearch savedSearch) throws IOException {
        return persistentRepository.addSavedSearch(savedSearch);
    }

    public void setSavedSearch(String savedSearchID,ICESavedSearch savedSearch) throws IOException {
        persistentRepository.setSavedSearch(savedSearchID, savedSearch);
    }

    public boolean deleteSavedSearch(String savedSearchID) throws IOException {
        return persistentRepository.deleteSavedSearch(savedSearchID);
    }

    /**
     * Empties every reference map, then removes temporary items and cleans both repositories. The
     * maps are cleared first, so deleteTemporary finds no live references and removes every listed
     * temporary item. References held by callers are dropped from the maps, so their later free
     * calls fail as not allocated.
     */
    public void cleanUp() throws IOException {

        log(ICELog.DEBUG,"Cleaning up workroom.");
        long start = System.currentTimeMillis();
        ICEWorkroomItemTypes[] types = ICEWorkroomItemTypes.values();
        // getItemManagers returns null for types without a map, and those are skipped.
        for (int i=0;i<types.length;i++) {
            HashMap<String,ICEWorkroomItemReference> table = getItemManagers(types[i]);
            if ( table != null ) {
                table.clear();
            }
        }
        deleteTemporary();
        temporaryRepository.cleanUp();
        persistentRepository.cleanUp();

        long end = System.currentTimeMillis();
        log(ICELog.DEBUG,"Cleanup took: " + (end - start) + " ms.");
    }

    public void setLog(ICELog log) {

        this.log = log;
    }

    /**
     * Drops messages when no log is set. The write runs inside AccessController.doPrivileged, so
     * under a security manager the permissions of this class are checked rather than those of its
     * callers. The log and this.toString() are captured first, and the string tags the message's
     * source.
     */
    public void log(final int level, String message) {

        if (log != null) {
            final ICELog finalLog = this.log;
            final String thisString = this.toString() ;
            AccessController.doPrivileged(new PrivilegedAction<Object>() {

                public Object run() {
                    finalLog.log(level,thisString,message);
                    return null;
                }
            });
        }
    }

    public ICEWorkroomImplementation getBase() {
        return base;
    }

    /**
     * Maps each resource type to its map; any other enum value gives null, which getReference and
     * putReference turn into ICEDataException.
     */
    private HashMap<String,ICEWorkroomItemReference> getItemManagers(ICEWorkroomItemTypes resourceType) {

        switch (resourceType) {
            case RESULT_SET_TYPE:
                return resultSets;
            case SAVED_SEARCH_TYPE:
                return savedSearches;
            case VOCABULARY_TYPE:
                return vocabularySets;
            default:
                return null;
        }
    }

    /**
     * Returns null for a name that is not allocated, and throws only for a type without a map.
     */
    protected ICEWorkroomItemReference getReference(ICEWorkroomItemTypes resourceType, String itemName) throws ICEDataException {

        HashMap<String,ICEWorkroomItemReference> map = getItemManagers(resourceType);
        if (map == null) {
            throw new ICEDataException("Invalid ResourceType:" + resourceType);
        }

        return map.get(itemName);
    }

    private void putReference(ICEWorkroomItemTypes resourceType, String itemName, ICEWorkroomItemReference reference) throws ICEDataException {

        HashMap<String,ICEWorkroomItemReference> map = getItemManagers(resourceType);
        if (map == null) {
            throw new ICEDataException("Invalid ResourceType:" + resourceType);
        }

        map.put(itemName,reference);
    }

    /**
     * Typed form of list(int): persistent metadata first, then temporary, both listed with
     * visibility true.
     */
    public  ICEWorkroomItemMetaData[] list(ICEWorkroomItemTypes resourceType, int flag) {

        ICEWorkroomItemMetaData[] plist = new ICEWorkroomItemMetaData[0];
        ICEWorkroomItemMetaData[] tlist = new ICEWorkroomItemMetaData[0];

        long start = System.currentTimeMillis();

        if ((flag & PERSISTENT) == PERSISTENT) {
            log(ICELog.DEBUG,"Listing WorkroomItem from persistent repository...");
            plist = persistentRepository.list(resourceType, true, false);
            log(ICELog.DEBUG,"Found: " + plist.length + " WorkroomItems.");
        }

        if ((flag & TEMPORARY) == TEMPORARY) {
            log(ICELog.DEBUG,"Listing WorkroomItem from temporary repository...");
            tlist = temporaryRepository.list(resourceType, true, true);
            log(ICELog.DEBUG,"Found: " + tlist.length + " WorkroomItems.");
        }

        ICEWorkroomItemMetaData[] both = new ICEWorkroomItemMetaData[plist.length + tlist.length];

        System.arraycopy(plist, 0, both, 0, plist.length);
        System.arraycopy(tlist, 0, both, plist.length, tlist.length);

        long end = System.currentTimeMillis();

        log(ICELog.DEBUG,"Total WorkroomItems found: " + both.length + ". Listing took: " + (end - start) + " ms.");

        return both;
    }

    /**
     * Returns the metadata of the cached item without locking. With nothing cached it forwards to
     * the base by the usual rule or, for a persistent item, reads it from the persistent
     * repository without caching it and ignoring failures. A temporary item neither cached nor in
     * the base gives null. Paths that reach the end clear the delete mark.
     */
    public ICEWorkroomItemMetaData getMetaData(ICEWorkroomItemTypes resourceType, String itemName) throws ICEDataException {

        if (itemName == null) {
            throw new ICEInvalidResultSetException("Invalid item name: null.");
        }

        log(ICELog.DEBUG,"geting MetaData for WorkroomItem with name: " + itemName);
        ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);

        if (itemReference == null) {
            throw new ICEInvalidResultSetException("Cannot get MetaData. WorkroomItem not allocated.");
        }

        ICEWorkroomItem workRoomItem = itemReference.getWorkroomItem();
        if (workRoomItem == null) {
            synchronized (itemReference) {
                if (itemReference.isUsedFromBase()) {
                    if (base != null) {
                        log(ICELog.DEBUG,"Delegating append request to the base workroom.");
                        return base.getMetaData(resourceType, itemName);
                    }
                } else {
                    if ((itemReference.getFlag() & TEMPORARY) == TEMPORARY && base != null && itemReference.isBaseAllocated()) {
                        log(ICELog.DEBUG,"Delegating get MetaData request to the base workroom.");
                        itemReference.setUsedFromBase(true);
                        return base.getMetaData(resourceType, itemName);
                    }
                }
                if ((itemReference.getFlag() & PERSISTENT) == PERSISTENT) {
                    log(ICELog.DEBUG,"Delegating get MetaData: " + itemName + " using handler " + persistentRepository);
                    if (itemReference.getWorkroomItem() != null) {
                        itemReference.getWorkroomItem().setTemporary(false);
                    }
                    try {
                        workRoomItem = persistentRepository.load(resourceType, itemName);
                    } catch (Exception e) {
                    }
                }
            }
        }
        itemReference.setDeleteMark(false);
        if (workRoomItem == null) {
            return null;
        }
        return workRoomItem.getMetaData();
    }

    /**
     * Unreferenced temporary items are deleted and the old repository cleaned before the field
     * changes, because deleteTemporary and cleanUp act on this.temporaryRepository. Both temporary
     * factories are then rebuilt on the new repository, which is cleaned too; IOExceptions from
     * either clean-up are ignored.
     */
    void setTemporaryRepository(ICEWorkroomItemRepository temporaryRepository) {

        deleteTemporary();
        try {
            this.temporaryRepository.cleanUp();
        } catch (IOException e) {
            // Nothing to do
        }
        this.temporaryRepository = temporaryRepository;
        this.temporaryListFactory = new ICEBigListFactory(temporaryRepository);
        this.temporaryResultSetFactory = new ICEBigResultSetFactory(temporaryRepository);

        try {
            temporaryRepository.cleanUp();
        } catch (IOException e) {
            // Nothing to do
        }
    }

    ICEWorkroomItemRepository getTemporaryRepository() {
        return temporaryRepository;
    }

    /**
     * Swaps the persistent repository like setTemporaryRepository but deletes no items first, only
     * cleaning the old and the new repository; IOExceptions from either clean-up are ignored.
     */
    void setPersistentRepository(ICEWorkroomItemRepository persistentRepository) {

        try {
            this.persistentRepository.cleanUp();
        } catch (IOException e) {
            // Nothing to do
        }
        this.persistentRepository = persistentRepository;
        this.persistentListFactory = new ICEBigListFactory(persistentRepository);
        this.persistentResultSetFactory = new ICEBigResultSetFactory(persistentRepository);

        try {
            persistentRepository.cleanUp();
        } catch (IOException e) {
            // Nothing to do
        }
    }

    ICEWorkroomItemRepository getPersistentRepository() {
        return persistentRepository;
    }

    /**
     * Any flag with bit 1 set, 3 included, selects the temporary side; every other value, 0
     * included, selects the persistent side. Returns null when the chosen repository is unset, and
     * builds each factory once until a repository setter replaces it.
     */
    private ICEListFactory getListFactory(int temporaryFlag) {

        if ((temporaryFlag & TEMPORARY) == TEMPORARY) {
            if (temporaryRepository == null) {
                return null;
            }
            if (temporaryListFactory == null) {
                temporaryListFactory = new ICEBigListFactory(temporaryRepository);
            }
            return temporaryListFactory;
        } else {
            if (persistentRepository == null) {
                return null;
            }
            if (persistentListFactory == null) {
                persistentListFactory = new ICEBigListFactory(persistentRepository);
            }
            return persistentListFactory;
        }
    }

    /**
     * Same side choice as getListFactory, for result set factories; these are the factories handed
     * to ICEWorkroomItemFactory for every item this class builds.
     */
    private ICEResultSetFactory getResultSetFactory(int temporaryFlag) {

        if ((temporaryFlag & TEMPORARY) == TEMPORARY) {
            if (temporaryRepository == null) {
                return null;
            }
            if (temporaryResultSetFactory == null) {
                temporaryResultSetFactory = new ICEBigResultSetFactory(temporaryRepository);
            }
            return temporaryResultSetFactory;
        } else {
            if (persistentRepository == null) {
                return null;
            }
            if (persistentResultSetFactory == null) {
                persistentResultSetFactory = new ICEBigResultSetFactory(persistentRepository);
            }
            return persistentResultSetFactory;
        }
    }

    /**
     * Null or empty content gives an empty list from the factory for the flag's side; other
     * content is parsed, and a parse failure returns null.
     */
    public ICEList createList(int temporaryFlag, String content) {

        ICEListFactory factory = getListFactory(temporaryFlag);
        ICEList list = null;

        if (content == null || content.length() == 0) {
            list = factory.createEmptyList();
        } else {
            try {
                list = factory.createList(content);
            } catch (ICEInvalidListException e) {
            }
        }
        return list;
    }

    public ICEWorkroomItem newItem(ICEWorkroomItemTypes resourceType, int temporaryFlag) {

        return newItem(null, resourceType, temporaryFlag);
    }

    /**
     * Creates an item, registers it under a name and stores it. A null or empty name becomes
     * "default" followed by the item's identifier. An existing reference is reused without raising
     * its count; otherwise allocate adds one, which the caller must free. Failures are logged and
     * the item is still returned.
     */
    public ICEWorkroomItem newItem(String itemName, ICEWorkroomItemTypes resourceType, int temporaryFlag) {

        ICEWorkroomItem item = ICEWorkroomItemFactory.newWorkroomItem(resourceType, getResultSetFactory(temporaryFlag));

        if (itemName == null || itemName.length() == 0) {
            itemName = "default" + item.getIdentifier();
        }

        item.setName(itemName);

        try {
            ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);
            if (itemReference == null) {
                allocate(resourceType, itemName, temporaryFlag);
                itemReference = getReference(resourceType, itemName);
            }
            // A result set for a name allocated in the base is pointed at the base workroom's
            // temporary repository.
            if (resourceType == ICEWorkroomItemTypes.RESULT_SET_TYPE && base != null && itemReference.isBaseAllocated() && item instanceof ICEBigResultSet) {
                ((ICEBigResultSet) item).setRepository(base.getTemporaryRepository());
            }

            // update caches what the factory builds from the item's text rather than the returned
            // object, and save writes that to the repository for the item's side.
            update(itemName, item);
            save(resourceType, itemName);
        } catch (ICEDataException e) {
            this.log(ICELog.ERROR,e.getMessage());
        } catch (IOException e) {
            this.log(ICELog.ERROR,e.getMessage());
        }

        return item;
    }

    /**
     * Builds an item from content and takes its name from the result. Only a name not yet
     * allocated is allocated, cached and saved; for an allocated name the new item is returned
     * without touching the cache or the repositories.
     */
    public ICEWorkroomItem newItem(ICEWorkroomItemTypes resourceType, String content, int temporaryFlag) {

        ICEWorkroomItem item = ICEWorkroomItemFactory.newWorkroomItem(resourceType, content, getResultSetFactory(temporaryFlag));
        String itemName = item.getName();
        try {
            ICEWorkroomItemReference itemReference = getReference(resourceType, itemName);
            if (itemReference == null) {
                allocate(resourceType, item.getName(), temporaryFlag);
                itemReference = getReference(resourceType, itemName);
                if (resourceType == ICEWorkroomItemTypes.RESULT_SET_TYPE && base != null && itemReference.isBaseAllocated() && item instanceof ICEBigResultSet) {
                    ((ICEBigResultSet) item).setRepository(base.getTemporaryRepository());
                }
                update(itemName, item);
                save(resourceType, item.getName());
            }
        } catch (ICEDataException e) {
            this.log(ICELog.ERROR,e.getMessage());
        } catch (IOException e) {
            this.log(ICELog.ERROR,e.getMessage());
        }

        return item;
    }
}
