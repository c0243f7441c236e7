package com.soldetix.ice.util.ncip.data;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named element holding a text value: &lt;name&gt;value&lt;/name&gt;.
 * A null value gives an empty element.
 */
public class NCIPDataSimple implements NCIPData {
    private String name;
    private String value;

    public NCIPDataSimple(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Element toXmlElement(Document doc) {
        // No Scheme or Value children are written; the text goes straight into the one named
        // element.
        return ICEXmlUtil.createElement(doc, name, value);
    }
}
