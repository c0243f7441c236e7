/*
 * Reads a FILE_SETS element and, for each FILE_SET child in document order, creates a
 * WebContextFileSet, adds it to the owning WebContextFileSets and has that set's own loader parse
 * the child. The resulting list order is the order in which getFileSetTypeForPath checks the sets,
 * and the first set that includes a path decides its type.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebContextFileSetsLoaderXml
{

    private WebContextFileSets webContextFileSets = null;
    private Element configurationElement = null;

    /**
     * @param webContextFileSets
     */
    public WebContextFileSetsLoaderXml(WebContextFileSets webContextFileSets)
    {
        this.webContextFileSets = webContextFileSets;
    }

    /**
     * @throws Exception
     */
    public void load() throws Exception
    {
        // setConfigurationElement must be called first; a null element fails here.
        if (configurationElement == null)
            throw new IOException("Invalid configuration element 'null'.");

        Node currentNode = null;
        for (currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode
                .getNextSibling())
        {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                String currentNodeName = currentNode.getNodeName();

                if ("FILE_SET".equals(currentNodeName))
                {
                    WebContextFileSet webContextFileSet = new WebContextFileSet();
                    // The set is added before it is loaded, so if its load throws, the partly
                    // filled set remains in the list.
                    webContextFileSets.addWebContextFileSetToList(webContextFileSet);

                    webContextFileSet.getWebContextFileSetLoaderXml().setConfigurationElement((Element) currentNode);
                    webContextFileSet.getWebContextFileSetLoaderXml().load();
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

}
