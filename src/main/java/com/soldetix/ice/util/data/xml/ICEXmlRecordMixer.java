/*
 * Merges two XML records through a stylesheet. mix() builds a document from the first record's
 * document and nests the second record's root element inside a new MIX element under that
 * document's root. It then serializes the combined tree and renders it with the stylesheet named
 * by mode. The rendered output is parsed into a new record by the XML record factory. Every
 * failure reaches the caller as ICEDataException.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;
import com.soldetix.ice.util.data.ICERecordMixer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ICEXmlRecordMixer implements ICERecordMixer {

	/** the ICEXmlRecordFactory used to create a new ICEXmlRecord*/
	ICERecordFactory recordFactory = new ICEXmlRecordFactory();
	
	/**
	 * Mixes the <code>ICERecord recordFirst</code> with the <code>ICERecord recordSecond</code> 
	 * using the stylesheet file given as <code>mode</code><p>
	 * @return the mixed <code>ICERecord </code>
	 * @throws ICEDataException
	 */
	public ICERecord mix( ICERecord recordFirst, ICERecord recordSecond, String mode) throws ICEDataException{
		ICERecord recordNew = null;
		try {
			Document xmlDocumentFirst = ICEXmlUtil.createXmlDocument(((ICEXmlRecord)recordFirst).getXmlDocument());
			Document xmlDocumentSecond = ((ICEXmlRecord)recordSecond).getXmlDocument();
			Element rootFirst = xmlDocumentFirst.getDocumentElement();
			Element rootSecond = xmlDocumentSecond.getDocumentElement();
			
			// A node from another document cannot be appended directly, so it is imported first;
			// the deep import also brings the whole subtree of the second record.
			Node rootNodeSecond = xmlDocumentFirst.importNode(rootSecond, true);
			Element field = xmlDocumentFirst.createElement("MIX");
			field.appendChild(rootNodeSecond);
			// The stylesheet sees firstRoot containing its own children followed by MIX, which
			// holds secondRoot.
			rootFirst.appendChild(field);
			StringWriter stringWriter = new StringWriter();
			ICEXmlUtil.serialize(xmlDocumentFirst, new StreamResult(stringWriter));
			// The rendering call takes a Reader, so the tree is turned back into text here.
			Reader xmlReader = new StringReader(stringWriter.toString());
			Writer out = null;;
	        try {
	            out = ICEXslUtil.renderXmlDocument(xmlReader, mode, null);
	        } catch (SAXException e) {    		
	    		throw new ICEDataException("SAXException mixing records: "+e.getMessage());
			} catch (FileNotFoundException e) {
				throw new ICEDataException("FileNotFoundException mixing records: "+e.getMessage());
			}
	        recordNew = recordFactory.createRecord(out.toString());
		} catch (ClassCastException e){
			throw new ICEDataException("ClassCastException mixing records: "+e.getMessage());
		} catch (Exception e){
			throw new ICEDataException("Unknown Exception mixing records: "+e.getMessage());
		}
		return recordNew;
	}
	
	//test
	public static void main(String[] args) {
		ICEXmlRecord rec1 = new ICEXmlRecord();
		File fis = new File(".");
		System.out.println(fis.getAbsolutePath());
		rec1.addField("TITLE", "unu");
		ICEXmlRecord rec2 = new ICEXmlRecord();
		rec2.addField("TITLE", "doi");
		ICEXmlRecordMixer rec = new ICEXmlRecordMixer();
		try {
			rec.mix(rec1, rec2,"mix.xsl");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
