package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents metadata information for vocabulary from the workroom area.
 */
public class ICEVocabularyMetaData extends ICEWorkroomItemMetaData {

    /**
     * Kept locally and serialized; the shown code has no getter for it.
     */
    private int hits = 0;

    /**
     * Creates an empty <code>ICEVocabularyMetaData</code> object.
     */
    public ICEVocabularyMetaData() {
        super(ICEWorkroomItemTypes.VOCABULARY_TYPE);
    }

    /**
     * Creates a new <code>ICEVocabularyMetaData</code> with the provided parameters.
     *
     * @param identifier the vocabulary id.
     * @param visible the vocabulary visibility.
     * @param name the vocabulary's name.
     * @param temporary the vocabulary temporary state.
     * @param hits the vocabulary's hits.
     */
    public ICEVocabularyMetaData(String identifier, boolean visible, String name, boolean temporary, int hits) {
        // Date, description and query are left null for vocabularies.
        super(ICEWorkroomItemTypes.VOCABULARY_TYPE, identifier, null, visible, temporary, name, null, null);
        this.hits = hits;
    }


    /**
     * Return the corresponding element representation of the object for a given document.
     *
     * @param doc the document to be used as a base for the element creation.
     * @return the corresponding element representation of the object for the given document.
     */
    @Override
    public Element toElement(Document doc) {

        // Without a document, a new one is created, so the returned element belongs to that new
        // document.
        if(doc == null) doc = ICEXmlUtil.createXmlDocument();

        Element vocabularyElement = doc.createElement(ICEWorkroomItemFactory.getMetaDataTag(resourceType));

        vocabularyElement.setAttribute("identifier", getIdentifier());
        vocabularyElement.setAttribute("name", getName());
        vocabularyElement.setAttribute("visible", Boolean.toString(visible));
        vocabularyElement.setAttribute("temporary", Boolean.toString(isTemporary()));
        vocabularyElement.setAttribute("hits", Integer.toString(hits));

        return vocabularyElement;
    }

    /**
     * Parses the provided document and returns an array of objects of the corresponding results.
     *
     * @param indexDocument the document to be parsed.
     * @return an array of objects of the corresponding results.
     */
    @Override
    public ICEWorkroomItemMetaData[] parse(Document indexDocument) {
        // One metadata object per matching element; an element that fails to parse is skipped.
        Vector<ICEWorkroomItemMetaData> results = new Vector<ICEWorkroomItemMetaData>();

        Element root = indexDocument.getDocumentElement();

        NodeList resultSetList = root.getElementsByTagName(ICEWorkroomItemFactory.getMetaDataTag(resourceType));

        int vocabularys = resultSetList.getLength();

        for (int i = 0; i < vocabularys; i++) {
            try {
                Element currentElement = (Element) resultSetList.item(i);

                String identifier = currentElement.getAttribute("identifier");
                String name = currentElement.getAttribute("name");
                boolean temporary = Boolean.valueOf(currentElement.getAttribute("temporary"));
                boolean visible = Boolean.valueOf(currentElement.getAttribute("visible"));
                // A missing or non-numeric hits value falls back to 0 rather than dropping the
                // vocabulary, unlike in result sets.
                int hits = 0;
                try {
                    hits = Integer.parseInt(currentElement.getAttribute("hits"));
                } catch (NumberFormatException e) {
                }

                ICEWorkroomItemMetaData metaData = new ICEVocabularyMetaData(identifier, visible, name, temporary, hits);
                results.add(metaData);
            } catch (Exception e) {
            }
        }

        ICEWorkroomItemMetaData[] meta = null;

        // Empty input gives a zero-length array, never null.
        if (results.size() > 0) {
            meta = new ICEWorkroomItemMetaData[results.size()];
            results.copyInto(meta);
        } else {
            meta = new ICEWorkroomItemMetaData[0];
        }

        return meta;
    }

}
