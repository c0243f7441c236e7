/*
 * Loads a hosts XML file into a DOM document when constructed and edits its user rules in memory.
 * Users are found by the text of the first ID element under each USER_RULE element. addUser
 * appends a UserRulesEntry node to the root, and deleteUser removes the found node from its
 * parent. Lookups and edits act only on the loaded document, which load can replace with another
 * file.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Edits the user rule entries of a hosts XML file.
 */
public class HostsEditor
{

    private Document xmlDocument = null;

    private String hostsFile = null;

    public HostsEditor(String hostsFile) throws IOException
    {
        this.hostsFile = hostsFile;
        load(this.hostsFile);
    }

    public boolean userExists(String userID)
    {
        return findUserNode(userID) != null;
    }

    /**
     * A parse error becomes an IOException that carries only the parser's message, so callers
     * handle just one exception type.
     */
    public void load(String fileName) throws IOException
    {
        try
        {
            xmlDocument = ICEXmlUtil.createXmlDocument(new File(fileName),false);
        }
        catch(SAXException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public void save() throws FileNotFoundException, SecurityException,
                                        IOException
    {
        // saving is not implemented
    }

    /**
     * Refuses a duplicate ID; the new entry goes at the end of the root element.
     */
    public void addUser(String userID, Vector rules) throws UserException
    {
        if(!userExists(userID))
        {
            UserRulesEntry userEntry = new UserRulesEntry(userID, rules);
            xmlDocument.getDocumentElement().appendChild(
                                                         userEntry.toXMLNode(xmlDocument));
        }
        else
        {
            throw new UserException("User already exists in [" + hostsFile
                                    + " ].");
        }
    }

    public void deleteUser(String userID) throws UserException
    {
        // The found node is detached through its own parent, so this also works when the rule is
        // not a direct child of the root.
        Node node = findUserNode(userID);
        if(node != null)
        {
            Node currentElement = node;
            node = node.getParentNode();
            node.removeChild(currentElement);
        }
        else
        {
            throw new UserException("User " + userID + " not found in ["
                                    + hostsFile + " ].");
        }
    }

    public UserRulesEntry getUserRulesEntry(String userID)
    {
        Node node = findUserNode(userID);
        return node == null ? null : new UserRulesEntry(node);
    }

    private Node findUserNode(String userID)
    {
        Element root = xmlDocument.getDocumentElement();
        String currentUserID = null;

        Element node = null;
        // getElementsByTagName searches all descendants in document order, so a USER_RULE at any
        // depth counts and the first match wins.
        NodeList nl = root.getElementsByTagName("USER_RULE");
        int length = nl.getLength();

        for(int i = 0; i < length; i++)
        {
            node = (Element) nl.item(i);
            Node idNode = null;

            NodeList idNodeList = node.getElementsByTagName("ID");
            if(idNodeList.getLength() > 0)
            {
                idNode = idNodeList.item(0);
            }

            // A rule with no ID element, or an empty one, is skipped. The comparison is exact and
            // case-sensitive on the raw text, so surrounding whitespace stops a match.
            if(idNode != null && idNode.getFirstChild() != null)
            {
                // the user id is the text inside the ID element
                Node idTextNode = idNode.getFirstChild();
                currentUserID = idTextNode.getNodeValue();

                if(currentUserID != null && currentUserID.compareTo(userID) == 0)
                {
                    // Goes from the text node to the ID element and then to its parent. That
                    // parent is the USER_RULE when ID is a direct child.
                    return idTextNode.getParentNode().getParentNode();
                }
            }
        }

        return null;
    }
}
