/*
 * Wraps one USER_RECORD DOM element and reads and writes its child elements ID, PWD, NAME, HOME,
 * GROUP and EXPIRY. One constructor builds a new record in a given document, optionally encoding
 * the password with ICEPasswordUtil and storing the method as the PWD element's encryption
 * attribute; the other wraps an existing element. The text setters all go through setUserProperty,
 * which edits the element in place, so changes show up in the document that owns the node. The
 * element is the only state the entry holds.
 */
package com.soldetix.muse.admin;

import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UserPasswordEntry {

    /**
     * The wrapped record element; every getter and setter reads or edits it directly rather than a
     * copy.
     */
    protected Element node = null;

    /**
     * Builds the record with doc but does not attach it; the caller appends getNodeEntry() where
     * it belongs. The password is encoded only when crypted is true and encryption is non-null.
     */
    public UserPasswordEntry(Document doc, String name, String password, String encryption, String userName, String home, String userGroup, String accountExpiry, boolean crypted) throws UserException {

        Element root = doc.createElement("USER_RECORD");

        root.appendChild(ICEXmlUtil.createNode(doc, "ID", name));

        if (crypted && encryption != null) {
            try {
                // Encoded bytes are turned into text as UTF-8; a missing algorithm or charset
                // surfaces as a UserException with the original message.
                password = new String(ICEPasswordUtil.encode(password, encryption, true), "UTF8");
            } catch (NoSuchAlgorithmException e) {
                throw new UserException(e.getMessage());
            } catch (UnsupportedEncodingException e) {
                throw new UserException(e.getMessage());
            }
        }
        Element passwordNode = ICEXmlUtil.createNode(doc, "PWD", password);
        root.appendChild(passwordNode);
        // The attribute is written whenever encryption is non-null, even when crypted is false and
        // the password was stored as given.
        if (encryption != null) {
            Attr attr = doc.createAttribute("encryption");
            attr.setNodeValue(encryption);
            passwordNode.setAttributeNode(attr);
        }

        root.appendChild(ICEXmlUtil.createNode(doc, "NAME", userName));

        root.appendChild(ICEXmlUtil.createNode(doc, "HOME", home));
        root.appendChild(ICEXmlUtil.createNode(doc, "GROUP", userGroup));

        root.appendChild(ICEXmlUtil.createNode(doc, "EXPIRY", accountExpiry));

        node = root;

    }

    public UserPasswordEntry(Element userNode) {
        node = userNode;
    }

    public String getAccountExpiry() {
        return ICEXmlUtil.getChildValue(node, "EXPIRY");
    }

    public void setAccountExpiry(String newExpiry) throws UserException {
        setUserProperty("EXPIRY", newExpiry);
    }

    public String getGroup() {
        return ICEXmlUtil.getChildValue(node, "GROUP");
    }

    public void setGroup(String newExpiry) throws UserException {
        setUserProperty("GROUP", newExpiry);
    }

    public void setHome(String userHome) throws UserException {
        setUserProperty("HOME", userHome);
    }

    public String getHome() {
        return ICEXmlUtil.getChildValue(node, "HOME");
    }

    public String getName() {
        return ICEXmlUtil.getChildValue(node, "NAME");
    }

    public String getPassword() {
        return ICEXmlUtil.getChildValue(node, "PWD");
    }

    /**
     * Returns the empty string, not null, when the PWD element or its encryption attribute is
     * absent.
     */
    public String getEncryption() {
        Element pwdNode = ICEXmlUtil.getChild(node, "PWD");

        if (pwdNode != null) {
            NamedNodeMap attrs = pwdNode.getAttributes();
            Node node = attrs.getNamedItem("encryption");
            if (node != null) {
                return node.getNodeValue();
            }
        }
        return "";
    }

    public void setName(String surname) throws UserException {
        setUserProperty("NAME", surname);
    }

    public void setPassword(String newPass) throws UserException {
        // Stores the value as given, without encoding and without touching the encryption
        // attribute.
        setUserProperty("PWD", newPass);
    }

    /**
     * A null method is stored as an empty attribute, and a record with no PWD element is left
     * unchanged.
     */
    public void setEncryption(String newEncryption) {

        if (newEncryption == null) {
            newEncryption = "";
        }

        Element element = ICEXmlUtil.getChild(node, "PWD");
        if (element == null) {
            return;
        }

        Attr attr = element.getAttributeNode("encryption");
        if (attr != null) {
            attr.setNodeValue(newEncryption);
        } else {
            attr = element.getOwnerDocument().createAttribute("encryption");
            attr.setNodeValue(newEncryption);
            element.setAttributeNode(attr);
        }
    }

    /**
     * With a non-null method the password is encoded and both text and attribute are updated; with
     * null the password is stored as given and the attribute is set to empty.
     */
    public void setPassword(String newPass, String newEncryption) throws UserException {

        if (newEncryption != null) {
            try {
                newPass = new String(ICEPasswordUtil.encode(newPass, newEncryption, true), "UTF8");
            } catch (NoSuchAlgorithmException e) {
                throw new UserException(e.getMessage());
            } catch (UnsupportedEncodingException e) {
                throw new UserException(e.getMessage());
            }
        } else {
            newEncryption = "";
        }

        setPassword(newPass);
        setEncryption(newEncryption);
    }

    /**
     * The editor's lookups and its duplicate check in addUser match on this ID text.
     */
    public void setUserID(String newName) throws UserException {
        setUserProperty("ID", newName);
    }

    public String getUserID() {
        return ICEXmlUtil.getChildValue(node, "ID");
    }

    /**
     * Returns the live element, so editing it edits the record.
     */
    public Node getNodeEntry() {
        return node;
    }

    /**
     * sets a user property
     *
     * @param userProp the property to be set
     * @param value    the value of the property
     * @return true/false
     */
    protected boolean setUserProperty(String userProp, String value) throws UserException {

        // A null node throws, while a missing child element is reported by returning false.
        if (node == null) {
            throw new UserException("Can not set tag " + userProp + ". Node is null");
        }

        Element element;
        element = ICEXmlUtil.goToSection(userProp, node);
        if (element == null) {
            return false;
        }

        // A null value is written as empty text.
        if (value == null) {
            value = "";
        }

        // For example, <NAME>Old</NAME> becomes <NAME>New</NAME> by overwriting the first child,
        // while an empty <NAME/> gains a new text child.
        Node textNode = element.getFirstChild();
        if (textNode != null) {
            textNode.setNodeValue(value);
        } else {
            // The text node must come from the record's own document, or appendChild would reject
            // it.
            Document doc = node.getOwnerDocument();
            textNode = doc.createTextNode(value);
            element.appendChild(textNode);
        }

        return true;
    }
}
