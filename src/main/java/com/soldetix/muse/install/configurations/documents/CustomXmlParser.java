/*
 * Keeps an in-memory list of CustomXmlEntry objects for one XML file and edits the file through
 * it. load parses the file into document and, on the first full load, fills the list; install and
 * uninstall each call load(null) first and then add or drop entries in memory only; save writes
 * the list back into the last parsed document, replacing its entry elements, and rewrites the
 * file. Because loadedAll stops later loads from adding to the list, in-memory changes survive the
 * reloads that install and uninstall perform.
 */
package com.soldetix.muse.install.configurations.documents;

import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This is a class responsible for the parsing of a custom XML entries file.
 */
public class CustomXmlParser {
    private String fileName = null;
    /**
     * Handed out by getEntries, so changes made through that reference are the parser's own state.
     */
    private Vector entries = new Vector();
    /**
     * Set after a load with a null id; from then on loads reparse the file but leave entries
     * unchanged.
     */
    private boolean loadedAll = false;
    protected Document document = null;
    protected String entryIdentifier, identifier;

    public CustomXmlParser(String fileName, String entryIdentifier, String identifier) {
        this.fileName = fileName;
        this.entryIdentifier = entryIdentifier;
        this.identifier = identifier;
    }

    public void install(String[] localEntries) throws FileNotFoundException, IOException, SAXException {
        load(null);

        if (localEntries.length > 0) {
            CustomXmlEntry[] entryInstances = new CustomXmlEntry[localEntries.length];

            for (int i = 0; i < entryInstances.length; i++) {
                entryInstances[i] = CustomXmlEntry.parseEntry(localEntries[i],
                        entryIdentifier, identifier);
            }

            // This is the live list, and containsEntry gets its current size each time, so an ID
            // repeated within localEntries is added once: with A and B on file, installing B, C
            // and another C adds only the first C.
            Vector runtimeEntries = getEntries();

            for (int i = 0; i < entryInstances.length; i++) {
                if (!containsEntry(entryInstances[i], runtimeEntries.size())) {
                    runtimeEntries.add(entryInstances[i]);
                }
            }
        }
    }

    public void uninstall(String id) throws FileNotFoundException, IOException, SAXException {
        load(null);

        Vector entries = getEntries();
        Vector newEntries = new Vector();
        CustomXmlEntry entry = null;

        Enumeration enumeration = entries.elements();

        while (enumeration.hasMoreElements()) {
            entry = (CustomXmlEntry) enumeration.nextElement();

            if (!entry.match(id)) {
                newEntries.add(entry);
            }
        }

        // Replaces the list only when something matched; the kept entries are the same objects in
        // their original order.
        if (newEntries.size() < entries.size()) {
            setEntries(newEntries);
        }
    }

    /**
     * Reparses the file into document each time; matches are appended to entries only until all
     * entries have been loaded once. Matches are stored in hashEntries under the requested id, so with a null id every match
     * goes under the key null.
     */
    public void load(String id, Hashtable hashEntries) throws FileNotFoundException, IOException, SAXException {
        File file = new File(fileName);

        if (!file.exists()) {
            // A missing file fails here with an empty message, before anything is parsed.
            throw new FileNotFoundException("");
        }

        //parsing the entries file
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);
        factory.setValidating(false);
        factory.setNamespaceAware(true);

        DocumentBuilder builder = null;

        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
        }

        InputStream fi = new FileInputStream(file);

        document = builder.parse(fi);

        CustomXmlEntry[] allEntries = CustomXmlEntry.parseEntries(document,
                entryIdentifier, identifier);
        // Only entries present before this call are checked for duplicates, so two elements in the
        // file with the same ID are both added on the first full load.
        int known = entries.size();

        for (int i = 0; i < allEntries.length; i++) {
            if ((id == null) || allEntries[i].match(id)) {
                if (!loadedAll && !containsEntry(allEntries[i], known)) {
                    entries.add(allEntries[i]);
                }

                if (hashEntries != null) {
                    // Every match is stored under the requested id, so when several elements
                    // match, the last one in the file stays in the table.
                    hashEntries.put(id, allEntries[i]);
                }
            }
        }

        if (id == null) {
            loadedAll = true;
        }

        fi.close();
    }

    private boolean containsEntry(CustomXmlEntry candidate, int count) {
        for (int j = 0; j < count; j++) {
            if (((CustomXmlEntry) entries.elementAt(j)).match(candidate)) {
                return true;
            }
        }

        return false;
    }

    public void load(String id) throws FileNotFoundException, IOException, SAXException {
        load(id, null);
    }

    public void save() throws FileNotFoundException, IOException, SAXException {
        CustomXmlEntry entry = null;

        // Without a prior load the file is parsed here so there is a document to rewrite;
        // otherwise the document from the last load is reused, keeping its other content as it was
        // then.
        if (document == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(true);
            factory.setValidating(false);
            factory.setNamespaceAware(true);

            DocumentBuilder builder = null;

            try {
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException pce) {
            }

            InputStream fi = new FileInputStream(new File(fileName));

            document = builder.parse(fi);

            fi.close();
        }

        // Entry elements directly under the root are removed, and the list is then appended in its
        // order at the end of the root.
        CustomXmlEntry.removeAllEntries(document, entryIdentifier, identifier);

        Enumeration enumeration = entries.elements();

        while (enumeration.hasMoreElements()) {
            entry = (CustomXmlEntry) enumeration.nextElement();
            entry.addEntry(document);
        }

        Element root = document.getDocumentElement();

        //No WARNING is needed!
        try {
            root.normalize();
        } catch (NoSuchMethodError nsme) {
        }

        // Overwrites fileName with the document encoded as UTF-8 by XMLUtils.
        XMLUtils.writeUTF8Document(document, new FileOutputStream(fileName));
    }

    public String[] toArray() {
        String[] result = new String[entries.size()];
        CustomXmlEntry entry = null;

        Enumeration enumeration = entries.elements();
        int i = 0;

        while (enumeration.hasMoreElements()) {
            entry = (CustomXmlEntry) enumeration.nextElement();
            result[i] = entry.toString();
            i++;
        }

        return result;
    }

    public Vector getEntries() {
        return entries;
    }

    public void setEntries(Vector entries) {
        this.entries = entries;
    }

    public static void main(String[] args) {
        // Loads every entry of a fixed file and saves them back, which rewrites it with its
        // entries appended after the root's other children.
        CustomXmlParser parser = new CustomXmlParser("D:/muse/home/applications.xml",
                "USER_RECORD", "ID");

        try {
            parser.load(null);
            parser.save();
        } catch (FileNotFoundException ffe) {
            ffe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (SAXException sax) {
            sax.printStackTrace();
        }
    }
}
