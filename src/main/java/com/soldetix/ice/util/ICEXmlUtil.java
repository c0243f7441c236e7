package com.soldetix.ice.util;

import com.soldetix.ice.util.data.xml.path.ICEPathStringTokenizer;
import com.soldetix.ice.util.data.xml.path.ICEPathStringValidator;
import com.soldetix.ice.util.data.xml.path.ICEPathToken;
import com.soldetix.ice.util.data.xml.path.ICEPathUtil;
import com.soldetix.ice.util.pool.ObjectPool;
import com.soldetix.ice.util.pool.XMLCreator;
import com.soldetix.ice.util.pool.XMLCreatorFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML handling utility methods.
 */
public class ICEXmlUtil {
    public static final int NORMALIZE_MAX_DEPTH = 32;

    public static final String DEFAULT_ENCODING = "UTF-8";

    private static ObjectPool<XMLCreator> xmlParserPool;
    static {
        // One pool of parser holders is shared by every caller of this class. Only non-validating
        // holders are ever taken from it or put back into it.
        xmlParserPool = new ObjectPool<XMLCreator>( new XMLCreatorFactory() );   
    }
    /**
     * Empty constructor.
     */
    private ICEXmlUtil() {

    }

    /**
     * Creates a <code>Document</code> from given <code>InputSource</code>. The 
     * returned <code>Document</code> represent full XML document content  
     * @param inputSource <code>InputSource</code> from which provides the content of 
     * XML document 
     * @param doValidate a <code>boolean</code> value which is indicating if the 
     * returned <code>Document</code> must be validated according to an accessible DTD
     * @return a <code>Document</code> with the XML content or null if it is not possible to create this
     * @exception IOException if is not possible to read the XML content 
     * from provided input
     * @exception SAXException if there is a problem with XML content which 
     * is provided or with XML parsing   
     */
    public static Document createXmlDocument(InputSource inputSource, boolean doValidate) throws IOException, SAXException {
        Document toReturn = null;
        if(inputSource == null) {
          return toReturn;
        }

        // create a document parser
        try {
            // A validating parser is built fresh on each call and never enters the pool. This
            // keeps the pool holding only non-validating builders, so the validation setting
            // cannot leak to later callers.
            XMLCreator xmlCreator = doValidate ? new XMLCreator(true) : xmlParserPool.get();

            try {
                // parse the input and get its DOM representation
                toReturn = xmlCreator.builder.parse( inputSource );
            }
            finally {
                /* give the pooled XMLCreator back even when parsing fails */
                if(!doValidate) {
                    // The put runs in finally, so a parse that throws still returns the pooled
                    // holder. A validating holder is simply dropped.
                    xmlParserPool.put(xmlCreator);
                }
            }

        } catch (ParserConfigurationException e) {
            // A configuration failure is rethrown as SAXException, so callers only ever have to
            // handle IOException and SAXException.
            throw new SAXException(e);

        } catch (ClassCastException e) {
          // some JAXP parser implementations does not force the XMLDocument to implement Document,
          // but adding it. In this case this part of code exists because we can have two different
          // JAXP parser implementations in the same Servlet engine context and the problem is with
          // com.sun.org.apache.xerces.internal.dom.TextImpl (Sun version) -> Text, because when cast is performed
          // it does not accept the fact that instance is a TestImpl from another package then com.sun.org.apache.xerces.internal.dom.TextImpl
          throw new SAXException(e);
        }

        return toReturn;
    }

    /**
     * Creates a copy of specified <code>Document</code>. This will returns a <code>Document</code>
     * with root element corresponding to the <code>sourceXmlDocument</code> document element and 
     * with fully copy of corresponding element from <code>sourceXmlDocument</code>   
     * @param sourceXmlDocument a <code>Document</code> from which will be clone the root element  
     * @return a <code>Document</code> with the XML content or null if it is not possible to create this
     */
    public static Document createXmlDocument(Document sourceXmlDocument) {
      if(sourceXmlDocument == null) {
        return null; 
      }
      
      // If the pool cannot create a document, this is null and the next step throws
      // NullPointerException.
      Document document = createXmlDocument();
      
      // get the root node from source document - this should be a synchronized method because this will query the document and we don't want somebody to modify it while we access it
      synchronized (sourceXmlDocument) {  
        // Locks on the source document while its tree is read. This only excludes other code that
        // locks on the same document object.
        Node rootNode = sourceXmlDocument.getDocumentElement();
        // A deep import copies the whole root subtree into the new document and leaves the source
        // unchanged.
        Node cloneRootNode = document.importNode(rootNode, true);       
        document.appendChild(cloneRootNode);
      }
      
      return document;
      
    }    
    
    /**
     * Creates a <code>Document</code> from given <code>InputStream</code>. The 
     * returned <code>Document</code> represent full XML document content  
     * @param inputStrem <code>InputStream</code> from which provides the content of 
     * XML document 
     * @param doValidate a <code>boolean</code> value which is indicating if the 
     * returned <code>Document</code> must be validated according to an accessible DTD
     * @return a <code>Document</code> with the XML content or null if it is not possible to create this
     * @exception IOException if is not possible to read the XML content 
     * from provided input
     * @exception SAXException if there is a problem with XML content which 
     * is provided or with XML parsing   
     */
    public static Document createXmlDocument(InputStream inputStream, boolean doValidate) throws IOException, SAXException {
      if(inputStream == null) {
          return null;
      }

      return createXmlDocument(new InputSource(inputStream), doValidate);
    }

    /**
     * Creates a <code>Document</code> from given <code>String</code>. The 
     * returned <code>Document</code> represent full XML document content  
     * @param inputStrem <code>String</code> from which provides the content of 
     * XML document 
     * @param doValidate a <code>boolean</code> value which is indicating if the 
     * returned <code>Document</code> must be validated according to an accessible DTD
     * @return a <code>Document</code> with the XML content or null if it is not possible to create this
     * @exception IOException if is not possible to read the XML content 
     * from provided input
     * @exception SAXException if there is a problem with XML content which 
     * is provided or with XML parsing   
     */
    public static Document createXmlDocument(String inputString, boolean doValidate) throws IOException, SAXException {
      if(inputString == null) {
          return null;
      }

      // add the standard XML declaration if it is missing
      String documentString = inputString.trim();
      // Only this exact prefix counts as an existing declaration. Any other start, including a
      // declaration spelled with different spacing, gets the UTF-8 declaration put in front of it.
      // The input is trimmed first, so leading whitespace does not stop the check.
      if(!documentString.startsWith("<?xml version=")){
          documentString = "<?xml version=\"1.0\" encoding=\"" + DEFAULT_ENCODING + "\"?>" + documentString;
      }

      // The text is handed over as a character stream, so the characters are already decoded. The
      // declared encoding does not change how they are read.
      return createXmlDocument(new InputSource(new StringReader(documentString)), doValidate);
    }

    /**
     * Creates a <code>Document</code> from given <code>File</code>. The 
     * returned <code>Document</code> represent full XML document content  
     * @param inputFile <code>File</code> from which provides the content of 
     * XML document 
     * @param doValidate a <code>boolean</code> value which is indicating if the 
     * returned <code>Document</code> must be validated according to an accessible DTD
     * @return a <code>Document</code> with the XML content or null if it is not possible to create this
     * @exception IOException if is not possible to read the XML content 
     * from provided input
     * @exception SAXException if there is a problem with XML content which 
     * is provided or with XML parsing  
     */
    public static Document createXmlDocument(File inputFile, boolean doValidate) throws IOException, SAXException {
      if (inputFile == null) {
          return null;
      }

      // Try-with-resources closes the file stream after parsing, whether the parse succeeds or
      // throws.
      try (InputStream inputStream = new FileInputStream(inputFile)) {
          return createXmlDocument(inputStream, doValidate);
      }
    }

    /**
     * Returns an attribute value for elements matching the specified tag name.
     * In case there are multiple elements in the document having same tag name,<br>
     * the given tag index will be used to decide which match to be used by this 
     * utility. <br>If the tag index is greater than the number of matching tags, 
     * <code>null</code> will be returned.
     * @param xmlDocument the <code>Document</code> to search the attribute in
     * @param tagName the tag name to search the attribute in - the first element having this tag name will be arbitrary choose
     * @param attributeName the name of attribute to be search  
     * @return value of attribute with given <code>attributeName</code> from 
     * first <code>Element</code> with given <code>tagName</code> name occur in 
     * given <code>xmlDocument</code> and <code>null</code> if no value was found
     */
    public static String getAttributeValue(Document xmlDocument, String tagName, String attributeName) {
      return getAttributeValue(xmlDocument, tagName, 0, attributeName);
    }


    /**
     * Returns an attribute value for elements matching the specified tag name.
     * In case there are multiple elements in the document having same tag name,<br>
     * the given tag index will be used to decide which match to be used by this 
     * utility. <br>If the tag index is greater than the number of matching tags, 
     * <code>null</code> will be returned.
     * @param xmlDocument the <code>Document</code> to search the attribute in
     * @param tagName the tag name to search the attribute in
     * @param index the index of the tag to be used, in case there are multiple 
     * elements with the same tag in the document 
     * @param attributeName the name of attribute to be search  
     * @return value of attribute with given <code>attributeName</code> from
     * <code>Element</code> with given <code>tagName</code> name and 
     * <code>index</code> occur in given <code>xmlDocument</code> and 
     * <code>null</code> if no value was found
     */
    public static String getAttributeValue(Document xmlDocument, String tagName, int index, String attributeName){
      if(xmlDocument == null || tagName == null || attributeName == null) {
          return null;
      }

      Node node = getElementByTagName(xmlDocument, tagName, index);
      if (node == null) {
          return null;
      }

      // DOM returns an empty string, not null, when the element exists but lacks the attribute.
      // Null therefore means only "no such element".
      return ((Element) node).getAttribute(attributeName);
    }

    /**
     * Returns an attribute value for elements matching the specified tag name and namespace
     * In case there are multiple elements in the document having same tag name and they
     * have different name spaces, <br>then the given name space URI will be 
     * used to decide which match to be used by this utility. <br>
     * If there is none of the matching tags <code>null</code> will be returned.
     * @param xmlDocument the <code>Document</code> to search the attribute in
     * @param tagName the tag name to search the attribute in - the first found which has the requested name space 
     * @param attributeName the name of attribute to be search
     * @param tagNameSpace the name space for elements to search  
     * @param attributeNameSpace the name space for attribute to search  
     * @return value of attribute with given <code>attributeName</code> from
     * <code>Element</code> with given <code>tagName</code> and name space occur 
     * in given <code>xmlDocument</code> and <code>null</code> if no value was 
     * found
     */
    public static String getAttributeValueNS(Document xmlDocument, String tagName, String attributeName, String tagNameSpace,
        String attributeNameSpace){
      return getAttributeValueNS(xmlDocument, tagName, 0, attributeName, tagNameSpace, attributeNameSpace);
    }


    /**
     * Returns an attribute value for elements matching the specified tag name and namespace
     * In case there are multiple elements in the document having same tag name<br>,
     * the given attribute index will be used to decide which match to be used by this
     * utility. <br>If there is none of the matching tags <code>null</code> will be returned.
     * @param xmlDocument the <code>Document</code> to search the attribute in
     * @param tagName the tag name to search the attribute in - the first found which has the requested name space 
     * @param attributeName the name of attribute to be search
     * @param tagNameSpace the name space for elements to search  
     * @param attributeNameSpace the name space for attribute to search  
     * @return value of attribute with given <code>attributeName</code> from
     * <code>Element</code> with given <code>tagName</code>, <code>index</code> 
     * and name space occur in given <code>xmlDocument</code> and 
     * <code>null</code> if no value was found
     */
    public static String getAttributeValueNS(Document xmlDocument, String tagName, int index, String attributeName, String tagNameSpace,
        String attributeNameSpace){
      if(xmlDocument == null || tagName == null || attributeName == null) {
          return null;
      }

      Node node = getElementByTagNameNS(xmlDocument, tagName, index, tagNameSpace);
      if (node == null) {
          return null;
      }

      // As in the non-namespace variant, a missing attribute on a found element gives an empty
      // string.
      return ((Element) node).getAttributeNS(attributeNameSpace, attributeName);
    }

    /**
     * Returns an <code>Element</code> matching the specified <code>Element</code>
     * and tag name. If the provided <code>documentRoot</code> <code>Element</code>
     * have the same tag name as the required <code>tagName</code> 
     * (if the <code>tagName</code> exists as <code>documentRoot</code> tag name) 
     * this will return the provided <code>Element</code>. In case there are 
     * multiple elements in the document having same tag name,<br>
     * the given tag index will be used to decide which match to be used by this 
     * utility. <br>If the tag index is greater than the number of matching tags, 
     * <code>null</code> will be returned.
     * @param documentRoot the <code>Element</code> root to search the 
     * <code>Element</code> with requested tag name in
     * @param tagName the tag name to search the attribute in
     * @param index the index of the tag to be used, in case there are multiple 
     * elements with the same tag in the document 
     * @return <code>Element</code> with given <code>tagName</code> name and 
     * <code>index</code> occur in <code>Element</code> <code>documentRoot</code> and 
     * <code>null</code> if no <code>Element</code> was found
     */
    public static Element getElementByTagName(Element documentRoot, String tagName, int index){
      if(documentRoot == null || tagName == null || index < 0) {
          return null;
      }
     
      // When the root itself carries the name, it is returned whatever the index is.
      if (documentRoot.getTagName().equals(tagName)) { 
        return documentRoot;
      }
     
      // the document root element has is not necessary the element in search
      NodeList nl = documentRoot.getElementsByTagName(tagName);
      // Negative indexes were rejected above. An index equal to the length passes this check, but
      // item() then returns null, so the result is still null.
      if (nl.getLength() < index) {
          return null;
      }

      return (Element) nl.item(index);
    }
    
    /**
     * Returns an <code>Element</code> matching the specified tag name. If the 
     * provided <code>documentRoot</code> <code>Element</code> have the same tag 
     * name as the required <code>tagName</code> 
     * (if the <code>tagName</code> exists as <code>documentRoot</code> tag name) 
     * this will return the provided <code>Element</code>. In case there are 
     * multiple elements in the document having same tag name,<br>, that have also the same namespace URI
     * the given tag index will be used to decide which match to be used by this 
     * utility. <br>If the tag index is greater than the number of matching tags, 
     * <code>null</code> will be returned.
     * @param documentRoot the <code>Element</code> root to search the 
     * <code>Element</code> with requested tag name in
     * @param tagName the tag name to search the attribute in
     * @param index the index of the tag to be used, in case there are multiple 
     * elements with the same tag in the document 
     * @param nameSpace the namespace URI to search the attribute in
     * @return <code>Element</code> with given <code>tagName</code> name and 
     * <code>index</code> occur in <code>Element</code> <code>documentRoot</code> and 
     * <code>null</code> if no <code>Element</code> was found
     */
    public static Element getElementByTagNameNS(Element documentRoot, String tagName, int index, String nameSpace){
    	  if(documentRoot == null || tagName == null || index < 0) {
    	      return null;
    	  }
    	 
    	  // The root shortcut compares the qualified tag name, while the descendant search below
    	  // matches on local name. A prefixed root such as "p:x" is therefore not matched by this
    	  // shortcut for tagName "x".
    	  if (documentRoot.getTagName().equals(tagName) && areNameSpaceURIsMatching(nameSpace, (documentRoot).getNamespaceURI())) { 
        return documentRoot;
    	  }
    	 
    	  // the document root element is not necessary the element in search
    	  NodeList nl = documentRoot.getElementsByTagNameNS(nameSpace, tagName);
    	  // An index equal to the length passes here, but item() returns null for it, so null is
    	  // still returned.
    	  if (nl == null || nl.getLength() < index) {
    	      return null;
    	  }

    	  return (Element) nl.item(index);
  	}
    
    /**
     * Returns an <code>Element</code> matching the specified tag name. 
     * In case there are multiple elements in the document having same tag name,<br>
     * the given tag index will be used to decide which match to be used by this 
     * utility. <br>If the tag index is greater than the number of matching tags, 
     * <code>null</code> will be returned.
     * @param xmlDocument the <code>Document</code> to search in
     * @param tagName the tag name to search the element in
     * @param index the index of the tag to be used, in case there are multiple 
     * elements with the same tag in the document 
     * @return <code>Element</code> with given <code>tagName</code> name and 
     * <code>index</code> occur in given <code>xmlDocument</code>
     * and <code>null</code> if no <code>Element</code> was found
     */
    public static Element getElementByTagName(Document xmlDocument, String tagName, int index){
      // No null check is made on the document here. A null document throws NullPointerException,
      // unlike the namespace variant below.
      Element documentRoot = xmlDocument.getDocumentElement();
      
      return getElementByTagName(documentRoot, tagName, index);
    }
    
    
    /**
     * Returns an <code>Element</code> matching the specified tag name and 
     * namespace URI. 
     * In case there are multiple elements in the document having same tag name,<br>
     * the given tag index will be used to decide which match to be used by this 
     * utility. <br>If the tag index is greater than the number of matching tags, 
     * <code>null</code> will be returned.
     * @param xmlDocument the <code>Document</code> to search in
     * @param tagName the tag name to search the element in
     * @param index the index of the tag to be used, in case there are multiple 
     * elements with the same tag and namespace in the document 
     * @return <code>Element</code> with given <code>tagName</code> name and 
     * <code>index</code> and namespace URI occur in given <code>xmlDocument</code>
     * and <code>null</code> if no <code>Element</code> was found
     */
    public static Element getElementByTagNameNS(Document xmlDocument, String tagName, int index, String nameSpace){
    	  if(xmlDocument == null) {
  	      return null;
  	  }
    	 
    	  Element documentRoot = xmlDocument.getDocumentElement();
    	  
    	  if (documentRoot == null) {
    	      return null;
    	  }
    	  
    	  return getElementByTagNameNS(documentRoot, tagName, index, nameSpace);
    	}
    

    /**
     * Returns tag value for the element matching the specified tag name.
     * In case there are multiple elements in the document having same tag name,
     * the given tag index will be used to decide which match to be used by this 
     * utility. If the tag index is greater than the number of matching tags, 
     * <code>null</code> will be returned.
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag name to search the content for
     * @param index the index of the tag to be used, in case there are multiple 
     * elements with the same tag in the document 
     * @return text content (tag value) of the <code>Element</code> with the
     * given <code>tagName</code> name and <code>index</code> from given 
     * <code>xmlDocument</code> or <code>null</code> if there is no element that
     * match the specified filter (tag name and index)
     */
    public static String getTagValue(Document xmlDocument, String tagName, int index) {
      Node node = getElementByTagName(xmlDocument, tagName, index);
      // Only direct text children are concatenated. CDATA sections and text inside nested elements
      // are left out, so an element whose children are all elements gives "".
      if ((node != null) && (node.hasChildNodes())){


        Node child = node.getFirstChild();

        StringBuilder sb=new StringBuilder();
        // NOTE: the assumption is made that a tag will contain a single node of type TEXT_NODE
        while(child != null) {
          if(child.getNodeType() == Node.TEXT_NODE) {
            sb.append(child.getNodeValue());
          }

          child = child.getNextSibling();
        }
        
        return sb.toString(); 
      }
      
      return null;
    }

    /**
     * Returns tag value for the element matching the specified tag name and 
     * namespace.
     * In case there are multiple elements in the document having same tag name,
     * the given tag index will be used to decide which match to be used by this 
     * utility. If the tag index is greater than the number of matching tags, 
     * <code>null</code> will be returned.
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag name to search the content for
     * @param index the index of the tag to be used, in case there are multiple 
     * elements with the same tag in the document 
     * @param nameSpace name space of the tag to be used
     * @return text content (tag value) of the <code>Element</code> with the
     * given <code>tagName</code> name, <code>index</code> and name space from 
     * given <code>xmlDocument</code> or <code>null</code> if there is no 
     * element that match the specified filter (tag name and index)
     */
    public static String getTagValueNS(Document xmlDocument, String tagName, int index, String nameSpace) {
      Node node = getElementByTagNameNS(xmlDocument, tagName, index, nameSpace);
      if ((node != null) && (node.hasChildNodes())){


        Node child = node.getFirstChild();

        StringBuilder sb=new StringBuilder();
        // NOTE: the assumption is made that a tag will contain a single node of type TEXT_NODE
        while(child != null) {
          if(child.getNodeType() == Node.TEXT_NODE) {
            sb.append(child.getNodeValue());
          }

          child = child.getNextSibling();
        }
        
        return sb.toString(); 
      }
      
      return null;
    }
    
    /**
     * Returns tag value for the element matching the specified tag name.
     * In case there are multiple elements in the document having same tag name,
     * the given tag first will be used to decide which match to be used by this 
     * utility. If the there are no matching tags default value is returned
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag name to search the content for
     * @param defaultValue default value of the tag 
     * @return text content (tag value) of the <code>Element</code> with the
     * given <code>tagName</code> name from given <code>xmlDocument</code> or 
     * <code>defaultValue</code> if there is no element that match the specified 
     * tag name
     */
    public static String getTagValue(Document xmlDocument, String tagName, String defaultValue) {
      // The default is used only when no element matches or the element has no children. An
      // element whose children are all non-text still yields "" rather than the default.
      String value = getTagValue(xmlDocument, tagName, true);
      if(value == null) {
        value = defaultValue;
      }

      return value;
    }
    
    /**
     * Returns tag value for the element matching the specified tag name and
     * namespace.
     * In case there are multiple elements in the document having same tag name,
     * the given tag first will be used to decide which match to be used by this 
     * utility. If the there are no matching tags default value is returned
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag name to search the content for
     * @param defaultValue default value of the tag 
     * @param nameSpace name space for tag to be used 
     * @return text content (tag value) of the <code>Element</code> with the
     * given <code>tagName</code> name and <code>nameSpace</code> from given 
     * <code>xmlDocument</code> or <code>defaultValue</code> if there is no 
     * element that match the specified tag name
     */
    public static String getTagValueNS(Document xmlDocument, String tagName, String defaultValue, String nameSpace) {
      String value = getTagValueNS(xmlDocument, tagName, true, nameSpace);
      if (value == null) {
        value = defaultValue;
      }

      return value;
    }

    /**
     * Returns tag value for the element matching the specified tag name.
     * In case there are multiple elements in the document having same tag name,
     * the given tag first will be used to decide which match to be used by this 
     * utility. 
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag name to search the content for 
     * @return text content (tag value) of the <code>Element</code> with the
     * given <code>tagName</code> name from given <code>xmlDocument</code>
     */
    public static String getTagValue(Document xmlDocument, String tagName) {
      return getTagValue(xmlDocument, tagName, true);
    }

    /**
     * Returns tag value for the element matching the specified tag name and namespace.
     * In case there are multiple elements in the document having same tag name,
     * the given tag first will be used to decide which match to be used by this 
     * utility. 
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag name to search the content for 
     * @param nameSpace name space of the tag to be used 
     * @return text content (tag value) of the <code>Element</code> with the
     * given <code>tagName</code> name from given <code>xmlDocument</code>
     */
    public static String getTagValueNS(Document xmlDocument, String tagName, String nameSpace) {
      return getTagValueNS(xmlDocument, tagName, true, nameSpace);
    }

    /**
     * Returns tag value for the element matching the specified tag name.
     * In case there are multiple elements in the document having same tag name,
     * the given tag first will be used to decide which match to be used by this 
     * utility. 
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag name to search the content for 
     * @param normalize a <code>boolean</code> value which indicate if the 
     * document need to be normalized before reading 
     * @return text content (tag value) of the <code>Element</code> with the
     * given <code>tagName</code> name from given <code>xmlDocument</code> or 
     * <code>null</code> if no such <code>Element</code> is 
     */
    public static String getTagValue(Document xmlDocument, String tagName, boolean normalize) {
      if ((xmlDocument == null) || (tagName == null)){
          return null;
      }

      Element root = xmlDocument.getDocumentElement();
      if(root == null) {
        return null;
      }
      
      // check to see if the actual document is the searched element
      Element element = null;
      // The first match is the root itself when it has this name. Otherwise it is the first
      // descendant in document order.
      if(tagName.equals(root.getTagName())) {
        element = root;
      } else {
        // search the element for the specified tag into the root
         NodeList nl = root.getElementsByTagName(tagName);
         if(nl.getLength() == 0) {
           return null;
         }

         element = (Element) nl.item(0);
      }
      
      if(!element.hasChildNodes()) {
        return null;
      }

      if(normalize) {
        // normalize() merges adjacent text nodes in place, so reading with normalize=true changes
        // the document.
        element.normalize();
      }

      Node child = element.getFirstChild();
      StringBuilder sb = new StringBuilder();
      // NOTE: the assumption is made that a tag will contain a single node of type TEXT_NODE
      while(child != null) {
        if(child.getNodeType() == Node.TEXT_NODE) {
          sb.append(child.getNodeValue());
        }

        child = child.getNextSibling();
      }

      return sb.toString();  
      
    }
    
    /**
     * Returns tag value for the element matching the specified tag name and 
     * namespace.
     * In case there are multiple elements in the document having same tag name,
     * the given tag first will be used to decide which match to be used by this 
     * utility. 
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag name to search the content for 
     * @param normalize a <code>boolean</code> value which indicate if the 
     * document need to be normalized before reading 
     * @param nameSpace name space of the tag to be used 
     * @return text content (tag value) of the <code>Element</code> with the
     * given <code>tagName</code> name from given <code>xmlDocument</code> or 
     * <code>null</code> if no such <code>Element</code> is 
     */
    public static String getTagValueNS(Document xmlDocument, String tagName, boolean normalize, String nameSpace) {
      if ((xmlDocument == null) || (tagName == null)){
          return null;
      }

      Element root = xmlDocument.getDocumentElement();
      if(root == null) {
        return null;
      }
      
      // check to see if the actual document is the searched element
      Element element = null;
      // getLocalName() is null for elements created without namespace support, so such a root
      // never matches here and only the descendant search applies.
      if(tagName.equals(root.getLocalName()) && areNameSpaceURIsMatching(nameSpace, root.getNamespaceURI())) {
        element = root;
      } else {
        // search the element for the specified tag into the root
         NodeList nl = root.getElementsByTagNameNS(nameSpace, tagName);
         if(nl.getLength() == 0) {
           return null;
         }

         element = (Element) nl.item(0);
      }
      
      if(!element.hasChildNodes()) {
        return null;
      }

      if(normalize) {
        element.normalize();
      }

      Node child = element.getFirstChild();
      StringBuilder sb=new StringBuilder();
      // NOTE: the assumption is made that a tag will contain a single node of type TEXT_NODE
      while(child != null) {
        if(child.getNodeType() == Node.TEXT_NODE) {
          sb.append(child.getNodeValue());
        }

        child = child.getNextSibling();
      }

      return sb.toString();  
      
    }

    /**
     * Set tag value for the specified element in the specified XML document.
     * @param xmlDocument document to search the element in 
     * @param tagName string name to search the element in 
     * @param index the index of the tag to be used, in case there are multiple 
     * elements with the same tag in the document 
     * @param value new value of the tag to be set in
     * @return new value of the tag or <code>null</code> if no such
     * <code>Element</code> is found
     */
    public static String setTagValue(Document xmlDocument, String tagName, int index, String value) {
      if ((xmlDocument == null) || (tagName == null)){
          return null;
      }

      Element element = null;
      // The document lock covers only the lookup. The edit below holds the element's own lock
      // instead.
      synchronized(xmlDocument) {
        Element root = xmlDocument.getDocumentElement();
        NodeList nl = root.getElementsByTagName(tagName);
        // A negative index passes this check, but item() returns null for it, so the method ends
        // by returning null. The document must have a root element, or getDocumentElement() gives
        // null and the search throws.
        if(nl.getLength() <= index) {
          return null;
        }

        element = (Element) nl.item(index);
      }

      if(element != null) {
        synchronized(element) {
          // After normalize(), a leading run of text is a single node, so replacing the first
          // child replaces the whole leading text.
          element.normalize();

          Node node = element.getFirstChild();
          // A null value removes only the first child, whatever its type, and null is then
          // returned, the same as for "not found".
          if(value == null) {
            if(node != null) {
              element.removeChild(node);
            }
          } else {
            if(node == null) {
              node = xmlDocument.createTextNode(value);
              element.appendChild(node);
            } else {
              // If the first child is an element, DOM ignores setNodeValue on it. The element
              // stays as it was, yet the value is still returned.
              node.setNodeValue(value);
            }
          } 
        }
        
        return value;
      }

      return null;
    }

    /**
     * Set tag value for the specified element in the specified XML document, 
     * where the queried element have specific name space
     * @param xmlDocument document to search the element in 
     * @param tagName string name to search the element in 
     * @param index the index of the tag to be used, in case there are multiple 
     * elements with the same tag in the document 
     * @param nameSpace name space of the tag
     * @param value new value of the tag to be set in
     * @return new value of the tag or <code>null</code> if no such
     * <code>Element</code> is found
     */
    public static String setTagValueNS(Document xmlDocument, String tagName, int index, String value, String nameSpace) {
      if ((xmlDocument == null) || (tagName == null)){
          return null;
      }

      Element element = null;
      synchronized(xmlDocument) {
        Element root = xmlDocument.getDocumentElement();
        if(root == null) {
          return null;
        }

        NodeList nl = root.getElementsByTagNameNS(nameSpace, tagName);
        if(nl == null || nl.getLength() <= index) {
          return null;
        }

        element = (Element) nl.item(index);
      }

      if(element != null) {
        synchronized(element) {
          element.normalize();

          Node node = element.getFirstChild();
          if(value == null) {
            if(node != null) {
              element.removeChild(node);
            }
          } else {
            if(node == null) {
              node = xmlDocument.createTextNode(value);
              element.appendChild(node);
            } else {
              node.setNodeValue(value);
            }
          } 
        }
        
        return value;
      }

      return null;
    }

    /**
     * Set tag value for the first element with the specified name in the 
     * specified XML document.
     * @param xmlDocument document to search the element in 
     * @param tagName string name to search the element in 
     * @param value new value of the tag to be set in
     * @return new value of the tag or <code>null</code> if no such
     * <code>Element</code> is found
     */
    public static String setTagValue(Document xmlDocument, String tagName, String value) {
        return setTagValue(xmlDocument, tagName, 0, value);
    }

    /**
     * Set tag value for the first element with the specified name and namespace in the 
     * specified XML document.
     * @param xmlDocument document to search the element in 
     * @param tagName string name to search the element in
     * @param nameSpace name space of the tag 
     * @param value new value of the tag to be set in
     * @return new value of the tag or <code>null</code> if no such
     * <code>Element</code> is found
     */
    public static String setTagValueNS(Document xmlDocument, String tagName, String value, String nameSpace) {
        return setTagValueNS(xmlDocument, tagName, 0, value, nameSpace);
    }


    /**
     * Set tag value for the specified element in the specified XML document. 
     * The specified element is with a straight path defined in <code>tagName</code>
     * into the specifed document
     * @param xmlDocument document to search the element in 
     * @param tagName string name to search the element in 
     * @param value new value of the tag to be set in
     * @return new value of the tag or <code>null</code> if no such
     * <code>Element</code> is found
     */
    public static String setSpecificTagValue(Document xmlDocument, String tagName, String value) {

      // The document must not be null. The path is resolved from the root's children, first
      // through the token path walker and then through XPath.
      Element element = goToSection(tagName, xmlDocument.getDocumentElement());
      if(element == null) {
        return null;
      }

      synchronized (element) {
        element.normalize();

        Node node = element.getFirstChild();
        // A null value leaves the element untouched and returns null, so that result cannot be
        // told apart from a missing element.
        if(value != null) {

          if(node == null) {
            node=xmlDocument.createTextNode(value);
            element.appendChild(node);
          }

          // When a text node has just been created, it already holds the value. Setting it again
          // has no further effect.
          node.setNodeValue(value);
        }
      }

      return value;
    }
    
    /**
     * Set tag value for the specified element in the specified XML document. 
     * The specified element is with a straight path defined in <code>tagName</code>
     * into the specifed document
     * @param xmlDocument document to search the element in 
     * @param tagName string name to search the element in 
     * @param value new value of the tag to be set in
     * @param nameSpacesMap a Map with values pairs nameSpacePrefix, the key value, cannot be <code>null</code>
     * @return new value of the tag or <code>null</code> if no such
     * <code>Element</code> is found
     */
    public static String setSpecificTagValueNS(Document xmlDocument, String tagName, String value, Hashtable<String, String> nameSpacesMap) {

        // nameSpacesMap is passed straight to the XPath compiler. A null or empty map means the
        // expression gets no prefix bindings.
        Element element = goToSectionNS(tagName, xmlDocument.getDocumentElement(), nameSpacesMap);
        if(element == null) {
          return null;
        }

        synchronized (element) {
          element.normalize();

          Node node = element.getFirstChild();
          if(value != null) {

            if(node == null) {
              node=xmlDocument.createTextNode(value);
              element.appendChild(node);
            }

            node.setNodeValue(value);
          }
        }

        return value;
      }

    /**
     * Returns the value element matching the specified tag path. The tag path is 
     * a path that this method expect to be a single branch, not multiple 
     * branches.
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag path defined by a string name 
     * @return text content (tag value) of the <code>Element</code> which path 
     * match the specified tag path dtring name or <code>null</code> if there is
     * no such <code>Element</code> in the specified <code>xmlDocument</code>
     */
    public static String getSpecificTagValue(Document xmlDocument, String tagName) {
      return getSpecificTagValue(xmlDocument, tagName, true);
    }
    
    /**
     * Returns the value element matching the specified tag path. The tag path is 
     * a path that this method expect to be a single branch, not multiple 
     * branches.
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag path defined by a string name 
     * @param nameSpacesMap a Map with values pairs nameSpacePrefix, the key value, cannot be <code>null</code>
     * @return text content (tag value) of the <code>Element</code> which path 
     * match the specified tag path string name or <code>null</code> if there is
     * no such <code>Element</code> in the specified <code>xmlDocument</code>
     */
    public static String getSpecificTagValueNS(Document xmlDocument, String tagName, Hashtable<String, String> nameSpacesMap) {
      return getSpecificTagValueNS(xmlDocument, tagName, true, nameSpacesMap);
    }

    /**
     * Returns the value element matching the specified tag path. The tag path is 
     * a path that this method expect to be a single branch, not multiple 
     * branches.
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag path defined by a string name 
     * @param normalize a <code>boolean</code> value which decide if the document
     * need to be normalized before this to be consumed  
     * @return text content (tag value) of the <code>Element</code> which path 
     * match the specified tag path string name or <code>null</code> if there is
     * no such <code>Element</code> in the specified <code>xmlDocument</code>
     */
    public static String getSpecificTagValue(Document xmlDocument, String tagName, boolean normalize) {
      Element element = goToSection(tagName, xmlDocument.getDocumentElement());

      // An element that exists but has no children gives null here, not "".
      if (element == null || !element.hasChildNodes()) {
        return null; 
      }

      if(normalize) {
        element.normalize();
      }      

      StringBuilder sb=new StringBuilder();
      // NOTE: the assumption is made that a tag will contain a single node of type TEXT_NODE
      Node node=element.getFirstChild();
      while (node != null) {
        if(node.getNodeType() == Node.TEXT_NODE) {
          sb.append(node.getNodeValue());
        }

        node = node.getNextSibling();
      }

      return sb.toString();  
    }
    
    /**
     * Returns the value element matching the specified tag path that have also 
     * to match the specified name spaces URIs. The tag path is a path that this 
     * method expect to be a single branch, not a multiple branches.
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag path defined by a string name 
     * @param normalize a <code>boolean</code> value which decide if the document
     * need to be normalized before this to be consumed  
     * @param nameSpacesMap a Map with values pairs nameSpacePrefix, the key value, cannot be <code>null</code>
     * @return text content (tag value) of the <code>Element</code> which path 
     * match the specified tag path string name or <code>null</code> if there is
     * no such <code>Element</code> in the specified <code>xmlDocument</code>
     */
    public static String getSpecificTagValueNS(Document xmlDocument, String tagName, boolean normalize, Hashtable<String, String> nameSpacesMap) {
        Element element = goToSectionNS(tagName, xmlDocument.getDocumentElement(), nameSpacesMap);

        if (element == null || !element.hasChildNodes()) {
          return null; 
        }

        if(normalize) {
          element.normalize();
        }      

        // Same text-only concatenation as in the non-namespace variant. CDATA children are
        // skipped.
        StringBuffer sb = new StringBuffer();
        // NOTE: the assumption is made that a tag will contain a single node of type TEXT_NODE
        Node node = element.getFirstChild();
        while (node != null) {
          if(node.getNodeType() == Node.TEXT_NODE) {
            sb.append(node.getNodeValue());
          }

          node = node.getNextSibling();
        }

        return sb.toString();  
      }

    /**
     * Returns all the values of the element matching the specified tag path.
     * The tag path is defined in this sense that this method expect the tag path
     * to be more than one single straight branch, but multiple branches. In this
     * meaning from the start point on this method browse each branch in deep 
     * until can resolve the defined tag path with the requested wanted element
     * namespace.
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag path defined by a string name 
     * @return the text content (tag values) of the <code>Element</code> which 
     * path match the specified tag path string name returned below an Array of 
     * <code>String</code> (each value correspond to a single matched 
     * <code>Element</code>) or <code>null</code> if there is no such 
     * <code>Element</code> in the specified <code>xmlDocument</code>
     */
    public static String[] getSpecificTagValues(Document xmlDocument, String tagName) {
      Vector<String> values=new Vector<String>();

      getSpecificTagValuesRec(tagName, xmlDocument.getDocumentElement(), values);

      // An empty match list is reported as null, never as an empty array.
      if(values.size() == 0) {
        return null;
      }

      return values.toArray(new String[0]);

    }

    /**
     * Returns all the values of the element matching the specified tag path,
     * having also the same specified name spaces URIs.
     * The tag path is defined in this sense that this method expect the tag path
     * to be more than one single straight branch, but multiple branches. In this
     * meaning from the start point on this method browse each branch in deep 
     * until can resolve the defined tag path with the requested wanted element
     * namespace.
     * @param xmlDocument the <code>Document</code> to search the content in
     * @param tagName the tag path defined by a string name
     * @param nameSpacesMap a Map with values pairs nameSpacePrefix, the key value, cannot be <code>null</code> 
     * @return the text content (tag values) of the <code>Element</code> which 
     * path match the specified tag path string name, having the specified name 
     * spaces URIs and returned below an array of <code>String</code>, (each 
     * value correspond to a single matched <code>Element</code>)or 
     * <code>null</code> if there is no such <code>Element</code> in the 
     * specified <code>xmlDocument</code>
     */
    public static String[] getSpecificTagValuesNS(Document xmlDocument, String tagName, Hashtable<String, String> nameSpacesMap) {
      Vector<String> values=new Vector<String>();
      getSpecificTagValuesRecNS(tagName, xmlDocument.getDocumentElement(), values, nameSpacesMap);
      if(values.size() == 0) {
        return null;
      }
      // Returns null rather than an empty array when nothing matched.
      return values.toArray(new String[values.size()]);
    }


    /**
     * Returns the <code>Element</code> matching the specified tag path. The tag
     * path is a path that this method expect to be a single branch, not a multiple
     * branches.
     * @param section the tag path defined by a string name
     * @param current an <code>Element</code> which start the search on given
     * path, on its children 
     * @return text <code>Element</code> which path  match the specified tag 
     * path string name or <code>null</code> if there is no such 
     * <code>Element</code> in the specified <code>xmlDocument</code>
     */
    public static Element goToSection(String section, Element current){
      if(current == null) {
          return null;
      }
      
      Element result = null;
      Vector<ICEPathToken> tokens=new Vector<ICEPathToken>();
      try {
          // The validator fills the token list as a side effect. Any exception thrown while
          // walking the tokens is swallowed and treated as no match.
          if(ICEPathStringValidator.isValid(section, tokens)) {
            result = goToSection(ICEPathUtil.getAllEsentialTokens(tokens), current);
            
          }
      }
      catch (Exception e) {}
      // XPath is tried both when the path is not valid for the token walker and when it is valid
      // but found nothing. A path can therefore match through either route.
      if(result == null) {
        result = goToSectionNS(section, current, null);
      }
      return result;
    }

    /**
     * Resolves one step per call and recurses on the remaining tokens. An empty token list means
     * the current element is itself the target.
     */
    private static Element goToSection(Vector<ICEPathToken> section, Element current) throws Exception{
      if(section == null || current == null ) {
          return null;
      }
      
      if(section.size() == 0) {
        return current;
      }

      // initialize the index of section
      int index=0;
      int separator = -1;

      try {
        // A failure to find the separator is treated as no match, not as an error.
        separator = ICEPathUtil.getFirstSeparatorIndex(section);
      }
      catch (Exception e) {
        return null;
      }

      Node next = null;

      Vector<ICEPathToken> currentSection = new Vector<ICEPathToken>();
      Vector<ICEPathToken> theRestOfSection = new Vector<ICEPathToken>();
      int i = 0;
      // Tokens before the separator describe the current step: the element name first, then
      // optional attribute name/value pairs and an index. Tokens after the separator form the rest
      // of the path.
      for(i = 0; i < separator; i++){
    	  currentSection.add(section.get(i));
      }
      for(i = separator + 1; i < section.size(); i++){
    	  theRestOfSection.add(section.get(i));
      }

      
      // to contain attributes names for the currentSection item
      Vector<String> attributesName=null;

      // to contain attributes values for the current item
      Vector<String> attributesValue=null;

      // return null if there is no section
      if(currentSection.size() == 0) {
          // A step with no tokens before its separator cannot match anything.
          return null;
      }

      String fieldName = null; 
      attributesName = new Vector<String>();
      attributesValue = new Vector<String>();
      
      ICEPathToken token = null;
      int type = -1;
      for (i = 0; i < currentSection.size(); i++) {
    	  
    	  // get currentSection
    	  token = currentSection.get(i);
    	  type = token.getType();
    	  if(i == 0){
    		  // The first token of a step is always taken as the element name, whatever its type.
    		  fieldName = currentSection.get(i).getValue();
    	  }
    	  else{
    		  // attribute name token, followed by its value token
    		  if(type == ICEPathToken.TOKEN_ATTRIBUTE_NAME){
    			  attributesName.add(token.getValue());
    			  // The attribute name token must be followed by its value token. A missing value
    			  // token makes Vector.get throw, and the public caller swallows that.
    			  i++;
    			  token = currentSection.get(i);
    			  attributesValue.add(token.getValue());
    		  }
    		  // index token
    		  if(type == ICEPathToken.TOKEN_INDEX){    			  
    			  // The index is zero-based and counts only same-named siblings that also satisfy
    			  // the attribute filters. A non-numeric value throws NumberFormatException to the
    			  // caller.
    			  index = Integer.parseInt(token.getValue());    			  
    		  }
    	  } 
      }

      // if there is no attributes
      boolean hasAttributes = (attributesName.size() != 0);
      boolean isTheLastFieldSection = theRestOfSection.size() == 0;

      next=current.getFirstChild();
      if (isTheLastFieldSection && !hasAttributes) {
        while(next != null) {
          // efficiency in the case when there is plenty of xml content but we are very interested only in few nodes
          if(next.getNodeType() != Node.ELEMENT_NODE) {
            next = next.getNextSibling();
            continue;
          }

          if(next.getNodeName().equals(fieldName)) {

            // With index 0 the first same-named element child is returned. With index 2 the third
            // one is returned.
            if(index == 0) {
              return((Element)next);
            }
            // keep searching
            index--;
          }

          next = next.getNextSibling();
        }

        return null;

      } else if(!isTheLastFieldSection && !hasAttributes) {
        while(next != null) {

          if(next.getNodeType() != Node.ELEMENT_NODE) {
            next = next.getNextSibling();            
            continue;            
          }

          if(next.getNodeName().equals(fieldName)) {
            // If descending into the chosen sibling finds nothing, the loop goes on. Since index
            // is then 0, each later same-named sibling is tried in turn.
            if(index == 0) {

              Element element = goToSection(theRestOfSection, (Element) next);
              if(element != null) {
                return element;
              }
            }
            else {
              index--;
            }
          }

          next = next.getNextSibling();
        }

        return null;

      } else {
        Element iterator = null;

        // The lock covers only the search for the first same-named child. The sibling walk below
        // runs without it.
        synchronized(current) {
          while(next != null) {

            // efficiency in the case when there is plenty of xml content but we are very interested only in few nodes
            if(next.getNodeType() != Node.ELEMENT_NODE) {
              next = next.getNextSibling();
              continue;
            }

            if(next.getNodeName().equals(fieldName)) {
              iterator =(Element)next;
              break;
            }

            next = next.getNextSibling();
          }
        }


        if (isTheLastFieldSection) {
          while(iterator != null) {
            // All listed attributes must match exactly. The index counts only the siblings that
            // pass this filter.
            if(hasAttributes(iterator, attributesName, attributesValue)) {
              if(index == 0) {
                return iterator;
              }

              index--;
            }
            // The sibling walk compares qualified names, so prefixed and unprefixed forms of a
            // name are treated as different.
            iterator = getNextSiblingElement(iterator, fieldName);
          }

          return null;
        } else {
          while(iterator != null) {
            if(hasAttributes(iterator, attributesName, attributesValue)) {
              if(index == 0) {
                Element element = goToSection(theRestOfSection, iterator);
                if(element != null) {
                  return element;
                }
              }
              else {
                // keep searching
                index--;
              }

            }

            iterator = getNextSiblingElement(iterator, fieldName);
          }

          return null;
        }
      }
    }
    
    
    /**
     * Returns an <code>Element</code> matching the specified tag path that 
     * have also the same specified name spaces URIs. The tag path is a path 
     * that this method expect to be a single branch, not a multiple branches.
     * @param section the tag path defined by a string name
     * @param current an <code>Element</code> which start the search on given
     * path, on its children 
     * @param nameSpacesMap a Map with values pairs nameSpacePrefix, the key value,
     * can be <code>null</code>
     * @return text <code>Element</code> which path  match the specified tag 
     * path string name or <code>null</code> if there is no such 
     * <code>Element</code> in the specified <code>xmlDocument</code>
     */
    public static Element goToSectionNS(String section, Element current, Hashtable<String, String> nameSpacesMap) {
      if(section == null || current == null ) {
          return null;
      }
      
      // A new XPath factory is created for every call. A path that fails to compile gives null,
      // the same as no match.
      XPathExpression expr = compileXPath(section, nameSpacesMap);
      
      if (expr == null) {
        return null;
      }
      
      try {
        // If the expression selects something other than an element, such as an attribute or text,
        // null is returned.
        Object result = expr.evaluate(current, XPathConstants.NODE);
        return (result instanceof Element) ? (Element) result : null;
      } 
      catch (XPathExpressionException e) {
        return null;
      }
    }
    
    /**
     * Returns an <code>Element[]</code> with all <code>Element</code> matching 
     * the specified tag path. The tag path is defined in this sense that this 
     * method expect the tag path to be more than one single straight branch, 
     * but multiple branches. In this meaning from the start point on this method
     * browse each branch in deep until can resolve the defined tag path with the 
     * requested wanted <code>Element</code>s child element.
     * @param section the tag path defined by a string name
     * @param current an <code>Element</code> which start the search on given
     * path, on its children 
     * @return an array with each <code>Element</code> which path  match the specified tag 
     * path string name or <code>null</code> if there is none such 
     * <code>Element</code> in the specified <code>current</code> <code>Element</code> 
     * @throws Exception
     */
    public static Element[] getXPathNodes(String section, Element current) throws Exception {
      if(current == null){
          return null;
      }
      
      Element[] results = null;
      Vector<ICEPathToken> tokens = new Vector<ICEPathToken>();
      Vector<Element> nodes = new Vector<Element>();
      // Unlike goToSection, exceptions from validation or the token walk propagate to the caller
      // here.
      if(ICEPathStringValidator.isValid(section, tokens)) {
        getXPathNodes(ICEPathUtil.getAllEsentialTokens(tokens), current, nodes);
        if(nodes.size() > 0){
        	results = new Element[nodes.size()];
        	nodes.copyInto(results);
        }
      }
      // The XPath route runs whenever the token route found nothing, including when the path was
      // valid for it.
      if(results == null){
    	  results = getXPathNodesNS(section, current, null);
      }
      
      return results;
    }
    
    /**
     * Returns an <code>Element[]</code> with all <code>Element</code> matching 
     * the specified tag path that have also the same specified name spaces 
     * URIs. The tag path is defined in this sense that this method expect the
     * tag path to be more than one single straight branch, but multiple 
     * branches. In this meaning from the start point on this method browse each 
     * branch in deep until can resolve the defined tag path with the requested 
     * wanted <code>Element</code> namespace.
     * @param section the tag path defined by a string name
     * @param current an <code>Element</code> which start the search on given
     * path, on its children 
     * @param nameSpacesMap a Map with values pairs nameSpacePrefix, the key value,
     * can be <code>null</code>
     * @return an array with each <code>Element</code> which path match the 
     * specified tag path string name and is having the same namespaces URIs 
     * as requested, or <code>null</code> if there is none such 
     * <code>Element</code> in the specified <code>current</code> <code>Element</code>
     * @throws Exception
     */
    public static Element[] getXPathNodesNS(String section, Element current, Hashtable<String, String> nameSpacesMap) throws Exception {
    	  if(current == null || section == null){
    	      return null;
    	  }

    	  XPathExpression expr = compileXPath(section, nameSpacesMap);
    	  
    	  if (expr == null) {
    	    return null;
    	  }
    	  
    	  // An expression that evaluates to a non-node type throws XPathExpressionException to the
    	  // caller.
    	  NodeList list = (NodeList)expr.evaluate(current, XPathConstants.NODESET);
    	  Element[] elements = null;
    	  if(list != null){
    		  int n = list.getLength();
    		  elements = new Element[list.getLength()];
	    	  for(int i = 0; i < n; i++){
	    		  // Every selected node must be an element, or the cast throws ClassCastException.
	    		  elements[i] = (Element)list.item(i);
	    	  }
	      }
	      else{
	    	  elements = new Element[0];
	      }
    	  return elements;
    	}
    
     
    
    /**
     * Collects every element reached by the path into nodes. Without an index token, all
     * same-named matches at each step are followed. With an index token, only the selected one is
     * followed.
     */
    private static void getXPathNodes(Vector<ICEPathToken> section, Element current, Vector<Element> nodes) throws Exception{
      if(section == null || current == null || nodes == null  ) {
          return;
      }
      
      if(section.size() == 0) {
    	nodes.add(current);
        return;
      }

      // initialize the index of section
      int index=0;
      int separator = -1;

      try {
        separator = ICEPathUtil.getFirstSeparatorIndex(section);
      }
      catch (Exception e) {
        return;
      }

      Node next = null;

      Vector<ICEPathToken> currentSection = new Vector<ICEPathToken>();
      Vector<ICEPathToken> theRestOfSection = new Vector<ICEPathToken>();
      int i = 0;
      for(i = 0; i < separator; i++){
    	  currentSection.add(section.get(i));
      }
      for(i = separator + 1; i < section.size(); i++){
    	  theRestOfSection.add(section.get(i));
      }

      // to contain attributes names for the currentSection item
      Vector<String> attributesName=null;

      // to contain attributes values for the current item
      Vector<String> attributesValue=null;

      // return null if there is no section
      if(currentSection.size() == 0) {
          return;
      }

      String fieldName = null; 
      attributesName = new Vector<String>();
      attributesValue = new Vector<String>();
      
      ICEPathToken token = null;
      int type = -1;
      // all stays true unless the step carries an index token. In that case every match is
      // collected, not only the first.
      boolean all = true;
      for (i = 0; i < currentSection.size(); i++) {
    	  
    	  // get currentSection
    	  token = currentSection.get(i);
    	  type = token.getType();
    	  if(i == 0){
    		  fieldName = currentSection.get(i).getValue();
    	  }
    	  else{
    		  // attribute name token, followed by its value token
    		  if(type == ICEPathToken.TOKEN_ATTRIBUTE_NAME){
    			  attributesName.add(token.getValue());
    			  i++;
    			  token = currentSection.get(i);
    			  attributesValue.add(token.getValue());
    		  }
    		  // index token
    		  if(type == ICEPathToken.TOKEN_INDEX){
    			  index = Integer.parseInt(token.getValue());
    			  all = false;
    		  }
    	  } 
      }

      // if there is no attributes
      boolean hasAttributes = (attributesName.size() != 0);
      boolean isTheLastFieldSection = theRestOfSection.size() == 0;
      if (isTheLastFieldSection && !hasAttributes) {
    	  synchronized(current) {  
	        next=current.getFirstChild();
	        while(next != null) {
	    	  // efficiency in the case when there is plenty of xml content but we are very interested only in few nodes
	          if(next.getNodeType() != Node.ELEMENT_NODE) {
	            next = next.getNextSibling();
	            continue;
	          }
	
	          if(next.getNodeName().equals(fieldName)) {
	
	        	if(all){
	        		nodes.add((Element)next);
	        	}
	        	else{
		            if(index == 0) {
		            	nodes.add((Element)next);
		            	// With an index, collection stops at the selected element.
		            	return;
			        }
		            
	        	}
	            // keep searching
	            index--;            
	          }
	
	          next = next.getNextSibling();
	        }
    	  }
        return;

      } else if(!isTheLastFieldSection && !hasAttributes) {
    	  Element currentNode = null;
    	  synchronized(current) {  
    	     next=current.getFirstChild();
	         while(next != null) {	
		       if(next.getNodeType() != Node.ELEMENT_NODE) {
		         next = next.getNextSibling();            
		         continue;            
		       }
	
		       if(next.getNodeName().equals(fieldName)) {
		    	 if(all){
		    		currentNode =(Element)next;
		            getXPathNodes(theRestOfSection, currentNode, nodes);
		    	 }else {
			         if(index == 0) {
			        	currentNode =(Element)next;
			            getXPathNodes(theRestOfSection, currentNode, nodes);
			            // With an index, the walk stops after the selected element, even if
			            // descending into it found nothing.
			            return;
			         }
			         else {
			        	index--;
			         }
		    	 }
		       }
	
		       next = next.getNextSibling();
	         }
    	  }
        return;

      } else {
    	Element iterator = null;
        synchronized(current) {
          next=current.getFirstChild();
          while(next != null) {

            // efficiency in the case when there is plenty of xml content but we are very interested only in few nodes
            if(next.getNodeType() != Node.ELEMENT_NODE) {
              next = next.getNextSibling();
              continue;
            }

            if(next.getNodeName().equals(fieldName)) {
              iterator =(Element)next;
              break;
            }

            next = next.getNextSibling();
          }
        }


        if (isTheLastFieldSection) {
          while(iterator != null) {
            if(hasAttributes(iterator, attributesName, attributesValue)) {
              if(all){
            	nodes.add(iterator);
              } else if(index == 0) {
            	nodes.add(iterator);
                return;
              }

              // Decrementing in "all" mode has no effect on the result, because index is never
              // read while all is true.
              index--;
            }
            iterator = getNextSiblingElement(iterator, fieldName);
          }

        } else {
          while(iterator != null) {
            if(hasAttributes(iterator, attributesName, attributesValue)) {
              if(all){
            	getXPathNodes(theRestOfSection, iterator, nodes); 
              }
              else if(index == 0) {
            	getXPathNodes(theRestOfSection, iterator, nodes);
                return;
              }
              else {
                // keep searching
                index--;
              }

            }

            iterator = getNextSiblingElement(iterator, fieldName);
          }
        }
      }
    }

    /**
     * Returns all the values of the <code>Element</code>s matching the 
     * specified tag path.
     * The tag path is defined in this sense that this method expect the tag path
     * to be more than one single straight branch, but multiple branches. In this
     * meaning from the start point on this method browse each branch in deep 
     * until can resolve the defined tag path with the requested wanted
     * <code>Element</code>'s children text elements.
     * @param section the tag path defined by a string name
     * @param current an <code>Element</code> which start the search on given
     * path, on its children 
     * @param values a <code>Vector</code> to contain the wanted 
     * <code>String</code> values of each <code>Element</code> children text 
     * element 
     */
    public static void getSpecificTagValuesRec(String section, Element current, Vector<String> values) 
    {
          if (section == null || current == null) {
              return;
          }
          
          Vector<ICEPathToken> tokens = new Vector<ICEPathToken>();
          try {
              if (ICEPathStringValidator.isValid(section, tokens)) {
                  getSpecificTagValuesRec(ICEPathUtil.getAllEsentialTokens(tokens), current, values);
              }
          } catch (Exception e) {}
          
          // The XPath fallback runs only while values is empty. A caller passing a vector that
          // already holds entries never reaches it.
          if (values != null && values.size() == 0) {
              // When values is null, the NullPointerException raised while adding is swallowed
              // above and this call returns at once.
              getSpecificTagValuesRecNS(section, current, values, null);
          }
    }
    
    /**
     * Returns all the values of the <code>Element</code>s matching the 
     * specified tag path and names spaces.
     * The tag path is defined in this sense that this method expect the tag path
     * to be more than one single straight branch, but multiple branches. In this
     * meaning from the start point on this method browse each branch in deep 
     * until can resolve the defined tag path with the requested wanted
     * <code>Element</code>'s children text elements.
     * @param section the tag path defined by a string name
     * @param current an <code>Element</code> which start the search on given
     * path, on its children 
     * @param values a <code>Vector</code> to contain the wanted 
     * <code>String</code> values of each <code>Element</code> children text 
     * element 
     * @param nameSpacesMap a Map with values pairs nameSpacePrefix, the key value,
     * can be <code>null</code>
     */
    public static void getSpecificTagValuesRecNS(String section, Element current, Vector<String> values, Hashtable<String, String> nameSpacesMap) 
    {
          if(current == null || section == null || values == null) {
            return;
          }
          
          Element[] elements = null;
          try{
              elements = getXPathNodesNS(section, current, nameSpacesMap);
          }
          catch (Exception e) {
        	return;
          }
          // No match leaves values unchanged.
          if(elements == null || elements.length == 0) {
            return;
          }

          for(int i = 0; i < elements.length; i++){
	        // Every direct text child of every match becomes a separate entry. One element can
	        // therefore add several strings, or none.
	        getAllNodeTagValues(elements[i], values);
          }         
    }

    /**
     * Appends the text of every matching element to values and recurses through the remaining
     * steps.
     */
    private static void getSpecificTagValuesRec(Vector<ICEPathToken> section, Element current, Vector<String> values) throws Exception    
    {
          if(section == null || current == null || section.size() == 0) {
            return;
          }
          
          // initialize the index of section
          int index = 0;
          int separator = -1;
          
          try{
        	separator = ICEPathUtil.getFirstSeparatorIndex(section);
          }
          catch (Exception e) {
        	return;
          }

          Node next = null;

          Vector<ICEPathToken> currentSection = new Vector<ICEPathToken>();
          Vector<ICEPathToken> theRestOfSection = new Vector<ICEPathToken>();
          int i = 0;
          for(i = 0; i < separator; i++){
        	  currentSection.add(section.get(i));
          }
          for(i = separator + 1; i < section.size(); i++){
        	  theRestOfSection.add(section.get(i));
          }
          
          // to contain attributes names for the currentSection item
          Vector<String> attributesName = null;
          
          // to contain attributes values for the current item
          Vector<String> attributesValue = null;


          String fieldName = null; 
          attributesName = new Vector<String>();
          attributesValue = new Vector<String>();          
          ICEPathToken token = null;
          int type = -1;
          // Without an index token the index stays 0 and is never decremented, so every same-named
          // match is used. With an index token, index falls below 0 after the selected match, so
          // no later match is used.
          boolean defaultIndex = true;
          for (i = 0; i < currentSection.size(); i++) {
        	  
        	  // get currentSection
        	  token = currentSection.get(i);
        	  type = token.getType();
        	  if(i == 0){
        		  fieldName = currentSection.get(i).getValue();
        	  }
        	  else{
        		  // attribute name token, followed by its value token
        		  if(type == ICEPathToken.TOKEN_ATTRIBUTE_NAME){
        			  attributesName.add(token.getValue());
        			  i++;
        			  token = currentSection.get(i);
        			  attributesValue.add(token.getValue());
        		  }
        		  // index token
        		  if(type == ICEPathToken.TOKEN_INDEX){        			  
        			  index = Integer.parseInt(token.getValue());    
        			  defaultIndex = false;
        		  }
        	  } 
          }
          

          // if there is no attributes
          boolean hasAttributes = (attributesName.size() != 0);
          boolean isTheLastFieldSection = theRestOfSection.size() == 0;
          
          if(isTheLastFieldSection && !hasAttributes) {
        	synchronized(current) {  
	            next = current.getFirstChild();
	            while(next != null) {
	                // efficiency in the case when there is plenty of xml content but we are very interested only in few nodes
	                if(next.getNodeType() != Node.ELEMENT_NODE) {
	                  next = next.getNextSibling();
	                  continue;
	                }
	
	                if(next.getNodeName().equals(fieldName)) {
	                  if(index == 0) {
	                	// normalize the matched element
		                ((Element) next).normalize();
		                getAllNodeTagValues(next, values);
		                if(!defaultIndex){
		                	 index--;
		                }	                
	                  }
	                  else if(!defaultIndex){
	                    index--;
	                  }
	                }
	                // keep searching
	                next = next.getNextSibling();
	            }
        	}
            return; 
          } else if(!isTheLastFieldSection && !hasAttributes) {
            // The first child is read before the lock is taken. Only the sibling walk runs under
            // the lock.
            next = current.getFirstChild();
            synchronized(current) {
              while(next != null) {

                if(next.getNodeType() != Node.ELEMENT_NODE) {
                  next = next.getNextSibling();
                  continue;
                }

                if(next.getNodeName().equals(fieldName)) {
                  if(index == 0) {
                    // normalize the matched element
                    ((Element) next).normalize();
                    getSpecificTagValuesRec(theRestOfSection, (Element) next, values);
                    
                    if(!defaultIndex) {
                      index--;
                    }

                  } else if(!defaultIndex){
                    index--;
                  }
                }

                next = next.getNextSibling();
              }
            }
            // keep searching
            return;
          } else {

            Element iterator = null;

            // The first child is read before the lock is taken, as in the branch above.
            next = current.getFirstChild();
            synchronized(current) {
              while(next != null) {

                if(next.getNodeType() != Node.ELEMENT_NODE) {
                  next = next.getNextSibling();
                  continue;
                }

                if(next.getNodeName().equals(fieldName)) {
                  iterator = (Element)next;
                  break;
                }

                next = next.getNextSibling();
              }
            }


            // in this case we are in the case that we have to verify the section + attributes and we obtain a list of nodes
            if(isTheLastFieldSection) {
              while(iterator != null) {
                if(hasAttributes(iterator, attributesName, attributesValue)) {

                  if(index == 0) {
                    // normalize the matched element
                    iterator.normalize();
                    getAllNodeTagValues(iterator, values);
                    if(!defaultIndex){
	                	 index--;
	                }	 
                  }
                  else if(!defaultIndex){
                    index--;
                  }
                }

                // The walk continues to the end of the siblings even after the selected index has
                // been used, but nothing more is added once the index is below 0.
                iterator = getNextSiblingElement(iterator, fieldName);
              }

              // keep searching
              return;
            } else {
              while(iterator != null) {

                if(hasAttributes(iterator, attributesName, attributesValue)) {
                  if(index == 0) {                    
                    // normalize the matched element
                    iterator.normalize();
                    getSpecificTagValuesRec(theRestOfSection, iterator, values);
                    
                    if(!defaultIndex) {
                      index--;
                    }

                  } else if(!defaultIndex) {
                    index--;
                  }
                }

                iterator = getNextSiblingElement(iterator, fieldName);
              }

              // keep searching
              return;
            }
          }
    }

    /**
     * Returns the next <code>Element</code> with same name have as the 
     * specified current <code>Element</code>. 
     * @param current current <code>Element</code> to search the successors of
     * @param name a <code>String</code> name to identify the next 
     * <code>Element</code> name
     * @return next <code>Element</code> which match the specified tag name
     * (having the same value as specified)
     */
    public static Element getNextSiblingElement(Element current, String name) {
      if ((name == null || current == null)) {
          return null;
      }
      
      Node nodeIterator = current;
      do {
        nodeIterator = nodeIterator.getNextSibling();
        if(nodeIterator == null) {
          return null;
        }
    
        // The match uses the qualified node name, so "p:a" and "a" count as different names.
        if(nodeIterator.getNodeType() == Node.ELEMENT_NODE && name.equals(nodeIterator.getNodeName())) {
          return (Element) nodeIterator;
        }
      }
      while (nodeIterator != null);
    
      return null;
    }
    
    /**
     * Returns the next <code>Element</code> with same name have as the 
     * specified current <code>Element</code>, having also the same namespace
     * URI. 
     * @param current current <code>Element</code> to search the successors of
     * @param name a <code>String</code> name to identify the next 
     * <code>Element</code> name
     * @param nameSpace the namespace URI of the next <code>Element</code>
     * @return next <code>Element</code> which match the specified tag name
     * (having the same value as specified) and the specified namespace URI
     */
    public static Element getNextSiblingElementNS(Element current, String name, String nameSpace) {
      if ((name == null || current == null)) {
          return null;
      }
      
      Node nodeIterator = current;
      do {
        nodeIterator = nodeIterator.getNextSibling();
        if(nodeIterator == null) {
          return null;
        }
    
        // Matches on local name plus namespace URI. A null nameSpace matches only siblings with no
        // namespace, and "*" matches any namespace.
        if(nodeIterator.getNodeType() == Node.ELEMENT_NODE && name.equals(nodeIterator.getLocalName())) {
        	String iteratorNamespace = nodeIterator.getNamespaceURI();
        	if(areNameSpaceURIsMatching(nameSpace, iteratorNamespace)){
      		  return (Element) nodeIterator;
      	  }
        }
      }
      while (nodeIterator != null);
    
      return null;
    }

    /**
     * Removes the whitespace-only text nodes from the specified node's subtree
     * that are followed by a sibling node. The method will browse the 
     * document until reach <code>NORMALIZE_MAX_DEPTH</code> deep level, which 
     * value is specific for this class.
     * @param node an <code>Node</code> which children will be normalized
     * (no white spaces) 
     * @see Node
     */
    public static void normalize(Node node) {
      // Whitespace is removed only down to NORMALIZE_MAX_DEPTH levels below the given node. Deeper
      // text is left as it is.
      normalize(node, 0, NORMALIZE_MAX_DEPTH);
    }

    /**
     * Removes the whitespace-only text nodes from the specified node's subtree
     * that are followed by a sibling node. In this method is known the current
     * recursion depth and it also is known the maximal recursion depth limit.
     * @param node an <code>Node</code> which children will be normalized
     * (no white spaces)
     * @param currentDepth actual deep level (relative to the starting branch) 
     * in which the method is and for which all the elements needs to be 
     * normalized 
     * @param maxDepth the maximum deep level which the document will be 
     * normalized for all its elements
 	* @see Node
     */
    public static void normalize(Node node, int currentDepth, int maxDepth) {
    	  // With maxDepth 32 the levels 0 to 31 are processed. A call with currentDepth 32 does
    	  // nothing.
    	  if(currentDepth >=  maxDepth) {
    	    return;
    	  }

	  // we have to normalize the node in depth
    	  Vector<Node> toRemove = new Vector<Node>();
    	  Node child = node.getFirstChild();
    	  while (child != null) {
    	    // Only whitespace-only text that has a following sibling is removed. A trailing
    	    // whitespace text node, or an element's only text child, stays. Text nodes are not
    	    // recursed into. A null node throws NullPointerException.
    	    if ((child.getNodeType() == Node.TEXT_NODE) && (child.getNextSibling() != null)) {
    	    	if(child.getNodeValue().trim().length() == 0){
    	        	// Nodes are collected first and removed afterwards, because removing a node
    	        	// during the walk would break getNextSibling().
    	        	toRemove.add(child);
    	        }
    	      } else {
    	        normalize(child, currentDepth + 1, maxDepth);
    	      }

    	    child = child.getNextSibling();
    	  }
    	 
    	  // remove the collected whitespace-only text nodes
    	  synchronized (node) {
        	  for(int i = 0; i < toRemove.size(); i++){
        		node.removeChild(toRemove.get(i));        		
        	  }
          }
    }


    /**
     * Sets the value of a node to a specified value.
     * @param node the node to process
     * @param value value to be set for the node
     * @return a <code>boolean</code> value with <code>true</code> value if the value of an existing
     * text child was changed or <code>false</code> otherwise
     */
    public static boolean setNodeValue(Node node, String value) {
		if(node == null){
			return false;
		}
		
		if(value == null){
			// A null value is stored as an empty text.
			value = "";
		}
		
		boolean changed = false;		
		synchronized (node) {
		  // Normalizing first makes any leading text a single node, so one assignment replaces all
		  // of it.
		  node.normalize();
		
		  // add a text node in the case there is none
		  Node child = node.getFirstChild();
		  if (child == null) {
		    Document doc = node.getOwnerDocument();
		    // When a new text node is appended, the result stays false, because only an existing
		    // child counts as changed.
		    node.appendChild(doc.createTextNode(value));
		  }
		  else {
		    // If the first child is an element or any other non-text node, nothing is changed and
		    // false is returned.
		    switch (child.getNodeType()) {
		      case Node.TEXT_NODE :
		      case Node.CDATA_SECTION_NODE :
			      child.setNodeValue(value);
			      changed = true;
			      break;
		    }
		  }
		}
		
		return changed;
    }
    

    /**
     * Omits the XML declaration.
     */
    public static String nodeToString(Node root) {
      return nodeToString(root, true);
    }

    /**
     * Returns a string containing a textual representation of the specified 
     * document.
     * @param doc the document to be serialized on a textual representation
     * @param omitXmlDeclaration a value indicating if the XML declaration must or not be omitted
     * @return the textual representation on a XML pattern format of the 
     * specified document or <code>null</code> if the document is <code>null</code>
     * @see Document 
     */
    public static String documentToString(Document doc, boolean omitXmlDeclaration) {
    	  if(doc != null){
	    	// Normalizing modifies the passed document in place before it is serialized.
	    	doc.normalize();
	    	return nodeToString(doc, omitXmlDeclaration);
    	  }
    	  else{
    		  return null;
    	  }
    }
 
    /**
     * Returns a string containing a textual representation of the specified 
     * document.
     * @param doc the document to be serialized on a textual representation. The 
     * serialized document will not contain the XML declaration indent at the begining
     * @return the textual representation on a XML pattern format of the 
     * specified document
     * @see Document 
     */
    public static String documentToString(Document doc) {
	  // Serializes only the root element, without the declaration, and does not normalize. The
	  // document must not be null.
	  return nodeToString(doc.getDocumentElement());
    }
    
    /**
     * Saves/Writes the specified document into the specified output stream.
     * @param doc the document to be saved on output stream
     * @param out the output stream to were the document will be dumped
     * @throws TransformerException
     * @see #serialize(Document, OutputStream, String)
     */
    public static void serialize(Document doc, OutputStream out) throws TransformerException {
      serialize(doc, out, DEFAULT_ENCODING);
    }
    
    /**
     * Saves/Writes the specified document into the specified output stream,
     * having the option to optimize the namespaces declaration
     * @param doc the document to be saved on output stream
     * @param out the output stream to were the document will be dumped
     * @param optimizeOutput set to true means that the XML is optimized for namespaces so the
     * declaration of namespaces at each node level is optimized, so only minimal no of namespace
     * declaration will be done on node descendants
     * @throws TransformerException
     * @see #serialize(Document, OutputStream, String, boolean)
     */
    public static void serialize(Document doc, OutputStream out, boolean optimizeOutput) throws TransformerException {
        serialize(doc, out, DEFAULT_ENCODING, optimizeOutput);
    }
    
    /**
     * Saves/Writes the specified document into the specified output stream.
     * @param doc the document to be saved on output stream
     * @param out the output stream to were the document will be dumped
     * @param encoding the encoding; the written XML header always declares UTF-8
     * @throws TransformerException
     * @see #serialize(Document, OutputStream, String, boolean)
     */
    public static void serialize(Document doc, OutputStream out, String encoding) throws TransformerException {

        // The PrintWriter encodes characters with its default charset. The encoding argument is
        // not used on this path, whatever the header says. The writer is never closed, so the
        // bytes reach the stream only through the flush done at the end of writeNode.
        PrintWriter writer = new PrintWriter(out);
        
        synchronized(doc){
        	  try {
        		// The header always names UTF-8 and is followed by two line separators.
        		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        		writer.write(System.getProperty("line.separator"));
        		writer.write(System.getProperty("line.separator"));
	          	// Starts at depth 0 with an empty namespace set, so every element that has a
	          	// namespace declares it on first use within its subtree.
	          	writeNode(doc, writer, 0, System.getProperty("line.separator"), new HashSet<String>());
	          	if (writer.checkError()) {
	          		throw new TransformerException("Error writing the serialized document");
	          	}
        	} catch (IOException e) {
        		throw new TransformerException(e.getMessage());
        	}

        }        
    }
    
    /**
     * Saves/Writes the specified document into the specified output stream,
     * having the option to optimize the namespaces declaration
     * @param doc the document to be saved on output stream
     * @param out the output stream to were the document will be dumped
     * @param encoding the encoding; the written XML header always declares UTF-8
     * @param optimizeOutput set to true means that the XML is optimized for namespaces so the
     * declaration of namespaces at each node level is optimized, so only minimal no of namespace
     * declaration will be done on node descendants
     * @throws TransformerException
     * @see #serialize(Document, OutputStream, String)
     */
    public static void serialize(Document doc, OutputStream out, String encoding, boolean optimizeOutput) throws TransformerException {
        if(optimizeOutput) {
            // The optimized path collects the whole tree's namespaces first and declares the
            // non-conflicting ones once on the root element.
            serializeOptimizedNamespaces(doc, out, encoding);
        } else {
            serialize(doc, out, encoding);
        }
    }
    
    /**
     * Dumps to the specified StreamResult the specified document. This method will choose 
     * the UTF-8 XML encoding. 
     * @param doc the document to be dumped into the specified stream
     * @param out the StreamResult with target output for the document to be dumped
     * @throws TransformerException
     * @see #serialize(Document, StreamResult, String) 
     */
    public static void serialize(Document doc, StreamResult out) throws TransformerException {
        serialize(doc, out, DEFAULT_ENCODING);
    }

    /**
     * Dumps to the specified StreamResult the specified document. 
     * @param doc the document to be dumped into the specified stream
     * @param out the StreamResult with target output for the document to be dumped
     * @param encoding the encoding to be use for XML serialization
     * @throws TransformerException
     * @see #serialize(Document, StreamResult) 
     */
    public static void serialize(Document doc, StreamResult out, String encoding) throws TransformerException {
    	  /* normalize the document structure before serializing */
  		doc.normalizeDocument();
    	  
	  	// Unlike the OutputStream variants, this goes through a JAXP Transformer, so indentation
	  	// and the declaration follow that transformer, and the encoding argument is honoured.
	  	TransformerFactory transformerFactory = TransformerFactory.newInstance();
	  	Transformer serializer = null;
	  	try {
	      	serializer = transformerFactory.newTransformer();
	      	serializer.setOutputProperty(OutputKeys.INDENT, "yes");
	      	serializer.setOutputProperty(OutputKeys.ENCODING, encoding);
	      	serializer.transform(new DOMSource(doc), out);
	  	} catch (TransformerConfigurationException e) {
	  		throw new TransformerException(e);
	  	}
    }
    
	/**
	 * Read all the childs of a node (root) and get its values.<br />
	 * The case when there is no value for this parameters the method will return an empty array.
	 * @param root the root node
	 * @param childName the childs names to process
	 * @return a <code>String</code> array with all values for all child nodes found
	 */
	public static String[] getChildrenValues(Element root, String childName){
		
		if(root == null || childName == null){
			return null;
		}
		
		Vector<String> children = new Vector<String>();
		NodeList nl = root.getChildNodes();
		
		int length = nl.getLength();
		Node current = null;
		String value = null;
		for(int i=0; i<length; i++) {
			current = nl.item(i);
			// Any child node type is compared by name. Text children are named "#text", so a
			// childName of "#text" would match them.
			if(childName.equals(current.getNodeName())){
			  
				if (current.hasChildNodes()) {
					value = ICEXmlUtil.getNodeValue(current);
					// getNodeValue never returns null for a non-null node, so every matching child
					// that has children adds one entry, possibly "".
					if(value != null){
					  children.add(value);
					}
				}
			}
		}
		// Gives an empty array, not null, when nothing matches. Null is returned only for null
		// arguments.
		return children.toArray(new String[0]);
	}

	/**
	 * Read all the childs of a node (root) and get its values.<br />
     * If root's children have a name space prefix, you can use use prefix.* to
     * denote children belonging of the same name space and the method to return 
     * all value for such children. 
	 * The case when there is no value for this parameters the method will return an empty array.
	 * @param root the root node
	 * @param childName the childs names to process
	 * @param nameSpace name space for the child name
	 * @return a <code>String</code> array with all values for all child nodes found
	 */
	public static String[] getChildrenValuesNS(Element root, String childName, String nameSpace){
		
		if(root == null || childName == null){
			return null;
		}
		
		Vector<String> children = new Vector<String>();
		NodeList nl = root.getChildNodes();
		if(nl == null){
			return null;
		}
		
		int length = nl.getLength();
		Node current = null;
		String currentNameSpace = null;
		String value = null;
		for(int i=0; i<length; i++) {
			current = nl.item(i);
			currentNameSpace = current.getNamespaceURI();
			// Non-element children have a null namespace and a null local name, so they never
			// match a non-null childName.
			if(areNameSpaceURIsMatching(nameSpace, currentNameSpace)){
				if(childName.equals(current.getLocalName())){
				  
					if (current.hasChildNodes()) {
						value = ICEXmlUtil.getNodeValue(current);
						if(value != null){
						  children.add(value);
						}
					}
				}
			}
		}
		return children.toArray(new String[children.size()]);
	}

	/**
	 * Get the Value of a children of a node.
	 * The case when there is no value for this parameters the method will return an empty value.
	 * @param root the root node
	 * @param childName the children name to treat
	 * @return the value of the children to process or <code>null</code> if there is
	 * no child with specified <code>childName</code>
	 */
	public static String getChildValue(Element root, String childName){
		
		if(root == null || childName == null){
			return null;
		}
		
		NodeList nl = root.getChildNodes();
		int length = nl.getLength();
		String value = null;
		Node current = null;
		for(int i=0; i<length; i++) {
			current = nl.item(i);
			if(childName.equals(current.getNodeName())){
				// Returns "" for a matching child without text, and null only when no child
				// matches.
				value = getNodeValue(current);
				return value;
			}
		}
		return null;
	}

	/**
     * If root's children have a name space prefix, you can use use prefix.*
	 * to denote children belonging of the same name space. 
	 * The goal of the method is to get the Value of a children of a node.
	 * The case when there is no value for this parameters the method will return an empty value.
	 * @param root the root node
	 * @param childName the children name to treat
	 * @param nameSpace name space URI of the child's node
	 * @return the value of the children to process or <code>null</code> if there is
	 * no child with specified <code>childName</code>
	 */
	public static String getChildValueNS(Element root, String childName, String nameSpace){
		
		if(root == null || childName == null){
			return null;
		}
		
		NodeList nl = root.getChildNodes();
		int length = nl.getLength();
		String currentNameSpace = null;
		Node current = null;
		for(int i=0; i<length; i++) {
			current = nl.item(i);
			currentNameSpace = current.getNamespaceURI();
			if(areNameSpaceURIsMatching(nameSpace, currentNameSpace)){
				if(childName.equals(current.getLocalName())){
					return getNodeValue(current);
				}
			}
		}
		
		return null;
	}

	/**
	 * Get the child of a node (root).
	 * The case when there is no such child this method will return an empty value.
	 * @param root the parent node
	 * @param childName the name of the child to be retrieved
	 * @return the <code>Element</code> child or <code>null</code> if there is
	 * no child with specified <code>childName</code>
	 */
	public static Element getChild(Element root, String childName){
		
		if(root == null || childName == null){
			return null;
		}
		
		NodeList nl = root.getChildNodes();
		int length = nl.getLength();
		Node current = null;
		for(int i=0; i<length; i++) {
			current = nl.item(i);
			if(current.getNodeType() == Node.ELEMENT_NODE){
				// Matches on the qualified name, so a prefixed child "p:a" needs childName "p:a".
				if(childName.equals(current.getNodeName())){
					return (Element)current;
				}
			}
		}
		return null;
	}

	/**
	 * Get the child of a node (root) within a specified namespace.
	 * The case when there is no such child this method will return an empty value.
	 * @param root the parent node
	 * @param childName the name of the child to be retrieved
 	 * @param nameSpace name space URI of the child's node
	 * @return the <code>Element</code> child or <code>null</code> if there is
	 * no child with specified <code>childName</code> and specified name space
	 */
	public static Element getChildNS(Element root, String childName, String nameSpace){
	    if(root == null || childName == null) {
	        return null;
	    }

	    NodeList nl = root.getChildNodes();
	    int length = nl.getLength();
	    String currentNameSpace = null;
	    Node current = null;

	    for(int i=0; i<length; i++) {
	        current = nl.item(i);
	        currentNameSpace = current.getNamespaceURI();
	        if(areNameSpaceURIsMatching(nameSpace, currentNameSpace)) {
	            // Matches on local name plus namespace URI. "*" as nameSpace accepts any
	            // namespace.
	            if(current.getNodeType() == Node.ELEMENT_NODE && (childName.equals(current.getLocalName()))){
	                return (Element)current;
	            }
	        }
	    }

	    return null;
	}
	
	/**
	 * Gets a child node using it's index, from a parent <code>root</code> node
	 * @param root a <code>Element</code> which children node will be probed
	 * @param index a <code>int</code> value index corresponding to the child
	 * of interest 
	 * @return a <code>Element</code> child, with the specified index, from 
	 * parent specified <code>root</code> <code>Element</code> or 
	 * <code>null</code> if the specified <code>index</code> is not for an 
	 * <code>Element</code>
	 */
	public static Element getChildNode(Element root, int index) {
	    if (root == null) {
	    	return null;
	    }
	    
		NodeList nl = root.getChildNodes();
		if(nl != null) {
		  int length = nl.getLength();
		  Node current = null;
		  for(int i=0; i<length; i++) {
		    current = nl.item(i);
		    if(current.getNodeType() == Node.ELEMENT_NODE){
		        // The index counts only element children. Text, comments and similar nodes are
		        // skipped, so index 1 is the second element child. A negative index never matches.
		        if(index == 0){
	                return (Element)current;
		        }
		        else{
		            index--;
		        }
		    }
		  }
		}
		return null;
	}
	
	/**
	 * Gets a child node using it's index, having the specified namespace 
	 * URI, from a parent <code>root</code> node
	 * @param root a <code>Element</code> which children node will be probed
	 * @param index a <code>int</code> value index corresponding to the child
	 * of interest
	 * @param nameSpace name space URI of the child's node  
	 * @return a <code>Element</code> child, with the specified index and 
	 * specified namespace URI, from parent specified <code>root</code> 
	 * <code>Element</code> or <code>null</code> if the specified 
	 * <code>index</code> and namespace URI is not for an 
	 * <code>Element</code>
	 */
	public static Element getChildNodeNS(Element root, int index, String nameSpace) {
	    if (root == null) {
	    	return null;
	    }

	    NodeList nl = root.getChildNodes();
	    if (nl != null) {
	        int length = nl.getLength();
	        Node current = null;
	        String currentNameSpace = null;
	        for(int i=0; i<length; i++) {
	            current = nl.item(i);
	            if(current.getNodeType() == Node.ELEMENT_NODE) {
	                currentNameSpace = current.getNamespaceURI();
	                // The index counts only element children whose namespace matches.
	                if(areNameSpaceURIsMatching(nameSpace, currentNameSpace)) {
	                    if(index == 0) {
	                        return (Element)current;
	                    }
	                    else {
	                        index--;
	                    }
	                }
	            }
	        }
	    }
	    return null;
	}
	
	/**
	 * Search the whole parent node and subnodes (depth first) for an element with the given name.
	 * If more such elements exist, only the first is taken.
	 * @param whereNode part of the document to search (not matched itself)
	 * @param nodeName name of the element to search for
	 * @return the element found, or null
	 */
	public static Node searchNode(Node whereNode, String nodeName) {
	    if (whereNode == null || nodeName == null) {
	        return null;
	    }
	    for (Node child = whereNode.getFirstChild(); child != null; child = child.getNextSibling()) {
	        if (child.getNodeType() == Node.ELEMENT_NODE) {
	            if (nodeName.equals(child.getNodeName())) {
	                return child;
	            }
	            Node found = searchNode(child, nodeName);
	            if (found != null) {
	                return found;
	            }
	        }
	    }
	    return null;
	}

	/**
	 * Returns the value (text content) of the element found by {@link #searchNode(Node, String)},
	 * or null when there is no such element.
	 */
	public static String searchNodeValue(Node whereNode, String nodeName) {
	    Node node = searchNode(whereNode, nodeName);
	    return (node == null) ? null : getNodeValue(node);
	}

	/**
	 * Returns the value (text content) for the specifed <code>Node</code>
	 * @param node the node to retrieve the value of
	 * @return value of the specified node
	 */
	public static String getNodeValue(Node node) {
	    if(node == null) {
	    	return null;
	    }

	    Node child = node.getFirstChild();

	    StringBuilder sb = new StringBuilder();
	    String tmpValue = null;
	    while(child != null) {
	        // concatenate the text and CDATA children
	        if((child.getNodeType() == Node.TEXT_NODE) || (child.getNodeType() == Node.CDATA_SECTION_NODE)) {
	            tmpValue = child.getNodeValue();

	            if(tmpValue!=null) {
	              sb.append(tmpValue);
	            }
	        }

	        // get the next node
	        child = child.getNextSibling();
	    }

	    // An element without text children gives "", not null.
	    return sb.toString();
}
	
	/**
	 * Get node matching given XPath expression. 
	 * @param current current element to apply the xpath expression
	 * @param xpath the xpath to apply on the current document
	 * @return the node corresponding to the xpath
	 */
	public static Node getNodeByXPath(Element current, String xpath){
        // No namespace bindings, so prefixed names in the expression cannot resolve.
        return getNodeByXPathNS(current, xpath, null);
	}

	/**
	 * Get node matching given XPath expression. Allows explicit specification and use of 
	 * custom namespace prefixes.
	 * @param current current element to apply the xpath expression
	 * @param xpath the xpath to apply on the current document
	 * @param namespaceMap a Map with values pairs nameSpacePrefix, the key value, can be <code>null</code>
	 * @return the node corresponding to the xpath
	 */
	public static Node getNodeByXPathNS(Element current, String xpath, Hashtable<String, String> namespaceMap){
	    if(xpath == null || current == null){
	    	return null;
	    }
	    
	    XPathExpression expr = compileXPath(xpath, namespaceMap);
	    
	    if (expr == null) {
	      return null;
	    }
	    
	    Node xpathResult = null;
	    try {
	    	// A result that is not a node throws ClassCastException, which is not caught.
	    	xpathResult = (Node)expr.evaluate(current, XPathConstants.NODE);
	    	
	    } catch (XPathExpressionException xope) {
	        return null;
	    }
	    return xpathResult;
	}
	
	/**
	 * Get node value matching given XPath expression.
	 * @param current current element to apply the xpath expression
	 * @param xpath the xpath to apply on the current document
	 * @return the node corresponding to the xpath
	 */
	public static String getValueByXPath(Element current, String xpath){
        return getValueByXPathNS(current, xpath, null);
	}

	/**
	 * Get node value matching given XPath expression. Allows explicit specification and use of 
	 * custom namespace prefixes.
	 * @param current current element to apply the xpath expression
	 * @param xpath the xpath to apply on the current document
	 * @param namespaceMap a Map with values pairs nameSpacePrefix, the key value, can be <code>null</code>
	 * @return the node corresponding to the xpath
	 */
	public static String getValueByXPathNS(Element current, String xpath, Hashtable<String, String> namespaceMap){
	    if(xpath == null || current == null){
	    	return null;
	    }
	    
	    XPathExpression expr = compileXPath(xpath, namespaceMap);
	    
	    if (expr == null) {
	      return null;
	    }
	    
	    Node xpathResult = null;
	    try {
	    	xpathResult = (Node)expr.evaluate(current, XPathConstants.NODE);
	    	
	    } catch (XPathExpressionException xope) {
	        return null;
	    }
	    
	    if (xpathResult == null) {
	      return null;
	    }
	    
	    // Only attributes and leaf elements yield a value. Selected text nodes, comments and
	    // similar nodes give null.
	    switch (xpathResult.getNodeType()) {
	      case Node.ATTRIBUTE_NODE :
		      return xpathResult.getNodeValue();
	      case Node.ELEMENT_NODE :
		      // An element with element children gives null even if it also holds text.
		      if(isLeaf( (Element) xpathResult ) ) {
		        return getNodeValue(xpathResult);
		      } else {
		        return null;
		      }
	      default: 
	        return null;
	    }
	}
	
	/**
	 * Creates an XML element named as specified <code>nodeName</code> and with the specified <code>nodeValue</code>
	 * @param document <code>Document</code> representation of the XML document  
	 * to which the new <code>Element</code> will be added
	 * @param nodeName the name of the <code>Element</code> to create
	 * @param nodeValue the value of the <code>Element</code> to be created
	 * @return a new instance of the <code>Element</code> with the specified 
	 * <code>nodeName</code> and <code>nodeValue</code> or <code>null</code> if 
	 * the specified <code>nodeName</code> is null
	 */
	public static Element createNode(Document document, String nodeName, String nodeValue){
	    if(document == null || nodeName == null){
	    	return null;
	    }
	    
	    // Unlike createElement below, an empty name is passed on to DOM, which rejects it with a
	    // DOMException.
	    Element node = document.createElement( nodeName );
	    if(nodeValue != null){
	      Text text = document.createTextNode( nodeValue );
	      node.appendChild( text );
	    }
	    
	    return node;
	}
	
	/**
	 * Creates an XML element named as specified <code>nodeName</code> and with 
	 * the specified <code>nodeValue</code> as a text child.
	 * Note: the empty string for node name is treated as null
	 * @param document <code>Document</code> representation of the XML document  
	 * to which the new <code>Element</code> will be added
	 * @param nodeName the name of the <code>Element</code> to create
	 * @param nodeValue the value of the <code>Element</code> to be created
	 * @return a new instance of the <code>Element</code> with the specified 
	 * <code>nodeName</code> and <code>nodeValue</code> or <code>null</code> if 
	 * the specified <code>nodeName</code> is null
	 */
	public static Element createElement(Document document, String nodeName, String nodeValue) {
	    // A blank name is treated as missing, so the result is null instead of a DOM exception.
	    if(document == null || nodeName == null || nodeName.trim().length() == 0) {
	    	return null;
	    }
	    
	    Element node = document.createElement( nodeName );
	    if(nodeValue != null){
	      Text text = document.createTextNode( nodeValue );
	      node.appendChild( text );
	    }
	    
	    return node;
	}

	/**
	 * Creates an XML element named as specified <code>nodeName</code> in the
	 * specified namespace and with the specified <code>nodeValue</code> as a 
	 * text child.
	 * Note: the empty string for node name is treated as null
	 * @param document <code>Document</code> representation of the XML document  
	 * to which the new <code>Element</code> will be added
	 * @param nodeName the name of the <code>Element</code> to create
	 * @param nodeValue the value of the <code>Element</code> to be created
 	 * @param nameSpace name space URI of the child's node
	 * @return a new instance of the <code>Element</code> with the specified 
	 * <code>nodeName</code>, name space and <code>nodeValue</code>
	 * or <code>null</code> if the specified <code>nodeName</code> is null or empty.
	 */
	public static Element createElementNS(Document document, String nodeName, String nodeValue, String nameSpace) {
        if(document == null || nodeName == null || nodeName.trim().length() == 0) {
	    	return null;
	    }
	    
	    // A qualified name with a prefix needs a non-null namespace, or DOM throws.
	    Element node = document.createElementNS(nameSpace, nodeName);
	    if(nodeValue != null){
	      Text text = document.createTextNode( nodeValue );
	      node.appendChild( text );
	    }
	    
	    return node;
	}
	
	/**
	 * Create an XML element with given node name and the specified attribute (name and value).
	 * If <code>attrName</code> name or <code>attrValue</code> is null then the 
	 * node is create without this attribute. <code>attrName</code> can't be an 
	 * empty string 
	 * Note: if the node name is empty string the method treat it as null
	 * @param document a <code>Document</code> to create the <code>Element</code> in
	 * @param nodeName the name of the node to create, cannot be an empty string
	 * @param attrName the name of the attribute, cannot be an empty string, or
	 * <code>null</code> value in order not to create an attribute
	 * @param attrValue the value of the attribute
	 * @return a new instance of the <code>Element</code> with the specified 
	 * <code>nodeName</code> and <code>attrName</code> and <code>attrValue</code>
	 * with text value and with an attribute  or <code>null</code> if the node 
	 * specified <code>nodeName</code> is null or empty
	 */
	public static Element createElement(Document document, String nodeName, String attrName, String attrValue) {
	    Element element = createElement(document, nodeName, null);
	    // An empty attribute name is passed on to DOM, which rejects it with an exception.
	    if ((element != null) && (attrName != null) && (attrValue != null)) {
	    	element.setAttribute(attrName, attrValue);
	    }
	    
	    return element;
	}
	
	/**
	 * Create an XML element with given node name and the specified attribute 
	 * (name and value).
	 * If <code>attrName</code> name or <code>attrValue</code> is null then the 
	 * node is create without this attribute. <code>attrName</code> can't be an 
	 * empty string 
	 * Note: if the node name is empty string the method treat it as null
	 * @param document a <code>Document</code> to create the <code>Element</code> in
	 * @param nodeName the name of the node to create, cannot be an empty string
	 * @param attrName the name of the attribute, cannot be an empty string, or
	 * <code>null</code> value in order not to create an attribute
	 * @param attrValue the value of the attribute
	 * @param nodeNameSpace the namespace URI of the node to be created
	 * @param attributeNameSpace the namespace URI of the attribute to be created
	 * @return a new instance of the <code>Element</code> with the specified 
	 * <code>nodeName</code> and <code>nodeNameSpace</code> and
	 * <code>attrName</code> and <code>attrValue</code> and 
	 * <code>attributeNameSpace</code>, with text value and with an attribute  
	 * or <code>null</code> if the node specified <code>nodeName</code> is null 
	 * or empty
	 */
	public static Element createElementNS(Document document, String nodeName, String attrName, String attrValue, 
			String nodeNameSpace, String attributeNameSpace) {
	    Element element = createElementNS(document, nodeName, null, nodeNameSpace);
	    if ((element != null) && (attrName != null) && (attrValue != null)) {
	    	element.setAttributeNS(attributeNameSpace, attrName, attrValue);
	    }
	    
	    return element;
	}
	
	/**
	 * Creates a document.
	 */
	public static Document createXmlDocument( ) {      
		XMLCreator xmlCreator = null;
	  
	  	try {
	  		xmlCreator = xmlParserPool.get();
          
	  		// The holder goes back to the pool right after the document is created. The document
	  		// itself does not depend on the builder afterwards.
	  		Document document = xmlCreator.builder.newDocument();
         
         // give the document builder back to the pool
	  		xmlParserPool.put(xmlCreator);
	  		
	  		return document;
	  		
	  	} catch (Exception e) {
	  		// if was a problem to create the document return null
	  		// but we also need to take care to give back if has been taken from pool
          xmlParserPool.put(xmlCreator);
          
          return null;
	  	}
	}
	
  /**
   * @return <code>XMLCreator</code> pool manager 
   */
  public static ObjectPool<XMLCreator> getXmlParserPool(){
	  return xmlParserPool;
  }

  /**
   * Checks if specified <code>element</code> to has the keys (names) and the values specified as <code>attributeVector</code> and as <code>valuesVector</code>
   * A key represent the name of an attribute of the element and the corresponding value is the value of the attribute
   * @param element the element which is verified for attributes
   * @param attributeVector Vector with attributes names
   * @param valuesVector Vectore with attribute values, corresponding to the <code>attributeVector</code> vector
   * @return a boolean value with <code>true</code> if the specified element has all the attributes (name and value) specified, else return <code>false</code>
   */
  private static boolean hasAttributes(Element element, Vector<String> attributeVector, Vector<String> valuesVector) {
    if(element == null || attributeVector == null || valuesVector == null) {
        return false;
    }

    // Names and values are paired by position, so the two lists must be the same length.
    if(attributeVector.size() != valuesVector.size()) {
      return false;
    }
    
    String value = null;
    String attribute = null;
    for(int i=0; i<attributeVector.size(); i++){
      value = valuesVector.elementAt(i);
      attribute = attributeVector.elementAt(i);
      
      // An empty attribute name makes the whole filter fail.
      if(value == null || attribute == null || attribute.equals("")){
        return false;
      }      
  		  
      synchronized (element) {
        // getAttribute returns "" for a missing attribute, so a filter value of "" also matches
        // elements that lack the attribute.
        if(!value.equals(element.getAttribute(attribute))){
          return false;
        }
      }
    }
    
    return true;
  }
  
  /**
   * Returns all the text values of the <code>Element</code>s children specified. 
   * @param element <code>Element</code> which will be searched for text  values 
   * @param values a storage <code>Vector</code> in which the method will store 
   * the <code>Element</code> children text elements
   */
  private static void getAllNodeTagValues(Node element, Vector<String> values){
    // Each direct text child becomes its own entry. CDATA and nested text are not collected.
    Node node = element.getFirstChild();
    // read all text element below the current element tag
    while (node != null) {
      if(node.getNodeType() == Node.TEXT_NODE){
      	values.addElement(node.getNodeValue());
      }
      
      node = node.getNextSibling();
    }
  }


  /**
   * Checks if the specified element is or not leaf, which means that doesnt have element children
   * Returns true if the matching element is a leaf. For all other cases false is returned.
   * @param element <code>Element</code> to be checked
   * @return true if the element is empty or contains only text. False is returned in the other cases.
   */
  public static boolean isLeaf(Element element) {
    if(element == null) {
      return false;
    }
    
    Node fieldNode = element.getFirstChild();
    while(fieldNode != null) {

  	  // Text, CDATA, comments and processing instructions do not stop an element from counting as
  	  // a leaf.
  	  if( fieldNode.getNodeType() == Node.ELEMENT_NODE) {
  	  	return false;
  	  }

  	  fieldNode = fieldNode.getNextSibling();
    }
    
    return true;
  }
  
  /**
   * Returns a string containing a textual representation of the specified 
   * document in xml representation file.
   * @param root the document to be serialized on a textual representation
   * @param omitXmlDeclaration a value indicating if the XML declaration must or not be omitted
   * @return the textual representation on a XML pattern format of the 
   * specified document
   * @see  Document
   */
  public static String nodeToString(Node root, boolean omitXmlDeclaration) {
    if ( root == null ) {
      return null;
    }
    
    // A text node is returned raw, without escaping.
    if ( root.getNodeType() == Node.TEXT_NODE ) {
      return root.getNodeValue( );
    }
    
    Writer out = new StringWriter();
    String lineSeparator = System.getProperty("line.separator");    
	HashSet<String> namespaces = new HashSet<String>();
	synchronized(root) {
	  boolean isDocument = (root.getNodeType() == Node.DOCUMENT_NODE );
	  // A document's children start at depth 0. An element's children start at depth 1, because
	  // its own tag is written here without indentation.
	  int depth = isDocument? 0 : 1;
	  
	  try {
	    if(!omitXmlDeclaration) {
	    	out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    	out.write(lineSeparator);
	    }
		
		if ( !isDocument ) { // if the node is not a Document node, then we should resolve the starting tag:
		    
		    //start the root node tag
		    out.write( '<' );
		    out.write( root.getNodeName( ) );
	
		    // namespace if specified
		    String namespaceURI = root.getNamespaceURI();
		    String prefix = root.getPrefix();
		    // Declared namespaces are tracked as "prefix/uri". A null prefix becomes the literal
		    // "null/uri", which is still unique per URI.
		    if(namespaceURI != null && !namespaces.contains(prefix + "/" + namespaceURI)) {
			  out.write( " " );
			  out.write("xmlns");
			  if(prefix != null) {
			    out.write( ":" );
			  	out.write( root.getPrefix() );
			  }
				  
			  out.write( "=\"" );
			  out.write( namespaceURI );
			  out.write( "\"" );
			  namespaces.add(prefix + "/" + namespaceURI);
		    }
		    		            
		    // add attributes if there are any
		    NamedNodeMap nnm = root.getAttributes( );
		    if ( nnm != null ) {
		      int length = nnm.getLength( );
		      Node current = null;
		      String attrNSURI = null;
		      String attrPrefix = null;
		      for ( int i = 0 ; i < length ; i++ ) {
		        current = nnm.item(i);
		        attrNSURI = current.getNamespaceURI();
		        attrPrefix = current.getPrefix();
		        // Existing xmlns attributes are recorded, so a later use of the same prefix and
		        // URI is not declared again. A duplicate xmlns attribute is skipped rather than
		        // written twice.
		        if ("http://www.w3.org/2000/xmlns/".equals(attrNSURI)) {
		        	attrNSURI = current.getNodeValue();
		        	if("xmlns".equals(attrPrefix)){
		        		attrPrefix = current.getLocalName();
		        	} else {
		        		attrPrefix = null;
		        	}
		        	if(namespaces.contains(attrPrefix + "/" + attrNSURI)) {
		        		continue;
		        	}
		        	namespaces.add(attrPrefix + "/" + attrNSURI); 
		        } else if(attrNSURI != null && !namespaces.contains(attrPrefix + "/" + attrNSURI)) {      
		        	out.write( ' ' );
					out.write( "xmlns" );
					out.write( ':' );
					out.write( attrPrefix );
					out.write( '=' );
					out.write( '"' );
					out.write( attrNSURI );
					out.write( '"' );
					namespaces.add(attrPrefix + "/" + attrNSURI);
		        }
		        out.write( ' ');
		        out.write( current.getNodeName( ) );
		        out.write( '=' );
		        out.write( '"' );
		        // Attribute values are escaped without the whitespace shortcut, so a value of
		        // spaces is kept.
		        out.write( escapeXML(current.getNodeValue(), false) );
		        out.write( '"' );
		      }
		    }
		    
		    out.write( '>' );
		}
		
		// writeNode writes only the children. The root's own start and end tags are written here.
		writeNode( root, out, depth, lineSeparator, namespaces);    
		    
		// A leading whitespace-only text child is dropped by writeNode, so a line break is written
		// in its place.
		if ( root.getFirstChild() != null ) {
		  switch ( root.getFirstChild().getNodeType() ) {
		    case Node.TEXT_NODE:
		    case Node.CDATA_SECTION_NODE:
		      if ( root.getFirstChild().getNodeValue().trim().length() == 0 ) {
                out.write( lineSeparator );
			  }
			  break;
		  }
		}
		
		if ( root.getFirstChild( ) != null &&
		    root.getFirstChild( ).getNodeType( ) != Node.TEXT_NODE &&
     	  root.getFirstChild( ).getNodeType( ) != Node.CDATA_SECTION_NODE ) {
		  out.write(lineSeparator);
		}
		
		if(!isDocument) {
		  out.write( "</" + root.getNodeName() + '>' );
		}
		
		out.flush( );
	    out.close( );
	  } catch ( IOException e ) {
        //not important at memory string outputStream
      }
	}
    // Closing a StringWriter has no effect, so the text can still be read after close().
    return out.toString( );
  }
  
  /**
   * Writes the children of root, and recursively their subtrees, at the given tab depth. It
   * flushes the writer at the end, which the OutputStream serializers rely on.
   */
  private static void writeNode( Node root, Writer out, int depth, String lineSeparator, HashSet<String> namespaces) throws IOException {
              
    String indentation = null;
    StringBuilder sb = new StringBuilder();
    
    for( int j = 0 ; j < depth ; j++ ) {
      sb.append( '\t' );
    } 
    
    indentation = sb.toString();
    
    for ( Node node = root.getFirstChild(); node != null ; node = node.getNextSibling() ) {
      StringBuilder bs = new StringBuilder();
      
      switch ( node.getNodeType( ) ) {
        case Node.ELEMENT_NODE:
          
          // Each element gets its own copy of the set, so a declaration is visible only inside
          // that element's subtree and not to its later siblings.
          HashSet<String> currentNamespaces = new HashSet<String>();
          currentNamespaces.addAll(namespaces);

          bs.append(lineSeparator);
          bs.append(indentation);
          bs.append( '<' );
          bs.append( node.getNodeName( ) );
          String namespaceURI = node.getNamespaceURI();
          String prefix = node.getPrefix();
          if(namespaceURI != null && !currentNamespaces.contains(prefix + "/" + namespaceURI)) {
    			  bs.append( " " );
    			  bs.append("xmlns");
    			  if(prefix != null) {
    			    bs.append(":").append(prefix);
    			  }
    			  	  
    			  bs.append( "=\"" );
    			  bs.append( namespaceURI );
    			  bs.append( '"' );
    			  currentNamespaces.add(prefix + "/" + namespaceURI);
    	  }
          
          NamedNodeMap nnm = node.getAttributes( );
          if ( nnm != null ) {
            int length = nnm.getLength( );
            Node current = null;
            for ( int i = 0 ; i < length ; i++ ) {
              current = nnm.item( i );
              String attrNSURI = current.getNamespaceURI();
              String attrPrefix = current.getPrefix();
              if ("http://www.w3.org/2000/xmlns/".equals(attrNSURI)) {
              	attrNSURI = current.getNodeValue();
              	if("xmlns".equals(attrPrefix)){
              		attrPrefix = current.getLocalName();
              	} else {
              		attrPrefix = null;
              	}
              	if(currentNamespaces.contains(attrPrefix + "/" + attrNSURI)) {
              		continue;
              	}
              	currentNamespaces.add(attrPrefix + "/" + attrNSURI); 
              } else if(attrNSURI != null && !currentNamespaces.contains(attrPrefix + "/" + attrNSURI)) {           	
		              bs.append( ' ' );
					  bs.append( "xmlns" );
					  if(attrPrefix != null && attrPrefix.length() > 0) {
			    		bs.append( ':' ).append( attrPrefix );
					  }
					  bs.append( '=' );
					  bs.append( '"' );
					  bs.append( attrNSURI );
					  bs.append( '"' );
					  currentNamespaces.add(attrPrefix + "/" + attrNSURI);
               }
              bs.append( ' ' ).append( current.getNodeName( ) ).append( '=' ).append( '"' ).append( escapeXML(current.getNodeValue(), false) ).append( '"' );
            }
          }
    
          // An element without children is written in self-closing form.
          if ( !node.hasChildNodes( ) ) {
            bs.append('/');
          }
    
          bs.append( '>' );          

          out.write( bs.toString() );         
 
          
          if( node.hasChildNodes( ) ) {  
            writeNode( node, out, depth + 1, lineSeparator, currentNamespaces);
          }          
          break;
        case Node.TEXT_NODE:
          /* a text node that is the only child of its parent keeps its whitespace;
             otherwise whitespace-only text is dropped */
          
          Text d = ( Text ) node;
          Node parent = d.getParentNode();
          boolean pretty = true;
          
          // An only child keeps its whitespace. Whitespace-only text among other siblings is
          // written as "", because pretty mode blanks it out in escapeXML.
          if(parent.getChildNodes().getLength() == 1){
        	 pretty = false;
          }
          
          bs.append( escapeXML( d.getNodeValue( ), pretty) );
          out.write( bs.toString() );
          
          break;
        case Node.CDATA_SECTION_NODE:
          CDATASection cs = ( CDATASection ) node;
          bs.append(lineSeparator);
          bs.append(indentation);
          // CDATA content is written as it is, without escaping.
          bs.append( "<![CDATA[" ).append( cs.getNodeValue() ).append( "]]>" );
          out.write( bs.toString() );
          
          break;
        case Node.PROCESSING_INSTRUCTION_NODE:
          bs.append(lineSeparator);
          bs.append(indentation);
          bs.append( "<?" ).append( node.getNodeName( ) ).append( ' ' ).append( node.getNodeValue() ).append( "?>" );
          out.write( bs.toString() );
          break;
        case Node.COMMENT_NODE:
          bs.append(lineSeparator);
          bs.append(indentation);
          bs.append( "<!--" ).append( node.getNodeValue( ) ).append( "-->" );
          out.write( bs.toString() );
          break;
        default:
          break;
      }
      
      bs = new StringBuilder();
      
      if(node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
        Node child = node.getFirstChild();
        int length = 1;
        if( child.getNextSibling( ) != null ) {
          length = 2;
        }
        
        // A single text child keeps the end tag on the same line, for example <a>x</a>. Any other
        // content puts the end tag on its own indented line.
        if( length == 1 && child.getNodeType() == Node.TEXT_NODE ) {
          bs.append("</");
        }
        else {
	      bs.append(lineSeparator);
	      bs.append(indentation).append("</");
        }
        
        bs.append(node.getNodeName());
        bs.append('>');
      }
      
      if(node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
        out.write(bs.toString());
      }
    }
    out.flush();
  } 

  /** 
   * Replaces any characters which could be evaluated as elements from
   * xml file or with special XML meaning (&lt;, &gt;, ", &amp;) with
   * the correct expression; characters from 127 upwards are written as
   * numeric character references
   * @param in contains the <code>String</code> to be converted to XML acceptable string
   * @param maintainUnchangedIfPretty if <code>true</code>, a whitespace-only
   * input is returned as an empty string
   * @return <code>String</code> containing the XML escaped string
   */
  public static String escapeXML(String in, boolean maintainUnchangedIfPretty) {
    if( in == null) {
      return "";
    }

	// A whitespace-only input becomes "" only in pretty mode. Otherwise it is kept.
	if(maintainUnchangedIfPretty && in.trim().equals("")){
	  return "";
	}

    StringBuffer out = new StringBuffer();
    char[] data = in.toCharArray();
    for (int i = 0; i < data.length; i++) {
      // Characters from 127 up become decimal references, so 'é' (233) is written as "&#233;".
      // Characters outside the 16-bit range arrive as two surrogate chars, and the pair is written
      // as one reference to the full code point, for example "&#128512;".
      if ( data[ i ] >= 127 ) {
        out.append( "&#" );
        if ( Character.isHighSurrogate( data[ i ] ) && i + 1 < data.length && Character.isLowSurrogate( data[ i + 1 ] ) ) {
          out.append( Character.toCodePoint( data[ i ], data[ i + 1 ] ) );
          i++;
        } else {
          out.append( (int) data[ i ] );
        }
        out.append( ';' );
      }
      else {
        // The apostrophe is not escaped, so values must be written inside double quotes, as all
        // callers here do.
        switch ( data[ i ] ) {
          case '<':
	        out.append( "&lt;" );
	        break;
	      case '>':
            out.append( "&gt;" );
	        break;
	      case '"':
            out.append( "&quot;" );
	        break;
	      case '&':
	        out.append( "&amp;" );
	        break;
	      default:
            out.append( data[ i ] );
        }
      }
    }
    
    return out.toString();
 }
  
  /**
   * Extracts the attribute value from an XPath style escaped string.
   * @param str source string containing an XPath style escaped string
   * @return an equivalent unescaped string
   */
  public static String unescapeXPathAttributeValue(String str) {
      return ICEPathStringTokenizer.unescape(str);
  }
  
  /**
   * Escapes the specified value for use as an XPath style attribute value.
   * @param str source string to be escaped
   * @return an equivalent escaped string
   */
  public static String escapeXPathAttributeValue(String str){
      return ICEPathStringTokenizer.escape(str);

  }
  /**
   * Each row pairs a character with its entity name. Order matters, because the derived tables
   * below share these positions.
   */
  private final static String[][] ENTITIES = {
      {"&", "amp"},
      {"<", "lt"},
      {">", "gt"},
      {"\"", "quot"},
      {"'", "apos"}
  };

  private static String entityMap;
  private static String[] quickEntities;
  private static HashMap<String, String> quickRevEntities = new HashMap<String, String>(ENTITIES.length);

  static {
      int l = ENTITIES.length;
      StringBuffer temp = new StringBuffer();

      quickEntities = new String[l];

      // Builds three views of the table. For row 0, entityMap gets "&", quickEntities[0] gets
      // "&amp;", and quickRevEntities maps "amp" to "&". After the loop entityMap is "&<>\"'".
      for (int i = 0 ; i < l ; i++) {
          temp.append(ENTITIES[i][0]);
          quickEntities[i] = "&" + ENTITIES[i][1] + ";";
          quickRevEntities.put(ENTITIES[i][1], ENTITIES[i][0]);
      }

      entityMap = temp.toString();
  }
  
  /**
   * Builds a new factory and XPath object on every call, so no shared XPath state exists between
   * threads. Any failure, including a syntax error or a null path, gives null.
   */
  public static  XPathExpression compileXPath(String path, Hashtable<String, String> nameSpacesMap)  {
    XPathFactory factory;
    try {
      factory = XPathFactory.newInstance();
    
      XPath xpath = factory.newXPath();
      // Prefix bindings are set only when the map is non-empty. Otherwise any prefix in the
      // expression cannot be resolved.
      if(nameSpacesMap != null && !nameSpacesMap.isEmpty()) {
        xpath.setNamespaceContext(new ICENamespaceResolver(nameSpacesMap));
      }
      return xpath.compile(path);
    }
    catch (Exception e) {
     return null;
    }
  }

  /**
   * Class used for NamespaceContext instances creation
   */
  protected static class ICENamespaceResolver implements NamespaceContext {
    /**
     * NameSpaces set, which initial is null
     */
    private Hashtable<String, String> map = null;

    /**
     * Maps each namespace URI to the set of prefixes bound to it.
     */
    private Hashtable<String, HashSet<String>> reversMap = new Hashtable<String, HashSet<String>>(); 
    /**
     * Initialize the NameSpace context with the set specified into the 
     * <code>Hashtable</code>. If the specified parameter is null the context 
     * will have no usefulness.
     */
    ICENamespaceResolver(Hashtable<String, String> map) {
    // just clones the table since it can be modified from outside and not properly used
      if (map != null) {
        // The map is cloned so later changes by the caller do not affect this context.
        this.map = (Hashtable<String, String>) map.clone();
        
        Enumeration<String> keys = this.map.keys();
        // Builds the reverse lookup from URI to prefixes. Several prefixes bound to one URI all
        // end up in the same set.
        while(keys.hasMoreElements()) {
          String key = keys.nextElement();
          String uri = this.map.get(key);
          HashSet<String> set = reversMap.get(uri);
          if(set == null) {
            set = new HashSet<String>();
            reversMap.put(uri, set);
          }
          
          set.add(key);
        }
      }
    }

    /**
     * Returns the Namespace URI bound to the prefix argument in the current 
     * scope. The prefix argument may take the value "" to look for default 
     * namespace. The prefix argument must not be null.
     * The implementation should return "http://www.w3.org/XML/1998/namespace" 
     * when the prefix argument is "xml" and "http://www.w3.org/2000/xmlns/" 
     * when it is "xmlns"
     * @param prefix prefix for which the namespace will be found.
     * It must not be <code>null</code>
     * @return namespaceURI associated to the given name space prefix, the
     * predefined URIs for "xml" and "xmlns", or an empty <code>String</code>
     * when no namespace is bound to the prefix
     * @throws IllegalArgumentException if the <code>prefix</code> parameter
     * is <code>null</code>
     */
    public String getNamespaceURI(String prefix) {

      if(prefix == null) {
        throw new IllegalArgumentException("No prefix provided!");
      } else if ((map != null) && (map.get(prefix) != null)) { // this will take care if map is null
        return map.get(prefix);
      } if (prefix.equals("")) {
        return "";
      } else if (prefix.equals("xml")) {
        return "http://www.w3.org/XML/1998/namespace";
      } else if (prefix.equals("xmlns")) {
        return "http://www.w3.org/2000/xmlns/";
      } else {
        // An unbound prefix maps to "", which XPath treats as no namespace.
        return "";
      }
    }

    /**
     * Returns one prefix to a namespace within the scope of the 
     * <code>namespaceURI</code>.
     * @param namespaceURI associated to the given name space prefix 
     * to be returned. It must not be <code>null</code>   
     * @return a prefix within the scope of the specified <code>namespaceURI</code>, 
     * if there are multiplicities, there is no guarantee which one will be 
     * returned or <code>null</code> if the specified <code>namespaceURI</code> 
     * is not bound to a prefix in the current scope or is not part of the 
     * registered name spaces set 
     * @exception IllegalArgumentException with the <code>String</code> 
     * representation of the <code>namespaceURI</code> parameter if it is 
     * <code>null</code>
     */
    public String getPrefix(String namespaceURI) {
      Iterator iterator = getPrefixes(namespaceURI);
      if(!iterator.hasNext()){
        return null;
      }

      // With several prefixes for one URI, which prefix is returned follows HashSet order and is
      // not fixed.
      return (String) iterator.next();
    }

    /**
     * Returns all prefixes bound to a namespace within the scope of the 
     * <code>namespaceURI</code>. Prefixes and namespace URIs in the read 
     * write container (i.e. <code>map</code>) upon construction of this 
     * context have been taken into account.
     * @param namespaceURI associated to the given name space to be returned
     * its all prefixes. It must not be <code>null</code>
     * @return all the prefixes for this <code>namespaceURI</code> if the 
     * context contains it, otherwise it is returned an empty 
     * <code>Iterator</code>
     * @exception IllegalArgumentException with the <code>String</code> 
     * representation of the <code>namespaceURI</code> parameter if it is 
     * <code>null</code>
     */
    public Iterator<String> getPrefixes(String namespaceURI) {
      Vector<String> prefixes = new Vector<String>();
      
      if(namespaceURI == null) {
        throw new IllegalArgumentException("No namespaceURI provided!");
      } else if (namespaceURI.equals("http://www.w3.org/XML/1998/namespace")) {
        prefixes.add("xml");
      } else if (namespaceURI.equals("http://www.w3.org/2000/xmlns/")) {
        prefixes.add("xmlns");
      } else {
        HashSet<String> set = reversMap.get(namespaceURI);
        if(set != null){
          Iterator<String> iterator = set.iterator();
          while(iterator.hasNext()){
            prefixes.add(iterator.next());
          }
        }        
      }
      
      // The iterator works on its own copy of the prefixes, so it reflects the bindings at the
      // time of the call.
      return new ICEIterator<String>(prefixes);
    }

    /**
     * Embedded classs used for the <code>Iterator</code> instance used in 
     * the NameSpace context creation 
     */
    protected class ICEIterator<E> implements Iterator<E> {
      /**
       * A <code>Vector</code> with all the elements iterating by the 
       * iterator. They are added all to the <code>Vector</code> on the 
       * creation coform specified <code>Vector</code>
       */
      private Vector<E> elements=new Vector<E>();
      
      /**
       * A cursor index for iteration the <code>Vector</code> with elements 
       * iterating, iterating from 0
       */
      private int index = 0;
      
      /**
       * Creates an empty iterator.
       */
      ICEIterator() {}
      
      /**
       * Constructs an <code>Iterator</code> over a <code>Vector</code> which 
       * elements are of type <code>E</code>
       * @param elements <code>Vector</code> of elements over the iterator 
       * will iterate on 
       */
      ICEIterator(Vector<E> elements) {
        if(elements != null){        
            // The vector is copied so the iteration order stays fixed even if the source vector
            // changes later.
            this.elements=(Vector<E>) elements.clone();
        }
      }    
      
      /**
       * Returns true if the iteration has more elements. (In other words, 
       * returns true if next would return an element rather than throwing 
       * an exception.)
       * @return true if the iterator has more elements. 
       */
      public boolean hasNext(){
        return index < elements.size();
      }
      
      /**
       * Returns the next element in the iteration.
       * @return the next element in the iteration.
       * @exception NoSuchElementException iteration has no more elements.
       */
      public E next(){
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        
        return elements.elementAt(index++);
      }
            
      /**
       * Removes from the underlying <code>Collection</code> the last element 
       * returned by the <code>Iterator</code> (optional operation). 
       * Currently this functionality is not implemented
       * @exception UnsupportedOperationException <code>remove</code> method 
       * is not supported by this Iterator. 
       */
      public void remove(){
      	throw new UnsupportedOperationException();
      }
    }
  }
  
  /**
	 * Compare two name space URI to see if they are the same or if at least 
	 * one of them is the wildcard '*' characters (NB: note the conditional
	 * character '|' is not applicable in this case since we are comparing 
	 * the users name space request to the name space from the actual XML
	 * content). 
	 * The comparison will be done also if both of the name space URI are null, 
	 * this case not treated as null.
	 * @param nameSpaceUri1 a <code>String</code> name space URI, on this case
	 * is the one before comparison <code>equals</code> operation
	 * @param nameSpaceUri2 a <code>String</code> name space URI
	 * @return a <code>boolean</code> value, with true if the two specified 
	 * name space URI (Strings) are identical or at least one of them is the 
	 * wildcard or if both mean for the null, or <code>false</code> in other 
	 * case
	 */
	public static boolean areNameSpaceURIsMatching(String nameSpaceUri1, String nameSpaceUri2){
		// "*" on either side matches anything. Otherwise a null request matches only null, and a
		// non-null request must be equal. For example, (null,"a") is false, ("a",null) is false
		// and (null,null) is true.
		if(!"*".equals(nameSpaceUri1) && !"*".equals(nameSpaceUri2)){
    	if(nameSpaceUri1 == null && nameSpaceUri2 != null){
    		return false;
    	}
    	else if(nameSpaceUri1 != null && !nameSpaceUri1.equals(nameSpaceUri2)){
    		return false;
    	}
		}
    	
    	return true;
	}
	
	
	private static void serializeOptimizedNamespaces(Document doc, OutputStream out, String encoding) throws TransformerException {
	    // As in serialize, the writer uses its default charset and the encoding argument is not
	    // applied. The flush at the end of the node writer pushes out the bytes.
	    PrintWriter writer = new PrintWriter(out);
	    
	    synchronized(doc){
	        try {
	            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	            writer.write(System.getProperty("line.separator"));
	            writer.write(System.getProperty("line.separator"));
	            serializeNodeOptimizedNamespaces(doc, writer);
	            if (writer.checkError()) {
	                throw new TransformerException("Error writing the serialized document");
	            }
	        } catch (IOException e) {
	            throw new TransformerException(e.getMessage());
	        }
	
	    }        
	}
	
	
	private static void serializeNodeOptimizedNamespaces( Node node, Writer out) throws IOException {

			// conflicts collects namespaces that clash somewhere in the tree and must be declared
			// where they are used. namespaces collects the rest, which are declared once on the
			// root.
			Vector<NameSpace> conflicts = new Vector<NameSpace>();
			Vector<NameSpace> namespaces = new Vector<NameSpace>();
	
			Element element = null;
			if(Node.ELEMENT_NODE == node.getNodeType()) {
				element = (Element) node;
			} else if(Node.DOCUMENT_NODE == node.getNodeType()) {
				element = ((Document) node).getDocumentElement();
			}
			
			if(element == null) {
				return;
			}
			
	        String lineSeparator = System.getProperty("line.separator");
	                   
			synchronized(element) {//NOTE: not very nice to lock here since the output stream can be a network Stream
			  	out.write( '<' );
			  	out.write( element.getNodeName( ) );
		  	
	            // The whole subtree, including attributes, is scanned before anything else is
	            // written, because the root's declarations depend on every descendant.
	            getElementNamespaces(element, namespaces, conflicts);
	            
			    // namespace if specified
			    String nodeNamespaceURI = element.getNamespaceURI();
			    String prefix = element.getPrefix();
			    NameSpace namespace = null;
			    if(nodeNamespaceURI != null && nodeNamespaceURI.length() > 0) { // have namespace
                  
			        namespace = new NameSpace(prefix, nodeNamespaceURI);
                    // A non-conflicting root namespace is already written by the loop below, so
                    // only a conflicting one is written here.
                    if(conflicts.contains(namespace)){ 
                      out.write( ' ' );
                      out.write("xmlns");
                      if(prefix != null && prefix.length() > 0) {
                          out.write( ":" + prefix);
                      }
                          
                      out.write( '=' );
                      out.write( '"' );
                      out.write( escapeXML( nodeNamespaceURI, false) );
                      out.write( '"' );
                    }
			    }
			    
			    for(NameSpace ns: namespaces) {
		          out.write( ' ');
						out.write( "xmlns" );
						if(ns.prefix != null && ns.prefix.length() > 0) {
				    		out.write( ':' + ns.prefix );
						}
						out.write( '=' );
						out.write( '"' );
						out.write( escapeXML( ns.namespace, false) );
						out.write( '"' );						
			    }
		    
			    // add attributes if there are any
			    NamedNodeMap nnm =  element.getAttributes( );
			    if ( nnm != null ) {
			      int length = nnm.getLength( );
			      Node current = null;
			      String attrNamespaceURI = null;
		          String attrPrefix = null;
		          NameSpace ns = null;
		          
			      for ( int i = 0 ; i < length ; i++ ) {
			        current = nnm.item(i);
			        
			        /*
			         * Now process the attribute namespace URI and prefix.
			         * There are several situations:
			         * - attribute is xmlns or starts with xmlns, it is written only for conflicting namespaces
			         *		that differ from the node's namespace
			         * - attribute has namespace and prefix
			         * 		-> if equals node's namespace URI we change the attribute prefix to equal the node's one
			         * 		-> if conflicts with any namespace we add namespace xmlns:[prefix]="namespace"
			         */
			        attrNamespaceURI = current.getNamespaceURI();
			        attrPrefix = current.getPrefix();
			        if ("http://www.w3.org/2000/xmlns/".equals(attrNamespaceURI)) {
			        	attrNamespaceURI = current.getNodeValue();
			        	if("xmlns".equals(attrPrefix)){
			        		attrPrefix = current.getLocalName();
			        	} else {
			        		attrPrefix = null;
			        	}
			        	
			        	
			            if( !(attrNamespaceURI == null || attrNamespaceURI.length() == 0)) {// may be some xmlns:ns=""
			                ns = new NameSpace(attrPrefix, attrNamespaceURI);
				        	// Existing xmlns attributes are dropped unless they declare a
				        	// conflicting namespace different from the element's own. The
				        	// non-conflicting ones are already emitted from the collected list.
				        	if(!conflicts.contains(ns) || attrNamespaceURI.equals(nodeNamespaceURI)){
				        			continue;
				        	}
			            }
			        } else if(attrNamespaceURI != null && attrNamespaceURI.length() > 0) {
			            
			            if(attrNamespaceURI.equals(nodeNamespaceURI)) { 
			                if(!NameSpace.samePrefix(attrPrefix, prefix)) {
			                    // The attribute's prefix is changed in the live document during
			                    // serialization, so serializing changes the tree.
			                    current.setPrefix(prefix);
			                }
			            } else {
			                ns = new NameSpace(attrPrefix, attrNamespaceURI);
                            if(conflicts.contains(ns)) {
				            	out.write( ' ' );
								out.write( "xmlns" );
								if(attrPrefix != null && attrPrefix.length() > 0) {

								    out.write( ":" + attrPrefix );
								}
								out.write( '=' );
								out.write( '"' );
								out.write( escapeXML( attrNamespaceURI, false ) );
								out.write( '"' );
                            }
			            }
			        }
                    
			          out.write( ' ' );
			          out.write( current.getNodeName( ) );
			          out.write( '=' );
			          out.write( '"' );
			          out.write( escapeXML(current.getNodeValue(), false) );
			          out.write( '"' );
			        }
			    }
			    
	            out.write( '>' );
			    
			    
	            // Passes the conflict list instead of a seen-set, so conflicting namespaces are
	            // declared again on every element that uses them.
	            writeNode( element, out, 1, lineSeparator, conflicts);
	              
			    if (element.getFirstChild() != null &&
	                element.getFirstChild().getNodeType() != Node.TEXT_NODE &&
	                element.getFirstChild().getNodeType() != Node.CDATA_SECTION_NODE ) {             
	                out.write( lineSeparator );
	            }
			  
			  	out.write( "</" + element.getNodeName() + '>' );
			  
			  	out.flush( );
			}
	}

	/**
	 * Walks the whole subtree, attributes included, sorting each namespace into the plain list or
	 * the conflict list. A namespace is never in both lists.
	 */
	private static void getElementNamespaces(Node node, Vector<NameSpace> namespaces, Vector<NameSpace> conflicts) {
	    String namespaceURI = node.getNamespaceURI();
	    String prefix = node.getPrefix();
	    
	    if(Node.ATTRIBUTE_NODE == node.getNodeType()
	        && "http://www.w3.org/2000/xmlns/".equals(namespaceURI)) {
	            // For an xmlns attribute the declared URI is its value. The prefix is its local
	            // name, or null for a bare xmlns default declaration.
	            namespaceURI = node.getNodeValue();
	            prefix = node.getLocalName();
	            if(!"xmlns".equals(node.getPrefix())) {
	                prefix = null;
	            }
	    }
	    
	    if(namespaceURI != null && namespaceURI.length() > 0) {
	        NameSpace ns = new NameSpace(prefix, namespaceURI);
	        
	        Vector<NameSpace> toBeRemoved = new Vector<NameSpace>();
	        
	        for(NameSpace item: namespaces) {
	            // A clash moves both parties into conflicts. For example, ("a","x.com") against
	            // ("a","y.com") clash through the shared prefix, and ("a","x.com") against
	            // ("b","x.com") clash through the shared URI.
	            if(ns.conflict(item)) {
	                if(!conflicts.contains(ns)) {
	                    conflicts.add(ns);
	                    toBeRemoved.add(ns);
	                }
	                
	                if(!conflicts.contains(item)) {
	                    conflicts.add(item);
	                    toBeRemoved.add(item);
	                }
	            } 
	        }
	        
	        // Removal is deferred so the list is not changed while it is being iterated.
	        for(NameSpace item: toBeRemoved) {
	            namespaces.remove(item);
	        }
	        
	        for(NameSpace item: conflicts) {
	            // A namespace that clashes with an entry already in conflicts also becomes a
	            // conflict, even if it clashes with nothing in the plain list.
	            if(ns.conflict(item) && !conflicts.contains(ns)) {
	                conflicts.add(ns);
	                namespaces.remove(ns);
	                break;
	            }
	        }
	        
	        if(!conflicts.contains(ns) && !namespaces.contains(ns)){
	            namespaces.add(ns);
	        } 
	    }
	    
	    NamedNodeMap attributes = node.getAttributes();
	    if(attributes != null) {
	        for(int i=0; i<attributes.getLength(); i++) {
	            getElementNamespaces(attributes.item(i), namespaces, conflicts);
	        }
	    }
	    
	    NodeList childNodes = node.getChildNodes();
	    for(int i=0; i<childNodes.getLength(); i++) {
	        getElementNamespaces(childNodes.item(i), namespaces, conflicts);
	    }
	}

	
	
	private static void writeNode( Node root, Writer out, int depth, String lineSeparator, Vector<NameSpace> conflicts) throws IOException {
        
		String indentation = null;
		StringBuffer sb = new StringBuffer();
        
		for( int j = 0 ; j < depth ; j++ ) {
		  sb.append( '\t' );
		} 
        
		indentation = sb.toString();
	
		for ( Node node = root.getFirstChild(); node != null ; node = node.getNextSibling() ) {
		  StringBuffer bs = new StringBuffer();
	        switch ( node.getNodeType( ) ) {
	            case Node.ELEMENT_NODE:
	                
	                bs.append(lineSeparator);
	                bs.append(indentation);
	                bs.append( '<' );
	                bs.append( node.getNodeName( ) );

	                String nodeNamespaceAttr = null;
	                // namespace if specified
	                String namespaceURI = node.getNamespaceURI();
	                String prefix = node.getPrefix();
	                if(namespaceURI != null && namespaceURI.length() > 0) {
	                    NameSpace ns = new NameSpace(prefix, namespaceURI);
	                    if(conflicts.contains(ns)) {
	                        bs.append( ' ' );
	                        if(prefix != null && prefix.length() > 0) {
	                            nodeNamespaceAttr = "xmlns:" + prefix;
	                        } else {
	                            nodeNamespaceAttr = "xmlns";
	                        }
	                        bs.append(nodeNamespaceAttr);
	                        
	                        bs.append( '=' );
	                        bs.append( '"' );
	                        bs.append( node.getNamespaceURI() );
	                        bs.append( '"' );
	                    }
	                } 
	                        
	                // add attributes if there are any
	                NamedNodeMap nnm = node.getAttributes( );
	                // Attributes are read only in the element branch, where getAttributes() is
	                // never null.
	                int l2 = nnm.getLength();
	                Node nn = null;
	                
	                for(int k=0; k<l2; k++){
	                    nn = nnm.item(k);
	                   
	                    // verify if was already declared namespace for this node as xmlns and namespace or xmlns:prefix and prefix
	                    if(nodeNamespaceAttr != null && nodeNamespaceAttr.equals(nn.getNodeName())) {
	                        // skip if it already dealt with it
	                        continue;
	                    }
	                    
                        /*
                         * Now process the attribute namespace URI and prefix.
                         * There are several situations:
                         * - attribute is xmlns or starts with xmlns, it is written only for conflicting namespaces
                         *		that differ from the node's namespace
                         * - attribute has namespace and prefix
                         * 		-> if equals node's namespace URI we change the attribute prefix to equal the node's one
                         * 		-> if conflicts with any namespace we add namespace xmlns:[prefix]="namespace"
                         */
	                    String attrNamespaceURI = nn.getNamespaceURI();
				        String attrPrefix = nn.getPrefix();
				        if ("http://www.w3.org/2000/xmlns/".equals(attrNamespaceURI)) {
				        	attrNamespaceURI = nn.getNodeValue();
				        	if("xmlns".equals(attrPrefix)){
				        		attrPrefix = nn.getLocalName();
				        	} else {
				        		attrPrefix = null;
				        	}
				        	
				        	
				            if( !(attrNamespaceURI == null || attrNamespaceURI.length() == 0)) {// may be some xmlns:ns=""
				                NameSpace ns = new NameSpace(attrPrefix, attrNamespaceURI);
					        	// As at the root, only xmlns attributes for conflicting namespaces
					        	// other than the element's own are kept.
					        	if(!conflicts.contains(ns) || attrNamespaceURI.equals(namespaceURI)){
					        			continue;
					        	}
				            }
				        } else if(attrNamespaceURI != null && attrNamespaceURI.length() > 0) {
				            
				            if(attrNamespaceURI.equals(namespaceURI)) { 
				                if(!NameSpace.samePrefix(attrPrefix, prefix)) {
				                	// The attribute's prefix is changed in the live document
				                	// during serialization.
				                	nn.setPrefix(prefix);
				                }
				            } else {
				                NameSpace ns = new NameSpace(attrPrefix, attrNamespaceURI);
	                            if(conflicts.contains(ns)) {
					            	bs.append( ' ' );
									bs.append( "xmlns" );
									if(attrPrefix != null && attrPrefix.length() > 0) {

									    bs.append( ":" ).append( attrPrefix );
									}
									bs.append( '=' );
									bs.append( '"' );
									bs.append( escapeXML( attrNamespaceURI, false ) );
									bs.append( '"' );
	                            }
				            }
				        }
	                    
	                    bs.append( ' ' ).append( nn.getNodeName( ) ).append( '=' ).append( '"' );
	                    bs.append( escapeXML(nn.getNodeValue(), false) );
	                    bs.append( '"' );
	                }
	                 
	        
	                if ( !node.hasChildNodes( ) ) {
	                    bs.append( '/');
	                }
	        
	                bs.append( '>');          
	              
	                break;
	            case Node.TEXT_NODE:
	            // Unlike the other writer, CDATA sections are escaped as text here and lose their
	            // CDATA markers.
	            case Node.CDATA_SECTION_NODE:
	              /* a text node that is the only child of its parent keeps its whitespace;
	                 otherwise whitespace-only text is dropped */
	              Text d = ( Text ) node;
	              Node parent = d.getParentNode();
	              boolean pretty = true;
	              
	              if(parent.getChildNodes().getLength() == 1){
	            	 pretty = false;
	              }
	              
	              bs.append( escapeXML( d.getNodeValue( ), pretty) );
	              
	              break;
	            case Node.PROCESSING_INSTRUCTION_NODE:
	              bs.append(lineSeparator);
	              bs.append(indentation);
	              bs.append( "<?" ).append( node.getNodeName( ) ).append( ' ' ).append( node.getNodeValue() ).append( "?>" );
	              
	              break;
	            case Node.COMMENT_NODE:
	              bs.append(lineSeparator);
	              bs.append(indentation);
	              bs.append( "<!--" ).append( node.getNodeValue( ) ).append( "-->" );

	              break;
	            default:
	              break;
	        }
	
	        
          // write the start of the current node, then its children
	      out.write(bs.toString());
	      
          // The start tag is written before the recursion, so children follow it directly in the
          // output.
          if( node.hasChildNodes( ) ) {  
	          writeNode( node, out, depth + 1, lineSeparator, conflicts);
          }          
	      
	      
	      bs = new StringBuffer();
	      if(node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
		        Node child = node.getFirstChild();
		        int length = 1;
		        if( child.getNextSibling( ) != null ) {
		          length = 2;
		        }
		        
		        if( length == 1 && child.getNodeType() == Node.TEXT_NODE ) {
		          bs.append("</");
		        }
		        else {
			      bs.append(lineSeparator);
			      bs.append(indentation).append("</");
		        }
		        
		        bs.append(node.getNodeName());
		        bs.append('>');
	      }
 
	      // For non-element nodes, or elements without children, this writes an empty string.
	      out.write(bs.toString());
	    }
	    out.flush();
  } 

	/**
	 * Class to manage the name spaces and name spaces prefixes
	 */
	public static class NameSpace {
	    
	    /**
	     * A null prefix stands for the default namespace. The namespace field must be non-null,
	     * because equals and conflict call methods on it. Every caller here creates instances only
	     * with a non-empty URI.
	     */
	    String prefix;
	    
	    String namespace;
	    
	    public NameSpace(String prefix, String namespaceURI) {
	        this.prefix = prefix;
	        this.namespace = namespaceURI;
	    }
	    

        /**
         * Checks if the namespaces prefixes are the same
         * @param prefix1 could be <code>null</code> which means default namespace prefix
         * @param prefix2 can be <code>null</code>, which means default namespace prefix
         * @return if any of the two parameters is not null, then they must be exactly
         * equal for the <code>samePrefix</code> method to return true.
         * If both parameters are <code>null</code>, then both represent default namespace
         * prefix so they are identical
         */
        public static boolean samePrefix(String prefix1, String prefix2) {
            if(prefix1 == null) {
                if(prefix2 == null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return prefix1.equals(prefix2);
            }
        }

        /**
         * Verifies if two models have a conflict
         * @param ns NameSpace to be compared
         * @return <code>true</code> if exactly one of prefix and namespace
         * URI is the same for both, otherwise <code>false</code>
         */
        public boolean conflict(NameSpace ns) {
            if(ns != null) {            
                // A conflict means exactly one of prefix and URI is shared. For example, ("a","x")
                // against ("a","y") is true, ("a","x") against ("a","x") is false, and ("a","x")
                // against ("b","y") is false.
                if((samePrefix(prefix, ns.prefix) ^ namespace.equals(ns.namespace))) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean equals(Object ns) {
            if(this == ns) {
                return true;
            }
            
            if(ns instanceof NameSpace) {
                NameSpace toCompare = (NameSpace)ns;
                
                // Two null prefixes count as equal, which matches hashCode, where both give the
                // same "null&uri" string.
                if(!samePrefix(prefix, toCompare.prefix)) {
                    return false;
                }
                
                if(!namespace.equals(toCompare.namespace)){
                    return false;
                }
                
                return true;
            }
            
            return false;
        }
        
        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal instances hash alike. A null
            // prefix hashes as the text "null".
            return (prefix + "&" + namespace).hashCode();
        }
        
        @Override
        public String toString() {
            return prefix + "&" + namespace;
        }
	}
    
    /**
     * A demonstration that builds a small document with mixed prefixes and attribute namespaces.
     * It prints the plain and optimized serializations, then parses the optimized output and
     * serializes it again both ways, so the two results can be compared.
     */
    public static void main(String[] args) 
    {
        try {
          Document xmlDoc = ICEXmlUtil.createXmlDocument();

          Element root2 = xmlDoc.createElementNS("a.com", "root");
          root2.setAttributeNS("a.com", "b:attr", "value");
          root2.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:c", "c.com");
          xmlDoc.appendChild(root2);

          Element elem = xmlDoc.createElementNS("a.com", "a:elem");
          elem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:d", "d.com");
          root2.appendChild(elem);
          
          Element elem2 = xmlDoc.createElementNS("a.com", "b:elem");
          root2.appendChild(elem2);

          Element elem3 = xmlDoc.createElementNS("a.com", "elem");
          elem3.setAttributeNS("a.com", "b:attr", "value");
          elem2.appendChild(elem3);

          ICEXmlUtil.serialize(xmlDoc, System.out, false);

          ByteArrayOutputStream os = new ByteArrayOutputStream();
          
          try {
              ICEXmlUtil.serialize(xmlDoc, os, true);
              String string3 = os.toString(ICEXmlUtil.DEFAULT_ENCODING);
              System.out.println("\noptimized:");
              System.out.println(string3);

              // Parses the optimized output again, which checks that its namespace declarations
              // form well-formed XML.
              Document newDoc3 = ICEXmlUtil.createXmlDocument(string3, false);

              System.out.println("\n=====================\n Old serialization"
                      + " of new serialization result:");
              os = new ByteArrayOutputStream();
              ICEXmlUtil.serialize(newDoc3, os, false);
              String string4 = os.toString(ICEXmlUtil.DEFAULT_ENCODING);
              System.out.println(string4);

              System.out.println("\n=====================\n New serserialization "
                      + "of new serialization result:");
              os = new ByteArrayOutputStream();
              ICEXmlUtil.serialize(newDoc3, os, true);
              string3 = os.toString(ICEXmlUtil.DEFAULT_ENCODING);
              System.out.println(string3);
          } catch (TransformerException e) {
              e.printStackTrace();
          } 
      } catch (Throwable t) {
          t.printStackTrace();
      }
    }    
}
