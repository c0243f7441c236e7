/*
 * Builds ICEXmlList instances in three ways: an empty list, a list parsed from an XML string, or a
 * list built from another list's document. The empty list comes from the no-argument constructor,
 * which gives it an identifier, a GMT creation time and hits of "0". Every parsing failure becomes
 * an ICEInvalidListException that keeps only the cause's message.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEInvalidListException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ICEXmlListFactory implements ICEListFactory
{
	public ICEXmlListFactory(){}

	public ICEList createEmptyList ()
	{
		return new ICEXmlList();
	}

	public ICEList createList (String listString, boolean validate) throws ICEInvalidListException
	{
		try
		{
			Document xmlDocument = ICEXmlUtil.createXmlDocument(listString, validate);
			// Merges adjacent text nodes under the root before the list counts its RECORD
			// elements.
			xmlDocument.getDocumentElement().normalize();
			return new ICEXmlList(xmlDocument);
		} catch (IOException e) 
		{
			throw new ICEInvalidListException (e.getMessage());
		} catch (SAXParseException e) 
		{
			// SAXParseException is a subclass of SAXException, so it has to be caught first; both
			// branches wrap the error the same way.
			throw new ICEInvalidListException (e.getMessage());
		}  catch (SAXException e) 
		{
			throw new ICEInvalidListException (e.getMessage());
		}  
	}

	public ICEList createList (String listString) throws ICEInvalidListException
	{
		return createList(listString, false);
	}
	
	public ICEXmlList createICEXmlList(ICEList list)
	{
		ICEXmlList xmlList = null;
		
		if( list instanceof ICEXmlList )
		{
			Document listDocument = ICEXmlUtil.createXmlDocument(((ICEXmlList)list).getXmlDocument());
			// creating a new list with source list copy 
			xmlList = new ICEXmlList(listDocument);
		}
		else
		{
			// A list of any other implementation gives a new empty list, so none of its records or
			// keys are carried over.
			xmlList = (ICEXmlList)createEmptyList();
		}
	
		return xmlList;
	}	
}
