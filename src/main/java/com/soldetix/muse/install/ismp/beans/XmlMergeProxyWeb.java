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
 * ISMP bean for merging the parameters of the web.xml file from an old installation with the final file from the 
 * new installation to be up-to-date.
 * The mergeable elements are: WEB_MODULE_MAPPING and WEB_MODULE
 *
 */
public class XmlMergeProxyWeb extends ProductAction
{ 
  //Parameters that can be set in the Product Builder 
  String xmlPathAtInstall  = "";
  
  /**
   * Default constructor for the XmlMergeProxyWeb
   */
  public XmlMergeProxyWeb()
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
		  // begin with a separator.
		  String museHome = resolveString("$P(absoluteInstallLocation)");
		  
		  File xmlFile = new File (museHome + xmlPathAtInstall);		  
		  // True only on a first install; then the shipped ".default" file is used with no merge.
		  boolean newFile  = false;
		  if(!xmlFile.exists())
		  {
			  xmlFile.createNewFile();
			  newFile = true;
		  }
		  else
		  {
			  Util.copyFile(museHome +xmlPathAtInstall, museHome +xmlPathAtInstall+".bak");
		  }
		  // The shipped defaults are always copied over the live file, and the old values are
		  // merged back from ".bak".
		  Util.copyFile(museHome +xmlPathAtInstall+".default", museHome +xmlPathAtInstall);
		  if(!newFile)
		  {	  
			  merge (museHome +xmlPathAtInstall, museHome +xmlPathAtInstall+".bak");
		  }
		  
		  // clear streams
		  try
		  {
			  // The pause and garbage collection before deleting ".default" let lingering streams
			  // close; any failure is ignored.
			  if(new File(museHome +xmlPathAtInstall).exists())
		      {
			      Thread.sleep(10);
			      System.gc();
			      (new File (museHome +xmlPathAtInstall+".default")).delete();  
		      }
		  }catch(Exception e)
		  {
			  
		  }
	  }
	  catch (Exception e)
	  {
	      Util.processException(getServices(),this,new Exception("Failed at "+xmlPathAtInstall,e),"err");
	      return;
	  }
  }
  
  /**
   * Method to get the parameters from all the WEB_MODULE_MAPPING or WEB_MODULE nodes in the file   
   * @param 	document			document from which the parameters are fetched for each IDENTIFIER node   
   * @param 	nodeType			the type of the node from which the parameters are fetched (WEB_MODULE or WEB_MODULE_MAPPING)
   * @return 	parametersHash		hashtable using as key the IDENTIFIER node content and as value the PARAMETERS node
   */
  public Hashtable<String,Node> getTableNodeParameters(Document document , String nodeType)
  {
	  NodeList keyNodes = document.getElementsByTagName ("IDENTIFIER");
	  Hashtable<String,Node> parametersHash   = new Hashtable<String,Node>();
      for (int i = 0; i < keyNodes.getLength(); i++)
      {
        Node   identifierModule = keyNodes.item(i) ;
        // An IDENTIFIER with no text child throws a NullPointerException here.
        String identifierModuleName = identifierModule.getFirstChild().getNodeValue().trim();
        Element parentReqMap = (Element)identifierModule.getParentNode();           
        // Only elements whose name equals nodeType are collected, so the same identifier under
        // WEB_MODULE and WEB_MODULE_MAPPING is kept in separate tables.
        if(parentReqMap.getNodeName().equals(nodeType))
        {
          NodeList parametersList = parentReqMap.getElementsByTagName("PARAMETERS");
          if(parametersList.item(0) != null)
          {
          	parametersHash.put(identifierModuleName, parametersList.item(0));
          }
        }	  
      }
      return parametersHash; 
  }
  
  /**
   * Method to set a new PARAMETERS node in the  document according to the IDENTIFIER node  
   * @param 	document		document in which the PARAMETERS should be replaced
   * @param 	identifier		string that has to coincide with the content of an IDENTIFIER node
   * @param 	newNode			PARAMETERS node that should replace the PARAMETERS node of the matching element
   * @param 	nodeType		the type of the node which the parameters replace (WEB_MODULE or WEB_MODULE_MAPPING)
   */
  public void setParameters(Document document, String identifier, Node newNode, String nodeType)
  {
	  NodeList keyNodes = document.getElementsByTagName("IDENTIFIER");
      for (int i = 0; i < keyNodes.getLength(); i++)
      {
        Node identifierMap = keyNodes.item(i) ;
        String identifierMapName = identifierMap.getTextContent().trim();
        if(identifierMapName.equals(identifier))
        {
        	Element parentReqMap = (Element)identifierMap.getParentNode();
        	if(parentReqMap.getNodeName().equals(nodeType))
        	{
        		NodeList parametersList = parentReqMap.getElementsByTagName("PARAMETERS");
        		// Assumes a PARAMETERS node exists; the new-side keys come from elements that had
        		// one. The copy is appended at the end of the element.
        		parentReqMap.removeChild(parametersList.item(0));        	
        		Node newParametersNode    = document.importNode(newNode, true);
        		parentReqMap.appendChild(newParametersNode);
        	}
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
  public void merge(String xmlFile1, String xmlFile2) throws Exception
  {
	  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	  DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder();
      Document xmlDocumentNew = xmlDocumentBuilder.parse(new File(xmlFile1));
      Document xmlDocumentOld = xmlDocumentBuilder.parse(new File(xmlFile2));
      Hashtable<String,Node> newParametersWMMHash   = new Hashtable<String,Node>();
      Hashtable<String,Node> newParametersWMHash   = new Hashtable<String,Node>();
      Hashtable<String,Node> oldParametersWMMHash    = new Hashtable<String,Node>();
      Hashtable<String,Node> oldParametersWMHash    = new Hashtable<String,Node>();
     
      //replacing the parameter values of WEB_MODULE_MAPPING from the file to be updated with the existing values from the old file
      newParametersWMMHash = getTableNodeParameters  (xmlDocumentNew,"WEB_MODULE_MAPPING");
      oldParametersWMMHash = getTableNodeParameters  (xmlDocumentOld,"WEB_MODULE_MAPPING");
      Enumeration keyEn = newParametersWMMHash.keys();
      while(keyEn.hasMoreElements())
      {
      	String key = (String)keyEn.nextElement();
      	if(oldParametersWMMHash.containsKey(key))
      	{
      		Node oldParameters = oldParametersWMMHash.get(key);
      		setParameters(xmlDocumentNew,key,oldParameters,"WEB_MODULE_MAPPING");
      	}
      }
      
      //replacing the parameter values of WEB_MODULE from the file to be updated with the existing values from the old file
      newParametersWMHash = getTableNodeParameters  (xmlDocumentNew,"WEB_MODULE");
      oldParametersWMHash = getTableNodeParameters  (xmlDocumentOld,"WEB_MODULE");
      Enumeration keyEn1 = newParametersWMHash.keys();
      while(keyEn1.hasMoreElements())
      {
      	String key = (String)keyEn1.nextElement();
      	if(oldParametersWMHash.containsKey(key))
      	{
      		Node oldParameters = oldParametersWMHash.get(key);
      		setParameters(xmlDocumentNew,key,oldParameters,"WEB_MODULE");
      	}
      }
      
      // FILE_SETS and MIME_MAPPINGS are taken whole from the old file; if the old file lacks one,
      // the new file's element is kept.
      addOldParametersInNewFile(xmlDocumentNew, xmlDocumentOld, "FILE_SETS");
      addOldParametersInNewFile(xmlDocumentNew, xmlDocumentOld, "MIME_MAPPINGS");
      
      //adding the remaining WEB_MODULE nodes that exist in the oldFile but don't exist in the
      //newFile based on their IDENTIFIER elements
      LinkedHashMap<String,Node> oldNodesHash   = new LinkedHashMap<String,Node>();
      // Old-only modules are added before old-only mappings, each in the old file's order.
      oldNodesHash = getOldNodesNotInNewFile(xmlDocumentOld,"WEB_MODULE"); 
      Set keyEnOld = oldNodesHash.keySet();
      Iterator it = keyEnOld.iterator();
      while(it.hasNext())
      {
      	String key = (String)it.next();
      	// Compared with the new file's WEB_MODULE keys only, gathered before the merge; entries
      	// without PARAMETERS are absent from that table and can be added twice.
      	if(!newParametersWMHash.containsKey(key))
      	{
      		addOldNodesInNewFile(xmlDocumentNew,oldNodesHash.get(key),"WEB_MODULE");
      	}
      }  
      //adding the remaining WEB_MODULE_MAPPING nodes that exist in the oldFile but don't exist in the
      //newFile based on their IDENTIFIER elements
      LinkedHashMap<String,Node> oldNodesWMMHash   = new LinkedHashMap<String,Node>();
      oldNodesWMMHash = getOldNodesNotInNewFile(xmlDocumentOld,"WEB_MODULE_MAPPING"); 
      Set keyEnOldWMM = oldNodesWMMHash.keySet();
      Iterator itWMM = keyEnOldWMM.iterator();
      while(itWMM.hasNext())
      {
      	String key = (String)itWMM.next();
      	if(!newParametersWMMHash.containsKey(key))
      	{
      		addOldNodesInNewFile(xmlDocumentNew,oldNodesWMMHash.get(key),"WEB_MODULE_MAPPING");
      	}
      }  
      writeXML(xmlDocumentNew, xmlFile1);
  }
 
  /**
   * Replaces the first nodeName element of the new document with a copy of the first one from the old document.
   */
  public void addOldParametersInNewFile(Document newDoc, Document oldDoc, String nodeName)
  {
	  // Only the first element with this name in each document is used; the copy is appended at
	  // the end of the parent, not put in the old position.
	  Node newNode  = oldDoc.getElementsByTagName(nodeName).item(0);
	  if(newNode == null)
	  {
		  return;
	  }
	  Node newMapNode = newDoc.importNode(newNode, true);
	  Node nodeToBeRemoved = newDoc.getElementsByTagName(nodeName).item(0);
	  Node parentNode = nodeToBeRemoved.getParentNode();
	  parentNode.removeChild (nodeToBeRemoved);
	  parentNode.appendChild  (newMapNode);      
  }
  
  /**
   * Method to get all the nodes of the given type that have an IDENTIFIER child
   * @param 	document				document that is searched
   * @param 	nodeType				the type of the nodes to collect (WEB_MODULE or WEB_MODULE_MAPPING)
   * @return 	nodesMap				node map using as key the content of the IDENTIFIER node and as value its parent node
   */
  public LinkedHashMap<String,Node> getOldNodesNotInNewFile(Document document, String nodeType)
  {
	  NodeList keyNodes = document.getElementsByTagName ("IDENTIFIER");
	  LinkedHashMap<String,Node> nodesMap  = new LinkedHashMap<String,Node>();
      for (int i = 0; i < keyNodes.getLength(); i++)
      {
    	  Node identifierMap = keyNodes.item(i);
    	  String identifierMapName = identifierMap.getFirstChild().getNodeValue().trim();
    	  Node parentReqMap = identifierMap.getParentNode();   
    	  // The name is read before the null check, so a null parent would already have thrown.
    	  if((parentReqMap.getNodeName().equals(nodeType)) && parentReqMap != null)
    	  {
    		  nodesMap.put(identifierMapName, parentReqMap);
    	  }
      }
      return nodesMap;   
  }
  
  /**
   * Method to add a new WEB_MODULE or WEB_MODULE_MAPPING node in a document
   * @param 	document		document in which the newNode should be added
   * @param 	newNode			node containing the WEB_MODULE or WEB_MODULE_MAPPING data
   * @param 	nodeType		the type of the node to be added in the new document (WEB_MODULE or WEB_MODULE_MAPPING)
   */
  public void addOldNodesInNewFile(Document document, Node newNode,String nodeType)
  {
	  NodeList keyNodes = document.getElementsByTagName ("IDENTIFIER");
      // One imported copy is appended once for each same-type element found; appendChild moves the
      // node, so it ends up once, under the parent of the last matching element.
      Node newMapNode    = document.importNode(newNode, true);
      Node parentMap = null;
      for (int i = 0; i < keyNodes.getLength(); i++)
      {
    	  Node identifierMap    = keyNodes.item(i);
    	  parentMap = identifierMap.getParentNode();
    	  // If the new document has no element of this type, nothing is added.
    	  if(parentMap.getNodeName().equals(nodeType))
    	  {
    		  parentMap.getParentNode().appendChild(newMapNode);
    	  }
      }      
  }
  /**
   * Shared lazily created Transformer, reused across writes with UTF-8 output.
   */
  public static Transformer serializer = null;
  public static void writeXML(Document xmlDoc , String fileName) throws FileNotFoundException
  {
	  xmlDoc.normalize();
	  try
      {
		  if(serializer == null)
		  {
			  TransformerFactory transformerFactory = TransformerFactory.newInstance();
			  serializer = transformerFactory.newTransformer();
			  serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		  }
		  // Serialised through XMLUtils and an identity transform so the file is written as UTF-8.
		  String docToString = XMLUtils.nodeToString(xmlDoc.getDocumentElement(), false);
		  XMLUtils.transformToFile(serializer, new StreamSource( new StringReader( docToString ) ), fileName);
	  } 
	  catch (TransformerConfigurationException e)
	  {
		  e.printStackTrace();
	  } 
	  catch (TransformerException e)
	  { 
		  e.printStackTrace();
	  }    	
  }
  /**
   * {@inheritDoc }
   */
  public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException
  {
    // Replacing an earlier version runs the full install merge again.
    install(support);
  }

  
	public static void main(String args[]) throws Exception 
	{
		XmlMergeProxyWeb xpfm = new XmlMergeProxyWeb();
		xpfm.merge("c:/muse/proxy/webcontexts/Services/WEB-INF/web.xml ","c:/home/web.xml");
	}
	
	public String getXmlPathAtInstall() 
	{
		  return xmlPathAtInstall;
	}
		  		
	public void setXmlPathAtInstall(String xmlPathAtInstall) 
	{
		  this.xmlPathAtInstall = xmlPathAtInstall;
	}
}
