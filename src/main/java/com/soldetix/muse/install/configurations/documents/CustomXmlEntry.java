/*
 * Wraps one XML element together with the text of its ID child, and offers static helpers that
 * find such elements in a DOM document, parse one entry from text, resolve entity references and
 * strip entry elements from a root. Parsing runs through parseEntries and parseTextValue, which
 * uses replaceEntities; the resulting objects are matched by id alone and copied into a target
 * document with addEntry.
 */
package com.soldetix.muse.install.configurations.documents;

import com.soldetix.muse.install.ismp.EntityTable;
import com.soldetix.muse.install.utils.XMLUtils;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This is a class for which objects will be constructed by the information read
 * from the parsed XML document.
 */
public class CustomXmlEntry {
    protected String id = null;
    protected Element element = null;
    protected String entryIdentifier, identifier;

    public CustomXmlEntry(String id, Element element, String entryIdentifier,
                          String identifier) {
        this.id = id;
        this.element = element;
        this.entryIdentifier = entryIdentifier;
        this.identifier = identifier;
    }

    //avoid problems with entities
    public static String replaceEntities(String string) {
        // For each '&' the text up to the next ';', keeping the '&' but not the ';', goes to
        // EntityTable.entityCode. A nonzero code replaces the whole reference with that character
        // and scanning resumes at it; zero keeps the text and moves one past the '&'. E.g. in
        // x&foo;y the key is &foo, and a nonzero result c gives xcy. An '&' with no later ';' ends
        // the scan.
        int first = 0;
        int last = 0;
        char[] c = new char[1];

        first = 0;

        while ((first = string.indexOf("&", first)) != -1) {
            if ((last = string.indexOf(";", first)) != -1) {
                String entity = string.substring(first, last);
                c[0] = EntityTable.entityCode(entity);

                if (c[0] != 0) {
                    string = string.substring(0, first) + new String(c) +
                            string.substring(last + 1);
                } else {
                    first++;
                }
            } else {
                return string;
            }
        }

        return string;
    }

    public static String parseTextValue(Node parent) {
        NodeList nodeList = parent.getChildNodes();
        StringBuffer fieldValue = new StringBuffer();

        // Children whose DOM names start with '#' (text, CDATA, comments) add their values; any
        // other child, such as an entity reference, is rebuilt as &name; and resolved.
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (nodeList.item(i).getNodeName().startsWith("#")) {
                fieldValue.append(nodeList.item(i).getNodeValue());
            } else {
                fieldValue.append(replaceEntities("&" +
                        nodeList.item(i).getNodeName() + ";"));
            }
        }

        return fieldValue.toString();
    }

    //REMINDER: CustomXmlParser also will invoke this method
    public static CustomXmlEntry[] parseEntries(Document document,
                                                String entryIdentifier, String identifier) {
        Vector localEntries = new Vector();
        Element element = null;
        // getElementsByTagName walks all descendants in document order, so nested entries are
        // found too; elements without an identifier descendant are skipped, and the id comes from
        // the first one.
        NodeList list = document.getElementsByTagName(entryIdentifier);

        for (int i = 0; i < list.getLength(); i++) {
            element = (Element) list.item(i);

            NodeList innerList = element.getElementsByTagName(identifier);

            if (innerList.getLength() > 0) {
                String id = parseTextValue(innerList.item(0));

                localEntries.add(new CustomXmlEntry(id, element, entryIdentifier, identifier));
            }
        }

        return (CustomXmlEntry[]) localEntries.toArray(
                new CustomXmlEntry[localEntries.size()]);
    }

    public static CustomXmlEntry parseEntry(String entryString,
                                            String entryIdentifier, String identifier) {
        try {
            // The wrapper lets a fragment with several top-level elements parse; only the first
            // entry is returned, and any failure, including a fragment with no entry, yields null.
            entryString = "<ROOT-ELEMENT>" + entryString + "</ROOT-ELEMENT>";

            //parsing the entry string
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(true);
            factory.setValidating(false);
            factory.setNamespaceAware(true);

            DocumentBuilder builder = null;

            try {
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException pce) {
            }

            Document document = builder.parse(new InputSource(new StringReader(
                    entryString)));

            return parseEntries(document, entryIdentifier, identifier)[0];
        } catch (Exception e) {
            return null;
        }
    }

    //that's not really nice solution
    public static void removeAllEntries(Document document, String entryIdentifier,
                                        String identifier) {
        Element root = document.getDocumentElement();

        NodeList list = null;
        Node node = null;
        int removedChilds = 0;
        list = root.getElementsByTagName(entryIdentifier);

        int totalChilds = list.getLength();
        boolean code = true;

        // Only direct children of the root can be removed: for a nested match removeChild throws,
        // the exception is swallowed, code stays false and the loop ends. Re-querying makes
        // item(0) the next remaining match, and removedChilds <= totalChilds caps the passes.
        while (code && removedChilds <= totalChilds) {
            code = false;

            if (list.getLength() > 0) {
                node = list.item(0);

                //just to be sure
                try {
                    root.removeChild(node);
                    removedChilds++;
                    code = true;
                } catch (Exception e) {
                }

                list = root.getElementsByTagName(entryIdentifier);
            }
        }
    }

    public Node addEntry(Document document) {
        // importNode makes a deep copy owned by document, since element may come from another
        // parsed document; the copy goes at the end of the root.
        Node node = document.importNode(element, true);
        document.getDocumentElement().appendChild(node);

        return node;
    }

    public boolean match(String id) {
        // Identity is the id text alone, so entries with different content but the same ID match.
        return (this.id.equals(id));
    }

    public boolean match(CustomXmlEntry entry) {
        return (this.id.equals(entry.id));
    }

    public String toString() {
        return XMLUtils.nodeToString(element, true);
    }
}
