/*
 * Parses a control command response string as XML and exposes its command name, status, error flag
 * and data. The first child element of the root that carries both STATUS and ERROR attributes
 * supplies the command name (its tag name), the status text and the error flag. DATA is read
 * separately, by tag name, from the whole document. If parsing fails, every field except
 * responseMessage stays null and the error flag stays false.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The wrapper for a response of a control command over a socket
 *
 */

public class ICECoreControlCommandResponse {
    private String responseMessage = null;
    private Document responsedocument = null;
    private String commandName = null;
    private String data = null;
    private String status = null;
    private boolean error = false;

    public ICECoreControlCommandResponse(String responseMessage) {

        this.responseMessage = responseMessage;
        try {
            responsedocument = ICEXmlUtil.createXmlDocument(responseMessage, false);
        } catch (IOException e) {
        } catch (SAXException e) {
        }
        if (responsedocument != null) {
            // creating element from root doc;
            Element root = responsedocument.getDocumentElement();
            NodeList nl = root.getChildNodes();
            int lenght = nl.getLength();
            // Only element children are considered. The loop stops at the first element that has
            // both attributes, so any later matching elements are ignored. If none matches,
            // commandName and status stay null, but data is still read.
            for (int i = 0; i < lenght; i++) {
                Node temp = nl.item(i);
                if (temp.getNodeType() == Node.ELEMENT_NODE) {
                    Element command = (Element) temp;
                    NamedNodeMap attributes = command.getAttributes();
                    Node statusNode = attributes.getNamedItem("STATUS");
                    Node errorNode = attributes.getNamedItem("ERROR");
                    if ((statusNode != null) && (errorNode != null)) {
                        commandName = command.getNodeName();
                        // Boolean.valueOf returns true only for "true" in any letter case; any
                        // other ERROR text, such as "1", reads as false.
                        error = Boolean.valueOf(ICEXmlUtil.getNodeValue(errorNode)).booleanValue();
                        status = ICEXmlUtil.getNodeValue(statusNode);
                        break;
                    }
                }
            }
            data = ICEXmlUtil.getTagValue(responsedocument, "DATA");
        }
    }

    public String getCommandName() {
        return commandName;
    }

    public String getData() {
        return data;
    }

    public boolean getError() {
        return error;
    }

    public String getStatus() {
        return status;
    }

}
