package com.soldetix.muse.xmldb.ppms;

import com.soldetix.muse.xmldb.XmlDBManager;

import java.io.IOException;

import org.xmldb.api.base.XMLDBException;

/**
 * Makes the {@link PersonalProfileManager} of an XML database location.
 */
public class PersonalProfileManagerFactory {

    /**
     * Only the static method is meant to be used; the private constructor stops instances of this
     * factory.
     */
    private PersonalProfileManagerFactory() {
    }

    /**
     * @param xmldbLocation the XML database location (see com.soldetix.muse.xmldb.XmlDBClient)
     * @throws java.net.MalformedURLException if the location is not valid
     * @throws XMLDBException if the database cannot be reached
     */
    public static PersonalProfileManager createPersonalProfileManager(String xmldbLocation) throws XMLDBException, IOException {
        // Each call builds a new PersonalProfileManager around the client for the given location.
        return new PersonalProfileManager(XmlDBManager.getClient(xmldbLocation));
    }
}
