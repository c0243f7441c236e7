/*
 * Builds an AUTHENTICATION_GROUPS subtree in a DOM document from an AuthenticationGroupsData
 * model, using the same element names and nesting the loader reads. A caller sets the document and
 * data through the setters, calls save, then takes the new subtree from getSavedElement. For each
 * authentication, save also loads the configured login module class through the proxy login
 * modules manager's class loader. It builds an instance through a six-argument constructor and
 * appends the XML exported by that module's data handler. save writes no
 * DEFAULT_AUTHENTICATION_GROUP element and does not write anything to disk.
 */
package com.soldetix.muse.proxy.authentication.groups.impl;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.authentication.ProxyLoginModule;
import com.soldetix.muse.proxy.authentication.ProxyLoginModuleUserGroupsData;
import com.soldetix.muse.proxy.authentication.SharedData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class for saving the Authentication Groups configuration file.
 * <p>
 * Project: muse
 */
public class AuthenticationGroupsSaverXml {
	private AuthenticationGroupsHandlerXml parent = null;
	private AuthenticationGroupsData authenticationGroupsData = null;
	/**
	 * May be left null; save then creates a new document and stores it here, so the caller can
	 * read the document back after saving.
	 */
	private Document configurationDocument = null;
	/**
	 * Null until save runs, and replaced by each call to save.
	 */
	private Element savedElement = null;

	public AuthenticationGroupsSaverXml() {
	}

	public AuthenticationGroupsSaverXml(AuthenticationGroupsHandlerXml parent) {
		this.parent = parent;
	}

	/**
	 * Add the configuration document.
	 * 
	 * @param configurationDocument <code>Document</code> the configuration document.
	 */
	public void setConfigurationDocument(Document configurationDocument) {
		this.configurationDocument = configurationDocument;
	}

	/**
	 * Set the Authentication Groups structure.
	 * 
	 * @param authenticationGroupsData <code>AuthenticationGroupsData</code> the Authentication Groups structure.
	 */
	public void setAuthenticationGroupsData(AuthenticationGroupsData authenticationGroupsData) {
		this.authenticationGroupsData = authenticationGroupsData;
	}

	/**
	 * Returns the saved element from configuration document.
	 * 
	 * @return <code>Element</code> the saved element from configuration document.
	 */
	public Element getSavedElement() {
		// Each save appends a new AUTHENTICATION_GROUPS under the root, so saving twice into the
		// same document leaves two sections, and this returns only the latest.
		return savedElement;
	}

	/**
	 * Save the Authentication Groups structure in the configuration document.
	 * 
	 * @throws Exception An <code>Exception</code> exception is thrown if an error occurs.
	 */
	public void save() throws Exception {
		// The root element of the given document is used; if it has none, a new ICE-CONFIG element is
		// appended to it, or to a newly created one. AUTHENTICATION_GROUPS is then built beneath it.
		Element parentElement = null;

		if (configurationDocument != null) {
			parentElement = configurationDocument.getDocumentElement();
			if (parentElement == null) {
				parentElement = configurationDocument.createElement("ICE-CONFIG");
				configurationDocument.appendChild(parentElement);
			}
		} else { // no document given, create a new one
			configurationDocument = ICEXmlUtil.createXmlDocument();
			parentElement = configurationDocument.createElement("ICE-CONFIG");
			configurationDocument.appendChild(parentElement);
		}

		// New nodes are created from the parent element's owner document, so they belong to the
		// same document they are appended into.
		Document document = parentElement.getOwnerDocument();

		// save Authentication Groups
		savedElement = document.createElement("AUTHENTICATION_GROUPS");
		parentElement.appendChild(savedElement);

		// With no data, an empty AUTHENTICATION_GROUPS element is still appended and returned by
		// getSavedElement.
		if (authenticationGroupsData == null) {
			return;
		}

		// save each Authentication Group
		List<AuthenticationGroupData> authenticationGroupDataList = authenticationGroupsData.getAuthenticationGroupDataList();
		for (AuthenticationGroupData authenticationGroupData : authenticationGroupDataList) {
			Element authenticationGroupElement = document.createElement("AUTHENTICATION_GROUP");
			savedElement.appendChild(authenticationGroupElement);

			Element authenticationGroupIdentifierElement = document.createElement("IDENTIFIER");
			authenticationGroupElement.appendChild(authenticationGroupIdentifierElement);
			authenticationGroupIdentifierElement.appendChild(document.createTextNode(authenticationGroupData.getIdentifier()));

			Element authenticationGroupNameElement = document.createElement("NAME");
			authenticationGroupElement.appendChild(authenticationGroupNameElement);
			authenticationGroupNameElement.appendChild(document.createTextNode(authenticationGroupData.getName()));

			Element authenticationGroupSourcesGroupIdElement = document.createElement("SOURCES_GROUP_IDENTIFIER");
			authenticationGroupElement.appendChild(authenticationGroupSourcesGroupIdElement);
			authenticationGroupSourcesGroupIdElement.appendChild(document.createTextNode(authenticationGroupData.getSourcesGroupIdentifier()));

			Element authenticationGroupLoginRelPathElement = document.createElement("LOGIN_RELATIVE_PATH");
			authenticationGroupElement.appendChild(authenticationGroupLoginRelPathElement);
			authenticationGroupLoginRelPathElement.appendChild(document.createTextNode(authenticationGroupData.getLoginRelativePath()));

			Element authenticationGroupInterfaceOptionsElement = document.createElement("INTERFACE_OPTIONS");
			authenticationGroupElement.appendChild(authenticationGroupInterfaceOptionsElement);

			Element interfaceOptionsLabelElement = document.createElement("LABEL");
			authenticationGroupInterfaceOptionsElement.appendChild(interfaceOptionsLabelElement);
			interfaceOptionsLabelElement.appendChild(document.createTextNode(authenticationGroupData.getInterfaceOption().getLabel()));

			Element interfaceOptionsDescriptionElement = document.createElement("DESCRIPTION");
			authenticationGroupInterfaceOptionsElement.appendChild(interfaceOptionsDescriptionElement);
			interfaceOptionsDescriptionElement.appendChild(document.createTextNode(authenticationGroupData.getInterfaceOption().getDescription()));

			Element authenticationsElement = document.createElement("AUTHENTICATIONS");
			authenticationGroupElement.appendChild(authenticationsElement);

			// store all Authentication for current Authentication Group
			List<AuthenticationData> authenticationsList = authenticationGroupData.getAuthenticationDataList();
			for (AuthenticationData authenticationData : authenticationsList) {
				Element authenticationElement = document.createElement("AUTHENTICATION");
				authenticationsElement.appendChild(authenticationElement);

				Element authenticationIdentifierElement = document.createElement("IDENTIFIER");
				authenticationElement.appendChild(authenticationIdentifierElement);
				authenticationIdentifierElement.appendChild(document.createTextNode(authenticationData.getIdentifier()));

				Element authenticationLevelElement = document.createElement("LEVEL");
				authenticationElement.appendChild(authenticationLevelElement);
				// The level is written with toString; the loader reads it back with valueOf, so
				// the value round-trips only while toString returns the enum constant's name.
				authenticationLevelElement.appendChild(document.createTextNode(authenticationData.getLevel().toString()));

				Element authenticationClassElement = document.createElement("CLASS");
				authenticationElement.appendChild(authenticationClassElement);
				authenticationClassElement.appendChild(document.createTextNode(authenticationData.getClassName()));

				Class<ProxyLoginModule> proxyLoginModuleClass = null;

				// Module classes are resolved through the login modules manager's class loader, so
				// classes visible to that manager can be named in CLASS.
				ICEClassLoader classLoader = MuseProxy.getProxyLoginModulesManager().getClassLoader();
				ProxyLoginModule proxyLoginModule;
				try {
					// The cast is unchecked; the real type is checked only when the instance is
					// cast to ProxyLoginModule further down.
					proxyLoginModuleClass = (Class<ProxyLoginModule>) classLoader.loadClass(authenticationData.getClassName());
				} catch (ClassNotFoundException e) {
					throw new Exception("The Proxy Login Module class '" + authenticationData.getClassName() + "' cannot be loaded: " + e.getMessage());
				}

				try {
					// getConstructor finds only a public constructor whose parameters match these
					// six types exactly, in this order.
					Class<?>[] intArgsClass = new Class[] { RequestParameters.class, Request.class, SharedData.class, AuthenticationSubject.class, AuthenticationData.class,
							Map.class };
					// Only the AuthenticationData argument is real; the others are null, because
					// the instance here only exports its data handler's XML.
					Object[] initHandlerParameters = new Object[] { null, null, null, null, authenticationData, null };

					Constructor<?> intArgsConstructor = proxyLoginModuleClass.getConstructor(intArgsClass);

					proxyLoginModule = (ProxyLoginModule) intArgsConstructor.newInstance(initHandlerParameters);
					// The data handler must be loaded first; it is then given empty user groups
					// data and filtered before saveToXml produces the element.
					proxyLoginModule.loadLoginModuleDataHandler();

					proxyLoginModule.getProxyLoginModuleDataHandler().setProxyLoginModuleUserGroupsData(new ProxyLoginModuleUserGroupsData());
					proxyLoginModule.getProxyLoginModuleDataHandler().filter();

					Element userGroupsElement = proxyLoginModule.getProxyLoginModuleDataHandler().saveToXml();
					// importNode makes a deep copy owned by this document, which DOM requires
					// before a node built by another document can be appended.
					authenticationElement.appendChild(document.importNode(userGroupsElement, true));

				} catch (Exception e) {
					// Any failure, such as a missing constructor, instantiation errors, a failed
					// cast or handler errors, ends up here. save stops, and elements already
					// appended stay in the document.
					throw new Exception("The Proxy Login Module class '" + proxyLoginModuleClass + "' cannot be instantiated: " + e.getMessage());
				}
			}
		}
	}
}
