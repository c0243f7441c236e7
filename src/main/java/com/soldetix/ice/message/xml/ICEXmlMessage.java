package com.soldetix.ice.message.xml;

import com.soldetix.ice.message.ICEMessage;
import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * XML-backed message; type and label are captured once at construction, so later edits to the
 * document do not change them.
 */
public class ICEXmlMessage implements ICEMessage {
   /**
    * ICE message document
    */
   private Document iceMessage = null;
   /**
    * Message type
    */
   private String messageType = null;   
   /**
    * Label
    */
   private String label = null;   

   /**
    * Constructor
    * @param iceMessage input ICE message document
    */
   public ICEXmlMessage(Document iceMessage) {
      this.iceMessage = iceMessage;

      // Message type      
      messageType = getField("RECV_FROM");
      // Label
      label = getField("LABEL");

      //get the RECV_FROM tag and take just the substring to @ (from RECV_FROM field)
      try{
         // The type is RECV_FROM up to the first '@', e.g. "search@host" gives "search". Without
         // '@', indexOf returns -1 and substring throws, so the whole value is kept.
         messageType = messageType.substring(0, messageType.indexOf('@'));    
      }
      catch(IndexOutOfBoundsException ioobe) {
         // no '@': keep the whole RECV_FROM value
      }
     
      catch(NullPointerException npe) {
         // A missing RECV_FROM leaves the type null.
         messageType = null;
      }   
   }
   
   /**
   * The result of the operation.
   * <p><b>true</b> - the operation was erroneous.
   * <p><b>false</b> - the operation was succesful.
   * @return the result of the operation
   */
   public boolean getError() {
      String tagError = getField("ERROR");
      // Anything but a case-insensitive "true", including a missing tag, reads as no error.
      return (new Boolean (tagError)).booleanValue();
   }
   
   /**
   * Gets the priority of the message.
   * @return the priority of the message
   */
   public boolean getPriority() {
      String tagPriority = getField("PRIORITY");
      return (new Boolean (tagPriority)).booleanValue();
   }

   /**
   * Gets the status of the operation
   * @return the status of the operation
   */
   public int getStatus() {
      // A missing or non-numeric status reads as 0.
      String tagStatus = getField("FLAGS/STATUS");
      int status = 0 ;
      try{
         status = Integer.parseInt(tagStatus);
      }
      catch(NumberFormatException nfe) {
         status = 0;
      }
      return status;
   }

   /**
   * Sets the data of the message
   * @param data the data of the message
   * @return the data of the message
   */
   public String setData(String data){
      // Replaces the whole DATA content; existing children are removed first, so a null argument
      // leaves DATA empty.
      try{
         Document dataXml = null;
            // Assumes a DATA section exists; without one this throws NullPointerException.
            Element dataElement = ICEXmlUtil.goToSection("DATA",iceMessage.getDocumentElement()) ;
            NodeList nodeList = dataElement.getChildNodes();
            // The child list is live, so item 0 is removed repeatedly until it is empty.
            while (nodeList.getLength()>0){
               dataElement.removeChild(nodeList.item(0));               
            }                        
            if(data == null){                  
               return null;
            }else{               
               char c = '<';               
               // Leading whitespace is skipped; the first other character decides. A '<' means the
               // text is tried as XML, anything else stores it as plain text.
               for(int pos=0, len=data.length(); pos<len;pos++){               
                  c = data.charAt(pos);                  
                  if (c == '<')  break;
                  else if ((c == ' ')||(c == '\r')||(c == '\n')||(c == '\t')) continue;
                  else{               
                     // the data is just a String ==> create a node with the type Text ...          
                     Text t = iceMessage.createTextNode(data) ;
                     dataElement.appendChild(t);
                     return data;
                  }
               }                                                    
            }                     
            try{
               // Text that starts with '<' but does not parse is stored as plain text instead.
               dataXml = ICEXmlUtil.createXmlDocument(data, false);            
               // normalize the document
               dataXml.getDocumentElement().normalize();            
            }catch (SAXException saxe){
               // the data is just a String ==> create a node with the type Text ...
                     Text t = iceMessage.createTextNode(data) ;
                     dataElement.appendChild(t);
                     return data;
            }                     
               Node newData = dataXml.getDocumentElement() ;                  
               // The parsed root belongs to another document and must be imported before it can be
               // appended here.
               newData = iceMessage.importNode(newData, true);            
               dataElement.appendChild(newData);
         return data;         
      }catch (IOException ioe){
         // Returns null on an IO failure; DATA has already been cleared by then.
         return null;
      }   
   }
   
   /**
    * Gets the error of the operation if the message is an error message.
    * @return error information about the operation
    */
    public String getErrorMessage() {
      // The error message is the DATA content, returned only when the error flag is true.
      if (getError()) {
         return getData();
      }      
      return null;
   }  
   
   /**
   * Gets the error key.
   * @return error key
   */
  public String getErrorKey() {
     String key = null;
     if (getError()) {         
         key = ICEXmlUtil.getAttributeValue(iceMessage, "ERROR", "errorKey");
         // An empty attribute is reported as null, the same as a missing one.
         if (key != null && key.length() == 0){
            key = null;
         }
     }      
     return key;
  }
   
  /**
  * Gets the error source.
  * @return error information about the operation
  */
 public String getErrorSource() {
    String source = null;
    if (getError()) {         
        source = ICEXmlUtil.getAttributeValue(iceMessage, "ERROR", "errorSource");       
        if (source != null && source.length() == 0)
           source = null;   
    }      
    return source;
 }
 

    /**
     * Gets the RECV_FROM field value.
     *
     * @return the RECV_FROM field value
     */
    public String getMessageSource() {
      return getField("RECV_FROM");    
   }

   /**
    * Gets the SEND_TO field value
    *
    * @return the SEND_TO field value
    */
   public String getMessageDestination() {
      return getField("SEND_TO");   
   }
   
   /**
    * This method returns a field value, provided the name of the field
    * <br>
    * The names of the fields that can be accessed with getField() must the names of tags in the ICE structure.
    *
    * @param  field  field name
    * @return  value of the field
    */
   private String getField(String field) {
      return ICEXmlUtil.getSpecificTagValue(iceMessage, field);
   }


   /**
    * This method returns values of fields with the same name, provided the name of the field
    *
    * @param  field  field name
    * @return  values of a field with multiple values
    */
   private String[] getFieldValues(String field) {
      return ICEXmlUtil.getSpecificTagValues(iceMessage, field);
   }


   /**
    * Gets the reference identifier used to correlate msg with a request.
    * @return reference identifier that is used to correlate msg with a request
    */
   public String getReference() {
      return getField("REFERENCE_ID");
   }   
      
   
   /**
   * Gets the data of the message.
   * @return the data of the message
   */
   public String getData() {
      // Returns null both when there is no DATA element and when it is empty, otherwise the
      // serialized concatenation of all its children.
      String tagData = "";
      Element dataElem = ICEXmlUtil.goToSection("DATA", iceMessage.getDocumentElement());
      if (dataElem==null) return null;
      NodeList nodeList = dataElem.getChildNodes();
      if (nodeList.getLength()==0) return null;
      int length = nodeList.getLength();
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < length; i++) {
         buffer.append(ICEXmlUtil.nodeToString(nodeList.item(i)));
      }
      
      tagData = buffer.toString();
         
      return tagData;   
   }   
      
   
   /**
    * Gets the message type.
    * @return the message type
    */
   public String getType() {
      return this.messageType;   
   }
   
   /**
    * Gets the message label.
    * @return the message label
    */
   public String getLabel() {
      return this.label;   
   }

   /**
    * Sets the message label.
    * This operation is not supported for all message types.
    */
   public void setLabel(String labelValue) {
      // only a message without a label gets one
      if (label != null || labelValue == null)
         return;
         
		// Runs only while no label was captured at construction; the cached label field is not
		// updated, so getLabel still returns null afterwards.
		Element labelElem = ICEXmlUtil.goToSection("LABEL",iceMessage.getDocumentElement()) ;
		if(labelElem == null) {
      	labelElem = iceMessage.createElement("LABEL");
      	iceMessage.getDocumentElement().appendChild(labelElem);
		}				
		// replace text with labelValue 
		if (labelElem.hasChildNodes())
			labelElem.removeChild(labelElem.getFirstChild());
		Text t = iceMessage.createTextNode(labelValue);
		labelElem.appendChild(t);
   }
   
   /**
   * Gets the string representation of the message XML document.
   * @return the string representation of the message XML document
   */
   public String toString() {
      return ICEXmlUtil.documentToString(iceMessage, false);
   }
   
   /**
   * Gets the XML document of the message.
   * @return the XML document of the message 
   */
   public Document toXML() {
      return iceMessage;
   }
   
public static void main(String[] args){
   try{   
      Document xmlDoc = ICEXmlUtil.createXmlDocument(new File("c:\\1.xml"), false);
      System.out.println(ICEXmlUtil.documentToString(xmlDoc));
      
      ICEXmlMessage iceXmlMsg = new ICEXmlMessage(xmlDoc);            
      System.out.println("Get data:"+iceXmlMsg.getData());
      
   }catch(Exception e){
      e.printStackTrace();
   }
   
}   
} //end of class ICEXmlMessage
