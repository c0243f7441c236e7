/*
 * Reads an XML configuration file into the ServerIPsCustomStatistics object given at construction,
 * and writes that object back to the same file. load parses each STATISTICS_MAPPING element under
 * the root into a ServerIPsCustomStatisticsMapping and appends it to the shared statistics
 * object's mapping list, then asks that object to check validity. The first comment node under the
 * root is kept as shared state and put back first when toXml rebuilds the document. saveToDisk
 * copies the file to a backup in the temporary directory, writes the rebuilt XML in place, and
 * copies the backup back if that write fails.
 */
package com.soldetix.muse.proxy.statistics.server;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.BytesType;
import com.soldetix.muse.proxy.util.ConnectionType;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only the file, the kept comment node and a reference to the statistics object it fills;
 * all parsed data lives in that shared object, so the caller sees load's results through it.
 */
public class ServerIPsCustomStatisticsConfiguration
{
	/**
	 * Configuration file 
	 */
	private File configurationFile = null;

	/**
	 *	The comment node read from the configuration file
	 */
	private Node configurationCommentsNode = null;

	/**
	 * Server IPs custom statistics
	 */
	private ServerIPsCustomStatistics serverIPsCustomStatistics = null;
	

	/**
	 * The file is only wrapped here and not opened. Whether it exists is first checked in load,
	 * and a relative path resolves against the process working directory, as java.io.File does.
	 */
	public ServerIPsCustomStatisticsConfiguration(ServerIPsCustomStatistics serverIPsCustomStatistics, String configurationFilePath) throws Exception {

		this.serverIPsCustomStatistics = serverIPsCustomStatistics;

		// create the configuration File object
		configurationFile = new File(configurationFilePath);
	}

	/**
	 * Returns the serverIPsCustomStatistics object associated with this configuration object.
	 */
	public ServerIPsCustomStatistics getServerIPsCustomStatistics() {

		return serverIPsCustomStatistics;
	}

	/*
	 * Loads the configuration file and checks the validity of the loaded statistics.
	 */
	public void load() throws Exception {

		// Parsing runs before validation, so checkValidity sees the mappings just read together
		// with any the list already held, because loading appends and never clears.
		loadConfigurationFile();

		try {

			serverIPsCustomStatistics.checkValidity();
		} catch (Exception e) {
			// The validator's exception is replaced by one that names the file from the
			// SERVER_IPS_CUSTOM_STATISTICS_CONFIGURATION_FILE option rather than
			// configurationFile's path. Only its message is kept, not its stack trace.
			throw(new Exception("Please check the \"" + MuseProxy.getOptions().getString("SERVER_IPS_CUSTOM_STATISTICS_CONFIGURATION_FILE") + "\" file! \n" + e.getMessage()));
		}

	}

	/*
	 * Loads the configuration file
	 */
	private void loadConfigurationFile() throws IOException {

		// verify if the file exists on the disk
		if (!configurationFile.exists()) {
			// A missing file is reported as an IOException before any parsing is tried, so load
			// fails without changing the statistics object.
			throw(new IOException("Cannot load \"" + configurationFile.getCanonicalPath() + "\" file. The file does not exist on disk."));
		}

		// create the document
		Document configurationDocument = null;
		try {

			configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
		} catch (Exception e) {

			// The full stack trace goes to the log at ERROR level, while the thrown IOException
			// carries only the parser's message after the canonical path.
			MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
			throw(new IOException("Cannot load \"" + configurationFile.getCanonicalPath() + "\" file. Invalid XML file: " + e.getMessage()));
		}

		// Set once the first comment is taken. Later comments fail the first test and, not being
		// elements, are dropped.
		boolean commentsNodeRead = false;

		// find the root node (the document element)
		Element documentRootElement = configurationDocument.getDocumentElement();
		// iterate over the children of the root node; the first comment node is kept
		for (Node currentNode = documentRootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			// Only the first comment under the root is kept and written back, at the top, on save.
			if (!commentsNodeRead && currentNode.getNodeType() == Node.COMMENT_NODE) {
				commentsNodeRead = true;
				configurationCommentsNode = currentNode;
			} else
				if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
					String currentNodeName = currentNode.getNodeName();
					// The root element's own name is not checked here, so any root is accepted on
					// load. Element children with other names, text and whitespace nodes are
					// skipped.
					if (currentNodeName != null && "STATISTICS_MAPPING".equals(currentNodeName)) {
						ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping = parseStatisticsMapping(currentNode);
						// With the shown parseStatisticsMapping this test always passes, so even
						// an empty STATISTICS_MAPPING adds a mapping whose lists are all empty.
						if (serverIPsCustomStatisticsMapping != null) {
							serverIPsCustomStatistics.getServerIPsCustomStatisticsMappingsList().add(serverIPsCustomStatisticsMapping);
						}
					}
				}
		}
	}

	/**
	 * Builds one mapping from a STATISTICS_MAPPING node by sending each known child element to its
	 * parser. A repeated section adds to the same lists, so two SERVER_IPS_PATTERNS blocks yield
	 * one combined patterns list in document order. Unknown children are ignored.
	 */
	public ServerIPsCustomStatisticsMapping parseStatisticsMapping(Node node) {

		ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping = new ServerIPsCustomStatisticsMapping();

		for (Node currentNode = node.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

				String currentNodeName = currentNode.getNodeName();

				// The name tests are separate ifs and not else-ifs, but the names differ, so each
				// child element matches at most one branch.
				if (currentNodeName != null && "SERVER_IPS_PATTERNS".equals(currentNodeName)) {
					parseServerIPsPatterns(currentNode, serverIPsCustomStatisticsMapping);
				}
				if (currentNodeName != null && "TRAFFIC".equals(currentNodeName)) {
					parseServerIPsTrafficMappingWithRemoteIPs(currentNode, serverIPsCustomStatisticsMapping);
				}
				if (currentNodeName != null && "DISABLED_ATTRIBUTES".equals(currentNodeName)) {
					parseStatisticsAttributes(currentNode, serverIPsCustomStatisticsMapping, true);
				}
				if (currentNodeName != null && "ENABLED_ATTRIBUTES".equals(currentNodeName)) {
					parseStatisticsAttributes(currentNode, serverIPsCustomStatisticsMapping, false);
				}
			}
		}
		return serverIPsCustomStatisticsMapping;
	}

	/** 
	 * 
	 * Iterates through the list of SERVER_IPS_PATTERN tags, and adds their values to the mapping's server IPs patterns list.
	 */
	private void parseServerIPsPatterns(Node node, ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping) {

		for (Node currentNode = node.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

				String currentNodeName = currentNode.getNodeName();
				if (currentNodeName != null && "SERVER_IPS_PATTERN".equals(currentNodeName)) {
					String currentNodeValue = ICEXmlUtil.getNodeValue(currentNode);
					// Null or empty values are dropped, so an empty SERVER_IPS_PATTERN element
					// never reaches the list.
					if (currentNodeValue != null && currentNodeValue.length() > 0) {
						serverIPsCustomStatisticsMapping.getServerIPsPatternsList().add(currentNodeValue);
					}
				}
			}
		}
	}

	/** 
	 * 
	 * Iterates through the list of MAPPING tags, and adds a ServerIPsTrafficMappingWithRemoteIPs for each of them to the mapping's traffic mappings list
	 */
	private void parseServerIPsTrafficMappingWithRemoteIPs(Node node, ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping) {

		for (Node currentNode = node.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

				String currentNodeName = currentNode.getNodeName();

				if (currentNodeName != null && "MAPPING".equals(currentNodeName)) {
					ServerIPsTrafficMappingWithRemoteIPs serverIPsTrafficMappingWithRemoteIPs = new ServerIPsTrafficMappingWithRemoteIPs();
					// The traffic mapping is added to the list before it is filled. Because the
					// list holds the same object, the filling done next shows in the list, and a
					// MAPPING with no known children still yields an entry.
					serverIPsCustomStatisticsMapping.getTraficMappingsList().add(serverIPsTrafficMappingWithRemoteIPs);
					parseTrafficMapping(currentNode, serverIPsTrafficMappingWithRemoteIPs);
				}
			}
		}

	}

	/** 
	 * 
	 * Fills a ServerIPsTrafficMappingWithRemoteIPs with the information contained in the corresponding XML node
	 */
	private void parseTrafficMapping(Node node, ServerIPsTrafficMappingWithRemoteIPs serverIPsTrafficMappingWithRemoteIPs) {

		for (Node currentNode = node.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

				String currentNodeName = currentNode.getNodeName();

				if (currentNodeName != null && "REMOTE_IPS_PATTERNS".equals(currentNodeName)) {
					parseRemoteIPsPatterns(currentNode, serverIPsTrafficMappingWithRemoteIPs);
				}
				// When several CONNECTION_TYPE elements appear, each non-empty one calls the
				// setter again, so the last one in document order wins.
				if (currentNodeName != null && "CONNECTION_TYPE".equals(currentNodeName)) {
					String currentNodeValue = ICEXmlUtil.getNodeValue(currentNode);

					if (currentNodeValue != null && currentNodeValue.length() > 0) {
						serverIPsTrafficMappingWithRemoteIPs.setConnectionType(currentNodeValue);
					}
				}
				// Traffic-level attribute names go through the mapping's add methods as strings,
				// but toXml later reads these lists back as BytesType values and writes their
				// identifiers.
				if (currentNodeName != null && "DISABLED_ATTRIBUTES".equals(currentNodeName)) {
					parseTrafficAttributes(currentNode, serverIPsTrafficMappingWithRemoteIPs, true);
				}
				if (currentNodeName != null && "ENABLED_ATTRIBUTES".equals(currentNodeName)) {
					parseTrafficAttributes(currentNode, serverIPsTrafficMappingWithRemoteIPs, false);
				}
			}
		}

	}

	/** 
	 * Iterates through a list of REMOTE_IPS_PATTERN tags, and adds their values to the traffic mapping's remote IPs patterns list.
	 */
	private void parseRemoteIPsPatterns(Node node, ServerIPsTrafficMappingWithRemoteIPs serverIPsTrafficMappingWithRemoteIPs) {

		for (Node currentNode = node.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

				String currentNodeName = currentNode.getNodeName();
				if (currentNodeName != null && "REMOTE_IPS_PATTERN".equals(currentNodeName)) {
					String currentNodeValue = ICEXmlUtil.getNodeValue(currentNode);
					if (currentNodeValue != null && currentNodeValue.length() > 0) {
						serverIPsTrafficMappingWithRemoteIPs.getRemoteIPsPatternsList().add(currentNodeValue);
					}
				}
			}
		}

	}
	
	/*
	 * 
	 * Parse Traffic Attributes from the configuration file.
	 * 
	 * */
	private void parseTrafficAttributes(Node node, ServerIPsTrafficMappingWithRemoteIPs serverIPsTrafficMappingWithRemoteIPs, boolean isDisabledAttribute) {

		// The flag picks the target list, so one loop serves both the DISABLED_ATTRIBUTES and the
		// ENABLED_ATTRIBUTES sections. Empty ATTRIBUTE values are skipped.
		for (Node currentNode = node.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

				String currentNodeName = currentNode.getNodeName();
				if (currentNodeName != null && "ATTRIBUTE".equals(currentNodeName)) {

					String currentNodeValue = ICEXmlUtil.getNodeValue(currentNode);
					if (currentNodeValue != null && currentNodeValue.length() > 0) {
						if (isDisabledAttribute) {
							serverIPsTrafficMappingWithRemoteIPs.addDisabledAttribute(currentNodeValue);
						} else
							serverIPsTrafficMappingWithRemoteIPs.addEnabledAttribute(currentNodeValue);
					}
				}
			}
		}

	}
	
	/*
	 * 
	 * Parse Statistics Attributes from the configuration file.
	 * 
	 * */
	private void parseStatisticsAttributes(Node node, ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping, boolean isDisabledAttribute) {

		for (Node currentNode = node.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

				String currentNodeName = currentNode.getNodeName();
				if (currentNodeName != null && "ATTRIBUTE".equals(currentNodeName)) {

					String currentNodeValue = ICEXmlUtil.getNodeValue(currentNode);
					// Unlike traffic attributes, statistics-level attributes are stored as the raw
					// strings read and are written back unchanged by the string list writers.
					if (currentNodeValue != null && currentNodeValue.length() > 0) {
						if (isDisabledAttribute) {
							serverIPsCustomStatisticsMapping.getDisabledAttributesList().add(currentNodeValue);
						} else
							serverIPsCustomStatisticsMapping.getEnabledAttributesList().add(currentNodeValue);
					}
				}
			}
		}

	}
	
	/*
	 * Transforms the content of the ServerIPsCustomStatistics class to a XML document.
	 */
	public Document toXml() {

		// The new document starts empty. The single-argument toXml shown here never returns null,
		// so the root is always appended.
		Document document = ICEXmlUtil.createXmlDocument();
		// get the ICE-CONFIG root node
		Node configurationNode = toXml(document);
		// append the node to the document
		if (configurationNode != null) {
			document.appendChild(configurationNode);
		}
		// return the XML document
		return document;
	}

	/*
	 * Transforms the content of the ServerIPsCustomStatistics class to a XML node.
	 */
	public Node toXml(Document document) {

		// The root is always named ICE-CONFIG on save, whatever the root name was in the file that
		// was loaded.
		Element root = document.createElement("ICE-CONFIG");

		// add the comment node (if it exists)
		if (configurationCommentsNode != null) {
			// importNode is needed because the kept comment belongs to the document that was
			// parsed. A shallow import is enough, since a DOM comment has no children and its text
			// is copied with it.
			Node importedConfigurationNode = document.importNode(configurationCommentsNode, false);
			root.appendChild(importedConfigurationNode);
		}

		// get the statistics mapping list DOM nodes
		List<Node> serverIPsCustomStatisticsMappingsListNodes = serverIPsCustomStatisticsMappingsListToXml(document, serverIPsCustomStatistics.getServerIPsCustomStatisticsMappingsList());
		
		//if there is no mappings list
		if (serverIPsCustomStatisticsMappingsListNodes == null) {
			// With a null mapping list, the root holds at most the kept comment.
			return root;
		}

		for (int i = 0; i < serverIPsCustomStatisticsMappingsListNodes.size(); i++) {
			root.appendChild(serverIPsCustomStatisticsMappingsListNodes.get(i));
		}
		return root;
	}

	public List<Node> serverIPsCustomStatisticsMappingsListToXml(Document document,	List<ServerIPsCustomStatisticsMapping> serverIPsCustomStatisticsMappingsList) {

		// Null mapping entries are skipped, so the returned list can be shorter than the input.
		// For example, [m1, null, m2] gives two nodes, in that order.
		if (serverIPsCustomStatisticsMappingsList == null) {
			return null;
		}

		List<Node> serverIPsCustomStatisticsMappingsListNodes = new ArrayList<Node>();
		for (int i = 0; i < serverIPsCustomStatisticsMappingsList.size(); i++) {
			Node statisticsMappingElement = serverIPsCustomStatisticsMappingToXml(document, serverIPsCustomStatisticsMappingsList.get(i));
			if (statisticsMappingElement != null) {
				serverIPsCustomStatisticsMappingsListNodes.add(statisticsMappingElement);
			}
		}

		return serverIPsCustomStatisticsMappingsListNodes;
	}

	public Node serverIPsCustomStatisticsMappingToXml(Document document, ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping) {

		if (serverIPsCustomStatisticsMapping == null) {
			return null;
		}

		// Sections are always written in the order SERVER_IPS_PATTERNS, TRAFFIC,
		// DISABLED_ATTRIBUTES, ENABLED_ATTRIBUTES, whatever order the file used. Empty sections
		// are left out, so a mapping with only empty lists becomes an empty STATISTICS_MAPPING
		// element that loads back the same way.
		Element statisticsMappingElement = document.createElement("STATISTICS_MAPPING");
		
		Node serverIPsPatternsNode = serverIPsPatternsListToXml(document, serverIPsCustomStatisticsMapping.getServerIPsPatternsList());
		if (serverIPsPatternsNode != null) {
			statisticsMappingElement.appendChild(serverIPsPatternsNode);
		}

		Node trafficNode = serverIPsTrafficMappingWithRemoteIPsListToXml(document, serverIPsCustomStatisticsMapping.getTraficMappingsList());
		if (trafficNode != null) {
			statisticsMappingElement.appendChild(trafficNode);
		}
		
		Node disabledAttributesNode = disabledStringAttributesListToXml(document, serverIPsCustomStatisticsMapping.getDisabledAttributesList());
		if (disabledAttributesNode != null) {
			statisticsMappingElement.appendChild(disabledAttributesNode);
		}
		Node enabledAttributesNode = enabledStringAttributesListToXml(document, serverIPsCustomStatisticsMapping.getEnabledAttributesList());
		if (enabledAttributesNode != null) {
			statisticsMappingElement.appendChild(enabledAttributesNode);
		}

		return statisticsMappingElement;
	}

	private Node serverIPsPatternsListToXml(Document document, List<String> serverIPsPatternsList) {

		// Only a null or empty list suppresses the element. A list that holds only unusable
		// entries still gives an empty wrapper: for ["", null], both entries fail the test in the
		// loop and the result is an empty SERVER_IPS_PATTERNS element.
		if (serverIPsPatternsList == null || serverIPsPatternsList.size() == 0) {
			return null;
		}

		Element serverIPsPatternsElement = document.createElement("SERVER_IPS_PATTERNS");
		for (int i = 0; i < serverIPsPatternsList.size(); i++) {
			if(serverIPsPatternsList.get(i) != null && serverIPsPatternsList.get(i).length() != 0) {
				Element serverIPsPatternElement = document.createElement("SERVER_IPS_PATTERN");
				serverIPsPatternsElement.appendChild(serverIPsPatternElement);
				serverIPsPatternElement.appendChild(document.createTextNode(serverIPsPatternsList.get(i)));
			}
		}
		return serverIPsPatternsElement;
	}
	
	private Node serverIPsTrafficMappingWithRemoteIPsListToXml(Document document, List<ServerIPsTrafficMappingWithRemoteIPs> serverIPsTrafficMappingWithRemoteIPsList) {

		// Null traffic mappings are skipped, so a list of only nulls still gives an empty TRAFFIC
		// element.
		if (serverIPsTrafficMappingWithRemoteIPsList == null || serverIPsTrafficMappingWithRemoteIPsList.size() == 0) {
			return null;
		}

		Element serverIPsTrafficMappingWithRemoteIPsElement = document.createElement("TRAFFIC");

		for(int i=0; i<serverIPsTrafficMappingWithRemoteIPsList.size(); i++) {
			Node trafficMappingNode = serverIPsTrafficMappingWithRemoteIPsToXml(document, serverIPsTrafficMappingWithRemoteIPsList.get(i));
			if (trafficMappingNode != null) {
				serverIPsTrafficMappingWithRemoteIPsElement.appendChild(trafficMappingNode);
			}
		}
		return serverIPsTrafficMappingWithRemoteIPsElement;
	}

	private Node serverIPsTrafficMappingWithRemoteIPsToXml(Document document, ServerIPsTrafficMappingWithRemoteIPs serverIPsTrafficMappingWithRemoteIPs) {

		Element mappingElement;
		if (serverIPsTrafficMappingWithRemoteIPs == null) {
			return null;
		}

		// The children follow a fixed order: REMOTE_IPS_PATTERNS, CONNECTION_TYPE,
		// DISABLED_ATTRIBUTES, ENABLED_ATTRIBUTES. Each one is left out when its helper returns
		// null.
		mappingElement = document.createElement("MAPPING");

		Node remoteIPsPatternsNode = remoteIPsPatternsListToXml(document, serverIPsTrafficMappingWithRemoteIPs.getRemoteIPsPatternsList());
		if (remoteIPsPatternsNode != null) {
			mappingElement.appendChild(remoteIPsPatternsNode);
		}

		Node trafficTypeToXml = connectionTypeToXml(document, serverIPsTrafficMappingWithRemoteIPs.getConnectionType());
		if (trafficTypeToXml != null) {
			mappingElement.appendChild(trafficTypeToXml);
		}

		Node disabledBytesAttributeElement = disabledByteAttributesListToXml(document, serverIPsTrafficMappingWithRemoteIPs.getDisabledAttributesList());

		if (disabledBytesAttributeElement != null) {
			mappingElement.appendChild(disabledBytesAttributeElement);
		}

		Node enabledBytesAttributeElement = enabledByteAttributesListToXml(document, serverIPsTrafficMappingWithRemoteIPs.getEnabledAttributesList());

		if (enabledBytesAttributeElement != null) {
			mappingElement.appendChild(enabledBytesAttributeElement);
		}
		return mappingElement;
	}

	private Node remoteIPsPatternsListToXml(Document document, List<String> remoteIPsPatternsList) {

		if (remoteIPsPatternsList == null || remoteIPsPatternsList.size() == 0) {
			return null;
		}

		Element remoteIPsPatternsElement = document.createElement("REMOTE_IPS_PATTERNS");

		// Unlike the server pattern writer, this loop creates an element for every entry, null or
		// empty included. For example, ["x", null] writes two REMOTE_IPS_PATTERN elements, the
		// second one empty, and on reload parseRemoteIPsPatterns drops the empty one, leaving
		// ["x"].
		for (int i = 0; i < remoteIPsPatternsList.size(); i++) {
			Element remoteIPsPatternElement = document.createElement("REMOTE_IPS_PATTERN");
			remoteIPsPatternsElement.appendChild(remoteIPsPatternElement);
			if (remoteIPsPatternsList.get(i) != null){
				remoteIPsPatternElement.appendChild(document.createTextNode(remoteIPsPatternsList.get(i)));
			}
		}

		return remoteIPsPatternsElement;
	}

	private Node connectionTypeToXml(Document document, ConnectionType connectionType) {

		// No element is written when the type or its identifier is null, and on reload the setter
		// is then never called for this mapping.
		if (connectionType == null)
			return null;

		String trafficTypeIdentifier = connectionType.getIdentifier();
		if (trafficTypeIdentifier == null)
			return null;

		Element trafficTypeElement = document.createElement("CONNECTION_TYPE");
		trafficTypeElement.appendChild(document.createTextNode(trafficTypeIdentifier));
		return trafficTypeElement;
	}

	private Node disabledByteAttributesListToXml(Document document, List<BytesType> disabledAttributes) {

		// Null entries are skipped. Each remaining entry is written as its identifier, the string
		// form the parser passes back to addDisabledAttribute.
		if (disabledAttributes == null || disabledAttributes.size() == 0) {
			return null;
		}

		Element disabledAttributesElement = document.createElement("DISABLED_ATTRIBUTES");

		for (int i = 0; i < disabledAttributes.size(); i++) {
			if (disabledAttributes.get(i) != null) {
				Element attributeElement = document.createElement("ATTRIBUTE");
				disabledAttributesElement.appendChild(attributeElement);
				attributeElement.appendChild(document.createTextNode(disabledAttributes.get(i).getIdentifier()));
			}
		}

		return disabledAttributesElement;
	}

	/**
	 * Works like the disabled writer, with the ENABLED_ATTRIBUTES wrapper. The values read back go
	 * to addEnabledAttribute.
	 */
	private Node enabledByteAttributesListToXml(Document document, List<BytesType> enabledAttributes) {

		if (enabledAttributes == null || enabledAttributes.size() == 0) {
			return null;
		}

		Element enabledAttributesElement = document.createElement("ENABLED_ATTRIBUTES");
		for (int i = 0; i < enabledAttributes.size(); i++) {
			if (enabledAttributes.get(i) != null) {
				Element attributeElement = document.createElement("ATTRIBUTE");
				enabledAttributesElement.appendChild(attributeElement);
				attributeElement.appendChild(document.createTextNode(enabledAttributes.get(i).getIdentifier()));
			}
		}
		return enabledAttributesElement;
	}
	
	/**
	 * The string variants are used for statistics-level attributes and write each non-null string
	 * as it is.
	 */
	private Node disabledStringAttributesListToXml(Document document, List<String> disabledAttributes) {

		if (disabledAttributes == null || disabledAttributes.size() == 0) {
			return null;
		}

		Element disabledAttributesElement = document.createElement("DISABLED_ATTRIBUTES");

		for (int i = 0; i < disabledAttributes.size(); i++) {
			if (disabledAttributes.get(i) != null) {
				Element attributeElement = document.createElement("ATTRIBUTE");
				disabledAttributesElement.appendChild(attributeElement);
				attributeElement.appendChild(document.createTextNode(disabledAttributes.get(i)));
			}
		}

		return disabledAttributesElement;
	}

	private Node enabledStringAttributesListToXml(Document document, List<String> enabledAttributes) {

		if (enabledAttributes == null || enabledAttributes.size() == 0) {
			return null;
		}

		Element enabledAttributesElement = document.createElement("ENABLED_ATTRIBUTES");
		for (int i = 0; i < enabledAttributes.size(); i++) {
			if (enabledAttributes.get(i) != null) {
				Element attributeElement = document.createElement("ATTRIBUTE");
				enabledAttributesElement.appendChild(attributeElement);
				attributeElement.appendChild(document.createTextNode(enabledAttributes.get(i)));
			}
		}
		return enabledAttributesElement;
	}

	/*
	 * Saves the Custom Statistics List to disk
	 */
	public boolean saveToDisk() throws Exception {

		// File.length() is zero both for a file that does not exist and for an empty one, so in
		// either case nothing is written and false is returned.
		if (configurationFile == null || configurationFile.length() == 0) {
			return false;
		}

		// backup the file for future restoring
		File backupFile = new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY"), configurationFile.getName());
		Reader reader = null;
		Writer writer = null;
		try {
			// The backup is a character copy in 8192-char chunks, using the platform default
			// charset of FileReader and FileWriter. A failure here is only logged, and the save
			// goes on.
			reader = new BufferedReader(new FileReader(configurationFile));
			writer = new BufferedWriter(new FileWriter(backupFile));
			char chs[] = new char[8192];
			int charsRead;
			while ((charsRead = reader.read(chs)) != -1)
			{
				writer.write(chs, 0, charsRead);
			}
			writer.flush();
		}
		catch (Exception e) {
			MuseProxy
					.log(ICELog.ERROR, this, "Cannot create the backup file \"" + backupFile.getCanonicalPath() + "\": " + e.getMessage());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ioe) {
				MuseProxy.log(ICELog.DEBUG, this, MuseProxyServerUtils.getStackTrace(ioe));
			}
		}

		// transform the ServerIPsCustomStatistics to DOM
		Document document = toXml();
		// The XML string is built before the configuration file is opened for writing. An
		// exception from building it therefore leaves the file untouched, but the backup stays in
		// the temporary directory.
		String documentString = ICEXmlUtil.documentToString(document, true);

		// save the document to disk
		Writer out = null;
		boolean saved = false;
		Exception saveException = null;
		try {

			// Opening a FileWriter truncates the file at once, so a failed write can leave it
			// empty or partial. That is why the backup is copied back below.
			out = new BufferedWriter(new FileWriter(configurationFile));
			out.write(documentString);
			out.flush();
			saved = true;
		}
		catch (Exception ex) {

			MuseProxy.log(ICELog.ERROR, this, "Could not save to \"" + configurationFile.getCanonicalPath() + "\": " + ex.getMessage());
			// The failure is kept and rethrown as an unchecked exception carrying only the
			// message, after the configuration file has been restored from the backup.
			saveException = ex;

		} finally {

			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				// saved is already true at this point, so a failed close is logged at DEBUG and
				// does not start a restore.
				MuseProxy.log(ICELog.DEBUG, this, "Could not close \"" + configurationFile.getCanonicalPath() + "\": " + ex.getMessage());
			}
		}

		// restore in case of problems
		if (saved) {
			// The backup is deleted only after a successful write. A failed delete is logged and
			// leaves the copy behind.
			if (!backupFile.delete()) {
				MuseProxy.log(ICELog.DEBUG, this, "Could not delete \"" + backupFile.getCanonicalPath() + "\".");
			}
		} else {

			reader = null;
			writer = null;
			try {
				// Restores by copying the backup over the configuration file in the same way it
				// was made, and a failure is only logged.
				reader = new BufferedReader(new FileReader(backupFile));
				writer = new BufferedWriter(new FileWriter(configurationFile));
				char chs[] = new char[8192];
				int charsRead;
				while ((charsRead = reader.read(chs)) != -1)
				{
					writer.write(chs, 0, charsRead);
				}
				writer.flush();
			}
			catch (Exception e) {
				MuseProxy.log(ICELog.ERROR, this, "Cannot restore the \"" + configurationFile.getCanonicalPath() + "\": " + e.getMessage());
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
					if (writer != null) {
						writer.close();
					}
				} catch (IOException ioe) {
					MuseProxy.log(ICELog.DEBUG, this, MuseProxyServerUtils.getStackTrace(ioe));
				}
			}

		}

		if (saveException != null) {
			// The exception is thrown only after the restore has been tried.
			throw(new RuntimeException(saveException.getMessage()));
		}

		MuseProxy.log(ICELog.NOTICE, this, "Successfully saved \"" + configurationFile.getCanonicalPath() + "\" to disk.");
		// This line is reached only when saved is true, because a failed write throws just above.
		// The method therefore returns false only on the early exit.
		return saved;
	}

}
