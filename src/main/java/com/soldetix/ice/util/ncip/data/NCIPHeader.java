/*
 * Collects NCIPData items and renders them as children of a single InitiationHeader element, in
 * the order added; NCIPMessage.formatMessage places that element first under the
 * requested-operation element.
 */
package com.soldetix.ice.util.ncip.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NCIPHeader {
    private List<NCIPData> datas = new ArrayList<NCIPData>();

    public void addData(NCIPData data) {
        datas.add(data);
    }

    public List<NCIPData> getDatas() {
        return datas;
    }

    public Element toXmlElement(Document doc) {
        // The tag name is fixed here, unlike NCIPDataWrapper, which takes its tag from a field.
        Element el = doc.createElement("InitiationHeader");
        Iterator<NCIPData> iter = datas.iterator();
        while (iter.hasNext()) {
            NCIPData data = iter.next();
            el.appendChild(data.toXmlElement(doc));
        }
        return el;
    }
}
