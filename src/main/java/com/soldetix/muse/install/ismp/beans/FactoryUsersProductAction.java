/*
 * At build time it reads the factory users for this bean's product from SourceFactoryUsers.xml
 * under MUSE_HOME and collects their groups from aas/passwords.xml. It then adds Files actions
 * that copy each user home and each group home. Next it captures the loaded entries of those users
 * and groups from six configuration documents into string arrays. The arrays are the only state
 * carried from build to install and uninstall, exposed through getter/setter pairs. install writes
 * them into the same six documents under the install location, and uninstall deletes them by ID.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.GroupsXmlDocument;
import com.soldetix.muse.install.configurations.documents.HostsXmlDocument;
import com.soldetix.muse.install.configurations.documents.JaasConfigDocument;
import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;
import com.soldetix.muse.install.configurations.documents.MuseUsersDocument;
import com.soldetix.muse.install.configurations.documents.PasswordsXmlDocument;
import com.soldetix.muse.install.configurations.documents.UsersPropertiesDocument;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductComponent;
import com.installshield.product.ProductException;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.actions.Files;
import com.installshield.product.actions.SourceFile;
import com.installshield.util.OperationRejectedException;
import com.installshield.wizard.service.WizardServices;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class FactoryUsersProductAction extends ProductAction {

	/**
	 * Root for all document paths: MUSE_HOME during build, the absolute install location during
	 * install and uninstall, reassigned by each.
	 */
	String		muse_home = null;

	/**
	 * Each entry array holds what one document returned for the loaded users or groups, and stays
	 * null until build reaches its last step; uninstall takes the even indexes as IDs.
	 */
	private String[]		factoryUsersPropertiesUserEnties = null;

	private String[]		aasJaasConfigEntries = null;
	private String[]		aasJaasPolicyEntries = null;

	private String[]		aasPasswordsXMLEntries = null;
	private String[]		aasHostsXmlEntries = null;

	private String[]		factoryProfilesGroupsXmlEntries = null;

	/**
	 * Climbs from this bean through ProductTree.getParent; at each ProductFeature it returns the
	 * product ID of the first ShouldInstallProductProductBeanCondition among its conditions, or
	 * null once the root is passed without one.
	 */
	public String getProductID() {
		ProductTree pt = getProductTree();
		ProductBean pb = (ProductBean) this;
		while (pb != null) {
			if (pb instanceof ProductFeature) {
				ProductFeature pf = (ProductFeature) pb;
				Enumeration cs = pf.getConditionSet().conditions();
				while (cs.hasMoreElements()) {
					Object cond = cs.nextElement();
					if (cond instanceof ShouldInstallProductProductBeanCondition) {
						ShouldInstallProductProductBeanCondition cnd = (ShouldInstallProductProductBeanCondition) cond;
			          	return cnd.getProductID();
					}
				}
			}
			pb = pt.getParent(pb);
		}
		return null;
	}

	// utility method that adds a files action in the product action
	public void addFilesAction(ProductBuilderSupport support, String path) throws OperationRejectedException {
	    // get the parent component
	    ProductComponent pc = getParentComponent();

	    // get the product tree
	    ProductTree pt = getProductTree();
	    WizardServices ws = getServices();

		// The relative path names both the bean ID and the target, and below it also names the
		// source under $A(MUSE_HOME), so the directory keeps its relative place.
		Files action = new Files();
		action.setBeanId(path + " files");
		action.setInstallLocation(path);
		action.setReplaceType(100);

		// directory entry, copied with all its subdirectories
		SourceFile sf = new SourceFile();
		sf.setEntryType(2);
		sf.setFileName("$A(MUSE_HOME)/" + path);
		sf.setIncludeSubdirs(true);
	    action.addFile(sf);

	    // now, add the action to the product tree
	    pt.add( pc, action);

	    // initialize...
	    action.initialize(ws);

	    // and build
	    action.build(support);
	}

	public void build(ProductBuilderSupport support) {

		// These literals are mostly overwritten: productID is nulled before resolution, so it
		// stays null unless getProductID succeeds, and "c:\\tmp\\muse" survives only if
		// resolveString throws.
		String productID = "MUSE_MANAGEMENT_CONSOLE";
		muse_home = "c:\\tmp\\muse";
		try {
			productID = null;
			muse_home = resolveString("$A(MUSE_HOME)");
			productID = getProductID();
		}
		catch (Throwable e) {
			// ignore
		}
		// A null productID is only logged; the XPath below then uses "null" as an element name and
		// matches no users unless such an element exists.
		if (productID == null) {
			support.logEvent(this, "err",new Exception("ERROR: Cannot get productID for bean: " + this.getBeanId() + ":" + this.getDisplayName()));
		}

		try {
			Document usersXML = XMLUtils.parseXML(muse_home + "/factory/SourceFactoryUsers.xml");

			// For productID MUSE_MANAGEMENT_CONSOLE this selects
			// /SOURCE-FACTORY-USERS/MUSE_MANAGEMENT_CONSOLE/USER/ID, giving the user ID list used
			// by every later step.
			NodeIterator nl = XPathAPI.selectNodeIterator(usersXML.getDocumentElement(),"/SOURCE-FACTORY-USERS/" + productID + "/USER/ID");
			ArrayList users = new ArrayList();
			Node n;
			while ((n = nl.nextNode()) != null) {
				users.add(XMLUtils.getXMLElementValue(n));
			}
			Document passwordXML = XMLUtils.parseXML(muse_home + "/aas/passwords.xml");
			ArrayList groups = new ArrayList();
			StringBuffer groupsMatch = new StringBuffer();
			// Each group is added once across all users while groupsMatch grows into an XPath
			// predicate. For example, groups A, B, then A again give groups [A, B] and groupsMatch
			// "ID='A' or ID='B'".
			for (int i = 0; i < users.size(); i++) {
				nl = XPathAPI.selectNodeIterator(passwordXML.getDocumentElement(),"/ICE-PASSWORD/USER_RECORD[ID='" + users.get(i) + "']/GROUP");
				while ((n = nl.nextNode()) != null) {
					String group = XMLUtils.getXMLElementValue(n);
					if (!groups.contains(group)) {
						groups.add(group);
						if (groupsMatch.length() > 0) {
							groupsMatch.append(" or ");
						}
						groupsMatch.append("ID='");
						groupsMatch.append(group);
						groupsMatch.append("'");
					}
				}
			}
			// Every HOME of the product's users becomes a Files action copying that directory tree
			// from MUSE_HOME.
			nl = XPathAPI.selectNodeIterator(usersXML.getDocumentElement(),"/SOURCE-FACTORY-USERS/" + productID + "/USER/HOME");
			while ((n = nl.nextNode()) != null) {
				String home = XMLUtils.getXMLElementValue(n);
				addFilesAction(support, home);
			}

			Document groupsXML = XMLUtils.parseXML(muse_home + "/factory/profiles/groups.xml");
			// With no users or no groups, groupsMatch is empty and false() is used as the
			// predicate instead, so no group homes are selected.
			nl = XPathAPI.selectNodeIterator(groupsXML.getDocumentElement(),"/GROUPS/GROUP[" + (groupsMatch.length() > 0 ? groupsMatch.toString() : "false()") + "]/HOME");
			while ((n = nl.nextNode()) != null) {
				String home = XMLUtils.getXMLElementValue(n);

				// remove ${MUSE_HOME} from paths
				String museHome = "${MUSE_HOME}/";
				// Only the first "${MUSE_HOME}/" is removed: "${MUSE_HOME}/profiles/admin" becomes
				// "profiles/admin", while a home without the prefix is used unchanged.
				int index = home.indexOf(museHome);
				if (index != -1) {
					home = home.substring(0, index) + home.substring(index + museHome.length());
				}

				addFilesAction(support, home);
			}


			// Users are loaded into the first five documents, and groups only into groupsXml; each
			// document collects what it finds for every ID loaded.
			UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home + "/factory/Users.properties");
			JaasConfigDocument jaasConfig = new JaasConfigDocument(muse_home + "/aas/jaas.config");
			JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/aas/jaas.policy");
			PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/aas/passwords.xml");
			HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home + "/aas/hosts.xml");

			GroupsXmlDocument groupsXml = new GroupsXmlDocument(muse_home + "/factory/profiles/groups.xml");

			MuseUsersDocument[] mud = {usersProperties, jaasConfig, jaasPolicy, passwordsXml, hostsXml};
			Iterator it = users.iterator();
		    while (it.hasNext()) {
		    	String user = (String) it.next();
		        for (int i = mud.length - 1; i >= 0; i--) {
		        	mud[i].loadUserEntry(user);
		        }
		    }

			it = groups.iterator();
		    while (it.hasNext()) {
		    	String group = (String) it.next();
		    	groupsXml.loadUserEntry(group);
		    }

			// The snapshot is taken only after every step above succeeded; if anything throws, the
			// catch just logs and the fields keep their previous values, null on a fresh bean.
			aasJaasConfigEntries =  		jaasConfig.getAlternateStringLoadedUserEntries();
			aasJaasPolicyEntries = 			jaasPolicy.getAlternateStringLoadedUserEntries();
			aasPasswordsXMLEntries = 		passwordsXml.getAlternateStringLoadedUserEntries();
			aasHostsXmlEntries = 			hostsXml.getAlternateStringLoadedUserEntries();
			factoryUsersPropertiesUserEnties = 	usersProperties.getAlternateStringLoadedUserEntries();
			factoryProfilesGroupsXmlEntries = groupsXml.getAlternateStringLoadedUserEntries();

		} catch (Exception e) {
			support.logEvent(this, "err", e);
		}

		// Runs whether or not the steps above failed.
		Util.addBeanLocalImports(this, support);

	}

	public void install(ProductActionSupport support)
		throws ProductException {
			try {
				// "d:\\muse" remains only if resolveString throws; otherwise documents are opened
				// under the product's absolute install location.
				muse_home = "d:\\muse";
				muse_home = resolveString("$P(absoluteInstallLocation)");
			} catch (Throwable ex) {
			}

			try {
				UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home + "/factory/Users.properties");
				JaasConfigDocument jaasConfig = new JaasConfigDocument(muse_home + "/aas/jaas.config");
				JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/aas/jaas.policy");
				PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/aas/passwords.xml");
				HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home + "/aas/hosts.xml");
				GroupsXmlDocument groupsXml = new GroupsXmlDocument(muse_home + "/factory/profiles/groups.xml");

				// The two arrays are index-aligned with each other: document i receives entry
				// array i, so reordering one without the other writes entries into the wrong file.
				MuseUsersDocument[] mud = {usersProperties, jaasConfig, jaasPolicy, passwordsXml, hostsXml, groupsXml};
				String[][] allUserEntries = {factoryUsersPropertiesUserEnties, aasJaasConfigEntries, aasJaasPolicyEntries, aasPasswordsXMLEntries, aasHostsXmlEntries, factoryProfilesGroupsXmlEntries};
				for (int i = 0; i < mud.length; i++) {
					// Each document takes its entries with its own default overwrite option and is
					// saved before the next. An exception stops the remaining documents and goes
					// to Util.processException, and super.install still runs.
					mud[i].setUserEntries(allUserEntries[i], mud[i].getDefaultOverwriteOption());
					mud[i].save();
			    
				}
			}
			catch (Exception e) {
				Util.processException(getServices(), this, e, "err");
			}
			super.install(support);
		}

	public void replace(ProductAction oldAction, ProductActionSupport support)
			throws ProductException {
		// After the base replace, install runs again, so the stored entries are written once more
		// into the documents at the install location.
		super.replace(oldAction, support);
		this.install(support);
	}

	/**
	 * Keeps each even-indexed element: {"u1","x","u2","y"} gives {"u1","u2"}. An odd trailing
	 * element is dropped, and a null argument throws NullPointerException.
	 */
	public String[] getUsersFromUserUserIDEntries(String[] userIDUserEntries) {
		String[] userIDs = new String[userIDUserEntries.length / 2];
		for (int i = userIDs.length - 1; i >= 0; i--) {
			userIDs[i] = userIDUserEntries[2*i];
		}
		return userIDs;
	}

	public void uninstall(ProductActionSupport support) throws ProductException {
			try {
				try {
					muse_home = "d:\\muse";
					muse_home = resolveString("$P(absoluteInstallLocation)");
				} catch (Throwable ex) {
				}

				UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home + "/factory/Users.properties");
				JaasConfigDocument jaasConfig = new JaasConfigDocument(muse_home + "/aas/jaas.config");
				JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/aas/jaas.policy");
				PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/aas/passwords.xml");
				HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home + "/aas/hosts.xml");
				GroupsXmlDocument groupsXml = new GroupsXmlDocument(muse_home + "/factory/profiles/groups.xml");

				MuseUsersDocument[] mud = {usersProperties, jaasConfig, jaasPolicy, passwordsXml, hostsXml, groupsXml};
				String[][] allUserEntries = {factoryUsersPropertiesUserEnties, aasJaasConfigEntries, aasJaasPolicyEntries, aasPasswordsXMLEntries, aasHostsXmlEntries, factoryProfilesGroupsXmlEntries};
				for (int i = 0; i < mud.length; i++) {
					// Only IDs are passed, so deletion goes by ID; a null entry array throws here,
					// skipping the remaining documents, and the catch below handles it.
					mud[i].deleteUserEntries(getUsersFromUserUserIDEntries(allUserEntries[i]));
					mud[i].save();
				}
				
			}
			catch (Exception e) {
				Util.processException(getServices(), this, e, "err");
			}
			super.uninstall(support);
	}

	/**
	 * These accessor pairs are the names FactoryUsersProductActionBeanInfo binds its six property
	 * descriptors to.
	 */
	public String[] getFactoryUsersPropertiesUserEnties() {
		return factoryUsersPropertiesUserEnties;
	}

	public void setFactoryUsersPropertiesUserEnties(String[] factoryUsersPropertiesUserEnties) {
		this.factoryUsersPropertiesUserEnties = factoryUsersPropertiesUserEnties;
	}

	public String[] getAasJaasConfigEntries() {
		return aasJaasConfigEntries;
	}

	public void setAasJaasConfigEntries(String[] aasJaasConfigEntries) {
		this.aasJaasConfigEntries = aasJaasConfigEntries;
	}

	public String[] getAasHostsXmlEntries() {
		return aasHostsXmlEntries;
	}

	public void setAasHostsXmlEntries(String[] aasHostsXmlEntries) {
		this.aasHostsXmlEntries = aasHostsXmlEntries;
	}

	public String[] getAasJaasPolicyEntries() {
		return aasJaasPolicyEntries;
	}

	public void setAasJaasPolicyEntries(String[] aasJaasPolicyEntries) {
		this.aasJaasPolicyEntries = aasJaasPolicyEntries;
	}

	public String[] getAasPasswordsXMLEntries() {
		return aasPasswordsXMLEntries;
	}

	public void setAasPasswordsXMLEntries(String[] aasPasswordsXMLEntries) {
		this.aasPasswordsXMLEntries = aasPasswordsXMLEntries;
	}

	public String[] getFactoryProfilesGroupsXmlEntries() {
		return factoryProfilesGroupsXmlEntries;
	}

	public void setFactoryProfilesGroupsXmlEntries(
		String[] factoryProfilesGroupsXmlEntries) {
		this.factoryProfilesGroupsXmlEntries = factoryProfilesGroupsXmlEntries;
	}
}
