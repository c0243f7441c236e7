/*
 * Loads one authentication group from an XML configuration file into the parent handler's shared
 * group data. filter picks the wanted group identifier from the parent's action parameters or,
 * failing that, from the file's DEFAULT_AUTHENTICATION_GROUP value, then parses the document and
 * walks the root element, AUTHENTICATION_GROUPS and each AUTHENTICATION_GROUP in document order. A
 * single AuthenticationGroupData object is reused across groups: a group whose identifier does not
 * match is cleared and skipped, while the first group whose IDENTIFIER matches is read in full and
 * then added to the parent. A full read covers its interface options and its nested
 * authentications with their handlers and parameters. Each required field that is empty or missing
 * raises an IOException naming its XML path and the file.
 */
package com.soldetix.muse.proxy.authentication.groups.impl;

import com.soldetix.muse.proxy.authentication.AuthenticationLevel;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;

/**
 * An authentication groups filter xml class
 * This class is an utility of the AuthenticationGroupsHandlerXml class.
 *
 * @see     com.soldetix.muse.proxy.authentication.groups.impl.AuthenticationGroupsHandlerXml
 *
 */

public class AuthenticationGroupsFilterXml
{
	/** The name of the action parameter holding the authentication group identifier */
	public final static String AUTHENTICATION_GROUP_IDENTIFIER_ACTION_PARAMETER = "AUTHENTICATION_GROUP_IDENTIFIER";

	/**
	 * The parent authentication groups handler XML class.
	 */
	private AuthenticationGroupsHandlerXml parent = null;

	/**
	 * The current authentication group identifier.
	 */
	private String authenticationGroupIdentifier = null;

	/**
	 * The constructor method
	 *
	 * @param parent		The parent authentication groups handler XML class
	 */
	public AuthenticationGroupsFilterXml(AuthenticationGroupsHandlerXml parent)
    {
	   	// Stores the handler whose action parameters, web context and group data filter reads and
	   	// writes; every method here dereferences it, so it must not be null.
	   	this.parent = parent;
	}

	/**
	 * The filter method
	 *
	 * @param 	authenticationGroupsConfigurationFilePath The path towards the Authentication Groups XML configuration file.
	 * @exception 	Exception
	 */
	public void filter(String authenticationGroupsConfigurationFilePath) throws Exception
	{
		// When the parent has no action parameters the field is left untouched, so it keeps any
		// value from an earlier call on this instance, or null on a fresh one.
		if (this.parent.getActionParameters() != null)
		{
			// The cast expects the mapped value to be a String; a value of another type would
			// raise ClassCastException here.
			this.authenticationGroupIdentifier = (java.lang.String)this.parent.getActionParameters().get(AuthenticationGroupsFilterXml.AUTHENTICATION_GROUP_IDENTIFIER_ACTION_PARAMETER);
		}

		// A null path is rejected before it reaches resolveVariables or the File constructor.
		if (authenticationGroupsConfigurationFilePath == null)
		{
			throw new java.io.IOException("Invalid Authentication Groups configuration file: \"null\".");
		}

		// Variables in the configured path are resolved through the parent's web context first, so
		// the existence check, the parsing and the error messages below all use the expanded path.
		authenticationGroupsConfigurationFilePath = this.parent.getParentWebContext().resolveVariables(authenticationGroupsConfigurationFilePath);

		java.io.File authenticationGroupsConfigurationFile = new java.io.File(authenticationGroupsConfigurationFilePath);
		if (authenticationGroupsConfigurationFile == null || !authenticationGroupsConfigurationFile.exists())
		{
			// Only existence is checked here; other problems with the path surface from the XML
			// parser and are rewrapped in the catch below.
			throw new java.io.IOException("The Authentication Groups configuration file: \"" + authenticationGroupsConfigurationFilePath + "\" cannot be found.");
		}
		org.w3c.dom.Document authenticationGroupsConfigurationDocument = null;

		try
		{
			// Any parse failure is rewrapped as an IOException carrying the path and the parser's
			// message, so callers see one exception type for file problems.
			authenticationGroupsConfigurationDocument =  com.soldetix.ice.util.ICEXmlUtil.createXmlDocument(authenticationGroupsConfigurationFile, false);
		}
		catch (Exception ex)
		{
			throw new java.io.IOException("Invalid \"" + authenticationGroupsConfigurationFilePath + "\" XML Authentication Groups configuration file: " + ex.getMessage());
		}

		AuthenticationGroupData authenticationGroupData = new AuthenticationGroupData();

		// The default identifier is recorded in the parent's data on every call, whether or not an
		// explicit group was requested.
		java.lang.String defaultAuthenticationGroupIdentifier = com.soldetix.ice.util.ICEXmlUtil.getTagValue(authenticationGroupsConfigurationDocument,"DEFAULT_AUTHENTICATION_GROUP");

		this.parent.getAuthenticationGroupsData().setDefaultAuthenticationGroupIdentifier(defaultAuthenticationGroupIdentifier);

		// Fallback: a null or blank requested identifier is replaced by the default, e.g. no
		// AUTHENTICATION_GROUP_IDENTIFIER parameter and a DEFAULT_AUTHENTICATION_GROUP of G1
		// selects the group whose IDENTIFIER is G1; if the default is blank too, the file is
		// rejected.
		if (this.authenticationGroupIdentifier == null || this.authenticationGroupIdentifier.trim().length() == 0)
		{
			this.authenticationGroupIdentifier = this.parent.getAuthenticationGroupsData().getDefaultAuthenticationGroupIdentifier();

			if (this.authenticationGroupIdentifier == null || this.authenticationGroupIdentifier.trim().length() == 0)
			{
				throw new java.io.IOException("Invalid \"" + authenticationGroupsConfigurationFilePath + "\" XML Authentication Groups configuration file: The \"/ICE-CONFIG/DEFAULT_AUTHENTICATION_GROUP\" field is undefined.");
			}
		}
		org.w3c.dom.Element documentRootElement = authenticationGroupsConfigurationDocument.getDocumentElement();
		// From here on this.authenticationGroupIdentifier is non-blank, which
		// parseAuthenticationGroup relies on when it calls equals on it.
		this.parseRootElement(authenticationGroupData, documentRootElement, authenticationGroupsConfigurationFilePath);

		// setIdentifier is reached only for a matching group, so this adds the group only on a
		// match; when nothing matches, filter returns without adding anything or reporting an
		// error.
		if (authenticationGroupData.getIdentifier() != null && authenticationGroupData.getIdentifier().trim().length() > 0)
		{
			this.parent.getAuthenticationGroupsData().addAuthenticationGroup(authenticationGroupData);
		}
	}

	/**
	 * The parse root element method.
	 *
	 * @param	authenticationGroupData	The authentication group data structure.
	 * @param 	rootElement				The Xml root element.
	 * @exception 	Exception
	 */
	private void parseRootElement(AuthenticationGroupData authenticationGroupData, org.w3c.dom.Element rootElement, String authenticationGroupsConfigurationFilePath) throws Exception
	{
		// Only element children named AUTHENTICATION_GROUPS are handled; text, comments and other
		// elements are skipped.
		org.w3c.dom.Node currentNode = rootElement.getFirstChild();

		while (currentNode != null)
		{
			if (currentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
			{
				java.lang.String currentNodeName = currentNode.getNodeName();

				if ("AUTHENTICATION_GROUPS".equals(currentNodeName))
				{
					this.parseAuthenticationGroups(authenticationGroupData, (org.w3c.dom.Element) currentNode, authenticationGroupsConfigurationFilePath);
				}
			}
			// Advancing by sibling keeps the walk to direct children; deeper elements are reached
			// only through the dedicated parse methods.
			currentNode = currentNode.getNextSibling();
		}
	}

	/**
	 * The parse AUTHENTICATION_GROUPS nodes method.
	 *
	 * @param	authenticationGroupData	The authentication group data structure.
	 * @param 	authenticationGroupsElement		The AUTHENTICATION_GROUPS node
	 * @exception 	Exception
	 */
	private void parseAuthenticationGroups(AuthenticationGroupData authenticationGroupData, org.w3c.dom.Element authenticationGroupsElement, String authenticationGroupsConfigurationFilePath) throws Exception
	{
		org.w3c.dom.Node currentNode = authenticationGroupsElement.getFirstChild();
		while (currentNode != null)
		{
			if (currentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
			{
				java.lang.String currentNodeName = currentNode.getNodeName();

				if ("AUTHENTICATION_GROUP".equals(currentNodeName))
				{
					// Example: with groups A, B and C and B requested, A is read until its
					// IDENTIFIER fails to match and returns false, B is read in full and returns
					// true, and the loop stops, so C is never read or validated.
					boolean foundGroup = this.parseAuthenticationGroup(authenticationGroupData, (org.w3c.dom.Element) currentNode, authenticationGroupsConfigurationFilePath);
					if (foundGroup)
					{
						break;
					}
				}
			}
			currentNode = currentNode.getNextSibling();
		}

	}

	/**
	 * The parse AUTHENTICATION_GROUP nodes method.
	 *
	 * @param	authenticationGroupData	The authentication group data structure.
	 * @param 	authenticationGroupElement		The AUTHENTICATION_GROUP node
	 * @exception 	Exception
	 */
	private boolean parseAuthenticationGroup(AuthenticationGroupData authenticationGroupData, org.w3c.dom.Element authenticationGroupElement, String authenticationGroupsConfigurationFilePath) throws Exception
	{
		// Becomes true only when this group's IDENTIFIER equals the requested one; it is returned
		// so the caller can stop at the first match.
		boolean foundAuthenticationGroup = false;

		org.w3c.dom.Node currentNode = authenticationGroupElement.getFirstChild();

		while (currentNode != null)
		{
			// Children are handled in document order, so elements placed before IDENTIFIER are
			// parsed and validated, and can throw, even in a group that later turns out not to
			// match.
			if (currentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
			{
				java.lang.String currentNodeName = currentNode.getNodeName();

				if ("IDENTIFIER".equals(currentNodeName))
				{
					java.lang.String identifier = com.soldetix.ice.util.ICEXmlUtil.getNodeValue(currentNode).trim();

					if (identifier.length() == 0)
					{
						throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/IDENTIFIER\" field value is empty in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
					}

					// The comparison is exact and case-sensitive against the trimmed IDENTIFIER
					// text. On a mismatch, clear() is called on the shared object that every group
					// reuses, and the method returns before reading later children or running the
					// missing-field checks below.
					if (!this.authenticationGroupIdentifier.equals(identifier))
					{
						authenticationGroupData.clear();
						return false;
					}
					else
					{
						foundAuthenticationGroup = true;
					}
					// Reached only on a match, so a set identifier on the data marks a found
					// group.
					authenticationGroupData.setIdentifier(identifier);
				}
				else if ("NAME".equals(currentNodeName))
				{
					java.lang.String name = com.soldetix.ice.util.ICEXmlUtil.getNodeValue(currentNode).trim();

					if (name.length() == 0)
					{
						throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/NAME\" field value is empty in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
					}

					authenticationGroupData.setName(name);
				}
				else if("SOURCES_GROUP_IDENTIFIER".equals(currentNodeName))
				{
					java.lang.String sourcesGroupIdentifier = com.soldetix.ice.util.ICEXmlUtil.getNodeValue(currentNode).trim();

					if (sourcesGroupIdentifier.length() == 0)
					{
						throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/SOURCES_GROUP_IDENTIFIER\" field value is empty in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
					}

					authenticationGroupData.setSourcesGroupIdentifier(sourcesGroupIdentifier);
				}
				else if("LOGIN_RELATIVE_PATH".equals(currentNodeName))
				{
					// LOGIN_RELATIVE_PATH is optional: unlike IDENTIFIER, NAME and
					// SOURCES_GROUP_IDENTIFIER it has no missing check after the loop, but when
					// present it must not be blank.
					java.lang.String loginRelativePath = com.soldetix.ice.util.ICEXmlUtil.getNodeValue(currentNode).trim();

					if (loginRelativePath.length() == 0)
					{
						throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/LOGIN_RELATIVE_PATH\" field value is empty in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
					}

					authenticationGroupData.setLoginRelativePath(loginRelativePath);
				}
				else if ("INTERFACE_OPTIONS".equals(currentNodeName))
				{
					// INTERFACE_OPTIONS and AUTHENTICATIONS are optional blocks; when present,
					// their own methods validate their contents.
					this.parseInterfaceOptions(authenticationGroupData, (org.w3c.dom.Element) currentNode, authenticationGroupsConfigurationFilePath);
				}
				else if("AUTHENTICATIONS".equals(currentNodeName))
				{
					this.parseAuthentications(authenticationGroupData, (org.w3c.dom.Element) currentNode, authenticationGroupsConfigurationFilePath);
				}
			}
			currentNode = currentNode.getNextSibling();
		}

		// These required-field checks run only for a group that matched or that has no IDENTIFIER
		// element at all, since a mismatch returns early; the latter case fails here.
		if (authenticationGroupData.getIdentifier() == null)
		{
			throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/IDENTIFIER\" field is missing from the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
		}

		if (authenticationGroupData.getName() == null)
		{
			throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/NAME\" field is missing from the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
		}

		if (authenticationGroupData.getSourcesGroupIdentifier() == null)
		{
			throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/SOURCES_GROUP_IDENTIFIER\" field is missing from the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
		}

		return foundAuthenticationGroup;
	}

	/**
	 * The parseAuthentications node method.
	 *
	 * @param	authenticationGroupData	The authentication group data structure.
	 * @param 	authenticationNode	The AUTHENTICATIONS node
	 * @exception 	Exception
	 */
	private void parseAuthentications(AuthenticationGroupData authenticationGroupData, org.w3c.dom.Element authenticationNode, String authenticationGroupsConfigurationFilePath) throws Exception
	{
		// Each AUTHENTICATION child becomes one entry appended to the group's list, in document
		// order; other elements are ignored.
		org.w3c.dom.Node currentNode = authenticationNode.getFirstChild();

		while (currentNode != null)
		{
			if (currentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
			{
				java.lang.String currentNodeName = currentNode.getNodeName();

				if ("AUTHENTICATION".equals(currentNodeName))
				{
					this.parseAuthentication(authenticationGroupData, (org.w3c.dom.Element) currentNode, authenticationGroupsConfigurationFilePath);
				}
			}
			currentNode = currentNode.getNextSibling();
		}
	}

	/**
	 * The parseAuthentication node method.
	 *
	 * @param	authenticationGroupData	The authentication group data structure.
	 * @param 	authenticationNode	The AUTHENTICATION node
	 * @exception 	Exception
	 */
	private void parseAuthentication(AuthenticationGroupData authenticationGroupData, org.w3c.dom.Element authenticationNode, String authenticationGroupsConfigurationFilePath) throws Exception
	{
		// A fresh AuthenticationData is built per AUTHENTICATION element and appended only after
		// all its checks pass.
		AuthenticationData authenticationData = new AuthenticationData();

		org.w3c.dom.Node currentNode = authenticationNode.getFirstChild();

		while (currentNode != null)
		{
			if (currentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
			{
				java.lang.String currentNodeName = currentNode.getNodeName();

				if ("IDENTIFIER".equals(currentNodeName))
				{
					java.lang.String identifier = com.soldetix.ice.util.ICEXmlUtil.getNodeValue(currentNode).trim();

					if (identifier.length() == 0)
					{
						throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/IDENTIFIER\" field value is empty in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
					}

					authenticationData.setIdentifier(identifier);
				}
				else if ("LEVEL".equals(currentNodeName))
				{
					java.lang.String level = com.soldetix.ice.util.ICEXmlUtil.getNodeValue(currentNode).trim();

					if (level.length() == 0)
					{
						throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field value is empty in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
					}

					AuthenticationLevel authenticationLevel = null;

					try
					{
						// valueOf needs the text to match a constant name exactly; an unknown name
						// throws IllegalArgumentException, which is rethrown as an IOException
						// naming the LEVEL field.
						authenticationLevel = AuthenticationLevel.valueOf(level);
					}
					catch (IllegalArgumentException iaex)
					{
						throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field value is empty in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
					}

					authenticationData.setLevel(authenticationLevel);
				}
				else if ("CLASS".equals(currentNodeName))
				{
					java.lang.String className = com.soldetix.ice.util.ICEXmlUtil.getNodeValue(currentNode).trim();

					if (className.length() == 0)
					{
						throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/CLASS\" field value is empty in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
					}

					authenticationData.setClassName(className);
				}
				else if ("HANDLER".equals(currentNodeName))
				{
					// parseHandler writes into the object returned by
					// authenticationData.getHandler() rather than creating one.
					this.parseHandler(authenticationData, (org.w3c.dom.Element) currentNode, authenticationGroupsConfigurationFilePath);
				}
			}
			currentNode = currentNode.getNextSibling();
		}

		if (authenticationData.getIdentifier() == null)
		{
			throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/IDENTIFIER\" field is missing from the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
		}

		if (authenticationData.getLevel() == null)
		{
			throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field is missing from the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
		}

		if (authenticationData.getClassName() == null)
		{
			throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/CLASS\" field is missing from the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
		}

		// parseHandler already rejects a HANDLER without CLASS, so this check chiefly catches an
		// AUTHENTICATION that has no HANDLER element at all.
		if (authenticationData.getHandler() == null || authenticationData.getHandler().getClassName() == null)
		{
			throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/HANDLER\" node is missing in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
		}

		// Appended to the list held by the group data, so the list order follows the order of
		// AUTHENTICATION elements in the file.
		authenticationGroupData.getAuthenticationDataList().add(authenticationData);
	}

	/**
	 * The parseHandler node method.
	 *
	 * @param	authenticationData	The authentication data structure.
	 * @param 	moduleNode	The HANDLER node
	 * @exception 	Exception
	 */
	private void parseHandler(AuthenticationData authenticationData, org.w3c.dom.Element moduleNode, String authenticationGroupsConfigurationFilePath) throws Exception
	{
		// CLASS and PARAMETERS may appear in either order; PARAMETERS is optional.
		org.w3c.dom.Node currentNode = moduleNode.getFirstChild();

		while (currentNode != null)
		{
			if (currentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
			{
				java.lang.String currentNodeName = currentNode.getNodeName();

				if ("CLASS".equals(currentNodeName))
				{
					java.lang.String className = com.soldetix.ice.util.ICEXmlUtil.getNodeValue(currentNode).trim();

					if (className.length() == 0)
					{
						throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/HANDLER/CLASS\" field value is empty in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
					}

					authenticationData.getHandler().setClassName(className);
				}
				else if ("PARAMETERS".equals(currentNodeName))
				{
					this.parseParameters(authenticationData, (org.w3c.dom.Element) currentNode, authenticationGroupsConfigurationFilePath);
				}
			}
			currentNode = currentNode.getNextSibling();
		}

		// CLASS is mandatory inside HANDLER; checking after the loop means its position among the
		// children does not matter.
		if (authenticationData.getHandler().getClassName() == null)
		{
			throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/HANDLER/CLASS\" field is missing from the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
		}
	}

	/**
	 * The parseParameters node method.
	 *
	 * @param	authenticationData	The authentication data structure.
	 * @param 	parametersNode	The PARAMETERS node
	 */
	private void parseParameters(AuthenticationData authenticationData, org.w3c.dom.Element parametersNode, String authenticationGroupsConfigurationFilePath)
	{
		org.w3c.dom.Node currentNode = parametersNode.getFirstChild();

		while (currentNode != null)
		{
			if (currentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
			{
				java.lang.String parameterName = currentNode.getNodeName();
				// Unlike other fields, the value is not trimmed and blank values are kept; the
				// element's tag name becomes the parameter name, e.g. <TIMEOUT>30</TIMEOUT> gives
				// the parameter TIMEOUT with the value "30" after variable resolution.
				java.lang.String parameterValue = com.soldetix.ice.util.ICEXmlUtil.getNodeValue(currentNode);

				// A null name or value is skipped without error, so this method declares no
				// checked exception.
				if (parameterName != null && parameterValue != null)
				{
					// Variables are resolved through the parent's web context, as for the file
					// path in filter.
					parameterValue = this.parent.getParentWebContext().resolveVariables(parameterValue);

					authenticationData.getHandler().setParameter(parameterName, parameterValue);
				}
			}
			currentNode = currentNode.getNextSibling();
		}
	}

	/**
	 * The parseInterfaceOptions node method.
	 *
	 * @param	authenticationGroupData	The authentication group data structure.
	 * @param 	interfaceOptionNode	The INTERFACE_OPTIONS node
	 * @exception 	Exception
	 */
	private void parseInterfaceOptions(AuthenticationGroupData authenticationGroupData, org.w3c.dom.Element interfaceOptionNode, String authenticationGroupsConfigurationFilePath) throws Exception
	{
		// LABEL and DESCRIPTION are written into the object returned by getInterfaceOption() on
		// the group data; other child elements are ignored.
		org.w3c.dom.Node currentNode = interfaceOptionNode.getFirstChild();

		while (currentNode != null)
		{
			if (currentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
			{
				java.lang.String currentNodeName = currentNode.getNodeName();

				if ("LABEL".equals(currentNodeName))
				{
					java.lang.String label = com.soldetix.ice.util.ICEXmlUtil.getNodeValue(currentNode).trim();

					if (label.length() == 0)
					{
						throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/LABEL\" field value is empty in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
					}
					authenticationGroupData.getInterfaceOption().setLabel(label);
				}
				else if ("DESCRIPTION".equals(currentNodeName))
				{
					java.lang.String description = com.soldetix.ice.util.ICEXmlUtil.getNodeValue(currentNode).trim();

					if (description.length() == 0)
					{
						throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/DESCRIPTION\" field value is empty in the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
					}

					authenticationGroupData.getInterfaceOption().setDescription(description);
				}
			}
			currentNode = currentNode.getNextSibling();
		}

		// Once an INTERFACE_OPTIONS element is present, both LABEL and DESCRIPTION are required,
		// checked after the loop so their order does not matter.
		if (authenticationGroupData.getInterfaceOption().getLabel() == null)
		{
			throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/LABEL\" field is missing from the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
		}

		if (authenticationGroupData.getInterfaceOption().getDescription() == null)
		{
			throw new java.io.IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/DESCRIPTION\" field is missing from the \"" + authenticationGroupsConfigurationFilePath + "\" configuration file.");
		}
	}
}
