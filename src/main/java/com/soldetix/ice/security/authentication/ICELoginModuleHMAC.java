package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICEGroupPrincipal;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.security.authentication.exceptions.ICEUserFailedLoginException;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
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
import org.xml.sax.SAXException;

/**
 * HMAC verification validation.
 */
public class ICELoginModuleHMAC implements LoginModule {

	/**
    * The configuration file location, with unresolved variables.
    */
   public static final String CONFIGURATION_FILE = "${MUSE_HOME}" + File.separator + "aas" + File.separator + "hmac.xml";
   
	/** The configuration file location including path to it. */
	private String configurationFile = null;

	/** The user id. */
	private String userID = null;
	
	/** The user group. */
	private String userGroup = null;
	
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
	 * Create a new <code>ICELoginModuleHMAC</code> object.
	 */
	public ICELoginModuleHMAC() {
		// nothing to do
	}

	/**
	 * Initialize a newly instantiate <code>LoginModule</code>.
	 * @see javax.security.auth.spi.LoginModule#initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
	 */
	@Override
	public final void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
		// options must be non-null. "config" is not checked here, but login() fails when it is
		// absent.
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

		if (callbackHandler == null)
			// Error: no CallbackHandler available to garner authentication information from the user
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, (ICELog)null, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[]{"CallbackHandler"}));

		Callback callbacks[] = new Callback[1];
		callbacks[0] = new ICECallback();
		ICECallback iceCallback = null;

		// retrieve the subject, the log and the parameters from the callback
		try {
			callbackHandler.handle(callbacks);
			iceCallback = (ICECallback)callbacks[0];
			this.iceSubject = ((ICECallback)callbacks[0]).getSubject();
			this.log = ((ICECallback)callbacks[0]).getLog();
			// Checked for presence below. commit() uses this value as the user principal name, the
			// sharedState "userID" entry and the ICE subject's user name.
			userID = ((ICECallback)callbacks[0]).getParameter("userID");

			if (iceCallback.getResourceBundle() != null)
				// get resource bundle
				resourceBundle = iceCallback.getResourceBundle();
	
			if (iceSubject.getSubject() != null)
				// get the subject from the iceSubject
				this.subject = iceSubject.getSubject();
			else
				iceSubject.setSubject(this.subject);
		}
		catch (IOException e) {
			// log may still be null here, because the handler can fail before the callback
			// supplied it.
			if (log != null) log.log(ICELog.ERROR, this, e.toString());
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_GENERAL, new String[]{"Login", e.toString()}));
		}
		catch (UnsupportedCallbackException e) {
			if (log != null) log.log(ICELog.ERROR, this, "Login failed: " + e.getCallback().toString() + " not available to garner authentication information " + "from the user.");
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[]{e.getCallback().toString()}));
		}
	
		// verify the user ID
		if (userID == null) {
			log.log(ICELog.ERROR, this, "Login failed: User ID not present. Nothing to authenticate.");
			throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String[]{"User ID"}));
		}

		log.log(ICELog.NOTICE, this, "Authenticating user: " + userID + " with hmac signature.");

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

		Element rootElement = xmlDocument.getDocumentElement();

		// Returning false tells JAAS to ignore this module instead of failing the login.
		if (rootElement == null) {
			log.log(ICELog.ERROR, this, "Error reading the configuration files");
			return false;
		}
		
		try {
			// parameter holding the hmac signature
			String hmacParam = "";
			// parameter holding the timestamp
			String tsParam = "";
			// maximum allowed timestamp offset
			int tsExpiry = 30000;
			// hmac algorithm
			String algorithm = "HmacSHA1";
			// hmac secret
			String secret = "<HMAC_SECRET>";
			// separator
			String separator = ".";
			// used params
			String[] params = new String[] {};
			// read configuration
			for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
				// loop on children elements
				if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
					// get current element name
					String currentNodeName = currentNode.getNodeName();
					// Only direct child elements of the root are read. Unknown names are ignored,
					// a repeated element overrides the earlier one, and missing elements keep the
					// defaults set above.
					if ("HMAC_PARAM".equals(currentNodeName))
						// get hmac parameter
						hmacParam = ICEXmlUtil.getNodeValue(currentNode).trim();
					else if ("TS_PARAM".equals(currentNodeName))
						// get timestamp parameter
						tsParam = ICEXmlUtil.getNodeValue(currentNode).trim();
					else if ("TS_EXPIRY".equals(currentNodeName)) {
						// get maximum allowed timestamp offset
						String tsExp = ICEXmlUtil.getNodeValue(currentNode).trim();
						// TS_EXPIRY is read in seconds and stored in milliseconds, so "60" becomes
						// 60000. A non-numeric value leaves the earlier value in place.
						try {
							tsExpiry = Integer.parseInt(tsExp);
							tsExpiry *= 1000L;
						} catch (NumberFormatException e) {}
					}
					else if ("ALGORITHM".equals(currentNodeName))
						// get algorithm
						algorithm = ICEXmlUtil.getNodeValue(currentNode).trim();
					else if ("USED_PARAMS".equals(currentNodeName))
						// get used parameters for building hashed string
						params = ICEXmlUtil.getChildrenValues((Element)currentNode, "PARAM");
					else if ("SEPARATOR".equals(currentNodeName))
						// get hashed string separator
						separator = ICEXmlUtil.getNodeValue(currentNode).trim();
					else if ("SECRET".equals(currentNodeName))
						// get hmac secret
						secret = ICEXmlUtil.getNodeValue(currentNode).trim();
				}
			}
			
			String reqSig = ((ICECallback)callbacks[0]).getParameter(hmacParam);
			String ts = ((ICECallback)callbacks[0]).getParameter(tsParam);
			// A non-numeric ts makes the parse below throw NumberFormatException. The catch at the
			// end turns that into the same generic login failure.
			if (reqSig == null || ts == null) {
				log.log(ICELog.NOTICE, this, "Timestamp and signature parameters are mandatory.");
				throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN, new String[]{}));
			}
			
			// get request timestamp in seconds
			long reqTS = Long.parseLong(ts);
			// convert to milliseconds
			reqTS *= 1000L;

			// the hashed string
			StringBuilder strB = new StringBuilder();
			boolean first = true;
			// Example with separator ".": params {a, b, c} with a="x", b absent and c="z" give
			// "x.z". An absent parameter is skipped together with its separator, and the first
			// present value gets no leading separator.
			for (String param : params) {
				String value = ((ICECallback)callbacks[0]).getParameter(param);
				if (value != null) {
					if (!first)
						strB.append(separator);
					else
						first = false;
					strB.append(value);
				}
			}
			
			log.log(ICELog.DEBUG, this, "Creating signature for the value: " + strB.toString());
			
			// get the hex string of hmac
			String result = hmac(strB.toString(), secret, algorithm);
			
			// This is exact String equality on the hex text returned by hmac(), so the client must
			// send that same hex form. Only parameters listed in USED_PARAMS enter the signed
			// string, so the timestamp is covered only when tsParam is among them.
			if (!reqSig.equals(result)) {
				log.log(ICELog.NOTICE, this, "Invalid signature for parameters: " + Arrays.toString(params) + "=" + strB.toString() + ". Received " + reqSig + ".");
				throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN, new String[]{}));
			}

			// get current timestamp
			long now = (new Date()).getTime();
			// Both sides are in milliseconds: ts "1000" seconds becomes 1000000 ms. With the
			// default 30000, a request passes if it lies within 30 seconds of server time in
			// either direction, since the difference is taken as an absolute value.
			if (Math.abs(now - reqTS) > tsExpiry) {
				log.log(ICELog.NOTICE, this, "Timestamp offset is too big for parameters: " + Arrays.toString(params) + "=" + strB.toString() + ". Received " + reqTS / 1000 + ", server timestamp: " + now / 1000 + ".");
				throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN, new String[]{}));
			}

			succeeded = true;
			return true;
		}
		catch (Exception ex) {
			// Every failure in this block leaves as the same ICEUserFailedLoginException message,
			// including an unknown algorithm or a bad timestamp. The cause is logged only for
			// other exception types.
			if (!(ex instanceof ICEUserFailedLoginException))
				// hide received exception
				log.log(ICELog.NOTICE, this, "Something went unexpected. Exception's message: " + ex.getMessage());
			throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN, new String[]{}));				
		}
	}

	/**
	 * This method is called if the LoginContext's overall authentication succeeded (phase 2).
	 * @return true only if this LoginModule's own authentication attempt succeeded.
	 * @see javax.security.auth.spi.LoginModule#commit()
	 * @exception LoginException if the commit fails.
	 */
	@Override
	public final boolean commit() throws LoginException {
		if (succeeded == false) {
			log.log(ICELog.DEBUG, this, "Authentication failed. Cannot proceed to phase 2");
			return false;
		}
		else {
			log.log(ICELog.DEBUG, this, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
			// add a Principal (authenticated identity) to the Subject
			// assume the user we authenticated is the UserPrincipal
			userPrincipal = new ICEUserPrincipal();
			// The same userID also goes into sharedState and the ICE subject below, so later
			// modules in this login see the name this module accepted.
			userPrincipal.setUserName(userID);

			if (!subject.getPrincipals().contains(userPrincipal))
				subject.getPrincipals().add(userPrincipal);

			// add a Principal (authenticated identity) to the Subject
			// assume the user we authenticated is the groupPrincipal
			if (userGroup != null && userGroup.length() > 0) {
				groupPrincipal = new ICEGroupPrincipal();
				groupPrincipal.setUserGroup(userGroup);

				if (!subject.getPrincipals().contains(groupPrincipal))
					subject.getPrincipals().add(groupPrincipal);
			}

			// add the user ID to the state
			sharedState.put("userID", userID);

			if (userGroup != null && userGroup.length() > 0)
				// add the user group to the state
				sharedState.put("userGroup", userGroup);

			// set the user name for the subject
			iceSubject.setUserName(userID);
			if (userGroup != null && userGroup.length() > 0)
				// set the user group for the subject
				iceSubject.setUserGroup(userGroup);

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
		// Three states are handled. If login() failed, this returns false and there is nothing to
		// undo. If login() passed but commit() did not, the login state is cleared. If both
		// passed, the principals are removed through logout().
		if (succeeded == false) {
			log.log(ICELog.DEBUG, this, "Login failed. Aborting...");
			return false;
		}
		else if (succeeded == true && commitSucceeded == false) {
			log.log(ICELog.DEBUG, this, "Authentication failed. Aborting...");
			// logon succeeded, but another required login module failed in the commit phase
			succeeded = false;
			userPrincipal = null;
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
		if (groupPrincipal != null)
			subject.getPrincipals().remove(groupPrincipal);
		// The result reports whether the user principal was present in the subject's principal set
		// and was removed.
		return subject.getPrincipals().remove(userPrincipal);
	}

	/**
	 * Get the hex string of hmac.
	 * @param value the value to hash
	 * @param key the hash key
	 * @param algorithm the hash algorithm
	 * @return the hex string of hmac
	 */
	public static String hmac(String value, String key, String algorithm) {
		try {
			// get the bytes of the hmac key
			byte[] keyBytes = key.getBytes("UTF-8");
			// Key and value are both encoded as UTF-8. Any failure, such as an algorithm name Mac
			// does not know, is rethrown unchecked, and login() reports it as the generic failure.
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, algorithm);
			Mac mac = Mac.getInstance(algorithm);
			// initialize hmac with key
			mac.init(signingKey);
			// get the hmac of value
			byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));
			return ICEPasswordUtil.toHex(rawHmac);
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	}

	/**
	 * Main method
	 * @param args arguments
	 */
	public static void main(String args[]) {
		// Prints the current time in seconds and signatures over "."-joined strings, the same
		// joined form that login() builds before comparing.
		long sec = System.currentTimeMillis() / 1000;
		System.out.println("ts = " + (sec));
		System.out.println("0 = " + hmac("MuseSearch." + sec, "<HMAC_SECRET>", "HmacSHA1"));
		System.out.println("1 = " + hmac("SampleClientHMAC.203.0.113.10.1460972244", "<HMAC_SECRET_2>", "HmacSHA1"));
		System.out.println("2 = " + hmac("SampleClientHMAC.203.0.113.20.1460972244", "<HMAC_SECRET_2>", "HmacSHA1"));
	}
}
