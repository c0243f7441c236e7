package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEConstants;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordMetadata;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** 
 * Class implementing list interface that use Xml as a source 
 */

public class ICEXmlList implements ICEList
{
	// document transformed from original list.
	private Document list 	= null;
	
	// number of records
	private int size = 0;
	
	/**
	 * Seeded from the clock at class load and shared by all instances, so identifiers increase
	 * across lists within one run; incrementAndGet keeps them unique under concurrent callers.
	 */
	private static AtomicLong listID = new AtomicLong(System.currentTimeMillis());
	
	// ISO-8601 date format for the created attribute 
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");	


	/**
	 * constructor
	 *
	 * @param xmlDocument Xml document with list
	 */
	ICEXmlList (Document xmlDocument) 
	{
		list = xmlDocument;
		
		size = 0;
		// A document with no root element gives an empty list with size 0.
		if( list.getDocumentElement() != null )
		{
			// Counts RECORD elements at any depth below the root, not only direct children; the
			// other methods keep this count in size rather than recounting.
			size = list.getDocumentElement().getElementsByTagName("RECORD").getLength();
		}
	}

	ICEXmlList ()
	{
		list = ICEXmlUtil.createXmlDocument();
		
		size = 0;
		
		Element root = list.createElement("LIST");			
		list.appendChild(root);
		
		
		Attr listID = list.createAttribute("identifier");
		root.setAttributeNode(listID);
		root.setAttribute("identifier", getListID());	
		
		
		Attr createdDate = list.createAttribute("created");
		root.setAttributeNode(createdDate);
		// The formatter is per instance and set to GMT here so the literal 'Z' suffix is accurate.
		sdf.setTimeZone(ICEConstants.timeZoneGMT);
		root.setAttribute("created", sdf.format(Calendar.getInstance(ICEConstants.timeZoneGMT).getTime()));
		
		
		Attr hits = list.createAttribute("hits");
		root.setAttributeNode(hits);
		root.setAttribute("hits", "0");		
	}

	/**
	 * Method generating identifier for list
	 */
	public static String getListID()
	{
		return Long.toString(listID.incrementAndGet());
	}


	
	/**
	 * Method setting date of list creation
	 *
	 * @param date Date of list creation
	 */ 	
	public void setDateCreated (String date)
	{
		Element root = list.getDocumentElement();

		root.setAttribute("created", date); 
	}

	/**
	 * Method getting date of list creation
	 *
	 * @return Date of list creation like String
	 */	
	public String getDateCreated ()
	{
		Element root = list.getDocumentElement();
		
		return root.getAttribute("created");
	}

	/**
	 * Method return number of hits  
	 *
	 * @return Number of hits, or -1 if it cannot be read
	 */ 
	public int getHits()
	{
		Element root = list.getDocumentElement(); 
		
		String hitsString = root.getAttribute("hits");
		// -1 is returned when the attribute is missing or not an integer; addRecord would then
		// store 0.
		int hits = -1;
		
		try
		{
			hits = Integer.parseInt(hitsString);
		} 
		catch (NumberFormatException e) {}
		
		return hits;
	}
	
	/**
	 * Method setting number of hits  
	 *
	 * @param hits Number of hits
	 */ 
	public void setHits(int hits) 
	{
		Element root = list.getDocumentElement();
		String hitsString = Integer.toString(hits);
		root.setAttribute("hits", hitsString);
	}
	
	/**
	 * Method adding to list, record
	 *
	 * @param record Added record
	 */
	public void addRecord (ICERecord record) 
	{
		if (record instanceof ICEXmlRecord)
		{
			int hits = getHits();  
			hits ++;
			
			ICEXmlRecord xmlRecord = (ICEXmlRecord) record;

			Document xmlRecordDocument = xmlRecord.getXmlDocument();	
			
			Element root 	   = list.getDocumentElement();

			Element recordElement = xmlRecordDocument.getDocumentElement();

			Node nodeElement = list.importNode(recordElement,true);

			root.appendChild(nodeElement);
			
			size++;
			
			setHits(hits);
		}
	}

	/**
	 * Method inserting record on specified position
	 *
	 * @param record Inserted record
	 * @param index Index in list where record is inserted
	 * @exception ICEDataException In situation when index is specified incorrect 
	 */ 
	public void insertRecord (ICERecord record, int index) throws ICEDataException 
	{
		 
		if (record instanceof ICEXmlRecord) 
		{
			int hits = getHits();
			hits ++;
			
			// hits was already read above, but nothing is written until the checks pass, so a
			// rejected index leaves hits unchanged.
			if(index < 1) throw new ICEDataException("No such record. Index must be greater than zero.");
		
			// index may equal size+1, which means append; anything larger is rejected.
			if( index > size+1 ) throw new ICEDataException("No such record. Index out of bounds.");
			// setting position attribute 

			if( index <= size )
			{
				// Renumbers the RECORD at the target index and every one after it to position+1
				// before the new node goes in, so index 2 in a list of 4 turns old positions 2,3,4
				// into 3,4,5.
				Element currentElement = ICEXmlUtil.getElementByTagName(list, "RECORD", index-1);
				int	i = index;
			 	while (i <= size && currentElement != null)
				{
					currentElement.setAttribute("position", Integer.toString(i+1));
			 		  				
					// advancing to the next RECORD sibling, or null if there is none
					Node tmpNode = currentElement;
					// Skips text, comments and non-RECORD elements between siblings; the loop body
					// is empty and all the work is in the condition. It ends with tmpNode null
					// when no later RECORD exists.
					while( 
							((tmpNode=tmpNode.getNextSibling()) != null) && 
							((tmpNode.getNodeType()!=Node.ELEMENT_NODE) || (!"RECORD".equals(tmpNode.getNodeName())) )
					); 
					currentElement = (Element)tmpNode;
					
					i++;
				}
			}  

			ICEXmlRecord xmlRecord = (ICEXmlRecord) record;

			Document xmlRecordDocument = xmlRecord.getXmlDocument();	

			Element root 	   	  = list.getDocumentElement();
			
			Element recordElement = xmlRecordDocument.getDocumentElement();

			Node nodeElement  	= list.importNode(recordElement,true);

			if( index <= size )
			{
				// Looked up again after renumbering; it is still the record currently at index,
				// and the new node is placed before it so the new one takes that index.
				Element referenceRecord = ICEXmlUtil.getElementByTagName(list, "RECORD", index-1);			
							 
				root.insertBefore(nodeElement, referenceRecord);
			}
			else
			{
				root.appendChild(nodeElement);
			}
			size++;
			
			setHits(hits);
		}
	}

	/**
	 * Method returning first record of list
	 *
	 * @return First record
	 * @exception ICEDataException If list is incorrect
	 */	
	public ICERecord getFirstRecord () throws ICEDataException 
	{
		int index = 1;
		
		return getRecord(index);
	}

	/**
	 * Method returning record indicated by parameter
	 * Indexing begins from 1
	 *
	 * @param index Index of record which the method return
	 * @return Record
	 * @exception ICEDataException If index is incorrect
	 */	
	public ICERecord getRecord (int index) throws ICEDataException 
	{

		if(index < 1) throw new ICEDataException("No such record. Index must be greater than zero.");
		
		if(index > size) throw new ICEDataException("No such record. Index out of bounds.");
		
		
		Element recordElement = ICEXmlUtil.getElementByTagName(list, "RECORD", index-1);
		
		if( recordElement == null ) throw new ICEDataException("List is corrupted: "+ toString());
		
		Document recordDocument = ICEXmlUtil.createXmlDocument();
		Node recordNode = recordDocument.importNode(recordElement, true);
		
		recordDocument.appendChild(recordNode);
		
		return new ICEXmlRecord(recordDocument);
	}

	/**
	 * Method returning last record of list
	 *
	 * @return Last record
	 * @exception ICEDataException If list is incorrect
	 */		
	public ICERecord getLastRecord () throws ICEDataException 
	{
		int index = size;
		
		return getRecord(index);
	}

	/**
	 * Method removing record indicated by parameter
	 * Indexing begins from 1
	 *
	 * @param index Index of record which the method removes 
	 * @return Removed records
	 * @exception ICEDataException If index is incorrect
	 */	
	public ICERecord removeRecord (int index) throws ICEDataException 
	{
		// Read before the index checks; the decremented value is written only after a successful
		// removal.
		int hits = getHits();  
		
		if(index < 1) throw new ICEDataException("No such record. Index must be greater than zero.");
		
		if(index > size) throw new ICEDataException("No such record. Index out of bounds.");
		 	
		Element root = list.getDocumentElement();
		
		Element recordElement = null;
		
		if (root == null) throw new ICEDataException("No such list. Empty Document.");

		NodeList nodelist = root.getElementsByTagName("RECORD");
		int length = nodelist.getLength();
		if ((index-1) > length) throw new ICEDataException("List is corrupted: "+ toString());
		
		recordElement = (Element) nodelist.item(index-1);
		
		if (recordElement == null) throw new ICEDataException("List is corrupted: "+ toString());
		
		Node recordNode 	  = recordElement;
		Node nodeToDelete 	  = recordElement;
		 
		Document recordDocument = ICEXmlUtil.createXmlDocument();
		// The record is copied into its own document before the node is detached, so the returned
		// record does not share nodes with this list.
		recordNode = recordDocument.importNode(recordNode, true);

		recordDocument.appendChild(recordNode);
		
		ICEXmlRecord record = new ICEXmlRecord(recordDocument);
		
		Node n = nodeToDelete.getParentNode();
		if( n != null )
		{
			n.removeChild(nodeToDelete);
		}
 
		// getElementsByTagName returns a live list, so after removal it is one shorter and
		// item(index-1) is now the record that followed the removed one.
		length = nodelist.getLength();
		for (int i = index-1; i < length; i++)
		{
			recordElement = (Element) nodelist.item(i);
			// Positions are 1-based: removing index 3 renumbers the record now at 0-based slot 2 to
			// position 3, which drops each later position by one.
			recordElement.setAttribute("position", Integer.toString(i+1));
		}  
		
		size--;
		
		setHits(hits-1);
		 
		return record;
	}

	/**
	 * Method replacing record indicated by parameter with other
	 * Indexing begins from 1
	 *
	 * @param index Index of record which the method replace
	 * @param newRecord New record 
	 * @exception ICEDataException If index is incorrect
	 */		
	public void replaceRecord (int index, ICERecord newRecord) throws ICEDataException 
	{
		if (newRecord instanceof ICEXmlRecord) 
		{
			if(index < 1) throw new ICEDataException("No such record. Index must be greater than zero.");
		
			if(index > size) throw new ICEDataException("No such record. Index out of bounds.");
			
			Element root = list.getDocumentElement();

			Element oldRecordElement = null;
			
			if (root != null)
			{
				NodeList nl = root.getElementsByTagName("RECORD");
				
				int length = nl.getLength(); 

				if ((index-1) > length) throw new ICEDataException("No such list. Index out\tof bounds.");
			
				oldRecordElement = (Element) nl.item(index-1);
			 
				ICEXmlRecord xmlRecord = (ICEXmlRecord) newRecord;

				Document xmlRecordDocument = xmlRecord.getXmlDocument();	

				Element recordElement = xmlRecordDocument.getDocumentElement();

				Node newRecordNode    = list.importNode(recordElement,true);

				// Only the RECORD element is swapped; size, hits and position attributes are left
				// as they are.
				root.replaceChild(newRecordNode, oldRecordElement);
			}	
		}
	}


	/**
	 * Method returning part of list
	 *
	 * @param start Start index of range
	 * @param count Number of records 
	 * @return New list contained part of records
	 */			
	public ICEList getSubList(int start, int count)
	{
		ICEList subList = new ICEXmlListFactory().createEmptyList();
		
		// Indexes out of range are caught and skipped, so the sublist simply holds fewer records
		// than count when the range runs past the end.
		for (int i = start; i < start+count; i++)
		{
			try
			{
				subList.addRecord(getRecord(i));	
			} catch (ICEDataException e) {}
		}
		
		return subList;
	}
		
	
	/**
	 * Method that add a new key to list. 
	 *
	 * @param keyName A String representing a named key 
	 * @param keyValue A String representing the value of a named key
	 */ 
	public void addKey(String keyName, String keyValue)
	{
		if( keyValue == null || keyName == null )
		{	
			return;
		}	
		
		String section = "DEDUPE";
		// A name written as "SECTION:key" goes into section SECTION under key "key"; a name
		// without a colon goes into DEDUPE. Only the first colon splits, so "A:b:c" gives section
		// A and key "b:c".
		int endSection = keyName.indexOf(":");
		if( endSection != -1 )
		{
			section = keyName.substring(0,endSection);
			keyName = keyName.substring(endSection+1);
		}

		Element fieldElement = list.createElement("KEY");
		
		Attr attr = list.createAttribute("class");
		fieldElement.setAttributeNode(attr);
		fieldElement.setAttribute("class", keyName);
		
		attr = list.createAttribute("time");
		fieldElement.setAttributeNode(attr);
		// Uses Date.toString(), the default JVM format and zone, which differs from the GMT
		// ISO-8601 format of the list's created attribute.
		fieldElement.setAttribute("time", new Date().toString());

		Text fieldText = list.createTextNode(keyValue);
		fieldElement.appendChild(fieldText);

		Element element = ICEXmlUtil.goToSection(section, list.getDocumentElement());
                // The section element is created under the root on first use.
                if( element == null )
                {
                        element = list.createElement(section);
                        list.getDocumentElement().appendChild(element);
                }

                if( element != null )
                {
                        element.appendChild(fieldElement);
                }
	}
	
	
	
	
	/**
	 * Method that removes a key from list. 
	 * @param keyName A String representing a named key 
	 */ 
	public void removeKey(String keyName)

	{
		if( keyName == null )
		{
			return;
		}
		
		String section = "DEDUPE";
		int endSection = keyName.indexOf(":");
		if( endSection != -1 )
		{
			section = keyName.substring(0,endSection);
			keyName = keyName.substring(endSection+1);
		}

		Element element = ICEXmlUtil.goToSection(section, list.getDocumentElement());
		if( element == null ) return;
		 
		NodeList nodelist = element.getElementsByTagName("KEY");
		for (int i = 0; i < nodelist.getLength(); ++i)
		{
			Element fieldElement = (Element)nodelist.item(i);
			if( keyName.equals(fieldElement.getAttribute("class")) )
			{
				// Children are removed one by one, taking the next sibling first, because removing
				// a node clears its sibling link.
				Node child = fieldElement.getFirstChild();
				Node tmpChild = null;
				while( child != null )
				{
					tmpChild = child; 
					child = child.getNextSibling();
					fieldElement.removeChild(tmpChild);
				} 
				element.removeChild(fieldElement);

				return;
			}
		}
	}


	/**
	 * Method that set new key value on list. If a previous key value exist, I will be overwrite by new key.
	 * @param keyName A String representing a named key 
	 * @param keyValue A String representing the value of a named key
	 */ 
	public void setKey(String keyName, String keyValue)
	{
		if( keyValue == null || keyName == null ) return;
		
		// getKey does its own section parsing on the unsplit name, so keyName is still the full
		// "SECTION:key" form here.
		if( getKey(keyName) == null )
		{
			addKey(keyName,keyValue);
			return;
		}

		if( keyValue == null || keyName == null )
		{
			return;
		}

		String section = "DEDUPE";

		int endSection = keyName.indexOf(":");
		if( endSection != -1 )
		{
			section = keyName.substring(0,endSection);
			keyName = keyName.substring(endSection+1);
		}

		Element element = ICEXmlUtil.goToSection(section, list.getDocumentElement());
		if( element == null ) return;

		NodeList nodelist = element.getElementsByTagName("KEY");
		// Unlike removeKey, this does not stop at the first match; every KEY with this class in
		// the section gets the new value.
		for (int i = 0; i < nodelist.getLength(); ++i)
		{
			Element fieldElement = (Element)nodelist.item(i);
			if( keyName.equals(fieldElement.getAttribute("class")) )
			{
				Node child = fieldElement.getFirstChild();
				Node tmpChild = null;
				while( child != null )
				{
					tmpChild = child; 
					child = child.getNextSibling();
					fieldElement.removeChild(tmpChild);
				}
				// resetting time
				fieldElement.setAttribute("time", new Date().toString()); 
					
				Text fieldText = list.createTextNode(keyValue);
				fieldElement.appendChild(fieldText);
			}
		} 
	}

	/**
	 * Method that returns Key Value of a key from the list 
	 * @param keyName A String representing a named key 
	 * @return The value of the named key, or null if it does not exist
	 */ 
	public String getKey (String keyName)
	{
		if( keyName == null ) return null;
		 
		String section = "DEDUPE";
		int endSection = keyName.indexOf(":");
		if( endSection != -1 )
		{
			section = keyName.substring(0,endSection);
			keyName = keyName.substring(endSection+1);
		}
		
		Element element = ICEXmlUtil.goToSection(section, list.getDocumentElement());
		if( element == null ) return null;
		
		NodeList nodelist = element.getElementsByTagName("KEY");
		
		int length = nodelist.getLength();
		
		// Returns the value of the first matching KEY; with duplicates the later ones are never
		// read. A KEY with no children yields "" rather than null.
		for (int i = 0; i < length; ++i)
		{
			Element fieldElement = (Element)nodelist.item(i);
			if( keyName.equals(fieldElement.getAttribute("class")) )
			{
				String fieldValue = "";
				
				Node child = fieldElement.getFirstChild();
				while( child != null )
				{	
					// Concatenates all child node values, so a value split across several text
					// nodes comes back whole.
					fieldValue += child.getNodeValue();
			  		child = child.getNextSibling();							
				} 
				return fieldValue;
			}
		}
		
		return null;
	}

	/**
	 * Method returning identifier of list
	 *
	 * @return identifier
	 */
	public String getIdentifier ()
	{
		Element root = list.getDocumentElement();
		
		return root.getAttribute("identifier");
	}
		 

	/**
	 * Method that returns string representation of list 
	 *
	 * @return List representation like XML
	 */	
	public String toString ()
	{
		if( list == null ) return null;
		return ICEXmlUtil.documentToString(list, false);
	}

	public Document getXmlDocument () 
	{
		return list;
	}

	/*
	 * This method updates hits' numbering for records inside a list.
	 *
	 * @param startHit Hit number given to the first record
	 */	 	
	public void updateHits( int startHit )
	{
		ICERecord record = null;

		// Each record is copied out, stamped with startHit+i and written back, so with startHit 10
		// the records get hits 10, 11, 12 and so on. Failures on single records are skipped.
		for (int i = 0; i < size; i++)
		{
			try
			{
				record = getRecord(i + 1);
				record.setHit( startHit + i );
						
				replaceRecord( i + 1, record );
			}
			catch (ICEDataException e) {}
		}
	}


	public static void main (String args[])
	{
		ICEXmlList list = new ICEXmlList ();
				
		// adding to list
		
		ICERecord record = new ICEXmlRecord();
		record.addField("one", "one");
		list.addRecord(record);	
		
		record = new ICEXmlRecord();
		record.addField("three", "three");
		list.addRecord(record);

		record = new ICEXmlRecord();
		record.addField("two", "two");
		try
		{
			list.insertRecord(record, 3);
			
			list.setKey("DEDUPE:test", "1");
			list.setKey("DEDUPE:test", "2");
			list.setKey("DEDUPE:", "3");
			
			System.out.println("getKey:"+list.getKey("DEDUPE:test"));
			System.out.println("getKey:"+list.getKey("DEDUPE:"));
			
			System.out.println(list);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Document toXml()
	{
		return getXmlDocument();
	}

	public HashMap<String, String[]> getKeys()
	{
		HashMap<String, String[]> copiedKeys	= new HashMap<String, String[]>();;
		
		Node recordElement = list.getDocumentElement().getFirstChild();
		while( recordElement != null)
		{
			// record or other type of information
			if( recordElement.getNodeType() != Node.ELEMENT_NODE )
			{
				recordElement = recordElement.getNextSibling();
				continue;
			} 
			// record is skipped
			if( "RECORD".equals(recordElement.getNodeName()) )
			{
				recordElement = recordElement.getNextSibling();
				continue;
			}
			String sectionName = recordElement.getNodeName();
			Vector<String> keys = null;
				
			// iterating over keys in section
			Node keyElement = recordElement.getFirstChild();		
			while( keyElement != null)
			{
				// key or other information
				if( keyElement.getNodeType() != Node.ELEMENT_NODE )
				{
					keyElement = keyElement.getNextSibling();
					continue;
				} 
				// collecting key
				if( "KEY".equals(keyElement.getNodeName()) )
				{
					if( keys == null )
					{
						keys	 = new Vector<String>();
					}
			
					String keyName = ((Element)keyElement).getAttribute("class");
					String keyValue = keyElement.getTextContent();
				
					// Each entry is "class:value", split back at the first colon, so a class
					// name that contains a colon cannot be split back unambiguously.
					keys.add(keyName+":"+keyValue);
				}
			
				keyElement = keyElement.getNextSibling();				
			}	
	
			if( keys != null && !keys.isEmpty() )
			{
				copiedKeys.put(sectionName, keys.toArray(new String[keys.size()]));
			} 
			
			recordElement = recordElement.getNextSibling();
		}

		// Returns null rather than an empty map when no section holds any KEY elements.
		if( copiedKeys.isEmpty() ) copiedKeys = null;
	
		return copiedKeys;
	}
	
	
	public ICERecordMetadata[] getRecordMetadata()
	{
		Vector<ICERecordMetadata>	rmV	= new Vector<ICERecordMetadata>();
		
		// Searches the whole document, so a nested RECORD element is included as well.
		NodeList nl = list.getElementsByTagName("RECORD");
		for (int i = 0; i < nl.getLength(); i++)
		{
			ICERecordMetadata rm = new ICERecordMetadata((Element)nl.item(i));
			rmV.add(rm);				
		}
	
		return rmV.toArray(new ICERecordMetadata[rmV.size()]);
	}

}
