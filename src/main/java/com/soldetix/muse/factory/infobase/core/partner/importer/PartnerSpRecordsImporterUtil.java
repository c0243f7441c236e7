/*
 * Helpers for partner resource records: they turn a typed resource file name into a bare ID or an
 * AHR-style file name, read the CREATED_BY value from record XML, and set or clear a CONFLICT
 * marker. The conflict methods parse the XML text into a DOM, edit it and serialize it back. If
 * parsing fails they return the input text unchanged.
 */
package com.soldetix.muse.factory.infobase.core.partner.importer;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;

import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PartnerSpRecordsImporterUtil
{
    /**
     * Removes every occurrence of "type." and ".xml", not just a leading prefix or trailing
     * suffix. For example, ("Source.abc.xml", "Source") gives "abc". Returns null if either
     * argument is null.
     */
    public static String getResourceID(String resourceID, String type)
    {
        if ((resourceID == null) || (type == null))
        {
            return null;
        }

        return resourceID.replace(type + ".", "").replace(".xml", "");
    }

    /**
     * Builds "AHR." + lower-cased type + "_" + bare ID + ".xml". For example, ("Source.abc.xml",
     * "Source") gives "AHR.source_abc.xml".
     */
    public static String getAHRResourceID(String resourceID, String type)
    {
        String id = getResourceID(resourceID, type);
        return "AHR." + type.toLowerCase() + "_" + id + ".xml";
    }

    /**
     * Returns the CREATED_BY tag value from the record XML, or null when the content is null or
     * cannot be parsed.
     */
    public static String getCreatedBy(String resourceContent)
    {
        if (resourceContent == null)
        {
        	return null;
        }

        try
		{
			Document resourceDoc = ICEXmlUtil.createXmlDocument(resourceContent, false);
			return ICEXmlUtil.getTagValue(resourceDoc, "CREATED_BY");
		} catch (IOException e)
		{
		} catch (SAXException e)
		{
		}

        return null;
    }
    
    /**
     * Marks the record as conflicting by setting a CONFLICT element to "true", with created_by and
     * a UTC date as attributes. If CONFLICT already reads "true", the original text is returned,
     * so the first date and creator are kept.
     */
    public static String setConflict(String resourceContent, String createdBy)
    {
    	Document resourceDoc = null;
        try
		{
			resourceDoc = ICEXmlUtil.createXmlDocument(resourceContent, false);
        } catch (Exception e)
		{
		    return resourceContent;
        }


    	Node conflictNode = ICEXmlUtil.getElementByTagName(resourceDoc, "CONFLICT", 0);
    	String nodeValue = null;
    	if (conflictNode != null)
    	{
    		nodeValue = ICEXmlUtil.getNodeValue(conflictNode);
        } else
		{
			conflictNode = resourceDoc.createElement("CONFLICT");
        }

        if ((nodeValue != null) && "true".equals(nodeValue))
		{
			return resourceContent;
        }

        ICEXmlUtil.setNodeValue(conflictNode, "true");
        ((Element) conflictNode).setAttribute("created_by", createdBy);
		((Element) conflictNode).setAttribute("date", MuseInfoBaseUtil.getUTCTime(new Date()));

		// A new CONFLICT element is attached here. An existing one is moved by appendChild to be
		// the last child of the root element.
		resourceDoc.getDocumentElement().appendChild(conflictNode);

        		
        return ICEXmlUtil.documentToString(resourceDoc);
    }

    /**
     * Sets the text of every CONFLICT element anywhere in the document to "false". The elements
     * and their created_by and date attributes stay in place.
     */
    public static String removeConflict(String resourceContent)
    {
    	Document resourceDoc = null;
        try
		{
			resourceDoc = ICEXmlUtil.createXmlDocument(resourceContent, false);
        } catch (Exception e)
		{
		    return resourceContent;
        }

        NodeList conflictNodes = resourceDoc.getElementsByTagName("CONFLICT");
        int conflictNodesLen = (conflictNodes == null) ? 0 : conflictNodes.getLength();

        for (int i = 0; i < conflictNodesLen; i++)
		{
			Node conflictNode = conflictNodes.item(i);
			ICEXmlUtil.setNodeValue(conflictNode, "false");

		}

        return ICEXmlUtil.documentToString(resourceDoc);

    }


}
