package com.soldetix.muse.xmldb.gams;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.xmldb.XmlDBClient;

import java.io.IOException;
import java.util.Set;

import org.w3c.dom.Element;
import org.xmldb.api.base.XMLDBException;

/**
 * Global Authorization Management System: authorization entries that servers sharing one XML
 * database write when a user logs on (ICELoginModuleGAMSWriter) and look up to let the same user
 * in without a new authentication (ICELoginModuleGAMSReader). Each entry is the resource
 * "GAMS.&lt;id&gt;.xml" of the collection {@link #COLLECTION}.
 */
public class GAMSManager {

    /** The collection of the authorization entries. */
    public static final String COLLECTION = "/db/security/GAMS";

    private final XmlDBClient client;

    GAMSManager(XmlDBClient client) throws XMLDBException, IOException {
        this.client = client;
        client.createCollection("/db", COLLECTION.substring("/db/".length()));
    }

    private static String resourceName(String id) {
        return "GAMS." + id + ".xml";
    }

    /**
     * Runs an XPath condition over the entries (e.g. "/ENTRY[PROPERTY[@name='userAddress']='10.0.0.1']")
     * and returns the matching nodes inside a &lt;GAMS&gt; root element.
     */
    public String query(String condition) throws XMLDBException, IOException {
        String[] results = client.query(COLLECTION, condition);
        StringBuffer buffer = new StringBuffer("<GAMS>");
        for (int i = 0; i < results.length; i++) {
            buffer.append(results[i]);
        }
        buffer.append("</GAMS>");
        return buffer.toString();
    }

    /**
     * Stores an entry given in its XML form, replacing the entry with the same ID.
     */
    public void putEntry(String id, String entry) throws XMLDBException, IOException {
        client.storeXMLResource(COLLECTION, resourceName(id), entry);
    }

    public void putEntry(String id, GAMSAuthorizationEntry entry) throws XMLDBException, IOException {
        putEntry(id, entry.toString());
    }

    public void removeEntry(String id) throws XMLDBException, IOException {
        client.removeXMLResource(COLLECTION, resourceName(id));
    }

    /**
     * Removes the entries written by <code>originator</code> whose session is no longer among the
     * given open sessions. Errors are ignored: the check runs again on the next round.
     *
     * @param originator the server name of the caller
     * @param sessionIDs the IDs of its open sessions
     */
    public void validityCheckerBySessionID(String originator, Set<String> sessionIDs) {
        try {
            String[] entries = client.query(COLLECTION, "/" + GAMSAuthorizationEntry.ENTRY);
            for (int i = 0; i < entries.length; i++) {
                Element element = ICEXmlUtil.createXmlDocument(entries[i], false).getDocumentElement();
                GAMSAuthorizationEntry entry = new GAMSAuthorizationEntry(element);
                if (originator != null && originator.equals(entry.getOriginator())
                        && entry.getSessionID() != null && !sessionIDs.contains(entry.getSessionID())) {
                    removeEntry(entry.getId());
                }
            }
        } catch (Exception e) {
            // database not reachable or an unreadable entry
        }
    }
}
