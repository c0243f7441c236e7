/*
 * Reads an XML authentication groups configuration file into the AuthenticationGroupsData held by
 * the parent handler. load resolves variables in the path, checks that the file exists, parses it
 * with ICEXmlUtil and stores the DEFAULT_AUTHENTICATION_GROUP value. It then walks the DOM from
 * the root to AUTHENTICATION_GROUPS, AUTHENTICATION_GROUP, AUTHENTICATIONS or INTERFACE_OPTIONS,
 * AUTHENTICATION, HANDLER and PARAMETERS, one private method per level. Each level looks only at
 * element children, so text and comment nodes are skipped, and it ignores element names it does
 * not know. Text fields are trimmed, and a blank value aborts with an IOException naming its
 * element path, which load wraps again with the file path.
 */
package com.soldetix.muse.proxy.authentication.groups.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.authentication.AuthenticationLevel;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler for "Authentication Groups" subsystem. This objects validate & load the
 * Authentication Groups configuration file (XML).
 * <p>
 * Project: muse
 */
public class AuthenticationGroupsLoaderXml {
	/**
	 * Supplies the web context used for variable resolution and the AuthenticationGroupsData that
	 * parsing fills in; every parse step reaches it, so it must be set before load runs.
	 */
	private AuthenticationGroupsHandlerXml parent = null;

	public AuthenticationGroupsLoaderXml(AuthenticationGroupsHandlerXml parent) {
		this.parent = parent;
	}

	/**
	 * Load the Authentication Groups configuration file.
	 * 
	 * @param configurationFilePath <code>String</code> Authentication Groups configuration file path.
	 * @throws Exception An <code>Exception</code> exception is thrown if an error occurs.
	 */
	public void load(String configurationFilePath) throws Exception {
		// the configuration file must be != null.
		if (configurationFilePath == null) {
			throw new IOException("Invalid Authentication Groups configuration file: \"null\".");
		}

		// Variables are resolved before the File is built, so the existence check and every later
		// error message use the resolved path.
		configurationFilePath = parent.getParentWebContext().resolveVariables(configurationFilePath);
		File configurationFile = new File(configurationFilePath);

		// Only existence is tested here; a file that exists but is not well-formed XML is reported
		// by the parse step below.
		if ((configurationFile == null) || (configurationFile.exists() == false)) {
			throw new IOException("The Authentication Groups configuration file: \"" + configurationFilePath + "\" cannot be found.");
		}

		Document configurationDocument = null;
		// 1st step - the configuration file must have a valid XML format.
		try {
			configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
		} catch (Exception e) {
			// Only the parser's message is carried over; the original exception is not attached as
			// the cause.
			throw new IOException("Invalid \"" + configurationFilePath + "\" XML Authentication Groups configuration file: " + e.getMessage());
		}

		// get default authentication group
		String defaultAuthenticationGroupIdentifier = ICEXmlUtil.getTagValue(configurationDocument, "DEFAULT_AUTHENTICATION_GROUP");
		// The default group identifier is stored before the structural parse, so it is kept even
		// if that parse fails, and nothing checks that it matches a loaded group's IDENTIFIER.
		parent.getAuthenticationGroupsData().setDefaultAuthenticationGroupIdentifier(defaultAuthenticationGroupIdentifier);

		// 2nd step - the configuration file must have a valid internal format.
		Element documentRootElement = configurationDocument.getDocumentElement();
		try {
			// Errors from any nested parse method, mostly IOExceptions with an element-path
			// message, are wrapped once more so the final message names both the file and the
			// path.
			parseRootElement(documentRootElement);
		} catch (Exception e) {
			throw new IOException("Cannot load Authentication Groups configuration file: \"" + configurationFilePath + "\": " + e.getMessage());
		}

	}

	private void parseRootElement(Element rootElement) throws Exception {
		// Every direct AUTHENTICATION_GROUPS child is processed, so several such sections all
		// append their groups to the same data.
		for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("AUTHENTICATION_GROUPS".equals(currentNodeName)) {
					parseAuthenticationGroups((Element) currentNode);
				}

			}
		}

	}

	private void parseAuthenticationGroups(Element authenticationGroupsElement) throws Exception {
		for (Node currentNode = authenticationGroupsElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("AUTHENTICATION_GROUP".equals(currentNodeName)) {
					// A group is added to the parent's data only after its children parse without
					// error; groups parsed before a failing one stay in the parent's data.
					AuthenticationGroupData authenticationGroupData = new AuthenticationGroupData();
					parseAuthenticationGroup(authenticationGroupData, (Element) currentNode);
					parent.getAuthenticationGroupsData().addAuthenticationGroup(authenticationGroupData);
				}

			}
		}

	}

	/**
	 * Child order does not matter and a repeated element overwrites the earlier value; a missing
	 * element leaves its field unset, because only blank values are rejected.
	 */
	private void parseAuthenticationGroup(AuthenticationGroupData authenticationGroupData, Element authenticationGroupElement) throws Exception {
		for (Node currentNode = authenticationGroupElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("IDENTIFIER".equals(currentNodeName)) {
					// Trimming makes a whitespace-only value count as empty, e.g. "  " becomes ""
					// and raises the exception below.
					String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (identifier.length() == 0) {
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/IDENTIFIER\" field value is empty.");
					}
					authenticationGroupData.setIdentifier(identifier);
				} else if ("NAME".equals(currentNodeName)) {
					String name = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (name.length() == 0) {
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/NAME\" field value is empty.");
					}
					authenticationGroupData.setName(name);
				} else if ("SOURCES_GROUP_IDENTIFIER".equals(currentNodeName)) {
					String sourcesGroupIdentifier = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (sourcesGroupIdentifier.length() == 0) {
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/SOURCES_GROUP_IDENTIFIER\" field value is empty.");
					}
					authenticationGroupData.setSourcesGroupIdentifier(sourcesGroupIdentifier);
				} else if ("LOGIN_RELATIVE_PATH".equals(currentNodeName)) {
					String loginPath = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (loginPath.length() == 0) {
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/LOGIN_RELATIVE_PATH\" field value is empty.");
					}
					authenticationGroupData.setLoginRelativePath(loginPath);
				} else if ("INTERFACE_OPTIONS".equals(currentNodeName)) {
					parseInterfaceOptions(authenticationGroupData, (Element) currentNode);
				} else if ("AUTHENTICATIONS".equals(currentNodeName)) {
					parseAuthentications(authenticationGroupData, (Element) currentNode);
				}
			}
		}
	}

	private void parseAuthentications(AuthenticationGroupData authenticationGroupData, Element authenticationNode) throws Exception {
		for (Node currentNode = authenticationNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("AUTHENTICATION".equals(currentNodeName)) {
					parseAuthentication(authenticationGroupData, (Element) currentNode);
				}
			}
		}
	}

	/**
	 * All children are read into a fresh AuthenticationData, which is appended to the group's list
	 * afterwards; an AUTHENTICATION element with no known children still adds an entry with unset
	 * fields.
	 */
	private void parseAuthentication(AuthenticationGroupData authenticationGroupData, Element authenticationNode) throws Exception {
		AuthenticationData authenticationData = new AuthenticationData();

		for (Node currentNode = authenticationNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("IDENTIFIER".equals(currentNodeName)) {
					String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (identifier.length() == 0) {
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/IDENTIFIER\" field value is empty.");
					}
					authenticationData.setIdentifier(identifier);
				} else if ("LEVEL".equals(currentNodeName)) {
					String level = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (level.length() == 0) {
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field value is empty.");
					}

					AuthenticationLevel authenticationLevel = null;
					try {
						// valueOf needs the exact, case-sensitive constant name; an unknown name
						// throws IllegalArgumentException, which is rethrown with the same message
						// as the blank case.
						authenticationLevel = AuthenticationLevel.valueOf(level);
					} catch (IllegalArgumentException e) {
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field value is empty.");
					}

					authenticationData.setLevel(authenticationLevel);
				} else if ("CLASS".equals(currentNodeName)) {
					String className = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (className.length() == 0) {
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/CLASS\" field value is empty.");
					}
					authenticationData.setClassName(className);
				} else if ("HANDLER".equals(currentNodeName)) {
					parseHandler(authenticationData, (Element) currentNode);
				}

			}
		}

		authenticationGroupData.getAuthenticationDataList().add(authenticationData);
	}

	/**
	 * CLASS here sets the class name of the handler object returned by getHandler(), apart from
	 * the AUTHENTICATION-level CLASS set by parseAuthentication.
	 */
	private void parseHandler(AuthenticationData authenticationData, Element moduleNode) throws Exception {
		for (Node currentNode = moduleNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("CLASS".equals(currentNodeName)) {
					String className = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (className.length() == 0) {
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LOADER/CLASS\" field value is empty.");
					}
					authenticationData.getHandler().setClassName(className);
				} else if ("PARAMETERS".equals(currentNodeName)) {
					parseParameters(authenticationData, (Element) currentNode);
				}

			}
		}
	}

	/**
	 * Each element child becomes one handler parameter keyed by its tag name, so the parameter
	 * names are free-form, not a fixed list.
	 */
	private void parseParameters(AuthenticationData authenticationData, Element parametersNode) {
		for (Node currentNode = parametersNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String parameterName = currentNode.getNodeName();
				// Unlike the other fields, parameter values are not trimmed and have no emptiness
				// check.
				String parameterValue = ICEXmlUtil.getNodeValue(currentNode);
				// A node whose value comes back null is skipped silently rather than rejected.
				if ((parameterName != null) && (parameterValue != null)) {
					// Parameter values get the same variable resolution as the configuration file
					// path.
					parameterValue = parent.getParentWebContext().resolveVariables(parameterValue);
					authenticationData.getHandler().setParameter(parameterName, parameterValue);
				}
			}
		}
	}

	/**
	 * Fills the group's interface option object; LABEL and DESCRIPTION are each optional and are
	 * rejected only when present but blank.
	 */
	private void parseInterfaceOptions(AuthenticationGroupData authenticationGroupData, Element interfaceOptionNode) throws Exception {
		for (Node currentNode = interfaceOptionNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("LABEL".equals(currentNodeName)) {
					String label = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (label.length() == 0) {
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/LABEL\" field value is empty.");
					}
					authenticationGroupData.getInterfaceOption().setLabel(label);
				} else if ("DESCRIPTION".equals(currentNodeName)) {
					String description = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (description.length() == 0) {
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/LOGIN_RELATIVE_PATH/DESCRIPTION\" field value is empty.");
					}
					authenticationGroupData.getInterfaceOption().setDescription(description);
				}
			}

		}
	}
}
