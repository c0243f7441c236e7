package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ISMP bean for merging the parameters of the RequestHandlerWeb.xml file from an old installation with the final file from the 
 * new installation to be up-to-date.
 *
 */
public class XmlMergeProxyRequestHandler extends ProductAction
{
  //Parameters that can be set in the Product Builder 
  String xmlPathAtInstall  = "";
  String referenceFinalNodeName = "";
  
  /**
   * Default constructor for the XmlMergeProxyRequestHandler
   */
    public XmlMergeProxyRequestHandler()
    {
  	  super();
    }
  
  /**
   * {@inheritDoc }
   */
  public void build(ProductBuilderSupport support)
  {
    //Adding the needed classes
		try
		{
			Class[] classesToAdd = { Util.class };
			for (int i = 0; i < classesToAdd.length; i++)
			{
				Util.addRequiredClass(this,support,classesToAdd[i].getName());
			}
		}
		catch (Exception e)
		{
			Util.processException(getServices(),this,e,"err");
			return;
		}
  }
  
  /**
   * {@inheritDoc }
   */
  public void install(ProductActionSupport support) throws ProductException 
  {
	  try
	  {
		  // The install root is prefixed directly to xmlPathAtInstall, so the configured path must
		  // begin with a separator or the two run together.
		  String museHome = resolveString("$P(absoluteInstallLocation)");
		  
		  File xmlFile = new File (museHome + xmlPathAtInstall);
		  // True only when no file existed before install; then there is nothing to merge and the
		  // shipped ".default" copy is used as is.
		  boolean newFile  = false;
		  if(!xmlFile.exists())
		  {
			  xmlFile.createNewFile();
			  newFile = true;
		  }
		  else
		  {
			  // The existing file is kept as ".bak" before being overwritten, and that backup is
			  // the "old" side of the merge below.
			  Util.copyFile(museHome +xmlPathAtInstall, museHome +xmlPathAtInstall+".bak");
		  }
		  // The new installation's defaults always become the base; the merge then writes old
		  // values back into it.
		  Util.copyFile(museHome +xmlPathAtInstall+".default", museHome +xmlPathAtInstall);
		  if(!newFile)
		  {	  
			  // The first argument is both read and overwritten with the result, so the order of
			  // these two paths matters.
			  merge (museHome +xmlPathAtInstall, museHome +xmlPathAtInstall+".bak");
		  }
		  
		  // clear streams
		  try
		  {
			  if(new File(museHome +xmlPathAtInstall).exists())
		      {
			      // The short pause and garbage collection come before the delete so that streams
			      // left open by the copy or write can be released first; any failure here is
			      // ignored and the ".default" file may stay.
			      Thread.sleep(10);
			      System.gc();
			      (new File (museHome +xmlPathAtInstall+".default")).delete();  
		      }
		  }catch(Exception e)
		  {
			  
		  }
	  }
	  catch(Exception e)
	  {
	      // Any failure is reported with the configured path; the file may already have been
	      // replaced by the default and the ".bak" remains.
	      Util.processException(getServices(),this,new Exception("Failed at "+xmlPathAtInstall,e),"err");
	      return;
	  }
  }
  
  /**
   * Method to get the parameters from all the RequestHandler nodes in the file   
   * @param 	document			document from which the parameters are fetched for each IDENTIFIER node   
   * @return 	parametersHash		hashtable using as key the IDENTIFIER node content and as value the PARAMETERS node
   */
  public Hashtable<String,Node> getTableNodeParameters(Document document )
  {
	  // Matches IDENTIFIER elements at any depth, so every element with an IDENTIFIER child takes
	  // part, whatever its own name.
	  NodeList keyNodes = document.getElementsByTagName ("IDENTIFIER");
	  Hashtable<String,Node> parametersHash   = new Hashtable<String,Node>();
      for (int i = 0; i < keyNodes.getLength(); i++)
      {
        Node   identifierReqMap = keyNodes.item(i) ;
        // Reads only the first child text node; an empty IDENTIFIER has no child and throws a
        // NullPointerException.
        String identifierReqMapName = identifierReqMap.getFirstChild().getNodeValue().trim();
        Element parentReqMap = (Element)identifierReqMap.getParentNode();           
        // Searches all descendants of the parent, so a nested PARAMETERS can be picked if it comes
        // first in document order.
        NodeList parametersList = parentReqMap.getElementsByTagName("PARAMETERS");
        if(parametersList.item(0) != null)
        {
        	// With duplicate identifiers the later element wins.
        	parametersHash.put(identifierReqMapName, parametersList.item(0));
        }
      }	  
      return parametersHash; 
  }
  
  /**
   * Method to set a new PARAMETERS node in the  document according to the IDENTIFIER node  
   * @param 	document		document in which the PARAMETERS should be replaced
   * @param 	identifier		string that has to coincide with the content of an IDENTIFIER node
   * @param 	newNode		PARAMETERS node that should replace the PARAMETERS node of the matching element
   */
  public void setParameters(Document document, String identifier, Node newNode)
  {
	  NodeList keyNodes = document.getElementsByTagName("IDENTIFIER");
      for (int i = 0; i < keyNodes.getLength(); i++)
      {
        Node identifierReqMap = keyNodes.item(i) ;
        String identifierReqMapName = identifierReqMap.getTextContent().trim();
        if(identifierReqMapName.equals(identifier))
        {
         	Element parentReqMap = (Element)identifierReqMap.getParentNode();
         	NodeList parametersList = parentReqMap.getElementsByTagName("PARAMETERS");
         	// Assumes the matching element has a PARAMETERS node; the new-side keys come from
         	// entries that had one. The replacement is appended, so it moves to the end of the
         	// element.
         	parentReqMap.removeChild(parametersList.item(0));
          	// importNode makes a deep copy owned by this document, since a node from another
          	// document cannot be inserted directly.
          	Node newParametersNode    = document.importNode(newNode, true);
        	parentReqMap.appendChild(newParametersNode);
        } 
      }
  }
  
  /**
   * Method to update the xmlFile1's values.
   * For each node in the xmlFile1 that exists in xmlFile2, the params node is replaced from xmlFile1 with the one from xmlFile2.
   * The remaining nodes from xmlFile2 are added in xmlFile1
   * @param 	xmlFile1		first xml file (the output result will be written on this one)
   * @param 	xmlFile2		second xml file
   */
  public void merge(String xmlFile1, String xmlFile2)   throws Exception
  {
	  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	  // External entities are not resolved while parsing either file.
	  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	  DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder();
      Document xmlDocumentNew = xmlDocumentBuilder.parse(new File(xmlFile1));
      Document xmlDocumentOld = xmlDocumentBuilder.parse(new File(xmlFile2));
      Hashtable<String,Node> newParametersHash   = new Hashtable<String,Node>();
      Hashtable<String,Node> oldParametersHash     = new Hashtable<String,Node>();
     
      //replacing the parameter values of the file to be updated with the existing values from the old file
      newParametersHash = getTableNodeParameters  (xmlDocumentNew);
      oldParametersHash = getTableNodeParameters  (xmlDocumentOld);
      // Only identifiers present in both files take the old PARAMETERS; identifiers only in the
      // new file keep their defaults.
      Enumeration keyEn = newParametersHash.keys();
      while(keyEn.hasMoreElements())
      {
      	String key = (String)keyEn.nextElement();
      	if(oldParametersHash.containsKey(key))
      	{
      		Node oldParameters = oldParametersHash.get(key);
      		setParameters(xmlDocumentNew,key,oldParameters);
      	}
      }
      //adding the remaining REQUEST_HANDLER nodes that exist in the oldFile but don't exist in the
      //newFile based on their IDENTIFIER elements
      LinkedHashMap<String,Node> oldNodesHash   = new LinkedHashMap<String,Node>();
      // Keyed by identifier in document order, so old-only entries are added in the order they
      // appeared in the old file.
      oldNodesHash = getOldNodesNotInNewFile(xmlDocumentOld); 
      Set keyEnOld = oldNodesHash.keySet();
      Iterator it = keyEnOld.iterator();
      while(it.hasNext())
      {
      	String key = (String)it.next();
      	if(!newParametersHash.containsKey(key))
      	{
      		// Entries are inserted before the element whose IDENTIFIER equals
      		// referenceFinalNodeName; if none matches, the entry is skipped.
      		addOldNodesInNewFile(xmlDocumentNew,oldNodesHash.get(key),referenceFinalNodeName);
      	}
      }  
      writeXML(xmlDocumentNew, xmlFile1);
  }
  
  /**
   * Method to get all the nodes that have an IDENTIFIER child
   * @param 	document				document that is searched
   * @return 	reqMapHash				node map using as key the content of the IDENTIFIER node and as value its parent node
   */
  public LinkedHashMap<String,Node> getOldNodesNotInNewFile(Document document)
  {
	  // Despite the name, this returns every element with an IDENTIFIER; filtering against the new
	  // file is done by the caller.
	  NodeList keyNodes = document.getElementsByTagName ("IDENTIFIER");
	  LinkedHashMap<String,Node> reqMapHash   = new LinkedHashMap<String,Node>();
      for (int i = 0; i < keyNodes.getLength(); i++)
      {
    	  Node identifierReqMap = keyNodes.item(i) ;
    	  String identifierReqMapName = identifierReqMap.getFirstChild().getNodeValue().trim();
    	  Element parentReqMap = (Element)identifierReqMap.getParentNode();       
    	  reqMapHash.put(identifierReqMapName,parentReqMap); 
      }
      return reqMapHash;   
  }
  
  /**
   * Method to add a new REQUEST_HANDLER node in a document
   * @param 	document		document in which the newNode should be added
   * @param 	newNode			node containing the REQUEST_HANDLER data
   * @param 	reference		IDENTIFIER content of the node before which the newNode is inserted
   */
  public void addOldNodesInNewFile(Document document, Node newNode, String reference)
  {
	  NodeList keyNodes = document.getElementsByTagName ("IDENTIFIER");
      Node notFoundNode = null;
      Node newReqMapNode = document.importNode(newNode, true);
      Node parentReqMap = null;
      // The loop keeps going after a match; when several identifiers equal reference, the last one
      // is used as the insertion point.
      for (int i = 0; i < keyNodes.getLength(); i++)
      {
        Node keyChild = keyNodes.item(i) ;
        String keyChildName = keyChild.getTextContent().trim();
        parentReqMap = keyChild.getParentNode();  
        if(keyChildName.equals(reference))
        {
          notFoundNode = keyChild.getParentNode();
        }
      }
      if(notFoundNode != null)
      {
          // Inserts into the parent of the reference element, so the added entry becomes its
          // sibling.
          parentReqMap.getParentNode().insertBefore(newReqMapNode,notFoundNode);
      }
  }
  
  /**
   * Shared across calls and created lazily on first write; later calls reuse the same Transformer
   * and its UTF-8 setting.
   */
  public static Transformer serializer = null;
  
  public static void writeXML(Document xmlDoc , String fileName) throws FileNotFoundException
	{
		// Merges adjacent text nodes left by the removals and insertions before serialising.
		xmlDoc.normalize();
	
		try
		{
			if(serializer == null)
			{
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				serializer = transformerFactory.newTransformer();
				serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			}
			// The document element is serialised to a string and passed through an identity
			// transform to write the file with UTF-8 encoding.
			String docToString = XMLUtils.nodeToString(xmlDoc.getDocumentElement(), false);
			XMLUtils.transformToFile(serializer, new StreamSource(new StringReader(docToString)), fileName);
		}
		catch (TransformerConfigurationException e)
		{
			e.printStackTrace();
		}
		catch(TransformerException e)
		{
			e.printStackTrace();
		}
	}
  
  /**
   * {@inheritDoc }
   */
  public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException
  {
    // Replacing an earlier version of this action runs the same backup, default copy and merge as
    // a fresh install.
    install(support);
  }
  
  public static void main(String args[])  throws Exception
  {
	  XmlMergeProxyRequestHandler xmprh = new XmlMergeProxyRequestHandler();
	  xmprh.referenceFinalNodeName = "notFound";
	  xmprh.merge("C:/muse/proxy/modules/handlers/RequestHandlerWeb.xml","C:/home/RequestHandlerWeb.xml");
  }
  
  public String getXmlPathAtInstall() 
  {
	  return xmlPathAtInstall;
  }
  		
  public void setXmlPathAtInstall(String xmlPathAtInstall) 
  {
	  this.xmlPathAtInstall = xmlPathAtInstall;
  }
  	
  public String getReferenceFinalNodeName() 
  {
	  return referenceFinalNodeName;
  }
  	
  public void setReferenceFinalNodeName(String referenceFinalNodeName)
  {
	  this.referenceFinalNodeName = referenceFinalNodeName;
  }
}
