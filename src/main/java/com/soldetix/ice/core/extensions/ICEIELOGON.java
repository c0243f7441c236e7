/*
 * Runs the LOGON interpreter command: it parses -Pname=value arguments into a parameter table,
 * adds session details, and authenticates through a JAAS LoginContext built from the session's
 * subject and an ICECallbackHandler. The outcome is counted in ICEStatMonitor, stored on the
 * session, and written to session and user statistics logs keyed by a personal ID. On success the
 * parameters are copied into the subject, the workroom is changed, an XML list describing the user
 * is returned, and the user's profile gets a LAST_LOGIN timestamp. When the LoginContext cannot be
 * built or the login fails, an error is returned and the session is aged past its inactivity
 * limit.
 */
package com.soldetix.ice.core.extensions;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.core.ICEInterpreterExtension;
import com.soldetix.ice.core.ICESession;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.authentication.ICECallbackHandler;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.MuseNamespaces;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;
import com.soldetix.ice.util.data.ICERecordSection;
import com.soldetix.ice.util.data.xml.ICEXmlListFactory;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.data.xml.ICEXmlRecordSection;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.monitoring.ICEStatMonitor;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

/**
 * This is one of the most important commands of ICE because it can load the workrooms and perform the authentification.
 */
public class ICEIELOGON extends ICEInterpreterExtension {

  /** Subject for authentification */
  private ICESubject iceSubject = null;

  /** Usage string for the instruction */
  private static final String usage = "LOGON [-PparameterName=parameterValue] ...";

  /** ICEList routines */
  private ICEListFactory listFactory = new ICEXmlListFactory();

  /** ICERecord routines */
  private ICERecordFactory recordFactory = new ICEXmlRecordFactory();

  /** the system and LOGON prefix are used to generate the returned result  */
  private static String systemPrefix = MuseNamespaces.getSystemPrefix("http://museglobal.com/DM/system");
  private static String logonPrefix = MuseNamespaces.getSystemPrefix("http://museglobal.com/DM/system/LOGON");

  public ICEIELOGON() {}
  
  /**
   * Each call re-reads iceSubject from the current session, so the field only holds the subject of
   * the latest LOGON run.
   */
  public void process(String[] args) {

    LoginContext loginContext = null;
    String context = null;
    String userPassword = null;

    try {
      //get parameters
      Hashtable<String, String> params = new Hashtable<String, String> ();
      String property = null; String value = null;

      // arguments containing parameters
      for (int i = 0; i < args.length; i++) {

        // Arguments without "-P" or without "=" are ignored. The property ends at the first "="
        // and the value is everything after it, e.g. "-PuserID=joe" gives userID -> joe, and
        // "-Pa=b=c" gives a -> b=c; a repeated name keeps the last value.
        if (args[i].startsWith("-P")) {
          int k = args[i].indexOf("=");
          if (k != -1) {
            property = args[i].substring("-P".length(), k);
            value = args[i].substring(k += "=".length());
            params.put(property, value);
          }
        }
      }
                
      // The already-authenticated check runs after parsing and returns without aging the session.
      iceSubject = getSession().getSubject();

      // verify if already is an logged user
      if (getSession().getLogged()) {
        putErrorI18N(BundleConstants.ERROR_LOGIN_ALREADY_AUTH, new String[] {iceSubject.getUserName()});
        return;
      }

      // These three entries overwrite any same-named -P arguments, whereas userAddress below is
      // only filled in when the caller did not supply one.
      params.put("sessionID", getSessionID());
      params.put("originator", ICESession.getServerName());
      params.put("UID", getSession().getUID());

      if (params.get("userAddress") == null) {
        params.put("userAddress", getSession().getRemoteUserAddress());
      }

      // Get userID; the userID determines which jaasConfig name will be
      // used for the LOGON context
      context = params.get("userID");
      // The userID doubles as the JAAS configuration entry name; "other" is the standard JAAS
      // fallback entry name used when no userID is given.
      if (context == null) context = "other";

      // Set before the LoginContext exists, so both values are already on the subject when login()
      // runs.
      iceSubject.setMaxUserSessions(ICESession.getMaxSessionsPerUser());
      iceSubject.setLocalProperty("userSessionsTable", ICESession.userSessionsTable);

      try {

        ICECallbackHandler cbHandler = new ICECallbackHandler(params);

        cbHandler.setSubject(iceSubject);
        cbHandler.setLog(log);
        
        cbHandler.setGAMSManager(ICESession.getGAMS());
        cbHandler.setPPMSManager(ICESession.getPPMS());
        
        // A locale parameter only changes the handler's messages when the factory finds a bundle
        // for it; otherwise the handler keeps its default.
        if (params.containsKey("locale")) {
          ResourceBundle rb = ICECore.iceResourceFactory.getBundle(params.get("locale"), getClassLoader());
          if (rb != null) cbHandler.setResourceBundle(rb);
        }

        // Building the LoginContext is serialized across all sessions on the shared
        // ICESession.mutexJaas lock.
        synchronized (ICESession.mutexJaas) {
          loginContext = new LoginContext(context, iceSubject.getSubject(), cbHandler);
        }
      } catch (LoginException le) {
        // A LoginContext that cannot be built (for example, no matching JAAS entry) is reported as
        // error 501. The session's last-active time is moved back by the maximum inactivity
        // interval plus one, so its idle time already exceeds the limit.
        log(ICELog.ERROR, "Logon error: " + le.getMessage());
        putErrorI18N(BundleConstants.ERROR_GENERAL, 501, new String[] {"Logon", le.getLocalizedMessage()});
        // mark session as timeout
        getSession().setLastActive(getSession().getLastActive() - (ICESession.getMaxInactiveInterval() + 1));
        log(ICELog.DEBUG, "Session was marked as timeout.");
        return;
      } catch (SecurityException se) {
        // Handled like the LoginException above, but reported with MIE_INTERNAL_SECURITY.
        log(ICELog.ERROR, "Logon error: " + se.getMessage());
        putErrorI18N(BundleConstants.ERROR_GENERAL, MIE_INTERNAL_SECURITY, new String[] {"Logon", se.getLocalizedMessage()});
        // mark session as timeout
        getSession().setLastActive(getSession().getLastActive() - (ICESession.getMaxInactiveInterval() + 1));
        log(ICELog.DEBUG, "Session was marked as timeout.");
        return;
      }

      int status = 0;
      String failedReason = null;
      String failedReasonLocalized = null;
      
      Hashtable<String, Object> reportData = new Hashtable<String, Object>();
      
      boolean logged = false;

      // perform login
      try {
        // The catch blocks go from the most specific subclass to plain LoginException, so each
        // expired or failed case gets its own status. The two expiry cases use a bundle key
        // (failedReason), and the others pass the raw exception message (failedReasonLocalized).
        loginContext.login();
        logged = true;
      } catch (AccountExpiredException aee) {
        log(ICELog.NOTICE, "Your account has expired. Please notify your administrator.");
        status = MIE_ACCOUNT_EXPIRED;
        failedReason = BundleConstants.ERROR_SECURITY_EXPIRED;
      } catch (CredentialExpiredException cee) {
        log(ICELog.NOTICE, "Your credentials have expired.");
        status = MIE_INCORRECT_LOGON;
        failedReason = BundleConstants.ERROR_SECURITY_EXPIRED_CREDENTIALS;
      } catch (FailedLoginException fle) {
        log(ICELog.NOTICE, "Authentication failed: " + fle.getMessage());
        status = MIE_INCORRECT_LOGON;
        failedReasonLocalized = fle.getMessage();
      } catch (LoginException le) {
        log(ICELog.ERROR, le.getMessage());
        // Any other login error uses status 507 and is also counted as a refused session.
        status = 507;
        failedReasonLocalized = le.getMessage();
        reportData.put("refusedSessions", new Long(1));
      }
      
      // Exactly one of successfulLogons or failedLogons is counted per attempt.
      if (logged) {
        reportData.put("successfulLogons", new Long(1));
      } else {
        reportData.put("failedLogons", new Long(1));
      }
      
      ICEStatMonitor.report(reportData);
      
      // The session keeps the LoginContext even when login failed.
      getSession().setLogged(logged);
      getSession().setLoginContext(loginContext);

      // build logs for authentication in session and user file
      String statisticsStrForUser = "";
      String statisticsStrForSess = "";

      Enumeration<String> keys = params.keys();
      String key;
      String keyLowerCase;

      while (keys.hasMoreElements()) {
        key = keys.nextElement();
        keyLowerCase = key.toLowerCase();

        // Case-insensitive filter: "userPwd" lowercases to "userpwd" and is skipped, while
        // userID=joe adds ` userID="joe"`. Order follows Hashtable enumeration, which is
        // unspecified.
        if (keyLowerCase.indexOf("pwd") == -1 && keyLowerCase.indexOf("passwd") == -1 && keyLowerCase.indexOf("password") == -1) {
          statisticsStrForUser += " " + key + "=\"" + params.get(key) + "\"";
        }
      }
      
      if (params.containsKey("userID")){
        statisticsStrForSess+="userID=\"" + params.get("userID") + "\"" ;
      }
      
      if (params.containsKey("userAddress")){
        statisticsStrForSess+=" userAddress=\"" + params.get("userAddress") + "\"" ;
      }

      // compute the personal id
      if (params.get("userID") != null){
        // userName is added only for computePersonalID and removed right after, so it is not
        // copied into the subject below.
        params.put("userName", params.get("userID"));
      }
      String personalID = PersonalProfileManager.computePersonalID(params);
      params.remove("userName");
        
      // Read back from the session, which was just set from the login outcome.
      if (getSession().getLogged()) {
        log(ICELog.NOTICE, "Authenticated user: " + iceSubject.getUserName());

        // set the classloader for the session
        getSession().setClassLoader();

        // copy application parameters (params from ICEIElogon run) to private
        // area
        // of the session subject.
        keys = params.keys();

        while (keys.hasMoreElements()) {
          key = keys.nextElement();
  
          // Credentials and the encryption flag are kept out of the subject. Every other
          // parameter, including sessionID, originator and userAddress, becomes a local property.
          if (key.equals("userID") || key.equals("userPwd") || key.equals("encryption")) continue;

          iceSubject.setLocalProperty(key, params.get(key));
          
        }
        
        iceSubject.setLocalProperty("UID", getSession().getUID());

        if (params.get("locale") != null) {
          iceSubject.setLocale(params.get("locale"));
        }

        getSession().changeWorkroom(true, false, false);
        
        // "300" marks a successful logon in both statistics logs; the user log gets the
        // password-filtered parameter string.
        log(ICELog.STAT_SESSIONS, "300", getSessionID(), getInstructionID(), personalID, statisticsStrForSess);

        log(ICELog.STAT_USERS, "300", getSessionID(), getInstructionID(), personalID, statisticsStrForUser);

        // building the INSTRUCTION_DATA
        ICERecord record = recordFactory.createEmptyRecord();

        // The reply is a single record whose DATA section holds LOGON-namespace fields describing
        // the authenticated subject.
        ICERecordSection section = record.createSection(systemPrefix + ":DATA", "http://museglobal.com/DM/system");

        section.addFieldNS(logonPrefix + ":ID", iceSubject.getUserName(), "http://museglobal.com/DM/system/LOGON");
        section.addFieldNS(logonPrefix + ":PWD", userPassword, "http://museglobal.com/DM/system/LOGON");
        section.addFieldNS(logonPrefix + ":NAME", iceSubject.getUserFullName(), "http://museglobal.com/DM/system/LOGON");
        section.addFieldNS(logonPrefix + ":HOME", iceSubject.getUserHome(), "http://museglobal.com/DM/system/LOGON");
        section.addFieldNS(logonPrefix + ":GROUP", iceSubject.getUserGroup(), "http://museglobal.com/DM/system/LOGON");
        section.addFieldNS(logonPrefix + ":EXPIRY", String.valueOf(iceSubject.getUserExpiry()), "http://museglobal.com/DM/system/LOGON");
        section.addFieldNS(logonPrefix + ":LOCALE", iceSubject.getLocale(), "http://museglobal.com/DM/system/LOGON");
        // PROPERTIES is only added when the subject has user properties.
        if (iceSubject.getUserProperties() != null) {
          section.addFieldNS(logonPrefix + ":PROPERTIES", iceSubject.getUserProperties().toString(), "http://museglobal.com/DM/system/LOGON");
        }
        String requestDataModels = params.get("requestDataModels");
        if (requestDataModels != null) {
          // Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" leaves
          // the data models out.
          boolean getDataModels = Boolean.parseBoolean(requestDataModels);
          if (getDataModels) {
            ICERecordSection dataModelsSection = section.addSection(logonPrefix + ":DATA-MODELS", "http://museglobal.com/DM/system/LOGON");

            MuseNamespaces museNamespaces = MuseNamespaces.getInstance();
            if (museNamespaces != null) {
              Element dataModelsElement = museNamespaces.getDataModelsElement();
              Node currentChild = dataModelsElement.getFirstChild();
              while (currentChild != null) {
                // Only element children are imported, so text and comment nodes between data-model
                // definitions are skipped.
                if (currentChild.getNodeType() == Node.ELEMENT_NODE) {
                  dataModelsSection.importSection(new ICEXmlRecordSection((Element)currentChild));
                }
                currentChild = currentChild.getNextSibling();
              }
            }
          }
        }
        record.setHit(1);
        record.setSource("ICE InfoBase");

        ICEList list = listFactory.createEmptyList();

        list.addRecord(record);

        // The one-record list is sent as the instruction's reply before the profile update, so a
        // profile failure cannot affect the logon result.
        putMessage(list.toString());
        
        // write last login record for the current session user
        PersonalProfileManager ppms = ICESession.getPPMS();
        if (ppms != null) {
          // This runs only when a PPMS manager is configured.
          writeLastLoginDate(ppms, personalID, iceSubject);
        }
        
      } else {
        
        log(ICELog.NOTICE, "Logon incorrect: " + params.get("userID"));
        // Expiry failures are sent through the bundle key, and the other failures send the
        // exception message as it stands.
        if (failedReason != null) {
          putErrorI18N(failedReason, status, new String[] {});
        } else {
          putError(failedReasonLocalized, status);
        }
        // "301" marks a failed logon; failedReason is null for plain and generic login failures.
        log(ICELog.STAT_SESSIONS, "301", getSessionID(), getInstructionID(), personalID,  statisticsStrForSess, failedReason);

        log(ICELog.STAT_USERS, "301", getSessionID(), getInstructionID(), personalID, statisticsStrForUser, failedReason);

        // mark session as timeout
        getSession().setLastActive(getSession().getLastActive() - (ICESession.getMaxInactiveInterval() + 1));

        log(ICELog.DEBUG, "Session was marked as timeout.");
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      // A bounds error anywhere in the run is reported as a usage error, and the session is aged
      // the same way as for a failed login.
      log(ICELog.ERROR, "Not enough parameters. Use: " + "LOGON [-PparameterName=parameterValue] ...");

      putErrorI18N(BundleConstants.ERROR_PARAM_NOTENOUGH, MIE_NOT_ENOUGHT_PARAMETERS, new String[] {"ICEIELOGON", "LOGON [-PparameterName=parameterValue] ..."});

      // mark session as timeout
      getSession().setLastActive(getSession().getLastActive() - (ICESession.getMaxInactiveInterval() + 1));

      log(ICELog.DEBUG, "Session was marked as timeout.");
    }
  
  }
  
  /**
   * Writes last login time of current user as Element in user profile (LAST_LOGIN)
   */
  private void writeLastLoginDate(PersonalProfileManager ppms, String personalID, ICESubject iceSubject) {
    // Loads the profile, creates one if loading failed or returned nothing, sets LAST_LOGIN and
    // saves. Every error is logged and swallowed, so the logon result is never changed.
    if (ppms != null) {
      org.w3c.dom.Document userProfileDoc = null;

      // tries to load current log user profile
      try {
        // A parse, I/O or XML:DB error leaves userProfileDoc null, which leads to the create step
        // below.
        userProfileDoc = ppms.loadPersonalProfile(personalID);
      } catch (SAXException e) {
        log(ICELog.ERROR, "Error occured when parsing personal profile file  for ["+personalID+"]: " + (e.getException() != null ? e.getException().getMessage() : e.getMessage()));
      } catch (IOException e) {
        log(ICELog.ERROR, "Error occured when retrieve personal profile file for ["+personalID+"]: " + e.getMessage());
      } catch (XMLDBException e) {
        log(ICELog.ERROR, "Error occured when retrieve personal profile file for ["+personalID+"]: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
      }

      // if does not exists create a new one
      if (userProfileDoc == null) {
        // create a new personal profile
        try {
          // If creation also fails, the timestamp step is skipped.
          log(ICELog.DEBUG, "Create personal profile for user [" + personalID + "].");
          userProfileDoc = ppms.createPersonalProfile(personalID, null, null, iceSubject.getUserFullName(), null, true);
        } catch (Exception e) {
          log(ICELog.ERROR, "Can not create personal profile for [" + personalID + "]: " + e.getMessage());
        }
      }           
      
      // add last login date based on current system date
      if (userProfileDoc != null) {
        org.w3c.dom.Element rootProfileElement = userProfileDoc.getDocumentElement();
        org.w3c.dom.Element lastLoginElement = ICEXmlUtil.goToSection("LAST_LOGIN", rootProfileElement);
        // The element text is the current epoch time in milliseconds, e.g. "1700000000000".
        org.w3c.dom.Element currentLoginElement = ICEXmlUtil.createNode(userProfileDoc, "LAST_LOGIN", "" + System.currentTimeMillis());

        // Replacing an existing LAST_LOGIN element rather than appending keeps one element per
        // profile when goToSection finds it under the root.
        if (lastLoginElement != null) {
          rootProfileElement.replaceChild(currentLoginElement, lastLoginElement);
        } else {
          rootProfileElement.appendChild(currentLoginElement);          
        }
        
        try {
          ppms.savePersonalProfile(personalID, userProfileDoc, false);
        } catch (Exception ex) {
          log(ICELog.ERROR, "Error occured when update last login for user ["+personalID+"]: " + ex.getMessage());
        }
      }
    }
    
  }
  
}
