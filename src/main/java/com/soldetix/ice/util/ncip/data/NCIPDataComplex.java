package com.soldetix.ice.util.ncip.data;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named element holding a value from a scheme, as NCIP writes it:
 * &lt;name&gt;&lt;Scheme&gt;scheme&lt;/Scheme&gt;&lt;Value&gt;value&lt;/Value&gt;&lt;/name&gt;.
 * The Scheme element is left out when the scheme is null.
 */
public class NCIPDataComplex implements NCIPData {
    private String name;
    private String scheme;
    private String value;

    public NCIPDataComplex(String name, String scheme, String value) {
        this.name = name;
        this.scheme = scheme;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getScheme() {
        return scheme;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Element toXmlElement(Document doc) {
        // Null is passed as the text, so the outer element holds only the Scheme and Value
        // children.
        Element el = ICEXmlUtil.createElement(doc, name, null);
        if (scheme != null) {
            el.appendChild(ICEXmlUtil.createElement(doc, "Scheme", scheme));
        }
        // Value is written even when value is null, and after Scheme, so Scheme always comes first
        // when present.
        el.appendChild(ICEXmlUtil.createElement(doc, "Value", value));
        return el;
    }
}
