package com.soldetix.ice.message.xml;

import com.soldetix.ice.message.ICEInput;
import com.soldetix.ice.message.ICEInputFactory;
import com.soldetix.ice.message.ICEInputMessageException;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Implementation of the ICEInputFactory Interface
 */
public class ICEXmlInputFactory implements ICEInputFactory {

	// used for xslt transformations
	private String styleSheetsLocation = File.separator;

	/**
	 * Constructor
	 */
	public ICEXmlInputFactory() {
	};

	/**
	 * Constructor
	 */
	public ICEXmlInputFactory(String styleSheetsLocation) {
		// The location may hold several directories separated by ';'; they are searched in order
		// for the stylesheet.
		this.styleSheetsLocation = styleSheetsLocation;
	}

	/**
	 * Creates a full ICE request based on its XML string representation.
	 * 
	 * @param iceInputString
	 *            input ICE as string
	 * @return reference to the newly created request
	 * @throws ICEInputMessageException
	 *             if the input XML document is not in a valid ICE form
	 */
	public ICEInput makeICEInput(String iceInputString) throws ICEInputMessageException {
		Document document = null;
		try {
			// Parsing runs with the false flag passed to the utility; IO and SAX failures become
			// ICEInputMessageException.
			document = ICEXmlUtil.createXmlDocument(iceInputString, false);
            // normalize the document
            document.getDocumentElement().normalize();
		} catch (IOException ioe) {
			throw new ICEInputMessageException(ioe.getMessage());
		} catch (SAXException sae) {
			throw new ICEInputMessageException(sae.getMessage());
		}

		return (ICEInput) new ICEXmlInput(document);
	}

   /**
    * Builds an input by running the "<messageType>.xsl" stylesheet over an empty placeholder
    * document, so all content comes from the stylesheet and parameters.
    */
   public ICEInput makeICEInput(String messageType, Hashtable parameters) throws ICEInputMessageException {

		//construct XSL file name from message type
		String styleSheetName = messageType;
		// Accepts the type either with or without the ".xsl" suffix, so "Search" and "Search.xsl"
		// name the same file.
		if (!styleSheetName.endsWith(".xsl")) {
			styleSheetName += ".xsl";
		}
		
		// check styleSheetsLocations
		if (styleSheetsLocation != null) {
			String localStyleSheetName = null;
			StringTokenizer stringTokenizer = new StringTokenizer(styleSheetsLocation,";");
			while (stringTokenizer.hasMoreTokens()) {
				String path = stringTokenizer.nextToken();
				localStyleSheetName = path + File.separator + styleSheetName;
				// The first directory holding the file wins; if none does, the bare name is passed
				// on and resolved by the renderer.
				if ((new File(localStyleSheetName)).exists()) {
					styleSheetName = localStyleSheetName;
					break;
				}
			}
		}

      //prepare string to be send to xsl renderer
   	String dummyMessageString = "<?xml version=\"1.0\"?><ICE-DUMMY/>"; 
   	Reader xmlReader = new StringReader(dummyMessageString);

		Writer out = null;
		try {
			// run internal inputs transformation
			out = ICEXslUtil.renderXmlDocument(xmlReader, styleSheetName, parameters);
		} catch (SAXException sae) {
			throw new ICEInputMessageException(sae.getMessage());
		} catch (FileNotFoundException fnfe) {
			throw new ICEInputMessageException(fnfe.getMessage());
		}

		// The rendered text is parsed again, so the stylesheet must produce a root with at least
		// one child element.
		return makeICEInput(out.toString());
	}
} // end of class ICEXmlInputFactory

// end of file ICEXmlInputFactory.java
