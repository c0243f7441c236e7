/*
 * Holds an XML DOM of extracted topic trees in the inherited selectionsSet, either built fresh
 * with an empty TOPIC-TREES root or taken from a document passed to the parent constructor.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ICEXmlTopicTreesExtracted extends ICEXmlTermsExtracted {
    
    /**
       * Creates an empty document with a root element TOPIC-TREES
       */
    public ICEXmlTopicTreesExtracted() {
        selectionsSet = ICEXmlUtil.createXmlDocument();
        Element topicTreesExtracted = selectionsSet.createElement("TOPIC-TREES");
        selectionsSet.appendChild(topicTreesExtracted);
    }
    public ICEXmlTopicTreesExtracted(Document selectionsSetDoc) {
        super(selectionsSetDoc);
    }
}
