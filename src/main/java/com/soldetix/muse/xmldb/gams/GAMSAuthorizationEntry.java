package com.soldetix.muse.xmldb.gams;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One authorization entry of the Global Authorization Management System: a user authenticated
 * by a server (the originator) in one of its sessions, valid for <code>expiry</code> seconds from
 * <code>date</code>, with the properties of that login. Its XML form:
 * <pre>
 * &lt;ENTRY id="..." originator="ICE[...]" sessionID="..." date="millis" expiry="seconds"&gt;
 *   &lt;PROPERTY name="userAddress"&gt;10.0.0.1&lt;/PROPERTY&gt;
 * &lt;/ENTRY&gt;
 * </pre>
 */
public class GAMSAuthorizationEntry {

    static final String ENTRY = "ENTRY";

    static final String PROPERTY = "PROPERTY";

    private String id;

    private String originator;

    private String sessionID;

    private Date date;

    /**
     * The expiry is kept as the text read or given and is not parsed.
     */
    private String expiry;

    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public GAMSAuthorizationEntry(String id, String originator, String sessionID, Date date, String expiry) {
        this.id = id;
        this.originator = originator;
        this.sessionID = sessionID;
        this.date = date;
        this.expiry = expiry;
    }

    /**
     * Reads an entry from its XML element.
     */
    public GAMSAuthorizationEntry(Element entry) {
        this.id = attribute(entry, "id");
        this.originator = attribute(entry, "originator");
        this.sessionID = attribute(entry, "sessionID");
        this.expiry = attribute(entry, "expiry");
        String time = attribute(entry, "date");
        // The date attribute holds epoch milliseconds. A non-numeric value throws
        // NumberFormatException.
        this.date = (time == null) ? null : new Date(Long.parseLong(time.trim()));
        for (Node child = entry.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct PROPERTY children are read. A repeated name keeps its last value, and
            // document order is preserved.
            if (child.getNodeType() == Node.ELEMENT_NODE && PROPERTY.equals(child.getNodeName())) {
                // A PROPERTY with no name attribute is stored under "", since DOM getAttribute
                // returns an empty string for a missing attribute.
                properties.put(((Element) child).getAttribute("name"), child.getTextContent());
            }
        }
    }

    private static String attribute(Element element, String name) {
        // A missing attribute is returned as null, kept apart from one that is present but empty.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public String getId() {
        return id;
    }

    public String getOriginator() {
        return originator;
    }

    public String getSessionID() {
        return sessionID;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The validity in seconds, counted from getDate().
     */
    public String getExpiry() {
        return expiry;
    }

    /**
     * Returns the XML form of the entry.
     */
    public String toString() {
        Document document = ICEXmlUtil.createXmlDocument();
        Element entry = document.createElement(ENTRY);
        document.appendChild(entry);
        setAttribute(entry, "id", id);
        setAttribute(entry, "originator", originator);
        setAttribute(entry, "sessionID", sessionID);
        // Null fields are left out of the XML, so reading the entry back gives null for them
        // again.
        setAttribute(entry, "date", (date == null) ? null : Long.toString(date.getTime()));
        setAttribute(entry, "expiry", expiry);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            Element element = document.createElement(PROPERTY);
            element.setAttribute("name", property.getKey());
            // A null property value is written as an empty element, so reading it back gives ""
            // and not null.
            if (property.getValue() != null) {
                element.appendChild(document.createTextNode(property.getValue()));
            }
            entry.appendChild(element);
        }
        return ICEXmlUtil.documentToString(document);
    }

    private static void setAttribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }
}
