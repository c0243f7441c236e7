package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEInvalidListException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemRepository;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The ICEBigListFactory is used for creating new {@link ICEBigList} objects, whose records and
 * keys are stored in the workroom repository given to the factory.
 */
public class ICEBigListFactory implements ICEListFactory {

    private ICEWorkroomItemRepository repository = null;

    /**
     * The repository is passed unchanged to every ICEBigList this factory creates, so all of those
     * lists store their records and keys in the same place.
     */
    public ICEBigListFactory(ICEWorkroomItemRepository repository) {
        this.repository = repository;
    }

    /**
     * Creates an empty list with a new identifier from the repository.
     */
    public ICEList createEmptyList() {
        // The cast picks the ICEBigList constructor that takes a String when null is passed.
        return new ICEBigList(repository, (String) null);
    }

    /**
     * Creates a list from its XML form (the root element holds RECORD elements and key sections).
     */
    public ICEList createList(String listString, boolean validate) throws ICEInvalidListException {
        try {
            Document xmlDocument = ICEXmlUtil.createXmlDocument(listString, validate);
            // Merges adjacent text nodes so that key and field values read back as a single node
            // each.
            xmlDocument.getDocumentElement().normalize();
            return new ICEBigList(repository, xmlDocument.getDocumentElement(), null);
        } catch (IOException e) {
            // Read failures and parse failures both become an ICEInvalidListException. Only the
            // message is kept, and the original exception is not attached as a cause.
            throw new ICEInvalidListException(e.getMessage());
        } catch (SAXException e) {
            throw new ICEInvalidListException(e.getMessage());
        }
    }

    public ICEList createList(String listString) throws ICEInvalidListException {
        return createList(listString, false);
    }
}
