package com.soldetix.ice.util.score;

import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordMetadata;
import com.soldetix.ice.util.data.ICESingleTermExtracted;
import com.soldetix.ice.util.data.key.ICEKeyExtraData;
import com.soldetix.ice.util.data.vocabulary.ICEVocabulary;
import com.soldetix.ice.util.query.ICEISR;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of ICEScore built for the quality product extracted terms 
 * service; takes into account if the term belongs to this record or not according 
 * to the subset that was previously generated for this record
 */
public class ICEScoreTermsExtracted extends ICEScore {

	ICEVocabulary vocabulary = null;
	protected ICERecordMetadata recordMetadata = null;
	protected HashMap<String, HashMap<String, Boolean>> allTermsInRecords = new HashMap<String, HashMap<String, Boolean>>();  
	// this keeps the terms of every record. The key in the map is the record id 
	protected HashMap<String, Boolean> termsInRecord = new HashMap<String, Boolean>();
	// this keeps all the terms of the current record that is being scored (before the 'scoreATTRIBUTE' is called 
	// the record object is set)

	/**
	 * Implementation of superclass method
	 * @param sensitivity boolean caseSensitive
	 */
	public void setCaseSensitivity(boolean sensitivity) {
		boolean change = false;
		// ignoreCase equal to sensitivity means the mode is about to flip; the map is then rebuilt
		// because its keys were stored lower-cased or not.
		if(ignoreCase == sensitivity)
			change = true;
		ignoreCase = !sensitivity;
		if(change)
			init();

	}

	/**
	 * Implementation of superclass method
	 * @param recordMetadata ICERecordMetadata
	 * @param isr ICEISR
	 */
	public boolean score(ICERecordMetadata recordMetadata, ICEISR isr) {

		if(recordMetadata != null &&  isr != null) 
		{
			this.recordMetadata = recordMetadata;
			// The record is null here, so score(ICERecord, ICEISR) gets the identifier from the
			// metadata stored just above.
			return  score((ICERecord)null, isr);
		} 
		else 
		{
			return false;
		}

	}

	/**
	 * Implementation of superclass method
	 * @param record
	 * @param isr
	 * @return boolean
	 */
	public boolean score( ICERecord record, ICEISR isr)
	{
		try
		{
			// prepare the list of terms associated with this record - so we have to get the id
			String identifier = null;
			if (record != null) 
			{
			  identifier = record.getIdentifier();
			}
			
			// otherwise use the identifier from the record metadata
			if (identifier == null && recordMetadata != null) 
			{
				identifier = recordMetadata.getIdentifier();				
			}
			// if there's no identifier, I can't filter, it's as if there was no record match   
			if (identifier == null) 
			{
				return false;
			}
			
			// Swaps in the term set for this record; scoreATTRIBUTE reads this field during
			// super.score.
			termsInRecord = allTermsInRecords.get(identifier);
			
			// A record with no known terms can never match, so the query is not evaluated.
			if(termsInRecord == null || termsInRecord.isEmpty())
			{
				return false;
			}
			else 
			{
				return super.score(record, isr);
			}
		} 
		catch(Exception e)
		{
			return false;
		}

	}

	

	/**
	 * Implementation of the ATTRIBUTE score method 
	 * @param element Element
	 * @return boolean
	 */
	protected boolean scoreATTRIBUTE(ICERecord record, Element element) 
	{
		String attributeValue = null;
		for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) 
		{	
			String childValue = child.getNodeValue();

			if (childValue != null)
				if(attributeValue != null)
					attributeValue = attributeValue + childValue;
				else
					attributeValue = childValue;
		}
		// A lone "*" matches any record that has terms; a null value, from an element with no
		// text, throws here.
		if(attributeValue.equals("*"))
			return true;
		String val = attributeValue;
		// Lower-cased to match how init() stored the keys when ignoreCase is set.
		if(ignoreCase)
			val = val.toLowerCase();

		if(!termsInRecord.containsKey(val))
		{
			return false;
		}
		else 
		{
			return true;
		}
		
	}

	

	/**
	 * Implementation of superclass method
	 * @param attributeName
	 * @param attributeValue
	 * @param recordValue
	 * @return boolean
	 */
	protected boolean attributeMatch(String attributeName, String attributeValue, String recordValue) {
		return false;
	}

	

	/**
	 * overrides superclass method to allow providing extra data used during matching
	 * @param extraData  ICEKeyExtraData[]
	 */
	public void setExtraData(ICEKeyExtraData[] extraData){

		for (int i=0; i<extraData.length; i++)
		{
			// gets the record metadata
			if (extraData[i].getID().equals("RecordMetadata"))
			{				
				recordMetadata = (ICERecordMetadata)extraData[i].getData();										
			}
			// gets the vocabulary of extracted terms
			if (extraData[i].getID().equals("ScoreSelectionSet"))
			{
				vocabulary = (ICEVocabulary)extraData[i].getData();	
				// The term map is rebuilt right away; a later case-sensitivity change rebuilds it
				// again.
				init();
			}
		}
	}

	/**
	 * Initialization method 
	 */
	protected void init()
	{	    
		if (vocabulary != null) 
		{	
			// Replaced as a whole, so terms from an earlier vocabulary do not remain.
			allTermsInRecords = new HashMap<String, HashMap<String, Boolean>>();	
			ICESingleTermExtracted[] selectionTerms = vocabulary.getAllTerms();
			if (selectionTerms == null) 
			{
				return;
			}
			int size = selectionTerms.length;
			
			for (int i=0; i<size; i++)
			{
				ICESingleTermExtracted term = selectionTerms[i];
				// A term is indexed under every record identifier it lists, and the map for a
				// record is created on first use.
				HashSet<String> locations = term.getLocations();
				Iterator<String> iterator = locations.iterator();
				while (iterator.hasNext()) 
				{
					String id = iterator.next();
					HashMap<String, Boolean> map = allTermsInRecords.get(id);
					if (map == null) 
					{
						map = new HashMap<String, Boolean>();
						allTermsInRecords.put(id, map);
					}
					String value = term.getValue();
                    if (ignoreCase){
                        value =  value.toLowerCase();
                    }
					map.put(value, Boolean.TRUE);
				}	
			}
		}
	}
}
