package com.soldetix.ice.util.query.xml;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.MuseNamespaces;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.data.xml.path.ICEPathStringTokenizer;
import com.soldetix.ice.util.data.xml.path.ICEPathToken;
import com.soldetix.ice.util.query.ICEISR;
import com.soldetix.ice.util.query.ICEQueryException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ISR backed by a DOM Document; remap rewrites that document in place.
 */
public class ICEXmlISR implements ICEISR
{
    private Document isr = null;
    
    ICEXmlISR(Document query)
    {
        this.isr = query;
    }

    /**
     * Returns a textual representation of this object.
     *
     * @return string the String generated from the query.
     */
    public String toString()
    {
        return ICEXmlUtil.documentToString(this.isr);
    }

    /**
     * Returns a xml representation of this object.
     *
     * @return isr the object converted to Document format.
     */
    public Document toXml()
    {
        return this.isr;
    }

	/**
	 * This method shall remap the query, so that the search can be conducted in the specified adaptation package Metadata. 
	 * If ISR checking is enabled, the remapped query shall be validated.
	 *
	 * @param cpb the document describing the supported attributes (may be null).
	 * @param pmf the document holding the mappings.
	 * @throws ICEQueryException: If any errors is produced when running the query.
	 */
	public void remap(Object cpb, Object pmf) throws ICEQueryException 
	{
    boolean cpbPresent = false;

    // Without a PMF the query is left unchanged and no validation is done.
    if(pmf == null) // PMF must be present
    {
        return;
    }

    if(cpb != null)
    {
        cpbPresent = true;
    }

    /* To help represent CPB map we define a HashMap
          <Element_name, Vector of Properties objects>
       The properties objects represent the list of attributes amd their values for an given element		
    */
    HashMap cpbElements = new HashMap();

    /* Set of BASIC elements i.e. elements that take any values    
       the search in this case is based only on the element name */
    HashSet cpbBasicElements = new HashSet();

    if(cpbPresent)
    {
	    Vector result = parseCPBTree((Document)cpb);
    	// A CPB without SUPPORTED_ATTRIBUTES stops the remap silently, with no validation.
    	if (result == null) return;

	    cpbElements = (HashMap) result.get(0);
    	cpbBasicElements = (HashSet) result.get(1);
    };

    /* To help represent PMF map we define a HashMap
            <Element_name, Vector of 
                      Vector<Properties object with the required attributes,
                      Replacement Mapping name,
                      Properties object representing list of attributes and their values>>
    */
    HashMap pmfElements = new HashMap();
    String defaultMapping = "";
    Vector defaultTempMap;
    String defaultMappingName;
    Properties defaultMappingProperties;

    {    
        NodeList pmfElementNodeList = ((Document)pmf).getElementsByTagName("MAPPINGS");
        Element pmfElement = null;
        if (pmfElementNodeList.getLength() > 0)	
	        pmfElement = (Element)pmfElementNodeList.item(0);	
	
        // A PMF without a MAPPINGS element also leaves the query unchanged.
        if (pmfElement == null)	return;
	
	    defaultMapping = pmfElement.getAttribute("unsupported");	
	
        // The unsupported attribute names the element that replaces nodes that cannot be mapped;
        // if it yields no element name, getElementWithAtributes throws a NullPointerException.
        defaultTempMap = getElementWithAtributes(defaultMapping);
        defaultMappingName = (String) defaultTempMap.get(0);
        defaultMappingProperties = (Properties) defaultTempMap.get(1);
	
        pmfElements = parsePMFTree(pmfElement); 
    }

    boolean moreNodes = true;
    // Assumes the ISR has an EXPRESSION element; without one currentRoot is null and the walk
    // throws.
    Node currentRoot = isr.getElementsByTagName("EXPRESSION").item(0);
    Vector queue = new Vector();
    // The queue keeps every element that has been visited, and index walks through it, so children
    // are processed level by level.
    int index = -1;

    // breadth-first walk over the elements below EXPRESSION
    while (moreNodes)
    {
        moreNodes = false; 
        NodeList isrNodes = currentRoot.getChildNodes();

        for (int i=0; i<isrNodes.getLength(); i++)
        {
            Node currentNode = isrNodes.item(i);

            boolean supportedNode = false; // flag used to identify if the current node syntax is supported by the ISR 
            
            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                // The original node is queued before it may be replaced; its children are still
                // walked later from that detached node.
                queue.add(currentNode);

                // Only leaf elements whose sole child is text are remapped; elements with children
                // are only walked through.
                if (hasChildTextNode(currentNode))
                {
                    // The text child is copied shallowly because the original node is removed from
                    // the tree when it is replaced.
                    Node textValue = currentNode.getFirstChild().cloneNode(false); // clone of the text part, added to the node which will replace the current node
                    String nodeName = currentNode.getNodeName();
                    Properties attributes = new Properties();
                    NamedNodeMap attributesMap = currentNode.getAttributes();
                    
                    // Get all attributes of the current node 
                    for (int j=0; j<attributesMap.getLength(); j++)
                    {
                        Node attributeField = attributesMap.item(j);
                        attributes.setProperty(attributeField.getNodeName(), attributeField.getNodeValue());
				    }

                    // if CPB get all supported attributes and attributes content for the current node
                    if (cpbPresent)
                    {
                        if (cpbBasicElements.contains(nodeName)) // basic element go to the next one
                            supportedNode = true;

                        // An element with attributes is supported only if every attribute name and
                        // value pair appears in at least one of its CPB entries.
                        if (!supportedNode && cpbElements.containsKey(nodeName) && !attributes.isEmpty())
                        {
                            Enumeration nodeAttributeKeys = attributes.keys();				

                            Vector tempCPBElement=(Vector)cpbElements.get(nodeName); // contains Properties objects, each for an element

                            boolean allAttributesSupported = true;

                            while (nodeAttributeKeys.hasMoreElements())
                            {
                                String attributeName = (String) nodeAttributeKeys.nextElement();
                                String attributeValue = attributes.getProperty(attributeName);
                                boolean found = false;
                                
                                for (int j=0; j<tempCPBElement.size(); j++)
                                {
                                    Properties tempUnMapProperties = (Properties) tempCPBElement.get(j);

                                    // check to see if these attributes with these values are specified
                                    if (tempUnMapProperties.containsKey(attributeName) && tempUnMapProperties.getProperty(attributeName).equals(attributeValue))
                                    {
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found)
                                {
                                    allAttributesSupported = false;
                                    break;
                                }
                            }

                            if (allAttributesSupported)
                            {
                                supportedNode = true;
                            }

                        }
                    }

                    if (pmfElements.containsKey(nodeName)) // found the node in the PMF map
                    {
                        Vector tempPMFElement = (Vector) pmfElements.get(nodeName); // each entry holds the required attributes, the new element name and the new attributes
		
                        boolean match = false;

                        String newElementName = null;
                        Properties newElementAttributes = null;

                        // Never set to true, so the first PMF entry with no required attributes is
                        // always taken.
                        boolean first = false;

                        int maxWeight = 0;

                        int k;

                        // Look for a mapping without required attributes (simple replace)
                        for (k=0; k<tempPMFElement.size(); k++)
                        {
                            Vector currentPMFVector = (Vector) tempPMFElement.get(k); // this element contains info about an possible map
                            Properties oldElementAttributes = (Properties) currentPMFVector.get(0); // these attributes must exist for a simple replacement
                            String tempName = (String) currentPMFVector.get(1);
                            Properties tempProperties = (Properties) currentPMFVector.get(2);
                            
                            // An entry with no required attributes is the default mapping for that
                            // element name.
                            if (oldElementAttributes.keySet().isEmpty() && (!first)) // simple replace case
                            {
                                newElementName = tempName;
                                newElementAttributes = tempProperties;
                                
                                match = true;
                                break;
                            }
                        }

                        // Look for the mapping matching most of the node's attributes
                        for (k=0; k<tempPMFElement.size(); k++)
                        {
                            Vector currentPMFVector = (Vector) tempPMFElement.get(k); // this element contains info about an possible map
                            Properties oldElementAttributes = (Properties) currentPMFVector.get(0); // these attributes must exist for a simple replacement
                            String tempName = (String) currentPMFVector.get(1);
                            Properties tempProperties = (Properties) currentPMFVector.get(2);
                            
                            Enumeration e = oldElementAttributes.keys();

                            int weight = 0;

                            while (e.hasMoreElements())
                            {
                                String attributeName = (String) e.nextElement();
                                String attributeValue = oldElementAttributes.getProperty(attributeName);

                                if (attributes.containsKey(attributeName) && attributes.getProperty(attributeName).equals(attributeValue))
                                {
                                    weight++;
                                }
                            }

                            // The comparison is strict, so with equal weights the earlier entry
                            // wins; a weighted match overrides the simple replace only when at
                            // least one attribute matches.
                            if (weight > maxWeight) // Check for the best match so far
                            {
                                maxWeight = weight;

                                newElementName = tempName;
                                newElementAttributes = tempProperties;
                                match = true;
                            }
                        }

                        // Current node was found in PMF map so we'll replace it with the corresponding one from PMF
                        if (match)
                        {
                            // After the replacement, nodeName and attributes still describe the
                            // original node, which the CPB checks below use.
                            replaceNode(currentNode, newElementName, newElementAttributes, textValue);
                        }

                        // Still check for possible matches in CPB	    
                        if (cpbPresent)
                        {
                            if (cpbElements.containsKey(nodeName)) // found the node in the CPB map
                            {
                                // Only index 0 of the CPB entries is read; the loop runs as many
                                // times as there are PMF entries but checks the same entry each
                                // time.
                                Vector tempCPBElement=(Vector)cpbElements.get(nodeName); // only the first CPB entry is considered
                            
                                for (int k1=0; k1<tempPMFElement.size(); k1++)
                                {
                                    Properties tempUnMapProperties = (Properties) tempCPBElement.get(0);

                                    Enumeration e = tempUnMapProperties.keys();

                                    int weight = 0;

                                    while (e.hasMoreElements())
                                    {
                                        String attributeName = (String) e.nextElement();
                                        String attributeValue = tempUnMapProperties.getProperty(attributeName);

                                        if (attributes.containsKey(attributeName) && attributes.getProperty(attributeName).equals(attributeValue))
                                        {
                                            weight++;
                                        }
                                    }

                                    if (weight > maxWeight) // possible new map 
                                    {
                                        maxWeight = weight;			
                                        
                                        newElementAttributes = tempUnMapProperties;
                                        match = true;
                                    }
                                }    
                            }
                        }

                        // Unmapped and unsupported nodes get the default element, which keeps the
                        // node's own attributes over the default ones.
                        if (!match && !supportedNode) // this node couldn't be mapped to anything
                        {
                            replaceNode(currentNode, attributes, defaultMappingName, defaultMappingProperties, textValue);
                        }
                    }
                    else // this node doesn't exist in PMF map 
                    if (!supportedNode) // also in CPB => replace it with default value
                    {
                        replaceNode(currentNode, attributes, defaultMappingName, defaultMappingProperties, textValue);
                    }
                }
            } 	 
        }

        // Moves to the next queued element; the walk ends when all queued elements have had their
        // children scanned.
        index++;

        if (index < queue.size())
        {
            moreNodes = true;
            currentRoot = (Node) queue.get(index);
        }
    } ////  while
    
    //validate the remapped isr
    if(ICECore.CHECK_ISR)
    {
        try
	        {
	        ICEXmlISRFactory.validateISR(this);
	        }
        catch(SAXException e)
	        {
	        throw new ICEQueryException(e.getMessage());
	        }
        catch(IOException e)
	        {
	        throw new ICEQueryException(e.getMessage());
	        }
        } //done

	} //end remap
	
	/**
	 * Parses a path expression into an element name and its attribute values.
     * @param elementValue of type String: The path expression.
	 * @return Vector holding the element name at index 0 and the attributes as Properties at index 1.
	 */
    private static Vector getElementWithAtributes(String elementValue)
    {
        Vector result = null; 
        String elementName = null;
        Properties attributesMapValues = new Properties();

        ICEPathStringTokenizer path = new ICEPathStringTokenizer(elementValue);

        String attributeName = null;
        ICEPathToken token = null;
        
        while (path.hasMoreTokens())
        {
            token = path.nextToken();

            if (token == null) continue;

            String tokenStr = token.getValue();

            if (tokenStr == null) continue;

            switch(token.getType())
            {
                // Token types 9, 2 and 3 come from ICEPathStringTokenizer; an attribute value is
                // stored under the most recently read attribute name.
                case 9: // element name
                    elementName = tokenStr;
                    result = new Vector();
                    result.addElement(elementName);
                    break;
                case 2: // attribute name
                    attributeName = tokenStr;
                    break;
                case 3: // attribute value
                    attributesMapValues.put(attributeName, tokenStr);
                    break;
            }
        }
        // If no element-name token was found, result is still null and this line throws a
        // NullPointerException.
        result.addElement(attributesMapValues);
        return result;
    }

    /**
     * Tells whether the node has exactly one child and that child is a text node.
     */
    private boolean hasChildTextNode(Node node)
    {
        // An element holding a single child element or a CDATA section is not counted.
        if ((node.getChildNodes().getLength() == 1) && (node.getFirstChild().getNodeType() == Node.TEXT_NODE))
            return true;
        return false;
    }

    private Node replaceNode(Node currentNode, String newElementName, Properties newElementAttributes, Node textValue)
    {
        return replaceNode(currentNode, null, newElementName, newElementAttributes, textValue);
    }

    /**
     * Replaces the node with a new element holding the given attributes and text; returns the parent or null if there is none.
     */
	private Node replaceNode(Node currentNode, Properties currentNodeAttributes, String newElementName, Properties newElementAttributes, Node textValue)
    {
        // A node without a parent cannot be replaced, so null is returned and the tree is not
        // changed.
        Node parentNode = currentNode.getParentNode();

        if (parentNode == null) 
            return null;
        else 
        { 
            Element newNode = isr.createElement(newElementName);
            Enumeration keys = newElementAttributes.keys();

            // Add all attributes form the PMF map
            while (keys.hasMoreElements())
            {
                String attributeName = (String) keys.nextElement();
                newNode.setAttribute(attributeName, newElementAttributes.getProperty(attributeName));
            }

            // Add all attributes from the simple dublincore element specification
            if (currentNodeAttributes != null)
            {
                keys = currentNodeAttributes.keys();

                while (keys.hasMoreElements())
                {
                    String attributeName = (String) keys.nextElement();
                    newNode.setAttribute(attributeName, currentNodeAttributes.getProperty(attributeName));
                }
            }

            newNode.appendChild(textValue);
            parentNode.replaceChild(newNode, currentNode);

            return parentNode;
        }
    }

    /**
     * Builds the PMF map: element name to a Vector of mappings (required attributes, new element name, new attributes).
     */
    public static HashMap parsePMFTree(Node pmfRoot)
    {
        HashMap pmfElements = new HashMap();

        NodeList pmfNodes = pmfRoot.getChildNodes();
	
        // Now parse each pmfNode and store it's associated info (mappings) in a vector
        for (int i=0; i<pmfNodes.getLength(); i++)
        {
            Node currentNode = pmfNodes.item(i);

            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                String currentNodeName = currentNode.getNodeName();
                Properties attributes = new Properties(); 
                NamedNodeMap attributesMap = currentNode.getAttributes();
                
                // Get all attributes of the current node 
                if (attributesMap != null)
                {
                    for (int j=0; j<attributesMap.getLength(); j++)
                    {
                        Node attributeField = attributesMap.item(j);
                        attributes.setProperty(attributeField.getNodeName(), attributeField.getNodeValue());
                    }    
                }
			
                String currentMapValue = null;
			
                if (currentNode.hasChildNodes())
                {
                    // Make sure we get the MAP entry from the PMF tree
                    Node child = ((Element)currentNode).getElementsByTagName("MAP").item(0);
                    currentMapValue = child.getFirstChild().getNodeValue();
                }
			
                // An entry without child nodes passes null here as the path.
                Vector tempMap = getElementWithAtributes(currentMapValue); // check if this corresponds to an element with attributes 
		
                Vector tempVector = new Vector(); // supplementary structure
                tempVector.add(attributes);
                tempVector.add(tempMap.get(0));
                tempVector.add(tempMap.get(1));
			
                Vector pmfElementValue = null;
			
                // One element name can have several mappings; they are kept in document order, and
                // that order decides ties.
                if (pmfElements.containsKey(currentNodeName))
                    // element already found in map => just get the vector of values
                    pmfElementValue = (Vector) pmfElements.get(currentNodeName); 
                else // we have a new element in map => create the vector first
                {
                     pmfElementValue = new Vector();
                     pmfElements.put(currentNodeName, pmfElementValue);
                }

                pmfElementValue.add(tempVector);
            }
        }

        return pmfElements; 
    }

    /**
     * Builds the CPB map and the set of basic elements; returns null if there is no SUPPORTED_ATTRIBUTES element.
     */
    public static Vector parseCPBTree(Document cpb)
    {
        HashMap cpbElements = new HashMap();

        HashSet cpbBasicElements = new HashSet();

        NodeList cpbElementNodeList = cpb.getElementsByTagName("SUPPORTED_ATTRIBUTES");

        Node cpbElement = null;

        if (cpbElementNodeList.getLength() > 0)	
            cpbElement = cpbElementNodeList.item(0);	
        else return null;

        NodeList cpbNodes = cpbElement.getChildNodes();

        // Now parse each cpbNode and store it's associated info in a vector
        for (int i=0; i<cpbNodes.getLength(); i++)
        {
            Node currentNode = cpbNodes.item(i);

            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                String nodeName = currentNode.getNodeName();

                Properties attributes = new Properties(); 
                NamedNodeMap attributesMap = currentNode.getAttributes();
                
                // Get all attributes of the current node 
                if (attributesMap != null)
                {
                    for (int j=0; j<attributesMap.getLength(); j++)
                    {
                        Node attributField = attributesMap.item(j);
                        attributes.setProperty(attributField.getNodeName(), attributField.getNodeValue());
                    }    
                }

                Vector cpbElementValue = null;
            
                if (cpbElements.containsKey(nodeName))
                    // element already found in map => just get the vector of values
                    cpbElementValue = (Vector) cpbElements.get(nodeName); 
                else // we have a new element in map => create the vector first
                {
                     cpbElementValue = new Vector();
                     cpbElements.put(nodeName, cpbElementValue);
                }
        
                cpbElementValue.add(attributes);
            
                // elements without attributes are basic elements
                if (attributes.size() == 0)
                    cpbBasicElements.add(nodeName);
            }
        }

        Vector result = new Vector();
        result.add(cpbElements);
        result.add(cpbBasicElements);

        return result;
    }
	
    /**
     * Sets the schema location attributes on the root element of the ISR for the given query type.
	 * @param queryType defines the version of the accepted query. Important for identifying the adaptation package schema.
     * @return boolean reflects the status of the resulted operation.
	 */
	public boolean setISRSchema(String queryType)
	{
		String isrSchemaLocation = MuseNamespaces.getInstance().getISRSchema(queryType); 
		if( isrSchemaLocation == null || isrSchemaLocation.trim().length() == 0)
			return false;

		Element root = null;
		if(isr == null || (root = isr.getDocumentElement()) == null)
			return false;

		// add two attributes for not namespaced schemas
		root.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");

		// resolve configuration variables in the schema location
		root.setAttribute("xsi:noNamespaceSchemaLocation", new File(ICEConfiguration.resolveVariables(isrSchemaLocation)).toURI().toString());
		return true;
	}	
	

} //end ICEXmlISR
