package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;
import com.soldetix.muse.xmldb.gams.GAMSAuthorizationEntry;
import com.soldetix.muse.xmldb.gams.GAMSManager;
import com.soldetix.muse.xmldb.gams.GAMSManagerFactory;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmldb.api.base.XMLDBException;

/**
 * JAAS login module that accepts a login only when a query against the GAMS store returns at least
 * one unexpired authorization entry; it adds no principals or credentials.
 */
public class ICELoginModuleGAMSReader implements LoginModule {

    // initial state
    private Subject subject = null;
    private CallbackHandler callbackHandler = null;
    private Map sharedState = null;

    private com.soldetix.ice.security.ICESubject iceSubject = null;

    private boolean succeeded = false;

    private Map options = null;
    private ICELog log = null;
    
    private String xmldbLocation = "http://localhost:8000/xmldb";

    private String condition = null;

    /**
     * Creates a new ICELoginModuleGAMSReader object.
     */
    public ICELoginModuleGAMSReader() {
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
        
        // Both options may be absent here; login() checks them for null and fails instead of
        // throwing.
        this.condition = (String)options.get("condition");
        this.xmldbLocation = (String)options.get("xmldbLocation");
        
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

        // Hook with an empty body; kept so subclasses can load state before the callback runs.
        retrieveData();        

        Callback[] callbacks = new Callback[1];
        callbacks[0] = new ICECallback();
        ICECallback cb = null;
        Hashtable parameters = null;

        try {
            // The handler fills the ICECallback with the ICE subject, the log and the request
            // parameters; any failure here makes login() return false.
            callbackHandler.handle(callbacks);
            cb = (ICECallback)callbacks[0];
            
            this.iceSubject = cb.getSubject();
            // Whichever JAAS Subject is already attached to the ICE subject wins; otherwise the
            // one given to initialize() is attached, so both stay linked.
            if (iceSubject.getSubject() != null) {
                this.subject = iceSubject.getSubject();
            }
            else {
                iceSubject.setSubject(subject);
            }

            // Until this line the log is null, and the private log() silently drops messages,
            // including the one in the catch below.
            this.log = cb.getLog();

            parameters = cb.getParameters();

        }
        catch(Exception t) {

            log(ICELog.ERROR, t.getMessage());
            succeeded = false;

            return succeeded;
        }
        
        if (this.condition == null) {
            log(ICELog.ERROR,"Cannot query the XML Database. No condition defined.");                    
            succeeded = false;
            return succeeded; 
        }
        
        //really make sure that 'xmldbLocation' is present in the configuration
        if (this.xmldbLocation == null) {
            log(ICELog.ERROR,"XmlDB Location is not defined. Cannot continue.");
            succeeded = false;
            return succeeded;
        }
        else {
            log(ICELog.DEBUG,"XmlDB Location: " + this.xmldbLocation);        
        }
        
        condition = replaceVariables(this.condition, parameters);
        log(ICELog.DEBUG,"Condition:  " + condition);

        // search in GAMS storage for a valid authorization entry
        try {
            log(ICELog.NOTICE, "Trying to authenticate against an authorization entry from a central database, for the userAddress: " + (String)parameters.get("userAddress"));

            // A manager supplied by the callback is reused; a new one is created from
            // xmldbLocation only when none was supplied.
            GAMSManager gamsManager = cb.getGAMSManger();

            if (gamsManager == null) {
                try {
                    gamsManager = GAMSManagerFactory.createGAMSManager(this.xmldbLocation);
                }
                catch(Throwable t) {
                    log(4, "Ignoring ICELoginModuleGAMSReader module - could not create the GAMSManager. Probably Licensing Access Denied.[" + t.getMessage() + "].");
                    succeeded = false;
                    return succeeded;
                }
            }

            log(ICELog.DEBUG,"Running query: " + condition);

            String result = gamsManager.query(condition);

            // A null result, an empty result or only expired entries all count as "no match", and
            // login returns false.
            if (!checkResult(result)) {
                log(ICELog.NOTICE, "Ignoring ICELoginModuleGAMSReader module - query did not return any results.");
                succeeded = false;
                return succeeded;
            }
        }
        catch(XMLDBException e) {
            // The underlying cause is logged when present because it usually carries the more
            // specific message.
            Throwable t = e.getCause();

            if (t != null) {
                log(ICELog.ERROR,t.getMessage());
            }
            else {
                log(ICELog.ERROR,e.getMessage());
            }
            succeeded = false;
            return succeeded;
        }
        catch(Throwable t) {
            log(ICELog.ERROR, t.getMessage());
            succeeded = false;
            return succeeded;
        }

        succeeded = true;

        return succeeded;
    }

    /**
     * Method commit() This method is called if the LoginContext's overall authentication succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules). If this
     * LoginModule's own authentication attempt failed, then the commit method does nothing.
     *
     * @return
     * @throws javax.security.auth.login.LoginException
     * @see javax.security.auth.spi.LoginModule#commit()
     */
    public boolean commit() throws LoginException {
        // Returning false when login failed lets the LoginContext ignore this module instead of
        // counting it as a failure.
        if (!succeeded) {
            // authentication failed
            log(ICELog.DEBUG, "Authentication failed. Cannot proceed to phase 2");

            return false;
        }
        // authentication succeeded
        log(ICELog.DEBUG, "Phase 1 of authentication succeeded. Proceeding to phase 2.");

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
        log(ICELog.DEBUG, "Login failed. Aborting...");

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
        log(ICELog.DEBUG, "Log out.");

        return true;
    }

    /**
     * Hook with an empty body, paired with retrieveData().
     */
    public void saveData() {
    }

    public void retrieveData() {
    }    
    
    /**
     * Replaces every "$[name]" with the parameter of that name, as a string literal. A missing
     * parameter is inserted as the text "null" through String.valueOf. An unterminated "$[" stops
     * the scan and leaves the rest unchanged.
     */
    private String replaceVariables(String condition, Hashtable parameters) {

        String temp = condition;
        int start;
        int end;
        int from = 0;
        String varName = null;
        String varValue = null;
        String replacement = null;

        while(true) {
            start = condition.indexOf("$[", from);
            if (start == -1) {
                break;
            }
            // Takes the first "]" after the marker, so variable names cannot contain "]".
            end = condition.indexOf("]", start);
            if (end == -1) {
                break;
            }
            varName = condition.substring(start + "$[".length(), end);
            varValue = (String)parameters.get(varName);

            end += "]".length();
            // The variable is treated as quoted only when the same quote character sits directly
            // on both sides; the quotes are then replaced along with the variable.
            if (start > 0 && end < condition.length()
                    && (condition.charAt(start - 1) == '\'' || condition.charAt(start - 1) == '"')
                    && condition.charAt(end) == condition.charAt(start - 1)) {
                // the variable stands inside a string literal: emit it as a literal expression
                replacement = toStringLiteral(String.valueOf(varValue), condition.charAt(start - 1));
                temp = condition.substring(0, start - 1) + replacement + condition.substring(end + 1);
                // The scan resumes after the inserted text, so placeholders that appear inside a
                // parameter value are never expanded.
                from = start - 1 + replacement.length();
            }
            else {
                // an unquoted variable is emitted as a literal expression as well, never as query syntax
                replacement = toStringLiteral(String.valueOf(varValue), '\'');
                temp = condition.substring(0, start) + replacement + condition.substring(end);
                from = start + replacement.length();
            }
            condition = temp;
        }

        return condition;
    }

    /**
     * Builds a quoted literal for value. If value contains the quote character, it builds an
     * XPath-style concat() that puts each such quote inside the other quote type. Example with
     * quote ' and value O'Brien: concat('O', "'", 'Brien').
     */
    private static String toStringLiteral(String value, char quote) {
        if (value.indexOf(quote) == -1) {
            return quote + value + quote;
        }
        char other = (quote == '\'') ? '"' : '\'';
        StringBuffer expr = new StringBuffer("concat(");
        int from = 0;
        int pos;
        while ((pos = value.indexOf(quote, from)) != -1) {
            expr.append(quote).append(value.substring(from, pos)).append(quote).append(", ");
            expr.append(other).append(quote).append(other).append(", ");
            from = pos + 1;
        }
        expr.append(quote).append(value.substring(from)).append(quote).append(')');
        return expr.toString();
    }


    /**
     * Returns true at the first direct child element of the result root whose entry has not
     * expired. Non-element children are skipped.
     */
    private boolean checkResult(String result) {

        Document xmlDoc = null;

        if (result == null) {
            return false;
        }

        try {
            xmlDoc = ICEXmlUtil.createXmlDocument(new InputSource(new StringReader(result)), false);

            Element rootElement = xmlDoc.getDocumentElement();
            Element currentEntry;

            NodeList entries = rootElement.getChildNodes();
            int length = entries.getLength();

            Node nodeEntry;

            for(int i=0; i < length; i++) {
                nodeEntry = entries.item(i);

                if (nodeEntry.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                currentEntry = (Element)nodeEntry;

                GAMSAuthorizationEntry gamsAuthorizationEntry = new GAMSAuthorizationEntry(currentEntry);

                String id = gamsAuthorizationEntry.getId();

                long created = gamsAuthorizationEntry.getDate().getTime(); // in millis

                // Expiry is stored in seconds and creation time in milliseconds, hence the factor
                // of 1000. With 5400 the entry lives 5,400,000 ms, which is 90 minutes. A
                // non-numeric expiry throws and makes the whole check return false.
                long expiry  = Long.parseLong(gamsAuthorizationEntry.getExpiry()); // in seconds

                long now = System.currentTimeMillis();

                if ((created + expiry*1000) >= now) { // if the entry has not expired
                    // The first unexpired entry's user properties are copied onto the ICE subject.
                    // If they cannot be parsed, the entry still counts as a match.
                    if (gamsAuthorizationEntry.getProperty("userProperties") != null) {
                        try {
                            ICEProperties iceProperties = new ICEProperties(gamsAuthorizationEntry.getProperty("userProperties"));
                            this.iceSubject.setUserProperties(iceProperties);

                            return true;
                        }
                        catch(Exception e) {
                            log(ICELog.WARNING, "Could not parse userProperties field from GAMS entry: " + e.getMessage());

                            return true;
                        }
                    }

                    return true;
                }
                else { // if the entry has expired
                    log(ICELog.NOTICE, "Entry with id: " + id +  " is expired [ Originator: " + currentEntry.getAttribute("originator") + " ]. Ignoring it.");
                }
            }

            return false;
        }
        catch(Exception e) {
            log(ICELog.ERROR,e.getMessage());
            return false;
        }

    }

    /**
     * Messages are dropped until the callback has supplied a log.
     */
    private void log(int type, String message) {
        if (log != null) {
            log.log(type, this, message);
        }
    }
    
    public String toString() {
        return "[" + this.getClass().getName() + "]";
    }
}
