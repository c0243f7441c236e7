package com.soldetix.muse.xmldb.ppms;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.xmldb.XmlDBClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

/**
 * Personal Profiles Management System: one profile document per person, kept as the resource
 * "PPMS.&lt;personalID&gt;.xml" of the collection {@link #COLLECTION}:
 * <pre>
 * &lt;PROFILE id="..."&gt;
 *   &lt;PROPERTIES&gt;
 *     &lt;PROPERTY name="wwwAuthID"&gt;...&lt;/PROPERTY&gt;
 *     &lt;PROPERTY name="email"&gt;...&lt;/PROPERTY&gt;
 *     &lt;PROPERTY name="fullName"&gt;...&lt;/PROPERTY&gt;
 *     &lt;PROPERTY name="password"&gt;...&lt;/PROPERTY&gt;
 *   &lt;/PROPERTIES&gt;
 *   &lt;LAST_LOGIN&gt;millis&lt;/LAST_LOGIN&gt;
 * &lt;/PROFILE&gt;
 * </pre>
 */
public class PersonalProfileManager {

    /** The collection of the personal profiles. */
    public static final String COLLECTION = "/db/PPMS";

    private final XmlDBClient client;

    PersonalProfileManager(XmlDBClient client) throws XMLDBException, IOException {
        this.client = client;
        // Only the child name "PPMS" is passed, cut from COLLECTION after "/db/", so both stay in
        // step if COLLECTION changes.
        client.createCollection("/db", COLLECTION.substring("/db/".length()));
    }

    /**
     * Computes the personal ID of a person from the login parameters: the "personalID"
     * parameter when given, otherwise the base personal ID of the user (see
     * {@link #computeBasePersonalID(Hashtable)}) followed by "." and the "wwwAuthID" of the
     * person, if any. The ID is URL-encoded, so it can name files and resources.
     *
     * @return the ID, or null when neither "personalID" nor "userName" is given
     */
    public static String computePersonalID(Hashtable parameters) {
        Object personalID = parameters.get("personalID");
        if (personalID != null) {
            // An explicit personalID is returned as given; only the derived parts below are
            // encoded.
            return personalID.toString();
        }
        String baseID = computeBasePersonalID(parameters);
        Object wwwAuthID = parameters.get("wwwAuthID");
        // An empty wwwAuthID counts as missing, so the ID never ends in a bare ".". Given userName
        // "a b" and wwwAuthID "x@y", the ID is "a+b.x%40y".
        if (baseID == null || wwwAuthID == null || wwwAuthID.toString().length() == 0) {
            return baseID;
        }
        return baseID + "." + encode(wwwAuthID.toString());
    }

    /**
     * Computes the personal ID shared by every person of a user (application): the URL-encoded
     * "userName" parameter, or null when it is not given.
     */
    public static String computeBasePersonalID(Hashtable parameters) {
        Object userName = parameters.get("userName");
        return (userName == null) ? null : encode(userName.toString());
    }

    private static String encode(String value) {
        try {
            // URLEncoder leaves "*" as it is, so it is encoded by hand: "a b*c" becomes "a+b%2Ac".
            return URLEncoder.encode(value, "UTF-8").replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    private static String resourceName(String personalID) {
        return "PPMS." + personalID + ".xml";
    }

    /**
     * Existence is tested by fetching the whole resource. Only NO_SUCH_RESOURCE means absent;
     * every other error is rethrown.
     */
    private boolean exists(String personalID) throws XMLDBException, IOException {
        try {
            client.getXMLResource(COLLECTION, resourceName(personalID));
            return true;
        } catch (XMLDBException e) {
            if (e.errorCode == ErrorCodes.NO_SUCH_RESOURCE) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Loads a profile.
     *
     * @return the profile, or null if there is none
     */
    public Document loadPersonalProfile(String personalID) throws XMLDBException, IOException, SAXException {
        return loadPersonalProfile(personalID, false);
    }

    /**
     * Loads a profile.
     *
     * @param mustExist when true a missing profile throws an XMLDBException ("Document not
     *            found"), when false it gives null
     */
    public Document loadPersonalProfile(String personalID, boolean mustExist) throws XMLDBException, IOException, SAXException {
        String xml;
        try {
            xml = client.getXMLResource(COLLECTION, resourceName(personalID));
        } catch (XMLDBException e) {
            // Only a missing resource gives null; other errors are thrown even when mustExist is
            // false.
            if (!mustExist && e.errorCode == ErrorCodes.NO_SUCH_RESOURCE) {
                return null;
            }
            throw e;
        }
        return ICEXmlUtil.createXmlDocument(xml, false);
    }

    /**
     * Creates and stores the profile of a person.
     *
     * @param wwwAuthID the authentication ID of the person, or null
     * @param email the e-mail address, or null
     * @param fullName the full name, or null
     * @param properties a document whose root (PROPERTIES) holds PROPERTY elements to keep in the
     *            profile, or null
     * @param overwrite when true an existing (or unreadable) profile is replaced, when false it
     *            makes the creation fail
     * @return the stored profile
     */
    public Document createPersonalProfile(String personalID, String wwwAuthID, String email, String fullName,
            Document properties, boolean overwrite) throws XMLDBException, IOException, SAXException {
        // With overwrite the check is skipped, so an existing or unreadable profile is replaced
        // without being read.
        if (!overwrite && exists(personalID)) {
            throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "Personal profile already exists: " + personalID);
        }
        Document profile = ICEXmlUtil.createXmlDocument();
        Element root = profile.createElement("PROFILE");
        root.setAttribute("id", personalID);
        profile.appendChild(root);
        Element propertiesElement = profile.createElement("PROPERTIES");
        root.appendChild(propertiesElement);
        addProperty(propertiesElement, "wwwAuthID", wwwAuthID);
        addProperty(propertiesElement, "email", email);
        addProperty(propertiesElement, "fullName", fullName);
        // A properties document without a root element adds nothing. Only element children are
        // copied, and text, whitespace and comments are dropped. importNode is needed because the
        // nodes belong to another document. Names are not checked, so a copied PROPERTY "email"
        // sits beside the one added above.
        if (properties != null && properties.getDocumentElement() != null) {
            for (Node child = properties.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    propertiesElement.appendChild(profile.importNode(child, true));
                }
            }
        }
        client.storeXMLResource(COLLECTION, resourceName(personalID), ICEXmlUtil.documentToString(profile));
        return profile;
    }

    private static void addProperty(Element properties, String name, String value) {
        // A null value adds no PROPERTY at all; an empty string still adds an empty one.
        if (value != null) {
            Element property = properties.getOwnerDocument().createElement("PROPERTY");
            property.setAttribute("name", name);
            property.appendChild(properties.getOwnerDocument().createTextNode(value));
            properties.appendChild(property);
        }
    }

    /**
     * Stores a (changed) profile.
     *
     * @param create when false the profile must already exist, when true it is created if missing
     */
    public void savePersonalProfile(String personalID, Document profile, boolean create) throws XMLDBException, IOException {
        // With create true a missing profile is stored as new, with no existence check.
        if (!create && !exists(personalID)) {
            throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "Document not found: personal profile " + personalID);
        }
        client.storeXMLResource(COLLECTION, resourceName(personalID), ICEXmlUtil.documentToString(profile));
    }

    /**
     * Returns the PROPERTIES of a profile as a document of their own, or null if the person has
     * no profile.
     */
    public Document loadPersonalProperties(String personalID) throws XMLDBException, IOException, SAXException {
        Document profile = loadPersonalProfile(personalID, false);
        if (profile == null) {
            return null;
        }
        Document properties = ICEXmlUtil.createXmlDocument();
        Element element = ICEXmlUtil.goToSection("PROPERTIES", profile.getDocumentElement());
        // When the profile has no PROPERTIES section, an empty PROPERTIES root is returned, so
        // callers always get a document element.
        properties.appendChild((element != null) ? properties.importNode(element, true) : properties.createElement("PROPERTIES"));
        return properties;
    }
}
