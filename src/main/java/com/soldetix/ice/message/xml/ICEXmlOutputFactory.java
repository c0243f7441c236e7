/*
 * Builds ICEOutput objects either from a processed message or from an XML string. From a message,
 * it creates a new DOM with an ICE-OUTPUT root. Under the root goes one element named after the
 * message type, which carries the ERROR, ID and STATUS attributes and the optional ERROR_KEY and
 * ERROR_SOURCE attributes, and holds the message's DATA and METADATA sections. A REFERENCE_ID
 * element follows it. Both paths wrap the document in ICEXmlOutput, whose constructor takes the
 * root's first element child as the output type, so the type element must be appended before
 * REFERENCE_ID.
 */
package com.soldetix.ice.message.xml;

import com.soldetix.ice.message.ICEMessage;
import com.soldetix.ice.message.ICEOutput;
import com.soldetix.ice.message.ICEOutputFactory;
import com.soldetix.ice.message.ICEOutputMessageException;
import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class ICEXmlOutputFactory implements ICEOutputFactory {

	/**
	 * Defaults to the platform file separator, e.g. "/" on Unix.
	 */
	private String styleSheetsLocation = File.separator;

	public ICEXmlOutputFactory() {
	}

	public ICEXmlOutputFactory(String styleSheetsLocation) {
		this.styleSheetsLocation = styleSheetsLocation;
	}

	/*
	 * constructs an ICEOutput object from an ICEMessage object
	 */
	public ICEOutput makeICEOutput(ICEMessage iceMessage, Hashtable values) throws ICEOutputMessageException {
		// DATA and METADATA are copied from the message's own DOM through toXML(), so only
		// ICEXmlMessage is accepted; any other type fails with IllegalArgumentException.
		if (!(iceMessage instanceof ICEXmlMessage)) {
			throw new IllegalArgumentException("Not an ICEXmlMessage object on input.");
		}

		ICEXmlMessage xmlMessage = (ICEXmlMessage) iceMessage;

		Document doc = ICEXmlUtil.createXmlDocument();
		Element root = doc.createElement("ICE-OUTPUT");
		
		doc.appendChild(root);

		// appends output in the appropriate format
		String messageType = iceMessage.getType();
		
		if (messageType == null) {
			// A message without a type still yields a named element, <UNKNOWN>.
			messageType = "UNKNOWN";
		}
		
		Element type = doc.createElement(messageType);
		root.appendChild(type);

		// set message type, source and status
		type.setAttribute("ERROR", Boolean.toString(iceMessage.getError()));
		type.setAttribute("ID", iceMessage.getMessageSource());
		type.setAttribute("STATUS", Integer.toString(iceMessage.getStatus()));

		String errorKey = iceMessage.getErrorKey();
		// A null or empty key is left off, and ICEXmlOutput.getErrorKey reads the missing
		// attribute as null.
		if (errorKey != null && errorKey.length() > 0) {
			type.setAttribute("ERROR_KEY", errorKey);
		}

		String errorSource = iceMessage.getErrorSource();
		if (errorSource != null && errorSource.length() > 0) {
			type.setAttribute("ERROR_SOURCE", errorSource);
		}

		// copy <DATA> section
		Element dataElement = ICEXmlUtil.goToSection("DATA", xmlMessage.toXML().getDocumentElement());
		if (dataElement != null) {
			// The deep import copies the whole subtree into this document, since a node owned by
			// another Document cannot be appended directly.
			Node dataNode = doc.importNode(dataElement, true);
			type.appendChild(dataNode);
		} else {
			// An empty DATA keeps the type/DATA path that ICEXmlOutput.getData navigates.
			type.appendChild(doc.createElement("DATA"));
		}

		// copy <METADATA> section
		Element metaDataElement = ICEXmlUtil.goToSection("METADATA", xmlMessage.toXML().getDocumentElement());

		if (metaDataElement != null) {
			Node metaDataNode = doc.importNode(metaDataElement, true);
			type.appendChild(metaDataNode);
		} else {
			type.appendChild(doc.createElement("METADATA"));
		}

		Element referenceID = doc.createElement("REFERENCE_ID");
		Text refIDValue = doc.createTextNode(iceMessage.getReference());
		referenceID.appendChild(refIDValue);
		// REFERENCE_ID sits directly under the root, which is where ICEXmlOutput.getReference
		// looks first.
		root.appendChild(referenceID);

		return new ICEXmlOutput(doc);
	}

	/*
	 * constructs an ICEOutput object from a string
	 */
	public ICEOutput makeICEOutput(String iceOutputString) throws ICEOutputMessageException {
		Document document = null;

		try {
			document = ICEXmlUtil.createXmlDocument(iceOutputString, false);
			// Normalizing merges adjacent text nodes, so each tag value is read back as a single
			// string.
			document.getDocumentElement().normalize();
		} catch (IOException e) {
			throw new ICEOutputMessageException(e.getMessage());
		} catch (SAXException e) {
			throw new ICEOutputMessageException(e.getMessage());
		}

		return new ICEXmlOutput(document);
	}
}
