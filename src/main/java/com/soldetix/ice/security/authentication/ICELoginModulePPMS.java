/*
 * Authenticates a login against a stored personal profile, working as a JAAS login module. It can
 * also create a missing profile or email a lost password. initialize stores the handler and reads
 * the database and email-configuration locations from the options. login then fetches an
 * ICECallback through the handler, validates its parameters, and loads the profile with a
 * PersonalProfileManager. It then compares passwords, creates the profile, or hands off to
 * sendLostPassword. sendLostPassword renders the profile through a stylesheet and mails it, and it
 * always reports back with a FailedLoginException. commit, abort and logout only write log lines.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICEMailUtil;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManagerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;

import javax.mail.MessagingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

/**
 *
 *  Implementation of ICE LoginModule used for PPMS authentication.<br>
 *
 *  <br><br>
 *  Required ICECallback parameters (unless "personalID" is given):<br>
 *  - "userID": the name of the user
 *  - "wwwAuthID": the authentication ID of the user
 *  - "wwwAuthPwd": the password of the user
 *  <br><br>
 *
 *  Optional parameters:<br>
 *  - "personalID", "email", "createNewUser", "lostPassword", "emailFormat", "emailSubject"
 *
 *
 */
public class ICELoginModulePPMS  implements LoginModule {

    /**
     * Default for xmlDBLocation, but initialize overwrites that field with the "xmldbLocation"
     * option, so this value stays in effect only if initialize is never called.
     */
    private final String XML_DB_LOCATION = "xmldb:exist:http://admin:@localhost:8000/xmldb/exist/xmlrpc";
    /**
     * Used by sendLostPassword as the default sender and reply-to address when the configuration
     * file gives none.
     */
    private final String SUPPORT_EMAIL = "support@company.example";
    private final String SMTP_HOST = "localhost";
    private final int SMTP_PORT = 25;

    private Subject subject = null;
    private CallbackHandler callbackHandler = null;
    private Map sharedState = null;
    /**
     * Taken from the callback in login and read later by sendLostPassword for user properties and
     * the stylesheet folder, so login must have set it before any recovery email is built.
     */
    private ICESubject iceSubject = null;

    private Map options = null;

    private ICELog log = null;

    /**
     * Stays null after initialize when the "xmldbLocation" option is absent; login then returns
     * false unless the callback supplies its own manager.
     */
    private String xmlDBLocation = XML_DB_LOCATION;
    
    /**
     * Location of the email configuration read by sendLostPassword; if null, every lost-password
     * request ends in a recovery-failed error.
     */
    private String configurationFileLocation = null;

    /**
     * Starts as the core bundle in login and is replaced by the callback's bundle when one is
     * given, so later messages use the user's language.
     */
    private ResourceBundle resourceBundle = null;

    public ICELoginModulePPMS(){
    }

    /**
     * Initialize this <code>LoginModule</code>.
     *
     * <p> This method is called by the <code>LoginContext</code>
     * after this <code>LoginModule</code> has been instantiated.
     * The purpose of this method is to initialize this
     * <code>LoginModule</code> with the relevant information.
     * If this <code>LoginModule</code> does not understand
     * any of the data stored in <code>sharedState</code> or <code>options</code>
     * parameters, they can be ignored.
     *
     * <p>
     *
     * @param subject the <code>Subject</code> to be authenticated. <p>
     *
     * @param callbackHandler a <code>CallbackHandler</code> for communicating
     *			with the end user (prompting for usernames and
     *			passwords, for example). <p>
     *
     * @param sharedState state shared with other configured LoginModules. <p>
     *
     * @param options options specified in the login
     *			<code>Configuration</code> for this particular
     *			<code>LoginModule</code>. <p>
     *
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler,
				    Map sharedState, Map options) {

	// The shared state is stored but never read by the rest of this class.
	this.subject = subject;
	this.callbackHandler = callbackHandler;
	this.sharedState = sharedState;
	this.options = options;

    // Both options are assigned even when missing, which replaces the default location with null.
    xmlDBLocation = (String) options.get("xmldbLocation");
    configurationFileLocation = (String) options.get("emailConfigFile");
    }

    /**
     * Authenticate the user against the personal profile stored in the PPMS,
     * optionally creating the profile or sending a lost password email.
     *
     * <p>
     *
     * @return true if the authentication succeeded, false if this
     *		<code>LoginModule</code> should be ignored.
     * @exception FailedLoginException if the authentication fails. <p>
     *
     * @exception LoginException if this <code>LoginModule</code>
     *		is unable to perform the authentication.
     */
    public boolean login() throws LoginException {
        // Set before the null-handler check, so even that error message can be localized.
        resourceBundle = ICECore.getICEResourceBundle();

	if (callbackHandler == null)
	    throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] {"CallbackHandler"}));

        // Currently a no-op hook, called before the callback is handled.
        retrieveData();

        // A single ICECallback is filled in by the handler with the subject, log, bundle,
        // parameters and optionally a ready manager.
        Callback[] callbacks = new Callback[1];
	callbacks[0] = new ICECallback();

        ICECallback iceCallback = null;
        Hashtable parameters = null;
	try {
	    // Any exception here, including a wrong callback type from the cast, makes the module be
	    // ignored (returns false). On a first call the log is still null, so the message is
	    // dropped silently.
	    callbackHandler.handle(callbacks);
	    iceCallback = (ICECallback)callbacks[0];

            iceSubject = iceCallback.getSubject();

            // The subject is shared both ways: an existing Subject on the ICESubject takes
            // precedence, otherwise the one given to initialize is attached to it.
            if (iceSubject.getSubject() != null) {
                this.subject = iceSubject.getSubject();
            } else {
                iceSubject.setSubject(this.subject);
            }

            if (iceCallback.getResourceBundle() != null) {
                resourceBundle = iceCallback.getResourceBundle();
            }

            // From here on, log() actually writes, since the helper skips messages while this
            // field is null.
            log = iceCallback.getLog();

            parameters = iceCallback.getParameters();
	} catch (Exception e) {
            log(ICELog.ERROR, e.getMessage());

            return false;
	}

        // A personalID bypasses the userID/wwwAuthID/password checks below and, later, the
        // password comparison itself.
        String personalID = (String)parameters.get("personalID");
        String userID = (String)parameters.get("userID");
        String wwwAuthID = (String)parameters.get("wwwAuthID");
        String wwwAuthPwd = (String)parameters.get("wwwAuthPwd");
        String email = (String)parameters.get("email");

        boolean create = false;
        // Boolean.valueOf yields true only for "true" in any letter case, so a missing or other
        // value such as "yes" means no recovery.
        boolean lostPassword = Boolean.valueOf((String) parameters.get("lostPassword")).booleanValue();
        String emailFormat = null;
        String emailSubject = null;
        if (lostPassword) {
            emailFormat = (String)parameters.get("emailFormat");
            emailSubject = (String)parameters.get("emailSubject");
        }

        if (personalID == null) {
            // Whitespace-only values count as missing; for example userID "  " fails with the
            // generic login error.
            if (userID == null || wwwAuthID == null || userID.trim().length() == 0 || wwwAuthID.trim().length() == 0) {
                throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[] {""}));
           }

            // Read only on the non-personalID path, so a personalID login can never create a
            // profile.
            create = Boolean.valueOf((String)parameters.get("createNewUser")).booleanValue();
            // an anonymous access to the system
            if ("anonymous".equals(wwwAuthID)) {
                if (!create) {
                    return true;
                } else {
                    throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_USER_EXISTS, new String[] {}));
                }
            }

            // a password is required unless a lost password is requested
            if (!lostPassword) {
                // Lost-password requests skip this check, since the user does not know the
                // password.
                if (wwwAuthPwd == null || wwwAuthPwd.trim().length() == 0) {
                    throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[] {""}));
                }
            }
        }

        log(ICELog.NOTICE, "Trying to authenticate against an authorization entry from a central database using personal ID: " + personalID + " and user: " + userID);
        Document xmlDoc = null;
        try {
            // A manager supplied by the callback is reused; only otherwise is one built from the
            // configured location.
            PersonalProfileManager ppmsManager = iceCallback.getPPMSManager();
            if (ppmsManager == null) {
                try {
                    if (xmlDBLocation == null) {
                        log(ICELog.ERROR, "XmlDB Location is not defined. Cannot continue.");

                        return false;
                    }

                    log(ICELog.DEBUG, "XmlDB Location: " + xmlDBLocation);
                    ppmsManager = PersonalProfileManagerFactory.createPersonalProfileManager(xmlDBLocation);

                } catch (Throwable e) {
                    // Any failure to build the manager is logged and the module is ignored by
                    // returning false, not failing the login.
                    log(4, "Ignoring ICELoginModulePPMS module - could not create the PersonalProfileManager. Probably Licensing Access Denied." + "[" + e.getMessage() + "]." );
                    return false;
                }
            }

            // The lookup key comes either from the personalID alone or from the userName/wwwAuthID
            // pair; computePersonalID turns it into the stored profile id.
            Hashtable ppmsParams = new Hashtable();
            if (personalID != null) {
                ppmsParams.put("personalID", personalID);
            } else {
                ppmsParams.put("userName", userID);
                ppmsParams.put("wwwAuthID", wwwAuthID);
            }
            String id = PersonalProfileManager.computePersonalID(ppmsParams);

            boolean failed = false;
            try {
                // A null document marks the profile as missing, and so does a "not found"
                // XMLDBException handled below.
                xmlDoc = ppmsManager.loadPersonalProfile(id, true);
                if (xmlDoc == null) {
                    failed = true;
                }
                // Recovery needs an existing profile with an email property. sendLostPassword
                // never returns normally, so control does not reach the create check when recovery
                // is requested.
                if (lostPassword) {
                    if (xmlDoc == null) {
                        FailedLoginException failedException =  new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_FORGOT_PASSWORD_WRONG_USER, new String[] {}));
                        failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_USER_NOT_FOUND, new String[] {""})));
                        throw failedException;
                    }
                    String storedPass = null;
                    // The stored password read here is not used further on this path; the whole
                    // profile document goes to the email stylesheet.
                    Element pass = ICEXmlUtil.goToSection("PROPERTIES/PROPERTY[@name='password']", xmlDoc.getDocumentElement());   
                    storedPass = ICEXmlUtil.getNodeValue(pass);

                    // search for email address
                    String storedEmail = null;
                    Element emailProp = ICEXmlUtil.goToSection("PROPERTIES/PROPERTY[@name='email']", xmlDoc.getDocumentElement());   
                    storedEmail = ICEXmlUtil.getNodeValue(emailProp);
                    if (storedEmail == null) {
                        FailedLoginException failedException =  new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_FORGOT_PASSWORD_EMAIL_NOT_FOUND, new String[] {}));
                        failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_FORGOT_PASSWORD_EMAIL_CAUSE, new String[] {})));
                        throw failedException;   
                        
                    } else {
                        sendLostPassword(storedEmail, emailSubject, emailFormat, xmlDoc);
                    }
                }
                // Creating a user whose profile already exists is refused.
                if (create && !failed) {
                    throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_USER_EXISTS, new String[] {}));
                }

            } catch (XMLDBException e) {
                // Matching "ocument not found" covers both "Document" and "document". Any other
                // XMLDBException leaves failed false with xmlDoc null, which the next block turns
                // into a false return.
                if (e.getMessage() != null && e.getMessage().indexOf("ocument not found") != -1) {
                    failed = true;
                }
            }

            if (!failed) {
                if (xmlDoc == null) {
                    log(ICELog.ERROR, "ICELoginModulePPMS: Cannot load user properties.");
                    return false;
                }
                // With a personalID, finding the profile is enough to succeed; no password is
                // compared.
                if (personalID != null) {
                    return true;
                }

                String storedPass = null;

                Element pass = ICEXmlUtil.goToSection("PROPERTIES/PROPERTY[@name='password']", xmlDoc.getDocumentElement());
                storedPass = ICEXmlUtil.getNodeValue(pass);

                // A profile with no or an empty stored password accepts only an empty supplied
                // password, and rejects any non-empty one.
                if (storedPass == null || "".equals(storedPass)) {
                    
                    if (wwwAuthPwd == null || "".equals(wwwAuthPwd)) {
                        return true;
                    } else {
                        throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[] {""}));
                    }
                }

                // Exact, case-sensitive comparison of the supplied password with the stored
                // property value.
                if (!storedPass.equals(wwwAuthPwd)) {
                    throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[] {""}));
                }
                return true;
            }

            // autocreate user properties
            if (!create) {
                throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[] {""}));
            }

            // The new profile is a PROPERTIES root holding one password PROPERTY; its encryption
            // attribute is set here, and how the manager treats it happens inside
            // createPersonalProfile.
            xmlDoc = ICEXmlUtil.createXmlDocument();

            Element props = xmlDoc.createElement("PROPERTIES");
            xmlDoc.appendChild(props);

            Element passElem = ICEXmlUtil.createNode(xmlDoc, "PROPERTY", wwwAuthPwd);
            passElem.setAttribute("name", "password");
            passElem.setAttribute("encryption", "DES");
            props.appendChild(passElem);
            log(ICELog.DEBUG, "Try to create personal user [" + id + "].");

            try {
                // The returned document replaces the built one and is used only for the debug log;
                // success here counts as a completed login.
                xmlDoc = ppmsManager.createPersonalProfile(id, wwwAuthID, email, null, xmlDoc, true);
                log(ICELog.DEBUG, "Created personal user [" + id + "]: \n" + ICEXmlUtil.documentToString(xmlDoc));
                // login success
                return true;

            } catch (Exception e) {
                log(ICELog.ERROR, "[ICELoginModulePPMS] Cannot create personal profile for personal user [" +  id + "]: " + e.getMessage());
                throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CANNOT_SAVE_PROFILE, new String[] {}));
            }

        } catch (SAXException e) {
            log(ICELog.ERROR, e.getMessage());
            return false;

        } catch (IOException e) {
            log(ICELog.ERROR, e.getMessage());
            return false;
        }
    }

    /**
     * This method is called if the LoginContext's
     * overall authentication succeeded
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
     * succeeded).
     *
     * <p> It only logs the success of the authentication.
     *
     * <p>
     *
     * @exception LoginException if the commit fails.
     *
     * @return true always.
     */
    public boolean commit() throws LoginException {
	// Only logs; no principals or credentials are added to the subject.
	log(ICELog.DEBUG, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
	log(ICELog.DEBUG, "Phase 2 of authentication succeeded. Proceeding...");
	log(ICELog.NOTICE, "Authentication succeeded.");

	return true;
    }

    /**
     * This method is called if the LoginContext's
     * overall authentication failed.
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
     * did not succeed).
     *
     * <p>
     *
     * @exception LoginException if the abort fails.
     *
     * @return true always.
     */
    public boolean abort() throws LoginException {
	// Only logs; nothing is held that would need clearing.
	log(ICELog.DEBUG, "Login failed. Aborting...");
	return true;
    }

    /**
     * Logout the user.
     *
     * <p>
     *
     * @exception LoginException if the logout fails.
     *
     * @return true in all cases since this <code>LoginModule</code>
     *          should not be ignored.
     */
    public boolean logout() throws LoginException {
	// Only logs; the subject is left untouched.
	log(ICELog.DEBUG, "Log out.");
	return true;
    }


     /**
     * saves principal data 
     *
     */
    public void saveData() {
    }

     /**
     * retrieve principal data 
     *
     */
    public void retrieveData()  {
    }


    /**
     *  log info
     */
    private void log(int errorLevel, String message) {
        // The log is known only after a callback has been handled, so earlier messages are
        // skipped.
        if (log != null) {
            log.log(errorLevel, this, message);
        }
    }

    /**
     * <p> This method overrides the <code>java.lang.Object.toString</code>
     * method to return a <code>String</code> representation
     * of this object.
     *
      * @return a <code>String</code> representation of this object.
     */
    public String toString() {
	return "[" + getClass().getName() + "]";
    }

    /**
     * Returns true when path, after canonical resolution of "..", ".", and links, lies under
     * baseFolder. A trailing separator is appended so that base "/s" does not accept "/sx/a.xsl",
     * while "/s/a.xsl" passes. Any IOException during resolution counts as outside.
     */
    private static boolean isInsideFolder(String baseFolder, String path) {
        try {
            String base = new File(baseFolder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // Emails the user profile formatted with the given stylesheet; always ends with a FailedLoginException.
    private void sendLostPassword(String email, String emailSubject, String emailFormat, Document userProfile) throws FailedLoginException {
        // Without a configuration file no mail settings exist, so recovery fails before any work
        // is done.
        if (configurationFileLocation == null) {
            FailedLoginException failedException =  new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_FAILED,  new String[] {}));
            failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_FAILED_CAUSE,  new String[] {})));
            throw failedException;  
        }
        if (emailSubject == null) {
            emailSubject = "Your Lost Password";
        }
        ICEConfiguration configuration = null;
        // These defaults hold whenever the configuration omits a key or loading fails with a
        // non-IO exception.
        String from = SUPPORT_EMAIL;
        String replyTo = SUPPORT_EMAIL;
        String contentType = null;
        String smtpHost = "mail.company.example";
        int smtpPort = 25;
        
        String recordFormat = null;
        String smtpUserName = null;
        String smtpPassword = null; 
        
        boolean useSSL = false;
        try {
            configuration =  ICEConfigurationFactory.makeConfiguration();
            // The file location may contain bracket-delimited variables, resolved from the current
            // user's properties before loading.
            configuration.load(ICEConfiguration.resolveVariables(configurationFileLocation, iceSubject.getUserProperties(), true, "[", "]"));

            from = configuration.getValue("FROM", from);
            replyTo = configuration.getValue("REPLY_TO", replyTo);
            smtpHost = configuration.getValue("SMTP_HOST", smtpHost);
            
            try {
                // Anything other than "true", ignoring case, gives false.
                useSSL = Boolean.parseBoolean(configuration.getValue("USE_SSL", "false"));
            } catch (Exception ex) {
                useSSL = false;
            }
            
            // A missing or non-numeric SMTP_PORT keeps the default 25.
            String smtpPortStr = configuration.getValue("SMTP_PORT");
            if (smtpPortStr != null) {
                try {
                    smtpPort = Integer.parseInt(smtpPortStr);
                } catch (NumberFormatException ex) {
                }
            }
            
            smtpUserName = configuration.getValue("SMTP_USERNAME", smtpUserName);
            smtpPassword = configuration.getValue("SMTP_PASSWORD", smtpPassword);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught before the general
            // IOException clause to get its own message.
            log(ICELog.ERROR, "Login Module configuration file [" + configurationFileLocation + " ] not found.");
            FailedLoginException failedException =  new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_FAILED,  new String[] {}));
            failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_CONFIG_NOT_FOUND,  new String[] {configurationFileLocation})));
            throw failedException;

        } catch (IOException e) {
            log(ICELog.ERROR,  "Internal error: Error reading login module configuration file [" + configurationFileLocation + "]: " + e.getMessage());
            FailedLoginException failedException =  new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_FAILED,  new String[] {}));
            failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_CONFIG_READ,  new String[] {configurationFileLocation, e.getMessage()})));
            throw failedException;

        } catch (Exception e) {
        }

        // The serialized profile is the XSL input, so the stylesheet decides which profile fields,
        // such as the password, appear in the mail.
        String profileXMLContent = ICEXmlUtil.documentToString(userProfile);
        String emailResponse = null;

        try {
            String emailFormatPath = null;
            // Stylesheets are looked up only under the user's stylesheet folder; a missing
            // emailFormat is reported as a formatting error.
            if (emailFormat != null) {
                emailFormatPath = iceSubject.getUserStyleSheetsLocation() + "/" + emailFormat;
            }
            if (emailFormatPath == null) {
                throw new FileNotFoundException("No formatting stylesheet provided.");
            }
            // Both paths are resolved the same way before the containment check. For example, with
            // base "/s/" and emailFormat "../x.xsl", the canonical target "/x.xsl" is outside and
            // is rejected as not found.
            String resolvedFormatPath = ICEConfiguration.resolveVariables(emailFormatPath);
            String resolvedBasePath = ICEConfiguration.resolveVariables(iceSubject.getUserStyleSheetsLocation() + "/");
            if (!isInsideFolder(resolvedBasePath, resolvedFormatPath)) {
                throw new FileNotFoundException("Formatting stylesheet not found: " + emailFormat);
            }
            // Rendered with an empty parameter table, so the stylesheet sees only the profile XML.
            emailResponse = ICEXslUtil.renderXmlDocument(profileXMLContent, resolvedFormatPath, new Hashtable());
        } catch (SAXException  e) {
                log(ICELog.ERROR, "Login module error: An error occured when formating email response: " + e.getMessage());
                throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_EMAIL_RESPONSE_FORMAT, new String[] {e.getMessage()}));

        } catch (FileNotFoundException e) {
                log(ICELog.ERROR, "Login module error: An error occured when formating email response: " + e.getMessage());
                throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_EMAIL_RESPONSE_FORMAT, new String[] {e.getMessage()}));
        }
        if (emailResponse != null) {
            
            try {
                // The port is passed as a string, and the SMTP credentials may be null when the
                // configuration gives none.
                new ICEMailUtil(from, email, replyTo, emailSubject, "", emailResponse, "", smtpHost, "" + smtpPort, smtpUserName, smtpPassword, useSSL, null, null).sendMail();
                
                // the confirmation that the password was sent is reported as a FailedLoginException
                FailedLoginException failedException =  new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.STATUS_LOGIN_PASSWORD_SENT,  new String[] {""}));
                // Even a sent mail ends the login as failed; the cause carries the address the
                // password went to, so callers can tell this status from an error.
                failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.STATUS_LOGIN_PASSWORD_SENT, new String[] {email})));
                throw failedException;

            } catch (MessagingException  e) {
                 // The underlying cause, when present, is attached so the real SMTP error reaches
                 // the caller.
                 Throwable t = e.getCause();
                 if (t == null) {
                     t = e;   
                 }
                FailedLoginException failedException =  new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_EMAIL_RESPONSE_SEND,  new String[] {}));
                failedException.initCause(t);
                throw failedException;
            }
        } else {
            // A null rendering result cannot be mailed and is reported as a send failure with an
            // empty-email cause.
            log(ICELog.ERROR, "Login module error: The email response is empty.");
            FailedLoginException failedException =  new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_EMAIL_RESPONSE_SEND, new String[] {}));
            failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_EMAIL_EMPTY, new String[] {})));
            throw failedException;
        }
    }
}
