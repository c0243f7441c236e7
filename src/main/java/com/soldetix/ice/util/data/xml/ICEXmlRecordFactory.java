/*
 * Creates ICEXmlRecord instances from nothing, from an XML string, from a DOM Document, or from
 * another record's document. The factory keeps a set of default metadata values that
 * createEmptyRecord stamps onto each record it makes. Set the defaults with the setters before
 * creating records, because createEmptyRecord reads them at call time. Records parsed from a
 * string or wrapped from a Document never receive these defaults. A default of null, or -1 for the
 * hit, means it is unset.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEInvalidRecordException;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ICEXmlRecordFactory implements ICERecordFactory
{
	/**
	 * -1 marks the hit as unset, so a default hit of -1 is never applied.
	 */
	private int defaultHit = -1;	 
	private String defaultSource = null;
	private String defaultCreatingClass = null;
	private String defaultDateCreated = null;
	private String defaultEncoding = null;
	private String defaultMark = null;
	private String defaultSyntax = null;
	private String defaultSourceID = null;
	
	
	public ICEXmlRecordFactory(){}

	public ICERecord createEmptyRecord ()
	{
		ICERecord newRecord = new ICEXmlRecord ();
		
		// Each default is applied only when it is set. After setDefaultHit(5) alone, a new record
		// gets hit 5, and its source, mark and other values are left unchanged.
		if( defaultHit != -1 ) newRecord.setHit(defaultHit); 
		if( defaultSource != null ) newRecord.setSource(defaultSource); 
		if( defaultSourceID != null ) newRecord.setSourceID(defaultSourceID);		
		if( defaultCreatingClass != null ) newRecord.setCreatingClass(defaultCreatingClass); 
		if( defaultDateCreated != null ) newRecord.setDateCreated(defaultDateCreated);
		if( defaultEncoding!= null ) newRecord.setEncoding(defaultEncoding);
		if( defaultMark!= null ) newRecord.setMark(defaultMark);
		if( defaultSyntax!= null ) newRecord.setSyntax(defaultSyntax);
		
		return newRecord;
	}

	public ICEXmlRecord  createICEXmlRecord(ICERecord record)
	{
		if( record instanceof ICEXmlRecord )
		{
			Document recordDocument = ICEXmlUtil.createXmlDocument(((ICEXmlRecord)record).getXmlDocument());

			return new ICEXmlRecord(recordDocument);
		}		
		
		// A record of any other implementation gives an empty record with the factory defaults, so
		// none of its fields are carried over.
		return (ICEXmlRecord)createEmptyRecord ();
	}	
	
	public ICERecord createRecord (String recordString, boolean validate) throws ICEInvalidRecordException 
	{
		try
		{
			Document xmlDocument = ICEXmlUtil.createXmlDocument(recordString,validate);
			// Merges adjacent text nodes under the root before the document is wrapped as a
			// record.
			xmlDocument.getDocumentElement().normalize();
		
			return new ICEXmlRecord(xmlDocument);
		} catch (IOException e) 
		{
			throw new ICEInvalidRecordException (e.getMessage());
		} catch (SAXException e) 
		{
			throw new ICEInvalidRecordException (e.getMessage());
		}  
	}
	
	public ICERecord createRecord (String recordString) throws ICEInvalidRecordException 
	{
		return createRecord (recordString, false);	
	}
	
	/**
	 * Wraps the given Document as it is, with no parsing, validation or normalization, and no
	 * defaults are applied.
	 */
	public ICERecord createRecord (Document recordDocument) throws ICEInvalidRecordException 
	{
		return new ICEXmlRecord(recordDocument);
	}

	public void setDefaultSource(String source)
	{
		defaultSource = source;
	}	

	public String getDefaultSource()
	{
		return defaultSource;
	}

	public void setDefaultSourceID(String sourceID)
	{
		defaultSourceID = sourceID;
	}

	public String getDefaultSourceID()
	{
		return defaultSourceID;
	}

	public void setDefaultCreatingClass(String creatingClass)
	{
		defaultCreatingClass = creatingClass ;
	}	

	public String getDefaultCreatingClass()
	{
		return defaultCreatingClass;
	}

	public void setDefaultDateCreated(String date)
	{
		defaultDateCreated = date;
	}
	
	public String getDefaultDateCreated()
	{
		return defaultDateCreated;
	}

	public void setDefaultMark(String mark)
	{
		defaultMark = mark;
	}	

	public String getDefaultMark()
	{
		return defaultMark;
	}

	public void setDefaultSyntax(String syntax)
	{
		defaultSyntax = syntax;
	}	

	public String getDefaultSyntax()
	{
		return defaultSyntax;
	}

	/**
	 * Passing -1 turns the default hit off again.
	 */
	public void setDefaultHit(int hit)
	{
		defaultHit = hit;
	}

	public int getDefaultHit()
	{
		return defaultHit;
	}

	public void setDefaultEncoding(String encoding)
	{
		defaultEncoding = encoding;	
	}

	public String getDefaultEncoding()
	{
		return defaultEncoding;	
	}
}
