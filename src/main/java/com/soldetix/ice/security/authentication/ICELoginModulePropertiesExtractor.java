/*
 * Authenticates a JAAS login by running a script taken from an XML configuration file. In login,
 * an ICECallback handed to the CallbackHandler supplies the log, an optional resource bundle and a
 * parameter table. The XML file named by the "config" option is then parsed into INPUT mappings,
 * OUTPUT mappings and a SCRIPT body. INPUT values are copied from the callback parameters or the
 * shared state into fresh script bindings, the script runs, and its "succeeded" variable decides
 * the outcome. On success, OUTPUT variables are copied back into the shared state or the callback
 * parameters. commit only records success, abort and logout only log, and the stored Subject gets
 * no principals.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.authentication.exceptions.ICEUserFailedLoginException;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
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

public class ICELoginModulePropertiesExtractor implements LoginModule {

	/**
	 * Engine name used when the SCRIPT element has no language attribute or an empty one.
	 */
	private static final String SCRIPT_LANGUAGE = "JavaScript";
	/**
	 * Binding the script must set to a Boolean. The value is cast to Boolean, and an unset binding
	 * counts as a failed login.
	 */
	private static final String SCRIPT_AUTH_STATUS_PARAM = "succeeded";
	/**
	 * Read only after a failed run and passed as the message argument of the login error. If the
	 * script never set it, the argument is null.
	 */
	private static final String SCRIPT_ERROR_PARAM = "errorMessage";
	
	/**
	 * Set by login and read by commit and abort to decide their result.
	 */
	private boolean succeeded = false;
	/**
	 * Set only by commit, so abort can tell a failed commit from another module's failed commit.
	 */
	private boolean commitSucceeded = false;

	private Subject subject = null;
	private CallbackHandler callbackHandler = null;

	/**
	 * Shared state from the LoginContext. It is both a source for INPUT values with the
	 * "sharedState." prefix and the default destination for OUTPUT values.
	 */
	private Map sharedState = null;
	private Map options = null;

	private ICELog log = null;

	/**
	 * These prefixes pick the map a parameter is read from or written to, and they are stripped
	 * before the key lookup. For example, "sharedState.user" looks up key "user" in sharedState.
	 */
	private static String CALLBACK_SOURCE = "callback.";
	private static String SHARED_STATE_SOURCE = "sharedState.";
	
	/**
	 * Raw value of the "config" option. It may hold variables, which are resolved at each login.
	 */
	private String configurationFile = null;

	private ScriptEngineManager scriptMgr = null;
	/**
	 * Created lazily on the first login and kept for later calls on the same module instance.
	 */
	private ScriptEngine scriptEngine = null;
	
	/**
	 * Starts as the core bundle and is replaced by the callback's bundle when that one is not
	 * null.
	 */
	private ResourceBundle resourceBundle = null;

	// ------------------------------------------------------
	// Called to initialize the LoginModule. 
	// ------------------------------------------------------
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {

		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;

		// options must not be null here. A missing "config" entry is not rejected until login.
		configurationFile = (String)options.get("config");

	}

	// ------------------------------------------------------
	// Called to authenticate a user, the first authentication phase.
	// ------------------------------------------------------
	public boolean login() throws LoginException {
		
		// Loaded before the handler check so even that first error can be localized.
		resourceBundle = ICECore.getICEResourceBundle();

		//We must get a CallbackHandler for ICECallbacks.
		if (callbackHandler == null) {
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] {"CallbackHandler"}));
		}

		//We only support ICECallbacks. We wan`t our log, ICECore and properties files.
		Callback[] callbacks = new Callback[1];
		// A single ICECallback is the only callback sent. The handler is expected to fill in its
		// log, bundle and parameters.
		callbacks[0] = new ICECallback();

		ICECallback  iceCallback = null;
		
		try {
			callbackHandler.handle(callbacks);			
			
			iceCallback = (ICECallback) callbacks[0];
						
			// The log may stay null; the private log method then drops all messages.
			log = iceCallback.getLog();
			
			if ( iceCallback.getResourceBundle() != null ) {
				resourceBundle = iceCallback.getResourceBundle();
			}
			
			// Checked after the callback so the error goes through the callback's log and bundle.
			if (configurationFile == null) {
				log(ICELog.ERROR, "Configuration file not set in jaas.config.");
				throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NO_HOST_FILE, new String[0]));
			}
			
			String configurationLocation = ICEConfiguration.resolveVariables(configurationFile);
			log(ICELog.DEBUG, "Configuration file location: " + configurationLocation);			

			Document xmlDocument = null;
			
			try {
				xmlDocument = ICEXmlUtil.createXmlDocument(new File(configurationLocation), false); 
			} catch (IOException e) {
				log(ICELog.ERROR, "Login failed. I/O Error occurs when loading configuration file: " + e.getMessage());
				throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", e.getLocalizedMessage()}));
			} catch (SAXException e) {
				// A SAXException may wrap the real cause. When it does, the cause's message is
				// reported instead of the wrapper's.
				if ( e.getException() != null ) {
					log(ICELog.ERROR, "Login failed. Parsing configuration file error: " + e.getException().getMessage());				
					throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", e.getException().getLocalizedMessage()}));
				} else {
					log(ICELog.ERROR, "Login failed. Parsing configuration file error: " + e.getMessage());				
					throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", e.getLocalizedMessage()}));					
				}
			}

			Element rootElement = xmlDocument.getDocumentElement();
			
			Element inputParamsElement = ICEXmlUtil.getChild(rootElement, "INPUT");
			Element outputParamsElement = ICEXmlUtil.getChild(rootElement, "OUTPUT");
			Element scriptElement = ICEXmlUtil.getChild(rootElement, "SCRIPT");
			
			// All three elements are required, and each missing one fails the login with its own
			// message.
			if ( inputParamsElement == null ) {
				log(ICELog.ERROR, "Login failed. Missing 'INPUT' parameters element from configuration file");
				throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", "Missing 'INPUT' parameters element from configuration file"}));
			}
			
			if ( outputParamsElement == null ) {
				log(ICELog.ERROR, "Login failed. Missing 'OUTPUT' parameters element from configuration file");
				throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", "Missing 'OUTPUT' parameters element from configuration file"}));
			}
			
			if ( scriptElement == null ) {
				log(ICELog.ERROR, "Login failed. Missing 'SCRIPT' element from configuration file");
				throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", "Missing 'SCRIPT' element from configuration file"}));
			}
			
			// Each map goes from PARAM id to source, in document order.
			Map<String, String> inputParamsMap = getParametersMapping(inputParamsElement);
			Map<String, String> outputParamsMap = getParametersMapping(outputParamsElement);
			String script = ICEXmlUtil.getNodeValue(scriptElement);
			// DOM returns an empty string for an absent attribute, which is why the isEmpty check
			// is needed.
			String language = scriptElement.getAttribute("language");
			
			if ( language == null || language.isEmpty() ) {
				language = SCRIPT_LANGUAGE;
			}
			
			// The engine is created once per module instance and reused on later login calls, with
			// fresh bindings for each call; the language attribute is honoured only on the first call.
			if ( scriptEngine == null ) {
				scriptMgr = new ScriptEngineManager();
				scriptEngine = scriptMgr.getEngineByName(language);
			}
			
			if ( scriptEngine == null ) {
				log(ICELog.ERROR, "Login failed. The '" + language + "' script engine not found.");
				throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", "The '" + language + "' script engine not found"}));				
			}
			
			// Fresh bindings on each call keep variables from an earlier login out of this run.
			Bindings bindings = scriptEngine.createBindings();
			scriptEngine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
						
			// The same table serves as a source for INPUT values and as a destination for OUTPUT
			// values.
			Hashtable callbackParameters = iceCallback.getParameters();
			
			log(ICELog.DEBUG, "Extract parameters and put to Java Script engine...");
			Set<String> keys = inputParamsMap.keySet();
			Iterator<String> keyIterator = keys.iterator();
			while ( keyIterator.hasNext() ) {
				String paramDestination = keyIterator.next();
				String paramSource = inputParamsMap.get(paramDestination);				
				
				log(ICELog.NOTICE, "Extract parameter " + paramSource + " and put to " + paramDestination + ".");
				
				// A source with no prefix reads from the callback parameters. For example, source
				// "password" reads callbackParameters.get("password").
				boolean useCallback = true;
				
				if ( paramSource.startsWith(CALLBACK_SOURCE) ) {
					useCallback = true;					
					paramSource = paramSource.substring(CALLBACK_SOURCE.length());
				} else if ( paramSource.startsWith(SHARED_STATE_SOURCE) ) {
					useCallback = false;
					paramSource = paramSource.substring(SHARED_STATE_SOURCE.length());
				}
				
				Map source = sharedState;
				if ( useCallback ) {
					source = callbackParameters;
				}
				
				// A key missing from the chosen source binds the empty string, so the script
				// always sees every INPUT id defined; a key present with a null value is skipped
				// and leaves the variable unbound.
				String theValue = "";
				if ( source.containsKey(paramSource) ) {
					// Values in either source must be Strings because of this cast.
					theValue = (String)source.get(paramSource);
				}
				
				if ( paramDestination != null && theValue != null ) {
					bindings.put(paramDestination, theValue);
					log(ICELog.DEBUG, "Set (Java) Script variable " + paramDestination + ".");
				}
			}
			
			log(ICELog.DEBUG, "Run script  ...");
			
			// The returned value is only logged. The outcome comes from the bindings the script
			// assigned.
			Object result = scriptEngine.eval(script);
			
			log(ICELog.DEBUG, "Script Execution Result: " + result);
			
			Boolean authStatus = (Boolean) bindings.get(SCRIPT_AUTH_STATUS_PARAM);
			
			if ( authStatus != null ) {
				succeeded = authStatus.booleanValue();
			} else {
				succeeded = false;
				log(ICELog.NOTICE, "The module (Java) Script do not compute the parameter " + SCRIPT_AUTH_STATUS_PARAM + ". Update code to fix this issue.");
			}
			
			// A failure is thrown rather than returned, so no OUTPUT values are written for a
			// failed script.
			if ( !succeeded ) {
				String errorMessage = (String) bindings.get(SCRIPT_ERROR_PARAM);
				throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_UNABLE, new String[] {errorMessage}));
			}
			
			// For OUTPUT, the PARAM id names the destination key and the source names the script
			// variable.
			Set<String> outputKeys = outputParamsMap.keySet();
			Iterator<String> outputKeyIterator = outputKeys.iterator();
			while ( outputKeyIterator.hasNext() ) {
				String paramDestination = outputKeyIterator.next();
				String paramSource = outputParamsMap.get(paramDestination);
				
				log(ICELog.NOTICE, "Retrieve (Java) Script variable " + paramSource + " and put to " + paramDestination + ".");
				
				// A destination with no prefix goes to the shared state, which is the opposite
				// default from INPUT. For example, id "userId" with source "uid" stores bindings
				// "uid" under sharedState key "userId".
				boolean toSharedState = true;
				if ( paramDestination.startsWith(CALLBACK_SOURCE) ) {
					toSharedState = false;					
					paramDestination = paramDestination.substring(CALLBACK_SOURCE.length());
				} else if ( paramDestination.startsWith(SHARED_STATE_SOURCE) ) {
					toSharedState = true;
					paramDestination = paramDestination.substring(SHARED_STATE_SOURCE.length());
				}
				
				Map destination = sharedState;
				if ( toSharedState ) {
					destination = sharedState;
				} else {
					destination = callbackParameters;
				}					

				// A script variable that was never set is written out as the empty string; one the
				// script set to null is skipped, as in the INPUT loop.
				String theValue = "";
				if ( bindings.containsKey(paramSource) ) {
					// A variable the script set to a non-String value makes this cast fail.
					theValue = (String)bindings.get(paramSource);
				}
				
				if ( paramDestination != null && theValue != null ) {
					destination.put(paramDestination, theValue);
					log(ICELog.DEBUG, "Set login parameter " + paramDestination + ".");
				}
			}
		} catch (UnsupportedCallbackException e) {
			succeeded = false;
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] {e.getCallback().toString()}));
		} catch (IOException e) {
			succeeded = false;
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", e.getLocalizedMessage()}));
		} catch (ScriptException e) {
			log(ICELog.ERROR, "An error occured when execute (Java) Script code: " + e.getLocalizedMessage());
			succeeded = false;
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", e.getLocalizedMessage()}));			
		}

		// Reaching this line requires succeeded to be true, because a false value has already
		// thrown. The method therefore returns true here.
		return succeeded;
	}

	// ------------------------------------------------------
	// Called to authenticate a user, the second authentication phase.
	// ------------------------------------------------------
	public boolean commit() throws LoginException {

		if (!succeeded) {
			//This LoginModule failed.
			log(ICELog.DEBUG, "Authentication failed. Cannot proceed to phase 2");
			return false;
		}
				
		log(ICELog.DEBUG, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
		
		// Only the flag changes; nothing is added to the Subject.
		commitSucceeded = true;
		
		log(ICELog.DEBUG, "Phase 2 of authentication succeeded. Proceeding...");
		
		log(ICELog.NOTICE, "Authentication succeeded.");
		return true;
	}

	// ------------------------------------------------------
	// Abort the authentication attempt.
	// ------------------------------------------------------
	public final boolean abort() throws LoginException {

		// Three cases are handled: login failed, login succeeded but commit did not, or both
		// succeeded and another module's commit failed.
		if ( !succeeded ) {

			log(ICELog.DEBUG, "Login failed. Aborting...");

			return false;

		} else if ( succeeded && !commitSucceeded ) {
			//This is a little trickier.  succeeded was true,
			//but the commit failed....

			log(ICELog.DEBUG, "Authentication failed. Aborting...");
			// logout only logs, so this branch and the next clear no state.
			logout();

		} else {
			//This LoginModule succeeded, but another
			//module's commit failed.

			log(ICELog.DEBUG, "Authentication succeeded, but someone else commit failed... Logout");
			
			logout();
		}

		return true;
	}

	// ------------------------------------------------------
	// Logout a user.
	// ------------------------------------------------------
	public boolean logout() throws LoginException {

		log(ICELog.DEBUG, "Log out.");

		return true;
	}

	/**
	 * log stays null until a login has handled the callback. Messages logged before that are
	 * silently dropped.
	 */
	private void log(int level, String message) {

		if (log != null) {
			log.log(level, this, message);
		}
	}

	public String toString() {

		return "[" + this.getClass().getName() + "]";
	}
	
	/**
	 * Reads each PARAM child into id-to-source pairs, and a missing or empty source defaults to
	 * the id. For example, a PARAM with id="user" and no source maps user to user. For a duplicate
	 * id, the LinkedHashMap keeps the first position but stores the last source.
	 */
	private static Map<String, String> getParametersMapping(Element parametersElement) {
		Map<String, String> paramsMap =  new LinkedHashMap<String, String>();
		
		NodeList paramsNodeList = parametersElement.getChildNodes();
		int n = paramsNodeList.getLength();
		
		for (int i=0; i<n; i++) {
			Node paramNode = paramsNodeList.item(i);
			// Text and comment nodes have names such as "#text", so only PARAM elements pass this
			// check.
			if ( paramNode.getNodeName().equals("PARAM") ) {
				Element paramElement = (Element)paramNode;
				String key = paramElement.getAttribute("id");
				String source = paramElement.getAttribute("source");
				if ( source == null || source.isEmpty() ) {
					source = key; 
				}
				paramsMap.put(key, source);
			}
		}
		
		return paramsMap;
	}
	
	/**
	 * Standalone demonstration of passing values through engine bindings. No method of the login
	 * module calls it.
	 */
	public static void main(String[] args) throws Exception {
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName("js");
		engine.put("userName", "john");
		engine.put("userPassword", "pass"); 
		Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
		// Variables assigned by the script become visible in the engine bindings
		Object result = engine.eval("userID = userName; userPass = userPassword +'zzz'");
		Object userID = bindings.get("userID");
		Object userPass = bindings.get("userPass");
		
		System.out.println("userID = " + userID);
		System.out.println("userPass = " + userPass);
		System.out.println("a + b = " + result);
	}    
}
