package com.soldetix.ice.message.xml;

import com.soldetix.ice.message.ICEOutput;
import com.soldetix.ice.message.ICEOutputMessageException;
import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Wraps an ICE-OUTPUT DOM document; the first element child of the root names the output type, and
 * every accessor reads from that element.
 */
public class ICEXmlOutput implements ICEOutput {
	private Document iceOutput = null;

	private String outputType = null;

	/**
	 * Throws if the document is null or the root has no element child, so a constructed instance
	 * always has a non-null outputType.
	 */
	public ICEXmlOutput(Document iceOutput) throws ICEOutputMessageException {
		this.iceOutput = iceOutput;

		outputType = null;

		try {
			// parse the document for the first element and remember it's name
			Node node = iceOutput.getDocumentElement();
			// Text and whitespace nodes are skipped; only the first element child counts, and any
			// later siblings such as REFERENCE_ID are ignored here.
			for (Node currentChild = node.getFirstChild(); currentChild != null; currentChild = currentChild.getNextSibling()) {
				if (currentChild.getNodeType() == Node.ELEMENT_NODE) {
					outputType = currentChild.getNodeName();
					break;
				}
			}
		} catch (NullPointerException e) {
			throw new ICEOutputMessageException("Not an ICE-OUTPUT XML format. Null pointer supplied.");
		}

		if (outputType == null) {
			throw new ICEOutputMessageException("Not an ICE-OUTPUT XML format. Null output type.");
		}
	}

	private String getField(String field) {
		if (outputType == null) {
			return null;
		}

		// Paths are relative to the type element, e.g. type LOGON and field REFERENCE_ID give
		// "LOGON/REFERENCE_ID".
		return ICEXmlUtil.getSpecificTagValue(iceOutput, outputType + "/" + field, false);
	}

	private String[] getFieldValues(String field) {
		return ICEXmlUtil.getSpecificTagValues(iceOutput, field);
	}


	/*
	 * get message reference reference must correspond to the same string from
	 * where the request was issued, but may differ from it's ID
	 * 
	 * @return reference as string
	 */
	public String getReference() {
		if (outputType == null) {
			return null;
		}

		// get the reference id from the direct descendant of the document root
		String referenceID = ICEXmlUtil.getSpecificTagValue(iceOutput, "REFERENCE_ID", false);

		if (referenceID == null) {
			// get the reference id from a lower level
			referenceID = getField("REFERENCE_ID");
		}

		return referenceID;
	}

	/*
	 * get data
	 * 
	 * @return a string representing the data - the body of the output root
	 * element
	 */
	public String getData() {
		String tagData = "";
		if (outputType == null) {
			return null;
		}

		// If the type element has no DATA child, dataElem is null and the next line throws a
		// NullPointerException.
		Element dataElem = ICEXmlUtil.goToSection(outputType + "/DATA", iceOutput.getDocumentElement());
		
		NodeList nodeList = dataElem.getChildNodes();
		// An empty DATA element yields null, not an empty string.
		if (nodeList.getLength() == 0) {
			return null;
		}

		int length = nodeList.getLength();
		StringBuffer buffer = new StringBuffer();

		// Every child is serialized, so mixed text and markup inside DATA is returned as
		// concatenated XML text.
		for (int i = 0; i < length; i++) {
			buffer.append(ICEXmlUtil.nodeToString(nodeList.item(i)));
		}
		
		tagData = buffer.toString();
		
		return tagData;
	}

	/*
	 * get type
	 * 
	 * @return message type as string
	 */

	public String getType() {
		return outputType;
	}

	/*
	 * return outpute message in XML format as string
	 */
	
	public String toString() {
		return ICEXmlUtil.documentToString(iceOutput, false);
	}
	
	/**
	 * Return the internal DOM Document object
	 * <p>
	 * 
	 * @return the internal DOM Document object
	 */
	public Document toXML() {
		return iceOutput;
	}

	/*
	 * indicates if on interpretation of message an error occurred
	 * 
	 * @return true if an error is reported, false if not
	 */
	public boolean getError() {
		// go to proper section
		Element outputTypeNode = ICEXmlUtil.goToSection(outputType, iceOutput.getDocumentElement());
		String attributeError = outputTypeNode.getAttribute("ERROR");
		return new Boolean(attributeError).booleanValue();
	}

	/**
	 * get error key
	 * 
	 * @return null if getError() is false or if the errorKey is not set. if
	 *         null, one should get the error message
	 */
	public String getErrorKey() {
		// go to proper section
		Element outputTypeNode = ICEXmlUtil.goToSection(outputType, iceOutput.getDocumentElement());
		String attributeErrorKey = outputTypeNode.getAttribute("ERROR_KEY");
		// ERROR_KEY is reported only when the error flag is set and the attribute is non-empty.
		if (getError() && attributeErrorKey != null && attributeErrorKey.length() > 0)
			return attributeErrorKey;
		return null;
	}

	/**
	 * get error message
	 * 
	 * @return error message if getError is true, else returns null
	 */
	public String getErrorMessage() {
		if (getError())
			return getData();
		return null;
	}

	/**
	 * get error source
	 * 
	 * @return error source if getError is true and if getErrorSource is set,
	 *         else returns null
	 */
	public String getErrorSource() {
		// go to proper section
		Element outputTypeNode = ICEXmlUtil.goToSection(outputType, iceOutput.getDocumentElement());
		String attributeErrorSource = outputTypeNode.getAttribute("ERROR_SOURCE");
		if (getError() && attributeErrorSource != null && attributeErrorSource.length() > 0)
			return attributeErrorSource;
		return null;
	}

	/**
	 * returns the status of the performed operation
	 * 
	 * @return the STATUS attribute as an integer
	 */
	public int getStatus() {
		// go to proper section
		Element outputTypeNode = ICEXmlUtil.goToSection(outputType, iceOutput.getDocumentElement());
		String attributeStatus = outputTypeNode.getAttribute("STATUS");
		return Integer.parseInt(attributeStatus);
	}

	/**
	 * get id
	 * 
	 * @return message ID as string
	 */
	public String getID() {
		// go to proper section
		Element outputTypeNode = ICEXmlUtil.goToSection(outputType, iceOutput.getDocumentElement());
		return outputTypeNode.getAttribute("ID");
	}

	/**
	 * Sample run: prints the DATA body of a LOGON output, here the text LOGON@1.
	 */
	public static void main(String[] args) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ICE-OUTPUT><LOGON ERROR=\"false\" ID=\"LOGON@1\" STATUS=\"401\"><DATA>LOGON@1</DATA><METADATA/></LOGON><REFERENCE_ID>1139483281375</REFERENCE_ID></ICE-OUTPUT>";
		
		try {
			Document doc = ICEXmlUtil.createXmlDocument(xml, false);
			ICEXmlOutput out = new ICEXmlOutput(doc);
			System.out.println(out.getData());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ICEOutputMessageException e) {
			e.printStackTrace();
		}
	}

}
