package com.soldetix.muse.factory.infobase.core.partner.exporter;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.core.partner.InfoBaseSpRecordInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PartnerSpRecordsExporterUtil {

    /**
     * This operation removes all the IDREF tags from the whole document. This
     * must be done to PIR document
     *
     * @param resourceDoc The document from which the IDREFs will be removed.
     * @return The document with all the IDREFs removed.
     */
    public static Document removeAllIdrefs(Document resourceDoc){

        Element root = resourceDoc.getDocumentElement();
        NodeList idrefList = root.getElementsByTagName("IDREF");

        int idrefListLen = idrefList.getLength();
        Element idrefNode;
        List<Node> removableNodes;

        removableNodes = new ArrayList<Node>();
        // Nodes are collected first because getElementsByTagName returns a live list that would
        // shift while removing.
        for (int index = 0; index < idrefListLen; index++) {
            idrefNode = (Element)idrefList.item(index);
            removableNodes.add(idrefNode);
        }

        for (Node node: removableNodes) {
            node.getParentNode().removeChild(node);
        }

        return resourceDoc;
    }


    /**
     * This operation removes all the IDREF tags which represent a CUSTOMER. This
     * is done for PIR, PER and PGR types.
     *
     * @param resourceDoc The document from which the IDREFs will be removed.
     * @return The document with all the IDREFs removed.
     */
    public static Document removeCustomerIdrefs(Document resourceDoc){
        // Only IDREFs whose type attribute is one of these are removed; all other IDREFs stay.
        List<String> customerIdrefs = Arrays.asList("PIR", "PER", "PGR");
        Element root = resourceDoc.getDocumentElement();
        NodeList idrefList = root.getElementsByTagName("IDREF");

        int idrefListLen = idrefList.getLength();
        Element idrefNode;
        List<Node> removableNodes;
        String type;

        removableNodes = new ArrayList<Node>();
        for (int index = 0; index < idrefListLen; index++) {
            idrefNode = (Element)idrefList.item(index);
            type = idrefNode.getAttribute("type");
            if (customerIdrefs.contains(type))
                removableNodes.add(idrefNode);
        }

        for (Node node: removableNodes) {
            node.getParentNode().removeChild(node);
        }

        return resourceDoc;
    }


    /**
     * This operation removes all the IDREF tags and RELATION tags which represent
     * records that do no belong to the partner.
     *
     * @param resourceDoc The document from which the IDREFs will be removed.
     * @param ownedRecords The list of the records to which the current partner
     * has access.
     * @return The document with the not owned IDREFs removed.
     */
    public static Document removeNotOwnedIdrefs(Document resourceDoc, List<InfoBaseSpRecordInfo> ownedRecords){
        Element root = resourceDoc.getDocumentElement();
        String rootNodeName = root.getNodeName();
        // Only direct children of the root are examined, unlike the other two methods, which
        // search the whole tree.
        NodeList nodes = root.getChildNodes();

        Node node;
        String nodeName;
        int idrefListLen = nodes.getLength();
        List<Node> removableNodes = new ArrayList<Node>();
        List<String> recordTypes = InfoBaseSpRecordInfo.recordTypes;
        String type;
        InfoBaseSpRecordInfo tempRec;
        String nodeValue;

        for (int index = 0; index < idrefListLen; index++) {
            node = nodes.item(index);
            nodeName = node.getNodeName();
            nodeValue = ICEXmlUtil.getNodeValue(node);
            // Children with empty values, including whitespace-free text nodes, are skipped and
            // always kept.
            if (nodeValue.equals(""))
                continue;

            if (nodeName.equals("IDREF")) {
                type = ((Element)node).getAttribute("type");
                // IDREFs of types outside recordTypes are kept whatever their value.
                if (recordTypes.contains(type)) {
                    tempRec = new InfoBaseSpRecordInfo(type, nodeValue);
                    if (!ownedRecords.contains(tempRec)) {
                        removableNodes.add(node);
                    }
                }
            }

            if (nodeName.equals("RELATION")) {
                // A RELATION is treated as a record of the same type as the root element, so the
                // root tag name must match a record type for it to be kept.
                tempRec = new InfoBaseSpRecordInfo(rootNodeName, nodeValue);
                if (!ownedRecords.contains(tempRec)) {
                    removableNodes.add(node);
                }
            }
        }

        for (Node removableNode: removableNodes) {
            removableNode.getParentNode().removeChild(removableNode);
        }

        return resourceDoc;
    }


}
