/*
 * Parses an NCIP server response string into a DOM document and pulls values out of it into a map
 * from tag name to lists of NCIPValue. The constructor only stores the raw text; parseData or
 * getCustomNodeValue first strips each "<!...>" section, parses the rest once and caches the
 * document for later calls. parseData walks the whole tree and hands each node whose name appears
 * in NCIPConstants.NATIVE_DATA_NODES to processInformationNode, which reads it as Simple, Complex,
 * Dependent or DataWrapper and appends the result; getInformationValue then reads that map. Every
 * loop over nodes or text also checks the session and stops once getRunnable returns false.
 */
package com.soldetix.ice.util.ncip.data;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ncip.NCIPConstants;
import com.soldetix.ice.util.ncip.NCIPSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class holds the data of a NCIP message which is represented in a string format.
 */

public class NCIPResponseMessage {

    /**
     * The response returned from the NCIP server as a string.
     */
    private String messageString;
    /**
     * The NCIP Session used to communicate with the NCIP server
     */
    private NCIPSession ncipSession;
    /**
     * Keyed by node name, except for top-level Dependent nodes, which are keyed by a value read
     * from their children; each list keeps values in the order the nodes were met, so a tag seen
     * three times has three entries.
     */
    private Map<String, ArrayList<NCIPValue>> extractedInformation = new HashMap<String, ArrayList<NCIPValue>>();
    /**
     * Built lazily from messageString by generateXMLDocument and then reused; it stays null if the
     * text is null or parsing throws.
     */
    private Document responseXML = null;

    /**
     * Constructor
     */
    public NCIPResponseMessage() {

    }

    /**
     * Constructor
     */
    public NCIPResponseMessage(NCIPSession ncipSession, String message) {
        // The session is used by every scanning loop, so a null session makes parseData,
        // getCustomNodeValue and determineElementType throw.
        this.ncipSession = ncipSession;
        messageString = message;
    }

    /**
     * Get the response as a string.
     * 
     * @return The string equivalent of the received response.
     */
    public String getMessageString() {
        return messageString;
    }

    /**
     * Get information from the NCIP response based on the user provided tag identifier.
     * 
     * @param name
     *            The user defined NCIP response tag identifier.
     * @return Information found in the response associated with the provided NCIP tag
     *         identifier.
     */
    public ArrayList<NCIPValue> getInformationValue(String name) {
        // The map is created with the object and never replaced, so a null result here means
        // nothing was recorded under that name.
        if (extractedInformation != null) {
            return extractedInformation.get(name);
        }
        return null;
    }

    /**
     * Remove the &lt;!...&gt; portions and the text between from the received response.
     * 
     * @param messageString
     *            The received response to strip.
     * @return The received response without the &lt;!...&gt; portions or the text between.
     */
    private String removeDoctype(String messageString) {
        // Any exception ends stripping and returns the text as far as it was stripped by then.
        try {
            int startIndex = messageString.indexOf("<!");

            // Each pass removes the first "<!" up to the next ">", repeating until none are left,
            // one has no ">" after it, or the session stops running. For "a<!X>b<!Y>c" the passes give "ab<!Y>c", then
            // "abc".
            while (ncipSession.getRunnable() && messageString != null && messageString.indexOf("<!") != -1) {
                String firstPart = null;
                String secondPart = null;
                startIndex = 0;
                int endIndex = messageString.indexOf("<!");

                if (endIndex != -1 && startIndex <= endIndex) {
                    firstPart = messageString.substring(startIndex, endIndex);
                }
                // The search for ">" starts after the "<!" so the ">" found is the one closing
                // this section, not an earlier one.
                startIndex = messageString.indexOf("<!") + "<!".length();
                // With no ">" after the "<!", the stripping stops and the rest is kept as it is.
                startIndex = messageString.indexOf(">", startIndex);
                if (startIndex == -1) {
                    break;
                }
                // Moves past the ">" so the closing character is dropped along with the section.
                startIndex += ">".length();
                endIndex = messageString.length();

                if (startIndex != -1 && endIndex != -1 && startIndex <= endIndex) {
                    secondPart = messageString.substring(startIndex, endIndex);
                }

                // Joins the text before the "<!" with the text after its ">"; for
                // "<?xml?><!DOCTYPE x><a/>" that gives "<?xml?>" plus "<a/>", i.e. "<?xml?><a/>".
                if (firstPart != null && firstPart.length() > 0) {
                    if (secondPart != null && secondPart.length() > 0) {
                        messageString = firstPart + secondPart;
                    } else {
                        messageString = firstPart;
                    }
                } else {
                    if (secondPart != null && secondPart.length() > 0) {
                        messageString = secondPart;
                    }
                }
            }
        } catch (Exception e) {
        }

        return messageString;
    }

    /**
     * Stripping must come before parsing because the parser is given only the stripped text; on an
     * exception the trace is printed and responseXML stays null, which callers treat as no
     * document.
     */
    private void generateXMLDocument(String messageString) {
        try {
            if (messageString != null) {
                messageString = removeDoctype(messageString);
                responseXML = ICEXmlUtil.createXmlDocument(messageString, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Search the messageString for the NATIVE_DATA_NODES values and extract the
     * appropriate information.
     */
    public void parseData() {
        // Nothing happens for a null response; calling this again walks the same cached document
        // and appends the same values a second time, since lists are extended rather than
        // replaced.
        if (messageString != null) {
            if (responseXML == null) {
                generateXMLDocument(messageString);
            }
            if (responseXML != null) {
                searchXMLTree(responseXML.getDocumentElement());
            }
        }
    }

    /**
     * Search the XML tree for the NATIVE_DATA_NODES values and extract the appropriate
     * information.
     */
    private void searchXMLTree(Element rootElement) {
        // A node counts only if its exact name is a key of NATIVE_DATA_NODES; the mapped string
        // selects how processInformationNode reads it.
        if (NCIPConstants.NATIVE_DATA_NODES != null) {
            String elementType = NCIPConstants.NATIVE_DATA_NODES.get(rootElement.getNodeName());
    
            if (elementType != null) {
                processInformationNode(rootElement, elementType);
            }
        }

        // Recursion continues into the children even after a listed node was processed, so listed
        // nodes nested inside it are recorded as well.
        if (rootElement.hasChildNodes()) {
            int index = 0;

            Element subElement = ICEXmlUtil.getChildNode(rootElement, index);

            // Children are fetched by position until ICEXmlUtil.getChildNode returns null, giving
            // a depth-first walk in document order.
            while (ncipSession.getRunnable() && subElement != null) {
                searchXMLTree(subElement);
                index++;
                subElement = ICEXmlUtil.getChildNode(rootElement, index);
            }
        }
    }

    /**
     * Process information that was found in the XML tree.
     * 
     * @return The value extracted for simple, complex and dependent types, otherwise NULL.
     */
    private String processInformationNode(Element element, String elementType) {
        // One NCIPValue is built per call and appended to a list in extractedInformation, except
        // for an unrecognised type or a non-Simple node without children, where nothing is stored.
        NCIPValue ncipInformationNode = new NCIPValue();

        if (element != null && elementType != null) {

            // Simple: the node's own value becomes the NCIPValue value, stored under the node's
            // name.
            if (elementType.equalsIgnoreCase("Simple")) {
                ncipInformationNode.setValue(ICEXmlUtil.getNodeValue(element));
                ArrayList<NCIPValue> tempArray;

                if (this.extractedInformation.get(element.getNodeName()) == null) {
                    tempArray = new ArrayList<NCIPValue>();

                } else {
                    tempArray = this.extractedInformation.get(element.getNodeName());
                }

                tempArray.add(ncipInformationNode);
                this.extractedInformation.put(element.getNodeName(), tempArray);

                return ICEXmlUtil.getNodeValue(element);

            } else {
                if (element.hasChildNodes()) {
                    // Process Complex
                    if (elementType.equalsIgnoreCase("Complex")) {
                        // getElementsByTagName searches all descendants, so the first Value
                        // anywhere below the node is used; if there is none, an NCIPValue with a
                        // null value is still recorded.
                        Element valueElement = (Element) element.getElementsByTagName("Value").item(0);

                        if (valueElement != null && ICEXmlUtil.getNodeValue(valueElement) != null) {
                            ncipInformationNode.setValue(ICEXmlUtil.getNodeValue(valueElement));
                        }

                        ArrayList<NCIPValue> tempArray;

                        if (this.extractedInformation.get(element.getNodeName()) == null) {
                            tempArray = new ArrayList<NCIPValue>();

                        } else {
                            tempArray = this.extractedInformation.get(element.getNodeName());
                        }

                        tempArray.add(ncipInformationNode);
                        this.extractedInformation.put(element.getNodeName(), tempArray);
                        return ICEXmlUtil.getNodeValue(valueElement);

                        // Process Dependent
                    } else if (elementType.equalsIgnoreCase("Dependent")) {
                        // Dependent: scans the direct children; a child that yields a node value
                        // supplies the value, and any other child not named UniqueAgencyId
                        // supplies the key from its first Value descendant, the last match winning
                        // in both cases. If child A yields "123" and child B yields none but holds
                        // a Value of "Bib", the list under "Bib" gets an NCIPValue with value
                        // "123".
                        int index = 0;
                        Element subElement;
                        String value = null;
                        String key = null;
                        subElement = ICEXmlUtil.getChildNode(element, index);

                        while (ncipSession.getRunnable() && (subElement != null)) {
                            if (ICEXmlUtil.getNodeValue(subElement) != null) {
                                value = ICEXmlUtil.getNodeValue(subElement);

                            } else if (!subElement.getNodeName().equalsIgnoreCase("UniqueAgencyId")) {
                                Element valueElement = (Element) subElement.getElementsByTagName("Value").item(0);

                                if (valueElement != null && ICEXmlUtil.getNodeValue(valueElement) != null) {
                                    key = ICEXmlUtil.getNodeValue(valueElement);
                                }
                            }
                            index++;
                            subElement = ICEXmlUtil.getChildNode(element, index);
                        }

                        ncipInformationNode.setValue(value);

                        ArrayList<NCIPValue> tempArray;

                        if (this.extractedInformation.get(key) == null) {
                            tempArray = new ArrayList<NCIPValue>();

                        } else {
                            tempArray = this.extractedInformation.get(key);
                        }

                        tempArray.add(ncipInformationNode);

                        // The list is looked up and stored under the key read from the children,
                        // so the value ends up under that key.
                        this.extractedInformation.put(key, tempArray);

                        return value;
                        // Process DataWrapper
                    } else if (elementType.equalsIgnoreCase("DataWrapper")) {
                        if (element.hasChildNodes()) {
                            int index = 0;
                            Element subElement;
                            subElement = ICEXmlUtil.getChildNode(element, index);

                            while (ncipSession.getRunnable() && (subElement != null)) {
                                String childElementType = determineElementType(subElement);

                                // A Simple child becomes a property named after the child holding
                                // the child's value.
                                if (childElementType.equalsIgnoreCase("Simple")) {
                                    ncipInformationNode.setProperty(subElement.getNodeName(), ICEXmlUtil
                                            .getNodeValue(subElement));
                                }

                                // A Complex child becomes a property named after the child holding
                                // its first Value descendant; without one, no property is set.
                                if (childElementType.equalsIgnoreCase("Complex")) {
                                    Element valueElement = (Element) subElement.getElementsByTagName("Value").item(0);

                                    if (valueElement != null && ICEXmlUtil.getNodeValue(valueElement) != null) {
                                        ncipInformationNode.setProperty(subElement.getNodeName(), ICEXmlUtil
                                                .getNodeValue(valueElement));
                                    }
                                }

                                // A Dependent child becomes one property whose name is the key
                                // read from a Value descendant and whose value is taken from a
                                // grandchild that yields a node value, as in the top-level
                                // Dependent case.
                                if (childElementType.equalsIgnoreCase("Dependent")) {
                                    int index2 = 0;
                                    Element subElement2;
                                    String value = null;
                                    String key = null;
                                    subElement2 = ICEXmlUtil.getChildNode(subElement, index2);

                                    while (ncipSession.getRunnable() && (subElement2 != null)) {
                                        if (ICEXmlUtil.getNodeValue(subElement2) != null) {
                                            value = ICEXmlUtil.getNodeValue(subElement2);

                                        } else if (!subElement2.getNodeName().equalsIgnoreCase("UniqueAgencyId")) {
                                            Element valueElement = (Element) subElement2.getElementsByTagName("Value")
                                                    .item(0);

                                            if (valueElement != null && ICEXmlUtil.getNodeValue(valueElement) != null) {
                                                key = ICEXmlUtil.getNodeValue(valueElement);
                                            }
                                        }

                                        index2++;
                                        subElement2 = ICEXmlUtil.getChildNode(subElement, index2);
                                    }
                                    ncipInformationNode.setProperty(key, value);
                                }

                                // An IdentifierValue child is flattened: each grandchild that
                                // yields a value becomes a property under the grandchild's own
                                // name, so UniqueAgencyId and its sibling are both kept.
                                if (childElementType.equalsIgnoreCase("IdentifierValue")) {
                                    int index2 = 0;
                                    Element subElement2;
                                    subElement2 = ICEXmlUtil.getChildNode(subElement, index2);
                                    String value = null;

                                    while (ncipSession.getRunnable() && (subElement2 != null)) {
                                        value = ICEXmlUtil.getNodeValue(subElement2);

                                        if (value != null) {
                                            ncipInformationNode.setProperty(subElement2.getNodeName(), value);
                                        }
                                        
                                        index2++;
                                        subElement2 = ICEXmlUtil.getChildNode(subElement, index2);
                                    }
                                }

                                // Children typed DataWrapper match none of the branches above and
                                // add nothing to this NCIPValue.
                                index++;
                                subElement = ICEXmlUtil.getChildNode(element, index);
                            }
                        }

                        ArrayList<NCIPValue> tempArray;

                        if (this.extractedInformation.get(element.getNodeName()) == null) {
                            tempArray = new ArrayList<NCIPValue>();

                        } else {
                            tempArray = this.extractedInformation.get(element.getNodeName());
                        }
                        tempArray.add(ncipInformationNode);
                        this.extractedInformation.put(element.getNodeName(), tempArray);
                    }
                }
            }
        }
        // Reached for DataWrapper nodes, which are recorded but return no value, and for null
        // input, unrecognised types or non-Simple nodes without children.
        return null;
    }

    /**
     * Find the type of the node
     * 
     * @param rootElement The current node to search
     * @return The nodeType if found or NULL.
     */
    public String determineElementType(Element rootElement) {
        // Returns null only for a null element; any other element gets one of the five type names.
        if (rootElement != null) {
            // An element that yields its own node value is Simple whatever children it has.
            if (ICEXmlUtil.getNodeValue(rootElement) != null) {
                return "Simple";

            } else {
                int index = 0;
                boolean hasSimple = false;
                boolean hasComplex = false;
                boolean hasUniqueAgencyID = false;
                Element subElement = ICEXmlUtil.getChildNode(rootElement, index);

                while (ncipSession.getRunnable() && subElement != null) {
                    // A direct child named Value or Scheme, in any case, ends the scan at once
                    // with Complex.
                    if (subElement.getNodeName().equalsIgnoreCase("Value")
                            || subElement.getNodeName().equalsIgnoreCase("Scheme")) {
                        return "Complex";

                    } else {
                        if (ICEXmlUtil.getNodeValue(subElement) != null) {
                            hasSimple = true;
                        }

                        if (subElement.getNodeName().equalsIgnoreCase("UniqueAgencyId")) {
                            hasUniqueAgencyID = true;

                        } else {
                            // For other children the grandchildren are checked; hasComplex becomes
                            // true once one child has both a Value and a Scheme child, in either
                            // order.
                            if (subElement.hasChildNodes()) {
                                int index2 = 0;

                                boolean hasValueElement = false;
                                boolean hasSchemeElement = false;
                                Element subElement2 = ICEXmlUtil.getChildNode(subElement, index2);

                                while (ncipSession.getRunnable() && subElement2 != null) {
                                    if (subElement2.getNodeName().equalsIgnoreCase("Value")) {
                                        hasValueElement = true;
                                    }

                                    if (subElement2.getNodeName().equalsIgnoreCase("Scheme")) {
                                        hasSchemeElement = true;
                                    }

                                    if (hasValueElement && hasSchemeElement) {
                                        hasComplex = true;
                                    }

                                    index2++;
                                    subElement2 = ICEXmlUtil.getChildNode(subElement, index2);
                                }
                            }
                        }
                        // After a complete scan, index equals the number of children visited,
                        // which the size limits below use; if the session stops early, the count
                        // is smaller.
                        index++;
                        subElement = ICEXmlUtil.getChildNode(rootElement, index);
                    }
                }

                // For example, a child that yields a value plus a UniqueAgencyId child leaves
                // index at 2, giving IdentifierValue; this is checked before Dependent, so it wins
                // when both fit.
                if (hasSimple && hasUniqueAgencyID && index <= 2) {
                    return "IdentifierValue";

                } else if (hasSimple && hasComplex && index <= 3) {
                    return "Dependent";
                }
                // Everything else, such as four or more children or no child with a value, falls
                // back to DataWrapper.
                return "DataWrapper";
            }
        }
        return null;
    }

    /**
     * Search the node element within the XML file and return the appropriate value.
     * 
     * @param elementName
     *            The node name to search for
     * @param elementType
     *            The node type to find value of
     * @return The value extracted for simple, complex and dependent types, otherwise NULL.
     */
    public String getCustomNodeValue(String elementName, String elementType) {
        Element nodeFather = null;
        Element node;
        String nodeValue = null;

        // Shares the cached document with parseData, so whichever runs first builds it and the
        // other reuses it.
        if (responseXML == null) {
            generateXMLDocument(messageString);
        }

        if (responseXML == null || responseXML.getDocumentElement() == null) { return null; }

        // A name like "Parent\Child" finds the first Parent below the document element, then the
        // first Child below that Parent; only the first backslash splits, so the rest is used as
        // one tag name.
        if (elementName != null && elementName.indexOf("\\") != -1) {
            String fatherNodeName = elementName.substring(0, elementName.indexOf("\\"));
            nodeFather = (Element) responseXML.getDocumentElement().getElementsByTagName(fatherNodeName).item(0);

            if (nodeFather != null && nodeFather.hasChildNodes()) {
                String searchNodeName = elementName.substring(elementName.indexOf("\\") + "\\".length(), elementName
                        .length());

                node = (Element) nodeFather.getElementsByTagName(searchNodeName).item(0);

                // Any of the five known type names is replaced by the type detected from the node,
                // so the caller's choice among them has no effect; any other string, or null, is
                // passed through unchanged.
                if (elementType != null
                        && (elementType.equalsIgnoreCase("Simple") || elementType.equalsIgnoreCase("Complex")
                                || elementType.equalsIgnoreCase("Dependent")
                                || elementType.equalsIgnoreCase("DataWrapper") || elementType
                                .equalsIgnoreCase("IdentifierValue"))) {
                    elementType = determineElementType(node);

                }

                // processInformationNode also appends to extractedInformation, so
                // getInformationValue later sees this node; a detected IdentifierValue has no
                // branch there and yields null with nothing stored.
                nodeValue = processInformationNode(node, elementType);
            }

        } else {
            // Without a backslash the first element of that name anywhere below the document
            // element is used; if none exists, detection gives null and the result is null.
            node = (Element) responseXML.getDocumentElement().getElementsByTagName(elementName).item(0);

            if (elementType != null
                    && (elementType.equalsIgnoreCase("Simple") || elementType.equalsIgnoreCase("Complex")
                            || elementType.equalsIgnoreCase("Dependent")
                            || elementType.equalsIgnoreCase("DataWrapper") || elementType
                            .equalsIgnoreCase("IdentifierValue"))) {
                elementType = determineElementType(node);
            }

            nodeValue = processInformationNode(node, elementType);
        }
        return nodeValue;
    }
}
