/*
 * Serves per-user Connector and Context elements from a contexts XML file, matched by the user's
 * URL path. The file is parsed once into a DOM. getUserEntry serializes the matching nodes to
 * text, setUserEntries parses such text and appends its nodes under /Contexts/ContextManager, and
 * deleteUserEntries removes matching nodes. Edits only change the in-memory DOM until save writes
 * it back to docPath.
 */
package com.soldetix.muse.install.configurations.documents;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ContextsXmlUserDocument extends MuseUsersDocument
{
    /**
     * Parsed once in the constructor; every read and edit after that works on this tree.
     */
    Document xmlDoc;

    public ContextsXmlUserDocument(String docPath)
    throws  SAXException, IOException
    {
        super(docPath);
        xmlDoc = XMLUtils.parseXML(docPath);
    }


    /**
     * The TcpConnector whose path parameter is the user's exact path or a path below it, so "web"
     * does not match "web2".
     */
    private static String connectorSelector(String user)
    {
        // The user is placed inside a single-quoted XPath literal, so it must not contain an
        // apostrophe. The count(...) > 0 test keeps only connectors with at least one matching
        // path Parameter.
        return "/Contexts/ContextManager/Connector[@className='com.soldetix.muse.http.connectors.TcpConnector' and count(./Parameter[@name='path' and (@value='/"+user+"' or starts-with(@value, '/"+user+"/'))]) > 0]";
    }


    /**
     * The Context of the user's exact path or a path below it.
     */
    private static String contextSelector(String user)
    {
        return "/Contexts/ContextManager/Context[@path='/"+user+"' or starts-with(@path, '/"+user+"/')]";
    }


    public String getUserEntry(String user)
    throws Exception
    {
        StringBuffer sb = new StringBuffer();
        // Each part has its own try, so a failure on the connector still lets the context be read.
        // Any exception just leaves that part out.
        try{
            // Append connectors
            String connectorString  = XMLUtils.nodeToString(XPathAPI.selectNodeIterator(xmlDoc,connectorSelector(user)).nextNode(),true);
            // Only the first matching connector is taken, even if several match.
            if (connectorString != null && connectorString.length()>0) sb.append(connectorString);
            // The separator is added only after something has been appended. With a connector but
            // no context the result ends in two separators, because the check at the context step
            // also sees the connector text.
            if (sb.length()>0) sb.append(Util.LINE_SEPARATOR);
        } catch(Exception e) {;}
        try{
            // Append contexts
            String contextString  = XMLUtils.nodeToString(XPathAPI.selectNodeIterator(xmlDoc,contextSelector(user)).nextNode(),true);
            if (contextString != null && contextString.length()>0) sb.append(contextString);
            if (sb.length()>0) sb.append(Util.LINE_SEPARATOR);
        } catch(Exception e) {;}

        // The result is an empty string when neither node matches.
        return sb.toString();
    }


    public void loadUserEntry(String user)
    throws Exception
    {
        String userEntry = getUserEntry(user);
        // Only non-empty entries are cached, so a user with no nodes gets no key in userEntries.
        if (userEntry != null && userEntry.length() > 0) userEntries.put(user, userEntry);
    }


    public void setUserEntries(String[] userIDUserEntry, boolean overwrite)
    throws  Exception
    {
        // Overwriting removes the users' nodes first, so the appends below do not duplicate
        // existing entries.
        if (overwrite) deleteUserEntries(getUsersFromUserUserIDEntries(userIDUserEntry));

        StringBuffer sb;
        sb = new StringBuffer();

        // The array alternates id and entry, as in [id0, entry0, id1, entry1]. Starting at 1 with
        // a step of 2 pairs each entry with the id before it, and a trailing id with no entry is
        // ignored.
        for (int it = 1; it < userIDUserEntry.length; it+=2)
        {
            String userEntry;

            // With overwrite the || short-circuits, so getUserEntry is not called. Without
            // overwrite, a user whose nodes already exist is skipped.
            if (overwrite || (userEntry = getUserEntry(userIDUserEntry[it-1])) == null || userEntry.length() <= 0)
            {
                sb.delete(0, sb.length());
                // The ROOT wrapper lets one entry hold several sibling elements and still parse as
                // a single document.
                sb.append("<ROOT>");
                sb.append(userIDUserEntry[it]);
                sb.append("</ROOT>");

                DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
                InputSource inputSrc = new InputSource(new StringReader(sb.toString()));

                // A malformed entry throws here, and nodes appended for earlier pairs stay in the
                // DOM.
                Document commentDoc = builder.parse(inputSrc);

                NodeIterator nl = XPathAPI.selectNodeIterator(xmlDoc, "/Contexts/ContextManager");
                Node parent = nl.nextNode();

                if (parent == null)
                {
                    throw new Exception("Cannot get node for /Contexts/ContextManager in " + docPath);
                }

                // Under DOM a Document's owner document is null, so this resolves to xmlDoc
                // itself.
                Document ownerDoc = xmlDoc.getOwnerDocument();
                if (ownerDoc == null)
                    ownerDoc = xmlDoc;


                NodeList childs = commentDoc.getDocumentElement().getChildNodes();
                int nodes = childs.getLength();
                for (int i = 0; i < nodes; i++)
                {
                    // A node from another document must be imported before it can be appended. The
                    // deep copy also carries whitespace text nodes from the entry.
                    Node newNode = ownerDoc.importNode(childs.item(i), true);
                    parent.appendChild(newNode);
                }
            }
        }
    }


    /**
     * Removes all nodes of the user's exact path or paths below it, so "web" does not remove "web2".
     */
    public void deleteUserEntries(String[] userIDs)
    throws Exception
    {
        for (int i = 0; i < userIDs.length; i++)
        {
            // Both the connector and the context are removed for each id.
            XMLUtils.removeNodes(xmlDoc,connectorSelector(userIDs[i]));
            XMLUtils.removeNodes(xmlDoc,contextSelector(userIDs[i]));
        }
    }



    public void save()
    throws Exception
    {
        XMLUtils.writeXML(xmlDoc, docPath);
    }


    public boolean getDefaultOverwriteOption()
    {
        return false;
    }
}
