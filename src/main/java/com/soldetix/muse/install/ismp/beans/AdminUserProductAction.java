/*
 * Copies the user entries of one console product into five configuration files. At build time, it
 * finds the product ID on an enclosing feature's install condition, lists that product's user IDs
 * from MuseConsoles.xml, and has each of five documents under MUSE_HOME load each user's entry. It
 * then stores what they loaded as string arrays in bean properties. Install and replace write
 * those arrays into the same five files under the install location, and uninstall deletes those
 * users from them. In every method the mud array and the entry arrays must stay in the same order,
 * because they are paired by index.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.GenericCommentedFile;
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
import com.installshield.product.ProductException;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;

import java.util.Enumeration;
import java.util.Iterator;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Copies the admin user entries of a console product into the admin and aas configuration files.
 *
 */
public class AdminUserProductAction extends ProductAction {

	String muse_home;

	/**
	 * Uninstall reads this array and the four below it as alternating user ID and entry items.
	 */
	private String[] adminUsersPropertiesUserEnties;
	private String[] aasJaasConfigEntries;
	private String[] aasJaasPolicyEntries;
	private String[] aasPasswordsXMLEntries;
	private String[] aasHostsXmlEntries;
	private String[] adminWwwIndexHtmlEntries;

	public AdminUserProductAction() {
		super();
		muse_home = null;
		adminUsersPropertiesUserEnties = null;
		aasJaasConfigEntries = null;
		aasJaasPolicyEntries = null;
		aasPasswordsXMLEntries = null;
		aasHostsXmlEntries = null;
		adminWwwIndexHtmlEntries = null;
	}

		/**
		 * Walks from this bean up through its parents in the product tree and returns the ID of
		 * the first ShouldInstallProductProductBeanCondition found on a ProductFeature. Features
		 * without such a condition are passed over, and null is returned when the root is reached
		 * without one.
		 */
		public String getProductID () {

				ProductTree pt = this.getProductTree();
				for( ProductBean pb = this; pb != null; pb = pt.getParent( pb ) ) {

					if ( pb instanceof ProductFeature ) {

						ProductFeature pf = ( ProductFeature ) pb;
						Enumeration cs = pf.getConditionSet().conditions();

						while ( cs.hasMoreElements() ) {

							Object cond = cs.nextElement();

							if ( cond instanceof ShouldInstallProductProductBeanCondition ) {

								ShouldInstallProductProductBeanCondition cnd = ( ShouldInstallProductProductBeanCondition ) cond;
								return cnd.getProductID();
							}
						}
					}
				}
				return null;
		}

	public void build( ProductBuilderSupport support ) {

		// This default survives only if resolveString throws; once resolution succeeds, the ID
		// comes from getProductID and may be null.
		String productID = "MUSE_MANAGEMENT_CONSOLE";

		muse_home = "c:\\tmp\\muse";
		try {
			muse_home = this.resolveString( "$A(MUSE_HOME)" );
			productID = null;
			productID = getProductID();
		} catch( Throwable t ) {}

		// A null ID is only logged, and the query below then contains the text null.
		if (productID == null) {

			System.out.println( "ERROR: Cannot get productID for bean: " +  this.getBeanId() + ":" + this.getDisplayName() );
		}

		try {

			// The XPath picks the ID of each USER inside the MUSE-CONSOLE whose ID equals
			// productID.
			Document museConsolesXML = XMLUtils.parseXML( muse_home + "/admin/MuseConsoles.xml" );

			/* obtain the users in this product  */
			NodeIterator nl = XPathAPI.selectNodeIterator( museConsolesXML.getDocumentElement(), "/MUSE-CONSOLES/MUSE-CONSOLE[ID='" + productID + "']/USER/ID" );

			java.util.ArrayList users = new java.util.ArrayList();

			Node n;
			while( ( n = nl.nextNode() ) != null ) {
				users.add( XMLUtils.getXMLElementValue( n ) );
			}

			UsersPropertiesDocument usersProperties = new UsersPropertiesDocument( muse_home + "/admin/Users.properties" );
			JaasConfigDocument jaasConfig = new JaasConfigDocument( muse_home + "/aas/jaas.config" );
			JaasPolicyDocument jaasPolicy = new JaasPolicyDocument( muse_home + "/aas/jaas.policy" );
			PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument( muse_home + "/aas/passwords.xml" );
			HostsXmlDocument hostsXml = new HostsXmlDocument( muse_home + "/aas/hosts.xml" );

			MuseUsersDocument mud[] = {
					usersProperties, jaasConfig,
					jaasPolicy, passwordsXml,
					hostsXml
			};

			for( Iterator it = users.iterator(); it.hasNext(); /* nothing */ ) {

				String user = ( String ) it.next();

				// Every document loads an entry for every user found.
				for( int i = mud.length-1; i >= 0; i-- ) {
					mud[i].loadUserEntry( user );
				}
			}

			// Stored only if everything above succeeded; on an exception the fields keep their
			// earlier values.
			aasJaasConfigEntries = jaasConfig.getAlternateStringLoadedUserEntries();
			aasJaasPolicyEntries = jaasPolicy.getAlternateStringLoadedUserEntries();
			aasPasswordsXMLEntries = passwordsXml.getAlternateStringLoadedUserEntries();
			aasHostsXmlEntries = hostsXml.getAlternateStringLoadedUserEntries();
			adminUsersPropertiesUserEnties = usersProperties.getAlternateStringLoadedUserEntries();

		} catch ( Exception e ) {

			// Errors are reported rather than thrown, so bean-local imports and super.build still
			// run.
			Util.processException( getServices(), this, e, "err" );
		}

		Util.addBeanLocalImports( this, support );
		super.build( support );

	}

	public void print ( String[] values ) {

		for (int i=0; i<values.length; i++) {
			System.out.println( values[i]);
		}
	}

	public void install( ProductActionSupport support ) throws ProductException {

		try {
           // Kept only if resolveString throws.
           muse_home = "d:\\muse";
			muse_home = this.resolveString( "$P(absoluteInstallLocation)" );
		} catch( Throwable t ) {}

		try {

			UsersPropertiesDocument usersProperties = new UsersPropertiesDocument( muse_home + "/admin/Users.properties" );
			JaasConfigDocument jaasConfig = new JaasConfigDocument( muse_home + "/aas/jaas.config" );
			JaasPolicyDocument jaasPolicy = new JaasPolicyDocument( muse_home + "/aas/jaas.policy" );
			PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument( muse_home + "/aas/passwords.xml" );
			HostsXmlDocument hostsXml = new HostsXmlDocument( muse_home + "/aas/hosts.xml" );

			MuseUsersDocument mud[] = {
					usersProperties, jaasConfig,
					jaasPolicy, passwordsXml,
					hostsXml
			};

			// Same order as mud: entries at index i belong to the document at index i.
			String[][] allUserEntries = {
				adminUsersPropertiesUserEnties, aasJaasConfigEntries,
				aasJaasPolicyEntries, aasPasswordsXMLEntries,
				aasHostsXmlEntries
			};

			for ( int i = 0; i < mud.length; i++ ) {

				// Each document gets its entries with its own default overwrite option and is
				// saved at once. An exception stops the remaining documents and goes to
				// processException.
				mud[i].setUserEntries( allUserEntries[i],
				                       mud[i].getDefaultOverwriteOption() );
				mud[i].save();
			}

		} catch ( Exception e ) {
			Util.processException( getServices(), this, e, "err" );
		}

		super.install( support );
	}

	public void replace( ProductAction oldAction,
						 ProductActionSupport support ) throws ProductException {

		super.replace( oldAction, support );
		this.install( support);
	}

	/**
	 * Returns the even-indexed items of an alternating ID and entry array. The length is halved
	 * with rounding down, so [u1, e1, u2, e2, x] gives [u1, u2] and the trailing item is ignored.
	 */
	public String[] getUsersFromUserUserIDEntries( String[] userIDUserEntries ) {

		String[] userIDs = new String[userIDUserEntries.length/2];

		for( int i=userIDs.length-1; i>=0; i-- ) {
			userIDs[i] = userIDUserEntries[2*i];
		}
		return userIDs;
	}

	public void uninstall( ProductActionSupport support ) throws ProductException {

		try {

			try {
               muse_home = "d:\\muse";
               muse_home = this.resolveString( "$P(absoluteInstallLocation)" );
          	} catch( Throwable t ) {}

			UsersPropertiesDocument usersProperties = new UsersPropertiesDocument( muse_home + "/admin/Users.properties" );
			JaasConfigDocument jaasConfig = new JaasConfigDocument( muse_home + "/aas/jaas.config" );
			JaasPolicyDocument jaasPolicy = new JaasPolicyDocument( muse_home + "/aas/jaas.policy" );
			PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument( muse_home + "/aas/passwords.xml" );
			HostsXmlDocument hostsXml = new HostsXmlDocument( muse_home + "/aas/hosts.xml" );
			GenericCommentedFile adminWwwIndexHtml = new GenericCommentedFile( muse_home + "/admin/www/index.html",
			                                            "<!--", "-->",
			                                            "<!-- END: Muse Consoles -->" );

			MuseUsersDocument mud[] = {
					usersProperties, jaasConfig,
					jaasPolicy, passwordsXml,
					hostsXml
			};

			String[][] allUserEntries = {
				adminUsersPropertiesUserEnties, aasJaasConfigEntries,
				aasJaasPolicyEntries, aasPasswordsXMLEntries,
				aasHostsXmlEntries
			};

			for ( int i = 0; i < mud.length; i++ ) {

				// A document whose stored entries are null is neither changed nor saved.
				if ( allUserEntries != null && allUserEntries.length > 0 && allUserEntries[i] != null ) {

					mud[i].deleteUserEntries(
						getUsersFromUserUserIDEntries( allUserEntries[i] ) );
					mud[i].save();
				}
			}

		} catch ( Exception e ) {

			Util.processException( getServices(), this, e, "err" );
		}

		super.uninstall( support );
	}

	public String[] getAdminUsersPropertiesUserEnties() {
		return adminUsersPropertiesUserEnties;
	}

	public void setAdminUsersPropertiesUserEnties( String[] adminUsersPropertiesUserEnties ) {
		this.adminUsersPropertiesUserEnties = adminUsersPropertiesUserEnties;
	}

	public String[] getAasJaasConfigEntries() {
		return aasJaasConfigEntries;
	}

	public void setAasJaasConfigEntries( String[] jaasConfigEntries ) {
		aasJaasConfigEntries = jaasConfigEntries;
	}

	public String[] getAasHostsXmlEntries() {
		return aasHostsXmlEntries;
	}

	public void setAasHostsXmlEntries( String[] hostsXmlEntries ) {
		aasHostsXmlEntries = hostsXmlEntries;
	}

	public String[] getAasJaasPolicyEntries() {
		return aasJaasPolicyEntries;
	}

	public void setAasJaasPolicyEntries( String[] jaasPolicyEntries ) {
		aasJaasPolicyEntries = jaasPolicyEntries;
	}

	public String[] getAasPasswordsXMLEntries() {
		return aasPasswordsXMLEntries;
	}

	public void setAasPasswordsXMLEntries( String[] passwordsXMLEntries ) {
		aasPasswordsXMLEntries = passwordsXMLEntries;
	}

	public String[] getAdminWwwIndexHtmlEntries() {
		return adminWwwIndexHtmlEntries;
	}

	public void setAdminWwwIndexHtmlEntries( String[] adminWwwIndexHtmlEntries ) {
		this.adminWwwIndexHtmlEntries = adminWwwIndexHtmlEntries;
	}
}
