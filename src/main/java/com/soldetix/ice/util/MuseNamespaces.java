/*
 * Builds a process-wide singleton from a data-models XML document. Each DATA-MODEL element becomes
 * a DataModel holding its name, namespace, prefix mappings, query attributes and limiters. Each
 * ISR element maps a query type to a schema location. Two static tables map prefixes to namespaces
 * and back; they start with five built-in entries and are then extended from the PREFIX mappings
 * of the data model named "System". The first getInstance call must pass a non-null document;
 * until then the no-argument form returns null.
 */
package com.soldetix.ice.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MuseNamespaces {

	public static final String SYSTEM = "http://museglobal.com/DM/system";
	public static final String LOGON = "http://museglobal.com/DM/system/LOGON";
	public static final String SIGNIN = "http://museglobal.com/DM/system/SignIn";
	public static final String SIGNOFF = "http://museglobal.com/DM/system/SignOff";
	public static final String SEARCH = "http://museglobal.com/DM/system/SEARCH";
	private static MuseNamespaces instance = null;

	private static Hashtable<String, String> namespaceMap;
	private static Hashtable<String, String> ns2prefixes;
	static {
		namespaceMap = new Hashtable<String, String>(); // FIXME should always be an empty Hashtable
		if (namespaceMap == null) namespaceMap = new Hashtable<String, String>();
		namespaceMap.put("system", SYSTEM);
		namespaceMap.put("logon", LOGON);
		namespaceMap.put("signin", SIGNIN);
		namespaceMap.put("signoff", SIGNOFF);
		namespaceMap.put("search", SEARCH);
		ns2prefixes = new Hashtable<String, String>(); // FIXME should always be an empty Hashtable
		if (ns2prefixes == null) ns2prefixes = new Hashtable<String, String>();
		ns2prefixes.put(SYSTEM, "system");
		ns2prefixes.put(LOGON, "logon");
		ns2prefixes.put(SIGNIN, "signin");
		ns2prefixes.put(SIGNOFF, "signoff");
		ns2prefixes.put(SEARCH, "search");
	}

	private Hashtable<String, DataModel> dataModels = new Hashtable<String, DataModel>();
	private Hashtable<String, String> ISRSchemas = new Hashtable<String, String>();
	private Document dataModelsDocument;

	private MuseNamespaces() {
	}

	private MuseNamespaces(Document dataModelsDoc) {
		dataModelsDocument = dataModelsDoc;
	}

	/**
	 * The document is used only on the first successful call; later calls return the existing
	 * instance and ignore their argument. loadIndex must run before updateMappings, because
	 * updateMappings reads the "System" model that loadIndex stores.
	 */
	public static synchronized MuseNamespaces getInstance(Document dataModelsDoc) {
		if (instance == null) {
			if (dataModelsDoc == null) return null;
			instance = new MuseNamespaces(dataModelsDoc);
			instance.loadIndex();
			instance.loadISRSchemas();
			updateMappings();
		}
		return instance;
	}

	public static MuseNamespaces getInstance() {
		return getInstance(null);
	}

	/**
	 * Reads the shared static table, so after loading it also reflects the prefixes added from the
	 * System model.
	 */
	public static String getSystemPrefix(String namespace) {
		return ns2prefixes.get(namespace);
	}

	/**
	 * Returns the live static table rather than a copy, so any change a caller makes is seen by
	 * every user of this class.
	 */
	public static Hashtable<String,String> getNamespaceMappings() {
		return namespaceMap;
	}

	/**
	 * A prefix from the System model replaces any existing entry in both tables, including a
	 * built-in one. If two prefixes share a namespace, the reverse table keeps whichever the
	 * enumeration yields last.
	 */
	private static void updateMappings() {
		DataModel systemDataModel = instance.getDataModel("System");
		if (systemDataModel != null) {
			Hashtable<String,String> namespaceMappings = systemDataModel.getNamespaceMappings();
			Enumeration<String> keys = namespaceMappings.keys();
			while (keys.hasMoreElements()) {
				String prefix = keys.nextElement();
				String namespace = namespaceMappings.get(prefix);
				if (prefix != null && prefix.length() > 0) {
					namespaceMap.put(prefix, namespace);
					ns2prefixes.put(namespace, prefix);
				}
			}
		}
	}

	/**
	 * First tries the unqualified path. If that finds nothing, it retries with the prefix bound to
	 * LOGON, which at this point is the built-in "logon", giving "/logon:DATA-MODELS/DATA-MODEL".
	 * Exceptions from either attempt are swallowed, leaving dr null, and models are keyed by name,
	 * so a later duplicate name overwrites an earlier one.
	 */
	private void loadIndex() {
		if (dataModelsDocument != null) {
			Element dr[] = null;
			try {
				dr = ICEXmlUtil.getXPathNodes("/DATA-MODELS/DATA-MODEL",
						dataModelsDocument.getDocumentElement());
			} catch (Exception ex) {
				// TODO: log it ?
			}
			if (dr == null || dr.length == 0) {
				String logonPrefix = getSystemPrefix(LOGON);
				String xPath = "/" + logonPrefix + ":DATA-MODELS/DATA-MODEL";
				try {
					dr = ICEXmlUtil.getXPathNodesNS(xPath,
							dataModelsDocument.getDocumentElement(), getNamespaceMappings() );
				} catch (Exception ex) {
					// TODO: log it ?
				}
			}

			if (dr != null && dr.length > 0) {
				for (int i = 0; i < dr.length; i++) {
					DataModel dataModel = DataModel.createDataModel(dr[i]);
					if (dataModel != null) {
						dataModels.put(dataModel.getName(), dataModel);
					}
				}
			}
		}
	}

	/**
	 * "//" finds ISR elements anywhere in the document. A failing query abandons all schemas, and
	 * entries with a blank type or location are skipped.
	 */
	private void loadISRSchemas() {
		if (dataModelsDocument != null) {
			Element isr[] = null;
			try {
				isr = ICEXmlUtil.getXPathNodesNS("//ISR_TYPES/ISR",
						dataModelsDocument.getDocumentElement(), null);
			} catch (Exception ex) {
				// TODO: log it ?
				return;
			}
			if (isr == null) return;
			for (int i = 0; i < isr.length; i++) {
				String queryType = isr[i].getAttribute("queryType");
				String isrSchemaLocation = ICEXmlUtil.getNodeValue(isr[i]);
				if (queryType != null  &&  queryType.trim().length() > 0
						&&  isrSchemaLocation != null && isrSchemaLocation.trim().length() > 0) {
					// Query types are stored lowercased, and getISRSchema lowercases its argument
					// too, so "Search" and "SEARCH" both find the key "search".
					ISRSchemas.put(queryType.toLowerCase(), isrSchemaLocation.trim());
				}
			}
		}
	}

	public Element getDataModelsElement() {
		if (dataModelsDocument == null) return null;
		// Returns a deep clone, so callers can edit the result without changing the stored
		// document.
		return (Element)dataModelsDocument.getDocumentElement().cloneNode(true);
	}

	public String[] getDataModelNames() {
		Set<String> keySet = dataModels.keySet();
		// Hashtable keys come back in no defined order.
		return keySet.toArray(new String[0]);
	}

	public DataModel getDataModel(String dataModelName) {
		return dataModels.get(dataModelName);
	}

	public String getISRSchema(String queryType) {
		if (queryType == null) return null;
		return ISRSchemas.get(queryType.toLowerCase());
	}

	/**
	 * Instances come only from createDataModel, since both constructors are private.
	 */
	public static class DataModel {
		private String name;
		private String namespace;
		private String description;
		private Hashtable<String, String> prefix2NS; // Namespace for a given prefix
		private Hashtable<String, String> ns2Prefix; // Prefix for a given namespace
		private Vector<String> queryAttributes = new Vector<String>();
		private Vector<String> queryLimiters = new Vector<String>();
		private String defaultQueryAttribute;

		private DataModel() {
		}

		private DataModel(String name) {
			this.name = name;
		}

		public static DataModel createDataModel(Element dataModelElement) {
			if (dataModelElement == null) return null;
			String name = ICEXmlUtil.getValueByXPath(dataModelElement, "NAME");
			DataModel dataModel = new DataModel(name);

			dataModel.description = ICEXmlUtil.getValueByXPath(dataModelElement, "DESCRIPTION");

			dataModel.namespace = ICEXmlUtil.getValueByXPath(dataModelElement, "NAMESPACE");

			// Searches all descendants, not only direct children, so nested PREFIX elements also
			// contribute mappings.
			NodeList prefixNodeList = dataModelElement.getElementsByTagName("PREFIX");

			// When no PREFIX element exists, both maps stay null; the accessors below check for
			// this.
			if (prefixNodeList.getLength() > 0) { // populate namespace mappings only if available
				dataModel.prefix2NS = new Hashtable<String, String>();
				dataModel.ns2Prefix = new Hashtable<String, String>();
			}

			for (int i = 0; i < prefixNodeList.getLength(); i++) {
				Element mapping = (Element) prefixNodeList.item(i);
				String prefix = mapping.getAttribute("name");
				String namespaceValue = ICEXmlUtil.getNodeValue(mapping);
				// The two maps are filled independently: a PREFIX with an empty name still adds
				// its namespace to ns2Prefix with an empty prefix, but is left out of prefix2NS.
				if (prefix != null && prefix.length() > 0) {
					dataModel.prefix2NS.put(prefix, namespaceValue);
				}
				if (namespaceValue != null && namespaceValue.length() > 0) {
					dataModel.ns2Prefix.put(namespaceValue, prefix);
				}
			}

			// QUERY-GRAMMAR
			Element grammarElement = (Element)ICEXmlUtil.getNodeByXPath(dataModelElement, "QUERY-GRAMMAR");
			// Each early return leaves the remaining collections empty; for example, a missing
			// ATTRIBUTES element means LIMITERS is never read, even if present.
			if (grammarElement == null) return dataModel;

			// ...ATTRIBUTES
			Element attributes = ICEXmlUtil.getChild(grammarElement, "ATTRIBUTES");
			if (attributes == null) return dataModel;
			dataModel.defaultQueryAttribute = attributes.getAttribute("default");
			NodeList attChildren = attributes.getChildNodes();
			for (int i = 0; i < attChildren.getLength(); i++) {
				Node attribute = attChildren.item(i);
				// Only direct element children named ATTRIBUTE are taken, so whitespace text nodes
				// are skipped.
				if (attribute.getNodeType() == Node.ELEMENT_NODE && "ATTRIBUTE".equals(attribute.getNodeName())) {
					dataModel.queryAttributes.add(ICEXmlUtil.getNodeValue(attribute));
				}
			}

			// ...LIMITERS
			Element limiters = ICEXmlUtil.getChild(grammarElement, "LIMITERS");
			if (limiters == null) return dataModel;
			NodeList limChildren = limiters.getChildNodes();
			for (int i = 0; i < limChildren.getLength(); i++) {
				Node limiter = limChildren.item(i);
				if (limiter.getNodeType() == Node.ELEMENT_NODE && "LIMITER".equals(limiter.getNodeName())) {
					dataModel.queryLimiters.add(ICEXmlUtil.getNodeValue(limiter));
				}
			}

			return dataModel;
		}

		public String getName() {
			return name;
		}

		public String getNamespace() {
			return namespace;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Returns a copy, so updateMappings and other callers cannot alter this model's own table.
		 */
		public Hashtable<String, String> getNamespaceMappings() {
			// no PREFIX elements means no mappings
			if (prefix2NS == null) return new Hashtable<String, String>();
			return (Hashtable<String, String>)prefix2NS.clone();
		}

		public String getNamespace(String prefix) {
			if (prefix2NS == null) return null;
			return prefix2NS.get(prefix);
		}

		public String getPrefix(String namespace) {
			if (ns2Prefix == null) return null;
			return ns2Prefix.get(namespace);
		}

		/**
		 * Returns the live vector, so changes made by the caller alter this model.
		 */
		public Vector<String> getQueryAttributes() {
			return queryAttributes;
		}

		public String getDefautQueryAttribute() {
			return defaultQueryAttribute;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();
			// Shows only the prefix map; a model with no PREFIX elements prints "null".
			builder.append(prefix2NS);
			return builder.toString();
		}
		
	}

	public static void main(String[] args) {
	}
}
