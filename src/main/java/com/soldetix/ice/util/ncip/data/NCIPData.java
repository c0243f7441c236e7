package com.soldetix.ice.util.ncip.data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This interface is the base interface for all custom data structures according
 * to the NCIP protocol specification.
 */

public interface NCIPData {
    /**
     * Builds this data as one element owned by the given document, so it can be appended to any
     * node of that document.
     */
    Element toXmlElement(Document doc);
}
