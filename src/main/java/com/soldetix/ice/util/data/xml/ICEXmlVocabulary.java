package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICESingleTermExtracted;
import com.soldetix.ice.util.data.ICETermExtractedSource;
import com.soldetix.ice.util.data.vocabulary.ICEVocabulary;
import com.soldetix.ice.util.data.vocabulary.ICEVocabularyFactory;
import com.soldetix.ice.util.data.workroom.ICEVocabularyMetaData;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemMetaData;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A representation for a vocabulary using XML.
 */
public class ICEXmlVocabulary extends ICEVocabulary {

    protected Document vocabulary = null;
    protected FastTable termsFastTable = null;
    protected FastTable sourcesFastTable = null;
    protected boolean modified = false;

    /**
     * Creates an empty <code>ICEXmlVocabulary</code> instance.
     */
    ICEXmlVocabulary() {
        // The document is built as root VOCABULARY with "trace" and "topicMap" children. Later
        // lookups find both children by name under the root.
        vocabulary = ICEXmlUtil.createXmlDocument();
        Element root = ICEXmlUtil.createNode(vocabulary, "VOCABULARY", null);
        vocabulary.appendChild(root);
        root.appendChild(ICEXmlUtil.createNode(vocabulary, "trace", null));
        root.appendChild(ICEXmlUtil.createNode(vocabulary, "topicMap", null));
        setRootAtribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        // "hits" starts at "0" to match the empty term table.
        setRootAtribute("hits", "0");

        // Setting these attributes marks the instance as modified straight away.
        setIdentifier(getNewID());
        setTemporary(true);
        setVisible(true);
        initFastTables();
    }

    /**
     * Creates a new <code>ICEXmlVocabulary</code> instance from a vocabulary
     * provided as a <code>String</code>. In case the provided vocabulary isn't valid
     * an <code>ICEDataException</code> will be thrown.
     *
     * @param vocabularyStr the <code>String</code> representation of the vocabulary
     * @exception ICEDataException General exception
     */
    ICEXmlVocabulary(String vocabularyStr) throws ICEDataException {
        if (vocabularyStr == null) {
            throw new ICEDataException("Null input provided.");
        }
        try {
            // Any parse failure is rethrown as ICEDataException carrying only the original
            // message.
            this.vocabulary = ICEXmlUtil.createXmlDocument(vocabularyStr, false);
            initFastTables();
        } catch (Exception e) {
            throw new ICEDataException(e.getMessage());
        }
    }

    /**
     * Creates a new <code>ICEXmlVocabulary</code> instance from a vocabulary
     * provided as a <code>Document</code>.
     *
     * @param vocabulary the <code>Document</code> representation of the vocabulary
     * @exception ICEDataException General exception
     */
    ICEXmlVocabulary(Document vocabulary) throws ICEDataException {
        if (vocabulary == null) {
            throw new ICEDataException("Null input provided.");
        }
        // The given Document is passed through createXmlDocument before use. Only the document
        // stored in this field is edited afterwards.
        this.vocabulary = ICEXmlUtil.createXmlDocument(vocabulary);
        initFastTables();
    }

    /**
     * Initializes the two fast tables regarding all the selected terms or
     * record sources for the current vocabulary.
     */
    private void initFastTables() {
        termsFastTable = new FastTable();
        sourcesFastTable = new FastTable();
        // The tables are always created first, so the other methods never see null tables, even
        // without a topicMap.
        if (vocabulary == null) {
            return;
        }
        Element topicMap = getTopicMapElement();
        if (topicMap == null) {
            return;
        }
        NodeList list = topicMap.getChildNodes();
        int n = list.getLength();
        for (int i = 0; i < n; i++) {
            Node listNode = list.item(i);
            // Only element children named "topic", compared case-insensitively, are indexed.
            // Associations and other children are skipped.
            if ((listNode.getNodeType() == Node.ELEMENT_NODE) && ("topic".equalsIgnoreCase(listNode.getNodeName()))) {
                Element element = (Element) listNode;
                String id = element.getAttribute("id");
                Element instanceOfElement = ICEXmlUtil.getElementByTagName(element, "instanceOf", 0);

                // Terms always get an instanceOf built from their entity type, while sources are
                // built with none. The presence of instanceOf is the only thing used to tell them
                // apart on load. A term whose entity type was null has no instanceOf, so it is
                // loaded back as a source.
                if (instanceOfElement == null) { // topic is records type
                    sourcesFastTable.put(id, element);
                } else {// topic is term type
                    termsFastTable.put(id, element);
                }
            }
        }
    }

    /**
     * Adds the <code>ICESingleTermExtracted</code> instanced given as an argument
     * to the list of this vocabulary's terms. In the case that a term with the same
     * name already exists, the data regarding that term will be updated.
     *
     * @param term - the <code>ICESingleTermExtracted</code> instance to be added to this vocabulary
     */
    public void addTerm(ICESingleTermExtracted term) {
        // Null terms and terms with blank values are skipped. The topic id is the lowercased
        // value, so "FFF" and "fff" share one entry.
        if ((term == null) || (term.getValue() == null) || (term.getValue().trim().length() == 0)) return;
        addTopicElement(dateToTopic(vocabulary, term), termsFastTable, true);
    }

    /**
     * Removes a term having the specific ID from this vocabulary.
     *
     * @param termId - the ID of the term to be removed
     */
    public void removeTerm(String termId) {
        removeTopicElement(termId, termsFastTable, true);
    }

    /**
     * Removes a term, equivalent to the <code>ICESingleTermExtracted</code> instance
     * given as an argument, from this vocabulary.
     *
     * @param term the <code>ICESingleTermExtracted</code> instance to be removed
     *             from this vocabulary
     */
    public void removeTerm(ICESingleTermExtracted term) {
        if ((term == null) || (term.getValue() == null)) return;
        // The value is lowercased to match the id format used by dateToTopic, so removal ignores
        // the case of the value.
        removeTopicElement(term.getValue().toLowerCase(), termsFastTable, true);
    }

    /**
     * Updates a vocabulary's term from the values of the <code>ICESingleTermExtracted</code>
     * instance provided as an argument.
     *
     * @param term the <code>ICESingleTermExtracted</code> instance holding
     *             the current values of the term to be updated
     */
    public void updateTerm(ICESingleTermExtracted term) {
        // A null term makes dateToTopic return null, which updateTopicElement ignores.
        updateTopicElement(dateToTopic(vocabulary, term));
    }

    /**
     * Returns the the index<sup>th</sup> term in this vocabulary's stored
     * list of all the terms.
     *
     * @param index the index of the term desired
     * @return the <code>ICESingleTermExtracted</code> instance found by searching
     *         term with the given index.
     */
    public ICESingleTermExtracted getTerm(int index) {
        return topicToTerm(getTopicElement(index, termsFastTable));
    }

    /**
     * Finds and returns the term from this vocabulary having the same ID
     * as the one provided <code>termID</code>.
     *
     * @param id the ID of the term searched
     * @return the <code>ICESingleTermExtracted</code> instance representing the
     *         desired term or <code>null</code> if no such term exists
     */
    public ICESingleTermExtracted getTerm(String id) {
        return topicToTerm(getTopicElement(id, termsFastTable));
    }

    /**
     * Gets all the vocabulary's terms.
     *
     * @return all the terms as an array of <code>ICESingleTermExtracted</code>
     *         instances
     */
    public ICESingleTermExtracted[] getAllTerms() {
        Element[] termElements = getTopicElements(termsFastTable);
        Vector<ICESingleTermExtracted> terms = new Vector<ICESingleTermExtracted> ();
        if (termElements != null){
            for(int i =0; i < termElements.length; i++) {
                terms.add(topicToTerm(termElements[i]));
            }
        }
        return terms.toArray(new ICESingleTermExtracted[terms.size()]);
    }

    /**
     * Gets the vocabulary's total number of terms.
     *
     * @return the vocabulary's total number of terms
     */
    public int getTermsCount() {
        return getTopicElementNumber(termsFastTable);
    }

    /**
     *  Adds current term source (a pair of record identifier and key).
     *
     *  @param source ICETermExtractedSource current source.
     */
    public void addSelectedTermSource(ICETermExtractedSource source) {
        // The record id and key must be non-null, and the key non-blank. The source topic's id is
        // the record id, so adding the same id twice replaces the first.
        if ((source == null) || (source.getRecordID() == null) || (source.getKey().trim().length() == 0)) return;
        addTopicElement(dateToTopic(vocabulary, source), sourcesFastTable, false);
    }

    /**
     * Removes a term source using its identifier
     *
     * @param  source ICETermExtractedSource term source to remove.
     */
    public void removeSelectedTermSource(ICETermExtractedSource source) {
        if ((source == null) || (source.getRecordID() == null)) return;
        // Sources are keyed by record id only; the key plays no part in removal.
        removeTopicElement(source.getRecordID(), sourcesFastTable, false);
    }

    /**
     * Returns the total number records from where the terms in this vocabulary were
     * extracted
     *
     * return int The total number of records found
     */
    public int getSelectedTermsSourceCount() {
        // This counts topics without an instanceOf, as classified on load or added through
        // addSelectedTermSource.
        return sourcesFastTable.size();
    }

    /**
     * Returns the term source described by the record id stored at a spefic index.
     *
     * @param  index integer record index.
     *
     * @return the record
     */
    public ICETermExtractedSource getSelectedTermSource(int index) {
        return topicToSource(getTopicElement(index, sourcesFastTable));
    }

    /**
     * Orders the terms of this vocabulary by weight but in case of equal
     * weights they are ordered by the term value
     */
    public void order() {
        // This sorts the term topics by weight first, so termsFastTable and the elements below
        // come in weight-descending, id-ascending order. Every later step relies on that order.
        orderByWeight();

        Element[] elements = getTopicElements(termsFastTable);
        if (elements != null) {//Ordering the vocabulary
            int n = elements.length;
            String[] values = new String[n];
            int[] indexValues = new int[n];
            int[] currentIndexValues = new int[n];
            int[] weights = new int[n];
            int[] indexWeights = new int[n];
            int[] currentIndexWeights = new int[n];

            for (int i = 0; i < n; i++) {
                values[i] = elements[i].getAttribute("id");
                indexValues[i] = i;
                currentIndexValues[i] = -1;
                weights[i] = Integer.parseInt(getResourceData(elements[i], "occurrence/instanceOf/topicRef[@xlink:href=\"#Weight-Type\"]"));
                indexWeights[i] = i;
                currentIndexWeights[i] = -1;
            }

            // This reverses the position list in place. For example, with n = 3, the list [0,1,2]
            // becomes [2,1,0].
            for (int i = 0; i < n / 2; i++) {
                int j = n - 1 - i;
                int x = indexWeights[i];
                indexWeights[i] = indexWeights[j];
                indexWeights[j] = x;
            }

            // This is a selection-style sort of indexes by id, ascending. Afterwards,
            // indexValues[j] is the original position of the j-th id in alphabetical order.
            for (int i = 0; i < n - 1; i++) {
                for (int j = i + 1; j < n; j++) {
                    if ((values[indexValues[i]].compareTo(values[indexValues[j]])) > 0) {
                        int x = indexValues[i];
                        indexValues[i] = indexValues[j];
                        indexValues[j] = x;
                    }
                }
            }

            // This inverts the permutation. currentIndexValues[p] is the alphabetical rank of the
            // term at original position p.
            for (int j = 0; j < n; j++) {
                currentIndexValues[indexValues[j]] = j;
            }

            for (int j = 0; j < n; j++) {
                currentIndexWeights[indexWeights[j]] = j;
            }

            String[] tmpValues = new String[n];
            int[] tmpWeight = new int[n];
            Vector<Element> members = new Vector<Element> ();
            Vector<Element> topicRefs = new Vector<Element> ();
            // Placing each id at its rank gives the ids in alphabetical order. Each id becomes its
            // own member of the "alphabeticOrder" association.
            for (int i = 0; i < n; i++) {
                tmpValues[currentIndexValues[i]] = values[i];
            }

            // topicRefs is cleared after each member, so every member holds exactly one topicRef.
            for (int i = 0; i < n; i++) {
                topicRefs.add(ICEXmlUtil.createElement(vocabulary, "topicRef", "xlink:href", "#" + tmpValues[i]));
                members.add(TopicMapBuilder.createMember(vocabulary, null, topicRefs, null, null));
                topicRefs.clear();
            }

            Element association, newAssociation;
            Element topicMapElement = getTopicMapElement();
            if (topicMapElement != null) {
                // Any earlier association with the same id is replaced rather than added to, so
                // calling order() repeatedly leaves one copy.
                association = ICEXmlUtil.goToSection("association[@id=\"alphabeticOrder\"]", topicMapElement);
                newAssociation = TopicMapBuilder.createAssociation(vocabulary, "alphabeticOrder", null, null, members);

                if (newAssociation != null) {
                    if (association == null) {
                        topicMapElement.appendChild(newAssociation);
                    } else {
                        topicMapElement.replaceChild(newAssociation, association);
                    }
                }
            }

            members.clear();
            // tmpValues and tmpWeight are rebuilt in the weight-ordering permutation. The grouping
            // below depends on equal weights being next to each other.
            for (int i = 0; i < n; i++) {
                tmpValues[currentIndexWeights[i]] = values[i];
                tmpWeight[currentIndexWeights[i]] = weights[i];
            }

            topicRefs.clear();
            Hashtable<String, Vector<Element>> weightOrderEntities = new Hashtable<String, Vector<Element>> ();
            Hashtable<String, Vector<Element>> membersEntities = new Hashtable<String, Vector<Element>> ();
            Vector<Element> entityTopicRef;
            Vector<Element> membersEntityType;

            // Each pass handles one run of equal weights. The inner while loop advances i past the
            // whole run, so one member of "weightOrder" holds all terms sharing a weight. For
            // example, weights [50,50,10] give two members, with 2 and 1 topicRefs.
            for (int i = 0; i < n; i++) {
                topicRefs = new Vector<Element> ();
                // The map is cleared per weight run, so each entity type gets one member per run.
                // That member lists only that type's terms of that weight.
                weightOrderEntities.clear();
                // Looking the term up by id assumes every id in tmpValues is still in
                // termsFastTable. If it is not, getTerm returns null and this line throws.
                String entityType = getTerm(tmpValues[i]).getEntityType();

                entityTopicRef = weightOrderEntities.get(entityType);
                if (entityTopicRef == null) {
                    entityTopicRef = new Vector<Element> ();
                    weightOrderEntities.put(entityType, entityTopicRef);
                }

                Element element = ICEXmlUtil.createElement(vocabulary, "topicRef", "xlink:href", "#" + tmpValues[i]);
                entityTopicRef.add(element);
                // A DOM node can have only one parent. The clone goes to the combined member, and
                // the original goes to the per-entity member.
                topicRefs.add((Element) element.cloneNode(true));
                int currentWeight = tmpWeight[i];

                while (i + 1 < n && tmpWeight[i + 1] == currentWeight) {
                    i++;
                    entityType = getTerm(tmpValues[i]).getEntityType();
                    entityTopicRef = weightOrderEntities.get(entityType);
                    if (entityTopicRef == null) {
                        entityTopicRef = new Vector<Element> ();
                        weightOrderEntities.put(entityType, entityTopicRef);
                    }

                    element = ICEXmlUtil.createElement(vocabulary, "topicRef", "xlink:href", "#" + tmpValues[i]);
                    entityTopicRef.add(element);
                    topicRefs.add((Element) element.cloneNode(true));
                }

                // Per-entity members accumulate across weight runs in membersEntities. Each entity
                // type ends up with its members in weight order.
                Iterator<String> iterator = weightOrderEntities.keySet().iterator();
                while (iterator.hasNext()) {
                    entityType = iterator.next();

                    membersEntityType = membersEntities.get(entityType);
                    if (membersEntityType == null) {
                        membersEntityType = new Vector<Element> ();
                        membersEntities.put(entityType, membersEntityType);
                    }

                    membersEntityType.add(TopicMapBuilder.createMember(vocabulary, null, weightOrderEntities.get(entityType), null, null));
                }

                members.add(TopicMapBuilder.createMember(vocabulary, null, topicRefs, null, null));
                topicRefs.clear();
            }

            topicMapElement = getTopicMapElement();
            if (topicMapElement != null) {
                association = ICEXmlUtil.goToSection("association[@id=\"weightOrder\"]", topicMapElement);
                newAssociation = TopicMapBuilder.createAssociation(vocabulary, "weightOrder", null, null, members);
                if (newAssociation != null) {
                    if (association == null) {
                        topicMapElement.appendChild(newAssociation);
                    } else {
                        topicMapElement.replaceChild(newAssociation, association);
                    }
                }
            }

            topicMapElement = getTopicMapElement();
            if (topicMapElement != null) {
                // One association per entity type is written, with the id "weightOrder" followed
                // by the type name, for example "weightOrderPeople". It replaces an existing one
                // with the same id.
                Iterator<String> iterator = membersEntities.keySet().iterator();
                while (iterator.hasNext()) {
                    String entityType = iterator.next();
                    Vector<Element> entityMembers = membersEntities.get(entityType);

                    association = ICEXmlUtil.goToSection("association[@id=\"weightOrder" + entityType + "\"]", topicMapElement);
                    newAssociation = TopicMapBuilder.createAssociation(vocabulary, "weightOrder" + entityType, null, null, entityMembers);

                    if (newAssociation != null) {
                        if (association == null) {
                            topicMapElement.appendChild(newAssociation);
                        } else {
                            topicMapElement.replaceChild(newAssociation, association);
                        }
                    }
                }
            }

            members.clear();
            // This does n random swaps over the ids to fill the "random" association. Both indexes
            // range from 0 to n-2, so the last id is never moved. For n = 1 both indexes are 0 and
            // nothing changes.
            for (int k = 0; k < n; k++) {
                int p = (int) (Math.random() * (n - 1));
                int r = (int) (Math.random() * (n - 1));
                String x = values[p];
                values[p] = values[r];
                values[r]=x;
            }

            topicRefs.clear();

            for (int i = 0; i < n; i++) {
                topicRefs.add(ICEXmlUtil.createElement(vocabulary, "topicRef", "xlink:href", "#" + values[i]));
                members.add(TopicMapBuilder.createMember(vocabulary, null, topicRefs, null, null));
                topicRefs.clear();
            }

            topicMapElement = getTopicMapElement();
            if (topicMapElement != null) {
                association = ICEXmlUtil.goToSection("association[@id=\"random\"]", topicMapElement);
                newAssociation = TopicMapBuilder.createAssociation(vocabulary, "random", null, null, members);

                if (newAssociation != null) {
                    if (association == null) {
                        topicMapElement.appendChild(newAssociation);
                    } else {
                        topicMapElement.replaceChild(newAssociation, association);
                    }
                }
            }
            // modified is set only when there were term elements. An empty vocabulary still goes
            // through orderByWeight, which sets it anyway.
            modified = true;
        }
    }

    /**
     * Orders the terms of this vocabulary by weight but in case of equal
     * weights they are ordered by the value
     */
    private void orderByWeight() {
        Element[] elements = getTopicElements(termsFastTable);
        // getAll always returns an array, possibly empty, so n can be 0. In that case nothing is
        // reordered apart from the table being rebuilt empty.
        int n = elements.length;
        Element[] finalElements = new Element[n];
        int[] weights = new int[n];
        String[] values = new String[n];

        for (int i = 0; i < n; i++) {
            // Each term must carry a numeric Weight-Type occurrence. A missing or non-numeric
            // value throws NumberFormatException and stops the ordering.
            weights[i] = Integer.parseInt(getResourceData(elements[i], "occurrence/instanceOf/topicRef[@xlink:href=\"#Weight-Type\"]"));
            values[i] = elements[i].getAttribute("id");
            finalElements[i] = elements[i];
        }

        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                // A swap happens when the later weight is higher, or when weights are equal and
                // the later id sorts first. The result is weight descending, then id ascending.
                // For example, (5,"b"),(9,"a"),(5,"a") becomes (9,"a"),(5,"a"),(5,"b").
                if ((weights[i] < weights[j]) || ((weights[i] == weights[j]) && (values[i].compareTo(values[j])) > 0)) {
                    int x;
                    x = weights[i];
                    weights[i] = weights[j];
                    weights[j] = x;
                    String y = values[i];
                    values[i] = values[j];
                    values[j] = y;
                    Element xElement = finalElements[i];
                    finalElements[i] = finalElements[j];
                    finalElements[j] = xElement;
                }
            }
        }

        // All term topics are detached and re-appended in sorted order. Terms therefore end up
        // after any sources and associations already in the topicMap.
        Element topicMapElement = getTopicMapElement();
        if (topicMapElement != null) {
            for (int i = 0; i < n; i++) {
                topicMapElement.removeChild(elements[i]);
            }
        }

        // The table is rebuilt so that its index order matches the new document order.
        termsFastTable = new FastTable();
        if (topicMapElement != null) {
            for (int i = 0; i < n; i++) {
                // the table must hold the node that is actually attached to the document
                Element imported = (Element) vocabulary.importNode(finalElements[i], true);
                topicMapElement.appendChild(imported);
                termsFastTable.put(imported.getAttribute("id"), imported);
            }
        }
        modified = true;
    }

    /**
     * Returns this vocabulary's <code>String</code> representation.
     *
     * @return the <code>String</code> representation of this vocabulary
     */
    public String toString() {
        // The flag is cleared before serializing, so a caller reading the text sees the vocabulary
        // as saved.
        modified = false;
        return ICEXmlUtil.documentToString(toXml(), false);
    }

    /**
     * Returns this vocabulary's <code>Document</code> representation.
     *
     * @return the <code>Document</code> representation of this vocabulary
     */
    public synchronized Document toXml() {
        // The document is normalized in place on every call, which merges adjacent text nodes in
        // the live vocabulary.
        vocabulary.normalizeDocument();
        return vocabulary;
    }

    /**
     * Serializes the vocabulary to the provided <code>OutputStream</code> object.
     *
     * @param out the <code>OutputStream</code> object where to serialize
     */
    public void serialize(OutputStream out) throws Exception {
        ICEXmlUtil.serialize(this.toXml(), out);
        // The flag is cleared only after serialize returns. An exception leaves the vocabulary
        // still marked modified.
        modified = false;
    }

    /**
     * Sets a new name for this vocabulary.
     *
     * @param name the new name
     */
    public void setName(String name) {
        setRootAtribute("name", name);
        modified = true;
    }

    /**
     * Returns this vocabulary's name.
     *
     * @return the vocabulary's name
     */
    public String getName() {
        return getRootAtribute("name");
    }

    /**
     * Returns whether this vocabulary is temporary or not
     *
     * @return true if the vocabulary is temporary, false otherwise
     */
    public boolean isTemporary() {
        // A missing attribute or any text other than "true" (ignoring case) reads as false.
        return Boolean.parseBoolean(getRootAtribute("temporary"));
    }

    /**
     * Sets whether this vocabulary is temporary or not
     *
     * @param temporary true if the vocabulary is temporary, false otherwise
     */
    public void setTemporary(boolean temporary) {
        setRootAtribute("temporary", Boolean.toString(temporary));
    }

    /**
     * Returns whether this vocabulary is modified or not
     *
     * @return true if the vocabulary is modified, false otherwise
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Sets whether this vocabulary is modified or not
     *
     * @param modified true if the vocabulary is modified, false otherwise
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Returns the query string.
     *
     * @return the query string
     */
    public String getQuery() {
        return null;
    }

    /**
     * Returns the <code>ICEVocabularyMetaData</code> instance representing the meta data
     * information regarding this vocabulary.
     *
     * @return the this vocabulary specific meta data information
     */
    public ICEWorkroomItemMetaData getMetaData() {
        // The term count comes from the table, not from the "hits" attribute.
        return new ICEVocabularyMetaData(getIdentifier(), isVisible(), getName(), isTemporary(), getTermsCount());

    }

    /**
     * Returns whether this vocabulary is visible or not
     *
     * @return true if the vocabulary is visible, false otherwise
     */
    public boolean isVisible() {
        return Boolean.parseBoolean(getRootAtribute("visible"));
    }

    /**
     * Sets whether this vocabulary is visible or not
     *
     * @param visible true if the vocabulary is visible, false otherwise
     */
    public void setVisible(boolean visible) {
        setRootAtribute("visible", Boolean.toString(visible));
    }

    /**
     * Returns the identifier for this vocabulary
     *
     * @return the vocabulary's identifier
     */
    public String getIdentifier() {
        return getRootAtribute("id");
    }

    /**
     * Returns the parent result set identifier for this
     * vocabulary
     *
     * @return the vocabulary's parent result set identifier
     */
    public String getParentResultSet() {
        return getRootAtribute("parentResultSet");
    }

    /**
     * Sets the parent result set identifier for this vocabulary
     *
     * @param parentResultset the paret result set identifier
     */
    public void setParentResultSet(String parentResultset) {
        setRootAtribute("parentResultSet", parentResultset);
    }

    /**
     * Sets the identifier value for this vocabulary
     *
     * @param identifier the identifier to set
     */
    public void setIdentifier(String identifier) {
        setRootAtribute("id", identifier);
    }

    /**
     * Sets the value of an attribute that belongs to the root element of this vocabulary.
     * A <code>null</code> value removes the attribute.
     *
     * @param attr the attribute name
     * @param value the value to be set
     */
    private void setRootAtribute(String attr, String value) {
        if (vocabulary != null) {
            Element root = vocabulary.getDocumentElement();
            if ((root != null) && (attr != null)) {
                if (value != null) {
                    // The flag is set only when the value actually changes, so re-setting an
                    // identical value does not mark the vocabulary as modified.
                    if ((!root.hasAttribute(attr)) || ((root.hasAttribute(attr) && (!equals(root.getAttribute(attr), value))))) {
                        root.setAttribute(attr, value);
                        modified = true;
                    }
                } else {
                    // A null value removes the attribute. Its getter then returns null, and the
                    // boolean getters read that as false.
                    root.removeAttribute(attr);
                    modified = true;
                }
            }
        }
    }

    /**
     * Returns the <code>String</code> value of an attribute that belongs
     * to the root element of this vocabulary.
     *
     * @param attr the input parameter
     * @return the string value of the input parameter
     */
    private String getRootAtribute(String attr) {
        if (vocabulary != null) {
            Element root = vocabulary.getDocumentElement();
            if ((root != null) && (attr != null) && (root.hasAttribute(attr))) {
                return root.getAttribute(attr);
            }
        }
        return null;
    }

    /**
     * Adds the topic map's element given the topic map element from the specified
     * document to the vocabulary document and to the specified <code>FastTable</code>
     * list of the current topic map's elements.
     * The method also updates the hits label if the updateHits flag is set to true
     *
     * @param topic the topic element to be added
     * @param topicTable the list at which the element should be added
     * @param updateHits true if to update the hits label, false otherwise
     */
    private void addTopicElement(Element topic, FastTable topicTable, boolean updateHits) {
        // A topic whose id is already present replaces the old one. The old node is removed from
        // both the table and the document, and the new one is appended at the end. The term count
        // therefore does not grow for duplicate ids.
        if (topic != null) {
            String topicId = topic.getAttribute("id");
            if (topicId != null) {
                Element element = topicTable.get(topicId);
                if (vocabulary != null) {
                    Element topicMap = getTopicMapElement();
                    if (topicMap != null) {
                        if (element != null) {
                            topicTable.remove(topicId);
                            topicMap.removeChild(element);
                        }
                        topicMap.appendChild(topic);
                        topicTable.put(topicId, topic);
                        // The root "hits" attribute tracks the term count. Only term changes pass
                        // true here, so sources never affect it.
                        if (updateHits) setRootAtribute("hits", "" + topicTable.size());
                        modified = true;
                    }
                }
            }
        }
    }

    /**
     * Removes a topic map's element given the element's ID from the vocabulary
     * document and in function of the value of the updateHits flag also updates
     * the hits label in the vocabulary.
     * @param topicId the ID of the element to be removed
     * @param topicTable the list at which the element exists
     * @param updateHits true if to update the hits label, false otherwise
     */
    private void removeTopicElement(String topicId, FastTable topicTable, boolean updateHits) {
        if (topicId != null) {
            // The id is removed from the table before the document is checked. If there is no
            // topicMap, the entry is gone from the table but the node stays in the document.
            Element element = topicTable.remove(topicId);
            if ((element != null) && (vocabulary != null)) {
                Element topicMap = getTopicMapElement();
                if (topicMap != null) {
                    topicMap.removeChild(element);
                    if (updateHits) setRootAtribute("hits", "" + topicTable.size());
                    modified = true;
                }
            }
        }
    }

    private int getTopicElementNumber(FastTable topicTable) {
            return topicTable.size();
    }

    private Element getTopicElement(String id, FastTable topicTable) {
        return topicTable.get(id);
    }

    /**
     * Gets the topic map's element stored at a specific index in an already built list.
     * @param index the index of the element desired
     * @param topicTable the list at which the element should be found
     * @return the topic map's element found or <code>null</code>
     */
    private Element getTopicElement(int index, FastTable topicTable) {
        return topicTable.get(index);
    }

    /**
     * Gets all the topic map's elements from an already built list.
     * @param topicTable the list at which the element should be found
     * @return an array of topic map's elements found in the vocaulary
     */
    private Element[] getTopicElements(FastTable topicTable) {
        return topicTable.getAll();
    }

    /**
     * Updates a topic map element given the topic map element.
     *
     * @param topic the new topic map element
     */
    private void updateTopicElement(Element topic) {
        if (topic == null) return;

        String topicId = topic.getAttribute("id");
        if (topicId != null) {
            Element element = termsFastTable.get(topicId);
            if ((element != null) && (vocabulary != null)) {
                // Only an id that already exists is updated. The new topic takes the old node's
                // place in both the document and the table order. Unknown ids are ignored rather
                // than added.
                termsFastTable.update(topicId, topic);
                Element topicMaps = getTopicMapElement();
                if (topicMaps != null) {
                    topicMaps.replaceChild(topic, element);
                    modified = true;
                }
            }
        }
    }

    /**
     * Check to see if two objects are equivalent.
     *
     * @param o1 - first comparison object
     * @param o2 - second comparison object
     * @return are equal or not
     */
    protected boolean equals(Object o1, Object o2) {
        if (o1 == o2) return true;
        if (o1 != null) return o1.equals(o2);
        return false;
    }

    /**
     * Converts an <code>ICESingleTermExtracted</code> instance into a <code>Element</code> that
     * belongs to the <code>Document</code> provided as an argument using the
     * XML Topic Map format
     *
     * @param document the <code>Document</code> to which the converted
     *                 element will belong
     * @param term the <code>ICESingleTermExtracted</code> to be converted into <code>Element</code>
     * @return the <code>Element</code> representation of the term
     */
    public static Element dateToTopic(Document document, ICESingleTermExtracted term) {
        if (term == null) return null;
        if (document == null) document = ICEXmlUtil.createXmlDocument();

        Vector<Element> ocurences = new Vector<Element> ();

        Vector<Element> variants = new Vector<Element> ();
        // Each variant becomes a variant of type "otherVariant" under baseName.
        HashSet<String> variantsTerm = term.getVariants();
        Iterator<String> iterator = variantsTerm.iterator();
        while (iterator.hasNext()) {
            Element variantName = ICEXmlUtil.createElement(document, "variantName", null);
            variantName.appendChild(ICEXmlUtil.createElement(document, "resourceData", iterator.next()));
            variants.add(TopicMapBuilder.createVariant(document, "otherVariant", variantName));
        }

        Element baseNameElement = TopicMapBuilder.createBaseNameElement(document, term.getValue(), variants);
        Element instanceOfElementEntity = TopicMapBuilder.createInstanceOf(document, term.getEntityType());

        Element instanceOfElementCount = TopicMapBuilder.createInstanceOf(document, "Count-Type");
        // Count, weight and time are stored as decimal text. topicToTerm parses them back with
        // parseInt and parseLong, so they must stay numeric.
        ocurences.add(TopicMapBuilder.createOccurrence(document, instanceOfElementCount, term.getCount() + ""));

        Element instanceOfElementWeight = TopicMapBuilder.createInstanceOf(document, "Weight-Type");
        ocurences.add(TopicMapBuilder.createOccurrence(document, instanceOfElementWeight, term.getWeight() + ""));

        Element instanceOfElementTime = TopicMapBuilder.createInstanceOf(document, "Time-Type");
        ocurences.add(TopicMapBuilder.createOccurrence(document, instanceOfElementTime, term.getTimeStamp() + ""));

        HashSet<String> resourceLists = term.getResourceListTypes();
        if ((resourceLists != null) && (resourceLists.size() != 0)) {
            Iterator<String>  listIterator = resourceLists.iterator();
            while (listIterator.hasNext()) {
                String resourceList = listIterator.next();
                // Blank resource list names are skipped. A term with an empty set gets no
                // Resource-List occurrence.
                if ((resourceList != null) && (resourceList.trim().length() > 0)) {
                    Element resourceListElement = TopicMapBuilder.createInstanceOf(document, "Resource-List");
                    ocurences.add(TopicMapBuilder.createOccurrence(document, resourceListElement, resourceList));
                }
            }
        }

        HashSet<String> locations = term.getLocations();
        if (locations != null) {
            // Locations are joined with a leading space each. For example, {"record1","record2"}
            // gives " record1 record2". topicToTerm splits on spaces, so a location containing a
            // space comes back as several.
            String locationStr = "";
            Iterator<String> it = locations.iterator();
            String location;
            while (it.hasNext()) {
                location = it.next();
                locationStr += " " + location;
            }
            Element instanceOfElementLocation = TopicMapBuilder.createInstanceOf(document, "Location-Type");
            ocurences.add(TopicMapBuilder.createOccurrence(document, instanceOfElementLocation, locationStr));
        }

        // The topic id is the lowercased value, while baseNameString keeps the original case.
        return TopicMapBuilder.createTopic(document, term.getValue().toLowerCase(), baseNameElement, instanceOfElementEntity, ocurences);
    }

    /**
     * Converts an <code>ICETermExtractedSource</code> instance into a <code>Element</code> that
     * belongs to the <code>Document</code> prvided as an argument using the
     * XML Topic Map format
     *
     * @param document the <code>Document</code> to which the converted
     *                 element will belong
     * @param source the <code>ICETermExtractedSource</code> to be converted into <code>Element</code>
     * @return the <code>Element</code> representation of the source
     */
    public static Element dateToTopic(Document document, ICETermExtractedSource source) {
        if (source == null) return null;
        if (document == null) document = ICEXmlUtil.createXmlDocument();

        Element baseNameElement = TopicMapBuilder.createBaseNameElement(document, source.getKey(), null);
        // Sources get no instanceOf. This absence is how initFastTables tells them apart from
        // terms.
        return TopicMapBuilder.createTopic(document, source.getRecordID(), baseNameElement, null, null);
    }

    /**
     * Converts a topic map's element into an <code>ICESingleTermExtracted</code> instance.
     *
     * @param topic the topic element to be converted
     * @return the <code>ICESingleTermExtracted</code> instance resulted
     *         from the conversion
     */
    public static ICESingleTermExtracted topicToTerm(Element topic) {
        if (topic == null) return null;

        ICESingleTermExtracted term = new ICESingleTermExtracted();
        term.setEntityType(getEntityType(topic));
        term.setValue(ICEXmlUtil.getNodeValue(ICEXmlUtil.goToSection("baseName/baseNameString", topic)));
        term.setCount(Integer.parseInt(getResourceData(topic, "occurrence/instanceOf/topicRef[@xlink:href=\"#Count-Type\"]")));
        term.setWeight(Integer.parseInt(getResourceData(topic, "occurrence/instanceOf/topicRef[@xlink:href=\"#Weight-Type\"]")));
        term.setTimeStamp(Long.parseLong(getResourceData(topic, "occurrence/instanceOf/topicRef[@xlink:href=\"#Time-Type\"]")));
        HashSet<String> resourceListSet = new HashSet<String> ();
        // Each occurrence is an instance of one type, so every Resource-List occurrence is read on
        // its own; blank values are skipped.
        for (Node occurrence = topic.getFirstChild(); occurrence != null; occurrence = occurrence.getNextSibling()) {
            if ((occurrence.getNodeType() != Node.ELEMENT_NODE) || !"occurrence".equals(occurrence.getNodeName())) continue;
            String resourceList = getResourceData((Element) occurrence, "instanceOf/topicRef[@xlink:href=\"#Resource-List\"]");
            if ((resourceList != null) && (resourceList.trim().length() > 0)) resourceListSet.add(resourceList);
        }
        // The resource list set is assigned only when it is non-empty.
        if (resourceListSet.size() > 0) term.setResourceListTypes(resourceListSet);

        try {
            // Failures while reading variants are swallowed. The term is still returned, without
            // variants.
            Element[] variantsList = ICEXmlUtil.getXPathNodes("baseName/variant/variantName/resourceData", topic);
            if (variantsList != null) {
                for (int i = 0; i < variantsList.length; i++) {
                    String variant = ICEXmlUtil.getNodeValue(variantsList[i]);
                    if (variant != null) {
                        term.addVariant(variant);
                    }
                }
            }
        } catch (Exception ignore) {
        }

        String locations = getResourceData(topic, "occurrence/instanceOf/topicRef[@xlink:href=\"#Location-Type\"]");
        if (locations != null) {
            StringTokenizer tokenizer = new StringTokenizer(locations, " ");
            HashSet<String> set = new HashSet<String> ();
            while (tokenizer.hasMoreTokens()) {
                set.add(tokenizer.nextToken());
            }
            term.setLocations(set);
        }
        return term;
    }

    /**
     * Converts a topic map's element into an <code>ICETermExtractedSource</code> instance.
     *
     * @param topic the topic element to be converted
     * @return the <code>ICETermExtractedSource</code> instance resulted
     *         from the conversion
     */
    public static ICETermExtractedSource topicToSource(Element topic) {
        if (topic == null) return null;

        // getAttribute returns an empty string, never null, for a missing id. So only a missing
        // baseNameString makes this return null.
        String recordId = topic.getAttribute("id");
        String key = ICEXmlUtil.getNodeValue(ICEXmlUtil.goToSection("baseName/baseNameString", topic));
        if ((recordId != null) && (key != null)) {
            return new ICETermExtractedSource(recordId, key);
        }
        return null;
    }

    /**
     * Gets the entity type of a topic map's element
     *
     * @param topic the topic element
     * @return the entity type of the element
     */
    private static String getEntityType(Element topic) {
        return getXlinkHref(topic, "instanceOf/topicRef");
    }

    /**
     * Gets a xlink href from the topic map's element
     *
     * @param topic the topic map's element
     * @param path the xpath expression addressing the element
     * @return the value of xlink:href in the element found
     */
    private static String getXlinkHref(Element topic, String path) {
        if (topic == null) return null;
        Element element = topic;
        if (path != null) {
            element = ICEXmlUtil.goToSection(path, topic);
        }
        // This throws NullPointerException when the path matches nothing. Callers get the href
        // with a leading '#' removed, for example "#People" gives "People".
        String value = element.getAttribute("xlink:href");
        if ((value != null) && (value.length() > 0) && (value.charAt(0) == '#')) {
            value = value.substring(1);
        }
        return value;
    }

    /**
     * Gets node value of a topic map's element
     *
     * @param topic the topic map's element
     * @param path the xpath expression addressing the element
     * @return the node value of the element found
     */
    private static String getResourceData(Element topic, String path) {
        try {
            if (topic == null) return null;
            Element element = topic;
            if (path != null) {
                element = ICEXmlUtil.goToSection(path, topic);
            }
            // The path selects the topicRef inside occurrence/instanceOf. Going up two parents
            // reaches the occurrence, whose first resourceData holds the value. Any failure along
            // the way, such as a missing path, gives null. Callers that hand this result to
            // Integer.parseInt or Long.parseLong will then throw NumberFormatException.
            return ICEXmlUtil.getNodeValue(ICEXmlUtil.getElementByTagName((Element) element.getParentNode().getParentNode(), "resourceData", 0));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Utility class for managing vocabularies using the XML Topic Map format
     */
    public static class TopicMapBuilder {

        /**
         * Creates a <code>Topic</code> element using the XML Topic Map format
         * for the document provided as an argument.
         *
         * @param document the document argument
         * @param id the ID of the topic to create
         * @param baseName the baseName of the topic to create
         * @param instanceOf the instanceOf field of the topic to create
         * @param ocurrences the occurences vector of the topic to create
         * @return the element representing topic map's element
         */
        public static Element createTopic(Document document, String id, Element baseName, Element instanceOf, Vector<Element> ocurrences) {
            // Every builder returns null without a document. Callers such as createAssociation
            // results are checked for null before use.
            if (document == null) return null;
            Element element = ICEXmlUtil.createElement(document, "topic", "id", id);
            // Children are appended in the order instanceOf, baseName, occurrences. Null entries
            // in the vector are skipped.
            if (instanceOf != null) element.appendChild(instanceOf);
            if (baseName != null) element.appendChild(baseName);
            if (ocurrences != null) {
                for (int i = 0; i < ocurrences.size(); i++) {
                    Element ocurrence = ocurrences.elementAt(i);
                    if (ocurrence != null) {
                        element.appendChild(ocurrence);
                    }
                }
            }
            return element;
        }

        /**
         * Creates an <code>Ocurrence</code> element using the XML Topic Map
         * format for the document provided as an argument.
         *
         * @param document the document argument
         * @param instanceOf the instanceOf field of the topic to create
         * @param resourceRef the resourceRef of the topic to create
         * @return the element representing occurence
         */
        public static Element createOccurrence(Document document, Element instanceOf, String resourceRef) {
            if (document == null) return null;
            Element element = ICEXmlUtil.createElement(document, "occurrence", null, null);
            if (instanceOf != null) element.appendChild(instanceOf);
            if (resourceRef != null) element.appendChild(ICEXmlUtil.createNode(document, "resourceData", resourceRef));
            return element;
        }

        /**
         * Creates a <code>BaseName</code> element using the XML Topic Map
         * format for the document provided as an argument.
         *
         * @param document the document argument
         * @param baseName the topic map's base name
         * @param variants optional list of possible topic map topic variants
         * @return the <code>BaseName</code> topic element
         */
        public static Element createBaseNameElement(Document document, String baseName, Vector<Element> variants) {
            if (document == null) return null;
            Element baseNameElement = ICEXmlUtil.createElement(document, "baseName", null, null);

            baseNameElement.appendChild(ICEXmlUtil.createNode(document, "baseNameString", baseName));
            if (variants != null) {
                for (int i = 0; i < variants.size(); i++) {
                    baseNameElement.appendChild(variants.elementAt(i));
                }
            }

            return baseNameElement;
        }

   
        /**
         * Creates an <code>InstanceOf</code> element using the XML Topic Map
         * format for the document provided as an argument.
         *
         * @param document the document argument
         * @param instanceOf the entity type of the topic map's element to be created
         * @return the <code>InstanceOf</code> topic element created, or <code>null</code>
         *         if no entity type is given
         */
        public static Element createInstanceOf(Document document, String instanceOf) {
            if (document == null) return null;

            Element element = null;
            // A null entity type yields no instanceOf element at all, rather than an empty one.
            if (instanceOf != null) {
                element = ICEXmlUtil.createElement(document, "instanceOf", null, null);
                element.appendChild(ICEXmlUtil.createElement(document, "topicRef", "xlink:href", "#" + instanceOf));
            }
            return element;
        }

        /**
         * Creates an <code>Assocation</code> element using the XML Topic Map
         * format for the document provided as an argument.
         *
         * @param document the document argument
         * @param id the ID of the association to create
         * @param instanceOf the optional instanceOf element of the association
         * @param scope the optional scope element of the association
         * @param members the member elements of the association
         * @return the <code>Association</code> element created
         */
        public static Element createAssociation(Document document, String id, Element instanceOf, Element scope, Vector<Element> members) {
            if (document == null) return null;
            Element element = ICEXmlUtil.createElement(document, "association", "id", id);
            if (instanceOf != null) element.appendChild(instanceOf);
            if (scope != null) element.appendChild(scope);
            if (members != null) {
                for (int i = 0; i < members.size(); i++) {
                    Element member = members.elementAt(i);
                    if (member != null) {
                        element.appendChild(member);
                    }
                }
            }
            return element;
        }

        /**
         * Creates a <code>Member</code> element using the XML Topic Map
         * format for the document provided as an argument.
         *
         * @param document the document argument
         * @param roleSpec the role element for topic map's element to be created
         * @param topicRefs possible references for topic map's element to be created
         * @param resourceRefs possible resources references for topic map's element to be created
         * @param subjectIndicatorRefs possible subject indicators references for topic map's element to be created
         * @return the <code> Member</code> topic element
         */
        public static Element createMember(Document document, Element roleSpec, Vector<Element> topicRefs, Vector<Element> resourceRefs, Vector<Element> subjectIndicatorRefs) {
            if (document == null) return null;
            Element element = ICEXmlUtil.createElement(document, "member", null);

            if (roleSpec != null) {
                element.appendChild(roleSpec);
            }

            if (topicRefs != null) {
                for (int i = 0; i < topicRefs.size(); i++) {
                    Element topicRef = topicRefs.elementAt(i);
                    if (topicRef != null) {
                        element.appendChild(topicRef);
                    }
                }
            }

            if (resourceRefs != null) {
                for (int i = 0; i < resourceRefs.size(); i++) {
                    Element resourceRef = resourceRefs.elementAt(i);
                    if (resourceRef != null) {
                        element.appendChild(resourceRef);
                    }
                }
            }

            if (subjectIndicatorRefs != null) {
                for (int i = 0; i < subjectIndicatorRefs.size(); i++) {
                    Element subjectIndicatorRef = subjectIndicatorRefs.elementAt(i);
                    if (subjectIndicatorRef != null) {
                        element.appendChild(subjectIndicatorRef);
                    }
                }
            }

            return element;
        }

        /**
         * Creates a <code>Variant</code> element using the XML Topic Map
         * format for the document provided as an argument.
         *
         * @param document the document argument
         * @param parameters the parameters of a topic map's element to be created
         * @param variantName the variant name of a topic map's element to be created
         * @return the <code>Variant</code> topic element created
         */
        public static Element createVariant(Document document, String parameters, Element variantName) {
            if (document == null) return null;
            Element element = ICEXmlUtil.createElement(document, "variant", null, null);
            Element parametersElement = ICEXmlUtil.createElement(document, "parameters", null, null);
            // The parameters value becomes a "#"-prefixed topic reference, for example
            // "otherVariant" gives "#otherVariant".
            Element topicRef = ICEXmlUtil.createElement(document, "topicRef", "xlink:href", "#" + parameters);
            parametersElement.appendChild(topicRef);
            element.appendChild(parametersElement);
            if (variantName != null) {
                element.appendChild(variantName);
            }
            return element;
        }
    }//End TopicMapBuilder class

    /**
     * Utility class for handling a list of topic map's elements, based on
     * a hash table
     *
     */
    private static class FastTable {
        /**
         * The map gives lookup by topic id, and order gives lookup by position. Both must hold the
         * same keys, so every change goes through put, remove and update.
         */
        LinkedHashMap<String, Element> map = new LinkedHashMap<String, Element> ();
        Vector<String> order = new Vector<String> ();

        FastTable() {
        }

        int size() {
            return map.size();
        }

        /**
         * Inserts an element in the list given an ID
         *
         * @param key the element's ID to be inserted
         * @param topic the element to be inserted
         */
        void put(String key, Element topic) {
            // The key is appended to order on every call, so index lookups stay unique only while
            // each key is put once. addTopicElement keeps this by removing an existing key before
            // putting it again.
            order.add(key);
            map.put(key, topic);
        }

        /**
         * Returns the element with a specific ID from the list
         * or <code>null</code> if no one with that ID. The element
         * is not removed from the list.
         *
         * @param key the ID of the element desired
         * @return the desired element or <code>null</code>
         */
        Element get(String key) {
            return map.get(key);
        }

        /**
         * Removes from the list the element with a specific ID.
         *
         * @param key the ID of the element to be removed
         * @return the removed element or <code>null</code>
         */
        Element remove(String key) {
            order.remove(key);
            return map.remove(key);
        }

        /**
         * Updates an element from the list determined by a specific ID.
         *
         * @param key the ID of the element to be updated
         * @param topic the element to replace the older one
         */
        void update(String key, Element topic) {
            // The key keeps its place in order, so a replaced topic keeps its index. Unknown keys
            // are ignored rather than added.
            if (order.contains(key)) {
                map.remove(key);
                map.put(key, topic);
            }
        }

        /**
         * Returns an element in the list
         *
         * @param index the index of the element to be returned
         * @return the element having a specific index in the list.
         */
        Element get(int index) {
            // Out-of-range indexes, including negative ones, give null instead of throwing.
            if ((index >= 0) && (index < size())) return get(order.elementAt(index));
            return null;
        }

        /**
         * Returns all elements in the list
         *
         * @return all elements found in the list
         */
        Element[] getAll() {
            Vector<Element> topics = new Vector<Element> ();
            for (int i = 0; i < order.size(); i++) {
                topics.add(map.get(order.elementAt(i)));
            }
            // The result follows insertion order, not the map's order. An empty table gives a
            // zero-length array, never null.
            return topics.toArray(new Element[order.size()]);
        }
    }

    /**
     * Returns the topic map's node inside the vocabulary
     *
     * @return the topic map's node inside the vocabulary
     */
    private Element getTopicMapElement() {
        return ICEXmlUtil.goToSection("topicMap", vocabulary.getDocumentElement());
    }


    /**
     * Returns the trace attributes as paths of the form name[@attr="value"]...
     */
    public String[] getTraceAttributes(){
        Vector<String> vector = new Vector<String>();
        // Each trace child element becomes a path of its name plus its attribute predicates. For
        // example, a child named q with type="x" gives q[@type="x"]. The same string can be passed
        // to removeTraceAttribute and the other trace methods.
        Element trace = ICEXmlUtil.goToSection("trace", vocabulary.getDocumentElement());
        if (trace != null){
            NodeList list = trace.getChildNodes();
            int n = list.getLength();
            for(int i = 0; i < n; i++){
                if(list.item(i).getNodeType() == Node.ELEMENT_NODE){
                    String name = list.item(i).getNodeName();
                    NamedNodeMap attrs = list.item(i).getAttributes();
                    int attrsN = attrs.getLength();
                    for(int j = 0; j < attrsN; j++){
                        name += "[@" + attrs.item(j).getNodeName() + "=\"" + attrs.item(j).getNodeValue() + "\"]";
                    }
                    vector.add(name);
                }
            }
        }
        return vector.toArray(new String[vector.size()]);
    }

    public void removeTraceAttribute(String attribute){
        Element trace = ICEXmlUtil.goToSection("trace", vocabulary.getDocumentElement());
        if (trace == null) return;
        Element attr = ICEXmlUtil.goToSection(attribute, trace);
        if (attr != null){
            trace.removeChild(attr);
            modified = true;
        }
    }

    public String[] getTraceAttributeTermIDs(String attribute){
        Vector<String> vector = new Vector<String>();
        if ((attribute != null) && (attribute.trim().length() > 0)){
            // The attribute string is used as an XPath step under trace, so it may carry
            // predicates such as name[@a="b"].
            Element attr = ICEXmlUtil.goToSection("trace/" + attribute, vocabulary.getDocumentElement());
            if (attr != null){
                NodeList list = attr.getChildNodes();
                int n = list.getLength();
                for(int i = 0; i < n; i++){
                    Node node = list.item(i);
                    if ((node.getNodeType() == Node.ELEMENT_NODE) && ("term".equals(node.getNodeName()))){
                        Element term = (Element) node;
                        String id = term.getAttribute("id");
                        // Term children with a blank or missing id are skipped.
                        if ((id != null) && (id.trim().length() > 0)) vector.add(id);
                    }
                }
            }
        }
        return vector.toArray(new String[vector.size()]);
    }

    public String getTraceAttributeTerm(String attribute, String id){
         if (((attribute != null) && (attribute.trim().length() > 0))
        && ((id != null) && (id.trim().length() > 0))){
            // The id is inserted into the path between double quotes, so an id containing a double
            // quote changes the path.
            Element term = ICEXmlUtil.goToSection("trace/" + attribute + "/term[@id=\"" + id + "\"]", vocabulary.getDocumentElement());
            if (term != null) return ICEXmlUtil.getNodeValue(term);
        }
        return null;
    }

    public void removeTraceAttributeTerm(String attribute, String id){
        if (((attribute != null) && (attribute.trim().length() > 0))
        && ((id != null) && (id.trim().length() > 0))){
            Element term = ICEXmlUtil.goToSection("trace/" + attribute + "/term[@id=\"" + id + "\"]", vocabulary.getDocumentElement());
            if (term != null){
                Element attr = (Element) term.getParentNode();
                attr.removeChild(term);
                modified = true;
            }
        }
    }

    public void addTraceAttributeTerm(String attribute, String id, String value){
        if (((attribute != null) && (attribute.trim().length() > 0))
        && ((id != null) && (id.trim().length() > 0))
        && ((value != null) && (value.trim().length() > 0))){
            Element trace = ICEXmlUtil.goToSection("trace", vocabulary.getDocumentElement());
            if (trace != null){
                Element attr = ICEXmlUtil.goToSection(attribute, trace);
                if (attr == null){
                    String attrAttributes = "";
                    // A bracketed suffix is split off. The bare name becomes the element name and
                    // the suffix becomes attributes. For example, q[@type="x"] creates <q
                    // type="x">.
                    int indexBracket = attribute.indexOf("[");
                    if (indexBracket != -1) {
                        attrAttributes = attribute.substring(indexBracket);
                        attribute = attribute.substring(0, indexBracket);
                    }
                    attr = vocabulary.createElement(attribute);
                    setFields(attr, attrAttributes);
                    trace.appendChild(attr);
                }

                // Each call appends a new term. An existing id is not replaced, so duplicates can
                // build up.
                Element term = ICEXmlUtil.createElement(vocabulary, "term", value);
                term.setAttribute("id", id);
                attr.appendChild(term);
                modified = true;
            }
        }
    }

    /**
     * Sets on the element the attributes described as [@name="value"]... pairs.
     */
    private void setFields(Element element, String attributes){
        try{
            attributes = attributes.trim();
            // Brackets, quotes, '@' and '=' all act as separators, leaving alternating name and
            // value tokens. For example, [@type="x"] gives "type" then "x". A trailing name with
            // no value is dropped, and values cannot contain these characters.
            StringTokenizer tokenizer = new StringTokenizer(attributes, "[]'\"@=");
            String value = "";
            while ((tokenizer.hasMoreTokens())){
                String attrName = tokenizer.nextToken();
                if (!tokenizer.hasMoreTokens()) return;
                value = tokenizer.nextToken();
                element.setAttribute(attrName, value);
            }
        }catch(Exception e){
        }
    }

    /**
     * This main method is just for local testing
     *
     * @param args not used
     * @exception Exception General exception
     */
    public static void main(String args[]) throws Exception {
        ICEVocabularyFactory factory = new ICEXmlVocabularyFactory();

        ICEVocabulary vocabulary = factory.createEmptyVocabulary();

        // This builds three terms with different weights and entity types, so order() produces
        // both weight runs and per-entity associations.
        ICESingleTermExtracted term = new ICESingleTermExtracted("FFF", 10, 5, "Animal", "55555555555555");
        term.addVariant("test");
        term.addVariant("test1");
        HashSet<String> loc = new HashSet<String>();
        loc.add("record1");
        loc.add("record2");
        term.setLocations(loc);

        ICESingleTermExtracted term1 = new ICESingleTermExtracted("AAA", 1000, 50, "People", "555");

        ICESingleTermExtracted term2 = new ICESingleTermExtracted("BBB", 1, 50, "People", "555");

        vocabulary.addTerm(term);
        vocabulary.addTerm(term1);
        vocabulary.addTerm(term2);
        System.out.println(vocabulary.getTermsCount());
        term.setCount(1000);
        // updateTerm replaces the stored topic in place, keeping its index.
        vocabulary.updateTerm(term);
        vocabulary.getAllTerms();

        vocabulary.order();
        System.out.println(vocabulary.toString());

        vocabulary.addSelectedTermSource(new ICETermExtractedSource("77777", "KKKKKKKKK"));
        ICETermExtractedSource source = new ICETermExtractedSource("99999999", "JJJJJJJJJ");
        vocabulary.addSelectedTermSource(source);
        // Index 0 is the first source added, so the remaining count printed is 1.
        source = vocabulary.getSelectedTermSource(0);
        vocabulary.removeSelectedTermSource(source);
        System.out.println(vocabulary.getSelectedTermsSourceCount());

        // This round-trips the vocabulary through its string form to check that parsing rebuilds
        // both tables.
        ICEVocabulary newVocabulary = factory.createVocabulary(vocabulary.toString());
        System.out.println(newVocabulary.toString());

    }

}
