package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 *
 *  Implementation of ICE LoginModule that remaps parameters.
 * <br>
 * This class may be used to transfer parameters from shared state as
 * well as maps them in the ICECallback parameter hash (from the ICECallback parameter hash to another
 * parameter inside the ICECallback parameter hash or in the shared state,
 * depending on the configuration options).
 *  <br><br>
 *
 */
public class ICELoginModuleParametersRemap implements LoginModule {

    private Subject subject = null;
    private CallbackHandler callbackHandler = null;
    private Map sharedState = null;
    private Map options = null;
    private ICELog log = null;

    /**
     * Prefixes are compared exactly and case-sensitively against the text before the first dot of
     * an option key or value.
     */
    private static String CALLBACK_SOURCE = "callback";
    private static String SHARED_STATE_SOURCE = "sharedState";

    private ResourceBundle resourceBundle;

    public ICELoginModuleParametersRemap() {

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
     *                  with the end user (prompting for usernames and
     *                  passwords, for example). <p>
     *
     * @param sharedState state shared with other configured LoginModules. <p>
     *
     * @param options options specified in the login
     *                  <code>Configuration</code> for this particular
     *                  <code>LoginModule</code>. <p>
     *
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
    }

    /**
     * Remaps the parameters as configured in the options.
     *
     * <p>
     *
     * @return false in all cases since this <code>LoginModule</code>
     *              does not authenticate.
     *
     * @exception LoginException if this <code>LoginModule</code>
     *              is unable to perform the remapping.
     */
    public boolean login() throws LoginException {
        // The default bundle is fetched before the null check so that even this first failure has
        // a message. It is replaced by the user's bundle once the callback supplies one.
        resourceBundle = ICECore.getICEResourceBundle();

        if (callbackHandler == null)
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] {"CallbackHandler"}));

        Callback[] callbacks = new Callback[1];
        callbacks[0] = new ICECallback();

        ICECallback iceCallback = null;
        try {
            callbackHandler.handle(callbacks);
            iceCallback = (ICECallback)callbacks[0];

            // The callback may return no log. In that case log() writes nothing.
            log = iceCallback.getLog();

            // get resource bundle to print errors in current user language
            if (iceCallback.getResourceBundle() != null) {
                resourceBundle = iceCallback.getResourceBundle();
            }

            Hashtable callbackParameters = iceCallback.getParameters();

            log(ICELog.NOTICE, "Parsing command line parameters...");
            // Each option key names the destination and its value names the source. For example,
            // key "sharedState.userRole" with value "callback.role" copies callback parameter
            // "role" into shared-state entry "userRole".
            Set keys = options.keySet();
            Iterator keyIterator = keys.iterator();

            while (keyIterator.hasNext()) {
                String nextKey = (String) keyIterator.next();
                String value = (String) options.get(nextKey);

                log(ICELog.DEBUG, "Remapping parameter: " + value + " to " + nextKey + ".");
                // by default, the parameter will be taken from the callback
                // the option value may contain a prefix "sharedState." or "callback." to access the parameter
                // from the corresponding source - default is callback.
                boolean useCallback = true;
                boolean toSharedState = false;
                // parse the source
                int pos = value.indexOf(".");
                try {
                    if (pos != -1) {
                        String source = value.substring(0, pos);

                        if (CALLBACK_SOURCE.equals(source)) {
                            useCallback = true;
                        }else if (SHARED_STATE_SOURCE.equals(source)) {
                            useCallback = false;
                        } else {
                            useCallback = true;
                        }
                        // get the rest of the value string
                        value = value.substring(pos + 1);
                    }
                } catch (IndexOutOfBoundsException ie) {
                }

                // parse the destination
                try {
                    // The destination follows the same rule. An unknown prefix is stripped and the
                    // value goes to the callback parameters.
                    pos = nextKey.indexOf(".");
                    if (pos != -1) {
                        String destination = nextKey.substring(0, pos);

                        if (CALLBACK_SOURCE.equals(destination)) {
                            toSharedState = false;
                        } 
                        if (SHARED_STATE_SOURCE.equals(destination)) {
                            toSharedState = true;
                        }
                        // get the rest of the nextKey string
                        nextKey = nextKey.substring(pos + 1);
                    }
                } catch (IndexOutOfBoundsException ie) {
                }

                // copy from inner hashtable containing callback parameters
                Map source = sharedState;
                if (useCallback) {
                    source = callbackParameters;
                }

                // A key missing from the source yields an empty string, so the destination is
                // still written, overwriting any earlier value with "".
                String theValue = "";
                if (source.containsKey(value)) {
                    theValue = (String) source.get(value);
                }

                // the parameter is set even if it does not exist in the source
                if (nextKey == null && theValue == null) {
                    continue;
                }

                if (toSharedState) {
                    sharedState.put(nextKey, theValue);
                } else {
                    iceCallback.setParameter(nextKey, theValue);
                }
            }

            // Returning false makes the LoginContext ignore this module for the overall outcome.
            // The copies made above stay in place.
            return false;
            
        } catch (UnsupportedCallbackException uce) {
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] {uce.getCallback().toString()}));
        } catch (IOException ioe)  {
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", ioe.getLocalizedMessage()}));
        } 
    }

    /**
     * This method is restricted but always returns true.
     *
     * Returns:
     *              true always returns true.
     *
     * Throws:
     *              LoginException if the commit fails.
     *
     */
    public boolean commit() throws LoginException {
        log(ICELog.DEBUG, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
        log(ICELog.DEBUG, "Phase 2 of authentication succeeded. Proceeding...");
        log(ICELog.NOTICE, "Authentication succeeded.");

        return true;
    }

    /**
     * This method is restricted but always returns true.
     *
     * Returns:
     *               true always returns true.
     *
     * Throws:
     *               LoginException.
     *
     */
    public boolean abort() throws LoginException {
        log(ICELog.DEBUG, "Login failed. Aborting...");
        return true;
    }

    /**
     * This method is restricted but always returns true.
     *
     * Returns:
     *              true always returns true.
     *
     * Throws:
     *              LoginException.
     */
    public boolean logout() throws LoginException {
        log(ICELog.DEBUG, "Log out.");
        return true;
    }

    /**
     *  log info
     */
    private void log(int errorLevel, String message) {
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

}
