package com.soldetix.muse.xmldb.gams;

import com.soldetix.muse.xmldb.XmlDBManager;

import java.io.IOException;

import org.xmldb.api.base.XMLDBException;

/**
 * Makes the {@link GAMSManager} of an XML database location.
 */
public class GAMSManagerFactory {

    private GAMSManagerFactory() {
    }

    /**
     * @param xmldbLocation the XML database location (see com.soldetix.muse.xmldb.XmlDBClient)
     * @throws java.net.MalformedURLException if the location is not valid
     * @throws XMLDBException if the database cannot be reached
     */
    public static GAMSManager createGAMSManager(String xmldbLocation) throws XMLDBException, IOException {
        return new GAMSManager(XmlDBManager.getClient(xmldbLocation));
    }
}
