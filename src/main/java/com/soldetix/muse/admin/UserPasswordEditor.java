package com.soldetix.muse.admin;

import com.soldetix.ice.util.ICERegExpUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.admin.util.MuseAdminUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Edits a passwords XML document held in memory. Changes reach the file only when save() is
 * called.
 */
public class UserPasswordEditor {

    protected Document xmlDocument = null;
    private String passwordsFile = null;

    public UserPasswordEditor(String _passwordsFile) throws IOException {
        passwordsFile = _passwordsFile;
        // Parses the file right away, so a missing or malformed file fails the constructor with an
        // IOException.
        load(passwordsFile);
    }

    /**
     *
     * @param name the ID of the user
     * @return true if the user exists
     */
    public boolean userExists(String name) {
        if (findUserNode(name) == null) {
            return false;
        }
        return true;
    }

    /**
     * loads an ice-passwords file
     *
     * @param _fileName the file location
     * @throws IOException if the file can not be read or parsed
     */
    public void load(String _fileName) throws IOException {
        try {
            xmlDocument = ICEXmlUtil.createXmlDocument(new File(_fileName), false);
        } catch (SAXException e) {
            // Reports the wrapped cause's message when the SAX error carries one, because that
            // message is usually more specific.
            throw new IOException("Error occurred when parsing passwords file [" + _fileName + "]: " + (e.getException() != null ? e.getException().getMessage() : e.getMessage()));
        }
    }

    /**
     * retrieves all users from current ice-passwords.xml file into a map with 
     * user IDs as keys and UserPasswordEntry as values
     *
     * @return a map with the users
     */
    public Map<String, UserPasswordEntry> getUserPasswordMap() {

        Element rootEl;
        Element userRecordEl;
        NodeList ln;
        UserPasswordEntry phlEnt = null;
        int n, i;
        Map<String, UserPasswordEntry> hm = new HashMap<String, UserPasswordEntry>();
        rootEl = xmlDocument.getDocumentElement();
        ln = rootEl.getElementsByTagName("USER_RECORD");
        n = ln.getLength();
        for (i = 0; i < n; i++) {
            userRecordEl = (Element) ln.item(i);
            phlEnt = new UserPasswordEntry(userRecordEl);
            // When two records share an ID, the later one in document order replaces the earlier
            // one in the map.
            hm.put(phlEnt.getUserID(), phlEnt);
        }
        return hm;
    }

    /**
     * saves all modifications done in current xmlDocument tree to current file
     *
     * @throws FileNotFoundException
     * @throws SecurityException
     * @throws IOException
     */
    public void save() throws FileNotFoundException, SecurityException, IOException {
        MuseAdminUtil.writeXMLDocument(xmlDocument, passwordsFile);
    }

    /**
     * adds a new user to passwords file
     *
     * @param name the IDof the new user
     * @param password the password of the new user
     * @param encryption the default MUSE encryption method
     * @param userName
     * @param home
     * @param userGroup
     * @param accountExpiry
     * @return the name
     * @throws UserException if the name is already used
     */
    public String addUser(String name, String password, String encryption, String userName, String home, String userGroup, String accountExpiry) throws UserException {

        UserPasswordEntry phlEnt = new UserPasswordEntry(xmlDocument, name, password, encryption, userName, home, userGroup, accountExpiry, true);
        return addUser(phlEnt);
    }

    /**
     * adds a new user to passwords file
     *
     * @param phlEnt
     * @return the name
     * @throws UserException if the name is already used
     */
    public String addUser(UserPasswordEntry phlEnt) throws UserException {
        if (!userExists(phlEnt.getUserID())) {
            // The duplicate check and the append both happen on the in-memory tree, so the new
            // record is not written until save().
            xmlDocument.getDocumentElement().appendChild(phlEnt.getNodeEntry());
        } else {
            throw new UserException("User already in [" + passwordsFile + " ].");
        }
        return phlEnt.getUserID();
    }

    public String deleteUser(String userName) throws UserException {
        Node deleteMe = null;
        deleteMe = findUserNode(userName);
        if (deleteMe != null) {
            Node parent = null;
            parent = deleteMe.getParentNode();
            // Only the first record with this ID is removed. A later duplicate would still be
            // found by the next lookup.
            parent.removeChild(deleteMe);
        } else {
            throw new UserException("User " + userName + " not found in [" + passwordsFile + " ].");
        }
        return userName;
    }

    /**
     * retrieves the UserPasswordEntry object for a user node
     *
     * @param userName
     * @return UserPasswordEntry object
     */
    public UserPasswordEntry getUserPasswordEntry(String userName) {
        Element userNode = findUserNode(userName);
        if (userNode == null) {
            return null;
        } else {
            return new UserPasswordEntry(userNode);
        }
    }

    /**
     * searches for a user with the specified name
     *
     * @param name the name of the user
     * @return the element that represents the user
     */
    public Element findUserNode(String name) {

        Element rootEl;
        Element userRecordEl;
        NodeList ln;
        Element userNameEl;
        String userNameString = null;
        int n, i;
        rootEl = xmlDocument.getDocumentElement();
        ln = rootEl.getElementsByTagName("USER_RECORD");
        n = ln.getLength();
        for (i = 0; i < n; i++) {
            userRecordEl = (Element) ln.item(i);
            userNameEl = ICEXmlUtil.goToSection("ID", userRecordEl);
            // Skips records with no ID element or an empty ID, so those records can never be
            // matched.
            if (userNameEl != null && userNameEl.getFirstChild() != null) {
                userNameString = userNameEl.getFirstChild().getNodeValue();
                // The match is exact and case-sensitive, unlike the ID filters in getUsers, which
                // ignore case.
                if (userNameString.compareTo(name) == 0) {
                    return userRecordEl;
                }
            }
        }

        return null;
    }

    /**
     * Convenience method, calls getUsers(null,null)
     *
     * @return a list containing all accounts from this ice-passwords file
     */
    public List<UserPasswordEntry> getUsers() {
        return getUsers(null, null);
    }

    /**
     * Retrieves a list of UserPasswordEntry objects, based on the given filter
     * and sort parameters
     *
     * @param filterParameters filter data, a map <String, String>
     * @param sortParameters sort data, a map <String, String>
     * @return a list containing a subset of all accounts from this ice-passwords file,
     * usually used for already filtering and sorting them
     */
    public List<UserPasswordEntry> getUsers(Map<String, String> filterParameters, Map<String, String> sortParameters) {
        // Building the list from the map keeps only one entry per ID.
        Map<String, UserPasswordEntry> userPasswordEntries = getUserPasswordMap();
        List<UserPasswordEntry> userList = new ArrayList<UserPasswordEntry>();

        if (filterParameters == null) {
            filterParameters = new HashMap<String, String>();
        }

        if (sortParameters == null) {
            sortParameters = new HashMap<String, String>();
        }

        //get sort parameters
        String sortBy = sortParameters.get("sortBy");
        if (sortBy == null) {
            sortBy = "id";
        }

        String sortDirection = sortParameters.get("sortDirection");
        if (sortDirection == null) {
            sortDirection = "ascending";
        }

        //get filter parameters
        String filterStartsWith = filterParameters.get("filterStartsWith");
        if (filterStartsWith != null) {
            filterStartsWith = filterStartsWith.toUpperCase();
        }

        String filterContains = filterParameters.get("filterContains");
        if (filterContains != null) {
            filterContains = filterContains.toUpperCase();
        }

        long filterExpiryDays = -1;
        try {
            // If the parameter is absent or not a number, parseLong throws and -1 stays, which
            // turns the expiry filter off.
            filterExpiryDays = Long.parseLong(filterParameters.get("filterExpiryDays"));
        } catch (NumberFormatException nfe) {
        } //ignore

        String filterByID = filterParameters.get("filterByID");
        Vector<String> filterIDsPatterns = null;
        if (filterByID != null) {
            filterIDsPatterns = new Vector<String>();
            String filterID = null;
            // Splits on runs of spaces. A quoted token such as "ab*" keeps its pattern as given,
            // and a bare token ab becomes *AB* so it matches anywhere.
            String[] tokens = filterByID.split("\\ +");
            for (int i = 0; i < tokens.length; i++) {
                filterID = tokens[i];
                // A lone quote character is one long, so it falls through to the substring form.
                if (filterID.startsWith("\"") && filterID.endsWith("\"") && filterID.length() >= 2) {
                    filterIDsPatterns.add(filterID.substring(1, filterID.length() - 1).toUpperCase());
                } else {
                    filterIDsPatterns.add("*" + filterID.toUpperCase() + "*");
                }
            }
        }

        //apply filters
        Iterator<String> userPasswordIterator = userPasswordEntries.keySet().iterator();
        String userId = null;
        UserPasswordEntry userPassword = null;

        boolean accept;
        while (userPasswordIterator.hasNext()) {
            userId = userPasswordIterator.next();
            userPassword = userPasswordEntries.get(userId);

            accept = true;

            if (accept && filterStartsWith != null) {
                // The name filters compare upper-cased text. A user with no name is rejected
                // whenever a name filter is set.
                accept = userPassword.getName() == null ? false : userPassword.getName().toUpperCase().startsWith(filterStartsWith);
            }

            if (accept && filterContains != null) {
                accept = userPassword.getName() == null ? false : userPassword.getName().toUpperCase().indexOf(filterContains) >= 0;
            }

            // Accepts only users whose expiry is at most filterExpiryDays ahead, including dates
            // already past. Users with no date or an unparsable date are excluded.
            if (accept && filterExpiryDays > -1) {
                accept = false;
                String userExpiry = userPassword.getAccountExpiry();
                if (userExpiry == null || userExpiry.trim().length() == 0) {
                    //no expiry date, the user is rejected
                } else {
                    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    dateFormat.setLenient(true);
                    boolean valid = true;
                    Date expiryDate = null;
                    try {
                        expiryDate = dateFormat.parse(userExpiry);
                    } catch (ParseException e) {
                        valid = false;
                    }
                    if (valid) {
                        long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
                        // Integer division truncates toward zero. An expiry 36 hours ahead gives 1
                        // day, and one 36 hours past gives -1.
                        long days = (expiryDate.getTime() - new Date().getTime()) / MILLISECS_PER_DAY;

                        accept = days <= filterExpiryDays;
                    }
                }
            }

            if (accept && filterIDsPatterns != null) {
                String currentAppID = userPassword.getUserID().toUpperCase();
                Iterator<String> idIter = filterIDsPatterns.iterator();
                String filterIDPattern;
                boolean match = false;
                while (!match && idIter.hasNext()) {
                    filterIDPattern = idIter.next();
                    // Any single matching pattern is enough to accept the user.
                    match = ICERegExpUtil.match(currentAppID, filterIDPattern);
                }

                accept = match;
            }

            if (accept) {
                userList.add(userPassword);
            }
        }

        //Sort
        //Find the comparator
        Comparator<UserPasswordEntry> comparator = null;
        if ("name".equalsIgnoreCase(sortBy)) {
            comparator = byTextThenUserID(UserPasswordEntry::getName);
        } else if ("home".equalsIgnoreCase(sortBy)) {
            comparator = byTextThenUserID(UserPasswordEntry::getHome);
        } else if ("group".equalsIgnoreCase(sortBy)) {
            comparator = byTextThenUserID(UserPasswordEntry::getGroup);
        } else if ("expiry".equalsIgnoreCase(sortBy)) {
            // Expiry is compared as the MM/dd/yyyy date, parsed leniently as by the expiry filter. A user
            // with no date or an unparsable one sorts after every dated user. Ties fall back to the user ID.
            comparator = Comparator.comparing((UserPasswordEntry u) -> {
                try {
                    return u.getAccountExpiry() == null ? null : new SimpleDateFormat("MM/dd/yyyy").parse(u.getAccountExpiry());
                } catch (ParseException e) {
                    return null;
                }
            }, Comparator.nullsLast(Comparator.<Date>naturalOrder())).thenComparing(UserPasswordEntry::getUserID);
        } else {
            comparator = new Comparator<UserPasswordEntry>() {
                public int compare(UserPasswordEntry u1, UserPasswordEntry u2) //compare by id
                {
                    // Unlike the other orders, this default is case-insensitive and has no further
                    // tie-break.
                    return u1.getUserID().compareToIgnoreCase(u2.getUserID());
                }
            };
        }

        if ("descending".equalsIgnoreCase(sortDirection)) {
            // Reversing the whole comparator also moves users with null values to the front.
            comparator = Collections.reverseOrder(comparator);
        }

        //Sort on the comparator
        Collections.sort(userList, comparator);

        //return list
        return userList;
    }

    /**
     * Orders entries by the given text, case-insensitively, where a null value sorts after every
     * non-null value. Ties fall back to the case-sensitive user ID.
     */
    private static Comparator<UserPasswordEntry> byTextThenUserID(Function<UserPasswordEntry, String> text) {
        return Comparator.comparing(text, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                .thenComparing(UserPasswordEntry::getUserID);
    }

    /**
     * Builds a detached ICE-PASSWORD element in doc holding copies of the given records. The
     * caller is expected to attach it.
     */
    public Element listUsersToXMLElement(List<UserPasswordEntry> userList, Document doc, boolean appendExpiryInfo) {
        Element root = doc.createElement("ICE-PASSWORD");

        //set current date
        SimpleDateFormat DT_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
        Date currentDate = new Date();
        String currentDateStr = DT_FORMAT.format(currentDate);

        if (appendExpiryInfo) {
            root.setAttribute("currentDate", currentDateStr);
        }

        UserPasswordEntry user = null;
        Iterator<UserPasswordEntry> it = userList.iterator();
        Node currentNode = null;
        while (it.hasNext()) {
            user = it.next();
            currentNode = user.getNodeEntry();
            // The copy is needed because the record belongs to the passwords document. Attributes
            // added below change only the copy.
            currentNode = doc.importNode(currentNode, true);

            //add it to the final document
            root.appendChild(currentNode);

            //do extra stuff with the expiry element
            if (appendExpiryInfo) {
                Element expiryElement = ICEXmlUtil.getChild((Element) currentNode, "EXPIRY");
                if (expiryElement != null) {
                    String userExpiry = ICEXmlUtil.getNodeValue(expiryElement);
                    if (userExpiry == null || userExpiry.trim().length() == 0) {
                        //do nothing
                    } else {
                        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                        dateFormat.setLenient(true);
                        boolean valid = true;
                        Date expiryDate = null;
                        try {
                            expiryDate = dateFormat.parse(userExpiry);
                        } catch (ParseException e) {
                            valid = false;
                        }
                        if (valid) {
                            long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
                            // This uses the same truncating day count as the expiry filter,
                            // measured from the currentDate already written on the root.
                            long days = (expiryDate.getTime() - currentDate.getTime()) / MILLISECS_PER_DAY;

                            expiryElement.setAttribute("remainingDays", Long.toString(days));
                        } else {
                            expiryElement.setAttribute("invalidDate", "true");
                        }
                    }
                }
            }
        }

        return root;
    }

    public Document getDocument() {
        return xmlDocument;
    }
}
