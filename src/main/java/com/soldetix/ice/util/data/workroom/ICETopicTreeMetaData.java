package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents metadata information for a topic tree from the workroom area.
 * Topic trees have no item type of their own in {@link ICEWorkroomItemTypes}, so the resource
 * type stays null and the element tag is {@link #TAG}.
 */
public class ICETopicTreeMetaData extends ICEWorkroomItemMetaData {

    public static final String TAG = "TOPIC-TREE-METADATA";

    /**
     * The number of nodes of the tree.
     */
    private int nodes = 0;

    /**
     * Creates an empty <code>ICETopicTreeMetaData</code> object.
     */
    public ICETopicTreeMetaData() {
        super(null);
    }

    /**
     * Creates a new <code>ICETopicTreeMetaData</code> with the provided parameters.
     *
     * @param identifier the topic tree id.
     * @param visible the topic tree visibility.
     * @param name the topic tree's name.
     * @param temporary the topic tree temporary state.
     * @param nodes the number of nodes of the tree.
     */
    public ICETopicTreeMetaData(String identifier, boolean visible, String name, boolean temporary, int nodes) {
        super(null, identifier, null, visible, temporary, name, null, null);
        this.nodes = nodes;
    }

    @Override
    public Element toElement(Document doc) {
        // A null doc is replaced by a new document. The element then belongs to that document and
        // must be imported before it can be added to another one.
        if (doc == null) doc = ICEXmlUtil.createXmlDocument();

        Element element = doc.createElement(TAG);
        element.setAttribute("identifier", getIdentifier());
        element.setAttribute("name", getName());
        element.setAttribute("visible", Boolean.toString(visible));
        element.setAttribute("temporary", Boolean.toString(isTemporary()));
        element.setAttribute("nodes", Integer.toString(nodes));
        return element;
    }

    @Override
    public ICEWorkroomItemMetaData[] parse(Document indexDocument) {
        Vector<ICEWorkroomItemMetaData> results = new Vector<ICEWorkroomItemMetaData>();
        // getElementsByTagName matches the tag at any depth below the root, in document order, not
        // only among direct children. With no matches, the result is an empty array.
        NodeList list = indexDocument.getDocumentElement().getElementsByTagName(TAG);
        for (int i = 0; i < list.getLength(); i++) {
            Element current = (Element) list.item(i);
            int nodeCount = 0;
            try {
                // A missing attribute reads as an empty string, so a missing or non-numeric count
                // becomes 0 instead of failing the whole parse.
                nodeCount = Integer.parseInt(current.getAttribute("nodes"));
            } catch (NumberFormatException e) {
            }
            // Boolean.valueOf is true only for "true" in any letter case, so a missing attribute
            // reads as false.
            results.add(new ICETopicTreeMetaData(current.getAttribute("identifier"),
                    Boolean.valueOf(current.getAttribute("visible")),
                    current.getAttribute("name"),
                    Boolean.valueOf(current.getAttribute("temporary")),
                    nodeCount));
        }
        return results.toArray(new ICEWorkroomItemMetaData[results.size()]);
    }
}
