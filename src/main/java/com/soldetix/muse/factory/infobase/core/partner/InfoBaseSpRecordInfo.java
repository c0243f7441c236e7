package com.soldetix.muse.factory.infobase.core.partner;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the description of an infobase SP type record.
 * It contains its type, its id and the methods for accessing these.
 */
public class InfoBaseSpRecordInfo {

    /** The type of the record */
    private String type;
    /** The id of the record */
    private String id;

    /**
     * Contains the list of valable record types. The following record
     * types are considered:
     *  {"AAR", "CAR", "DAR", "HAR", "SAR", "TAR"}
     */
    public static List<String> recordTypes = Arrays.asList("AAR", "CAR", "DAR", "HAR", "SAR", "TAR");


    /***********************************************************************************************
     * CONSTRUCTORS
     **********************************************************************************************/

    /**
     * Constructor for the InfoBaseSpRecordInfo class
     *
     * @param resourceName The resource name that identifies the infobase sp record.
     */
    public InfoBaseSpRecordInfo(String resourceName) {
        // A name without a dot past the first character yields a null type, and the id then comes
        // from replacing "null." in the name.
        this.type = getTypeFromResourceName(resourceName);
        this.id = getIDFromResourceName(resourceName);
    }


    /**
     * No check is made here; equals later dereferences the type and id of the compared object, so
     * a null field there throws.
     */
    public InfoBaseSpRecordInfo(String type, String id) {
        this.type = type;
        this.id = id;
    }


    /***********************************************************************************************
     * GETTERS & SETTERS
     **********************************************************************************************/

    /**
     * This returns the type of the infobase record
     */
    public String getType() {
        return type;
    }

    /**
     * This modifies the type of the infobase record
     *
     * @param type The type of the infobase record
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * This returns the id of the infobase record
     */
    public String getId() {
        return id;
    }

    /**
     * This modifies the id of the infobase record
     *
     * @param id The id of the infobase record
     */
    public void setId(String id) {
        this.id = id;
    }


    /**
     * Equality based on type and id
     *
     * @param obj The object to compare against
     *
     * @return true if the object is equal to the current object, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        // The other object's getters are called first, so a null type or id on that side throws
        // instead of returning false; hashCode below uses the same type and id.
        if (obj instanceof InfoBaseSpRecordInfo) {
            return (((InfoBaseSpRecordInfo)obj).getType().equals(this.type)) &&
                    (((InfoBaseSpRecordInfo)obj).getId().equals(this.id));
        }

        return false;
    }

    @Override
    public int hashCode() {
        return 31 * (type == null ? 0 : type.hashCode()) + (id == null ? 0 : id.hashCode());
    }

    /**
     * Returns the infobase collection path of the given record
     *
     * @param rec The current resource
     */
    public static String getCollection(InfoBaseSpRecordInfo rec) {
        // For example type "CAR" gives "/db/infobase/SP/CAR".
        return "/db/infobase/SP/" + rec.getType();
    }

    /**
     * Creates a resource from the current object
     *
     * @param rec The current resource
     */
    public static String getResourceID(InfoBaseSpRecordInfo rec) {
        // For example type "CAR" and id "12" give "CAR.12.xml", which getTypeFromResourceName and
        // getIDFromResourceName split back into "CAR" and "12".
        return rec.getType() + "." + rec.getId() + ".xml";
    }

    /**
     * This extracts the type of a record from the database resource name
     *
     * @param resourceName The resource name that identifies the infobase record.
     * @return The type of the record.
     */
    public static String getTypeFromResourceName(String resourceName){
        // The type is the text before the first dot; a leading dot or no dot gives null.
        if (resourceName != null && resourceName.indexOf(".") > 0)
            return resourceName.substring(0, resourceName.indexOf("."));
        return null;
    }

    /**
     * This extracts the id of a record from the database resource name
     *
     * @param resourceName The resource name that identifies the infobase record.
     * @return The id of the record.
     */
    public static String getIDFromResourceName(String resourceName){
        if (resourceName == null)
            return null;
        // Every occurrence of "TYPE." and ".xml" is removed, not only the prefix and suffix, so
        // "CAR.a.xml.b.xml" gives "ab".
        return resourceName.replace(getTypeFromResourceName(resourceName) + ".", "").replace(".xml", "");
    }


    @Override
    public String toString() {
        return "(type=" + type + ", id=" + id + ")";
    }

    /**
     * This extracts all the records from a given XML document.
     *
     * @param doc The document from which the records are extracted.
     * @return List that contains all the records represented in the doc parameter.
     */
    public static List<InfoBaseSpRecordInfo> extractRecordsFromIDsDoc(Document doc){
        Element rootElement = doc.getDocumentElement();
        NodeList recList;
        Node crtNode;
        int recListLen;
        List<InfoBaseSpRecordInfo> records;
        String nodeType;
        String nodeValue;

        records = new ArrayList<InfoBaseSpRecordInfo>();

        // Records come out grouped by the order of recordTypes, then by document order within each
        // type; elements with other tag names are ignored.
        for (String recType: InfoBaseSpRecordInfo.recordTypes) {
            recList = rootElement.getElementsByTagName(recType);
            recListLen = recList.getLength();
            for (int i = 0; i < recListLen; i++) {
                crtNode = recList.item(i);
                nodeType = crtNode.getNodeName();
                nodeValue = ICEXmlUtil.getNodeValue(crtNode);
                records.add(new InfoBaseSpRecordInfo(nodeType, nodeValue));
            }
        }

        return records;
    }

    /**
     * This extracts all the resources from an IDREF file
     *
     * @param doc The document from which the resources are extracted.
     * @return List containing all the resources.
     */
    public static List<InfoBaseSpRecordInfo> extractRecordsFromIDREFsDoc(Document doc){
        // Returns null rather than an empty list for a null document, unlike
        // extractRecordsFromIDsDoc, which throws on null.
        if (doc == null)
            return null;

        Element rootElement = doc.getDocumentElement();
        NodeList recList;
        Node crtNode;
        int recListLen;
        List<InfoBaseSpRecordInfo> records;
        String nodeType;
        String nodeValue;

        records = new ArrayList<InfoBaseSpRecordInfo>();

        recList = rootElement.getElementsByTagName("IDREF");
        recListLen = recList.getLength();
        for (int i = 0; i < recListLen; i++) {
            crtNode = recList.item(i);
            // A missing type attribute gives an empty string type, not null.
            nodeType = ((Element)crtNode).getAttribute("type");
            nodeValue = ICEXmlUtil.getNodeValue(crtNode);
            records.add(new InfoBaseSpRecordInfo(nodeType, nodeValue));
        }

        return records;
    }

}
