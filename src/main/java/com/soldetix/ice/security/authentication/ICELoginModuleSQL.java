/*
 * Authenticates a user for JAAS's two-phase login by running a configured SQL query and accepting
 * the user when that query returns a row. The "config" option given to initialize names an XML
 * file. login() fills an ICECallback through the handler, reads that file for the driver, URL,
 * database credentials, statement and parameter names, then binds the named callback parameters
 * into the statement. commit() then publishes the user ID as a principal, in the shared state and
 * on the ICESubject. abort() and logout() clear the succeeded and commitSucceeded flags, so the
 * expected order is initialize, login, then commit or abort, and finally logout.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICEGroupPrincipal;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.security.authentication.exceptions.ICEUserFailedLoginException;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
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
import org.xml.sax.SAXException;

/**
 * A sample JAAS implementation that performs authentication using a SQL database.
 *
 */
public class ICELoginModuleSQL implements LoginModule {

    /** The configuration file name. */
    private String configurationFile = null;
    /**
     * Read from the callback parameter "userID" in login; commit uses it for the principal, the
     * shared state and the ICESubject.
     */
    private String userID = null;
    /**
     * Group name; commit adds a group principal and publishes the group only when this is non-null
     * and non-empty.
     */
    private String userGroup = null;
    private ICESubject iceSubject = null;
    /**
     * Starts as the Subject given to initialize, but login replaces it with the ICESubject's own
     * Subject when one is set, so commit and logout act on that Subject.
     */
    private Subject subject = null;
    private CallbackHandler callbackHandler = null;
    private Map sharedState = null;
    private Map options = null;
    /**
     * Set true only when the SQL query returns at least one row; commit and abort branch on it.
     */
    private boolean succeeded = false;
    /**
     * Lets abort tell apart a failure before this module's commit from a failure in another
     * module's commit.
     */
    private boolean commitSucceeded = false;
    private ICEUserPrincipal userPrincipal = null;
    private ICEGroupPrincipal groupPrincipal = null;
    private ICELog log = null;
    private HashMap subjectProperties = null;
    private ResourceBundle resourceBundle = null;
    private String locale = null;

    /**
     * Must run before login: it stores the JAAS arguments, and a missing "config" option leaves
     * configurationFile null so login fails with a configuration error.
     */
    public final void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
        configurationFile = (String) options.get("config");
        subjectProperties = new HashMap();
    }

    /**
     * Fails by throwing rather than returning false: a missing handler, callback failure, missing
     * user ID, unreadable configuration, database error or empty result each end in a
     * LoginException, so a normal return is always true.
     */
    public boolean login() throws LoginException {

        resourceBundle = ICECore.getICEResourceBundle();

        if (callbackHandler == null) {
        	throw new LoginException(ICEResourceFactory.getMessage(
        			resourceBundle, null, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] {"CallbackHandler"}));
        }
        // The handler is expected to fill this one ICECallback with the ICESubject, the log and
        // the named login parameters.
        Callback[] callbacks = new Callback[1];
        callbacks[0] = new ICECallback();

        ICECallback iceCallback = null;
        // obtain authentication information from the caller
        try {
            callbackHandler.handle(callbacks);
            iceCallback = (ICECallback) callbacks[0];
            iceSubject = iceCallback.getSubject();
            // Until this assignment the log field is null, so the private log helper drops any
            // earlier message.
            log = iceCallback.getLog();

            userID = iceCallback.getParameter("userID");
            // Keeps both sides pointing at one Subject: an existing Subject on the ICESubject
            // wins, otherwise the ICESubject adopts the one from initialize.
            if (iceSubject.getSubject() != null) {
                this.subject = iceSubject.getSubject();
            } else {
                iceSubject.setSubject(this.subject);
            }

        } catch (java.io.IOException e) {
            log(ICELog.ERROR, e.toString());
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", e.toString()}));
        } catch (UnsupportedCallbackException e) {
            log(ICELog.ERROR, "Login failed: " + e.getCallback().toString() + " not available to gather authentication information from the user.");
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] {e.getCallback().toString()}));
        }

        // verify that a user ID is present
        if (userID == null) {
            log(ICELog.ERROR, "Login failed: User ID not present. Nothing to authenticate.");
            throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY,
                    new String[] {"User ID"}));
        }

        log(ICELog.NOTICE, "Authenticating user: " + userID + "..." + " using ICELoginModuleSQL");

        // Without the "config" option there is no file to read, so login stops here with a
        // FailedLoginException.
        if (configurationFile == null) {
            log(ICELog.ERROR, "SQL configuration file not set in jaas.config.");
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG, new String[] {}));
        }

        // Variables inside the configured path are expanded before the file is opened.
        String configurationLocation = ICEConfiguration.resolveVariables(configurationFile);
        log(ICELog.DEBUG, "SQL configuration file location: " + configurationLocation);

        Document xmlDocument = null;
        try {
            xmlDocument = ICEXmlUtil.createXmlDocument(new File(configurationLocation), false);
        } catch (IOException ioe) {
            log(ICELog.ERROR, "Login failed: " + ioe.getMessage());
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login",
                                                                                                                                     ioe.getMessage()}));
        } catch (SAXException se) {
            // A SAXException may wrap an inner exception; its message is preferred because it
            // usually names the real cause.
            if (se.getException() != null) {
                log(ICELog.ERROR, "Login failed: " + se.getException().getMessage());
                throw new LoginException(ICEResourceFactory.getMessage(
                		resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", se.getException().getLocalizedMessage()}));
            } else {
                log(ICELog.ERROR, "Login failed: " + se.getMessage());
                throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login",
                                                                                                                                         se.getLocalizedMessage()}));
            }
        }

        // this is the root element
        Element rootElement = xmlDocument.getDocumentElement();
        if (rootElement == null) {
            log(ICELog.ERROR, "Login failed: Error reading configuration files");
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG, new String[] {}));
        }

        // parameters are correct - try to authenticate user
        try {
	        // Each setting defaults to an empty string, and params to an empty array, so an
	        // element missing from the file leaves that value empty and, for params, binds
	        // nothing.
	        String databaseDriver = "";
	        String databaseURL = "";
	        String databaseUserName = "";
	        String databaseUserPassword = "";
	        String sqlStatement = "";
	        String[] params = {};

	        Node currentNode = rootElement.getFirstChild();

	        String currentNodeName;

	        // Only direct children of the root are scanned; text and comment nodes are skipped,
	        // and if an element name repeats, the last one read wins.
	        while (null != currentNode) {

	            if (Node.ELEMENT_NODE == currentNode.getNodeType()) {

	                currentNodeName = currentNode.getNodeName();

	                if ("DATABASE_DRIVER".equals(currentNodeName)) {
	                    databaseDriver = ICEXmlUtil.getNodeValue(currentNode).trim();
	                } else if ("DATABASE_URL".equals(currentNodeName)) {
	                    databaseURL = ICEXmlUtil.getNodeValue(currentNode).trim();
	                } else if ("DATABASE_USER_NAME".equals(currentNodeName)) {
	                    databaseUserName = ICEXmlUtil.getNodeValue(currentNode).trim();
	                } else if ("DATABASE_USER_PASSWORD".equals(currentNodeName)) {
	                    databaseUserPassword = ICEXmlUtil.getNodeValue(currentNode).trim();
	                } else if ("USED_PARAMS".equals(currentNodeName)) {
	                	// The PARAM values are names of callback parameters, not values; their
	                	// order decides which placeholder each fills.
	                	params = ICEXmlUtil.getChildrenValues(
	                			(Element) currentNode, "PARAM");
	                } else if ("SQL_STATEMENT".equals(currentNodeName)) {
	                    sqlStatement = ICEXmlUtil.getNodeValue(currentNode).trim();
	                }
	            }

	            currentNode = currentNode.getNextSibling();
	        }

	        Connection connection = null;
		    PreparedStatement preparedStatement = null;
		    ResultSet resultSet = null;
		    try {
			    // Loading the driver class by name registers it so DriverManager can find it for
			    // the URL.
			    Class.forName(databaseDriver);
			    connection = DriverManager.getConnection(databaseURL,
													     databaseUserName,
													     databaseUserPassword);

			    preparedStatement = connection.prepareStatement(sqlStatement);
			    // JDBC placeholders are 1-based, so name i goes to position i + 1; with params
			    // {"userID", "password"} the first ? gets the callback's "userID" value and the
			    // second its "password" value.
			    for (int i = 0; i < params.length; i++) {
			        preparedStatement.setString(i + 1, iceCallback.getParameter(params[i]));
			    }

			    resultSet = preparedStatement.executeQuery();
			    // Only the presence of a first row counts; no column is read, and zero rows leaves
			    // succeeded false so the check after the try block fails the login.
			    if (resultSet.next()) {
			        log(ICELog.NOTICE, "User succesfully authenticated with ICELoginModuleSQL!");
			        succeeded = true;
			    }

		    } catch (Exception e) {
		        // Any driver, connection or SQL error is turned into the same generic login
		        // failure, so the caller cannot tell a database fault from bad credentials.
		        log(ICELog.NOTICE, "Something went unexpected. Exception's message: " + e.getMessage());
                throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                        BundleConstants.ERROR_LOGIN, new String[] {}));
		    } finally{
			    // Statement and connection are closed in that order, each in its own try, so one
			    // failing close neither stops the other nor replaces the exception already being
			    // thrown.
			    try{
					  if(preparedStatement != null)
						preparedStatement.close();
			    }catch(Exception e){}
			    try{
				      if(connection != null)
				        connection.close();
			    }catch(Exception e){}
		    }

        } catch (Exception ex) {
        	// The inner handler has already logged its cause, so only other exceptions are logged
        	// here; every exception is rethrown with the same generic message.
        	if (!(ex instanceof ICEUserFailedLoginException)) {
        		log(ICELog.NOTICE, "Something went unexpected. Exception's message: " + ex.getMessage());
        	}
            throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                    BundleConstants.ERROR_LOGIN, new String[] {}));
        }

        // if authentication did not succeed, fail the login
        if (!succeeded) {
            throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                    BundleConstants.ERROR_AUTHENTICATION_FAILED, new String[] {""}));
        }

        return succeeded;
    }

    /**
     * Phase 2: returns false without touching the Subject when login did not succeed; otherwise it
     * publishes the identity and always returns true.
     */
    public final boolean commit() throws LoginException {

        // first, check if login succeeded
        if (!succeeded) {
            log(ICELog.DEBUG, "Authentication failed. Cannot proceed to phase 2");
            return false;
        } else {
            log(ICELog.DEBUG, "Phase 1 of authentication succeeded. Proceeding to phase 2.");

            // add a principal (authenticated identity) to the Subject
            userPrincipal = new ICEUserPrincipal();
            userPrincipal.setUserName(userID);
            if (!subject.getPrincipals().contains(userPrincipal)) {
                subject.getPrincipals().add(userPrincipal);
            }

            if (userGroup != null && userGroup.length() > 0) {
                groupPrincipal = new ICEGroupPrincipal();
                groupPrincipal.setUserGroup(userGroup);
                if (!subject.getPrincipals().contains(groupPrincipal)) {
                    subject.getPrincipals().add(groupPrincipal);
                }
            }

            // Shared state lets later modules in the same login context read the authenticated
            // user ID.
            sharedState.put("userID", userID);
            if (userGroup != null && userGroup.length() > 0) {
                sharedState.put("userGroup", userGroup);
            }

            // The ICESubject carries the user name as well, so code holding it sees the identity
            // without scanning principals.
            iceSubject.setUserName(userID);
            if (userGroup != null && userGroup.length() > 0) {
                iceSubject.setUserGroup(userGroup);
            }

            commitSucceeded = true; // in any case, this phase succeeded.
        }

        log(ICELog.DEBUG, "Phase 2 of authentication succeeded. Proceeding...");
        log(ICELog.NOTICE, "Authentication succeeded.");

        return true;
    }

    /**
     * Returns false when login had failed, since nothing needs undoing; otherwise it undoes this
     * module's work and returns true.
     */
    public final boolean abort() throws LoginException {

        boolean returnValue = false;

        // first, check if login succeeded ( I'll entitle this 'phase 1' )
        if (!succeeded) {
            log.log(ICELog.DEBUG, this, "Login failed. Aborting...");
            // do nothing...
            returnValue = false;

        } else if (succeeded && !commitSucceeded) {

            // Reached when login succeeded but commit did not run or did not finish, so only the
            // flag and the pending principal are discarded.
            log.log(ICELog.DEBUG, this, "Authentication failed. Aborting...");

            // overall authentication failed
            succeeded = false; // didn't ultimately succeeded
            userPrincipal = null;

            returnValue = true;

        } else {

            // overall authentication succeeded and commit succeeded, but
            // someone else's commit failed

            log.log(ICELog.DEBUG, this, "Authentication succeeded, but someone else commit failed... Logout.");
            // Commit had already added the principal, so logout is reused to remove it and clear
            // both flags.
            logout();
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * The return value is the result of removing the principal from the Subject's set, so it is
     * false when that principal was not present.
     */
    public final boolean logout() throws LoginException {

        log.log(ICELog.DEBUG, this, "Log out.");
        succeeded = false;
        // Both flags are cleared so a later login on this instance starts afresh.
        commitSucceeded = false;

        // remove shared subject principal added in commit
        return subject.getPrincipals().remove(userPrincipal);
    }

    /**
     * Does nothing while log is null, so messages written before the callback supplies a log are
     * lost.
     */
    private void log(int level, String message) {
        if (log == null) {
            return;
        }

        log.log(level, this, message);
    }
}
