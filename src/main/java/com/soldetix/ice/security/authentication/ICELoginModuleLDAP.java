package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.ICECrypt;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** 
 * JAAS login module that authenticates users against an LDAP directory.
 * <p>The settings are read from the XML file given by the 'config' option. With root authentication
 * the module binds using the ROOT-DN credentials, searches for the user below SEARCH-BASE + BASE-DN
 * and compares the stored userPassword with the one entered by the user. With user authentication
 * it binds directly using FQ-DN + BASE-DN, where ${NAME} is replaced by the user name, and maps the
 * attributes listed in AUTHORIZATION_PARAMETERS to local properties.</p>
 * <p>If a 'fq-dn' value is found in the shared state a direct bind to that DN is attempted.</p>
 */
public class ICELoginModuleLDAP implements LoginModule {
  
  private Subject subject = null;
  private CallbackHandler callbackHandler = null;
  private Map sharedState = null;
  private Map options = null;
  private ICESubject iceSubject = null;
  private ICEUserPrincipal userPrincipal = null;
  private String user = null;
  private String password = null;
  private String encryption = null;
  private ICELog log = null;
  private DirContext ctx;
  private boolean encrypted = false;
  private boolean succeeded = false;
  private boolean commitSucceeded = false;
  private static final String NAME = "ldapUserID";
  private static final String PWD = "ldapUserPwd";
  /** The initial context factory class */
  public final String INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
  /** The provider URL to use in the initial context creation */
  public final String PROVIDER_URL = "ldap://localhost:389";
  /** The simple authentication for the initial context creation */
  public final String AUTHENTICATION_TYPE = "simple";
  private static final String CRYPT_TOKENS = "CRYPT,UNIX,MD5,SHA";
  private static final String LDAP_USER_PWD = "userPassword";
  private String authenticationType = AUTHENTICATION_TYPE;
  private String authenticationMechanism = null;
  private String realm = null;
  private boolean integrityProtection = true;//by default we will enable integrity protection
  private String providerUrl = PROVIDER_URL;
  private String rootDN = null;
  private String searchBase = null;
  private String searchString = null;
  private String rootPassword = null;
  private String baseDN = null;
  private String fqDN = null;
  private String configurationFile = null;
  private boolean rootAuthentication = false;
  private boolean traceCommunication = false;
  private boolean sslEnable = false;
  private boolean reAuthenticate = false;
  private String[] returnAttributes = null;
  private Hashtable parameters = new Hashtable();
  private Hashtable localParameters = new Hashtable();
  private ResourceBundle resourceBundle=null;
  
  
  /**
   * Initializes a login module with the authentication resource names specified for the
   * particular server application. The configuration file is taken from the 'config' option.
   * @param subject javax.security.auth.Subject
   * @param callbackHandler javax.security.auth.callback.CallbackHandler
   * @param sharedState java.util.Map
   * @param options java.util.Map
   */
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
    
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.sharedState = sharedState;
    this.options = options;
    configurationFile=(String)options.get("config");    
  }
  
  /**
   * Authenticate the user.
   * @return boolean
   * @exception LoginException javax.security.auth.login.LoginException
   * @see #commit
   * @see #abort
   */
  public boolean login() throws LoginException {
    
    resourceBundle=ICECore.getICEResourceBundle();
    
    if (providerUrl == null)
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_JNDI, new String[] {}));
    
    if (callbackHandler == null && user == null){
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] {"CallbackHandler"}));
    }
    
    retrieveData();
    
    Callback[] callbacks = new Callback[1];
    callbacks[0] = new ICECallback();
    ICECallback iceCallback = null;
    
    try {
      callbackHandler.handle(callbacks);
      
      iceCallback = (ICECallback)callbacks[0];
      iceSubject = iceCallback.getSubject();
      
      if (iceSubject.getSubject() != null) {
        this.subject = iceSubject.getSubject();
      }else{
        iceSubject.setSubject(subject);
      }
      
      log = iceCallback.getLog();
      
      if(iceCallback.getResourceBundle()!=null){
        resourceBundle=iceCallback.getResourceBundle();
      }
      
      if (user == null)
      {
        user = iceCallback.getParameter(NAME);
      }
      if (password == null)
      {
        password = iceCallback.getParameter(PWD);
      }
      if (encryption == null)
      {
        encryption = iceCallback.getParameter("encryption");
      }
      if (encryption != null)
      {
        if (encryption.trim().equals(""))
        {
          encryption = null;
        }
      }
        
      
      if (password == null){
        password = new String(new char[0]);
      }
    } catch ( IOException e) {
      log(ICELog.ERROR, e.getMessage());
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", e.getMessage()}));
    } catch ( UnsupportedCallbackException e){
      log(ICELog.ERROR, "Login failed: " + e.getCallback().toString() + " not available to garner authentication information from the user.");
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] {e.getCallback().toString()}));
    }
    
    if (user != null && password != null) {
      try{
        log(ICELog.NOTICE, "Authenticating user: " + user);
        /**
         * The next method will attempt authentication and will force
         * an LDAP request. The data is retrieved from the SharedState again
         * before authenticating.
         */
        attemptAuthentication(true);
        succeeded = true;
        log(ICELog.DEBUG, "Authentication succeeded");
        
        userPrincipal = new ICEUserPrincipal(user);
        return true;
        
      }catch (LoginException le) {
        cleanState();
        log(ICELog.DEBUG, "Authentication failed: " + le.getMessage());
        throw new FailedLoginException (ICEResourceFactory.getMessage(resourceBundle,log,BundleConstants.ERROR_AUTHENTICATION_FAILED, new String[] {le.getMessage()}));
      }
    } else {
      throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle,log, BundleConstants.ERROR_LOGIN, new String[] {""}));
    }
  }
  
  /**
   * Commits user authenticated.
   * Set a UserPrincipal in the subject and links the ICESubject information with the user.
   * @return boolean
   * @exception LoginException javax.security.auth.login.LoginException
   * @see #login
   * @see #abort
   */
  public boolean commit() throws LoginException {
    
    if (!succeeded) {
      log(ICELog.DEBUG, "Authentication failed. Cannot proceed to phase 2");
      return false;
    }
    
    log(ICELog.DEBUG, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
    
    if (subject.isReadOnly()) {
      cleanState();
      throw new LoginException (ICEResourceFactory.getMessage(resourceBundle,log, BundleConstants.ERROR_LOGIN_SUBJECT, new String[] {}));
    }
    
    if (!subject.getPrincipals().contains(userPrincipal)) {
      subject.getPrincipals().add(userPrincipal);
    }
    
    //add entire HashMap with parameters to the sharedState
    sharedState.putAll(localParameters);
    iceSubject.getLocalProperties().putAll(localParameters);
    
    commitSucceeded = true;
    log(ICELog.DEBUG, "Phase 2 of authentication succeeded. Proceeding...");
    log(ICELog.NOTICE, "Authentication succeeded.");
    return true;
    
  }
  
  /**
   * Aborts user authentication process.
   * @return boolean
   * @exception LoginException javax.security.auth.login.LoginException
   * @see #login
   * @see #abort
   */
  public boolean abort() throws LoginException {
    // If authentication not OK
    if (!succeeded) {
      log.log(ICELog.DEBUG, this, "Login failed. Aborting...");
      return false;
    } else {
      // Authentication succeeded but the commit did not
      if (succeeded && !commitSucceeded) {
        log.log(ICELog.DEBUG, this, "Authentication failed. Aborting...");
        succeeded = false;
        user = null;
        userPrincipal = null;
        password = null;
      }else {
        // Commit succeeded
        log.log(ICELog.DEBUG, this, "Authentication succeeded, but someone else commit failed... Logout");
        logout();
      }
    }
    return true;
  }
  
  /**
   * Logs out a user who has already obtained authentication.
   * Removes from the subject the principal associated with that user.
   * @return boolean
   * @exception LoginException javax.security.auth.login.LoginException
   * @see #login
   * @see #abort
   */
  public boolean logout() throws LoginException {
    
    if (subject.isReadOnly()) {
      cleanState();
      throw new LoginException (ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_SUBJECT, new String[] {}));
    }
    
    boolean removed = subject.getPrincipals().remove(userPrincipal);
    cleanState();
    succeeded = false;
    commitSucceeded = false;
    log(ICELog.DEBUG, "Log out.");
    
    return removed;
  }
  
  /*
   *Saves user and password to the shared state so that they can be used by subsequent modules.
   */
  public void saveData() {
    
    sharedState.put(NAME, user);
    sharedState.put(PWD, password);
  }
  
  /*
   *Retrieves user, password, encryption settings and the fq-dn from the shared state.
   */
  public void retrieveData(){
    if (sharedState.containsKey(NAME))
    {
      user = (String)sharedState.get(NAME);
    }
    if (sharedState.containsKey(PWD))
    {
      password = (String)sharedState.get(PWD);
    }
    if (sharedState.containsKey("isEncrypted"))
    {
      encrypted = "true".equalsIgnoreCase((String)sharedState.get("isEncrypted"));
    }
    if (sharedState.containsKey("encryption"))
    {
      encryption = (String)sharedState.get("encryption");
    }
    if (sharedState.containsKey("fq-dn"))
    {
      fqDN = (String)sharedState.get("fq-dn");
      reAuthenticate = true;
    }
    
  }
  
  /*
   * Writes a message to the current ICELog
   */
  private void log(int priority, String message) {
    
    if (log != null) {
      log.log(priority, this, message);
    }
  }
  
  /**
   * String representation of this login module
   *
   * @return a string representation of the this login module
   */
  public String toString( ){
    return "[" + this.getClass().getName() + "]";
  }
  
  /**
   * perform the authentication
   *
   */
  private void attemptAuthentication(boolean getPasswdFromSharedState) throws LoginException{
    if (getPasswdFromSharedState){
      retrieveData();
    }
    if ("anonymous".equals(user)) {
      return;
    }
    String userDN = "";
    String ldapPassword = "";
    InitialContext iCtx = null;
    try {
      parseConfigFile(configurationFile);
      /**
       * If a FQ-DN was found in the shared state a direct bind is attempted
       * with it. Otherwise, with root authentication the bind is done using the
       * ROOT credentials and the user is then searched for, while without root
       * authentication a direct bind is done with the configured FQ-DN.
       */
      if (!reAuthenticate) {
        
        if (rootAuthentication) {
          userDN = rootDN;
          ldapPassword = rootPassword;
        } else {
          if ("".equals(password)) {
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[] {""}));
          }
          userDN = replaceVariable(fqDN, "${NAME}", Rdn.escapeValue(user));
          ldapPassword = password;
        }
      } else {
        /**
         * Direct bind should be done.
         */
        rootAuthentication = false;
        
        userDN = fqDN;
        log(ICELog.DEBUG, "Found parameter fq-dn. Authenticating directly to: " + fqDN);
        ldapPassword = password;
      }
      Hashtable environment = new Hashtable();
      environment.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CONTEXT_FACTORY);
      
      log(ICELog.DEBUG, "Provider URL: " + providerUrl);
      if (providerUrl == null) {
        throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NO_LDAP_SERVER, new String[] {}));
      }
      environment.put(Context.PROVIDER_URL, providerUrl);
      
      log(ICELog.DEBUG, "Authentication Type: " + authenticationType);
      environment.put(Context.SECURITY_AUTHENTICATION, authenticationMechanism);
      
      if (sslEnable) {
        log(ICELog.DEBUG, "Using SSL Connection.");
        environment.put(Context.SECURITY_PROTOCOL, "ssl");
      }
      
      log(ICELog.DEBUG, "User: " + userDN);
      environment.put(Context.SECURITY_PRINCIPAL, userDN);
      
      environment.put(Context.SECURITY_CREDENTIALS, ldapPassword);
      
      /**
       * If we need integrity protection, we do it here.
       */
      if (integrityProtection) {
        //the following is to request integrity protection from the LDAP server
        log(ICELog.DEBUG, "Request integrity protection.");
        environment.put( "javax.security.sasl.qop", "auth-int" );
      }
      
      if (traceCommunication){
        log(ICELog.DEBUG, "Tracing communication to System.out.");
        environment.put("com.sun.jndi.ldap.trace.ber", System.out);
      }
      
      System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
      /** the old JSSE provider class is looked up only where SunJSSE is not registered (newer JDKs have no such class) */
      if (Security.getProvider("SunJSSE")==null){
        Class provider=Class.forName("com.sun.net.ssl.internal.ssl.Provider");
        Security.addProvider((Provider) (provider.newInstance()));
      }      
      
      log(ICELog.DEBUG, "Initializing context.");
      
      iCtx = new InitialContext(environment);
      ctx = (DirContext) iCtx.lookup(providerUrl);
      
      if (!rootAuthentication) {
        /** We retrieve the values for all attributes specified in the parameters list */
        log(ICELog.DEBUG, "Authentication succeeded...");
        log(ICELog.DEBUG, "Retrieving attributes...");
        Attributes attributes = ctx.getAttributes(userDN);
        NamingEnumeration ne = attributes.getIDs();
        while (ne.hasMore()) {
          String id = (String) ne.next();
          if (parameters.containsKey(id)) {
            log(ICELog.DEBUG, "Saving attribute: " + id + " as: " + parameters.get(id));
            
            /** save attribute */
            if (attributes.size() > 0) {
              Attribute attr = attributes.get(id);
              localParameters.put(parameters.get(id), attr.get(0));
            }
          }
        }
        return;
      }
      /** We search for the given DN in the given hierarchy */
      
      if (searchString != null)
      {
        searchString = replaceVariable(searchString, "${NAME}", escapeFilterValue(user));
      }
      
      log(ICELog.DEBUG, "Root authentication succeeded. Searching for: " + searchString + ". Starting from: " + searchBase);
      
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      controls.setReturningAttributes(returnAttributes);
      
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < returnAttributes.length; i++)
      {
        sb.append(returnAttributes[i]);
        if (i != returnAttributes.length - 1)
        {
          sb.append(", ");
        }
      }
      
      log(ICELog.DEBUG, "Attribute filter: " + sb.toString());
      
      NamingEnumeration ne = ctx.search(searchBase, searchString, controls);
      
      if (ne != null && ne.hasMore()) {
        /** We have found the user, now we validate the password */
        
        SearchResult result = (SearchResult) ne.next();
        Attributes attributes = result.getAttributes();
        
        /** Compare password */
        Attribute pwd = attributes.get(LDAP_USER_PWD);
        
        /**
         * If password att. not present on LDAP but the user has entered a password,
         * the user has been found and is bound directly with that password.
         */
        if (pwd == null){
          if ("".equals(password) && !reAuthenticate){
            /** The user has not entered a password and no password can be read from the LDAP tree */
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[] {""}));
            
          } else if (!"".equals(password)){
            String fqdn = result.getNameInNamespace();
            log(ICELog.DEBUG, "Password read from LDAP tree is null. Saving the fq-dn of current user [ " + fqdn + " ] to shared state in order to try again.");
            
            sharedState.put("fq-dn", fqdn);
            /** try again: bind directly as the found user with the entered password */
            ctx.close();
            attemptAuthentication(true);
            return;
          }
        }
        
        String encryptedPwd = new String((byte[])pwd.get(), "UTF8");
        
        if (encryptedPwd.startsWith("{")) {
          /** extract the encryption algorithm, it is enclosed by { } */
          log(ICELog.DEBUG, "The password is encrypted.");
          int last = encryptedPwd.indexOf("}", 1);
          String encToken = encryptedPwd.substring(1, last);
          last += "{".length();
          encryptedPwd = encryptedPwd.substring(last);
          
          boolean foundToken = false;
          StringTokenizer st = new StringTokenizer(CRYPT_TOKENS, ",");
          while (st.hasMoreTokens()) {
            if (encToken.equals(st.nextToken())) {
              foundToken = true;
              break;
            }
          }
          if (!foundToken) {
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_ENCRYPTION, new String[] {}));
          }
          log(ICELog.DEBUG, "Encryption algorithm: " + encToken);
          succeeded = verifyPassword(encryptedPwd, password, encToken);
        }
        else {
          /** Passwords in pwd should still match */
          log(ICELog.DEBUG, "The password is not encrypted.");
          succeeded = encryptedPwd.equals(password);
        }
        
        if (!succeeded) {
          throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[] {""}));
        }
        log(ICELog.DEBUG, "Passwords match");
        
        /**
         * We need to save user and password here, this is needed
         * in the case we want to get other modules in the stack
         * to authenticate.
         */
        if (
           !sharedState.containsKey(NAME) && !sharedState.containsKey(PWD)){
          sharedState.put(NAME, user);
          sharedState.put(PWD, password);
        }
      }else {
        log(ICELog.ERROR, "User not found");
        
        throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[] {""}));
      }
      
    }catch (NamingException ne) {
      /** We get also the explanation and prefix it with the real error message */
      Throwable rootCause = ne.getRootCause();
      String explanation = ne.getExplanation();
      String logMessage = "Unable to logon. ";
      if (rootCause != null) {
        logMessage += " RootCause: " + rootCause.getMessage();
      }
      if (explanation != null) {
        logMessage += " [" + explanation + "].";
      }
      
      if (logMessage.trim().length() > 0){
        log(ICELog.ERROR, logMessage);
      }else {
        log(ICELog.ERROR, logMessage +ne.getMessage());
      }
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      ne.printStackTrace(printWriter);
      
      log(ICELog.DEBUG, stringWriter.toString());
      
      /** force login failure */
      throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_USER_NOT_FOUND, new String[] {ne.getMessage()}));
    }catch (IOException e) {
      log(ICELog.ERROR, "Cannot parse configuration file [ " + e.getMessage() + " ].");
      throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_USER_NOT_FOUND, new String[] {""}));
    } catch (Exception e){
      log(ICELog.ERROR, e.getMessage());
      
      throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", e.getMessage()}));
    } finally {
      if (ctx != null) {
        try { ctx.close(); } catch (NamingException e) { log(ICELog.DEBUG, "Cannot close context."); }
      }
      if (iCtx != null) {
        try { iCtx.close(); } catch (NamingException e) { log(ICELog.DEBUG, "Cannot close context."); }
      }
    }
  }
  
  /**
   * Clear current state.
   */
  private void cleanState() {
    
    log(ICELog.DEBUG, "Cleaning current state.");
    user = null;
    if (password != null) {
      password = null;
    }
    ctx = null;
    
    sharedState.remove(NAME);
    sharedState.remove(PWD);
  }
  
  /**
   * Parses the configuration file to take values for current login module.
   *
   * @param configurationFile String
   * @throws IOException if the file is missing or cannot be parsed
   */
  private void parseConfigFile(String configurationFile) throws IOException {
    
    if (configurationFile == null) {
      throw new IOException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG, new String[] {}));
    }
    configurationFile = ICEConfiguration.resolveVariables(configurationFile);
    
    log(ICELog.DEBUG, "Parsing: " + configurationFile);
    
    try {
      Document xmlConfig = ICEXmlUtil.createXmlDocument(new File(configurationFile), false);
      
      // see if debugging and SSL is enabled
      providerUrl = ICEXmlUtil.getTagValue(xmlConfig, "LDAP-URL");
      
      traceCommunication = "yes".equals(ICEXmlUtil.getTagValue(xmlConfig, "DEBUG"));
      sslEnable = "yes".equals(ICEXmlUtil.getAttributeValue(xmlConfig, "LDAP-URL" ,"use-ssl"));

      baseDN = ICEXmlUtil.getTagValue(xmlConfig, "BASE-DN");
      authenticationType = ICEXmlUtil.getAttributeValue(xmlConfig, "AUTHENTICATION", "type");
      
      /** we also read the value for 'integrity-protection' */
      integrityProtection = "true".equals(ICEXmlUtil.getAttributeValue(xmlConfig, "AUTHENTICATION", "integrity-protection"));
      
      if ("sasl".equalsIgnoreCase( authenticationType )) {
        
        /** let's approximate the value of the realm and of the authentication mechanism as best as we can */
        authenticationMechanism = ICEXmlUtil.getTagValue(xmlConfig, "AUTHENTICATION-MECHANISM");
        realm = ICEXmlUtil.getTagValue(xmlConfig, "REALM");
      }
      else {
        
        authenticationMechanism = authenticationType;
      }
      
      /** we perform the authorization parameters here */
      Element root = xmlConfig.getDocumentElement();
      
      /** get <AUTHORIZATION_PARAMETERS> element */
      Element authorizationParametersElement = (Element) root.getElementsByTagName( "AUTHORIZATION_PARAMETERS" ).item( 0 );
      
      if ( authorizationParametersElement != null ) {
        
        /** getting all PARAMETER elements */
        NodeList authorizationParametersList = authorizationParametersElement.getElementsByTagName( "PARAMETER" );
        
        /** iterating thru <PARAMETER> elements */
        for ( int i = 0, length = authorizationParametersList.getLength(); i < length; i++ ) {
          
          Element current = (Element) authorizationParametersList.item( i );
          if ( current.hasAttribute( "name" ) && current.hasChildNodes() ) {
            
            String parameterName = current.getAttribute( "name" );
            if ( current.getFirstChild() != null ) {
              
              String parameterValue = current.getFirstChild().getNodeValue();
              
              if ( parameterValue != null ) {
                parameters.put(parameterName, parameterValue);
              }
            }
          }
        }
      }
      
      /** retrieve the root-dn */
      rootDN = ICEXmlUtil.getTagValue(xmlConfig, "ROOT-DN");
      
      
      if ("true".equals(ICEXmlUtil.getAttributeValue(xmlConfig, "ROOT-AUTHENTICATION", "enable")) && !reAuthenticate) {
        log(ICELog.DEBUG, "Root authentication enabled");
        rootAuthentication = true;
        
        rootPassword = ICEXmlUtil.getTagValue(xmlConfig, "ROOT-PASSWORD");
        searchBase = ICEXmlUtil.getTagValue(xmlConfig, "SEARCH-BASE");
        if (baseDN != null){
          if (searchBase == null){
            searchBase = baseDN;
          }else {
            searchBase += "," + baseDN;
          }
        }else {
          searchBase = "";
        }
        
        searchString = ICEXmlUtil.getTagValue(xmlConfig, "SEARCH-STRING");
        
        String attributesFilterString = ICEXmlUtil.getTagValue(xmlConfig, "ATTR-FILTER");
        Vector attributes = new Vector();
        attributes.add("userPassword");
        
        if (attributesFilterString != null){
          StringTokenizer st = new StringTokenizer(attributesFilterString, " ,");
          while (st.hasMoreTokens()){
            String current = st.nextToken();
            
            if (current.length() > 0){
              attributes.add(current);
            }
          }
        }
        
        returnAttributes = (String[])attributes.toArray(new String[]{} );
        
      }
      else if ("true".equals(ICEXmlUtil.getAttributeValue( xmlConfig, "USER-AUTHENTICATION", "enable" ))) {
        
        log(ICELog.DEBUG, "User authentication enabled");
        
        rootAuthentication = false;
        
        fqDN = ICEXmlUtil.getTagValue( xmlConfig, "FQ-DN" );
        if (baseDN != null){
          fqDN += "," + baseDN;
        }
        
        log(ICELog.DEBUG, "Fully qualified DN: " + fqDN);
      }
    } 
    catch (SAXException e) {
      
      throw new IOException( e.getMessage() );
    }
  }
  
  
  /**
   * Replace the next occurrence of the given variable name by the given variable value
   *
   * @param sourceString the source string
   * @param variableName the variable name to be replaced
   * @param variableValue the variable value to be replaced with
   * @return a string where are replaced the given varibles with the given values
   */
  private String replaceVariable(String sourceString, String variableName, String variableValue) {
    
    int start = sourceString.indexOf(variableName);
    if (start == -1) {
      return sourceString;
    }
    
    int end = start + variableName.length();
    
    if (end > sourceString.length()) {
      
      return sourceString;
    }
    
    return sourceString.substring(0, start) + variableValue + sourceString.substring(end);
  }
  
  /**
   * Escapes the characters that have a special meaning in an LDAP search filter.
   *
   * @param value the value to be placed in a search filter
   * @return the escaped value, or null if the value is null
   */
  private static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Verify if the password entered by the user is valid.
   *
   * @param encryptedPassword String The encrypted password
   * @param password String The password used to encrypting
   * @param encryptionScheme String The encryption scheme (CRYPT, SHA, MD5, ...)
   * @return boolean true if the passwords match
   */
  private boolean verifyPassword(String encryptedPassword, String password, String encryptionScheme) {
    
    if (encryptedPassword == null) {
      return false;
    }
    
    if (("CRYPT".equals(encryptionScheme)) || ("UNIX".equals(encryptionScheme))) {
      ICECrypt c = new ICECrypt();
      byte[] oldCrypt = encryptedPassword.getBytes();
      byte[] newCrypt = c.crypt(password.getBytes(), oldCrypt);
      if (newCrypt.length != oldCrypt.length) {
        return false;
      }
      for (int i = 0; i < newCrypt.length; i++) {
        if (oldCrypt[i] != newCrypt[i]) {
          return false;
        }
      }
      return true;
    }
    else {
      String encrypted = null;
      
      try {
        encrypted = new String(ICEPasswordUtil.encode(password, encryptionScheme, true));
      } catch (Exception e) {
        
        log(ICELog.ERROR, e.getMessage());
        return false;
      }
      return encryptedPassword.equals(encrypted);
    }
  }
}
