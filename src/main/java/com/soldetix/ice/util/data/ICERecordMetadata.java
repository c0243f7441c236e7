/*
 * Carries a record's summary data apart from the record itself: identifier, creation date, hit
 * number, source ID, data models and version. It is filled either from values or from a RECORD
 * element. toXml writes the same attributes back into a new document whose root is that element,
 * with the models joined by commas so that the element constructor can split them again. The first
 * data model counts as the default.
 */
package com.soldetix.ice.util.data;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ICERecordMetadata 
{
	/* record identifier */
	String identifier = null;
	
	int hit;
	
	String sourceID  = null;
	
	String dateCreated = null;

	String[] dataModels = null;

	String version = null;

	public ICERecordMetadata(String identifier,  String dateCreated, int hit, String sourceID)
	{
		this(identifier,  dateCreated,hit , sourceID, null, null);
	}

	public ICERecordMetadata(String identifier,  String dateCreated, int hit, String sourceID, String[] dataModels, String version)
	{
		this.identifier = identifier;
		this.dateCreated = dateCreated;
		this.hit = hit;
		this.sourceID = sourceID;
		// Copies the array so the caller's later edits do not change this object; a null argument
		// leaves dataModels null.
		if (dataModels != null)
			this.dataModels = Arrays.copyOf(dataModels,dataModels.length);
		this.version = version;
	}

	public ICERecordMetadata(Element recordElement)
	{
		this.identifier = recordElement.getAttribute("identifier");
		try {
			// hit is parsed first, so a missing or non-numeric hit attribute skips every later
			// read: created, sourceID, version and models all stay null while identifier is
			// already set.
			hit = Integer.parseInt(recordElement.getAttribute("hit"));
			dateCreated = recordElement.getAttribute("created");
			sourceID = recordElement.getAttribute("sourceID");
			version = recordElement.getAttribute("version");
			String dataModelsStr = recordElement.getAttribute("models");
			// DOM getAttribute returns an empty string for an absent attribute, so this test also
			// passes then, and an absent models attribute yields an empty array, not null.
			if (dataModelsStr != null) {
				// Splits on commas and spaces and drops empty tokens: "a, b,c" gives
				// {"a","b","c"}.
				StringTokenizer tokenizer = new StringTokenizer(dataModelsStr,", ");
				Vector<String> values = new Vector<String>();
				while (tokenizer.hasMoreElements()) {
					values.add(tokenizer.nextToken());
				}
				dataModels = new String[values.size()];
				dataModels =  values.toArray(dataModels);
			}
		} catch (Throwable t){}
	}
	/**
	 * @return Returns the identifier.
	 */
	public String getIdentifier() {
		return identifier;
	}
	/**
	 * @param identifier The identifier to set.
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	/**
	 * @return Returns the hit.
	 */
	public int getHit() {
		return hit;
	}
	/**
	 * @param hit The hit to set.
	 */
	public void setHit(int hit) {
		this.hit = hit;
	}
	
	/**
	 * @return Returns the sourceIDs.
	 */
	public String getSourceID() {
		return sourceID;
	}
	/**
	 * @param sourceIDs The sourceIDs to set.
	 */
	public void setSourceID(String sourceIDs) {
		this.sourceID = sourceIDs;
	}
	
	/**
	 * @return Returns the dateCreated.
	 */
	public String getDateCreated() {
		return dateCreated;
	}
	/**
	 * @param dateCreated The dateCreated to set.
	 */
	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String [] getDataModels()
	{
		// Returns the internal array, not a copy.
		return this.dataModels;
	}

	public String getDefaultDataModel()
	{
		// A null array and an empty array both give null.
		if (this.dataModels != null && this.dataModels.length > 0) 
		{
			return this.dataModels[0];
		} else 
		{
			return null;
		}
	}

	public void setDateModels(String [] dataModels)
	{
		if (dataModels != null)
		{
			this.dataModels = Arrays.copyOf(dataModels,dataModels.length);
		} else 
		{
			this.dataModels = dataModels;
		}
	}

	public String getVersion()
	{
		return this.version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}
	
	public Document toXml()
	{
		Document document = ICEXmlUtil.createXmlDocument();
		Element recordElement = document.createElement("RECORD");
		recordElement.setAttribute("identifier",this.getIdentifier());
		recordElement.setAttribute("created",this.getDateCreated());
		recordElement.setAttribute("hit",Integer.toString(this.getHit()));
		recordElement.setAttribute("sourceID",this.getSourceID());
		String dataModelsStr = "";
		// Joins with a bare comma, e.g. {"a","b"} becomes "a,b"; null or empty models become an
		// empty attribute.
		if (dataModels != null && dataModels.length > 0) {
			dataModelsStr = dataModels[0];
			for (int i = 1; i < dataModels.length; i++) {
				dataModelsStr+= ","+dataModels[i];
			}
		}
		recordElement.setAttribute("models",dataModelsStr);
		recordElement.setAttribute("version",this.getVersion());
		document.appendChild(recordElement);
		return document;
	}	
}
