/*
 * Handles the administrator's user/password actions and builds an XML reply for each one. The
 * constructor marks the reply as XML and appends an empty ICE-PASSWORD element to the admin page
 * document. Each action reads request parameters, opens the passwords file through a fresh
 * UserPasswordEditor, and appends a STATUS of OK or FAIL to that element, plus a MESSAGE on error
 * and, where there is one, a copy of the user entry. It then serializes the whole admin document
 * into pageContent. Callers construct the object, run one action, then call getPageContent.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages.util;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.admin.UserPasswordEditor;
import com.soldetix.muse.admin.UserPasswordEntry;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PasswordsXmlManager {

    /**
     * Kept from the constructor; the action methods do not use it after the Content-Type header is
     * set.
     */
    Reply reply = null;
    /**
     * Stays null until an action method runs, so getPageContent returns null before that.
     */
    private String pageContent = null;
    private Document adminPageDocument = null;
    private Map<String, List<String>> parametersList = null;
    /**
     * Read from the proxy options once for each instance; every action opens a new editor on this
     * path, so each call sees the file as it is on disk.
     */
    private String passwordsXMLPath = MuseProxy.getOptions().getString("PASSWORDS_FILE");
    private Node parentResponseNode = null;

    public PasswordsXmlManager(Reply reply, Document adminPageDocument, Map<String, List<String>> parametersList) {

        this.reply = reply;
        this.adminPageDocument = adminPageDocument;
        this.parametersList = parametersList;

        reply.setHeaderField("Content-Type", "text/xml");

        Element adminRootElement = adminPageDocument.getDocumentElement();
        // Every action appends its STATUS, MESSAGE and entry nodes under this element, so running
        // two actions on one instance leaves both results in the same reply.
        parentResponseNode = adminPageDocument.createElement("ICE-PASSWORD");
        adminRootElement.appendChild(parentResponseNode);
    }

    public void addEntry() {

        String errorMessage = null;
        String submittedUserID = null;

        String userID = getParameterValue("userID");
        String password = getParameterValue("password");
        String encryption = getParameterValue("encryption");
        String name = getParameterValue("name");
        String home = getParameterValue("home");
        String group = getParameterValue("group");
        String accountExpiry = getParameterValue("accountExpiry");
        Node importedEntryNode = null;

        boolean encodePassword = false;
        // Encoding is switched on for "md5" in any case and for any value starting with SHA once
        // upper-cased, e.g. "sha-256" becomes "SHA-256" and matches; any other value, or no value,
        // leaves the password as submitted.
        if(encryption != null && ("md5".equalsIgnoreCase(encryption) || encryption.toUpperCase(Locale.ROOT).startsWith("SHA")))
            encodePassword = true;

        try {

            // Checks run in a fixed order and the first failure throws, so the reply only reports
            // the first problem, e.g. an empty User ID is reported even if Name is empty too.
            if (userID == null || userID.length() == 0)
                throw new Exception("The \"User ID\" must not be empty!");

            if (userID.contains(" "))
                throw new Exception("The \"User ID\" must not contain spaces!");

            if (name == null || name.length() == 0)
                throw new Exception("The \"Name\" must not be empty!");

            if (password == null || password.length() == 0)
                throw new Exception("The \"New Password\" must not be empty!");

            if (group == null || group.length() == 0)
                throw new Exception("The \"Group\" must not be empty!");

            if (group.contains(" "))
                throw new Exception("The \"Group\" must not contain spaces!");

            // An expiry date is optional; when one is given it only has to parse as MM/dd/yyyy.
            // The parsed Date is discarded and the raw string is what gets stored.
            if (accountExpiry != null && accountExpiry.length() > 0) {

                SimpleDateFormat isoFormat = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    isoFormat.parse(accountExpiry);
                }
                catch (Exception e) {
                    throw new Exception("The \"Expiry Date\" must have the \"mm/dd/yyyy\" format!");
                }
            }

            UserPasswordEditor upeditor = null;
            UserPasswordEntry upentry = null;

            upeditor = new UserPasswordEditor(passwordsXMLPath);
            
            // Existing users are refused here, so adding never overwrites an entry; changes to an
            // existing user go through updateEntry.
            if (upeditor.userExists(userID))
                throw new Exception("The \"User ID\" already exist!");

            upentry = new UserPasswordEntry(upeditor.getDocument(), userID, password, encryption, name, home, group, accountExpiry, encodePassword);

            submittedUserID = upeditor.addUser(upentry);
            // The file is saved before the entry node is read back, so a FAIL raised after this
            // line does not mean the user was left unsaved.
            upeditor.save();

            Node entryNode = upentry.getNodeEntry();
            if (entryNode == null)
                throw new Exception("Unexpected Error: The user entry cannot be extracted!");

            // The entry node belongs to the editor's document; a deep import copies it into the
            // admin document so it can be appended without a wrong-document error.
            importedEntryNode = adminPageDocument.importNode(entryNode, true);
        }
        catch (Exception e) {
            errorMessage = e.getMessage();
        }

        // An empty or null ID from addUser also counts as failure, even without an exception; in
        // that case STATUS is FAIL and no MESSAGE is added.
        if (errorMessage != null || submittedUserID == null || submittedUserID.length() == 0) {

            Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "FAIL");
            parentResponseNode.appendChild(status);

            if (errorMessage != null) {
                Node message = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", errorMessage);
                parentResponseNode.appendChild(message);
            }

            pageContent = ICEXmlUtil.documentToString(adminPageDocument);

            return;
        }

        Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "OK");
        parentResponseNode.appendChild(status);
        parentResponseNode.appendChild(importedEntryNode);

        pageContent = ICEXmlUtil.documentToString(adminPageDocument);
    }

    /**
     * Removes one user by ID and saves the file. The reply carries only STATUS and, on failure,
     * MESSAGE; no entry is returned.
     */
    public void deleteEntry() {


        String errorMessage = null;
        String submittedUserID = null;
        String userID = getParameterValue("userID");

        try {

            if (userID == null || userID.length() == 0)
                throw new Exception("The \"User ID\" must not be empty!");

            UserPasswordEditor upeditor = null;

            upeditor = new UserPasswordEditor(passwordsXMLPath);
            submittedUserID = upeditor.deleteUser(userID);

            // A null result from deleteUser is turned into an error, so only errorMessage has to
            // be checked below.
            if (submittedUserID == null)
                throw new Exception("The \"User ID\" was not successfully deleted!");

            upeditor.save();
        }
        catch (Exception e) {
            errorMessage = e.getMessage();
        }

        if (errorMessage != null) {

            Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "FAIL");
            parentResponseNode.appendChild(status);
            Node message = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", errorMessage);
            parentResponseNode.appendChild(message);

            pageContent = ICEXmlUtil.documentToString(adminPageDocument);

            return;
        }
        
        Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "OK");
        parentResponseNode.appendChild(status);

        pageContent = ICEXmlUtil.documentToString(adminPageDocument);
    }

    /**
     * Rewrites the stored fields of an existing user. Unlike addEntry, the password is optional
     * here and the user must already exist.
     */
    public void updateEntry() {

        String errorMessage = null;
        String userID = getParameterValue("userID");
        String password = getParameterValue("password");
        String encryption = getParameterValue("encryption");
        String name = getParameterValue("name");
        String home = getParameterValue("home");
        String group = getParameterValue("group");
        String accountExpiry = getParameterValue("accountExpiry");
        Node importedEntryNode = null;

        try {

            if (userID == null || userID.length() == 0)
                throw new Exception("The \"User ID\" must not be empty!");

            if (userID.contains(" "))
                throw new Exception("The \"User ID\" must not contain spaces!");

            if (name == null || name.length() == 0)
                throw new Exception("The \"Name\" must not be empty!");

            if (group == null || group.length() == 0)
                throw new Exception("The \"Group\" must not be empty!");

            if (group.contains(" "))
                throw new Exception("The \"Group\" must not contain spaces!");

            if (accountExpiry != null && accountExpiry.length() > 0) {

                SimpleDateFormat isoFormat = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    isoFormat.parse(accountExpiry);
                }
                catch (Exception e) {
                    throw new Exception("The \"Expiry Date\" must have the \"mm/dd/yyyy\" format!");
                }
            }

            UserPasswordEditor upeditor = null;
            UserPasswordEntry upentry = null;

            upeditor = new UserPasswordEditor(passwordsXMLPath);
            upentry = upeditor.getUserPasswordEntry(userID);

            if (upentry == null)
                throw new Exception("The \"User ID\" does not exist. You must perform an \"Add\" action for adding new users!");

            // The ID is written back with the value that was looked up, so the ID itself cannot be
            // renamed through this action.
            upentry.setUserID(userID);

            // An empty password keeps the stored one. A non-empty password is passed with its
            // encryption only for md5 or SHA* values, the same test as in addEntry; any other
            // value is passed as null.
            if (password != null && password.length() > 0) {
                if(encryption != null && ("md5".equalsIgnoreCase(encryption) || encryption.toUpperCase(Locale.ROOT).startsWith("SHA")))
                    upentry.setPassword(password, encryption);
                else upentry.setPassword(password, null);
            }

            // Home and expiry are set even when they are null or empty, so a blank form field
            // replaces whatever was stored.
            upentry.setHome(home);
            upentry.setName(name);
            upentry.setAccountExpiry(accountExpiry);
            upentry.setGroup(group);

            upeditor.save();

            Node entryNode = upentry.getNodeEntry();
            if (entryNode == null)
                throw new Exception("Unexpected Error: The user entry cannot be extracted!");

            importedEntryNode = adminPageDocument.importNode(entryNode, true);

        }
        catch (Exception e) {
            errorMessage = e.getMessage();
        }

        if (errorMessage != null || importedEntryNode == null) {

            Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "FAIL");
            parentResponseNode.appendChild(status);
            Node message = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", errorMessage);
            parentResponseNode.appendChild(message);

            pageContent = ICEXmlUtil.documentToString(adminPageDocument);

            return;
        }
        
        Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "OK");
        parentResponseNode.appendChild(status);
        parentResponseNode.appendChild(importedEntryNode);

        pageContent = ICEXmlUtil.documentToString(adminPageDocument);
    }

    /**
     * Looks up one user and returns a copy of its entry so the admin page can fill in an edit
     * form. Nothing is changed or saved.
     */
    public void editEntry() {

        String errorMessage = null;
        Node importedEntryNode = null;
        String userID = getParameterValue("userID");

        try {

            if (userID == null || userID.length() == 0)
                throw new Exception("The \"User ID\" must not be empty!");

            UserPasswordEditor upeditor = null;
            UserPasswordEntry upentry = null;

            upeditor = new UserPasswordEditor(passwordsXMLPath);
            upentry = upeditor.getUserPasswordEntry(userID);

            if (upentry == null)
                throw new Exception("The \"User ID\" does not exist. You must perform an \"Add\" action for adding new users!");

            Node entryNode = upentry.getNodeEntry();
            if (entryNode == null)
                throw new Exception("Unexpected Error: The user entry cannot be extracted!");

            importedEntryNode = adminPageDocument.importNode(entryNode, true);
        }
        catch (Exception e) {
            errorMessage = e.getMessage();
        }

        if (errorMessage != null || importedEntryNode == null) {

            Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "FAIL");
            parentResponseNode.appendChild(status);

            if (errorMessage != null) {
                Node message = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", errorMessage);
                parentResponseNode.appendChild(message);
            }

            pageContent = ICEXmlUtil.documentToString(adminPageDocument);

            return;
        }

        Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "OK");
        parentResponseNode.appendChild(status);
        parentResponseNode.appendChild(importedEntryNode);

        pageContent = ICEXmlUtil.documentToString(adminPageDocument);
    }

    public String getPageContent() {

        return pageContent;
    }

    /**
     * Returns only the first value sent for the name. It returns null for a blank name, an empty
     * parameter map, or a name with no values, so callers treat a missing field and an empty list
     * the same way.
     */
    private String getParameterValue(String parameterName) {

        if (parameterName == null || parameterName.trim().length() == 0)
            return null;

        if (parametersList == null || parametersList.size() == 0)
            return null;

        List<String> parameterList = parametersList.get(parameterName);

        if (parameterList == null || parameterList.size() == 0)
            return null;

        return parameterList.get(0);
    }
}
