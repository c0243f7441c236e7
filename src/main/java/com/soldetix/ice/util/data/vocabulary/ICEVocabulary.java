package com.soldetix.ice.util.data.vocabulary;

import com.soldetix.ice.util.data.ICESingleTermExtracted;
import com.soldetix.ice.util.data.ICETermExtractedSource;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItem;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class represents a Vocabulary object from the workroom area. 
 * It contains a list of <code>ICESingleTermExtracted</code> terms.
 */
public abstract class ICEVocabulary implements ICEWorkroomItem {

   /**
    * The counter is seeded with the clock at class load, so ids issued after a restart start above
    * those issued earlier, as long as the clock has moved past the last id handed out.
    */
   private static AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

   /**
    * Adds a new <code>ICESingleTermExtracted</code> term to the list.
    *
    * @param newItem the new <code>ICESingleTermExtracted</code> term.
    */
   abstract public void addTerm(ICESingleTermExtracted newItem);

   /**
    * Removes the first item matching the specified term id.
    *
    * @param termId the term id.
    */
   abstract public void removeTerm(String termId);

   /**
    * Removes all items from the vocabulary list matching the specified tokens.
    *
    * @param termItem the term to filter.
    */
   abstract public void removeTerm(ICESingleTermExtracted termItem);

   /**
    * Updates the first term matching the same id in the vocabulary.
    *
    * @param updatedItem the term to update.
    */
   abstract public void updateTerm(ICESingleTermExtracted updatedItem);

   /**
    * Returns the item located at the specified index.
    *
    * @param i the index for the requested item.
    * @return the item located at the specified index.
    */
   abstract public ICESingleTermExtracted getTerm(int i);

   /**
    * Returns the first match of the term.
    *
    * @param termId the term id to search for.
    * @return the first match of the term.
    */
   abstract public ICESingleTermExtracted getTerm(String termId);

   /**
    * Gets all the terms items.
    *
    * @return all the terms items.
    */
   abstract public ICESingleTermExtracted[] getAllTerms();

   /**
    * Returns the count of the terms items.
    *
    * @return the count of the terms items.
    */
   abstract public int getTermsCount();

   /**
    * Adds a new <code>ICETermExtractedSource</code> selected term source.
    *
    * @param source the new <code>ICETermExtractedSource</code> selected term source to be added.
    */
   abstract public void addSelectedTermSource(ICETermExtractedSource source);

   /**
    * Removes a <code>ICETermExtractedSource</code> selected term source from the list.
    *
    * @param source the <code>ICETermExtractedSource</code> selected term source to be removed.
    */
   abstract public void removeSelectedTermSource(ICETermExtractedSource source);

   /**
    * Returns the count of selected term sources.
    *
    * @return the count of selected term sources.
    */
   abstract public int getSelectedTermsSourceCount();

   /**
    * Returns the <code>ICETermExtractedSource</code> from the specified index.
    *
    * @param i the specified index.
    * @return the <code>ICETermExtractedSource</code> from the specified index.
    */
   abstract public ICETermExtractedSource getSelectedTermSource(int i);


   /**
    * Orders the contained <code>ICESingleTermExtracted</code> items.
    */
   abstract public void order();

   /**
    * Returns the parent resultSet id.
    *
    * @return the parent resultSet id.
    */
   abstract public String getParentResultSet();

   /**
    * Sets the parent result set id.
    *
    * @param parentResultSet the parent result set id.
    */
   abstract public void setParentResultSet(String parentResultSet);

   /**
    * Sets the vocabulary id.
    *
    * @param newIdentifier the new vocabulary id.
    */
   abstract public void setIdentifier(String newIdentifier);

   /**
    * Returns a new decimal id string that is unique within this JVM; incrementAndGet keeps
    * concurrent callers from receiving the same value.
    */
   public static String getNewID() {

      // The first id issued is the seed plus one, for example a seed of 1000 gives "1001".
      return Long.toString(nextId.incrementAndGet());
   }

   /**
    * Returns the ids of the trace attributes held by this vocabulary.
    */
   abstract public String[] getTraceAttributes();

   abstract public void removeTraceAttribute(String attributeId);

   /**
    * Returns the ids of the terms that carry a value for the given trace attribute.
    */
   abstract public String[] getTraceAttributeTermIDs(String attributeId);

   abstract public String getTraceAttributeTerm(String attributeId, String termId);

   abstract public void removeTraceAttributeTerm(String attributeId, String termId);

   /**
    * Stores a value for one term under one trace attribute.
    */
   abstract public void addTraceAttributeTerm(String attributeId, String termId, String value);
}
