/*
 * Reads and edits user-specific Connector and Context elements in a server XML DOM, matched by the
 * user's path. Connectors and contexts are handled separately. loadUserEntry caches them in two
 * maps, the AsStringArray methods flatten those maps into id/entry pairs, and setConnectorEntries
 * and setContextEntries insert parsed entries back. getUserEntry and setUserEntries do nothing.
 * All edits stay in the DOM until save writes it to docPath.
 */
package com.soldetix.muse.install.configurations.documents;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerXmlUserDocument extends MuseUsersDocument
{
    Document xmlDoc;

    /**
     * Maps user id to connector text, which may include the comments next to the connector;
     * contextEntries maps user id to context text.
     */
    protected Hashtable<String, String> connectorEntries = new Hashtable<String, String>();
    protected Hashtable<String, String> contextEntries = new Hashtable<String, String>();

    public ServerXmlUserDocument(String docPath)
    throws  SAXException, IOException
    {
        super(docPath);
        xmlDoc = XMLUtils.parseXML(docPath);
    }


    public String getUserEntry(String user)
    throws Exception
    {
        // Always empty; per-user text comes from getConnectorEntry and getContextEntry.
        return "";
    }

    /**
     * The Connector of the user's exact path or a path below it, so "web" does not match "web2".
     */
    private static String connectorSelector(String user){
        return "/Server/Service/Connector[@path='/"+ user +"' or starts-with(@path, '/"+ user +"/')]";
    }

    /**
     * The Context of the user's exact path or a path below it.
     */
    private static String contextSelector(String user){
        return "/Server/Service/Engine/Host/Context[@path='/"+ user +"' or starts-with(@path, '/"+ user +"/')]";
    }

    public String getConnectorEntry(String user) throws Exception{
        StringBuffer sb = new StringBuffer();

        try{
            // Only the first match is used. With no match the node is null, getParentNode throws,
            // and the catch below yields an empty result.
            Node connectorNode = XPathAPI.selectNodeIterator(xmlDoc,connectorSelector(user)).nextNode();

            // look for comments
            Node upperComment = null;
            Node lowerComment = null;
            Node parentNode = connectorNode.getParentNode();
            NodeList nodeList = parentNode.getChildNodes();
            for(int i = 0; i < nodeList.getLength(); i++){
                Node node = nodeList.item(i);
                // isEqualNode compares by content rather than identity, so the first element equal
                // to the match is taken.
                if(node.getNodeType() == Node.ELEMENT_NODE && node.isEqualNode(connectorNode)){
                    // Offsets assume whitespace text nodes between elements: i-2 is the sibling
                    // before the preceding text, i+4 two elements further. At the edges the item
                    // is null and that side is treated as having no comment.
                    if(nodeList.item(i - 2) != null && nodeList.item(i - 2).getNodeType() == Node.COMMENT_NODE)
                        upperComment = nodeList.item(i - 2);
                    // The following comment is kept only if it mentions this user's path, such as
                    // path="/web" or path="/web/...", so a comment for another connector is not
                    // taken.
                    if(nodeList.item(i + 4) != null && nodeList.item(i + 4).getNodeType() == Node.COMMENT_NODE){
                        String comment = nodeList.item(i + 4).getNodeValue();
                        if(comment.indexOf("path=\"/" + user + "\"") > -1 || comment.indexOf("path=\"/" + user + "/") > -1){
                            lowerComment = nodeList.item(i + 4);
                        }
                    }
                    break;
                }
            }

            if(upperComment != null){
                // getNodeValue returns the comment text without its delimiters, so they are added
                // back here.
                String upperCommentString = "<!--"+ upperComment.getNodeValue()+ "-->";
                sb.append(upperCommentString);
                sb.append(Util.LINE_SEPARATOR);
            }

            String connectorString  = XMLUtils.nodeToString(connectorNode,true);
            if (connectorString != null && connectorString.length()>0){
                sb.append(connectorString);
                sb.append(Util.LINE_SEPARATOR);
            }

            if(lowerComment != null){
                String lowerCommentString = "<!--"+ lowerComment.getNodeValue()+ "-->";
                // A fixed note is written before the following comment.
                sb.append("<!-- Uncomment the following element and comment the previous one in order to enable SSL. -->");
                sb.append(Util.LINE_SEPARATOR);
                sb.append(lowerCommentString);
            }
        } catch(Exception e) {;}
        return sb.toString();
    }

    public String getContextEntry(String user) throws Exception{
        StringBuffer sb = new StringBuffer();
        try{
            // Despite its name, this variable holds the serialized Context.
            String connectorString  = XMLUtils.nodeToString(XPathAPI.selectNodeIterator(xmlDoc,contextSelector(user)).nextNode(),true);
            if (connectorString != null && connectorString.length()>0) sb.append(connectorString);
            if (sb.length()>0) sb.append(Util.LINE_SEPARATOR);
        } catch(Exception e) {;}

        return sb.toString();
    }

    public String[] getConnectorEntriesAsStringArray(){
        Enumeration keys = connectorEntries.keys();
        // The array holds two slots per user, in Hashtable enumeration order, not insertion order.
        String[] strEntries = new String[connectorEntries.size() * 2];
        int i=0;
        while(keys.hasMoreElements()){
            String key = (String)keys.nextElement();
            strEntries[i++] = key;
            strEntries[i++] = connectorEntries.get(key).toString();
        }
        return strEntries;
    }

    public String[] getContextEntriesAsStringArray(){
        Enumeration keys = contextEntries.keys();
        String[] strEntries = new String[contextEntries.size() * 2];
        int i=0;
        while(keys.hasMoreElements()){
            String key = (String)keys.nextElement();
            strEntries[i++] = key;
            strEntries[i++] = contextEntries.get(key).toString();
        }
        return strEntries;
    }

    public void loadUserEntry(String user)
    throws Exception
    {
        String connectorEntry = getConnectorEntry(user);
        // Each map gets a key only for a non-empty entry, so a user may appear in one map and not
        // the other.
        if (connectorEntry != null && connectorEntry.length() > 0) connectorEntries.put(user, connectorEntry);
        
        String contextEntry = getContextEntry(user);
        if (contextEntry != null && contextEntry.length() > 0) contextEntries.put(user, contextEntry);
    }

    /**
     * Empty; entries are set through setConnectorEntries and setContextEntries instead.
     */
    public void setUserEntries(String[] userIDUserEntry, boolean overwrite)
            throws  Exception{
    }

    public void setConnectorEntries(String[] userIDUserEntry, boolean overwrite)
    throws  Exception
    {
        // Overwrite here removes both connectors and contexts of the users, so with overwrite this
        // must run before setContextEntries or the newly set contexts would be deleted.
        if (overwrite) deleteUserEntries(getUsersFromUserUserIDEntries(userIDUserEntry));

        StringBuffer sb;
        sb = new StringBuffer();

        for (int it = 1; it < userIDUserEntry.length; it+=2)
        {
            String userEntry;

            // Without overwrite, a user whose connector already exists is skipped.
            if (overwrite || (userEntry = getConnectorEntry(userIDUserEntry[it-1])) == null || userEntry.length() <= 0)
            {
                sb.delete(0, sb.length());
                sb.append("<ROOT>");
                sb.append(userIDUserEntry[it]);
                sb.append("</ROOT>");

                DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
                InputSource inputSrc = new InputSource(new StringReader(sb.toString()));

                Document tmpDoc = builder.parse(inputSrc);

                // get the first connector node
                Node connectorNode = XPathAPI.selectNodeIterator(xmlDoc, "/Server/Service/Connector").nextNode();

                NodeIterator nl = XPathAPI.selectNodeIterator(xmlDoc, "/Server/Service");
                Node parent = nl.nextNode();

                if (parent == null)
                {
                    throw new Exception("Cannot get node for /Server/Service in " + docPath);
                }

                Document ownerDoc = xmlDoc.getOwnerDocument();
                if (ownerDoc == null)
                    ownerDoc = xmlDoc;


                NodeList childs = tmpDoc.getDocumentElement().getChildNodes();

                int nodesCount = childs.getLength();

                Node connectorNextNode = connectorNode.getNextSibling();
                // The sibling after the connector is expected to be whitespace text; it is reduced
                // to one newline. On an element node, setting the value has no effect under DOM.
                connectorNextNode.setNodeValue("\n");

                // Insertion goes before the node after that text. If there is none, the reference
                // is null and insertBefore appends at the end.
                connectorNextNode = connectorNextNode.getNextSibling();

                // insert
                for (int i = 0; i < nodesCount; i++)
                {
                    Node newNode = ownerDoc.importNode(childs.item(i), true);
                    // Nodes of one entry keep their order, but each pair is inserted at the same
                    // spot after the first connector. So for pairs A then B the file reads
                    // connector, B, A.
                    parent.insertBefore(newNode, connectorNextNode);
                }
            }
        }
    }


    public void setContextEntries(String[] userIDUserEntry, boolean overwrite)
    throws  Exception
    {
        // Overwrite deletes only the context of each user, so a connector just set stays.
        if (overwrite) for (String user : getUsersFromUserUserIDEntries(userIDUserEntry)) XMLUtils.removeNodes(xmlDoc, contextSelector(user));

        StringBuffer sb;
        sb = new StringBuffer();

        for (int it = 1; it < userIDUserEntry.length; it+=2)
        {
            String userEntry;

            // Without overwrite, a user whose context already exists is skipped.
            if (overwrite || (userEntry = getContextEntry(userIDUserEntry[it-1])) == null || userEntry.length() <= 0)
            {
                sb.delete(0, sb.length());
                sb.append("<ROOT>");
                sb.append(userIDUserEntry[it]);
                sb.append("</ROOT>");

                DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
                InputSource inputSrc = new InputSource(new StringReader(sb.toString()));

                Document commentDoc = builder.parse(inputSrc);

                // Contexts are appended as the last children of the first Host.
                NodeIterator nl = XPathAPI.selectNodeIterator(xmlDoc, "/Server/Service/Engine/Host");
                Node parent = nl.nextNode();

                if (parent == null)
                {
                    throw new Exception("Cannot get node for /Server/Service/Engine/Host in " + docPath);
                }

                // For a Document this is null under DOM, so xmlDoc is used.
                Document ownerDoc = xmlDoc.getOwnerDocument();
                if (ownerDoc == null)
                    ownerDoc = xmlDoc;


                NodeList childs = commentDoc.getDocumentElement().getChildNodes();
                int nodes = childs.getLength();
                for (int i = 0; i < nodes; i++)
                {
                    Node newNode = ownerDoc.importNode(childs.item(i), true);
                    parent.appendChild(newNode);
                }
            }
        }
    }


    public void deleteUserEntries(String[] userIDs)
    throws Exception
    {
        for (int i = 0; i < userIDs.length; i++)
        {
            // Matches the user's exact path or paths below it, so "web" does not remove "web2".
            XMLUtils.removeNodes(xmlDoc,connectorSelector(userIDs[i]));
            // Both the connector and the context of each id are removed.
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

    /**
     * Sample run that adds one connector entry without overwrite and writes the file back.
     */
    public static void main(String []args){
        try{
            ServerXmlUserDocument s = new ServerXmlUserDocument("C:/Program Files/muse/tomcat/conf/server.xml");
            String[] t = {"web2", "<Connector connectionTimeout=\"20000\" path=\"/web2/servlet/MuseWeb2\" port=\"8001\" protocol=\"com.soldetix.muse.tomcat.connectors.MuseXMLProtocolHandler\"/>"};
            s.setConnectorEntries(t, false);
            s.save();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
