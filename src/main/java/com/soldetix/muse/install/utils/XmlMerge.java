package com.soldetix.muse.install.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlMerge {
  static Hashtable xmlToHash = null;
  static Hashtable nodesOnlyInOldXml = new Hashtable();
  public static ArrayList<String> singleNodes = new ArrayList(); // the node names from this arraylist are keyed by node name only and get their attributes
  // copied from the old xml (e.g for the 'ID' entries: <ID id=1 id1=... />)
  public static ArrayList<String> singleNodesUnderParent = new ArrayList(); // a node from the old xml with one of these names replaces the same-named
  // nodes under its parent in the new xml instead of being appended
  public static ArrayList<String> emptyWithAttr = new ArrayList(); // the node names from this arraylist, when empty and having attributes, are updated
  // in place from the old xml instead of being replaced (e.g. <ID id1="" id2="" ... />)
  public static Hashtable<String, ArrayList> nodesWithAttributeAsId = new Hashtable(); //maps a node name to a list whose first item is the name of the
  // attribute that identifies the node
  public static ArrayList<String> ignoredNodesForUpdate = new ArrayList(); //this list will contain the Nodes that will be ignored when updating
  // the new xml file. That means, you will get the new value of these nodes, without taking the old ones.
  static String ENCODING = "UTF-8";
  static Document xmlDocument1 = null; //NEW XML
  static Document xmlDocument2 = null; //OLD XML
  static Node oldNodeRoot = null;
  static Node rootNode = null;

  public XmlMerge() {
  }

  /**
   * Merges values from the old file (xmlFile2) into the new one (xmlFile1) and overwrites
   * xmlFile1. All state is kept in static fields, so calls must not overlap, and the lists such as
   * singleNodes must be filled beforehand.
   */
  public static void merge(String xmlFile1, String xmlFile2) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // do not resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);

    DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder();
    xmlDocument1 = xmlDocumentBuilder.parse(new File(xmlFile1));
    xmlDocument2 = xmlDocumentBuilder.parse(new File(xmlFile2));
    // Stored for reference only; writeXML always writes UTF-8.
    ENCODING = xmlDocument1.getXmlEncoding();

    // Clears results left over from a previous merge; xmlToHash is rebuilt below.
    nodesOnlyInOldXml.clear();

    String rootTAG = xmlDocument2.getDocumentElement().getNodeName();
    NodeList listOfRecords2 = xmlDocument2.getElementsByTagName(rootTAG);
    oldNodeRoot = listOfRecords2.item(0);
    NodeList listOfRecords = xmlDocument1.getElementsByTagName(rootTAG);
    rootNode = listOfRecords.item(0);
    // The order matters: parse1 records nodes missing from the new XML, then the old values are
    // hashed by path key, and only then does parse copy them into the new document.
    getNodesThatAreOnlyInOldXml(oldNodeRoot);
    xmlToHash = getHashtableFromXML(oldNodeRoot);
    parse(rootNode, "", null, true);
    Enumeration keyEn = nodesOnlyInOldXml.keys();
    while (keyEn.hasMoreElements()) {
      String key = (String) keyEn.nextElement();
      ArrayList refNode = (ArrayList) nodesOnlyInOldXml.get(key);
      String realNodeName = (String) refNode.get(2);
      // Single nodes are matched by name in parse, so appending them again would duplicate them.
      if (singleNodes.contains(realNodeName)) {
        continue;
      }
      Node parent = (Node) refNode.get(0);
      Node onlyNode = (Node) refNode.get(1);
      // The parent is located by name and exact attribute string. If no such node exists in the
      // new XML this returns null; a top-level node then goes under the new root, others are skipped.
      Node parentNode = getNodeFromNewXmlForAppend(parent); //iti gasesc parinte din noul xml
      if (parentNode == null && parent == oldNodeRoot) {
        parentNode = rootNode;
      }
      if (parentNode == null) {
        continue;
      }
      Node importedNode = xmlDocument1.importNode(onlyNode, true);
      Node tabNode = xmlDocument1.createTextNode("\t");
      Node enterNode = xmlDocument1.createTextNode("\n");

      // Under a non-root parent, the first same-named element in the new subtree is replaced by
      // the old node and the rest are removed, leaving exactly one. The NodeList is live, so it is
      // walked from its end.
      if (singleNodesUnderParent.contains(onlyNode.getNodeName()) && parent != oldNodeRoot &&
          parentNode.getNodeType() == Node.ELEMENT_NODE) {
        NodeList toRemove = ((Element) parentNode).getElementsByTagName(onlyNode.getNodeName());
        for (int i = toRemove.getLength() - 1; i >= 0; i--) {
          if (i == 0) {
            parentNode.replaceChild(importedNode, toRemove.item(i));
          }
          else {
            parentNode.removeChild(toRemove.item(i));
          }
        }
        continue;
      }
      // Tab and newline text nodes keep the appended node on its own indented line.
      parentNode.appendChild(tabNode);
      parentNode.appendChild(importedNode);
      parentNode.appendChild(enterNode);
    }

    writeXML(xmlDocument1, xmlFile1);
  }

  public static Node getNodeFromNewXmlForAppend(Node findNode) {
    NodeList nodeList = xmlDocument1.getElementsByTagName(findNode.getNodeName());
    String attributes = getAttributes(findNode);
    // The search runs backwards, so among equal candidates the last one in document order wins.
    for (int i = nodeList.getLength() - 1; i >= 0; i--) {
      Node node = nodeList.item(i);
      String atrib = getAttributes(node);
      if (atrib.equals(attributes)) {
        return node;
      }
    }
    return null;
  }

  public static void getNodesThatAreOnlyInOldXml(Node node1) {
    parse1(node1, "", null, false);
  }

  public static Hashtable getHashtableFromXML(Node nod) {
    Hashtable xmlHash = new Hashtable();
    parse(nod, "", xmlHash, false);
    return xmlHash;
  }

  /**
   * Builds dotted path keys for leaf elements. A top-level child keeps its attributes in its key,
   * e.g. "LOG:level=2"; deeper levels add ".NAME" without attributes, e.g. "LOG:level=2.FILE". A
   * leaf with a single text child maps to [text, node], plus its attributes for single nodes. With
   * compare set, the new document's leaves take the old values from xmlToHash unless they are
   * listed in ignoredNodesForUpdate.
   */
  public static void parse(Node root, String name, Hashtable nodeValuesHashtable,
                           boolean compare) {
    if (root.getNodeType() == Node.ELEMENT_NODE) {
      if (root.hasChildNodes()) {
        NodeList nodList = root.getChildNodes();
        int length = nodList.getLength();
        // Only an element whose sole child is text counts as a leaf; mixed or whitespace-separated
        // content is walked as children.
        if ( (length == 1) && (root.hasChildNodes()) &&
            (root.getFirstChild().getNodeType() == Node.TEXT_NODE)) {
          String nodeValue = root.getFirstChild().getNodeValue();
          if (nodeValuesHashtable != null) {
            ArrayList nodeRefValue = new ArrayList();
            nodeRefValue.add(nodeValue);
            nodeRefValue.add(root);
            if (singleNodes.contains(root.getNodeName())) { //single nodes get a third item holding their attributes and are keyed by the node name
              nodeRefValue.add(getAttributesAsHashtable(root));
              name = root.getNodeName();
            }
            nodeValuesHashtable.put(name, nodeRefValue);
          }
          if (compare) {
            if (singleNodes.contains(root.getNodeName())) {
              name = root.getNodeName();
            }
            ArrayList refNode = (ArrayList) xmlToHash.get(name);
            if (refNode != null) {
              String oldValue = (String) refNode.get(0);
              if (singleNodes.contains(root.getNodeName())) {
                Hashtable attribHsh = (Hashtable) refNode.get(2);
                Enumeration keyEn = attribHsh.keys();
                while (keyEn.hasMoreElements()) {
                  String key = (String) keyEn.nextElement();
                  String value = (String) attribHsh.get(key);
                  ( (Element) root).setAttribute(key, value);
                }
              }
              // Attributes of single nodes are copied even when the node is ignored for update;
              // only the text value is protected.
              if (!oldValue.equals(nodeValue) && !ignoredNodesForUpdate.contains(root.getNodeName())) {
                root.getFirstChild().setNodeValue(oldValue);
              }
            }
          }
        }
        else {
          for (int i = 0; i < length; i++) {
            Node cNode = nodList.item(i);
            String nodeName = name;
            if (cNode.getNodeType() != Node.TEXT_NODE) {
              if (name != null && name.trim().length() != 0) {
                nodeName = name + "." + nodList.item(i).getNodeName();
              }
              else {
                nodeName = nodList.item(i).getNodeName();
                // this attribute is useful only for nodes that have more than 2 levels and the 3rd level is a
                // single nodes (without child in the 4th level) and the 3rd level contains only leaf nodes.
                // e.g. <DF><CF><AF><ID id=3><ID id=4>, (<DF> and <CF> are two nodes of level 1 and 2, <AF> the node
                // that accepts the following test, <ID id=3><ID id=4> are nodes from the level 3 and
                // their corresponding child )
                String attributes = getAttributes(nodList.item(i));
                nodeName = nodeName + ":" + attributes;
              }
            }
            parse(cNode, nodeName, nodeValuesHashtable, compare);
          }
        }
      }
      else if (compare) {
        ArrayList refNode = (ArrayList) xmlToHash.get(name);
        if (refNode != null) {
          String oldValue = (String) refNode.get(0);
          if (!ignoredNodesForUpdate.contains(root.getNodeName())) {
            root.appendChild(xmlDocument1.importNode( ( (Node) refNode.get(1)).getFirstChild(), true));
          }
        }
        else {
          // an empty node with attributes: look it up by the key without the attribute part
          if (root.hasAttributes()) {
            // When the key has no ':', indexOf returns -1 and substring throws.
            ArrayList refNode1 = (ArrayList) xmlToHash.get(name.substring(0, name.indexOf(":")));
            if (refNode1 != null) {
              if (emptyWithAttr.contains(root.getNodeName())) {
                String oldValue = (String) refNode1.get(0);
                if (singleNodes.contains(root.getNodeName())) {
                  Hashtable attribHsh = (Hashtable) refNode1.get(2);
                  Enumeration keyEn = attribHsh.keys();
                  while (keyEn.hasMoreElements()) {
                    String key = (String) keyEn.nextElement();
                    String value = (String) attribHsh.get(key);
                    ( (Element) root).setAttribute(key, value);
                  }
                }
                if (oldValue != null) {
                  if (!ignoredNodesForUpdate.contains(root.getNodeName())) {
                    root.setTextContent(oldValue);
                  }
                }
              }
              else if (!ignoredNodesForUpdate.contains(root.getNodeName())) {
                // Elements not listed in emptyWithAttr are replaced whole by the old node,
                // attributes included.
                root.getParentNode().replaceChild(xmlDocument1.importNode( (Node) refNode1.get(
                    1), true), root);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Walks the old document and records, keyed by path, each element with no matching name and
   * attributes in the new document as [parent, node, name]. It is only called with a null table
   * and compare false, so only that recording takes effect.
   */
  public static void parse1(Node root, String name, Hashtable nodeValuesHashtable,
                            boolean compare) {
    if (root.getNodeType() == Node.ELEMENT_NODE) {
      if (root.hasChildNodes()) {
        NodeList nodList = root.getChildNodes();
        int length = nodList.getLength();
        if ( (length == 1) && (root.hasChildNodes()) &&
            (root.getFirstChild().getNodeType() == Node.TEXT_NODE)) {
          String nodeValue = root.getFirstChild().getNodeValue();
          if (nodeValuesHashtable != null) {
            ArrayList nodeRefValue = new ArrayList();
            nodeRefValue.add(nodeValue);
            nodeRefValue.add(root);
            nodeRefValue.add(new Boolean(false));
            nodeValuesHashtable.put(name, nodeRefValue);
          }

          if (compare) {
            ArrayList refNode = (ArrayList) xmlToHash.get(name);
            if (refNode != null) {
              String oldValue = (String) refNode.get(0);
              Boolean used = (Boolean) refNode.get(2);

              refNode.add(2, new Boolean(true));
              xmlToHash.put(name, refNode);
              if (!oldValue.equals(nodeValue)) {
                root.getFirstChild().setNodeValue(oldValue);
              }
            }
          }
        }
        else {
          for (int i = 0; i < length; i++) {
            Node cNode = nodList.item(i);
            String nodeName = name;
            String realNodeName = nodList.item(i).getNodeName();
            String attrib = "";
            Hashtable<String, String> attribHash = new Hashtable<String, String> ();
            if (cNode.getNodeType() != Node.COMMENT_NODE) {
              if (cNode.getNodeType() != Node.TEXT_NODE) {
                if (name != null && name.trim().length() != 0) {
                  String attributes = getAttributes(nodList.item(i));
                  attrib = attributes;
                  attribHash = getAttributesAsHashtable(nodList.item(i));
                  nodeName = name + "." + nodList.item(i).getNodeName();
                }
                else {
                  nodeName = nodList.item(i).getNodeName();
                  String attributes = getAttributes(nodList.item(i));
                  attrib = attributes;
                  attribHash = getAttributesAsHashtable(nodList.item(i));
                  nodeName = nodeName + ":" + attributes;
                }
              }

              // Matching descendants are walked further; an unmatched element is recorded once and
              // its children are not visited.
              if (findNode(realNodeName, attrib, attribHash)) {
                parse1(cNode, nodeName, nodeValuesHashtable, compare);
              }
              else {
                //we have a node that exists ONLY in the old XML (not in new)
                if (cNode.getNodeType() != Node.COMMENT_NODE && cNode.getNodeType() != Node.TEXT_NODE) {
                  ArrayList arrayNodes = new ArrayList();
                  arrayNodes.add(cNode.getParentNode());
                  arrayNodes.add(cNode);
                  arrayNodes.add(cNode.getNodeName());
                  nodesOnlyInOldXml.put(nodeName, arrayNodes);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * A node matches on its exact attribute string. For names in nodesWithAttributeAsId, a match on
   * the first listed attribute also counts, and in that case the old node's attributes are written
   * onto the new node as a side effect.
   */
  public static boolean findNode(String nodeName, String attributes,
                                 Hashtable<String, String> attribHashtable) {
    NodeList nodeList = xmlDocument1.getElementsByTagName(nodeName);
    for (int i = nodeList.getLength() - 1; i >= 0; i--) {
      Node node = nodeList.item(i);
      String atrib = getAttributes(node);
      if (atrib.equals(attributes)) {
        return true;
      }
      if (nodesWithAttributeAsId.containsKey(nodeName)) {
        Hashtable<String, String> ah = getAttributesAsHashtable(node);
        ArrayList attribNameValue = nodesWithAttributeAsId.get(nodeName);
        String aName = (String) attribNameValue.get(0);
        String aValue = (String) attribNameValue.get(1);
        if (attribHashtable.containsKey(aName) && ah.containsKey(aName)) {
          String newAttrib = attribHashtable.get(aName);
          String oldAttrib = ah.get(aName);
          if (newAttrib.equals(oldAttrib)) {
            Enumeration keyEn = attribHashtable.keys();
            while (keyEn.hasMoreElements()) {
              String key = (String) keyEn.nextElement();
              String value = attribHashtable.get(key);
              ( (Element) node).setAttribute(key, value);
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  private static String getAttributes(Node node) {
    NamedNodeMap nnm = node.getAttributes();
    String attributes = "";
    if (nnm != null) {
      for (int i = 0; i < nnm.getLength(); i++) {
        attributes += nnm.item(i).getNodeName() + "=" + nnm.item(i).getNodeValue() + ",";
      }
    }
    if (attributes.length() > 0) {
      // Produces e.g. "id=1,name=x" in NamedNodeMap order. Comparisons depend on that order and on
      // values containing no commas.
      return attributes.substring(0, attributes.length() - 1); //removes the last comma
    }
    else {
      return "";
    }
  }

  private static Hashtable<String, String> getAttributesAsHashtable(Node node) {
    NamedNodeMap nnm = node.getAttributes();
    Hashtable<String, String> attrib = new Hashtable();
    if (nnm != null) {
      for (int i = 0; i < nnm.getLength(); i++) {
        attrib.put(nnm.item(i).getNodeName(), nnm.item(i).getNodeValue());
      }
    }
    return attrib;
  }

  public static Transformer serializer = null;

  public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException {
    // Adjacent text nodes from the appends are merged before writing.
    xmlDoc.normalize();
    try {
      // The transformer is created once and reused across calls.
      if (serializer == null) {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        serializer = transformerFactory.newTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      }

      // The output stream is closed once the transform ends.
      XMLUtils.transformToFile(serializer, new DOMSource(xmlDoc), fileName);
    }
    catch (TransformerConfigurationException e) {
      throw new RuntimeException(e);
    }
    catch (TransformerException e) {
      throw new RuntimeException(e);
    }
  }

  public static void main(String[] args) throws Exception {
    singleNodes.add("ID");
    singleNodes.add("SSL_PORT");
    emptyWithAttr.add("ID");
    emptyWithAttr.add("SSL_PORT");
    singleNodesUnderParent.add("LOG");
    merge("C:/temp/MuseProxy.xml", "C:/temp/MuseProxy.xml.bak" );
  }
}
