/*
 * Fills one WebContextFileSet from a FILE_SET element: the TYPE child sets the set's type, and
 * each INCLUDE or EXCLUDE child of RULES is appended as a rule in document order.
 * setConfigurationElement must be called before load(). Type errors are reported with the
 * element's full path from the document root.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebContextFileSetLoaderXml
{

    private WebContextFileSet webContextFileSet = null;
    private Element configurationElement = null;

    /**
     * @param webContextFileSet
     */
    public WebContextFileSetLoaderXml(WebContextFileSet webContextFileSet)
    {
        this.webContextFileSet = webContextFileSet;
    }

    /**
     * @throws IOException
     */
    public void load() throws IOException
    {
        // Only direct child elements are read; any name other than TYPE or RULES is ignored. A
        // second TYPE overwrites the first, and a second RULES appends more rules.
        Node currentNode = null;
        for (currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode
                .getNextSibling())
        {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                String currentNodeName = currentNode.getNodeName();

                if ("TYPE".equals(currentNodeName))
                {
                    loadTypeElement(currentNode);
                }
                else if ("RULES".equals(currentNodeName))
                {
                    loadFileSetRules((Element) currentNode);
                }
            }
        }
    }

    /**
     * @param typeNode
     * @throws IOException
     */
    private void loadTypeElement(Node typeNode) throws IOException
    {
        String typeString = ICEXmlUtil.getNodeValue(typeNode);

        // An empty TYPE element is treated as missing, and the error names its full path.
        if (typeString == null || typeString.length() == 0)
        {

            StringBuilder elementPath = new StringBuilder();
            getElementPath((Element) typeNode, elementPath);
            throw new IOException("The mandatory '" + elementPath.toString() + "' node is missing.");
        }

        // The lookup is case-sensitive and exact. For example "private" maps to PRIVATE, but
        // "Private" returns null and is rejected.
        WebContextFileSetType type = WebContextFileSetType.getByIdentifier(typeString);
        if (type == null)
        {
            StringBuilder elementPath = new StringBuilder();
            getElementPath((Element) typeNode, elementPath);
            throw new IOException("The '" + elementPath.toString() + "' node must be specify a valid File Set Type.");
        }

        webContextFileSet.setType(type);
    }

    /**
     * @param fileSetRulesElement
     * @throws IOException
     */
    private void loadFileSetRules(Element fileSetRulesElement) throws IOException
    {
        Node currentNode = null;
        for (currentNode = fileSetRulesElement.getFirstChild(); currentNode != null; currentNode = currentNode
                .getNextSibling())
        {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                String currentNodeName = currentNode.getNodeName();

                // Rule element names are compared with the enum constant names, so only the exact
                // tags INCLUDE and EXCLUDE are read. The saver writes the same names, so a saved
                // set reads back with the same rules. Rule order matters because the last matching
                // rule decides inclusion.
                if (WebContextFileSetRule.WebContextFileSetRuleType.INCLUDE.toString().equals(currentNodeName))
                {
                    webContextFileSet.addFileSetRuleToList(new WebContextFileSetRule(
                            WebContextFileSetRule.WebContextFileSetRuleType.INCLUDE, ICEXmlUtil
                                    .getNodeValue(currentNode)));
                }
                else if (WebContextFileSetRule.WebContextFileSetRuleType.EXCLUDE.toString().equals(currentNodeName))
                {
                    webContextFileSet.addFileSetRuleToList(new WebContextFileSetRule(
                            WebContextFileSetRule.WebContextFileSetRuleType.EXCLUDE, ICEXmlUtil
                                    .getNodeValue(currentNode)));
                }
            }
        }
    }

    /**
     * 
     * @param configurationElement
     */
    public void setConfigurationElement(Element configurationElement)
    {
        this.configurationElement = configurationElement;
    }

    /**
     * 
     * @param currentElement
     * @param currentPath
     */
    private void getElementPath(Element currentElement, StringBuilder currentPath)
    {
        // Builds the path by recursing up to the element whose parent is the Document, or which
        // has no parent, then appends "/name" on the way back down. For example, a TYPE under
        // FILE_SET under FILE_SETS under root R gives "/R/FILE_SETS/FILE_SET/TYPE".
        if ((currentElement.getParentNode() != null) && (currentElement.getParentNode() instanceof Document) == false)
        {
            getElementPath((Element) currentElement.getParentNode(), currentPath);
            currentPath.append("/");
            currentPath.append(currentElement.getNodeName());
        }
        else
        {
            currentPath.append("/");
            currentPath.append(currentElement.getNodeName());
        }
    }

}
