package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEInvalidRecordException;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;
import com.soldetix.ice.util.data.ICERecordUpdate;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Class implementing the ICERecordUpdate interface.<p>
 * The update document looks like:<br>
 * <pre>
     &lt;RECORD_UPDATE>
	   &lt;UPDATE>
		 &lt;RECORD>
		   ....
		 &lt;/RECORD>
	   &lt;/UPDATE>
	   &lt;APPEND>
		 &lt;RECORD>
		   ....
		 &lt;/RECORD>
	   &lt;/APPEND>
	   &lt;DELETE>
		 &lt;RECORD>
		   ....
		 &lt;/RECORD>
	   &lt;/DELETE>
	 &lt;/RECORD_UPDATE>
 * </pre>
 *
 */
public class ICEXmlRecordUpdate implements ICERecordUpdate {
	/**
	 * One factory instance is shared by all instances of this class.
	 */
	private static ICERecordFactory recordFactory = new ICEXmlRecordFactory();
    private ICERecord update = null;
	private ICERecord append = null;
	private ICERecord delete = null;
	
	/**
	 * Constructor with no parameter<p> creates a new RecordUpdate - empty sections
	 */	
	ICEXmlRecordUpdate(){
	    update = recordFactory.createEmptyRecord();
	    append = recordFactory.createEmptyRecord();
	    delete = recordFactory.createEmptyRecord();
	}
	
	/**
	 * @param xmlDocument
	 */
	ICEXmlRecordUpdate(Document xmlDocument){
		try{
	        // Hit numbers 1, 2 and 3 mark which part each record came from. If the document is
	        // null, getRecord returns null, and the setHit call then throws NullPointerException,
	        // which is not caught here.
	        update = getRecord("UPDATE/RECORD", xmlDocument); update.setHit(1);
	        append = getRecord("APPEND/RECORD", xmlDocument); append.setHit(2);
	        delete = getRecord("DELETE/RECORD", xmlDocument); delete.setHit(3);
		}
		catch(ICEInvalidRecordException e){
			e.printStackTrace();
			if ( update == null ){ update = recordFactory.createEmptyRecord(); update.setHit(1); }
			if ( append == null ){ append = recordFactory.createEmptyRecord(); append.setHit(2); }
			if ( delete == null ){ delete = recordFactory.createEmptyRecord(); delete.setHit(3); }
		}
	}
	
	/**
	 * Gets the section to update
	 * @return the update section in ICERecord 
	 */
	public ICERecord getUpdateSection() {
		return update;
	}

	/**
	 * Gets the section to append
	 * @return the Append section in ICERecord 
	 */
	public ICERecord getAppendSection() {
		return append;
	}

	/**
	 * Gets the section to delete
	 * @return the Delete section in ICERecord 
	 */
	public ICERecord getDeleteSection() {
		return delete;
	}

	private static ICERecord getRecord(String type, Document xmlDocument) throws ICEInvalidRecordException{
	    if ( xmlDocument == null ){
	    	return null;
	    }
	    
	    Element updateSection = ICEXmlUtil.goToSection(type, xmlDocument.getDocumentElement());
	    if( updateSection == null ){
            // A missing section gives an empty record, not null, so the getters return non-null
            // records whenever a document was given.
            return recordFactory.createEmptyRecord();
        }

	    // The matched RECORD element is serialized and reparsed, so the new record is independent
	    // of the input document.
	    return recordFactory.createRecord( ICEXmlUtil.nodeToString(updateSection, false) );
	}
	
	/** 
	 * Returns the string representation of this<code>ICERecordUpdate</code> object.<br>
	 * @return string representation of this object
	 */	 
	public String toString(){
	    Document recordUpdate = getXmlDocument();
	    return ICEXmlUtil.documentToString(recordUpdate);
	}
	
	/**
	 * Get the XML document representation of the record update
	 * @return the record update as XML document
	 */
    public Document getXmlDocument() {
	    Document recordUpdate = ICEXmlUtil.createXmlDocument();
	    Element root = recordUpdate.createElement("RECORD_UPDATE");
	    recordUpdate.appendChild(root);
        Element updateElem = recordUpdate.createElement("UPDATE");
	    root.appendChild(updateElem);
        try {
	        // Each part is reparsed from its string form and imported; if a part cannot be parsed,
	        // its wrapper element is left empty. A null part record makes toString throw
	        // NullPointerException.
	        Document updateDoc = ICEXmlUtil.createXmlDocument(update.toString(), false);
		    updateElem.appendChild(recordUpdate.importNode(updateDoc.getDocumentElement(),true));
        } catch (org.w3c.dom.DOMException e){
         // if can not import, that it means that the record did not have a XML representation.
        } catch (java.io.IOException e) {
        } catch (org.xml.sax.SAXException e) {
        }
        
	    Element appendElem = recordUpdate.createElement("APPEND");
	    root.appendChild(appendElem);
	    try {
	        Document appendDoc = ICEXmlUtil.createXmlDocument(append.toString(), false);
		    appendElem.appendChild(recordUpdate.importNode(appendDoc.getDocumentElement(),true));
        } catch (org.w3c.dom.DOMException e){
        } catch (java.io.IOException e) {
        } catch (org.xml.sax.SAXException e) {
        }
        
	    Element deleteElem = recordUpdate.createElement("DELETE");
	    root.appendChild(deleteElem);
        try {
	        Document deleteDoc = ICEXmlUtil.createXmlDocument(delete.toString(), false);
		    deleteElem.appendChild(recordUpdate.importNode(deleteDoc.getDocumentElement(),true));
        } catch (org.w3c.dom.DOMException e){
        } catch (java.io.IOException e) {
        } catch (org.xml.sax.SAXException e) {
        }
		
		return recordUpdate;
	}
	
	public static void main(String[] args) {
		try {
			Document doc = ICEXmlUtil.createXmlDocument("<RECORD_UPDATE><UPDATE><RECORD><DATA><ISBN>1234567890</ISBN></DATA></RECORD></UPDATE></RECORD_UPDATE>", false);
			ICERecordUpdate recordUpdate = new ICEXmlRecordUpdate(doc);
			
			recordUpdate.getUpdateSection().addField("ISSN", "123");
			System.out.println(recordUpdate.getUpdateSection());
			System.out.println(recordUpdate.getAppendSection());
			System.out.println(recordUpdate.getDeleteSection());
			System.out.println("The whole record-update:");
			System.out.println( recordUpdate.toString() );
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
}
