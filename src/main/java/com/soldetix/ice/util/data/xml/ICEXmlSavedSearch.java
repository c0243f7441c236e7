/*
 * Keeps every setting of one saved search in a single DOM document whose root SAVED_SEARCH holds
 * DESCRIPTION, SEARCH_STRATEGY and ALERT. Each getter or setter reads or writes either the text of
 * a child element, found by a relative path through ICEXmlUtil, or an attribute on the root or on
 * a key element. Numeric getters parse that text and fall back to a sentinel when it is absent or
 * unreadable. Custom parameters are PARAMETER elements under CUSTOM, told apart by a name
 * attribute, and one name may repeat for several values. The document is built as an empty
 * skeleton, parsed from a string, or wrapped as given, and toString and serialize write it back
 * out.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEIndividualQueries;
import com.soldetix.ice.util.data.ICESavedSearch;
import com.soldetix.ice.util.data.workroom.ICESavedSearchMetaData;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemMetaData;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementation of <code>ICESavedSearch</code> using XML as the internal data structure
 */
public class ICEXmlSavedSearch extends ICESavedSearch {
	/**
	 * The only store of this search's settings. Every accessor reads or writes this document
	 * directly, and toXml hands out this same instance.
	 */
	private Document savedSearch = null;
	/**
	 * Held only in memory and not written into the document, so toString and serialize do not
	 * carry it. Within this class only setModified changes it.
	 */
	boolean modified = false;

	/**
	 * Constructs a saved search based on an already loaded <code>Document</code>
	 */
	public ICEXmlSavedSearch(Document xmlDocument) {
		// The caller's document is kept by reference, so changes made through this object show up
		// in that document and the other way round.
		this.savedSearch = xmlDocument;
	}

	/**
	 * Constructs a saved search based on a string representation
	 */
	public ICEXmlSavedSearch(String xmlString, boolean validate) throws SAXException, IOException {
		Document xmlDocument = ICEXmlUtil.createXmlDocument(xmlString, validate);
		// Normalizing merges adjacent text nodes, so each element value the tag helpers read comes
		// from one text node rather than from pieces.
		xmlDocument.getDocumentElement().normalize();
		this.savedSearch = xmlDocument;
	}

	/**
	 * Constructs an empty saved search
	 */
	public ICEXmlSavedSearch() {
		// Builds the whole skeleton up front so that the paths the accessors use exist from the
		// start. Flags and modes start as fixed defaults or empty strings.
		this.savedSearch = ICEXmlUtil.createXmlDocument();

		//add the SAVED_SEARCH node
		Element ss = savedSearch.createElement("SAVED_SEARCH");
		savedSearch.appendChild(ss);

		Attr savedSearchID = savedSearch.createAttribute("identifier");
		ss.setAttributeNode(savedSearchID);
		// getSavedSearchID waits until the clock has passed the millisecond it read, so each
		// construction takes about a millisecond or more.
		ss.setAttribute("identifier",getSavedSearchID());

		//visible attribute
		ss.setAttribute("visible", "false");

		//add the attribute for the date this saved search was created
		Date d = new Date();
		Attr c = savedSearch.createAttribute("created");
		ss.setAttributeNode(c);
		ss.setAttribute("created", d.toString());

		Attr timestampCreated = savedSearch.createAttribute("timeStampCreated");
        ss.setAttributeNode(timestampCreated);
        // Epoch milliseconds of the same Date used for created, so both attributes name one
        // instant. getTimeStampCreated parses this attribute, not the readable created string.
        ss.setAttribute("timeStampCreated", Long.toString(d.getTime()));
        
		//add the attribute for the name of this saved search
		Attr n = savedSearch.createAttribute("name");
		ss.setAttributeNode(n);
		ss.setAttribute("name", "default");

		//add the attribute for the search enabled
		Attr senabled = savedSearch.createAttribute("enabled");
		ss.setAttributeNode(senabled);
		ss.setAttribute("enabled", "true");

		//add the description node
		Element description = savedSearch.createElement("DESCRIPTION");
		ss.appendChild(description);

		//add the search strategy node
		Element root = savedSearch.createElement("SEARCH_STRATEGY");
		ss.appendChild(root);

		//add the query node
		Element query = savedSearch.createElement("QUERY");
		root.appendChild(query);

		//add the query type node
		Element queryType = savedSearch.createElement("QUERY_TYPE");
		root.appendChild(queryType);

		//add the individual queries node
		Element individualQueries = savedSearch.createElement("INDIVIDUAL_QUERIES");
		root.appendChild(individualQueries);

		//add the targets node
		Element targets = savedSearch.createElement("TARGETS");
		root.appendChild(targets);

		//add the targets list node
		Element targetsList = savedSearch.createElement("TARGETS_LIST");
		root.appendChild(targetsList);

		//add the distill key node
		Element distillKey = savedSearch.createElement("DISTILL_KEY");
		root.appendChild(distillKey);

		//add the active topic attribute
		Attr activeTopic = savedSearch.createAttribute("activeTopic");
		distillKey.setAttributeNode(activeTopic);
		// Because the topic starts empty, getActiveTopic returns null until setActiveTopic stores
		// a non-blank value.
		distillKey.setAttribute("activeTopic","");

		//add the dedupe key node
		Element dedupeKey = savedSearch.createElement("DEDUPE_KEY");
		root.appendChild(dedupeKey);

		//add the dedupeMode attribute
		Attr dedupeMode = savedSearch.createAttribute("dedupeMode");
		dedupeKey.setAttributeNode(dedupeMode);
		dedupeKey.setAttribute("dedupeMode","");

		//add the mixMode attribute
		Attr mixMode = savedSearch.createAttribute("mixMode");
		dedupeKey.setAttributeNode(mixMode);
		dedupeKey.setAttribute("mixMode","");

		//add the ranking key node
		Element rankingKey = savedSearch.createElement("RANKING_KEY");
		root.appendChild(rankingKey);

		//add the rankinkMode attribute
		Attr rankingMode = savedSearch.createAttribute("rankingMode");
		rankingKey.setAttributeNode(rankingMode);
		rankingKey.setAttribute("rankingMode","");

		//add the rankinkgOrder attribute
		Attr rankingOrder = savedSearch.createAttribute("rankingOrder");
		rankingKey.setAttributeNode(rankingOrder);
		rankingKey.setAttribute("rankingOrder","");

		//add the jitterbug key node
		Element jitterbugKey = savedSearch.createElement("JITTERBUG_KEY");
		root.appendChild(jitterbugKey);

		//add the start key node
		Element startKey = savedSearch.createElement("START");
		root.appendChild(startKey);

		//add the per page key node
		Element perPageKey = savedSearch.createElement("PER_PAGE");
		root.appendChild(perPageKey);

		//add the per target key node
		Element perTargetKey = savedSearch.createElement("PER_TARGET");
		root.appendChild(perTargetKey);

		//add the append key node
		Element appendKey = savedSearch.createElement("APPEND");
		root.appendChild(appendKey);

		//add the temprary key node
		Element temporaryKey = savedSearch.createElement("TEMPORARY");
		root.appendChild(temporaryKey);

		//add the Custom Parameters section
		Element custom = savedSearch.createElement("CUSTOM");
		// CUSTOM is present from the start. The custom parameter methods also recreate it under
		// SEARCH_STRATEGY when a parsed document lacks it.
		root.appendChild(custom);

		//add the aler node
		Element alert = savedSearch.createElement("ALERT");
		ss.appendChild(alert);

		//add the enabled attribute
		Attr enabled = savedSearch.createAttribute("enabled");
		alert.setAttributeNode(enabled);
		// Alerts start disabled. isAlertEnabled reads this ALERT attribute, not the root enabled
		// attribute, which starts as true.
		alert.setAttribute("enabled", "false");

		//add the interval node
		Element interval = savedSearch.createElement("INTERVAL");
		alert.appendChild(interval);

		//add the expiry node
		Element expiry = savedSearch.createElement("EXPIRY");
		alert.appendChild(expiry);

		//add the resultSet node
		Element rs = savedSearch.createElement("RESULT_SET");
		alert.appendChild(rs);

		//add the deltaResultSet node
		Element drs = savedSearch.createElement("DELTA_RESULT_SET");
		// DELTA_RESULT_SET comes before LAST_RUN_TIME, and setDeltaResultSet keeps that order when
		// it has to rebuild the element.
		alert.appendChild(drs);

		//add the lastRunTime node
		Element lrt = savedSearch.createElement("LAST_RUN_TIME");
		alert.appendChild(lrt);

		//add the recordFormat node
		Element rf = savedSearch.createElement("RECORD_FORMAT");
		alert.appendChild(rf);
	}

	/**
	 * Synchronized static method that will always return a different timestamp converted to string
	 */
	public static synchronized String getSavedSearchID() {
		// Synchronized on the class, so callers run one at a time. Each call returns only after
		// the clock has moved past the millisecond it captured, so the next caller reads a later
		// time while the clock does not step back. Example: a call reads 1700, loops until the
		// time reads 1701 or more, and returns "1700"; the next call starts at 1701 or later.
		StringBuffer savedSearchID = new StringBuffer();
		Date date = new Date();
		savedSearchID.append(new Long(date.getTime()).toString());

		//we need to make sure we have a different millisecond when we return
		while( date.getTime() == (new Date()).getTime() ) {
			// An interrupt does not end the wait; the loop keeps sleeping until the millisecond
			// changes.
			try{ Thread.sleep(1); } catch (InterruptedException e) {} //do nothing
		}

		return savedSearchID.toString();
	}

	/**
	 * The name of the <code>ICESavedSearch</code> object
	 */
	public String getName() {
		Element root = savedSearch.getDocumentElement();

		//get the name of this query
		return root.getAttribute("name");
	}

	/**
	 * Sets the name of this saved search
	 *
	 * @param name a name for the query
	 */
	public void setName(String name) {
		// A null name keeps the current name rather than clearing it. The other attribute setters
		// use the same null guard.
		if(name == null) {
			return;
		}

		Element root = savedSearch.getDocumentElement();

		//set the name of this query
		root.setAttribute("name", name);
	}

	/**
	 * Define whether this saved search is enabled or not
	 */
	public void setEnabled(boolean enabled) {
		Element root = savedSearch.getDocumentElement();
		// String concatenation writes exactly "true" or "false".
		root.setAttribute("enabled", ""+enabled);
	}

	/**
	 * Return if this saved search is enabled or not
	 */
	public boolean isEnabled() {
		Element root = savedSearch.getDocumentElement();
		String enabled = root.getAttribute("enabled");
		if(enabled == null) {
			return false;
		}
		// Boolean.valueOf accepts only "true", ignoring case, so a missing or other value reads as
		// disabled.
		return Boolean.valueOf(enabled).booleanValue();
	}
	public boolean isAlertEnabled() {
		Element root = savedSearch.getDocumentElement();
		Element alert = ICEXmlUtil.goToSection("ALERT", root);
		// Reads the enabled attribute on ALERT, which is separate from the root's enabled. Any
		// value other than "true", in any case, gives false.
		return (Boolean.valueOf(alert.getAttribute("enabled"))).booleanValue();
	}
	public void setAlertEnabled(boolean alertEnabled) {
		Element root = savedSearch.getDocumentElement();
		Element alert = ICEXmlUtil.goToSection("ALERT", root);
		alert.setAttribute("enabled", Boolean.toString(alertEnabled));
	}

	/**
	 * The date and time this object was created
	 */
	public String getDateCreated() {
		Element root = savedSearch.getDocumentElement();
		return root.getAttribute("created");
	}

    /**
     * return the timestamp this object was created
     */
    public long getTimeStampCreated() {
        Element root = savedSearch.getDocumentElement();
        String date = root.getAttribute("timeStampCreated");
        long timestamp = 0;
        // An absent or non-numeric attribute gives 0 here, while the other numeric getters fall
        // back to -1.
        try{ timestamp = Long.parseLong(date); }catch(NumberFormatException e) {} 
        return timestamp;
    }
        
	/**
	 * The string representation of the actual xml structure
	 */
	public String toString() {
		if(savedSearch == null) {
			return null;
		}

		// The output covers the whole document, root element included, and serialize writes
		// exactly this string.
		return ICEXmlUtil.documentToString(savedSearch);
	}

	public void setQuery(String query) {
		// setNodeValue ignores null, so passing null keeps the old query instead of clearing it.
		// Every text setter shares this rule.
		setNodeValue("SEARCH_STRATEGY/QUERY", query);
	}

	public String getQuery() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch,"SEARCH_STRATEGY/QUERY");
	}

	public void setQueryType(String queryType) {
		setNodeValue("SEARCH_STRATEGY/QUERY_TYPE", queryType);
	}

	public String getQueryType() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/QUERY_TYPE");
	}

	public void setDescription(String description) {
		setNodeValue("DESCRIPTION",description);
	}

	public String getDescription() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "DESCRIPTION");
	}

	public void setStart(int start) {
		setNodeValue("SEARCH_STRATEGY/START", start);
	}

	public int getStart() {
		String startString = ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/START");
		// Text that is null, empty or not a whole number makes parseInt throw
		// NumberFormatException, which leaves -1. So -1 means unset or unreadable.
		int start = -1;
		try {
			start = Integer.parseInt(startString);
		} catch (NumberFormatException e) { }
		return start;
	}

	public void setPerPage(int perPage) {
		setNodeValue("SEARCH_STRATEGY/PER_PAGE", perPage);
	}

	public int getPerPage() {
		String startString = ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/PER_PAGE");
		// Same -1 fallback as getStart; the local names say start but hold the per-page value.
		int start = -1;
		try {
			start = Integer.parseInt(startString);
		} catch (NumberFormatException e) { }
		return start;
	}

	public void setPerTarget(int perTarget) {
		setNodeValue("SEARCH_STRATEGY/PER_TARGET", perTarget);
	}

	public int getPerTarget() {
		String startString = ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/PER_TARGET");
		// Same -1 fallback, here for the per-target count.
		int start = -1;
		try {
			start = Integer.parseInt(startString);
		} catch (NumberFormatException e) { }
		return start;
	}

	public void setAlertInterval(long interval) {
		setNodeValue("ALERT/INTERVAL", interval);
	}

	public long getAlertInterval() {
		String intervalString = ICEXmlUtil.getSpecificTagValue(savedSearch,"ALERT/INTERVAL");
		// -1 marks an interval that is unset or is not a whole number. setAlertInterval stores the
		// value with Long.toString, so it reads back unchanged.
		long interval = -1;
		try {
			interval = Long.parseLong(intervalString);
		} catch (NumberFormatException e) { }
		return interval;
	}

	public void setAlertExpiry(long expiry) {
		setNodeValue("ALERT/EXPIRY", expiry);
	}

	public long getAlertExpiry() {
		String expiryString = ICEXmlUtil.getSpecificTagValue(savedSearch, "ALERT/EXPIRY");
		// Same -1 fallback for the expiry value.
		long expiry = -1;
		try {
			expiry = Long.parseLong(expiryString);
		} catch (NumberFormatException e) { }
		return expiry;
	}

	public void setAlertResultSet(String rs) {
		setNodeValue("ALERT/RESULT_SET", rs);
	}

	public String getAlertResultSet(){
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "ALERT/RESULT_SET");
	}

	public void setDeltaResultSet(String rs){
		// The helper's return value is used as a signal. When a non-null value comes back as null,
		// the element is taken to be missing and is built below.
		String result = setNodeValue("ALERT/DELTA_RESULT_SET", rs);

		if( (rs != null) && (result == null) ) {
			Element root = savedSearch.getDocumentElement();
			Element alert = ICEXmlUtil.goToSection("ALERT", root);
			Element drs = savedSearch.createElement ("DELTA_RESULT_SET");
			Element lrt = ICEXmlUtil.goToSection("LAST_RUN_TIME", alert);
			// Inserting before LAST_RUN_TIME keeps the skeleton's child order. If LAST_RUN_TIME is
			// missing too, insertBefore with a null reference appends to the end of ALERT.
			alert.insertBefore(drs, lrt);
			Node node1 = savedSearch.createTextNode(rs);
			drs.appendChild(node1);
		}
	}

	public String getDeltaResultSet() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "ALERT/DELTA_RESULT_SET");
	}

	public void setTargets(String targets) {
		setNodeValue("SEARCH_STRATEGY/TARGETS", targets);
	}

	public String getTargets() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/TARGETS");
	}

	public void setTargetsList(String[] targets) {
		// Each target is stored as a TARGET element with the value in its ID attribute. This
		// differs from setTargets, which stores one text value in TARGETS.
		Element targetsListElement = ICEXmlUtil.goToSection("SEARCH_STRATEGY/TARGETS_LIST", savedSearch.getDocumentElement());

		// The existing list is cleared before the new targets are appended. Null entries are
		// skipped, and a null array throws.
		while(targetsListElement.getFirstChild() != null) {
			targetsListElement.removeChild(targetsListElement.getFirstChild());
		}
		// Example: {"a", null, "b"} leaves two TARGET elements, with ID a and then b.
		for(int i=0; i<targets.length; i++) {
			if(targets[i] != null) {
				Element targetElement = savedSearch.createElement("TARGET");
				targetElement.setAttribute("ID", targets[i]);
				targetsListElement.appendChild(targetElement);
			}
		}
	}

	public String[] getTargetsList() {
		Element targetsListElement = ICEXmlUtil.goToSection("SEARCH_STRATEGY/TARGETS_LIST", savedSearch.getDocumentElement());

		Vector targetsList = new Vector();
		// Only element children named TARGET count, so whitespace text nodes from parsed documents
		// and other elements are passed over.
		NodeList nl = targetsListElement.getChildNodes();

		int length = nl.getLength();
		for(int i=0; i<length; i++) {
			if(nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element targetElement = (Element)nl.item(i);

				if("TARGET".equals(targetElement.getNodeName())) {
					String target = targetElement.getAttribute("ID");
					if(target != null) {
						targetsList.add(target);
					}
				}
			}
		}

		// The array follows document order, which matches the order given to setTargetsList.
		return (String[])targetsList.toArray(new String[targetsList.size()]);
	}

	public void setIndividualStart(String is) {
		setNodeValue("SEARCH_STRATEGY/INDIVIDUAL_START", is);
	}

	public String getIndividualStart() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/INDIVIDUAL_START");
	}

	public void setAppend(boolean append) {
		// Stored as "true" or "false" text. getAppend returns that raw text rather than a boolean.
		setNodeValue("SEARCH_STRATEGY/APPEND", Boolean.toString(append));
	}

	public String getAppend() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/APPEND");
	}

	public void setTemporary(boolean temporary) {
		setNodeValue("SEARCH_STRATEGY/TEMPORARY", Boolean.toString(temporary));
	}

	public boolean isTemporary() {
		// Boolean.valueOf gives false for null or empty text, so an unset TEMPORARY reads as not
		// temporary.
		return Boolean.valueOf(ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/TEMPORARY")).booleanValue();
	}

	public void setDedupeKey(String dedupeKey) {
		// The dedupe key is the element's text, while dedupeMode and mixMode are attributes on the
		// same element with their own setters.
		setNodeValue("SEARCH_STRATEGY/DEDUPE_KEY", dedupeKey);
	}

	public String getDedupeKey() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/DEDUPE_KEY");
	}

	public void setDedupeMode(String dedupeMode) {
		if(dedupeMode == null) {
			return;
		}

		Element root = savedSearch.getDocumentElement();
		Element dedupeKey = ICEXmlUtil.goToSection("SEARCH_STRATEGY/DEDUPE_KEY", root);
		// This relies on DEDUPE_KEY existing, as the skeleton constructor provides; unlike
		// setActiveTopic, the result of the lookup is not checked.
		dedupeKey.setAttribute("dedupeMode", dedupeMode);
	}

	public String getDedupeMode() {
		Element root = savedSearch.getDocumentElement();
		Element dedupeKey = ICEXmlUtil.goToSection("SEARCH_STRATEGY/DEDUPE_KEY", root);
		return dedupeKey.getAttribute("dedupeMode");
	}

	public void setDedupeMixMode(String mixMode) {
		if(mixMode == null) {
			return;
		}

		Element root = savedSearch.getDocumentElement();
		Element dedupeKey = ICEXmlUtil.goToSection("SEARCH_STRATEGY/DEDUPE_KEY", root);
		dedupeKey.setAttribute("mixMode", mixMode);
	}

	public String getDedupeMixMode() {
		Element root = savedSearch.getDocumentElement();
		Element dedupeKey = ICEXmlUtil.goToSection("SEARCH_STRATEGY/DEDUPE_KEY", root);
		return dedupeKey.getAttribute("mixMode");
	}

	public void setJitterbugKey(String jitterbugKey) {
		setNodeValue("SEARCH_STRATEGY/JITTERBUG_KEY", jitterbugKey);
	}

	public String getJitterbugKey() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/JITTERBUG_KEY");
	}

	public void setDistillKey(String distillKey) {
		setNodeValue("SEARCH_STRATEGY/DISTILL_KEY", distillKey);
	}

	public void setActiveTopic(String activeTopic) {
		if(activeTopic == null) {
			return;
		}

		Element distillElement = ICEXmlUtil.goToSection("SEARCH_STRATEGY/DISTILL_KEY", savedSearch.getDocumentElement());

		// The guard makes the call do nothing when DISTILL_KEY is absent.
		if(distillElement != null) {
			distillElement.setAttribute("activeTopic", activeTopic);
		}
	}

	public String getDistillKey() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/DISTILL_KEY");
	}

	public String getActiveTopic() {
		Element distillTag = ICEXmlUtil.goToSection("SEARCH_STRATEGY/DISTILL_KEY", savedSearch.getDocumentElement());

		if(distillTag != null) {
			String activeTopic = distillTag.getAttribute("activeTopic");
			// A blank or whitespace-only topic is returned as null, so callers see a single value
			// for "no active topic".
			if(activeTopic != null && activeTopic.trim().length() > 0) {
				return activeTopic;
			}
		}
		return null;
	}

	public void setRankingKey(String rankingKey) {
		// The ranking key is the element's text, while rankingMode and rankingOrder are attributes
		// on the same RANKING_KEY element.
		setNodeValue("SEARCH_STRATEGY/RANKING_KEY", rankingKey);
	}

	public String getRankingKey() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "SEARCH_STRATEGY/RANKING_KEY");
	}

	public void setRankingMode(String rankingMode) {
		if(rankingMode == null) {
			return;
		}

		Element root = savedSearch.getDocumentElement();
		Element rankingKey = ICEXmlUtil.goToSection("SEARCH_STRATEGY/RANKING_KEY", root);
		rankingKey.setAttribute("rankingMode", rankingMode);
	}

	public String getRankingMode() {
		Element root = savedSearch.getDocumentElement();
		Element rankingKey = ICEXmlUtil.goToSection("SEARCH_STRATEGY/RANKING_KEY", root);
		return rankingKey.getAttribute("rankingMode");
	}

	public void setRankingOrder(String rankingOrder) {
		if(rankingOrder == null) {
			return;
		}

		Element root = savedSearch.getDocumentElement();
		Element rankingKey = ICEXmlUtil.goToSection("SEARCH_STRATEGY/RANKING_KEY", root);
		rankingKey.setAttribute("rankingOrder", rankingOrder);
	}

	public String getRankingOrder() {
		Element root = savedSearch.getDocumentElement();
		Element rankingKey = ICEXmlUtil.goToSection("SEARCH_STRATEGY/RANKING_KEY", root);
		return rankingKey.getAttribute("rankingOrder");
	}

	/**
	 * Serializes this saved search into a java.io.OutputStream
	 */
	public void serialize(OutputStream out) throws IOException {
		// The text is encoded as UTF-8 whatever the platform default. Closing the writer also
		// closes the caller's stream, so out cannot be used afterwards.
		BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		bWriter.write(this.toString());
		bWriter.flush();
		bWriter.close();
	}

	public String getIdentifier() {
		Element root = savedSearch.getDocumentElement();
		return root.getAttribute("identifier");
	}

	public void setIdentifier(String identifier) {
		if(identifier == null) {
			return;
		}

		Element root = savedSearch.getDocumentElement();
		root.setAttribute("identifier", identifier);
	}

	public long getAlertLastRunTime() {
		String lastRunTimeString = ICEXmlUtil.getSpecificTagValue(savedSearch, "ALERT/LAST_RUN_TIME");
		// -1 marks a last run time that is unset or not a whole number.
		long lastRunTime = -1;
		try {
			lastRunTime = Long.parseLong(lastRunTimeString);
		} catch (NumberFormatException e) { }
		return lastRunTime;
	}

	public String getAlertRecordFormat() {
		return ICEXmlUtil.getSpecificTagValue(savedSearch, "ALERT/RECORD_FORMAT");
	}

	public void setAlertLastRunTime(long lastRunTime) {
		setNodeValue("ALERT/LAST_RUN_TIME", lastRunTime);
	}

	public void setAlertRecordFormat(String recordFormat) {
		setNodeValue("ALERT/RECORD_FORMAT", recordFormat);
	}

	public ICEWorkroomItemMetaData getMetaData() {
		// The metadata gets the values as they are now; it is not passed this object, so later
		// changes here do not reach it.
		return new ICESavedSearchMetaData(getIdentifier(), getName(), isVisible(), isTemporary());
	}

	private String setNodeValue(String nodeName, String nodeValue) {
		// Every text setter goes through here, so a null value never reaches the document. The
		// early null return is told apart from a helper result only because setDeltaResultSet also
		// checks its argument.
		if(nodeValue == null) {
			return null;
		}

		// The helper's result is passed back, and only setDeltaResultSet uses it.
		return ICEXmlUtil.setSpecificTagValue(savedSearch, nodeName, nodeValue);
	}

	private void setNodeValue(String nodeName, int nodeValue) {
		// The int and long overloads never pass null, so numeric setters always write.
		setNodeValue(nodeName, Integer.toString(nodeValue));
	}

	private void setNodeValue(String nodeName, long nodeValue) {
		setNodeValue(nodeName, Long.toString(nodeValue));
	}

	public Document toXml() {
		// The live document is returned, not a copy, so edits to it change this search directly.
		return savedSearch;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isVisible() {
		Element root = savedSearch.getDocumentElement();
		String visibleString = root.getAttribute("visible");
		// visible starts as "false" in the skeleton, and any value other than "true", in any case,
		// reads as false.
		return Boolean.valueOf(visibleString).booleanValue();
	}

	public void setVisible(boolean visible) {
		Element root = savedSearch.getDocumentElement();
		//set the visible flag in this saved search
		String visibleString = String.valueOf(visible);
		root.setAttribute("visible", visibleString);
	}

	public ICEIndividualQueries getIndividualQueries() {
		ICEIndividualQueries individualQueries = null;
		Element individualQueriesNode = ICEXmlUtil.goToSection("SEARCH_STRATEGY/INDIVIDUAL_QUERIES", savedSearch.getDocumentElement());

		if(individualQueriesNode != null) {
			Document document = null;
			try {
				// The round trip through a string gives the returned object its own document,
				// detached from this one. Edits to it are stored back only through
				// setIndividualQueries. Any parse failure is swallowed and gives null, as a
				// missing node does.
				document = ICEXmlUtil.createXmlDocument(ICEXmlUtil.nodeToString(individualQueriesNode), false);
			} catch(Exception e) {}

			if(document != null) {
				individualQueries = new ICEIndividualQueries(document);
			}
		}

		return individualQueries;
	}

	public void setIndividualQueries(ICEIndividualQueries individualQueries) {
		if(individualQueries == null) {
			return;
		}

		Element ssNode = ICEXmlUtil.goToSection("SEARCH_STRATEGY", savedSearch.getDocumentElement());
		if(ssNode == null) {
			return;
		}

		Element oldIndividualQueriesNode = ICEXmlUtil.goToSection("INDIVIDUAL_QUERIES", ssNode);

		Document individualQueriesDocument = individualQueries.toXml();
		if(individualQueriesDocument == null) {
			return;
		}
		Element newIndividualQueriesNode = individualQueriesDocument.getDocumentElement();
		if(newIndividualQueriesNode == null) {
			return;
		}

		if(oldIndividualQueriesNode == null) {
			// importNode with deep set to true copies the subtree into this document. DOM does not
			// allow inserting a node owned by another Document directly.
			ssNode.appendChild(savedSearch.importNode(newIndividualQueriesNode, true));
		}
		else {
			// Replacing in place keeps the element's position among SEARCH_STRATEGY's children.
			ssNode.replaceChild(savedSearch.importNode(newIndividualQueriesNode, true), oldIndividualQueriesNode);
		}
	}

	public void setCustomParameter(String parameterName, String value) {
		if(parameterName == null || value == null) {
			return;
		}

		Element custom = ICEXmlUtil.goToSection("SEARCH_STRATEGY/CUSTOM", savedSearch.getDocumentElement());

		if(custom == null) {
			custom = savedSearch.createElement("CUSTOM");
			ICEXmlUtil.goToSection("SEARCH_STRATEGY", savedSearch.getDocumentElement()).appendChild(custom);
		}
        
		// The name goes inside double quotes in an XPath predicate, so the lookup finds a
		// PARAMETER whose name attribute equals it.
		Element oldParameter = ICEXmlUtil.goToSection("SEARCH_STRATEGY/CUSTOM/PARAMETER[@name=\""+ parameterName +"\"]", savedSearch.getDocumentElement());
		// A fresh element is built and swapped in rather than edited, so no old content of the
		// parameter survives.
		Element parameter = savedSearch.createElement("PARAMETER");
		parameter.setAttribute("name", parameterName);
		ICEXmlUtil.setNodeValue(parameter, value);

		if(oldParameter == null) {
			custom.appendChild(parameter);
		} else {
			// Only the element the lookup returned is replaced; any other PARAMETER with the same
			// name stays.
			custom.replaceChild(parameter, oldParameter);
		}
	}

	
	public void setCustomParameter(String parameterName, String[] values) {
		if(parameterName == null || values == null) {
			return;
		}
		
		Element custom = ICEXmlUtil.goToSection("SEARCH_STRATEGY/CUSTOM", savedSearch.getDocumentElement());

		if(custom == null) {
			custom = savedSearch.createElement("CUSTOM");
			ICEXmlUtil.goToSection("SEARCH_STRATEGY", savedSearch.getDocumentElement()).appendChild(custom);
		}

		//first delete the previous values
		Element oldParameter = ICEXmlUtil.goToSection("SEARCH_STRATEGY/CUSTOM/PARAMETER[@name=\"" + parameterName + "\"]", savedSearch.getDocumentElement());
		if(oldParameter != null) {
			Node nextElement;
			// Starts at the match and walks it and its following siblings, removing each PARAMETER
			// with this name. Siblings before the match are not visited.
			for(Node parameter = oldParameter; parameter != null; ) {
				// The next sibling is taken before removal, because a removed node no longer has
				// siblings and the walk would stop there.
				nextElement = parameter.getNextSibling();
				if(parameter.getNodeType() == Node.ELEMENT_NODE
						&& "PARAMETER".equals(parameter.getNodeName())
						&& parameterName.equals(((Element)parameter).getAttribute("name"))) {
					parameter.getParentNode().removeChild(parameter);
				}
				parameter = nextElement;
			}
		}

		//now we will add the new values as parameters
		Element parameter;
		// Values are appended to the end of CUSTOM in array order, and an empty array leaves the
		// name with no values. Example: name lang with {"x","y"} gives two PARAMETER elements
		// named lang, with text x and then y.
		for(int i=0; i<values.length; i++) {
			parameter = savedSearch.createElement("PARAMETER");
			parameter.setAttribute("name", parameterName);
			ICEXmlUtil.setNodeValue(parameter, values[i]);

			custom.appendChild(parameter);
		}
	}

	public String getCustomParameter(String parameterName) {
		if(parameterName != null) {
			Element oldParameter = ICEXmlUtil.goToSection("SEARCH_STRATEGY/CUSTOM/PARAMETER[@name=\"" + parameterName + "\"]", savedSearch.getDocumentElement());
			
			// Returns the value of the one element the lookup finds. For a name stored with
			// several values, use getCustomParameterValues.
			if(oldParameter == null) return null;

			return ICEXmlUtil.getNodeValue(oldParameter);
		}
		return null;
	}
	
	public String[] getCustomParameterValues(String parameterName){
		Vector<String> values = new Vector<String>();
		if(parameterName != null) {
			Element custom = ICEXmlUtil.goToSection("SEARCH_STRATEGY/CUSTOM", savedSearch.getDocumentElement());

			if(custom == null) {
				// Even this read adds an empty CUSTOM when it is missing, so calling it can change
				// the document.
				custom = savedSearch.createElement("CUSTOM");
				ICEXmlUtil.goToSection("SEARCH_STRATEGY", savedSearch.getDocumentElement()).appendChild(custom);
			}

			Element oldParameter = ICEXmlUtil.goToSection("SEARCH_STRATEGY/CUSTOM/PARAMETER[@name=\"" + parameterName + "\"]", 
											       savedSearch.getDocumentElement());
			
			
			// No match gives null rather than an empty array. A match whose values are all null
			// gives an empty array.
			if(oldParameter != null){
			  // Scans from the match to the end of CUSTOM and collects each same-named PARAMETER.
			  // Other elements in between are skipped.
			  for(Node parameter = oldParameter;parameter != null;parameter = parameter.getNextSibling()){
			      	if(parameter.getNodeType() == Node.ELEMENT_NODE
					&& "PARAMETER".equals(parameter.getNodeName())
					&& parameterName.equals(((Element)parameter).getAttribute("name"))){
				  String value = ICEXmlUtil.getNodeValue(parameter);
				  if(value != null) values.add(value);
				}
			  }
			}
			else return null;
			
			return values.toArray(new String[0]);
			
		}
		return null;
	}

	public void setAllCustomParameters(HashMap<String, Vector<String>> parameters){
	  Element custom = ICEXmlUtil.goToSection("SEARCH_STRATEGY/CUSTOM", savedSearch.getDocumentElement());
	  
	  Node searchStrategy = ICEXmlUtil.goToSection("SEARCH_STRATEGY", savedSearch.getDocumentElement());
	  // The whole CUSTOM section is dropped first, so names missing from the map are removed
	  // rather than kept.
	  if(custom != null)  searchStrategy.removeChild(custom);
	  
	  custom = savedSearch.createElement("CUSTOM");
	  searchStrategy.appendChild(custom);
	  
	  Iterator<String> iterator = parameters.keySet().iterator();
	  while(iterator.hasNext()){
	      String name = iterator.next();
	      // A null map or a null vector for any key throws NullPointerException. Names are written
	      // in HashMap iteration order, which is not defined.
	      setCustomParameter(name,parameters.get(name).toArray(new String[0]));
	  }
	  
	}
		
	public HashMap<String, Vector<String>> getAllCustomParameters(){
		  HashMap<String, Vector<String>> parameters = new HashMap<String, Vector<String>>();
		  Element custom = ICEXmlUtil.goToSection("SEARCH_STRATEGY/CUSTOM", savedSearch.getDocumentElement());

	      if(custom == null) {
				custom = savedSearch.createElement("CUSTOM");
				ICEXmlUtil.goToSection("SEARCH_STRATEGY", savedSearch.getDocumentElement()).appendChild(custom);
	      }
	      
	      if(custom!=null){
		      // getElementsByTagName finds PARAMETER at any depth below CUSTOM, in document order.
		      NodeList list = custom.getElementsByTagName("PARAMETER");
		      int n = list.getLength();
		      for(int i=0;i<n;i++){
		    	  Element parameter = (Element)list.item(i);
		    	  String name = parameter.getAttribute("name");
		    	  String value = ICEXmlUtil.getNodeValue(parameter);
		    	  // Blank names and null values are dropped, and values group by name in document
		    	  // order. Example: a=1, b=2, a=3 gives {a=[1, 3], b=[2]}.
		    	  if(name != null && name.trim().length() > 0 && value != null){
		    		  Vector<String> values = parameters.get(name);
		    		  if(values == null){
		    			  values = new Vector<String>();
		    			  parameters.put(name, values);
		    		  }
		    		  values.add(value);
		    	  }
		      }  
	      }
	      
		  return parameters;
	}
	
	
	
	/**
	 * This methods uses XPath to get a values from the saved search
	 * with the specified selector
	 *
	 * @param xpath the selector of the node to be read
	 * @returns the value of the field or null if nothing found
	 */
	public String getFieldBySelector(String xpath) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();

		String value = null;
		Element el = null;
		try {
			XPathExpression xPathExpression = xPath.compile(xpath);
			// The expression is evaluated against the whole document, so an absolute path starts
			// at the document node, as in /SAVED_SEARCH/SEARCH_STRATEGY/QUERY. The node it selects
			// must be an element or the cast throws ClassCastException.
			el = (Element)xPathExpression.evaluate(savedSearch, XPathConstants.NODE);
		} catch(XPathExpressionException e) {
			// A path that fails to compile or evaluate gives null, the same as no match.
			return null;
		}

		if(el==null) {
			value = null;
		} else {
			value = ICEXmlUtil.getNodeValue(el);
			if(value == null) {
				// A present element with no value gives "", so callers can tell an empty field
				// from a missing one, which gives null.
				value = "";
			}
		}
		return value;
	}
	
	
	public static void main(String[] args) {
		// Builds the skeleton, sets a few fields, then prints values read back and the full XML.
		ICEXmlSavedSearch ss = new ICEXmlSavedSearch();
		ss.setAlertInterval(5); ss.setName("name1"); ss.setAlertEnabled(true); ss.setDedupeMixMode("mode1");
		ss.setAppend(false);
		ss.setStart(3);
		System.out.println("append=" + ss.getAppend() + ".interval=" + ss.getAlertInterval() + ".start=" + ss.getStart());
		System.out.println("ss=" + ss.toString());
	}

}
