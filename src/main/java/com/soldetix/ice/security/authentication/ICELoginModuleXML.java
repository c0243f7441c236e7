package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICEGroupPrincipal;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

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
 * JAAS login module that checks a user ID and password against an XML passwords file, then loads
 * the user's profile, applies the licensed user count and the per-user session limit.
 */
public class ICELoginModuleXML implements LoginModule {

  /** Default location of password. */
  public static final String PASSWORDS = "${ICE_HOME}" + File.separator + "profiles" + File.separator + "passwords.xml";

  /** Minimum number of days before account expiry to warn. */
  public static final int DAYS_EXPIRY_WARNING = 30;

  /** Vector of internal ICE user groups. These groups are not calculated when checking application limits. */
  private static final Vector<String> INTERNAL_USER_GROUPS = new Vector<String>();

  static {
    INTERNAL_USER_GROUPS.add("control");
    INTERNAL_USER_GROUPS.add("monitor");
    INTERNAL_USER_GROUPS.add("guests");
  }

  /** Represents the password file (XML). */
  private String passwords = null;

  /** User details. */
  private String userID = null;
  private String userPassword = null;
  private String userName = null;
  private String userHome = null;
  private String userGroup = null;
  private String encryption = null;

  /** User expiry date. */
  private boolean expired = false;
  private String userExpiry = null;
  private long userExpiryLong = 0;

  /** Our ICESubject. */
  private ICESubject iceSubject = null;

  /** Keep JAAS subject specific information. */
  private Subject subject = null;
  private CallbackHandler callbackHandler = null;
  private Map sharedState = null;
  private Map options = null;

  /** Authentication status monitors. */
  private boolean succeeded = false;
  private boolean commitSucceeded = false;

  /** User principal - reflects the user in the subject. */
  private ICEUserPrincipal userPrincipal = null;
  /** User group principal - reflect the user group in the subject. */
  private ICEGroupPrincipal groupPrincipal = null;

  /** Logger. */
  private ICELog log = null;
  /** Session number control. */
  private int maxSessionsPerUser = 0;
  private Hashtable userSessionsTable = null;
  /** Store user profile information
    * (temporarily until the subject is authenticated).
    **/
  private HashMap subjectProperties = null;

  /** Internationalization. */
  private ResourceBundle resourceBundle = null;
  private String locale = null;


  /**
   * Initialise LoginModule, with the authentication subject, callback handler
   * and any required options.
   *
   * @param subject authentication subject.
   * @param callbackHandler used to communicate with the application
   * @param sharedState used to share information with other LoginModules.
   * @param options configuration info or options required
   */
  public void initialize(Subject subject, CallbackHandler callbackHandler,Map sharedState, Map options) {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.sharedState = sharedState;
    this.options = options;

    // Read the passwords file (XML) location from the options.
    String passwords = (String) options.get("passwords");
    // Record it.
    this.passwords = passwords;

    this.subjectProperties = new HashMap();
  }

  /**
   * Perform authentication. Passes information received from the user
   * to CallbackHandler. The handler returns the requested information.
   *
   * @exception LoginException exception
   * @return true if authentication succeeded, false otherwise
   */
  public boolean login() throws LoginException {

    // Grab the localisation bundle.
    resourceBundle = ICECore.getICEResourceBundle();

    if (callbackHandler == null) {
       throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String [] { "CallbackHandler" }));
    }
    // Get the callback.
    Callback[] callbacks = new Callback[1];
    callbacks[0] = new ICECallback ();
    ICECallback iceCallback = null;

    // Perform authentication.
    try {
      callbackHandler.handle(callbacks);
      // Cast callback for access to custom methods.
      iceCallback = (ICECallback) callbacks[0];
      // Grab the subject.
      iceSubject = iceCallback.getSubject();
      // Grab the logger.
      log = iceCallback.getLog();
      // User credentials.
      userID = iceCallback.getParameter("userID");
      userPassword = iceCallback.getParameter("userPwd");
      encryption = iceCallback.getParameter("encryption");
      // Ensure blank encryption parameters are treated as absent.
      if (encryption != null && encryption.trim().equals(""))
        encryption = null;
      // A missing password becomes the empty string so checkPassword never compares against null;
      // it then matches only a stored password that compares equal to it.
      if (userPassword == null)
        userPassword = new String(new char[] { });
      // Re-get the user sessions table from the subject.
      userSessionsTable = (Hashtable) iceSubject.getLocalProperty("userSessionsTable");
      if (userSessionsTable == null)
        userSessionsTable = new Hashtable ();
      // Grab the resource bundle (but only if the callback has it).
      if (iceCallback.getResourceBundle() != null)
        resourceBundle = iceCallback.getResourceBundle();
      // Grab the locale (if present).
      locale = iceCallback.getParameter("locale");

      // Reassign to subject any previously present, if one is passed.
      if (iceSubject.getSubject() != null)
        this.subject = iceSubject.getSubject();
      // Assign current subject to iceSubject.
      else
        iceSubject.setSubject(this.subject);

    } catch (IOException e) {
      log(ICELog.ERROR, e.toString());
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String [] { "Login", e.toString() }));
    } catch (UnsupportedCallbackException e) {
      log(ICELog.ERROR, "Login failed: " + e.getCallback().toString() + " not available to garner authentication information from the user.");
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String [] { e.getCallback().toString() }));
    }

    // User ID can be blank, but not null.
    if (userID == null) {
      log(ICELog.ERROR, "Login failed: User ID not present. Nothing to authenticate.");
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String [] { "User ID" }));
    }

    log(ICELog.NOTICE, "Authenticating user: " + userID + "...");

    // Asking MessageDigest for the algorithm only checks that it exists, so an unsupported name
    // fails here before the passwords file is read.
    if (encryption != null) {
      log(ICELog.DEBUG, "Using encryption: " + encryption);
      try {
        MessageDigest.getInstance(encryption);
      } catch (NoSuchAlgorithmException e) {
        log(ICELog.ERROR, "Login failed: Unsupported encryption algorithm: " + encryption);
        throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_ENCRYPTION, new String [] { encryption }));
      }
    }

    if (passwords == null) {
      log(ICELog.ERROR, "Passwords file not set in jaas.config.");
      throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NO_PASWORDS_FILE, new String [] { }));
    }

    String passwordsLocation = ICEConfiguration.resolveVariables(passwords);
    log(ICELog.DEBUG, "Password file location: " + passwordsLocation);

    // Create the XML document from this file.
    Document xmlDocument = null;
    try {
      xmlDocument = ICEXmlUtil.createXmlDocument(new File(passwordsLocation), false);
    } catch (IOException e) {
      log(ICELog.ERROR, "Login failed: " + e.getMessage());
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String [] { "Login", e.getMessage() }));
    } catch (SAXException e) {
      if (e.getException() != null) {
        log(ICELog.ERROR, "Login failed: " + e.getException().getMessage());
        throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String [] { "Login", e.getException().getLocalizedMessage() }));
      } else {
        log(ICELog.ERROR, "Login failed: " + e.getMessage());
        throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String [] { "Login", e.getLocalizedMessage() }));
      }
    }

    boolean userFound = false;

    // Empty document is the sign of trouble.
    if (xmlDocument.getDocumentElement() == null) {
      log(ICELog.ERROR, "Login failed: Error reading configuration files");
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG, new String [] { }));
    }

    // Check user's existence.
    Node node = null;
    String currentUserPassword, currentUserID;
    // getElementsByTagName returns USER_RECORD elements at any depth, in document order.
    NodeList nodelist = xmlDocument.getDocumentElement().getElementsByTagName("USER_RECORD");

    // Maintain a record of the number of real users.
    int numberOfUsers = 0, length = 0;
    // numberOfUsers counts every record and is reduced below for internal groups; with 5 records,
    // 2 of them in "control" or "guests", 3 users count against the licence limit.
    numberOfUsers = length = nodelist.getLength();

    for (int k = 0; k < length; k++) {
      node = nodelist.item(k);
      // Retrieve the user group and decrement the number of users if appropriate.
      String currentUserGroup = searchNodeValue(node, "GROUP");
      if (currentUserGroup != null && INTERNAL_USER_GROUPS != null) {
        if (INTERNAL_USER_GROUPS.contains(currentUserGroup))
          --numberOfUsers;
      }
      currentUserID = searchNodeValue(node, "ID");
      try {
        // The loop does not stop at a match because every record has to be visited to count users.
        // If an ID appears twice, each matching record checks the password in turn, any failure
        // throws, and the last match's details remain.
        if (currentUserID != null && currentUserID.equals(userID)) {
          userFound = true;
          // Retrieve the user's password and encryption attribute (null if absent).
          currentUserPassword = searchNodeValue(node, "PWD");
          String currentEncryption = searchNodeAttribValue(node, "PWD", "encryption");

          // If the current password's encryption value is different from the entered password's, then exception.
          if (currentEncryption != null && encryption != null && !currentEncryption.equals(encryption))
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_ALGORTIM, new String [] { }));
          if (currentUserPassword == null || !checkPassword(userPassword, encryption, currentUserPassword, currentEncryption)) {
            succeeded = false;
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String [] { "" }));
          }
          // Get user's details.
          userName = searchNodeValue(node, "NAME");
          // HOME may hold variables; without HOME userHome stays null and no profile is loaded,
          // which leaves the session limit at 0.
          if (searchNodeValue(node, "HOME") != null)
            userHome = ICEConfiguration.resolveVariables(searchNodeValue(node, "HOME"));
          userGroup = searchNodeValue(node, "GROUP");

          // Calculate the user's expiry date: (if set).
          userExpiry = searchNodeValue(node, "EXPIRY");
          if (userExpiry != null && userExpiry.trim().length() != 0) {
            // The date is read as MM/dd/yyyy at midnight local time, so an account is already
            // expired during its expiry day. SimpleDateFormat is lenient by default, so an
            // out-of-range month or day rolls over instead of failing.
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            try {
              Date expiryDate = dateFormat.parse(userExpiry);
              // Store the expiry date in milliseconds since the epoch.
              userExpiryLong = expiryDate.getTime();
              // Capture long form representation of user expiry date calendar.
              Calendar expiryCalendar = GregorianCalendar.getInstance();
              expiryCalendar.setTime(expiryDate);
              // Capture current date calendar.
              Calendar currentCalendar = GregorianCalendar.getInstance();
              currentCalendar.setTime(new Date());

              // Starting at the warning threshold means no warning is logged when the account has
              // expired; that case throws below.
              long differenceInDays = DAYS_EXPIRY_WARNING;
              if (currentCalendar.after(expiryCalendar))
                expired = true;
              else {
                long differenceInMillis = expiryCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis();
                // Get the number of days this account is left with.
                differenceInDays = (long) Math.ceil(differenceInMillis / 86400000.0d);
              }
              // Warn users if their account is due to expire within the warning period.
              if (differenceInDays < DAYS_EXPIRY_WARNING)
                log(ICELog.WARNING, "This account is due to expire in: " + differenceInDays + " days.");
            } catch (ParseException e) { expired = false; }
          }
          // Complain to the user if his account has expired.
          if (expired)
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_SECURITY_EXPIRED, new String [] { }));

          succeeded = true;
        }
      } catch (NullPointerException e) {
        // A NullPointerException while reading a matching record becomes a general login error
        // rather than a failed-password error.
        throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String [] { "Login", e.getLocalizedMessage() }));
      }
    }

    if (!userFound) {
      succeeded = false;
      throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_AUTHENTICATION_FAILED, new String [] { "" }));
    }

    // Perform serial users check, if this limit has been set.
    if (ICESubject.isLimitSet("maxApplications")) {
      // Zero means no limit. A non-numeric limit makes Integer.valueOf throw NumberFormatException
      // out of login. Example: limit 3 with 4 counted users rejects every login, including valid
      // ones.
      String userNumberFromSerial =(String)ICESubject.getLimit("maxApplications");
      int userNumberFromSerialProperties=0;
      userNumberFromSerialProperties=Integer.valueOf(userNumberFromSerial);
      if (userNumberFromSerialProperties != 0 && numberOfUsers > userNumberFromSerialProperties) {
        succeeded = false;
        throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.LIMIT_MAX_APPLICATION, new String [] { String.valueOf(userNumberFromSerialProperties) }));
      }
    }

    // Must run before the session check, because maxSessionsPerUser is set only while the profile
    // loads.
    loadUserProfile(userHome);

    // Record the new session if max concurrent sessions has been determined.
    if (maxSessionsPerUser > 0) {
      // Locked because the table may be shared with other logins through the subject; the read and
      // the increment must not interleave.
      synchronized (userSessionsTable) {
        if (userSessionsTable.containsKey(userID)) {
          int userSessions = ((Integer) userSessionsTable.get(userID)).intValue();
          log(ICELog.DEBUG, "Current number of running sessions for user " + userID + ": " + userSessions);
          // With a limit of 2, a user holding 2 sessions is refused, while one holding 1 is raised
          // to 2.
          if (userSessions >= maxSessionsPerUser) {
            succeeded = false;
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.LIMIT_MAX_SESSION, new String [] { userID }));
          }
          userSessions++;
          userSessionsTable.put(userID, new Integer(userSessions));
        }
        else
          userSessionsTable.put(userID, new Integer(1));
      }
    }

    // Always true here, since every failed check above throws.
    return succeeded;
  }

  /**
   * Load the users profile information.
   *
   * @param userHome directory under which to find the users profile.xml file.
   */
  private void loadUserProfile(String userHome) throws LoginException {
    // Load user profile.
    if (userHome != null) {
      log(ICELog.DEBUG, "Loading user profile...");
      try {

        String profileLocation = userHome + File.separator + "profile.xml";
        ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration ();
        configuration.load(profileLocation);

        // Store user defined properties.
        String userPropertiesString = configuration.getRawValue("PROPERTIES");
        if (userPropertiesString != null) {
          ICEProperties userProperties = new ICEProperties(userPropertiesString);
          // Record this property, just in case we need to refer to it in the next phase.
          subjectProperties.put("userProperties", userProperties);
          // Associate the properties with this configuration in case they are referred by other profiles.
          configuration.setProperties(userProperties);
        }

        // If the limit is not set, use the subject's default value.
        maxSessionsPerUser = iceSubject.getMaxUserSessions();
        String maxSessions = configuration.getValue("MAX_USER_CONCURRENT_SESSIONS");
        if (maxSessions != null) {
          try {
            maxSessionsPerUser =  Integer.parseInt(maxSessions);
          } catch (NumberFormatException e) {
            // A non-numeric MAX_USER_CONCURRENT_SESSIONS falls back to the subject's default
            // instead of failing the login.
            maxSessionsPerUser = iceSubject.getMaxUserSessions();
          }
        }
        // Get any locale set by the user in the profile file, if no locale information was received from the callback handler.
        if (locale == null)
          locale = configuration.getValue("LOCALE");
        // Set the subject's locale, if this information is present.
        if (locale != null) {
          iceSubject.setLocale(locale);
        }
        log(ICELog.DEBUG, "Maximum sessions for user " + userID + ": " + maxSessionsPerUser);
        subjectProperties.put("userProfilesLocation", configuration.getValue("PROFILES"));
        subjectProperties.put("userStyleSheets", configuration.getValue("STYLE_SHEETS"));
        subjectProperties.put("userScriptsLocation", configuration.getValue("SCRIPTS"));
        subjectProperties.put("userWorkroomLocation", configuration.getValue("WORKROOM"));
        subjectProperties.put("userModulesLocation", configuration.getValue("MODULES"));
        subjectProperties.put("userPackagesLocation", configuration.getValue("PACKAGES"));
        subjectProperties.put("userTemporaryDirectory", configuration.getValue("TEMPORARY_DIRECTORY"));
        subjectProperties.put("workroomLevels", configuration.getAttributeRawValue("WORKROOM", "levels"));
        subjectProperties.put("maxUserEmails", configuration.getValue("MAX_USER_EMAILS"));

        // Any other top-level tags in the profile are stored as local properties of the subject.
        Document doc = ICEXmlUtil.createXmlDocument(new File(profileLocation), false);
        Element rootElement = doc.getDocumentElement();
        NodeList propertiesNodeList = rootElement.getChildNodes();
        int childCount = propertiesNodeList.getLength();

        // The default tags defined in any user profile.xml.
        String[] defaultProfileTags = { "PROPERTIES", "PROFILES", "STYLE_SHEETS", "SCRIPTS", "WORKROOM", "MODULES", "PACKAGES", "MAX_USER_CONCURRENT_SESSIONS" };

        // Add these names to the currently calculated set of optional property names.
        Set<String> profileTagNames = new HashSet<String>();
        for (int i = 0; i < defaultProfileTags.length; i++)
          profileTagNames.add(defaultProfileTags[i]);

        for (int k = 0; k < childCount; k++) {
          // Interested in element nodes only.
          Node propertyNode = propertiesNodeList.item(k);
          if (propertyNode.getNodeType() == Node.ELEMENT_NODE) {
            String propertyName = propertyNode.getNodeName();
            // Is this a recognised profile tag?
            if (!profileTagNames.contains(propertyName)) {
              // If this is not a known profile tag, add its name and its content to the ICESubject as local properties.
              String propertyValue = (propertyNode.getFirstChild() != null) ? propertyNode.getFirstChild().getNodeValue() : "";
              iceSubject.setLocalProperty(propertyName, propertyValue);
            }
          }
        }

      } catch (IOException e) {
        // No profile found to load.
      } catch (Exception e) {
        throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String [] { "Login", e.getLocalizedMessage() }));
      }
    }
  }

  /**
   * Phase 2 of authentication. Make Principles a part of the Subject.
   *
   * @exception LoginException exception
   * @return true if successful, false otherwise
   */
  public boolean commit() throws LoginException {
    // First check whether first phase of authentication succeeded.
    if (!succeeded) {
      log(ICELog.DEBUG, "Authentication failed. Cannot proceed to phase 2");
      return false;
    } else {
      log(ICELog.DEBUG, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
      // Add the user principal to the subject.
      userPrincipal = new ICEUserPrincipal();
      userPrincipal.setUserName(userID);
      if (!subject.getPrincipals().contains(userPrincipal))
        subject.getPrincipals().add(userPrincipal);
      // Add the user's group principal to subject.
      groupPrincipal = new ICEGroupPrincipal ();
      groupPrincipal.setUserGroup(userGroup);
      if (!subject.getPrincipals().contains(groupPrincipal))
        subject.getPrincipals().add(groupPrincipal);

      // Store some user details in the shared state.
      sharedState.put("userID", userID);
      sharedState.put("userFullName", userName);
      sharedState.put("userGroup", userGroup);
      sharedState.put("userHome", userHome);

      // Store some user details in the subject.
      iceSubject.setUserName(userID);
      iceSubject.setUserFullName(userName);
      iceSubject.setUserHome(userHome);
      iceSubject.setUserGroup(userGroup);
      // 0 means no expiry was read, either because none was set or because it could not be parsed.
      iceSubject.setUserExpiry(userExpiryLong);

      ICEProperties userProperties = (ICEProperties) subjectProperties.get("userProperties");
      if (userProperties != null)
        iceSubject.setUserProperties(userProperties);

      String userProfiles = (String) subjectProperties.get("userProfilesLocation");
      if (userProfiles != null)
        iceSubject.setUserProfilesLocation(userProfiles);
      String userStyleSheets = (String) subjectProperties.get("userStyleSheets");
      if (userStyleSheets != null)
        iceSubject.setUserStyleSheetsLocation(userStyleSheets);
      String userScripts = (String) subjectProperties.get("userScriptsLocation");
      if (userScripts != null)
        iceSubject.setUserScriptsLocation(userScripts);
      String userWorkroom = (String) subjectProperties.get("userWorkroomLocation");
      if (userWorkroom != null)
        iceSubject.setUserWorkroomLocation(userWorkroom);
      String userModulesLocation = (String) subjectProperties.get("userModulesLocation");
      if (userModulesLocation != null)
        iceSubject.setUserModulesLocation(userModulesLocation);
      String userPackagesLocation = (String) subjectProperties.get("userPackagesLocation");
      if (userPackagesLocation != null)
        iceSubject.setUserPackagesLocation(userPackagesLocation);
      String userTemporaryDirectory = (String) subjectProperties.get("userTemporaryDirectory");
      if (userTemporaryDirectory != null)
        iceSubject.setUserTemporaryDirectory(userTemporaryDirectory);

      String workroomLevels = (String) subjectProperties.get("workroomLevels");
      if (workroomLevels != null)
        iceSubject.setWorkroomLevels(workroomLevels);
      String maxUserEmails = (String) subjectProperties.get("maxUserEmails");
      if (maxUserEmails != null)
        iceSubject.setMaxUserEmails(maxUserEmails);

      commitSucceeded = true;
      log(ICELog.DEBUG, "Phase 2 of authentication succeeded. Proceeding...");
      log(ICELog.NOTICE, "Authentication succeeded.");
      return true;
    }
  }

  /**
   * Abort authentication process. This method is called if LoginModule's
   * phase 1 authentication failed.
   *
   * @exception LoginException exception
   * @return true if successful, false otherwise
   */
  public boolean abort() throws LoginException {
    // Under the JAAS contract, false from abort means this module should be ignored; true means it
    // had state and undid it.
    if (!succeeded) {
      // Phase 1 failed.
      log(ICELog.DEBUG, "Login failed. Aborting...");
      return false;
    } else if (succeeded && !commitSucceeded) {
      log(ICELog.DEBUG, "Authentication failed. Aborting...");
      // Phase 2 failed.
      logout();
    } else {
      // This module committed, but the overall authentication failed elsewhere.
      log(ICELog.DEBUG, "Authentication succeeded, but someone else commit failed... Logout");
      logout();
    }
    return true;
  }

  /**
   * Log the user out. This method is called to remove
   * the Principles added during phase 2 of authentication.
   *
   * @exception LoginException exception
   * @return true if successful, false otherwise
   */
  public boolean logout() throws LoginException {
    log(ICELog.DEBUG, "Log out.");

    succeeded = false;
    succeeded = commitSucceeded;
    userName = null;
    userPassword = null;

    // The session counter is released even if commit never ran, balancing the increment made in
    // login.
    if (userSessionsTable != null) {
      synchronized (userSessionsTable) {
        if (userSessionsTable.containsKey(userID)) {
          int userSessions = ((Integer) userSessionsTable.get(userID)).intValue();
          // Decrement the count, never below zero.
          if (userSessions > 0) {
            userSessions--;
            userSessionsTable.put(userID, new Integer(userSessions));
          }
          log(ICELog.DEBUG, "Current number of running sessions for user " + userID + ": " + userSessions);
        }
      }
    }

    // Remove the user and group Principals from the Subject.
    if (groupPrincipal != null)
      subject.getPrincipals().remove(groupPrincipal);
    return (subject.getPrincipals().remove(userPrincipal));
  }

  /**
   * Check whether password is correct.
   *
   * @param receivedPassword password entered by the user.
   * @param receivedPasswordEncryption encryption for the password entered by the user.
   * @param readPassword password retrieved for current user from password file.
   * @param readPassswordEncryption encryption for the password retrieved from the file for the current user.
   *
   * @return true if the password matches, false otherwise.
   */
  private boolean checkPassword(String receivedPassword, String receivedPasswordEncryption, String readPassword, String readPassswordEncryption) {
    // Four cases. Both plain: compare directly. Received plain, stored encoded: encode the
    // received password with the stored algorithm and compare. Received encoded, stored plain:
    // encode the stored password with the received algorithm. Both encoded: compare as text. Any
    // exception, including an unknown algorithm, counts as a wrong password.
    try {
      // Clear text password.
      if (receivedPasswordEncryption == null) {
        // Same password type - compare directly.
        if (readPassswordEncryption == null)
          return (readPassword.equals(receivedPassword));
        // Different encryption types - encode the received password and then compare.
        byte[] digest = ICEPasswordUtil.encode(receivedPassword, readPassswordEncryption, true);
        // Check to see if the readPassword has the encoded password as a value.
        if (readPassword.equals(new String(digest, "UTF8")))
          return true;
        else
          return false;
      } else {
        // Entered password is already encoded.
        byte[] digest = readPassword.getBytes("UTF8");
        // If the read password is clear text, encode it.
        if (readPassswordEncryption == null) {
          digest = ICEPasswordUtil.encode(readPassword, receivedPasswordEncryption, true);
        }
        // Checks to see if the encoded entered password is equivalent to the encoded read password.
        if (receivedPassword.equals(new String(digest, "UTF8")))
          return true;
        else
          return false;
      }
    } catch (NoSuchAlgorithmException e) {
      return false;
    } catch (UnsupportedEncodingException e) {
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Search the whole parent node and subnodes to find the requested field.
   * Caution: If more nodes with such value exist (Name) in the parent node, only the first is taken!
   */
  private static String searchNodeValue(Node whereNode, String nodeName) {
    return ICEXmlUtil.searchNodeValue(whereNode, nodeName);
  }

  /**
   * Returns the attribute value of the given attribute on the children node within the parent. Both nodes are passed.
   *
   * @param whereNode part of the document to search.
   * @param nodeName name of element to search for.
   * @param attribute name of attribute for which the value is sought.
   * @return the value of the specified attribute or null if not found.
   */
  private static String searchNodeAttribValue(Node whereNode, String nodeName, String attribute) {
    // Under DOM, getAttribute returns "" for a missing attribute, so blank and missing are both
    // reported as null and read as clear text by checkPassword.
    if (attribute == null)
      return null;
    Node node = ICEXmlUtil.searchNode(whereNode, nodeName);
    if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
      String value = ((Element) node).getAttribute(attribute);
      if (value != null && value.trim().equals(""))
        value = null;
      return value;
    }
    return null;
  }

  /**
   * A convenience function.
   *
   * @param level required log level to compare to configured level.
   * @param message message to display.
   */
  private void log(int level, String message) {
    // Messages are dropped until login has taken a log from the callback.
    if (log == null)
      return;
    log.log(level, this, message);
  }
}
