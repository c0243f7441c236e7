/*
 * Reorders the CONNECTOR elements of a connectors XML file by their class attribute, compared
 * without regard to case, and writes the file back as UTF-8. The document is parsed with external
 * entities turned off, and each distinct parent of a CONNECTOR element is collected. Under every
 * parent, the CONNECTOR children are detached and appended in sorted order. Other children keep
 * their relative order and end up before the sorted elements.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.utils.XMLUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SortConnectors
{

    /**
     * Orders DOM nodes by the value of one named attribute, ignoring case; both nodes must carry
     * that attribute.
     */
    static class NodeNameComp implements Comparator
    {
        String name;

        NodeNameComp(String name)
        {
            this.name = name;
        }

        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object first, Object second)
        {
            Node n1 = (Node)first;
            Node n2 = (Node)second;
            
            // Example: class values "beta" and "Alpha" compare as alpha before beta.
            return (n1.getAttributes().getNamedItem(name).getNodeValue().compareToIgnoreCase(n2.getAttributes().getNamedItem(name).getNodeValue()));
        }
    }

    public static void main(String[] args)
    {
        try
        {
            String sortBy = "CONNECTOR";
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(true);
            factory.setValidating(false);
            factory.setNamespaceAware(true);
            // do not resolve external entities
            try
            {
                // A failure to set either feature is ignored, and parsing continues with the
                // factory's defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException pce)
            {
            }
            DocumentBuilder builder = null;
            try
            {
                builder = factory.newDocumentBuilder();
            }
            catch (javax.xml.parsers.ParserConfigurationException pce)
            {
            }

            InputStream fi = new FileInputStream("P:\\profiles\\Connectors.xml");
            Document document = builder.parse(fi);
            fi.close();

            NodeList nodes = document.getElementsByTagName(sortBy);

            // Used as a set, so a parent with several CONNECTOR children is stored and sorted only
            // once.
            HashMap parents = new HashMap();

            int nodesLen = nodes.getLength();
            for (int i = 0; i < nodesLen; i++)
            {
                Node n = nodes.item(i);
                Node parent = n.getParentNode();
                if (!parents.containsKey(parent))
                {
                    parents.put(parent, parent);
                }
            }

            Iterator parentsIt = parents.keySet().iterator();
            while (parentsIt.hasNext())
            {
                Node parent = (Node) parentsIt.next();
                NodeList childs = parent.getChildNodes();
                int childsLen = childs.getLength();
                //remove and add the children sorted
                ArrayList childsToOrder = new ArrayList();
                // Only direct children named CONNECTOR are gathered; text nodes and other elements
                // stay where they are.
                for (int i = 0; i < childsLen; i++)
                {
                    Node child = childs.item(i);
                    if (child.getNodeName()!=null && child.getNodeName().equals(sortBy))
                    {
                        childsToOrder.add(child);
                    }
                }
                
                // now I have in childsToOrder all the nodes that I want to sort...
                Collections.sort(childsToOrder, new NodeNameComp("class"));
                // put them back in the document in the sorted order
                // but remember to remove and add each one!
                for (int i = 0; i<childsToOrder.size(); i++)
                {
                    Node node = (Node)childsToOrder.get(i);
                    
                    // Removing and then appending moves each node to the end, so after the loop
                    // the sorted nodes follow all other children of the parent.
                    parent.removeChild(node);
                    parent.appendChild(node);
                }
            }

            // Overwrites the same file that was read; any exception during the whole run is only
            // printed.
            XMLUtils.writeUTF8Document(document, new FileOutputStream("P:\\profiles\\Connectors.xml"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
