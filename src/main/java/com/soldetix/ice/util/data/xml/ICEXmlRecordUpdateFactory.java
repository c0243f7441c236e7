/*
 * Builds ICERecordUpdate objects backed by XML DOM documents. They can be empty, rebuilt from an
 * existing XML record update's document, or parsed from a string with optional validation. Parse
 * failures reported as IOException or SAXException are rethrown as ICEInvalidRecordException,
 * which carries only the original message. A main method parses a sample record-update string and
 * prints its sections.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEInvalidRecordException;
import com.soldetix.ice.util.data.ICERecordUpdate;
import com.soldetix.ice.util.data.ICERecordUpdateFactory;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ICEXmlRecordUpdateFactory implements ICERecordUpdateFactory {
  //-------------------------------------------------------------------------------------
  @Override
  public ICERecordUpdate createEmptyRecordUpdate() 
  {
    return new ICEXmlRecordUpdate();
  }
  /**
   * this method assumes that recordUpdate parameter is already a valid XML and do not tries to re-validate it against the schema
   */
  public ICEXmlRecordUpdate createICEXmlRecord(ICERecordUpdate recordUpdate)
  {
    // Any input that is not an ICEXmlRecordUpdate, including null, falls through to an empty
    // record update, so none of its content is carried over.
    if(recordUpdate instanceof ICEXmlRecordUpdate){
      Document recordUpdateDocument = ICEXmlUtil.createXmlDocument(((ICEXmlRecordUpdate)recordUpdate).getXmlDocument());
      ICEXmlRecordUpdate xmlRecordUpdate = new ICEXmlRecordUpdate(recordUpdateDocument);
      return(xmlRecordUpdate);
    }
    // This cast holds because createEmptyRecordUpdate in this class returns an ICEXmlRecordUpdate.
    ICEXmlRecordUpdate xmlRecordUpdate = (ICEXmlRecordUpdate)createEmptyRecordUpdate();
    return(xmlRecordUpdate);
  }  
  //-------------------------------------------------------------------------------------
  @Override
  public ICERecordUpdate createRecordUpdate(String recordUpdateString, boolean validate) throws ICEInvalidRecordException 
  {
    try {
      Document xmlDocument = ICEXmlUtil.createXmlDocument(recordUpdateString,validate);
      // DOM normalize merges adjacent text nodes and drops empty ones under the root element, so
      // each element's text is held in a single node.
      xmlDocument.getDocumentElement().normalize();
      return new ICEXmlRecordUpdate(xmlDocument);
    } 
    catch (IOException e) {
      // Only the message is kept, so the original exception's type and stack trace are lost.
      throw new ICEInvalidRecordException(e.getMessage());
    } 
    catch (SAXException e) {
      throw new ICEInvalidRecordException(e.getMessage());
    }
  }
  //-------------------------------------------------------------------------------------  
  @Override
  public ICERecordUpdate createRecordUpdate(String recordUpdateString) throws ICEInvalidRecordException 
  {
    // This form never validates the input.
    return(createRecordUpdate(recordUpdateString,false));  
  }
  //-------------------------------------------------------------------------------------  
  public static void main(String[] args) 
  {
    try{ 
      ICERecordUpdateFactory recordUpdateFactory = new ICEXmlRecordUpdateFactory();
      // The sample holds only an UPDATE section, so the append and delete lines print whatever the
      // record returns for absent sections.
      ICERecordUpdate recordUpdate = recordUpdateFactory.createRecordUpdate("<RECORD-UPDATE><UPDATE><RECORD><DATA><ISBN>1234567890</ISBN></DATA></RECORD></UPDATE></RECORD-UPDATE>");
      System.out.println(recordUpdate.getUpdateSection());
      System.out.println(recordUpdate.getAppendSection());
      System.out.println(recordUpdate.getDeleteSection());
      System.out.println("The whole record-update:");
      System.out.println(recordUpdate.toString());
    }
    catch(ICEInvalidRecordException e){
      e.printStackTrace();
    }
  }
}
