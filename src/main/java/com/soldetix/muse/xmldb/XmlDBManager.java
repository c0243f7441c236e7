package com.soldetix.muse.xmldb;

import java.io.IOException;
import java.util.Hashtable;

import org.xmldb.api.base.XMLDBException;

/**
 * Hands out one {@link XmlDBClient} per XML database location.
 */
public class XmlDBManager {

    /**
     * Clients are keyed by the exact location string. Spelling differences, even whitespace that
     * the constructor trims, give separate clients for the same database.
     */
    private static final Hashtable<String, XmlDBClient> clients = new Hashtable<String, XmlDBClient>();

    private XmlDBManager() {
    }

    /**
     * Returns the client of the given location (see {@link XmlDBClient} for the accepted forms),
     * making it on first use.
     *
     * @throws java.net.MalformedURLException if the location is not an XML database location
     * @throws XMLDBException if the database cannot be reached
     */
    public static synchronized XmlDBClient getClient(String url) throws XMLDBException, IOException {
        // A null location fails as malformed, like any other unusable location.
        if (url == null) {
            throw new java.net.MalformedURLException("No XML database location given.");
        }
        XmlDBClient client = clients.get(url);
        if (client == null) {
            // If the constructor throws, nothing is cached, so the next call tries again. Holding
            // the class lock keeps two threads from making two clients for one location.
            client = new XmlDBClient(url);
            clients.put(url, client);
        }
        return client;
    }

    static synchronized void removeClient(XmlDBClient client) {
        // Removal only happens if the cached client is this very one, so an old client's shutDown
        // cannot drop its replacement.
        if (clients.get(client.getLocation()) == client) {
            clients.remove(client.getLocation());
        }
    }
}
