/*
 * Sets the text of every node that an XPath matches in an XML file under the install location,
 * then writes the file back as UTF-8. install resolves the install location and joins it to
 * xmlFilePath with a separator. It parses the file, updates each match and saves through writeXML.
 * build also resolves a MUSE_HOME value, but install reassigns muse_home before use unless
 * resolving fails there. Errors go to Util.processException instead of being thrown, so
 * super.install always runs. main drives install with fixed values and a null support.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class UpdateXMLNodesValue extends ProductAction {

	   /**
	    * Package-private and written by both build and install; the install-time value is the one
	    * used to locate the file.
	    */
	   String muse_home = null;
	   private String xmlFilePath = null;
	   private String xpathToNodeStr = new String();	  
	   private String newNodeValue = "";
	  public UpdateXMLNodesValue() {
	      super();
	   }
	  public String getXmlFilePath() {
	      return xmlFilePath;
	   }

	   public void setXmlFilePath(String xmlFilePath) {
	      this.xmlFilePath = xmlFilePath;
	   }

	   public String getXpathToNodeStr() {
	      return xpathToNodeStr;
	   }

	   public void setXpathToNodeStr(String xpathToNodeStr) {
	      this.xpathToNodeStr = xpathToNodeStr;
	   }    
  
	    public String getNewNodeValue(){
	    	return newNodeValue;
	    }
	    public void setNewNodeValue( String values){
	    	newNodeValue=values;
	    }
	    public void build(ProductBuilderSupport support) {
	         try {
	            // Resolution errors are ignored here; install resolves the location again before
	            // reading.
	            muse_home = resolveString("$A(MUSE_HOME)");          
	         } catch (Throwable e1) {
	         }
	         super.build(support);
	      }
	    
	    
	    public void install(ProductActionSupport support) throws ProductException {		
		   try{		     
	         muse_home = resolveString( "$P(absoluteInstallLocation)" );  
		  }catch (Throwable e1) {}
		   try{ 	
	          // A separator is inserted here, so xmlFilePath is taken as relative with no leading
	          // separator.
	          String xmlFileStr = muse_home + File.separator + xmlFilePath;
	          if (new File(xmlFileStr).exists()){
	            Document xmlDoc = XMLUtils.parseXML(xmlFileStr);
	            // Every matching node is updated, not only the first.
	            NodeIterator node = XPathAPI.selectNodeIterator( xmlDoc, xpathToNodeStr );
	            Node n = null;
	            while( (n = node.nextNode( )) != null ){
	              // Only the first child is changed; a node with no child gets the value as
	              // its own text.
	              if( n.getFirstChild() == null ){
	                n.setTextContent(newNodeValue);
	              } else if( !n.getFirstChild().getTextContent().equals(newNodeValue) ){
	                n.getFirstChild().setTextContent(newNodeValue);
	              }
	            }
	          // The file is rewritten whenever it exists, even if no node matched or none changed.
	          writeXML( xmlDoc,xmlFileStr);              
	          }
	       }catch(Exception e){
			// Reported with the "err" tag rather than rethrown, so the super.install call below
			// still runs.
			Util.processException(this.getServices(), this, e, "err");
		 } 
	    super.install(support);
	    }
	   

	    public void replace(ProductAction oldAction, ProductActionSupport support)
	        throws ProductException { 
	    // The base replace runs first, then the same update as a fresh install, so upgrades get
	    // the new value too.
	    super.replace(oldAction, support);
	    install(support);
	    }

	    public void uninstall(ProductActionSupport support) throws ProductException {
	    super.uninstall(support);
	    }
	    /**
	     * Builds a new Transformer on each call. Configuration and transform errors are printed,
	     * not thrown; only a file that cannot be opened for writing propagates, as
	     * FileNotFoundException.
	     */
	    public static void writeXML( Document xmlDoc,String fileName )throws FileNotFoundException {
	        Transformer serializer = null;
	        // Merges adjacent text nodes so the serialized text of each updated node comes out as
	        // one run.
	        xmlDoc.normalize();

	        try {
	            // serializer was just set to null, so this branch always runs.
	            if (serializer == null) {
	                TransformerFactory transformerFactory = TransformerFactory.newInstance();
	                serializer = transformerFactory.newTransformer();
	                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	            }

	            serializer.transform(new DOMSource(xmlDoc),new StreamResult(new FileOutputStream(fileName)));
	        } catch (TransformerConfigurationException e) {
	            e.printStackTrace();
	        } catch (TransformerException e) {
	            e.printStackTrace();
	        }
	    }
	    /**
	     * Runs install outside the installer with fixed test values; support is passed as null.
	     */
	    public static void main(String[] args) throws Exception{
		      	UpdateXMLNodesValue test= new UpdateXMLNodesValue();
		      	test.xmlFilePath="c:/muse/use/ice/ICECore.xml";
		      	test.xpathToNodeStr="ICE-CONFIG/XMLDB_USE/PPMS";
		      	test.newNodeValue="false";
		      	test.install(null);
		      }
}
