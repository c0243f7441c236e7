package com.soldetix.ice.message.xml;

import com.soldetix.ice.message.ICEInput;
import com.soldetix.ice.message.ICEMessage;
import com.soldetix.ice.message.ICEMessageException;
import com.soldetix.ice.message.ICEMessageFactory;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The ICEMessage argument must be an ICEXmlMessage and the ICEInput argument an ICEXmlInput; other
 * implementations raise IllegalArgumentException.
 */
public class ICEXmlMessageFactory implements ICEMessageFactory {

	// used for xslt transformations
	private String styleSheetsLocation = File.separator;

	/**
	 * Constructor
	 */
	public ICEXmlMessageFactory() {
	};

	/**
	 * Constructor
	 */
	public ICEXmlMessageFactory(String styleSheetsLocation) {
		this.styleSheetsLocation = styleSheetsLocation;
	}

	public ICEMessage makeICEMessage(ICEInput iceInput, Hashtable parameters) throws ICEMessageException {
		//construct XSL file name from message type
		String styleSheetName = iceInput.getType()+"Input.xsl";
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
				if ((new File(localStyleSheetName)).exists()) {
					styleSheetName = localStyleSheetName;
					break;
				}
			}
		}

   	//prepare string to be send to xsl renderer
		String iceInputString;
		if (iceInput instanceof ICEXmlInput) {
			iceInputString = iceInput.toString();
		} else {
			throw new IllegalArgumentException("Not an ICEXmlInput object on input.");
		}
		Reader xmlReader = new StringReader(iceInputString);

      Writer out = null;
      try {
		   // run internal inputs transformation
		   out = ICEXslUtil.renderXmlDocument(xmlReader, styleSheetName, parameters);
      } catch (SAXException sae) {
		   throw new ICEMessageException(sae.getMessage());
      } catch (FileNotFoundException fnfe) {
         throw new ICEMessageException(fnfe.getMessage());
      }
		// The stylesheet output is parsed into a new message, so it must be a well-formed ICE
		// message.
		return makeICEMessage(out.toString());


	}
	
   /**
   * Creates a ICE message request based on a ICE message.
   * @param iceMessage ICE message reference (used for inserting all the values from the ICE message)
   * @param parameters Hashtable with input parameters 
   * @return reference to the newly created message
   * @throws ICEMessageException if message cannot be created
   */
   public ICEMessage makeICEMessage(ICEMessage iceMessage, Hashtable parameters) throws ICEMessageException   {
      // Builds directly in the DOM; any Throwable, including a missing parameters table, falls
      // back to the Message.xsl transformation below.
      try {
      String sessionID = (String)parameters.get("sessionID");
      String script = (String)parameters.get("script");
      String data = (String)parameters.get("data");
      String error = (String)parameters.get("error");
      String errorKey = (String)parameters.get("errorKey");
      String errorSource = (String)parameters.get("errorSource");
      // Defaults: an absent error parameter marks the message as not an error, the status becomes "0"
      // and the priority "false".
      if (error == null) {
      	error = "false";
      }
      String status = (String)parameters.get("status");
      if (status == null) {
      	status = "0";
      }
      String metadata = (String)parameters.get("metadata");
      String priority = (String)parameters.get("priority");
      if (priority == null) {
         priority = "false";
      }
      String recvFrom = (String)parameters.get("recvFrom");
      String sendTo = (String)parameters.get("sendTo");
      String label = (String) parameters.get("label");
            
      Document newMessage = null;  // future ICEXmlMessage document object
      Document baseMessage = null; // document of the given iceMessage, if any
      if (iceMessage != null) {
         if (iceMessage instanceof ICEXmlMessage) {
            baseMessage = ((ICEXmlMessage) iceMessage).toXML();
            // work on a copy, the base message stays unchanged
            Node node = baseMessage.cloneNode(true);
            // Copying the base keeps the caller's message unchanged while fields are overwritten.
            newMessage = (Document) node;
         } else {
            throw new IllegalArgumentException("Not an ICEXmlMessage object on input.");
         }
      } else {
         // create message from scratch
         newMessage = ICEXmlUtil.createXmlDocument("<?xml version=\"1.0\"?><ICE-MESSAGE><SESSION_ID/><CONTROL_SCRIPT /><COUNTER/><ERROR/><FLAGS><STATUS/></FLAGS><METADATA /><RECV_FROM/><PRIORITY/><SEND_TO /><LABEL /><DATA/><REFERENCE_ID/></ICE-MESSAGE>", false);
      }

      // set parameters
  		ICEXmlUtil.setTagValue(newMessage, "SESSION_ID", sessionID);
  		ICEXmlUtil.setTagValue(newMessage, "CONTROL_SCRIPT", script);
      ICEXmlUtil.setTagValue(newMessage, "ERROR", error);

      Element errorElement = ICEXmlUtil.getElementByTagName(newMessage, "ERROR", 0);
      if (errorElement != null){
     		  // Empty error key or source strings are not written as attributes.
     		  if (errorKey != null && errorKey.length() > 0) {
      	      errorElement.setAttribute("errorKey", errorKey);
		     }
     		  if (errorSource != null && errorSource.length() > 0) {
      	      errorElement.setAttribute("errorSource", errorSource);
		     }
      }
      ICEXmlUtil.setSpecificTagValue(newMessage, "FLAGS/STATUS", status);
      ICEXmlUtil.setTagValue(newMessage, "METADATA", metadata);
      // When unspecified, the reply swaps routing: RECV_FROM comes from the base SEND_TO and
      // SEND_TO from the base RECV_FROM.
      if (recvFrom == null && baseMessage != null) {
         recvFrom = ICEXmlUtil.getTagValue(baseMessage, "SEND_TO");
      }
  		ICEXmlUtil.setTagValue(newMessage, "RECV_FROM", recvFrom);
      if (sendTo == null && baseMessage != null) {
         sendTo = ICEXmlUtil.getTagValue(baseMessage, "RECV_FROM");
      }
  		ICEXmlUtil.setTagValue(newMessage, "SEND_TO", sendTo);
  		ICEXmlUtil.setTagValue(newMessage, "PRIORITY", priority);
     	// REFERENCE_ID is only overwritten when given, so a copied message keeps the base
     	// reference.
     	if (parameters.get("referenceID") != null) {
   		ICEXmlUtil.setTagValue(newMessage, "REFERENCE_ID", (String)parameters.get("referenceID"));
      }         

   	// Wrapping must follow the field updates, because type and label are read at construction.
   	ICEXmlMessage newICEMessage = new ICEXmlMessage(newMessage);

		newICEMessage.setData((String) parameters.get("data"));

		// The label falls back to the base message's, but setLabel ignores it when the copied
		// document already has a non-null label.
		if (label == null && baseMessage != null) {
         label = ICEXmlUtil.getTagValue(baseMessage, "LABEL");
		}
		newICEMessage.setLabel(label);

      return newICEMessage;
      } catch (Throwable t) {
         // fall back to building the message with the Message XSL transformation
         String styleSheetName = "Message.xsl";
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
               if ((new File(localStyleSheetName)).exists()) {
                  styleSheetName = localStyleSheetName;
                  break;
               }
            }
         }

         //prepare string to be send to xsl renderer
         String iceMessageString = null;
         if (iceMessage != null) {
            if (iceMessage instanceof ICEXmlMessage) {
               iceMessageString = iceMessage.toString();
            } else {
               // Because this sits inside the catch block, the non-XML case here throws out of the
               // fallback instead of being caught again.
               throw new IllegalArgumentException("Not an ICEXmlMessage object on input.");
            }
         } else {
            // With no base message the stylesheet runs on an empty ICE-MESSAGE root and parameters
            // supply everything.
            iceMessageString = "<?xml version=\"1.0\"?><ICE-MESSAGE/>";
         }
         Reader xmlReader = new StringReader(iceMessageString);

         Writer out = null;
         try {
            out = ICEXslUtil.renderXmlDocument(xmlReader, styleSheetName, parameters);
         } catch (SAXException sae) {
            throw new ICEMessageException(sae.getMessage());
         } catch (FileNotFoundException fnfe) {
            throw new ICEMessageException(fnfe.getMessage());
         }
         // Data is set after parsing so DATA content is stored as text or imported XML, not left
         // to the stylesheet.
         ICEXmlMessage newICEMessage = (ICEXmlMessage) makeICEMessage(out.toString());
         newICEMessage.setData((String) parameters.get("data"));
         return newICEMessage;
      }
   } 
   
   /**
    * Creates a ICE message request based on its XML string representation.
    * @param iceMessageString XML ICE message as string
    * @return reference to the newly created message
    * @throws ICEMessageException if message cannot be created
    */
   public ICEMessage makeICEMessage(String iceMessageString) throws ICEMessageException {
      Document document = null;
      try {
         document = ICEXmlUtil.createXmlDocument(iceMessageString, false);
         // normalize the document
         document.getDocumentElement().normalize();
      } catch (IOException ioe) {        
         throw new ICEMessageException(ioe.getMessage());
      } catch (SAXException sae) {            
         throw new ICEMessageException(sae.getMessage());
      }
      
      // The document is normalized first so adjacent text nodes are merged before the fields are
      // read.
      return (ICEMessage) new ICEXmlMessage(document);
   }
    
} // end of class ICEXmlMessageFactory

// end of file ICEXmlMessageFactory.java
