/*
 * Holds the summary of a stored hit list on top of the workroom item metadata that the superclass
 * keeps for the list type: its identifier, creation date, hit count and, optionally, per-record
 * metadata. It can be built from values, or from a LIST element, which also reads each nested
 * RECORD element into ICERecordMetadata. parse builds one entry per list element of an index
 * document. toElement writes back only identifier, created and hits, so record metadata does not
 * survive that round trip.
 */
package com.soldetix.ice.util.data;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemFactory;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemMetaData;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemTypes;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ICEListMetadata extends ICEWorkroomItemMetaData
{
	private int hits = 0;
	private ICERecordMetadata [] recordMetadata = null;

	public ICEListMetadata()
	{
		super (ICEWorkroomItemTypes.LIST_TYPE);
	}

	public ICEListMetadata(String listIdentifier, int hits, String listStoreDate, ICERecordMetadata[] recordMetadata)
	{
		super(ICEWorkroomItemTypes.LIST_TYPE,
		 listIdentifier,listStoreDate,false,true,null,null,null);
		this.hits = hits;
		// Stores the caller's array itself, so later changes to it show through getRecordMetadata.
		this.recordMetadata = recordMetadata;
		this.name = listIdentifier;
	}

	/**
	 * Used only by parse, which has no record metadata to pass.
	 */
	private ICEListMetadata(String listIdentifier, int hits, String listStoreDate)
	{
		super(ICEWorkroomItemTypes.LIST_TYPE,
		 listIdentifier,listStoreDate,false,true,null,null,null);
		this.hits = hits;
		this.recordMetadata = null;
		this.name = listIdentifier;
	}

	public ICEListMetadata(Element listElement)
	{
		super(ICEWorkroomItemTypes.LIST_TYPE);
		// A null or non-LIST element returns early, leaving hits at zero and record metadata null.
		if (listElement == null || !"LIST".equals(listElement.getNodeName()))
			return;
		this.identifier = listElement.getAttribute("identifier");
		// An absent or non-numeric hits attribute makes parseInt throw NumberFormatException out
		// of the constructor, because DOM gives an empty string for a missing attribute.
		this.hits = Integer.parseInt(listElement.getAttribute("hits"));
		this.created = listElement.getAttribute("created");
		// getElementsByTagName matches RECORD elements at any depth below the list, in document
		// order, not only direct children.
		NodeList nl = listElement.getElementsByTagName("RECORD");
		this.recordMetadata = new ICERecordMetadata[nl.getLength()];
		for (int i = 0; i < nl.getLength(); i++)
		{
			ICERecordMetadata rm = new ICERecordMetadata((Element) nl.item(i));
			this.recordMetadata[i] = rm;
		}
	}

	/**
	 * @return Returns the creationTime.
	 */
	public String getCreated() {
		return created;
	}
	/**
	 * @param creationTime The creationTime to set.
	 */
	public void setCreated(String creationTime) {
		this.created = creationTime;
	}
	public int getHits() 
	{
		return hits;
	}
	public void setHits(int hits) 
	{
		this.hits = hits;
	}
	public String getIdentifier() 
	{
		return identifier;
	}
	public void setIdentifier(String identifier) 
	{
		this.identifier = identifier;
	}
	public ICERecordMetadata[] getRecordMetadata() 
	{
		return recordMetadata;
	}
	public void setRecordMetadata(ICERecordMetadata[] recordMetadata) 
	{
		this.recordMetadata = recordMetadata;
	}

	public ICEWorkroomItemMetaData [] parse(Document indexDocument)
	{
			// get all the list metadata from within
		Vector<ICEWorkroomItemMetaData> results = new Vector<ICEWorkroomItemMetaData>();
		Element root = indexDocument.getDocumentElement();
		NodeList listList = root.getElementsByTagName(ICEWorkroomItemFactory.getMetaDataTag(resourceType));
		
		int resultSets = listList.getLength();
	
		for (int i=0;i<resultSets;i++) 	
		{
			try 
			{
			    Element currentElement = (Element)listList.item(i);
			    
				String listIdentifier= currentElement.getAttribute("identifier");
				String listStoreDate   = currentElement.getAttribute("created");
				// A bad hits value throws here, and the catch below skips just this entry, so the
				// result may hold fewer items than there are matching elements.
				int hits = Integer.parseInt(currentElement.getAttribute("hits"));
				ICEWorkroomItemMetaData metaData = new ICEListMetadata(listIdentifier,hits, listStoreDate);
				results.add(metaData);
			} 
			catch (Exception e) 
			{
			}
		}
		
		ICEWorkroomItemMetaData [] meta = null;
		// Returns an empty array rather than null when nothing matched or every entry failed.
		if (results.size()>0)
		{
		 meta = new ICEWorkroomItemMetaData[results.size()];
			 results.copyInto(meta);
		}
		else 
		{
			meta = new ICEWorkroomItemMetaData[0];
		}
		return meta;
	}

	/*
	 * dumps object as a xml elemenent
	 *
	 */
	public Element toElement(Document doc)
	{
		if (doc == null)
			doc = ICEXmlUtil.createXmlDocument();

		// The element is only created in doc, not appended, so the caller must attach it. Hits is
		// written in decimal, e.g. 42 becomes "42".
		Element listElement = doc.createElement(ICEWorkroomItemFactory.getMetaDataTag(resourceType));
		listElement.setAttribute("identifier", getIdentifier());
		listElement.setAttribute("created", getCreated());
		listElement.setAttribute("hits", "" + getHits());
		return listElement;
	}
}
