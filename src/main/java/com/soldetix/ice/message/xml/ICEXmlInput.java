package com.soldetix.ice.message.xml;

import com.soldetix.ice.message.ICEInput;
import com.soldetix.ice.message.ICEInputMessageException;
import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XML-backed input whose type is the name of the first child element under the document root.
 */
public class ICEXmlInput implements ICEInput {
   /**
    * Input ICE XML document
    */
   private Document iceInput = null;
   /**
    *  Input type
    */
   private String inputType = null;

   /**
    * Constructor
    * @param iceInput input ICE document
    * @throws ICEInputMessageException if the input XML document is not in ICE input format
    */
   public ICEXmlInput(Document iceInput) throws ICEInputMessageException {
      this.iceInput = iceInput;
      inputType = null;
      try {
         // the input type is the name of the first element under the root
         Node node = iceInput.getDocumentElement();
         // Text, comment and whitespace nodes are skipped, so leading whitespace before the first
         // element does not change the type.
         for (Node currentChild = node.getFirstChild(); currentChild !=null ; currentChild = currentChild.getNextSibling()) {
            if (currentChild.getNodeType() == Node.ELEMENT_NODE) {
               inputType = currentChild.getNodeName();
               break;
            }
         }
      } catch (NullPointerException npe) {
         // A null document reaches here as a NullPointerException and is reported as a format
         // error.
         throw new ICEInputMessageException("Not an ICE-INPUT XML format. Null pointer supplied.");
      }

      // A root with no element child has no type and is rejected, so getType never returns null
      // for a built instance.
      if (inputType == null) {
         throw new ICEInputMessageException("Not an ICE-INPUT XML format. Null input type.");
      }
   }

   /**
    * This method returns a field value, provided the name of the field
    * <br>
    * The names of the fields that can be accessed with getField() must the names of tags in the ICE XML structure.
    *
    * @param field field name
    * @return value of the field
    */
   private String getField(String field) {
      // Returns the value of the named tag; the name may be a path such as "FLAGS/STATUS".
      return ICEXmlUtil.getSpecificTagValue(iceInput, field);
   }

   /**
    * This method returns values of fields with the same name, provided the name of the field
    *
    * @param field field name
    * @return values of a field with multiple values
    */
   private String[] getFieldValues(String field) {
      return ICEXmlUtil.getSpecificTagValues(iceInput, field);
   }

   /**
    * Gets the reference identifier used to correlate input with a request.
    * @return reference identifier that is used to correlate input with a request
    */
   public String getReference() {
      return getField("REFERENCE_ID");
   }

   /**
    * Gets the ICE input type.
    * @return the ICE input type
    */
   public String getType() {
      return inputType;
   }

   /**
    * Gets the string representation of the input XML document.
    * @return the string representation of the input XML document
    */
   public String toString() {
      return ICEXmlUtil.documentToString(iceInput, false);
   }

   /**
    * Gets the XML document of the input.
    * @return the XML document of the input
    */
   public Document toXML() {
      // Returns the live document, not a copy; changes made to it show through this input.
      return iceInput;
   }

} //end of class ICEXmlInput
