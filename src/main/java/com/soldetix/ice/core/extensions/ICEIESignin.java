/*
 * Signs the session's user in by running a JAAS LoginContext named "signin.<user name>", or
 * "signin.other" when the subject has no name. The handler for that context receives the parameter
 * table built from -Pname=value arguments, plus the user ID, session ID and server name. Each
 * login outcome maps to a localized error and a failure reason, and success or failure is reported
 * to the stat monitor. On success, the parameters are kept on the subject under "<subject
 * class>Sign" and the workroom is changed. A response record lists the user ID and each parameter
 * with passwords masked, and the login time is saved in the user's personal profile.
 */
package com.soldetix.ice.core.extensions;

import com.soldetix.ice.core.ICEInterpreterExtension;
import com.soldetix.ice.core.ICESession;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.authentication.ICECallbackHandler;
import com.soldetix.ice.security.authentication.ICELoginRecoveryException;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.MuseNamespaces;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;
import com.soldetix.ice.util.data.ICERecordSection;
import com.soldetix.ice.util.data.xml.ICEXmlListFactory;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.monitoring.ICEStatMonitor;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

public class ICEIESignin extends ICEInterpreterExtension {

    /**
     * Shown to the caller in the not-enough-parameters error.
     */
    private static final String usage = "Signin [-PparameterName=parameterValue] ...";
    /**
     * Both factories build the XML list and record sent back on success.
     */
    private ICEListFactory listFactory = new ICEXmlListFactory();
    private ICERecordFactory recordFactory = new ICEXmlRecordFactory();

    // get message prefix 
    private static String systemPrefix = MuseNamespaces.getSystemPrefix("http://museglobal.com/DM/system");
    /**
     * Both prefixes are resolved once, when the class loads, and qualify every field name in the
     * response record.
     */
    private static String signinPrefix = MuseNamespaces.getSystemPrefix("http://museglobal.com/DM/system/SignIn");

    /**
     * Results reach the caller only through putMessage or putErrorI18N and the log. Any exception
     * not handled inside ends in the generic 501 error below.
     */
    @Override
    public void process(String args[]) {

        LoginContext loginContext = null;
        Hashtable<String, String> params = new Hashtable<String, String>();
        String property = null;
        String value = null;
        // Becomes true only when login() returns without throwing.
        boolean signed = false;

        try {
            ICESubject iceSubject = getSession().getSubject();

            for (int i = 0; i < args.length; i++) {

                // Only arguments of the form -Pname=value are kept; anything else, or a -P
                // argument without '=', is skipped. A repeated name keeps its last value, and
                // "sessionID", "originator" and, when the user has a name, "userID" given this
                // way are overwritten below.
                if (args[i].startsWith("-P")) {
                    // For "-Plang=en", k is 6, so the name is "lang" and the value is "en". For
                    // "-Pa=b=c" the first '=' splits, giving name "a" and value "b=c", and "-P=x"
                    // gives an empty name.
                    int k = args[i].indexOf("=");
                    if (k != -1) {
                        property = args[i].substring("-P".length(), k);
                        k = k + "=".length();
                        value = args[i].substring(k);
                        params.put(property, value);
                    }
                }

            } // for

            // A null name leaves "userID" out of the table and selects the "other" context below.
            String userID = iceSubject.getUserName();
            if (userID != null) {
                params.put("userID", userID);
            }
            getLog().log(ICELog.NOTICE, this, "Signing in under user: " + userID);

            //for statistics 
            params.put("sessionID", getSessionID());
            // ICESession.getServerName() is passed to Hashtable.put, which throws
            // NullPointerException on a null value, and that lands in the generic error branch.
            // A null user name is left out of the table.
            params.put("originator", ICESession.getServerName());


            //get the login context
            String context = (userID != null) ? new String(userID) : "other";
            // For user "jdoe" the name is "signin.jdoe". Under JAAS rules, a name with no
            // configuration entry falls back to the "other" entry.
            context = "signin." + context;
            // Stays empty on success and is logged only with the 401 statistic.
            String failedReason = "";
            try {
                // The handler gets the whole table, so login modules can read any -P value passed
                // in.
                ICECallbackHandler cbHandler = new ICECallbackHandler(params);
                cbHandler.setSubject(iceSubject);
                cbHandler.setLog(log);
                cbHandler.setGAMSManager(ICESession.getGAMS());
                cbHandler.setPPMSManager(ICESession.getPPMS());
                cbHandler.setResourceBundle(getSession().getUserResourceBundle());

                // Construction fails with LoginException when no configuration entry applies, or
                // with SecurityException. Both return before any statistic is reported or the
                // session is touched.
                loginContext = new LoginContext(context, iceSubject.getSubject(), cbHandler);

            } catch (LoginException e) {
                log(ICELog.ERROR, "Login error: " + e.getMessage());
                putErrorI18N(BundleConstants.ERROR_GENERAL, 501, new String[]{"Login", e.getLocalizedMessage()});
                return;
            } catch (SecurityException e) {
                log(ICELog.ERROR, "Login error: " + e.getMessage());
                putErrorI18N(BundleConstants.ERROR_GENERAL, MIE_INTERNAL_SECURITY, new String[]{"ICEIEAvailable", e.getLocalizedMessage()});
                return;
            }

            try {
                loginContext.login();
                signed = true;

            } catch (AccountExpiredException e) {
                failedReason = "Your account has expired. Please notify your administrator.";
                log(ICELog.NOTICE, failedReason);
                putErrorI18N(BundleConstants.ERROR_SECURITY_EXPIRED, MIE_ACCOUNT_EXPIRED, new String[]{});
                signed = false;

            } catch (CredentialExpiredException e) {
                failedReason = "Your credentials have expired.";
                log(ICELog.NOTICE, failedReason);
                putErrorI18N(BundleConstants.ERROR_SECURITY_EXPIRED_CREDENTIALS, MIE_INCORRECT_LOGON, new String[]{});
                signed = false;

            } catch (FailedLoginException e) {
                // With no cause this is a plain credential failure. A cause of
                // ICELoginRecoveryException supplies the reason text, and any other cause has its
                // message appended in brackets.
                if (e.getCause() == null) {
                    failedReason = "Sign-in failed: " + e.getMessage();
                    log(ICELog.NOTICE, failedReason);
                    putErrorI18N(BundleConstants.ERROR_AUTHENTICATION_FAILED, MIE_INCORRECT_LOGON, new String[]{"Sign-in"});
                } else {
                    if (e.getCause() instanceof ICELoginRecoveryException) {
                        failedReason = e.getCause().getMessage();
                        log(ICELog.NOTICE, failedReason);
                        putErrorI18N(BundleConstants.ERROR_LOGIN_FORGOT_PASSWORD, MIE_INCORRECT_LOGON, new String[]{e.getLocalizedMessage()});
                    } else {
                        failedReason = "Recovery password failed: " + e.getMessage();
                        if ((e != e.getCause()) && (e.getCause().getMessage() != null)) {
                            failedReason = failedReason + " [" + e.getCause().getMessage() + "].";
                        }
                        log(ICELog.NOTICE, failedReason);
                        putErrorI18N(BundleConstants.ERROR_LOGIN_FORGOT_PASSWORD, MIE_INCORRECT_LOGON, new String[]{e.getLocalizedMessage()});
                    }

                }
                signed = false;

            } catch (LoginException e) {
                failedReason = "Internal error: " + e.getMessage();
                log(ICELog.ERROR, failedReason);
                putErrorI18N(BundleConstants.ERROR_INTERNAL, 501, new String[]{"Sign-in ", e.getLocalizedMessage()});
                signed = false;
            }

            // we report the results of this sign in (successful/faild)
            Hashtable<String, Object> reportData = new Hashtable<String, Object>();
            // Exactly one counter key is reported, with the value 1.
            if (signed) {
                reportData.put("successfulSignons", new Long(1));
                ICEStatMonitor.report(reportData);
            } else {
                reportData.put("failedSignons", new Long(1));
                ICEStatMonitor.report(reportData);
            }

            // if session is not signed in sign it in
            boolean alreadySigned = getSession().getSigned();
            // A failed sign-in never clears a session that is already signed; it only leaves an
            // unsigned one unsigned.
            if (!alreadySigned) {
                getSession().setSigned(signed);
            }

            // for sign in statistics construct a string that contains all the sign in parameters
            // except for password parameters
            String statisticsStr = "";

            // The string looks like ` lang="en" sessionID="..."`, in Hashtable enumeration order
            // rather than argument order. Keys containing "pwd", "passwd" or "password" in any
            // case are left out.
            for (Enumeration<String> keys = params.keys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                String keyLowerCase = key.toLowerCase();
                if ((keyLowerCase.indexOf("pwd") == -1) && (keyLowerCase.indexOf("passwd") == -1) && (keyLowerCase.indexOf("password") == -1)) {
                    statisticsStr += " " + key + "=\"" + params.get(key) + "\"";
                }
            }

            // the personal ID is computed from the `params' table with the user name under the
            // "userName" key instead of "userID"
            params.remove("userID");
            // Because "userID" was removed, neither the table stored on the subject nor the
            // response PARAMETER fields contain it; the ID field carries the user instead.
            if (iceSubject.getUserName() != null) {
                params.put("userName", iceSubject.getUserName());
            }
            // Computed on failure too, so the 401 statistic can carry it.
            String personalID = PersonalProfileManager.computePersonalID(params);
            params.remove("userName");

            if (signed) {
                // An existing map is refilled in place so every holder of that instance sees the
                // new values; otherwise the params table itself is stored. The sign-off extension
                // removes this property to rebuild the same personal ID.
                Object tempObj = iceSubject.getLocalProperty(iceSubject.getClass().getName() + "Sign");
                if ((tempObj != null) && (tempObj instanceof Map)) {
                    Map signinParams = (Map) tempObj;
                    signinParams.clear();
                    signinParams.putAll(params);
                } else {
                    iceSubject.setLocalProperty(iceSubject.getClass().getName() + "Sign", params);
                }
                // The third argument passes whether the session was signed before this call.
                getSession().changeWorkroom(false, true, alreadySigned);
                getLog().log(ICELog.NOTICE, this, "Succesfully signed in under user: " + userID);
                // Stat code 400 marks success; the failure branch logs 401 with the reason
                // appended.
                log(ICELog.STAT_USERS, "400", getSessionID(), getInstructionID(), personalID, statisticsStr);

                ICERecord record = recordFactory.createEmptyRecord();

                // The record holds one DATA section with SIGNIN "true", ID, and one PARAMETER
                // field per table entry whose "name" attribute is the key.
                ICERecordSection dataSection = record.createSection(systemPrefix + ":DATA", "http://museglobal.com/DM/system");
                dataSection.addFieldNS(signinPrefix + ":SIGNIN", "true", "http://museglobal.com/DM/system/SignIn");
                // The user ID may be null here when the subject has no user name.
                dataSection.addFieldNS(signinPrefix + ":ID", userID, "http://museglobal.com/DM/system/SignIn");

                for (Enumeration<String> keys = params.keys(); keys.hasMoreElements();) {
                    String key = keys.nextElement();
                    // password values are not written to the response record nor to the log
                    String logValue = params.get(key);
                    String keyLowerCase = key.toLowerCase();
                    // This masks the value only; the key itself still appears as the field's name
                    // attribute and in the debug log.
                    if ((keyLowerCase.indexOf("pwd") != -1) || (keyLowerCase.indexOf("passwd") != -1) || (keyLowerCase.indexOf("password") != -1)) {
                        logValue = "****";
                    }
                    dataSection.addFieldNS(signinPrefix + ":PARAMETER", logValue, "http://museglobal.com/DM/system/SignIn", "name", key, null);
                    getLog().log(ICELog.DEBUG, this, "Sign in parameter name: " + key + " value:" + logValue);
                }
                // Always a single record with hit count 1.
                record.setHit(1);
                record.setSource("ICE InfoBase");
                ICEList list = listFactory.createEmptyList();
                list.addRecord(record);
                putMessage(list.toString());

                // write the date and time of this login into the personal profile of this user
                ICESession session = getSession();
                PersonalProfileManager ppms = session.getPPMS();
                // Without a profile manager, the last-login update is skipped.
                if (ppms != null) {
                    writeLastLoginDate(ppms, personalID, iceSubject);
                }

            } else {
                log(ICELog.NOTICE, "Sign-in incorrect: " + userID);
                log(ICELog.STAT_USERS, "401", getSessionID(), getInstructionID(), personalID, statisticsStr, failedReason);
            }

            return;
        } catch (ArrayIndexOutOfBoundsException e) {
            log(ICELog.ERROR, "Not enough parameters. Use: " + usage);
            putErrorI18N(BundleConstants.ERROR_PARAM_NOTENOUGH, MIE_NOT_ENOUGHT_PARAMETERS, new String[]{"ICEIESignin", usage});
            return;

        } catch (Exception e) {
            log(ICELog.ERROR, "Unexpected exception: " + e.getMessage());
            putErrorI18N(BundleConstants.ERROR_GENERAL, 501, new String[]{"ICEIEAvailable", e.getLocalizedMessage()});
            return;
        }
    }

    /**
     * Load or create failures are logged and never rethrown, so a sign-in that has already been
     * answered is not turned into an error by them. The profile is saved only when a document is
     * in hand.
     */
    private void writeLastLoginDate(PersonalProfileManager ppms, String personalID, ICESubject iceSubject) {
        if (ppms != null) {
            Document userProfileDoc = null;
            try {
                userProfileDoc = ppms.loadPersonalProfile(personalID);
            } catch (SAXException e) {
                // SAXException may wrap another exception, whose message is preferred when
                // present.
                log(ICELog.ERROR, "Error occured when parsing personal profile file " + " for [" + personalID + "]: " + (e.getException() != null ? e.getException().getMessage() : e.getMessage()));
            } catch (IOException e) {
                log(ICELog.ERROR, "Error occured when retrieve personal profile file for [" + personalID + "]: " + e.getMessage());
            } catch (XMLDBException e) {
                log(ICELog.ERROR, "Error occured when retrieve personal profile file for [" + personalID + "]: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            }
            // Reached both when no profile exists and when loading failed with one of the
            // exceptions above.
            if (userProfileDoc == null) {
                try {
                    log(ICELog.DEBUG, "Create personal profile for user [" + personalID + "].");
                    userProfileDoc = ppms.createPersonalProfile(personalID, null, null, iceSubject.getUserFullName(), null, true);
                } catch (Exception e) {
                    log(ICELog.ERROR, "Can not create personal profile for [" + personalID + "]: " + e.getMessage());
                }
            }
            if (userProfileDoc != null) {
                Element rootProfileElement = userProfileDoc.getDocumentElement();
                Element lastLoginElement = ICEXmlUtil.goToSection("LAST_LOGIN", rootProfileElement);
                // The value is milliseconds since the epoch written as decimal text.
                Element currentLoginElement = ICEXmlUtil.createNode(userProfileDoc, "LAST_LOGIN", "" + System.currentTimeMillis());
                if (lastLoginElement != null) {
                    // An existing LAST_LOGIN element is replaced, so the profile keeps only the
                    // latest login time.
                    rootProfileElement.replaceChild(currentLoginElement, lastLoginElement);
                } else {
                    rootProfileElement.appendChild(currentLoginElement);
                }
                try {
                    // Save failures are logged only.
                    ppms.savePersonalProfile(personalID, userProfileDoc, false);
                } catch (Exception ex) {
                    log(ICELog.ERROR, "Error occured when update last login for user [" + personalID + "]: " + ex.getMessage());
                }
            }
        }
    }
}
