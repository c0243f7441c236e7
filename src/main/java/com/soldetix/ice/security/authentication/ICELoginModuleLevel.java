package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * ICELoginModuleLevel is a sub-level LoginModule.
 * It delegates the authentication to the JAAS login context named
 * "userID.level", using the "level" parameter (or the shared state).
 * The "caller" parameter is used to detect recursive use of this module.
 *
 */
public class ICELoginModuleLevel implements LoginModule {

    /**************************************************************************/
    /* PRIVATE CLASS MEMBERS                                                  */
    /*------------------------------------------------------------------------*/
    private Subject subject                 = null;
    private CallbackHandler callbackHandler = null;
    private Map sharedState                 = null;
    private Map options                     = null;
    private ICESubject iceSubject           = null;

    private ICEUserPrincipal userPrincipal = null;



    private String userID     = null;

    private String level      = null;


    /**
     * Obtained from the callback in login(); it stays null before that and when the callback
     * supplies none.
     */
    private ICELog log        = null;
    private boolean succeeded = false;
    private boolean commitSucceeded = false;

    /**
     * Delegated context for "userID.level"; its logout() is called from logout() and abort().
     */
    private LoginContext loginContext = null;

    private ResourceBundle resourceBundle = null;


    /**************************************************************************/
    /* PUBLIC CLASS MEMBERS                                                   */
    /*------------------------------------------------------------------------*/

    /**
     * <P>Initialize this <CODE>LoginModule</CODE>.</P>
     *
     * <P>This method is called by the <CODE>LoginContext</CODE>
     * after this <CODE>LoginModule</CODE> has been instantiated.
     * The purpose of this method is to initialize this
     * <CODE>LoginModule</CODE> with the relevant information.
     * If this <CODE>LoginModule</CODE> does not understand
     * any of the data stored in <code>sharedState</code> or <code>options</code>
     * parameters, they can be ignored.</P>
     *
     * @param subject the <CODE>Subject</CODE> to be authenticated. </p>
     * @param callbackHandler a <CODE>CallbackHandler</CODE> for communicating
     *                  with the end user (prompting for usernames and
     *                  passwords, for example). </p>
     * @param sharedState state shared with other configured LoginModules. </p>
     * @param options options specified in the login
     *                  <CODE>Configuration</CODE> for this particular
     *                  <CODE>LoginModule</CODE>.
     */
    public void initialize(Subject subject,
                           CallbackHandler callbackHandler,
                           Map sharedState,
                           Map options) {

        this.subject  = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
    }

    /**
     * <P>Authenticate the user (first phase).</P>
     *
     * <P>This method is called by the <CODE>LoginContext</CODE>.</P>
     */
    public boolean login() throws LoginException {

        // ensure a CallbackHandler exists
        resourceBundle = ICECore.getICEResourceBundle();
        // Every step of login() depends on the handler, so its absence fails right away, before
        // any state is read.
        if (callbackHandler == null) {
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null,
                                                                   BundleConstants.ERROR_LOGIN_NOCALLBACK, new String [] {"CallbackHandler"}));
        }

        // Must run before the callback is handled, so that a level saved by an earlier module wins
        // over the callback parameter.
        retrieveData();

        Callback[] callbacks = new Callback[1];
        callbacks[0] = new ICECallback();

        ICECallback iceCallback = null;

        try {
            // obtain the subject, log and parameters through the callback
            callbackHandler.handle(callbacks);
            iceCallback = (ICECallback)callbacks[0];
            this.iceSubject = iceCallback.getSubject();

            // Keeps one Subject for the whole chain. If the ICESubject already holds a Subject, it
            // replaces the one given to initialize(); otherwise the ICESubject adopts that one.
            if(iceSubject.getSubject() != null)
                this.subject = iceSubject.getSubject();
            else
                iceSubject.setSubject(this.subject);

            log = iceCallback.getLog();
            // A resource bundle from the callback overrides the core bundle for every later error
            // message; without one the core bundle stays in use.
            if(iceCallback.getResourceBundle() != null) {
                resourceBundle = iceCallback.getResourceBundle();
            }

            String caller = iceCallback.getParameter("caller");
            // The delegated login context gets the same parameters plus "caller" set to this class
            // name, so if its configuration lists this module again, that nested instance sees its
            // own name here and fails instead of recursing without end.
            if(caller != null && caller.equals(this.getClass().getName())) {
                log(ICELog.ERROR, "Recursive use of " + caller + ".");
                throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                                       BundleConstants.ERROR_LOGIN_RECURSIVE, new String [] {caller}));
            }

            userID = iceCallback.getParameter("userID");
            // A level taken from the shared state by retrieveData() takes precedence; the
            // callback's "level" parameter is only a fallback.
            if(level == null)
                level = iceCallback.getParameter("level");

            // Without a level there is no context name to delegate to, so the login fails here,
            // before any LoginContext is built.
            if(level == null) {
                log(ICELog.ERROR, "The level parameter is missing.");
                throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                                       BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String [] {"Level"}));
            }
        }
        catch (java.io.IOException ioe) {
            log(ICELog.ERROR, ioe.getMessage());
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                                   BundleConstants.ERROR_GENERAL, new String [] {"Login", ioe.getMessage()}));
        }
        catch (UnsupportedCallbackException ce) {
            log(ICELog.ERROR, "Login failed: " + ce.getCallback().toString() +
                " not available to garner authentication information " +
                "from the user.");
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                                   BundleConstants.ERROR_LOGIN_NOCALLBACK, new String [] {ce.getCallback().toString()}));
        }


        // create the delegated login context named "userID.level"
        try {
            String propEntry = null;
            Hashtable parameters = iceCallback.getParameters();
            // Marks the delegated context's parameters with this class name; the check on "caller"
            // in login() relies on this entry to stop nested use of the module.
            parameters.put("caller", this.getClass().getName());

            ICECallbackHandler localCbHandler = new ICECallbackHandler(parameters);
            localCbHandler.setSubject(this.iceSubject);
            localCbHandler.setLog(this.log);

            propEntry = this.level;
            if(propEntry == null) {
                propEntry = "other";
            }

            // The JAAS configuration entry is the user ID and the level joined by a dot, e.g.
            // userID "jdoe" and level "staff" give "jdoe.staff". A null userID yields
            // "null.staff".
            propEntry = this.userID + "." + propEntry;
            log(ICELog.DEBUG, "Recall the Jaas Login mechanism for context: " + propEntry + ".");
            // Builds the delegated context on this.subject, which by now is the subject carried by
            // the ICESubject. Principals added by the delegated modules therefore land on the same
            // Subject that commit() adds to.
            this.loginContext =  new LoginContext(propEntry, this.subject, localCbHandler);
        }
        catch (LoginException loginException) {
            log(ICELog.ERROR, "Login error: " + loginException.getMessage());
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                                   BundleConstants.ERROR_GENERAL, new String [] {"Login", loginException.getLocalizedMessage()}));
        }
        catch (SecurityException securityException){
            log(ICELog.ERROR, "Login error: " + securityException.getMessage());
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                                   BundleConstants.ERROR_GENERAL, new String [] {"Login", securityException.getLocalizedMessage()}));
        }


        // The outcome of this module is the outcome of the delegated context. The expired-account,
        // expired-credential and failed-login cases are rethrown as FailedLoginException with a
        // localized message, and any other LoginException is rethrown as a plain LoginException.
        try {
            // attempt the authentication for real
            loginContext.login();
            // authentication succeeded!!!
            succeeded = true;
            return succeeded;
        }
        catch (AccountExpiredException aee) {
            log(ICELog.NOTICE, "Your account has expired. Please notify your administrator.");
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                                         BundleConstants.ERROR_SECURITY_EXPIRED, new String [] {}));
        }
        catch (CredentialExpiredException cee) {
            log(ICELog.NOTICE, "Your credentials have expired.");
            succeeded = false;
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                                         BundleConstants.ERROR_SECURITY_EXPIRED_CREDENTIALS, new String [] {cee.getMessage()}));
        }
        catch (FailedLoginException fle) {
            log(ICELog.NOTICE, "Authentication failed: " + fle.getMessage());
            succeeded = false;
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                                         BundleConstants.ERROR_GENERAL, new String [] {"Login", fle.getMessage()}));
        }
        catch (LoginException le) {
            log(ICELog.ERROR, "Internal error: " + le.getMessage());
            succeeded = false;
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                                   BundleConstants.ERROR_GENERAL, new String [] {"Login", le.getLocalizedMessage()}));
        }
    }

    /**
     * <p> This method is called if the LoginContext's
     * overall authentication succeeded
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
     * succeeded).
     *
     * <p> If this LoginModule's own authentication succeeded, an
     * <code>ICEUserPrincipal</code> for the user is added to the subject
     * and the userID and level are stored in the shared state.
     *
     * @exception LoginException if the commit fails.
     */
    public boolean commit() throws LoginException {
        // Phase 2 is skipped when phase 1 did not succeed. Returning false tells the LoginContext
        // to ignore this module.
        if (succeeded == false) {
            log(ICELog.DEBUG, "Authentication failed. Cannot proceed to phase 2.");
            return false;
        } else {
            log(ICELog.DEBUG, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
            // add a more ICE-specific Principle
            userPrincipal = new ICEUserPrincipal();
            userPrincipal.setUserName(userID);
            // Only adds the principal if an equal one is not already present, so a repeated commit
            // or an earlier module does not leave duplicates.
            if(!subject.getPrincipals().contains(userPrincipal))
                subject.getPrincipals().add(userPrincipal);
            // Publishes userID and level in the shared state for modules that run after this one,
            // and for retrieveData() in later instances that share the same map.
            sharedState.put("userID", userID);
            sharedState.put("level", level);
            iceSubject.setUserName(userID);
            commitSucceeded = true;
            log(ICELog.DEBUG,"Phase 2 of authentication succeeded. Proceeding...");
            log(ICELog.NOTICE, "Authentication succeeded.");
            return true;
        }
    }

    /**
     * <p> This method is called if the LoginContext's
     * overall authentication failed.
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
     * did not succeed).
     *
     * <p> If this LoginModule's own authentication attempt
     * succeeded (regardless  of whether LoginContext overall succeeded),
     * then this method logs the user out.
     *
     * @exception LoginException if the logout fails.
     */
    public boolean abort() throws LoginException {
        // Nothing to undo when login() did not succeed. In the other two cases the delegated
        // context and any added principal are torn down through logout().
        if (succeeded == false) {
            log(ICELog.DEBUG, "Login failed. Aborting...");
            return false;
        } else if (succeeded == true && commitSucceeded == false) {
            log(ICELog.DEBUG, "Authentication failed. Aborting...");
            logout();
        } else {
            log(ICELog.DEBUG, "Authentication succeeded, but someone else commit failed... Logout");
            logout();
        }
        return true;
    }

    /**
     * Logout the user.
     *
     * <p>This method is called by the <code>LoginContext</code>.
     */
    public boolean logout() throws LoginException {

        log(ICELog.DEBUG, "Log out.");
        succeeded = false;
        succeeded = commitSucceeded;
        userID = null;
        level = null;

        // The delegated context exists only if login() got past building it; otherwise there is no
        // delegated session to close.
        if (loginContext != null) {
            loginContext.logout();
        }

        // Removes only the principal this module added in commit(), and reports whether it was
        // present on the subject.
        if(userPrincipal != null)
            return subject.getPrincipals().remove(userPrincipal);
        else
            return true;
    }
    /**
     * Saves the level in the shared state.
     *
     */
    public void saveData() {
        sharedState.put("level", level);
    }

    /**
     * Retrieves the saved level from the shared state, if present.
     *
     */
    public void retrieveData() {
        // Only a present key overwrites the level. A stored null value still replaces the current
        // level with null.
        if (sharedState.containsKey("level")) {
            this.level = (String) sharedState.get("level");
        }
    }


    /************************************************************************/
    /* PRIVATE CLASS METHODS                                                */
    /*----------------------------------------------------------------------*/

    private void log(int level, String message) {
        // Logging is a no-op until login() has obtained a log from the callback, so messages from
        // earlier steps are dropped.
        if(log != null) {
            log.log(level, this, message);
        }
    }

    /************************************************************************/
    /* PUBLIC CLASS METHODS                                                 */
    /*----------------------------------------------------------------------*/
    public String toString() {
        return ("[" + this.getClass().getName() + "]");
    }
}
