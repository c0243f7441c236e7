package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICEGroupPrincipal;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.regexp.RE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
* Class purpose:
* <br>
* LoginModule that authenticates by requesting a configured URL and checking
* the properties returned by the server.
* <br>
*
*/
public class ICELoginModuleProperties implements LoginModule {


    //default proxy port
    private static final int DEFAULT_PROXY_PORT = 8080;

    /** login initial state */
    private Subject subject = null;
    private CallbackHandler callbackHandler = null;
    private Map sharedState = null;
    private Map options = null;

    /** the authentication status */
    private boolean  succeeded       = false;
    private boolean  commitSucceeded = false;

    /** the authenticated Subject */
    private ICESubject iceSubject = null;

    /** the authenticated principal */
    private ICEUserPrincipal userPrincipal = null;

    /** the authenticated principal */
    private ICEGroupPrincipal groupPrincipal = null;

    /** log */
    private ICELog log = null;

    /* login data*/
    private String userID = null;
    private String userPwd = null;
    private String configurationFile = null;

    /* proxy data */
    private String proxyHost = null;
    /**
     * -1 means no usable PROXY_PORT was configured. proxyURL then substitutes DEFAULT_PROXY_PORT.
     */
    private int proxyPort = -1;

    /**
     * Maps each AUTHENTICATION "type" to its parsed settings. It is filled by parseConfigFile on
     * every login.
     */
    private Hashtable authentications = null;


    private String authenticationTypes = null;
    private String defaultAuthType = null;

    /* authentication properties. */
    private Properties props = new Properties();


    private static final String NAME = "userID";
    private static final String PWD = "userPwd";

    /*
    *   <p>
    *   variables used for saving the parameters from the sharedState
    *   <p>
    */
    private Hashtable localParameters = null;

    private ResourceBundle resourceBundle = null;


    /**
     * <p>
     * Initialize this LoginModule.
     * The "config" option gives the configuration file and the "authType" option
     * the authentication types to perform.
     * This method is called by login context
     * </p>
     * @param subject the Subject to be authenticated.
     * @param callbackHandler a CallbackHandler for communicating
     *          with the end user (prompting for usernames and
     *          passwords, for example).
     * @param sharedState state shared with other configured LoginModules.
     * @param options options specified in the login Configuration for this particular    LoginModule.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {


        // save the initial state
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        // This snapshot of the shared state resolves URL placeholders and collects the values
        // copied by save(). It is written back only after every authentication type has passed.
        localParameters = new Hashtable();
        Iterator keyIterator = sharedState.keySet().iterator();

        while(keyIterator.hasNext())
        {
            String key = (String)keyIterator.next();
            localParameters.put(key,sharedState.get(key));
        }

        configurationFile = (String)options.get("config");
        authenticationTypes = (String)options.get("authType");
        authentications = new Hashtable();

    }

    /**
     * <p>
     * Authenticate according the authTypes method option.
     * If no method option is specified default authentication configured in config option file is performed.
     * <p>
     *
     *  @return true if the authentication method type option is successful.
     */
    public boolean login() throws LoginException {

        resourceBundle = ICECore.getICEResourceBundle();

        // A missing "config" option fails before the callback handler is called.
        if(configurationFile == null)
        {
            throw new FailedLoginException(
                    ICEResourceFactory.getMessage( resourceBundle , log , BundleConstants.ERROR_LOGIN_CONFIG ,
                    new String[] { } ));
        }

        // prompt for a user name and password
        if (callbackHandler == null && userID == null)
        {
            throw new LoginException(
                        ICEResourceFactory.getMessage( resourceBundle , null , BundleConstants.ERROR_LOGIN_NOCALLBACK ,
                        new String[] { "CallbackHandler" } ));
        }

        // login to be stored in shared state only if authentication succeeds
        //we check if we have data saved in sharedState
        retrieveData();

        // attempting to retrieve login information
        Callback callbacks[] = new Callback[1];
        callbacks[0] = new ICECallback();

        ICECallback iceCallback = null;
        Hashtable parameters = null;

        try {
            //let the handler fill in the ICECallback
            callbackHandler.handle(callbacks);

            iceCallback = (ICECallback)callbacks[0];

            //retrieve subject for the new authenticated user.
            iceSubject = iceCallback.getSubject();

            //we retrieve the subject from ICESubject only if we can get it
            //other way, the subject will be the one created when setting the current LoginContext.
            if(iceSubject.getSubject() != null)
                this.subject = iceSubject.getSubject();
            else
                iceSubject.setSubject(this.subject);

            // Cloned so that the user ID and password overrides below do not alter the callback's
            // own table.
            parameters = (Hashtable) iceCallback.getParameters().clone();

            //the userID and userPwd found in the shared state take precedence
            //over those received from the callback; otherwise the callback values are used.
            if(userID != null)
                parameters.put(NAME,userID);
            else
                userID = (String)parameters.get(NAME);

            if(userPwd != null)
                parameters.put(PWD, userPwd);
            else
                userPwd = (String) parameters.get(PWD);

            // The log is known only from here on, so failures raised earlier are reported without
            // it.
            log = iceCallback.getLog();

            //to be sure that we have the ResourceBundle used to send the messages.
            if(iceCallback.getResourceBundle() != null)
                resourceBundle = iceCallback.getResourceBundle();


        } catch (java.io.IOException ioe) {
            log(ICELog.ERROR, ioe.getMessage());
            throw new FailedLoginException(
                        ICEResourceFactory.getMessage( resourceBundle , log , BundleConstants.ERROR_GENERAL ,
                        new String[] { ioe.getMessage() } ));
        } catch (UnsupportedCallbackException uce) {
            log(ICELog.ERROR, "Login failed: "+uce.getCallback().toString()+
                                                " not available to garner authentication information from the user.");
            throw new FailedLoginException(
                        ICEResourceFactory.getMessage( resourceBundle , log , BundleConstants.ERROR_LOGIN_NOCALLBACK ,
                                                        new String[] { uce.getCallback().toString() }));
        }

        log(ICELog.NOTICE, "Trying to authenticate against a Properties file for the user: " + userID);


        try {
            //read the authentication configuration.
            parseConfigFile(new File(configurationFile));

        } catch (SAXException se) {

            String message = se.getMessage();
            if(se.getException() != null)
                message = se.getException().getMessage();

            throw new FailedLoginException(
                    ICEResourceFactory.getMessage( resourceBundle , log , BundleConstants.ERROR_LOGIN_CONFIG ,
                                                    new String[] { message }));

        } catch(IOException ioe) {
            throw new FailedLoginException(
                    ICEResourceFactory.getMessage( resourceBundle , log , BundleConstants.ERROR_LOGIN_CONFIG ,
                                                    new String[] { ioe.getMessage() }));
        }

        //first of all we check the configuration file contain authentications.
        if(authentications.isEmpty())
        {
            throw new FailedLoginException(
                        ICEResourceFactory.getMessage(resourceBundle, log , BundleConstants.ERROR_LOGIN_NO_AUTH_TYPE,
                                                    new String[] {}));
        }

        //if no authentications method was specified we will use the default one specified in configuration file.
        if(authenticationTypes == null)
        {
            log(ICELog.WARNING,"No authentication types defined. Using the default: "+defaultAuthType);
            authenticationTypes = this.defaultAuthType;
        }

        //we have several authentication types and we have to try on all of them.
        StringTokenizer st = new StringTokenizer(authenticationTypes,", ");

        // Types are separated by commas or spaces; for example "basic, ldap" gives "basic" then
        // "ldap". Every listed type must pass, in that order, and the first failure throws before
        // later types are requested.
        while(st.hasMoreTokens())
        {
            String currentAuth = st.nextToken();
            log(ICELog.DEBUG,"Performing: " + currentAuth + " authentication.");

            //the authentication exists in the configuration file.
            AuthenticationType au = (AuthenticationType)authentications.get(currentAuth);

            //no authentication type corresponding to the value sent.
            if(au == null)
            {
                throw new FailedLoginException(
                        ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_INVALID_AUTH_TYPE,
                                                     new String[] {currentAuth}));
            }

            try {

                //resolve ${} properties on the url. We try first to resolve the properties comming from the jaas shared map.
                String authenticationURL = resolveEncodedVariables(au.getURL(), localParameters);
                // Shared-state values are substituted first, so a name present there and in the
                // callback parameters takes the shared-state value. For each source, $[] (encoded)
                // is resolved before ${} (raw).
                authenticationURL =  resolveVariables(authenticationURL, localParameters);
                //resolving properties comming from the parameters resolved from the callback handler.
                authenticationURL = resolveEncodedVariables(authenticationURL, parameters);
                authenticationURL = resolveVariables(authenticationURL, parameters);

                log(ICELog.DEBUG,"Making connection to: "+au.getURL());

                //asume the conecction will be of a this type.
                HttpURLConnection urlConnection=(HttpURLConnection)proxyURLConnection(proxyHost,proxyPort, authenticationURL);

                int responseCode = urlConnection.getResponseCode();

                // Redirects are not followed (see proxyURLConnection), so a 3xx response also
                // fails here.
                if(responseCode != HttpURLConnection.HTTP_OK)
                {
                    throw new  javax.security.auth.login.LoginException(
                            ICEResourceFactory.getMessage( resourceBundle , log , BundleConstants.ERROR_LOGIN_RESPONSE ,
                            new String[] {String.valueOf(responseCode)} ));
                }

                log(ICELog.DEBUG,"Retrieving server response.");

                //read the response properties
                props.clear();
                // Because props was just cleared, properties from an earlier authentication type
                // cannot satisfy this type's checks.
                props.load(urlConnection.getInputStream());

            } catch (MalformedURLException e) {
                throw new FailedLoginException(
                                    ICEResourceFactory.getMessage( resourceBundle , log , BundleConstants.ERROR_CONNECTING_SERVER ,
                                                        new String[] { e.getMessage() }) );
            } catch (IOException e) {

                throw new FailedLoginException(
                                    ICEResourceFactory.getMessage( resourceBundle , log , BundleConstants.ERROR_READING_SERVER ,
                                                        new String[] { e.getMessage() }) );
            }

            //retrieve the authentication parameters specified on the configuration file
            Enumeration authKeys = au.getAuthenticationParameters().keys();

            //verifying the condition
            boolean or = "OR".equalsIgnoreCase(au.getAuthParametersCondition());

            // Starting at true means an AND check passes unless a parameter throws. A type with no
            // authentication parameters passes under either condition.
            succeeded = true;

            //Verifying authentication parameters.
            while(authKeys.hasMoreElements())
            {
                //Current parameter
                String currentAuthKey = (String)authKeys.nextElement();
                // An expected value of "*" accepts any returned value, but the property must still
                // be present in the response.
                String currentAuthValue = au.getAuthenticationParameter(currentAuthKey);

                //expected properties values
                currentAuthValue = resolveVariables(currentAuthValue, localParameters);
                currentAuthValue = resolveVariables(currentAuthValue, parameters);

                //returned properties values
                String property =  (String)props.get(currentAuthKey);

                //if every expression has to be satisfied. We return error if one condition fails.
                if(!or)
                {
                    //the property doesn't exist in the list.
                    if(property == null)
                    {
                        // Under AND, a missing property is reported as "Property: <name> is
                        // missing." followed by any configured message.
                        String errorMessage = getErrorMessage(parameters,au);

                        if(errorMessage == null)
                            errorMessage = "";

                        errorMessage = "Property: " + currentAuthKey+ " is missing. " + errorMessage ;

                        throw new javax.security.auth.login.LoginException (
                                        ICEResourceFactory.getMessage( resourceBundle , log , BundleConstants.ERROR_GENERAL ,
                                        new String[] { "Login",errorMessage } ));

                    }

                    //we fail the parameters check if the values don't match.
                    if(!"*".equals(currentAuthValue) && !property.equals(currentAuthValue))
                    {
                        throw new javax.security.auth.login.LoginException (
                                        ICEResourceFactory.getMessage( resourceBundle , log , BundleConstants.ERROR_GENERAL ,
                                        new String[] { "Login",getErrorMessage(parameters,au) } ));
                    }
                }
                //we are satisfying only one expression
                else
                    //the property exists and the value matches the current authentication value
                    if(property != null && ("*".equals(currentAuthValue) || property.equals(currentAuthValue)))
                    {
                        // Under OR, the first match stops the loop. Each miss sets false, so the
                        // result is false only when no parameter matched.
                        succeeded = true;

                        //the expression is true. No need to test others.
                        break;
                    }
                    //we continue testing on the others.
                    else
                        succeeded = false;

            }//while

            //we should return the succeeded action.
            if(!succeeded)
            {
                // The OR failure uses only the default message, not one selected by return code.
                String errorMessage = au.getDefaultErrorMessage();
                if(errorMessage == null) errorMessage = "Parameters do not match. Cannot authenticate.";
                throw new javax.security.auth.login.LoginException (
                                ICEResourceFactory.getMessage( resourceBundle , log , BundleConstants.ERROR_GENERAL ,
                                new String[] { "Login", errorMessage } ));
            }
            else
            {
                log(ICELog.DEBUG,currentAuth +" authentication succeeded. Proceeding...");
            }

            //saved the retrieved values for possible future use when session close.
            save(localParameters,props, au);
        }//while

        //every authentication type succeeded, otherwise an exception was thrown above.
        //save retrieved data into shared state
        saveData(localParameters);

        return true;
    }

    /**
    * <p>metod for retrieving the error message in case an error occured</p>
    *
    *
    * @param parameters the parameters resolved from the callback handler.
    * @param auType for retrieving the field used for parsing the properties and get the corresponding error message.
    * @return String errorMessage
    *
    */
    private String getErrorMessage(Hashtable parameters,AuthenticationType auType)
    {

        // The response property named by the ERROR_MESSAGES "for" attribute selects a coded
        // message. For example, for="rc" with a response rc=3 picks ERROR code="3", falling back
        // to the default message otherwise. Placeholders resolve from the response first, then
        // from the callback parameters.
        String returnCodeValue = auType.getReturnCodeField() == null ? null : props.getProperty(auType.getReturnCodeField());
        String errorMessage = auType.getErrorMessage(returnCodeValue);

        if(errorMessage == null)
            errorMessage = auType.getDefaultErrorMessage();

        //resolve values like ${}
        if(errorMessage != null)
        {
            //values comming from the retrieved properties.
            errorMessage = resolveVariables(errorMessage, props);
            //values comming from the parameters resolved from the callback handler.
            errorMessage = resolveVariables(errorMessage, parameters);
        }
        return errorMessage;
    }

    /**
     * <p>
     * Performs the second phase of authentication.
     * </p>
     * <p>
     * If this LoginModule's own authentication attempt succeeded (recall that
     * the login method's job was to retrieve user authentication information)
     * then the overall authentication succeeded and the commit method
     * returns true.
     * If this LoginModule's own authentication attempt failed, then
     * this method throws a FailedLoginException.
     * </p>
     * <p>
     */
    public boolean commit() throws LoginException {

        // Only reached with succeeded true when every requested authentication type passed in
        // login().
        if (succeeded == false) {
            log(ICELog.NOTICE,"Authentication failed. Cannot proceed to phase 2");
            throw new FailedLoginException(
                        ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_UNABLE,
                                                     new String[] {userID}));
        } else {
            log(ICELog.DEBUG,"Phase 1 of authentication succeeded. Proceeding to phase 2.");

            commitSucceeded = true;

            log(ICELog.DEBUG,"Phase 2 of authentication succeeded. Proceeding...");
            log(ICELog.NOTICE,"Authenticated user: " + userID);
        }

        return true;
      }

    /**
     * <p>
     * Aborts the authentication (second phase).
     * </p>
     * <p>
     * If the overall authentication failed, then this method removes/destroys
     * any state originally saved.
     * </p>
     */
    public boolean abort() throws LoginException {

        // Returning false tells the LoginContext to ignore this module, since its own login did
        // not succeed.
        if (succeeded == false) {
            log(ICELog.DEBUG,"Login failed. Aborting...");

            return false;
        } else if (succeeded == true && commitSucceeded == false) {
            // login succeeded but overall authentication failed
            log(ICELog.DEBUG,"Overall authentication failed. Aborting...");

            // we succeeded, but another required LoginModule did not.
            // we need to undo our Phase 1 login state.
            succeeded = false;
            userPrincipal = null;
        } else {
            // overall authentication succeeded
            log(ICELog.DEBUG,"Overall authentication succeeded, but someone else commit failed... Logout");
            logout();
        }
        return true;
    }


    /**
     * Logs the authenticated Subject out.

     */
    public boolean logout() throws LoginException {
        log(ICELog.DEBUG,"Log out.");
        succeeded = false; /* no longer in login state */
        succeeded = commitSucceeded;
        /* Calling this when succeeded is true, says the authentication was */
        /* successful earlier, but because of the error in the commit phase, */
        /* the user is being forced back to an incomplete logging state. */
        /* Calling this when succeeded is false, means there is no more */
        /* information about this user. */
        return subject.getPrincipals().remove(this.userPrincipal);
    }


    /**
    *
    *
    * @param level the log level. recomendably use the level defined in the ICELog.
    * @param message the message to be logged.
    */
    private void log(int level, String message)
    {
        if (log != null)
            log.log(level,this,message);
    }


    public String toString()
    {
        return "["+this.getClass().getName()+"]";

    }

    /**
    * Save the retrieved properties into the given Map
     * he saved parameters dependo on the authentication type.
    * @param destination the Map where all retrieved properties will be saved.
    * @param properties the properties obtained after the different authentications.
     * @param au the authentication type used fo obtain the properties.
    */
     private void save(Map destination, Map properties, AuthenticationType au)
    {

        // Each authorization PARAMETER maps a response property (its name) to a local key (its
        // text). For example, name="role" with text userRole copies response "role" into
        // "userRole". Later types in the same login can then use ${userRole}. Properties absent
        // from the response are skipped.
        Enumeration keys = au.getAuthorizationParameters().keys();

        while(keys.hasMoreElements())
        {
            String currentKey = (String)keys.nextElement();
            String authKey = au.getAuthorizationParameter(currentKey);
            String authValue = (String)properties.get(currentKey);

            if(authValue == null)
                continue;

            destination.put(authKey,authValue);
        }
    }


    /**
     * <p>
     * Copies the given parameters into the sharedState.
     * </p>
     */
    public void saveData(Hashtable parameters) {

        // Called only after every authentication type passed. Same-named keys already in the
        // shared state are overwritten.
        log(ICELog.NOTICE,"Saving data...");

        // Save input as shared state only if authentication succeeded
        sharedState.putAll(parameters);
    }


    /**
     * <p>
     * Retrieve the previous saved data from sharedState
     * </p>
     */
    public void retrieveData() {

        // Values left by an earlier module take precedence over those from the callback (see
        // login).
        if(sharedState.containsKey(NAME))
            userID = (String) sharedState.get(NAME);

        if(sharedState.containsKey(PWD))
            userPwd = (String) sharedState.get(PWD);

    }

    /**
    * method used to parse the configuration file
    * @param configFile File - the config file
    * @exception SAXException parsing error
    * @exception IOException IO error reading the file
    */
    private void parseConfigFile(File configFile) throws SAXException, IOException
    {
        log(ICELog.NOTICE,"Parsing configuration file");

        Document document = ICEXmlUtil.createXmlDocument(configFile,false);
        Element root = document.getDocumentElement();


        //retrieve the default authentication type if no one is configured using the option parameter.
        Element defaultAuthTypeElement = (Element)root.getElementsByTagName("DEFAULT_AUTHENTICATION_TYPE").item(0);

        // Uses the first DEFAULT_AUTHENTICATION_TYPE anywhere in the document, and only the text
        // of its first child node.
        if(defaultAuthTypeElement != null && defaultAuthTypeElement.hasChildNodes())
            defaultAuthType = defaultAuthTypeElement.getFirstChild().getNodeValue();


        //iterating all authentications listed in the configuration file
        NodeList authenticationList = root.getElementsByTagName("AUTHENTICATION");
        int length = authenticationList.getLength();

        for(int i=0; i<length; i++)
        {

            Element currentRoot = (Element)authenticationList.item(i);

            // Per DOM, a missing "type" attribute gives "", which then becomes the map key.
            String authType = currentRoot.getAttribute("type");

            AuthenticationType au = new AuthenticationType(authType);

            String authenticationURL = null;
            Element authenticationURLElement = (Element)currentRoot.getElementsByTagName("URL").item(0);

           if(authenticationURLElement.hasChildNodes())
           {
                authenticationURL = authenticationURLElement.getFirstChild().getNodeValue();
            }


           //set url to be used for that authentication
           au.setURL(authenticationURL);

            Element authenticationParametersElement = (Element)currentRoot.getElementsByTagName("AUTHENTICATION_PARAMETERS").item(0);

            //check if all authentications parameters should match or only one of them is enought.
            au.setAuthParametersCondition(authenticationParametersElement.getAttribute("condition"));

            //retrieve the list of PARAMETER to be used for that authentication
            NodeList authenticationParametersList = authenticationParametersElement.getElementsByTagName("PARAMETER");
            int lengthAuthentication = authenticationParametersList.getLength();

            //iterate all parameters need for that authentication.
            for(int j=0; j<lengthAuthentication; j++)
            {
                // A PARAMETER without a name attribute or text content is skipped.
                Element current = (Element)authenticationParametersList.item(j);
                //we have to use a name and a value.
                if(!current.hasAttribute("name") || !current.hasChildNodes())
                    continue;
                String parameterName = current.getAttribute("name");
                String parameterValue = current.getFirstChild().getNodeValue();
                au.addAuthenticationParameter(parameterName,parameterValue);
            }



            // AUTHORIZATION_PARAMETERS is optional. Without it, save() copies nothing for this
            // type.
            Element authorizationParametersElement = (Element)currentRoot.getElementsByTagName("AUTHORIZATION_PARAMETERS").item(0);

            if(authorizationParametersElement != null)
            {

                //retrieve the list of PARAMETER to be used for that authentication
                NodeList authorizationParametersList = authorizationParametersElement.getElementsByTagName("PARAMETER");
                int lengthAuthorization = authorizationParametersList.getLength();

                //iterate all parameters need for that authentication.
                for(int k=0; k<lengthAuthorization; k++)
                {
                    Element current = (Element)authorizationParametersList.item(k);
                    //we have to use a name and a value.
                    if(!current.hasAttribute("name") || !current.hasChildNodes())
                        continue;
                    String parameterName = current.getAttribute("name");

                    if(current.getFirstChild() != null)
                    {
                        String parameterValue = current.getFirstChild().getNodeValue();
                        if(parameterValue != null)
                        {
                            au.addAuthorizationParameter(parameterName,parameterValue);
                        }
                    }
                }
            }

            String returnCodeField = null;
            Element errorMessagesElement = null;
            try
            {
                // ERROR_MESSAGES is optional. When it is absent, returnCodeField stays null and no
                // coded or default message exists.
                errorMessagesElement = (Element)currentRoot.getElementsByTagName("ERROR_MESSAGES").item(0);
                returnCodeField = errorMessagesElement.getAttribute("for");
            }catch(Throwable t){}

            au.setReturnCodeField(returnCodeField);

            if(errorMessagesElement != null)
            {
                //retrieve the list of ERROR to be used for that authentication
                NodeList errorMessagesList = errorMessagesElement.getElementsByTagName("ERROR");
                int lengthError = errorMessagesList.getLength();

                //iterate all parameters need for that authentication.
                for(int k=0; k<lengthError; k++)
                {
                    Element current = (Element)errorMessagesList.item(k);
                    //we have to use a name and a value.
                    if(current.hasAttribute("code") && current.hasChildNodes())
                    {
                        String errorCode = current.getAttribute("code");
                        String errorMessage = current.getFirstChild().getNodeValue();
                        au.addErrorMessage(errorCode,errorMessage);
                    }

                    // An ERROR with default="true" also becomes the fallback message. It may carry
                    // a code as well, and the last such ERROR wins.
                    if(current.hasChildNodes())
                    {
                        String defaultFlag = current.getAttribute("default");
                        Boolean isDefault = Boolean.parseBoolean(defaultFlag);

                        if(isDefault)
                        {
                            String defaultErrorMessage = current.getFirstChild().getNodeValue();
                            au.setDefaultErrorMessage(defaultErrorMessage);
                        }

                    }
                }
            }

            // A repeated type name replaces the earlier AUTHENTICATION of that name.
            authentications.put(authType,au);

        }//for


        //Getting proxy data.
        Element proxyHostElement = (Element)root.getElementsByTagName("PROXY_HOST").item(0);

        // The proxy is used only when PROXY_HOST has text. An unparsable port leaves proxyPort at
        // -1, which later becomes DEFAULT_PROXY_PORT.
        if(proxyHostElement != null && proxyHostElement.hasChildNodes())
        {
            proxyHost = proxyHostElement.getFirstChild().getNodeValue();
            Element proxyPortElement = (Element)root.getElementsByTagName("PROXY_PORT").item(0);
            try
            {
                if(proxyPortElement.hasChildNodes())
                    proxyPort = Integer.parseInt(proxyPortElement.getFirstChild().getNodeValue());
            }catch(NumberFormatException nfe)
            {
                log(ICELog.WARNING ,"Invalid PROXY_PORT value in configuration file: "+
                proxyPortElement.getFirstChild().getNodeValue()+". Will use the default value: "+DEFAULT_PROXY_PORT);
            }

        }

        log(ICELog.NOTICE,"Configuration file parsed OK");

    }

    /**
    * Opens a URLConnection to the given url, through the proxy if one is configured.
    *
    * @param proxyHost proxy host name, or null for a direct connection.
    * @param proxyPort proxy port number, -1 for the default.
    * @param url full address of the server responsible for the authentication.
    * @return URLConnection
    * @throws MalformedURLException
    * @throws IOException
    */
    private URLConnection proxyURLConnection(String proxyHost, int proxyPort, String url) throws MalformedURLException, IOException
    {
        URLConnection urlConnection=proxyURL(proxyHost, proxyPort, url).openConnection();
        String host = new URL(url).getHost();

        urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT)");
        int port = new URL(url).getPort();

        // Through a proxy, the Host header names the target host, plus its explicit port if any,
        // rather than the proxy.
        if (proxyHost!=null && proxyHost.compareTo(host)!=0)
        {
          if (port!=(-1))
              host=host+":"+port;
              urlConnection.setRequestProperty("Host",host);
        }

        //do not follow redirects.
       if (urlConnection instanceof HttpURLConnection) {
            ((HttpURLConnection)urlConnection).setInstanceFollowRedirects(false); }

       return urlConnection;

    }

    /**
    * Returns the URL to request, going through the proxy if one is configured.
    *
    * @param proxyHost proxy host name, or null for a direct connection.
    * @param proxyPort proxy port number, -1 for the default.
    * @param url full address of the server responsible for the authentication.
    * @return URL
    * @throws MalformedURLException
    */
    private URL proxyURL(String proxyHost, int proxyPort, String url) throws MalformedURLException
    {
      if (proxyHost != null)
      {
          //the url already points to the proxy host, do not proxy it again.
          RE testUrlRE = null;
          try
          {
            testUrlRE = new RE("http:\\/\\/([^\\/]+):\\d+");
          }
          catch (Exception ex) { }
          // A URL already addressed to the proxy host with an explicit port is requested directly
          // instead of being proxied again.
          if (testUrlRE.match(url) && testUrlRE.getParen(1).equals(proxyHost))
              return (new URL(url));

          String protocol = new URL(url).getProtocol();
          proxyPort = proxyPort == -1 ? DEFAULT_PROXY_PORT : proxyPort;
          // The whole target URL becomes the file part of a URL addressed to the proxy host and
          // port.
          URL urlReturned = new URL(protocol, proxyHost, proxyPort, url);
          return (urlReturned);
      }
      else
      {
          return (new URL(url)); //... without a proxy
      }
    }

    /**
    * <p>
    * Resolves the variables in an expression using the passed-in properties.
    * Values are inserted as they are, without encoding.
    * </p>
    *
    * @param expression the expression with variables in ${varname} format
    * @param properties the properties to be used in resolving the variables
    * @return the resolved expression
    */
    private String resolveVariables(String expression, Hashtable properties)
    {
        if (expression == null) {
            return null;
        }
        if (properties == null) {
            return expression;
        }
        final String beginPatternStart = "${";

        final String beginPatternEnd = "}";

        int startIndex = expression.indexOf(beginPatternStart);
        String value = expression;

        //iterate for each paramete found.
        while (startIndex != -1)
        {
            // With an unclosed "${", the original expression is returned, dropping any
            // substitutions already made in it.
            int endIndex = value.indexOf(beginPatternEnd, startIndex);
            if (endIndex == -1) {
                value = expression;
                break;
            }
            String variable = value.substring(startIndex + beginPatternStart.length(), endIndex);
            String result = (String)properties.get(variable);
            // Names with no value are left as written, so a later pass with other properties can
            // still resolve them.
            if (result == null) {
                result = beginPatternStart + variable + beginPatternEnd;
            }
            value = value.substring(0, startIndex) + result +
                value.substring(endIndex + beginPatternEnd.length());
            // Scanning resumes after the inserted value, so substituted text is never expanded
            // again. For example, "a${x}b" with x="${y}" gives "a${y}b".
            startIndex = value.indexOf(beginPatternStart, startIndex + result.length());
        }
        return value;

    }

     /**
     * <p>
     * Resolves the variables in an expression using the passed-in properties,
     * atribute values are URL encoded automatically.
     * </p>
     *
     * @param expression the expression with variables in $[varname] format
     * @param properties the properties to be used in resolving the variables
     * @return the resolved expression
     */
    private String resolveEncodedVariables(String expression, Hashtable properties)
    {

            if (expression == null) {
            return null;
        }
        if (properties == null) {
            return expression;
        }
        final String beginPatternStart = "$[";

        final String beginPatternEnd = "]";

        int startIndex = expression.indexOf(beginPatternStart);
        String value = expression;

        //iterate for each paramete found.
        while (startIndex != -1)
        {
            int endIndex = value.indexOf(beginPatternEnd, startIndex);
            if (endIndex == -1) {
                value = expression;
                break;
            }
            String variable = value.substring(startIndex + beginPatternStart.length(), endIndex);
            String result = (String)properties.get(variable);
            if (result == null) {
                result = beginPatternStart + variable + beginPatternEnd;
            }else
             {
                //encode the result.
                try
                {
                    // Form encoding with ISO-8859-1 turns "a b&c" into "a+b%26c".
                    result = URLEncoder.encode(result,"ISO-8859-1");
                }catch (UnsupportedEncodingException e)
                {}

             }
            value = value.substring(0, startIndex) + result +
                value.substring(endIndex + beginPatternEnd.length());
            startIndex = value.indexOf(beginPatternStart, startIndex + result.length());
        }
        return value;
    }

    /**
     * Settings of one AUTHENTICATION element: URL, expected response properties, the AND/OR rule,
     * the authorization copy map and the error messages.
     */
    class AuthenticationType
    {
        String type = null;
        String url = null;
        /**
         * Stays "AND" unless the configuration gives "OR" or "AND", in any case.
         */
        String authParametersCondition = "AND";
        String returnCodeField = null;
        Hashtable authenticationParameters = null;
        Hashtable authorizationParameters = null;
        String errorMessageField = null;
        Hashtable errorMessages = null;
        String defaultErrorMessage = null;

        public AuthenticationType(String type)
        {
            this.type = type;
            authenticationParameters = new Hashtable();
            authorizationParameters = new Hashtable();
            errorMessages = new Hashtable();
        }

        /**
        * <p>
        * Adds a paramater that will be needed for making the jaras authentication.
        * </p>
        * @param parameterName name of the prameter to be sent to the server to check success.
        * @param parameterValue value of the parameter.
        *
        */
        public void addAuthenticationParameter(String parameterName, String parameterValue)
        {
            if(parameterName == null || parameterValue == null)
                return;

            authenticationParameters.put(parameterName, parameterValue);
        }

        /**
        * <p>
        * Return the autheitication parameters.
        * </p>
        * @return the authentication parameters
        */
        public Hashtable getAuthenticationParameters()
        {
            return authenticationParameters;
        }


    /**
    * <p>
    * Return the authethication parameter identified by the input parameter.
    * </p>
    * @ param parameterName the parameter name
    *
    * @return String the value for the prameter
    */
    public String getAuthenticationParameter(String parameterName)
    {
        if(parameterName == null)
            return null;

        return (String)authenticationParameters.get(parameterName);
    }

    /**
    * <p>
    * Adds a paramater that will be needed for making the jaras authorization.
    * </p>
    * @param parameterName name of the prameter to be sent to the server to check success.
    * @param parameterValue value of the parameter.
    *
    */
    public void addAuthorizationParameter(String parameterName, String parameterValue)
    {
        if(parameterName == null || parameterValue == null)
            return;

        authorizationParameters.put(parameterName, parameterValue);
    }


    /**
    * <p>
    * Return the authorization parameter identified by the input parameter.
    * </p>
    * @ param parameterName the parameter name
    *
    * @return String the value for the prameter
    */
    public String getAuthorizationParameter(String parameterName)
    {
        if(parameterName == null)
            return null;

        return (String)authorizationParameters.get(parameterName);
    }

        /**
         * <p>
         * Return the authorization parameters.
         * </p>
         */
        public Hashtable getAuthorizationParameters()
        {
            return authorizationParameters;
        }

        /**
        * <p>
        * Adds a error message for the given parameter.
        * </p>
        * @param parameterName name of the prameter to be sent to the server to check success.
        * @param parameterValue value of the parameter.
        *
        */
        public void addErrorMessage(String parameterName, String parameterValue)
        {
            if(parameterName == null || parameterValue == null)
                return;

            errorMessages.put(parameterName, parameterValue);
        }


        /**
         * <p>
         * Return the error message nedepending on the error code or parameter
         * that failed.
         * </p>
         * @ param parameterValue the value corresponding to the error message
         * when that value is returned
         *
         * @return String the message.
         */
        public String getErrorMessage(String parameterName)
        {
            if(parameterName == null)
                return null;

            return (String)errorMessages.get(parameterName);
        }

        /**
         * Sets the condition (OR / AND) used to check the authentication parameters.
         */
         public void setAuthParametersCondition(String condition)
         {

             // Any other value, including the "" DOM returns for a missing attribute, keeps the
             // current condition.
             if("OR".equalsIgnoreCase(condition) || "AND".equalsIgnoreCase(condition))
                 authParametersCondition = condition;

         }

         /**
         * Return the condition for check all or on of the parameters.
         */
         public String getAuthParametersCondition()
         {
             return authParametersCondition;
         }

        /**
         * <p>
         * Sets the url to use for connecting to the server for authentication.
         * </p>
         * @param url the url to set
         */
        public void setURL(String url) throws MalformedURLException
        {
            //if URL not valid it will throw MalformedURLException.
            URL currentURL = new URL(url);
            // An unparsable URL throws MalformedURLException, an IOException, so login reports it
            // as a configuration error.
            this.url = url;
        }

        public String getURL()
        {
            return url;
        }

        /**
         * <p>
         * Sets/gets the return code field. this depend on each server.
         * Should return properties with constant name to be parseable.
         * </p>
         */
         public void setReturnCodeField(String returnCodeField )
        {
            this.returnCodeField = returnCodeField;
        }

        public String getReturnCodeField()
        {
            return returnCodeField ;
        }

        public String getDefaultErrorMessage() {
            return defaultErrorMessage;
        }

        public void setDefaultErrorMessage(String defaultErrorMessage) {
            this.defaultErrorMessage = defaultErrorMessage;
        }
    }//end authenticationType

}//end LoginModuleProperties
