package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;
import com.soldetix.muse.xmldb.gams.GAMSAuthorizationEntry;
import com.soldetix.muse.xmldb.gams.GAMSManager;
import com.soldetix.muse.xmldb.gams.GAMSManagerFactory;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * JAAS login module that always passes login() once a GAMS manager is available. In commit() it
 * writes an authorization entry for the session, which ICELoginModuleGAMSReader can later match.
 */
public class ICELoginModuleGAMSWriter implements LoginModule {

    // initial state
    private Subject subject = null;
    private CallbackHandler callbackHandler = null;
    private Map sharedState = null;
    private Map options = null;

    private com.soldetix.ice.security.ICESubject iceSubject = null;

    private ICELog log = null;

    private final String XML_DB_LOCATION = "http://localhost:8000/xmldb";
    
    private String xmlDBLocation = XML_DB_LOCATION;

    private GAMSManager gamsManager = null;

    private String id = null;
    private String originator = null;
    private String expiry = "5400"; // default expiry interval in seconds
    private Hashtable parameters = null;

    /**
     * Creates a new ICELoginModuleGAMSWriter object.
     */
    public ICELoginModuleGAMSWriter() {
    }

    /**
     * Method initialize() Initialize this LoginModule with the specified CallbackHandler and configuration options. This method is called by the LoginContext after this LoginModule has been
     * instantiated. The purpose of this method is for the LoginModule to initialize any configured state.
     *
     * @param subject
     * @param callbackHandler
     * @param sharedState
     * @param options
     * @see javax.security.auth.spi.LoginModule#initialize(javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;

        this.sharedState = sharedState;
        this.options = options;

        // Read 'xmldbLocation' from the configuration file.
        this.xmlDBLocation = (String)options.get("xmldbLocation");

        // Check to see if an 'expiry' value was specified in the configuration file. If yes,
        // use the value specified for the entry expiry interval.
        if (options.get("expiry") != null) {
            // The expiry is kept as a string in seconds and passed into the entry unchanged.
            this.expiry = (String)options.get("expiry");
        }
    }

    /**
     * Method login() Phase 1 of authentication. The implementation of this method authenticates the Subject. For example it may prompt for a username and password and then verify the password
     * against a password database.
     *
     * @return
     * @throws javax.security.auth.login.LoginException
     * @see javax.security.auth.spi.LoginModule#login()
     */
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException(ICEResourceFactory.getMessage(ICECore.getICEResourceBundle(), null,
                            BundleConstants.ERROR_LOGIN_NOCALLBACK,
                            new String[]{ "CallbackHandler" }));
        }

        retrieveData();

        Callback[] callbacks = new Callback[1];
        callbacks[0] = new ICECallback();
        ICECallback cb = null;

        try {
            callbackHandler.handle(callbacks);
            cb = (ICECallback)callbacks[0];

            this.iceSubject = cb.getSubject();
            if (iceSubject.getSubject() != null) {
                this.subject = iceSubject.getSubject();
            }
            else {
                iceSubject.setSubject(subject);
            }

            this.log = cb.getLog();

            log(ICELog.DEBUG, "Getting parameters.");
            parameters = cb.getParameters();

            // A manager from the callback takes precedence over xmldbLocation.
            gamsManager = cb.getGAMSManger();

            log(ICELog.NOTICE, "Trying to add an authorization entry to a central database, for the user: " + (String)parameters.get("userID") + " and  IPAddress: " + (String)parameters.get("userAddress"));

            if (gamsManager == null) {
                // try to create a GAMS manager using the xml db location specified in the configuration properties
                try {
                    if (xmlDBLocation != null) {
                        log(ICELog.DEBUG,"XmlDB Location:  " + this.xmlDBLocation);
                        gamsManager = GAMSManagerFactory.createGAMSManager(this.xmlDBLocation);
                    }
                    else {
                        log(ICELog.ERROR, "XmlDB Location is not defined. Cannot continue.");
                        return false;
                    }
                }
                catch (Throwable t) {
                    gamsManager = null;
                    log(4, "Ignoring ICELoginModuleGAMSWriter module - could not create the GAMSManager. Probably Licensing Access Denied.[" + t.getMessage() + "].");
                    return false;
                }
            }
        }
        catch(Throwable t) {
            gamsManager = null;
            log(2, "Ignoring ICELoginModuleGAMSWriter module. Probably Licensing Access Denied.[" + t.getMessage() + "].");
            return false;
        }

        // The only success path; a non-null gamsManager is the signal commit() and logout() rely
        // on.
        return true;
    }

    /**
     * Method commit() This method is called if the LoginContext's overall authentication succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules). It writes an
     * authorization entry for the Subject into the GAMS system. If no GAMS manager is available, the commit method does nothing.
     *
     * @return
     * @throws javax.security.auth.login.LoginException
     * @see javax.security.auth.spi.LoginModule#commit()
     */
    public boolean commit() throws LoginException {

        // A null gamsManager means login() did not succeed, so no entry is written.
        if (gamsManager == null) {
            // cannot create the GAMS manager
            return false;
        }

        log(ICELog.DEBUG, "Phase 1 of authentication succeeded. Proceeding to phase 2.");

        if (parameters.isEmpty()) {
            log(ICELog.DEBUG, "No parameters specified.");
        }

        log(ICELog.DEBUG, "Creating authorization entry.");
        Enumeration keys = parameters.keys();
        // getID() waits for the millisecond clock to advance, so this call may block for about a
        // millisecond.
        id = getID();

        originator =  (String)parameters.get("originator");

        if (originator == null) {
            log(ICELog.WARNING, "Unknown authorization originator.");
            originator = "Unknown";
        }

        String sessionID = (String)parameters.get("sessionID");

        GAMSAuthorizationEntry gamsAuthorizationEntry = new GAMSAuthorizationEntry(id, originator, sessionID, new Date(), this.expiry);

        String currentKey;
        String currentValue;

        while (keys.hasMoreElements()) {
            currentKey = (String)keys.nextElement();
            currentValue = (String)parameters.get(currentKey);

            // The originator and sessionID values are already passed to the entry constructor, so
            // they are not added again as properties.
            if ("originator".equals(currentKey) || "sessionID".equals(currentKey)) {
                continue;
            }

            gamsAuthorizationEntry.addProperty(currentKey,currentValue);
        }

        if (iceSubject.getUserProperties() != null) {
            // Stored under the name checkResult() in the reader reads back and parses.
            gamsAuthorizationEntry.addProperty("userProperties", iceSubject.getUserProperties().toString());
        }

        String gamsAuthEntryString = gamsAuthorizationEntry.toString();

        // write the above entry into the GAMS system
        try {

            try {
                // try the interface that takes the entry object
                this.gamsManager.putEntry(this.id, gamsAuthorizationEntry);
                log(ICELog.NOTICE, "Added entry with ID: " + id +  " and user: " + iceSubject.getUserName() + " to XML DB and expires in :" + this.expiry + " seconds.");

            } catch (NoSuchMethodError nsme) {

                // fall back to the string form when that interface is missing
                gamsManager.putEntry(this.id, gamsAuthEntryString);
            }

            // logout() reads this id to delete the entry. If the write throws, the id is not
            // stored and logout cannot remove anything.
            iceSubject.setLocalProperty("gamsID",this.id);
        }
        catch(Exception e) {
            log(ICELog.WARNING, e.getMessage());
        }

        log(ICELog.DEBUG, "Phase 2 of authentication succeeded. Proceeding...");
        log(ICELog.NOTICE, "Authentication succeeded.");

        return true;
    }

    /**
     * Method abort() This method is called if the LoginContext assoc. fails (some relevant REQUIRED, REQUISITE, OPTIONAL or SUFFICIENT LoginModules is ignored or failed)
     *
     * @return
     * @throws javax.security.auth.login.LoginException
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    public boolean abort() throws LoginException {
        log(ICELog.DEBUG, "Aborting...");

        try {
            // remove entry
            log(ICELog.DEBUG, "Remove authorization entry with id: " + id);
            // Any exception from this removal is logged and swallowed, so abort() always returns
            // true.
            gamsManager.removeEntry(id);
        }
        catch(Exception e) {
            log(ICELog.WARNING, e.getMessage());
        }

        return true;
    }

    /**
     * Method logout() This method is called to remove the Principals and Credentials assoc. with the Subject.
     *
     * @return
     * @throws javax.security.auth.login.LoginException
     * @see javax.security.auth.spi.LoginModule#logout()
     */
    public boolean logout() throws LoginException {
        log(ICELog.DEBUG, "Logging out ...");

        // if the gams manager cannot be created its highly probable we cannot
        // write authorization entries into the gams system, so we skip
        // this module logout
        if (gamsManager == null) {
            return true;
        }

        try {
            // remove entry
            String id = (String)iceSubject.getLocalProperty("gamsID");

            if (id != null) {
                log(ICELog.DEBUG, "Remove authorization entry with id: " + id);
                gamsManager.removeEntry(id);
            }
            else {
                log(ICELog.WARNING, "GAMS ID is not present in subject. Cannot remove authorization entry from XML DB");
            }
        }
        catch(Exception e) {
            log(ICELog.WARNING, e.getMessage());
        }

        return true;
    }

    public void saveData() {
    }

    public void retrieveData() {
    }

    /**
     * The id is the creation time in milliseconds. The method is static and synchronized, and each
     * call waits for the clock to tick, so two calls in one JVM never return the same value.
     */
    private static synchronized String getID() {
        StringBuffer id = new StringBuffer();

        // generate an id from the current time
        // wait until the clock moves on
        // so that consecutive ids don't collide
        java.util.Date d = new java.util.Date();
        while (d.getTime() == (new java.util.Date()).getTime()) {
            try {
                Thread.sleep(1);
            } catch(InterruptedException ie) {
            }
        }

        long now = d.getTime();
        id.append(new Long(now).toString());

        return id.toString();
    }

    private void log(int type, String message) {
        if (log != null) {
            log.log(type, this, message);
        }
    }

    public String toString() {
        return "[" + this.getClass().getName() + "]";
    }

}
