package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** Class <code>ProxyUtil</code>
 * special utilities for XML documents, strings and files applying XSLT documents
 */
public class ProxyUtil {

    private static final String CLASS_NAME = "[com.soldetix.muse.proxy.core.ProxyUtil]";

    public static String writeXMLDocument(Document doc) {
        return ICEXmlUtil.documentToString(doc);
    }

    /* create a new XML node, with a text value if one is given */
    public static Node createXmlNode(Document doc, String tagName, String tagValue) {
        // The element is created but not attached; the caller must append it.
        Node node = doc.createElement(tagName);

        if (tagValue != null) {
            Node body = doc.createTextNode(tagValue);
            node.appendChild(body);
        }

        return node;
    }

    /**
     *  If the node has no child return the default value
     *
     * @param   node                            The node to parse
     * @param   defaultValue                    The value to be returned if the node has no child
     * @return String                           The value of the Node, defaultValue if it has no child, or null if the node is null
     */
    public static String getNodeTextValue(Node node, String defaultValue) {
        if (node == null) {
            return null;
        }

        // Only the first child is read, so text split across several nodes, or a leading element
        // child, returns just that first node's value.
        Node textNode = node.getFirstChild();

        if (textNode == null) {
            return (defaultValue);
        }

        return textNode.getNodeValue();
    }

    /**
     * Apply XSL to an XML file, and return the result as a string
     * @return                 the result
     */
    public static String applyXSL(String xmlFileName, String xslFileName, Hashtable hashParam) {
        // On any caught failure the method returns null instead of throwing; the cause is only
        // logged.
        String result = null;

        File xmlFile = new File(xmlFileName);
        try {
            InputStream xmlInputStream = new FileInputStream(xmlFile);

            Writer writer = ICEXslUtil.renderXmlDocument(xmlInputStream, xslFileName, hashParam);
            result = writer.toString();

            // Closed only on success; if rendering throws, the stream stays open.
            xmlInputStream.close();
        } catch (FileNotFoundException err) {
            log(ICELog.ERROR, err.getMessage());
        } catch (SAXException ex) {
            log(ICELog.ERROR, "SAXException :" + ex.getMessage());
        } catch (IOException e) {
            log(ICELog.ERROR, MuseProxyServerUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * Apply a XSL stylesheet to a string, and return the result as a string
     * @return                 the result
     */
    public static String applyXSLtoString(String xmlString, String xslFileName, Hashtable hashParam) {
        log(ICELog.DEBUG, "Apply stylesheets " + xslFileName + " to a String");

        String rez = null;
        // A null input is logged and returns null; an empty string is still rendered.
        if (xmlString == null) {
            log(ICELog.ERROR, "Cannot apply stylesheets to a null String");
            return null;
        }

        try {
            Reader xmlReadStream = new StringReader(xmlString);

            Writer writer = ICEXslUtil.renderXmlDocument(xmlReadStream, xslFileName, hashParam);
            rez = writer.toString();

            // As with applyXSL, the reader is closed only when rendering succeeds.
            xmlReadStream.close();
        } catch (FileNotFoundException err) {
            log(ICELog.ERROR, err.getMessage());
        } catch (IOException err) {
            log(ICELog.ERROR, "Apply IOException:" + err.getMessage());
        } catch (SAXException ex) {
            log(ICELog.ERROR, "SAXException :" + ex.getMessage());
        }

        return rez;
    }

    /** internally log messages
     * @param code	the code associated to the message
     * @param message	the message
     */
    private static void log(int code, String message) {
        MuseProxy.log(code, CLASS_NAME, message);
    }

    public static void main(String[] args) {

    }

    /**
     * Remove invalid xml characters from message
     * @param message	the text to clean
     */
    public static String removeInvalidXMLCharacters(String message) {
        // Throws NullPointerException on a null message.
        StringBuilder newMessage = new StringBuilder();
        char c;

        // Works per UTF-16 char, so each half of a surrogate pair falls in the rejected range and
        // supplementary characters are dropped.
        for (int i = 0; i < message.length(); i++) {
            c = message.charAt(i);
            if (isValidXMLCharacter(c)) {
                newMessage.append(c);
            }
        }

        return newMessage.toString();
    }

    /**
     * Accepts tab, line feed, carriage return, 0x20 to 0xD7FF and 0xE000 to 0xFFFD. For example
     * 0x1F and 0xFFFE are rejected.
     */
    private static boolean isValidXMLCharacter(char c) {
        if (c == 0x9 || c == 0xA || c == 0xD) {
            return true;
        }
        if (c < 0x20) {
            return false;
        }
        if (c <= 0xD7FF) {
            return true;
        }
        if (c < 0xE000) {
            return false;
        }
        if (c <= 0xFFFD) {
            return true;
        }
        return false;
    }

    public static int lastIndexOf(String src, String oc) {
        return src.lastIndexOf(oc);
    }
}
