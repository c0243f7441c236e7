package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeIterator;

/**
 * To find just the leaves of a xml tree ( the items without children ) and add a value on the TEXT_NODE of the leaves.
 * Example of use: Task builder product settings:
 *      xmlPathAtInstall="/center/tasks/HarvestingTasks.tsk"
 *      dependencyNodes[0]="TASKS/TASK[@name=\"Media Downloader [Harvesting]\"]/BUILD_FILE"
 */
public class XmlAddDependencyNodesProductAction extends ProductAction {

    private String xmlPathAtInstall="";	
	private String[] dependencyNodes = {""};	
	
   	/**
   	 * Parallel to dependencyNodes: entry i is the text written under path i. It is filled at build
   	 * time and stored with the bean.
   	 */
   	private String[] dependencyNodesValues=null;
	
    /**
     * Shared by all instances and created lazily on the first writeXML call.
     */
    public static Transformer serializer=null; //singleton Transformer
   
    
    
    /**
	 * xml location (from the install directory). begins with '/'
	 */
	public String getXmlPathAtInstall() {
		return xmlPathAtInstall;
	}
	public void setXmlPathAtInstall(String xmlPathAtInstall) {
		this.xmlPathAtInstall = xmlPathAtInstall;
	}
	
    
	
    public void build( ProductBuilderSupport support ){
        try{
        	Util.addRequiredClass(this, support, Util.class.getName());
        	// Values are read from the build machine's copy of the file, so install writes the
        	// build-time text, not anything from the target system.
        	dependencyNodesValues = getNodesValues(); //fill and return dependencyNodesValues
        }catch( Exception e ){
         	Util.processException(getServices(),this,e,"err");
        }
    }


    public void install( ProductActionSupport support ) throws ProductException{
    	try{
    		String museHome = resolveString( "$P(absoluteInstallLocation)" );
    		String xmlFile = museHome + xmlPathAtInstall;
    		
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
    		DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder( );
    		// Parsing the installed file: the XPaths below are resolved against the target copy.
    		Document xmlDocument = xmlDocumentBuilder.parse( new File( xmlFile ) );
           
    		//find the root of the xml file		
    		String rootTAG = xmlDocument.getDocumentElement( ).getNodeName( );
    		// The first element with the root's tag name is the document element itself, so
    		// item(0) is the root.
    		NodeList listOfRecords = xmlDocument.getElementsByTagName( rootTAG );

    		Node rootNode = listOfRecords.item( 0 );
    		
    		//find each node in the xml and add a child text node with the value needed by the user.        	
    		for(int i = 0; i < dependencyNodes.length; i++ ){    		
    			String nodePath = dependencyNodes[i];
    			NodeIterator nl = org.apache.xpath.XPathAPI.selectNodeIterator( rootNode, nodePath );
    			Node appendedNode = null;
    			// Only the first match of each path is handled; further matches are left
    			// untouched.
    			if( ( appendedNode = nl.nextNode( ) ) != null ){
    				// A node that already has any child, text or element, keeps its content; only
    				// empty leaves are filled.
    				if(appendedNode.getFirstChild() == null){
    					//appendedNode has no text node below it. Add one.
	    				//use the given value.
	    				Text textNode = xmlDocument.createTextNode(dependencyNodesValues[i]) ;
	    				appendedNode.appendChild(textNode);
	    			}    				
    			}
    		}
    		writeXML(xmlDocument, xmlFile);
    	}catch( Exception e ){
    		// Errors are wrapped with the file path and reported; install never throws them to the
    		// caller.
    		Util.processException(getServices(), this, new Exception("Failed at "+ xmlPathAtInstall, e), "err");
    	}
    }

    
    /** 
     * @param xmlDoc 
     * @param fileName path of the xml
     * @throws java.io.FileNotFoundException 
     */                                           
    public static void writeXML(Document xmlDoc,String fileName) throws java.io.FileNotFoundException {
        xmlDoc.normalize();
        try{
            if(serializer==null){
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                serializer = transformerFactory.newTransformer();
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            }
            XMLUtils.transformToFile(serializer, new DOMSource(xmlDoc), fileName);
        }catch (javax.xml.transform.TransformerConfigurationException e){
            // Transform failures are only printed, so the caller sees no error and the file may be
            // empty or partial.
            e.printStackTrace();
        }catch (javax.xml.transform.TransformerException e){
            e.printStackTrace();
        }
    }

 
	public void replace( ProductAction oldAction, ProductActionSupport support ) throws ProductException{
    	// An upgrade reruns install, which skips nodes already filled by an earlier run.
    	install(support);
    }


	public String[] getDependencyNodes() {
		return dependencyNodes;
	}


	public void setDependencyNodes(String[] dependencyNodes) {
		this.dependencyNodes = dependencyNodes;
	}

	
	
	/**
	 * Obtain the value of the first node matched by each xml path, using XMLUtils.getXMLElementValue(n);
	 * @return a String array parallel with the xml paths received by this class as input
	 */
	public String[] getNodesValues(){	
		ArrayList<String> nodeValues=new ArrayList<String>();
	    try{
	    	// Fallback used when MUSE_HOME cannot be resolved, for example outside the installer.
	    	String muse_home = "c:\\tmp\\muse";
	    	try{
	    		muse_home = resolveString("$A(MUSE_HOME)");
	    	}catch(Throwable t){}
	        Document doc = XMLUtils.parseXML(muse_home+xmlPathAtInstall);
	        Node n;
	        String nodeValue;
	        
	
			
	            for (int i=0; i<dependencyNodes.length; i++){
	                NodeIterator nl = org.apache.xpath.XPathAPI.selectNodeIterator(doc.getDocumentElement(), dependencyNodes[i]);
	                                                                
	                // Paths with no match yield "" so the result stays parallel to
	                // dependencyNodes.
	                if ((n = nl.nextNode()) != null){
	                    nodeValue = XMLUtils.getXMLElementValue(n);
	                    nodeValues.add(nodeValue);
	                }
	                else{
	                	nodeValues.add("");
	                }
	            }
	    }catch (Exception e){
	       	// On any failure the list holds only the entries read so far, so it can be shorter
	       	// than dependencyNodes.
	       	Util.processException(getServices(),this,e,"err");
	    }
	    //toStringArray
		String[] strNodesValues = new String[nodeValues.size()];
		nodeValues.toArray(strNodesValues);	    
	    return strNodesValues;
	}

	
	public static void main(String[] args) throws Exception{
		XmlAddDependencyNodesProductAction test = new XmlAddDependencyNodesProductAction();
		test.xmlPathAtInstall="/center/tasks/HarvestingTasks.tsk";
		test.dependencyNodes[0]="TASKS/TASK[@name=\"Media Downloader [Harvesting]\"]/BUILD_FILE";
		// dependencyNodesValues is null until build or the setter runs, so this assignment needs
		// the array set first.
		test.dependencyNodesValues[0]="test value";
		
		test.install(null);
	}
	public String[] getDependencyNodesValues() {
		return dependencyNodesValues;
	}
	public void setDependencyNodesValues(String[] dependencyNodesValues) {
		this.dependencyNodesValues = dependencyNodesValues;
	}
	
}
