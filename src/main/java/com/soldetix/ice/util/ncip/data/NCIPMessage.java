package com.soldetix.ice.util.ncip.data;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class holds the data of a NCIP message which is represented in a XML format.
 */

public class NCIPMessage {

    /**
     * The name of the root element of the message.
     */
    private String rootID;
    /**
     * Name of the single element under the root that wraps the header and all data items.
     */
    private String requestedOperation;
    private NCIPHeader ncipHeader;
    private List<NCIPData> datas;

    /**
     * Constructor
     */
    public NCIPMessage() {

    }

    /**
     * Constructor
     */
    public NCIPMessage(String rootID, String requestedOperation, NCIPHeader ncipHeader, List<NCIPData> datas) {
        this.rootID = rootID;
        this.requestedOperation = requestedOperation;
        this.ncipHeader = ncipHeader;
        // The list is stored as given, not copied, so later changes by the caller show up in the
        // message.
        this.datas = datas;
    }

    /**
     * Set the data list.
     * 
     * @param datas The list of that data.
     */
    public void setDatas(List<NCIPData> datas) {
        this.datas = datas;
    }

    /**
     * Get the data list.
     * 
     * @return The list of that data.
     */
    public List<NCIPData> getDatas() {
        return datas;
    }

    /**
     * Get the header
     * @return header
     */
    public NCIPHeader getHeader() {
        return ncipHeader;
    }

    /**
     * Set the header
     * @param ncipHeader header
     */
    public void setHeader(NCIPHeader ncipHeader) {
        this.ncipHeader = ncipHeader;
    }

    /**
     * Create a correctly formatted NCIP request message, based on the message fields.
     * 
     * @return A String containing the formatted NCIP request message.
     */
    public String formatMessage() {
        Document xmlMessage = ICEXmlUtil.createXmlDocument();
        // The root name and the operation name are used as element names as they stand, so they
        // must be non-null, valid XML names.
        Element rootNode = xmlMessage.createElement(rootID);
        // The version attribute carries a fixed DTD location rather than a number.
        rootNode.setAttribute("version", "http://ncip.envisionware.com/documentation/ncip_v1_01.dtd");
        xmlMessage.appendChild(rootNode);

        Element xmlRequestedOperation = xmlMessage.createElement(requestedOperation);
        rootNode.appendChild(xmlRequestedOperation);
        if (ncipHeader != null) {
            // The header, when present, always comes before the data items inside the operation
            // element.
            xmlRequestedOperation.appendChild( ncipHeader.toXmlElement(xmlMessage) );
        }

        // A null data list is allowed and gives an operation element holding only the header, or
        // nothing at all.
        if (datas != null) {
            Iterator<NCIPData> iter = datas.iterator();
            while (iter.hasNext()) {
                NCIPData element = iter.next();
                xmlRequestedOperation.appendChild(element.toXmlElement(xmlMessage));
            }
        }

        // The second argument is passed as false to the serializer.
        return ICEXmlUtil.documentToString(xmlMessage, false);
    }
}
