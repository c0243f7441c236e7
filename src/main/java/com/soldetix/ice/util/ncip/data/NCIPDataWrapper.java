/*
 * Builds an XML element whose tag is the wrapper's name and whose children are the elements
 * produced by each contained NCIPData, in the order they were added, so wrappers can nest inside
 * one another.
 */
package com.soldetix.ice.util.ncip.data;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NCIPDataWrapper implements NCIPData {
    /**
     * Kept in insertion order, which becomes child order in the XML; getDatas hands out this same
     * list, so changes made through it show up in the next toXmlElement call.
     */
    private List<NCIPData> datas = new ArrayList<NCIPData>();
    private String name;

    public NCIPDataWrapper(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addDataElement(NCIPData dataElement) {
        datas.add(dataElement);
    }

    public List<NCIPData> getDatas() {
        return datas;
    }

    @Override
    public Element toXmlElement(Document doc) {
        Element el = ICEXmlUtil.createElement(doc, name, null);
        Iterator<NCIPData> iter = datas.iterator();
        while (iter.hasNext()) {
            NCIPData element = iter.next();
            el.appendChild(element.toXmlElement(doc));
        }
        return el;
    }
}
