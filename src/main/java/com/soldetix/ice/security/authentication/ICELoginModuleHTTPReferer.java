package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICEGroupPrincipal;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.security.authentication.exceptions.ICEUserFailedLoginException;
import com.soldetix.ice.util.ICERegExpUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.ResourceBundle;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * HTTP Referer verification.
 */
public class ICELoginModuleHTTPReferer implements LoginModule {

	/**
    * The configuration file location, with unresolved variables.
    */
   public static final String CONFIGURATION_FILE = "${ICE_HOME}" + File.separator + "profiles" + File.separator + "ICELoginModuleHTTPReferer.xml"; 
   
	/** The configuration file location including path to it. */
	private String configurationFile = null;

	/** The user id. */
	private String userID = null;
	
	/** The user group. */
	private String userGroup = null;
	
	/** The user HTTP Referer. */
	private String userReferer = null;
	
	/** The ICE subject. */
	private ICESubject iceSubject = null;
	
	/**
  	 * The subject representing the user currently authenticated. This subject is updated and associated with the current acc_control_context if the login method and the commit method both succeed.
  	 */
	private Subject subject = null;
	
	/**
  	 * The callback handler known and specified at application runtime.
  	 */
	private CallbackHandler callbackHandler = null;
	
	/**
  	 * Represents state which can be saved and shared among configured login modules. This map is available to all configured login module instances. When a login module adds a state pair to the sharedState map, the login module must use the name "userID".
  	 */
	private Map sharedState = null;
	
	/**
  	 * Represents options configured for this login module.
  	 */
	private Map<Object, Object> options = null;

	/**
  	 * The authentication state (phase 1).
  	 */
	private boolean succeeded = false;
	
	/**
  	 * Cumulative authentication success (phase 2).
  	 */
	private boolean commitSucceeded = false;

	/**
  	 * The user principal.
  	 */
	private ICEUserPrincipal userPrincipal = null;
	
	/**
  	 * The group principal.
  	 */
	private ICEGroupPrincipal groupPrincipal = null;

	/**
  	 * The log interface.
  	 */
	private ICELog log = null;
	
	/**
   	 * The resource bundle.
   	 */
	private ResourceBundle resourceBundle = null;
	
	/**
	 * Create a new <code>ICELoginModuleHTTPReferer</code> object.
	 */
	public ICELoginModuleHTTPReferer() {
		// nothing to do
	}

	/**
	 * Initialize a newly instantiate <code>LoginModule</code>.
	 * @see javax.security.auth.spi.LoginModule#initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
	 */
	@Override
	public final void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
		// Stored as given; login may replace subject with the one held by the ICESubject.
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;
	
		// get options
		this.configurationFile = (String)options.get("config");
	}

	/**
	 * Authenticate the <code>Subject</code> (phase 1).
	 * @return true in all cases (this <code>LoginModule</code> should not be ignored), or false
	 * @see javax.security.auth.spi.LoginModule#login()
	 * @exception LoginException if the authentication fails.
	 */
	@Override
	public final boolean login() throws LoginException {
		// get resource bundle
		resourceBundle = ICECore.getICEResourceBundle();

		// No log is available yet, so the message is built without one.
		if (callbackHandler == null)
			// Error: no CallbackHandler available to garner authentication information from the user
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, (ICELog)null, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[]{"CallbackHandler"}));

		Callback callbacks[] = new Callback[1];
		callbacks[0] = new ICECallback();
		ICECallback iceCallback = null;

		// retrieve the subject, the log, the user ID and the referer from the callback
		try {
			callbackHandler.handle(callbacks);
			iceCallback = (ICECallback)callbacks[0];
			this.iceSubject = ((ICECallback)callbacks[0]).getSubject();
			this.log = ((ICECallback)callbacks[0]).getLog();
			userID = ((ICECallback)callbacks[0]).getParameter("userID");
			userReferer = ((ICECallback)callbacks[0]).getParameter("userReferer");

			// A bundle supplied by the callback replaces the core bundle for all later messages.
			if (iceCallback.getResourceBundle() != null)
				// get resource bundle
				resourceBundle = iceCallback.getResourceBundle();
	
			// The Subject carried by the ICESubject takes precedence. Otherwise the one given to
			// initialize is stored into it, so commit adds principals to the Subject both objects
			// share.
			if (iceSubject.getSubject() != null)
				// get the subject from the iceSubject
				this.subject = iceSubject.getSubject();
			else
				iceSubject.setSubject(this.subject);
		}
		catch (IOException e) {
			// The log is read from the callback, so it may still be null if handle failed.
			if (log != null) log.log(ICELog.ERROR, this, e.toString());
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_GENERAL, new String[]{"Login", e.toString()}));
		}
		catch (UnsupportedCallbackException e) {
			if (log != null) log.log(ICELog.ERROR, this, "Login failed: " + e.getCallback().toString() + " not available to garner authentication information " + "from the user.");
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[]{e.getCallback().toString()}));
		}
	
		// verify the user ID
		if (userID == null) {
			// From here on the log is used without a null check, so the callback must supply one.
			log.log(ICELog.ERROR, this, "Login failed: User ID not present. Nothing to authenticate.");
			throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String[]{"User ID"}));
		}

		log.log(ICELog.NOTICE, this, "Authenticating user: " + userID + " with referer " + userReferer + "...");

		// The file path comes only from the "config" option. Without it, login fails before any
		// file is read.
		if (configurationFile == null) {
			log.log(ICELog.ERROR, this, "Configuration file not set in jaas.config.");
			throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_NO_HOST_FILE, new String[]{}));
		}

		// resolve the variables in the configuration file location
		String configurationLocation = ICEConfiguration.resolveVariables(configurationFile);

		log.log(ICELog.NOTICE, this, "Configuration file location: " + configurationLocation);

		Document xmlDocument = null;

		try {
			xmlDocument = ICEXmlUtil.createXmlDocument(new File(configurationLocation), false);
		}
		catch (IOException e) {
			log.log(ICELog.ERROR, this, "Login failed: " + e.getMessage());
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_GENERAL, new String[]{"Login", e.getLocalizedMessage()}));
		}
		catch (SAXException e) {
			// A SAXException wrapping another exception reports the wrapped cause's message
			// instead of its own.
			if (e.getException() != null) {
				log.log(ICELog.ERROR, this, "Login failed: " + e.getException().getMessage());
				throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_GENERAL, new String[]{"Login", e.getException().getLocalizedMessage()}));
			}
			else {
				log.log(ICELog.ERROR, this, "Login failed: " + e.getMessage());
				throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_GENERAL, new String[]{"Login", e.getLocalizedMessage()}));
			}
		}

		boolean userFound = false;

		// Returning false makes JAAS ignore this module rather than count it as a failure.
		if (xmlDocument.getDocumentElement() == null) {
			log.log(ICELog.ERROR, this, "Error reading the configuration files");
			return false;
		}
		
		// get users rules
		// for each user rule in the configuration file
		// check if the <ID> tag matches the user ID
		NodeList nodeList = xmlDocument.getDocumentElement().getElementsByTagName("USER_RULE");
		// Every USER_RULE element below the root is visited, at any depth. The first one whose ID
		// equals the user ID decides the outcome, because every path through it returns or throws,
		// so later rules with the same ID are never read.
		for (int k = 0; k < nodeList.getLength(); k++) {
			Element node = (Element)nodeList.item(k);

			String currentUserID = ICEXmlUtil.getChildValue(node, "ID");

			try {
				// The ID comparison is exact and case-sensitive.
				if (currentUserID != null && currentUserID.equals(userID)) {
					// get the user group, used in the commit phase
					userGroup = ICEXmlUtil.getChildValue(node, "GROUP");
					
					// user was found in the xml
					userFound = true;
	
					// check the user's rules (allow, deny) against the referer
	
					NodeList listchild = node.getChildNodes();
					int nl = listchild.getLength();
	
					// Rules are checked in document order and the first ALLOW or DENY whose
					// template matches wins, so a DENY placed before a broader ALLOW takes
					// precedence. Text and comment children are skipped by the element test.
					for (int i = 0; i < nl; i++) {
						Node n = listchild.item(i);
	
						// for each ALLOW or DENY rule
						if (n.getNodeType() == Node.ELEMENT_NODE && (n.getNodeName().equals("ALLOW") || n.getNodeName().equals("DENY"))) {
							// get the referer template
							String currentUserHostTemplate = n.getFirstChild() != null ? n.getFirstChild().getNodeValue() : null;
							// get rule
							boolean isAllowRule = n.getNodeName().equals("ALLOW");
	
							// matchReferer gives false when the request has no referer, so such a
							// request matches no rule and ends in the no-permission failure below.
							boolean result = matchReferer(userReferer, currentUserHostTemplate);
	
							log.log(ICELog.DEBUG, this, "Check rule: " + currentUserHostTemplate + " type " + n.getNodeName() + " with :" + userReferer + " result :" + result);
							
							// if user Referer is matched with a template from the configuration
							if (currentUserHostTemplate != null && result == true) {
								// An ALLOW match makes login return true. A DENY match throws at
								// once and no later rule is consulted.
								succeeded = isAllowRule; // isAllowRule means true or false (allow or deny)
								if (succeeded == true)
									return succeeded;
								else {
									throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_DENY_ACCESS, new String[]{userReferer}));
								}
							}
						}
					}
	
					// user does not have 'allow' permission (default it is deny -> user does not have permission)
					succeeded = false;

					// The user is listed but no template matched, so access is refused even when a
					// GROUP is configured.
					throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_NO_PERMISSION, new String[]{userReferer}));
				}
			}
			catch (NullPointerException e) {
		      // A NullPointerException raised while this user's rules are evaluated is reported as
		      // a general login error.
		      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[]{"Login", e.getLocalizedMessage()}));
		    }
		}

		if (userFound == false) {
			// user was not found - default deny
			succeeded = false;

			throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_USER_NOT_FOUND, new String[]{userID}));
		}
		
		return false;
	}

	/**
	 * This method is called if the LoginContext's overall authentication succeeded (phase 2).
	 * @return true only if this LoginModule's own authentication attempt succeeded.
	 * @see javax.security.auth.spi.LoginModule#commit()
	 * @exception LoginException if the commit fails.
	 */
	@Override
	public final boolean commit() throws LoginException {
		// Only a true result from login leads to principals being added.
		if (succeeded == false) {
			log.log(ICELog.DEBUG, this, "Authentication failed. Cannot proceed to phase 2");
			return false;
		}
		else {
			log.log(ICELog.DEBUG, this, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
			// add a Principal (authenticated identity) to the Subject
			// assume the user we authenticated is the UserPrincipal
			userPrincipal = new ICEUserPrincipal();
			userPrincipal.setUserName(userID);

			if (!subject.getPrincipals().contains(userPrincipal))
				subject.getPrincipals().add(userPrincipal);

			// add a Principal (authenticated identity) to the Subject
			// assume the user we authenticated is the groupPrincipal
			if (userGroup != null && userGroup.length() > 0) {
				// Kept in a field so logout can remove the same group principal later. A missing
				// or empty GROUP adds no group principal.
				groupPrincipal = new ICEGroupPrincipal();
				groupPrincipal.setUserGroup(userGroup);

				if (!subject.getPrincipals().contains(groupPrincipal))
					subject.getPrincipals().add(groupPrincipal);
			}

			// add the user ID to the state
			sharedState.put("userID", userID);

			// Later login modules read the keys "userID" and, when a group exists, "userGroup"
			// from the shared state.
			if (userGroup != null && userGroup.length() > 0)
				// add the user group to the state
				sharedState.put("userGroup", userGroup);

			// set the user name for the subject
			iceSubject.setUserName(userID);
			if (userGroup != null && userGroup.length() > 0)
				// set the user group for the subject
				iceSubject.setUserGroup(userGroup);

			// Set only once the principals are in place. abort uses it to tell a phase-two failure
			// from a failure elsewhere.
			commitSucceeded = true;

			log.log(ICELog.DEBUG, this, "Phase 2 of authentication succeeded. Proceeding...");
			log.log(ICELog.NOTICE, this, "Authentication succeeded.");
			return true;
		}
	}

	/**
	 * This method is called if the LoginContext's overall authentication failed.
	 * @return false if this module's own login failed, true otherwise.
	 * @see javax.security.auth.spi.LoginModule#abort()
	 */
	@Override
	public final boolean abort() throws LoginException {
		// There are three cases: login itself failed, login succeeded but this commit did not
		// complete, or this module committed and the overall login still failed.
		if (succeeded == false) {
			log.log(ICELog.DEBUG, this, "Login failed. Aborting...");
			return false;
		}
		else if (succeeded == true && commitSucceeded == false) {
			log.log(ICELog.DEBUG, this, "Authentication failed. Aborting...");
			// logon succeeded, but another required login module failed in the commit phase
			succeeded = false;
			// Resetting succeeded makes a later commit on this instance return false.
			userPrincipal = null;
			userReferer = null;
		}
		else {
			log.log(ICELog.DEBUG, this, "Authentication succeeded, but someone else commit failed... Logout.");
			// overall authentication succeeded and commit succeeded, but someone else's commit failed
			logout();
		}
		return true;
	}

	/**
	 * Logout the specified <code>Subject</code>.
	 * @see javax.security.auth.spi.LoginModule#logout()
	 */
	@Override
	public final boolean logout() throws LoginException {
		log.log(ICELog.DEBUG, this, "Log out.");
		succeeded = false;
		succeeded = commitSucceeded;
		userReferer = null;
		// The group principal is removed too, but the return value reflects only whether the user
		// principal was present.
		if (groupPrincipal != null)
			subject.getPrincipals().remove(groupPrincipal);
		return subject.getPrincipals().remove(userPrincipal);
	}
	
	/**
	* Method to match a referer with the rule.
   * @param referer the current referer
   * @param refererTemplate the current referer template
   * @return true if current referer matches rule.
   */
  private static boolean matchReferer(String referer, String refererTemplate) {
    // A missing referer or empty rule text never matches.
    if (referer == null || refererTemplate == null) {
      // nothing to match
      return false;
    }
    return ICERegExpUtil.match(referer.toLowerCase(), refererTemplate.toLowerCase());
  }
}
