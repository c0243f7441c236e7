package com.soldetix.ice.util.data.topics;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.tree.GenericTree;
import com.soldetix.ice.util.data.tree.GenericTreeNode;
import com.soldetix.ice.util.data.workroom.ICETopicTreeMetaData;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItem;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An ICETopicTree contains a tree based on the topics headings from records.<br>
 * A term is the main element from each node from the topic tree.<br>
 * For example, for the topic path /Plants/Trees/Laurus-nobilis we have 3 terms: 
 * <ul>
 *   <li>Plants</li>
 *   <li>Trees</li>
 *   <li>Laurus-nobilis</li>
 * </ul> 
 * Every term is an ICETopicTerm object. Each node is a GenericTreeNode object.
 * 
 */
public class ICETopicTree implements ICEWorkroomItem
{
  
  private String name                  = null;

  private String identifier            = null;
  
  private boolean temporary            = true;

  private boolean visible              = true;

  private String parentResultset       = null;
  
  private boolean modified             = false;
  
  /**
   * Seeded with the current time so ids from separate runs are unlikely to collide; AtomicLong
   * keeps getNewID() unique across threads within one run.
   */
  private static AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

  //Topic tree representation
  private GenericTree<ICETopicTerm> topicsTermTree;
  
  /**
   * Constructor
   */
  public ICETopicTree()
  {
    this.topicsTermTree = new GenericTree<ICETopicTerm>();
    
    //create root term
    ICETopicTerm rootData = new ICETopicTerm("/");
    topicsTermTree.setRoot( new GenericTreeNode<ICETopicTerm>(rootData) );
    
    // Each new tree gets a fresh id; clear() later sets it to null, and deserialize restores it
    // only when the document has an id attribute.
    setIdentifier(getNewID());
    setTemporary(true);
    setVisible(true);
  }

  /**
   * Clears the current object and removes all terms below the root.
   */
  public void clear()
  {
    this.name          = null;
    this.identifier    = null;
    this.temporary     = true;
    this.visible       = true;
    this.parentResultset = null;    
    this.modified      = false;
    
    // Only the children of the root are removed; the root term itself is kept so later addTerm
    // calls still have a node to descend from.
    topicsTermTree.getRoot().getChildren().clear();
  }
  
  /**
   * Returns the generic tree reference used for internal storage.<br>
   * This method is <b>not</b> public and should not be used directly by the user.
   *  
   * @return the generic tree reference used for internal storage.
   */
  GenericTree<ICETopicTerm> getTopicTreeImpl()
  {
    return topicsTermTree;
  }
  
  /**
   * Returns the tree node holding the given term.
   * 
   * @param termToFind
   * @return the tree node holding the given term.
   */
  public GenericTreeNode<ICETopicTerm> getTermNode(ICETopicTerm termToFind)
  {
    return topicsTermTree.find(termToFind);
  }
  
  /**
   * Adds the terms of the path to the tree, without a record.
   * 
   * @param termPath
   */
  public void addTerm(String termPath)
  {
    addTerm(termPath, null);
  }
  
  /**
   * Adds the terms of the path to the tree and attaches the record to the last term.
   * 
   * @param termPath
   * @param recordID
   */
  public void addTerm(String termPath, String recordID)
  {
    //term path can contain more than one term
    List<String> terms = ICETopicTerm.getTermsFromPath(termPath);
    
    GenericTreeNode<ICETopicTerm> rootNode = topicsTermTree.getRoot();
    for(String currentTerm : terms)
    {
      GenericTreeNode<ICETopicTerm> foundNode = null;
      List<GenericTreeNode<ICETopicTerm>> childrens = rootNode.getChildren();
      for(GenericTreeNode<ICETopicTerm> child : childrens)
      {
        // Matching is by exact, case-sensitive term value among direct children only; the first
        // match wins, so each level keeps one node per distinct value.
        if( child.getData().getValue().equals(currentTerm) )
        {
          //term found in children
          foundNode = child;
          break;
        }
      }
      
      if( foundNode != null )
      {
        //descend into the existing term
        rootNode = foundNode;
      }
      else
      {
        //create new data and a new node
        ICETopicTerm newTerm = new ICETopicTerm(currentTerm);
        GenericTreeNode<ICETopicTerm> newChidNode = new GenericTreeNode<ICETopicTerm>(newTerm);
        
        //add to root
        rootNode.addChild(newChidNode);
        
        rootNode = newChidNode;
      }
    }
    
    //add record to last node 
    if( recordID != null )
    {
      // Records attach only to the last term of the path; intermediate terms created on the way
      // get no record.
      rootNode.getData().getRecords().add(recordID);
    }
  }
  
  
  /**
   * Returns the term node found after resolving the term path.
   * 
   * @param termPath
   * @return found node or null
   */
  public GenericTreeNode<ICETopicTerm> gotoTermNode(String termPath)
  {
      // "/" is handled before splitting so the root itself can be returned.
      if( "/".equals(termPath) )
      {
        return topicsTermTree.getRoot();
      }
      
      List<String> terms = ICETopicTerm.getTermsFromPath(termPath);
      GenericTreeNode<ICETopicTerm> foundNode = null;
      GenericTreeNode<ICETopicTerm> rootNode = topicsTermTree.getRoot();
      for(String currentTerm : terms)
      {
        foundNode = null;
        List<GenericTreeNode<ICETopicTerm>> childrens = rootNode.getChildren();
        for(GenericTreeNode<ICETopicTerm> child : childrens)
        {
          if( child.getData().getValue().equals(currentTerm) )
          {
            //term found in children
            foundNode = child;
            break;
          }
        }
        
        // A missing term stops the walk and null is returned; a partial match never returns the
        // deepest node reached.
        if( foundNode == null )
        {
          break;
        }
    
        rootNode = foundNode;
     }
      
     // An empty term list leaves foundNode null, so such a path resolves to null rather than to
     // the root.
     return foundNode;
  }

  /**
   * Returns a set with all the records root in the sub tree for the term path.
   * 
   * @param termPath
   * @return a set with all the records root in the sub tree for the term path.
   */
  public Set<String> getSubTreeRecords(String termPath)
  {
    //goto node for the term path
    GenericTreeNode<ICETopicTerm> rootNode = gotoTermNode(termPath);
    
    return getSubTreeRecords(rootNode);
  }
  
  /**
   * Returns a set with all the records root in the sub tree.
   * 
   * @param root
   * @return a set with all the records root in the sub tree.
   */
  public Set<String> getSubTreeRecords(GenericTreeNode<ICETopicTerm> root)
  {
    // A TreeSet keeps the ids sorted and drops ids repeated across terms.
    Set<String> recordIDs = new TreeSet<String>();
    // A null root, as returned by gotoTermNode for an unknown path, yields an empty set instead of
    // an exception.
    if( root != null )
    {
      //add node records
      recordIDs.addAll( root.getData().getRecords() );
      
      //process childrens
      List<GenericTreeNode<ICETopicTerm>> childrens = root.getChildren();
      for(GenericTreeNode<ICETopicTerm> child : childrens)
      {
        Set<String> childRecordIDs = getSubTreeRecords(child);
        recordIDs.addAll(childRecordIDs);
      }
    }

    return recordIDs;
  }
  
  
  
  /**
   * Serialize into a xml file, the content of the current instance.
   * 
   * @param out the request output stream
   * 
   * @throws IOException
   */
  public void serialize(OutputStream out)
      throws IOException
  {
    serialize(out, true);
  }
  
  /**
    * Transforms the current instance into the XML String representation.
    *
    * @return the current ICETopicTree node in xml.
    */
  public String toString()
  {
    // Producing the XML string resets the modified flag, so callers that use toString() for
    // logging also clear it.
    modified = false;
    return ICEXmlUtil.documentToString(toXml(), false);
  }
  
  /**
   * Transforms the current instance into a XML document representation.
   * @return the current ICETopicTree node in xml.
   */
  public Document toXml()
  {
    return toXml(true);    
  }
  
  /**
   * Transforms the current instance into a XML document representation.
   * 
   * @param appendRecordIds
   * 
   * @return the current ICETopicTree node in xml.
   */
  public Document toXml(boolean appendRecordIds)
  {
    Document doc = ICEXmlUtil.createXmlDocument();
    
    Element root = doc.createElement("TOPIC-TREE");
    if(identifier != null)
      root.setAttribute("id", identifier);
    if(name != null)
      root.setAttribute("name", name);
    // hits is the node count of the tree, not the number of records.
    root.setAttribute("hits", ""+getTopicTreeImpl().getNumberOfNodes());
    if(parentResultset != null)
      root.setAttribute("parentResultset", parentResultset);
    root.setAttribute("temporary", ""+temporary);
    root.setAttribute("visible", ""+visible);
    doc.appendChild(root);
    
    //serialize topic terms
    root.appendChild(serialize(doc, topicsTermTree.getRoot(), appendRecordIds, new TreeSet<String>()));
    
    return doc;
  }
  
  /**
   * Serialize into a xml file, the content of the current instance.
   * The output stream will *NOT* be closed!
   * 
   * @param out the request output stream
   * @param appendRecordIds 
   * 
   * @throws IOException
   */
  public void serialize(OutputStream out, boolean appendRecordIds)
      throws IOException
  {
    //create an xml document object
    Document doc = toXml(appendRecordIds);
    
    try
    {
      //serialize in the stream
      ICEXmlUtil.serialize(doc, out);
    }
    catch(TransformerException e)
    {
      // Transformer failures are rethrown as IOException carrying only the message, so the
      // original cause is not attached.
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Transform the current node into its xml representation.
   * 
   * @param doc 
   * @param rootNode 
   * @param appendRecordIds 
   * @param allRecordIds collects the record ids of the node and its sub tree
   * 
   */
  private Element serialize(Document doc,
                            GenericTreeNode<ICETopicTerm> rootNode,
                            boolean appendRecordIds,
                            Set<String> allRecordIds)
  {
    //Create current root node
    Element xmlElement = doc.createElement("TERM");
    // The value attribute is read back as-is by deserialize(Element), so the root term "/"
    // round-trips as the tree root.
    xmlElement.setAttribute("value", rootNode.getData().getValue());
    if (appendRecordIds && !rootNode.getData().getRecords().isEmpty())
    {
      StringBuffer recordsBuffer = new StringBuffer();
      Iterator<String> recordsIter = rootNode.getData().getRecords().iterator();
      while (recordsIter.hasNext())
      {
        String recordId = recordsIter.next();
        // Record ids are joined with single spaces; deserialize(Element) splits them back with a
        // StringTokenizer on whitespace, so an id containing whitespace would come back as several
        // ids.
        recordsBuffer.append(recordId);
        if (recordsIter.hasNext())
          recordsBuffer.append(" ");
      }
      xmlElement.setAttribute("records", recordsBuffer.toString());
    }
    
    //append all childrens from current node as elements
    List<GenericTreeNode<ICETopicTerm>> childrens = rootNode.getChildren();
    for(GenericTreeNode<ICETopicTerm> child : childrens)
    {
      Set<String> childRecordIds = new TreeSet<String>();
      Element childXMLNode = serialize(doc, child, appendRecordIds, childRecordIds);
      xmlElement.appendChild(childXMLNode);
      
      // Each child gets its own set so that its count reflects only its sub tree; the parent then
      // merges it, which is why counts never shrink going up the tree.
      allRecordIds.addAll(childRecordIds);
    }
    
    allRecordIds.addAll(rootNode.getData().getRecords());
    // count covers this node's records plus those of every descendant, with duplicates removed by
    // the set. Example: in the sample tree, /a/b/e/f holds 4, 5, 6 and /a/b/e/g holds 6, so /a/b/e
    // gets count 3, not 4.
    xmlElement.setAttribute("count", Integer.toString(allRecordIds.size()));
    
    return xmlElement;
  }
  
  
  /**
   * Transforms the received xml stream representation of an ICETopicTree
   * into an ICETopicTree object.
   * 
   * @param in xml input stream
   * @return the parsed document
   * @throws ICEDataException
   */
  public Document deserialize(InputStream in) throws ICEDataException
  {
    Document doc = null;
    try
    {
      // creates new document instance
      doc = ICEXmlUtil.createXmlDocument(in, false);
    }
    catch(IOException e)
    {
      throw new ICEDataException("Error loading document: " + e.getMessage());
    }
    catch(SAXException e)
    {
      throw new ICEDataException("Error loading document: " + e.getMessage());
    }
    return deserialize(doc);
  }

  /**
   * Transforms the received xml string representation of an ICETopicTree
   * into an ICETopicTree object.
   * 
   * @param content
   * @return the parsed document
   * @throws ICEDataException
   */
  public Document deserialize(String content) throws ICEDataException
  {
    Document doc = null;
    try
    {
      // creates new document instance
      doc = ICEXmlUtil.createXmlDocument(content, false);
    }
    catch(IOException e)
    {
      throw new ICEDataException("Error loading document: " + e.getMessage());
    }
    catch(SAXException e)
    {
      throw new ICEDataException("Error loading document: " + e.getMessage());
    }
    return deserialize(doc);
  }
  
  /**
   * Transforms the received xml document representation of an ICETopicTree
   * into an ICETopicTree object.
   * 
   * @param doc
   * @throws ICEDataException
   */
  public Document deserialize(Document doc) throws ICEDataException
  {
    Element root = doc.getDocumentElement();
    
    if(!root.getNodeName().equals("TOPIC-TREE"))
    {
      throw new ICEDataException("Invalid ICETopicsTree element. " +
          "The root element must be TOPIC-TREE.");
    }
    
    //get child
    Element rootTerm = ICEXmlUtil.getChild(root, "TERM");
    if(!rootTerm.getNodeName().equals("TERM"))
    {
      throw new ICEDataException("Invalid ICETopicsTree term root element. " +
      "The term root element must be TERM.");
    }
    
    //clear the current object
    clear();
    
    //set attributes for the current node
    String identifierSttr = root.getAttribute("id");
    // getAttribute returns an empty string for a missing attribute, so the length check keeps the
    // values set by clear() when the attribute is absent.
    if(identifierSttr.length()>0)
    {
      identifier = identifierSttr;
    }

    String nameStr = root.getAttribute("name");
    if(nameStr.length()>0)
    {
      name = nameStr;
    }

    String parentResultsetStr = root.getAttribute("parentResultset");    
    if(parentResultsetStr.length()>0)
    {
      parentResultset = parentResultsetStr;
    }
    
    String temporaryStr = root.getAttribute("temporary");
    if(temporaryStr.length()>0)
    {
      // Boolean.valueOf yields false for any text other than "true" (ignoring case), so an
      // unexpected value turns temporary off rather than failing.
      temporary = Boolean.valueOf(temporaryStr);
    }

    String visibleStr = root.getAttribute("visible");
    if(visibleStr.length()>0)
    {
      visible = Boolean.valueOf(visibleStr);
    }
    
    //deserialize topic tree terms
    GenericTreeNode<ICETopicTerm> termNode = deserialize(rootTerm);
    // The parsed TERM element replaces the root node entirely, so whatever value it carries
    // becomes the root term and the "/" root from the constructor is not kept.
    getTopicTreeImpl().setRoot(termNode);
    
    return doc;
  }
  
  /**
   * Builds the term node and its child term nodes from a TERM element.
   * 
   */
  private GenericTreeNode<ICETopicTerm> deserialize(Element nodeElement)
  {
    String termValue = nodeElement.getAttribute("value");
    String recordsIds = nodeElement.getAttribute("records");
    
    ICETopicTerm termData = new ICETopicTerm(termValue);
    
    if(recordsIds != null)
    {
      StringTokenizer st = new StringTokenizer(recordsIds);
      while(st.hasMoreElements())
      {
        String recordId = (String)st.nextElement();
        termData.addRecord(recordId);
      }
    }
    
    //node for current term
    GenericTreeNode<ICETopicTerm> rootTermNode = new GenericTreeNode<ICETopicTerm>(termData);
    
    NodeList childNodeList = nodeElement.getChildNodes();
    int nChilds = childNodeList.getLength();
    for(int i = 0; i < nChilds; i++)
    {
      Node childNode = childNodeList.item(i);
      if (childNode.getNodeType() == Node.ELEMENT_NODE &&
          childNode.getNodeName().equals("TERM") )
      {
        GenericTreeNode<ICETopicTerm> childTermNode = deserialize((Element)childNode);
        rootTermNode.addChild(childTermNode);
      }
    }
    
    return rootTermNode;
  }
  
  
  /**
   * Loads an ICETopicsTree object from the provided file.
   * 
   * @param fileName  the path to the file that contains the topics tree.
   * @throws IOException
   * @throws FileNotFoundException
   * @throws ICEDataException
   */
  public void load(String fileName) throws IOException, FileNotFoundException, ICEDataException
  {
    // try-with-resources closes the file even when parsing fails.
    try (InputStream in = new FileInputStream(fileName))
    {
      deserialize(in);
    }
  }
  
  /**
   * Saves the topic tree in the received file.
   * 
   * @param fileName
   * @throws IOException
   * @throws FileNotFoundException
   * @throws ICEDataException
   */
  public void save(String fileName) throws IOException, FileNotFoundException, ICEDataException
  {
    // The stream is closed here because serialize itself never closes it.
    try (OutputStream out = new FileOutputStream(fileName))
    {
      serialize(out, true);
    }
  }
  
  /**
   * Main test method.
   * 
   * @param args
   * @throws IOException
   * @throws ICEDataException 
   */
  public static void main(String[] args) throws IOException, ICEDataException
  {
    String fileName = "topicsTree.xml";
    
    ICETopicTree t = new ICETopicTree();
    
    t.setName("forTest");
    t.addTerm("/a/b/c","1");
    t.addTerm("/a","2");
    t.addTerm("/a/d","3");
    t.addTerm("/a/b/e/f","4");
    t.addTerm("/a/b/e/f","5");
    t.addTerm("/a/b/e/f","6");
    t.addTerm("/a/b/e/g","6");
    
    System.out.println(t.getTopicTreeImpl());
    t.serialize(System.out, true);
    
    String termPath = "/";
    System.out.println("Parent = " + ICETopicTerm.getParentTermPath(termPath));
    System.out.println("Parent = " + new File(termPath).getParent());    

    System.out.println("Term = " + ICETopicTerm.getTermFromPath(termPath));
    System.out.println("Term = " + new File(termPath).getName());
    System.out.println("Subtree = " + t.gotoTermNode("/e"));
    
    t.save(fileName);
    t.load(fileName);
    t.serialize(System.out, true);
    
    ICETopicTree newTree = new ICETopicTree();
    newTree.deserialize(t.toString());
    
    System.out.println("t.getSubTreeRecords(/)=" + t.getSubTreeRecords("/"));
  }
  

  /* (non-Javadoc)
   * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#setName(java.lang.String)
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /* (non-Javadoc)
   * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#getName()
   */
  public String getName()
  {
    return name;
  }

  /* (non-Javadoc)
   * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#isTemporary()
   */
  public boolean isTemporary()
  {
    return temporary;
  }

  /* (non-Javadoc)
   * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#setTemporary(boolean)
   */
  public void setTemporary(boolean temporary)
  {
    this.temporary = temporary;
  }

  /* (non-Javadoc)
   * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#isModified()
   */
  public boolean isModified()
  {
    return modified;
  }

  /* (non-Javadoc)
   * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#setModified(boolean)
   */
  public void setModified(boolean modified)
  {
    this.modified = modified;
  }

  /* (non-Javadoc)
   * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#getQuery()
   */
  public String getQuery()
  {
    return null;
  }

  /* (non-Javadoc)
   * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#getMetaData()
   */
  public ICEWorkroomItemMetaData getMetaData()
  {
    // The metadata is a new snapshot on each call and does not follow later changes to the tree.
    return new ICETopicTreeMetaData(getIdentifier(), isVisible(), getName(), isTemporary(), getTopicTreeImpl().getNumberOfNodes());
  }
  
  /* (non-Javadoc)
   * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#isVisible()
   */
  public boolean isVisible()
  {
    return visible;
  }

  /* (non-Javadoc)
   * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#setVisible(boolean)
   */
  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }
  
  /* (non-Javadoc)
   * @see com.soldetix.ice.util.data.workroom.ICEWorkroomItem#getIdentifier()
   */
  public String getIdentifier()
  {
    return identifier;
  }

  /**
   * Sets the topic tree id.
   * 
   * @param id
   */
  public void setIdentifier(String id)
  {
    identifier = id;
  }

  /**
   * Returns a unique value for the topic tree id.
   * 
   * @return unique value for topic tree id.
   */
  public static String getNewID()
  {
    // incrementAndGet is applied before use, so the first id is the seed plus one.
    return ICECore.getPrefixID() + Long.toString(nextId.incrementAndGet());
  }
  
  /**
   * Sets the id of the parent result set.
   * 
   * @param parentResultset
   */
  public void setParentResultSet(String parentResultset)
  {
    this.parentResultset = parentResultset;
  }
}
