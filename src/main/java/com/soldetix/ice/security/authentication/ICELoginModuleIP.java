package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.IPAddress;
import com.soldetix.ice.util.net.IPFilter;
import com.soldetix.ice.util.net.MalformedIPAddressException;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Verify the IP address of the user in a login module. The user information is an IP address. Automatically discover
 * if the information presented is a network address or a host address. This login module uses the hosts.xml file as
 * a configuration file to control access to the resources. The user credentials are checked to match some DENY or ALLOW
 * entries from the XML file.
 * In addition to an IP address the user credential can contain a TCP remote port
 */
public class ICELoginModuleIP implements LoginModule {

  /** The value of the default host file */
  public static final String HOSTS = "${ICE_HOME}" + File.separator + "profiles" + File.separator + "hosts.xml";

  /** Configuration file used to control access to resources */
  private String hosts = null;

  /** The authenticated user. */
  private String userID = null;

  /** The user host name or IP address of the authenticated user */
  private String userAddress = null;

  /** The user remote port of the authenticated user. */
  private String remotePort = null;
    
  /** The ICE subject obtained from the callback. */
  private ICESubject iceSubject = null;
    
  /** Contains the user identification. */
  private Subject subject = null;

  /** Used to retrieve credential information from the user. */
  private CallbackHandler callbackHandler = null;

  /** The data of the login module that need to persist between logins. */
  private Map sharedState = null;

  /** The objects provided by the system administrator with configuration information. */
  private Map<Object, Object> options = null;

  /** Authentication failed or succeeded? */
  private boolean succeeded = false;

  /** Contains the current status of login process. */
  private boolean commitSucceeded = false;
  
  /** Principal associated with the authenticated user. */
  private ICEUserPrincipal userPrincipal = null;

  /** Logging facility. */
  private ICELog log = null;
  
  /** The resource bundle. */
  private ResourceBundle resourceBundle = null;

  /** 
   * Initialize this login module.
   * @param subject contains user identity
   * @param callbackHandler used to retrieve credential information from the user
   * @param sharedState data that need to persist between logins
   * @param options object provided by the system administrator with config data
   */
  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.sharedState = sharedState;
    this.options = options;
    // The path comes from the "hosts" option of the JAAS configuration. When it is absent, login
    // fails before any file is read.
    hosts = (String)options.get("hosts");
  }
  
  /**
   * Find in the ICESubject object the user credentials. The right priveleges are checked in the hosts.xml file.
   * If the access is denied a LoginException is thrown.
   * @return true if the authentication succeeded, or false if this LoginModule should be ignored
   * @exception LoginException if the authentication fails
   */
  @Override
  public boolean login() throws LoginException {
    InetAddress address = null;
    // The core bundle is the default. It is replaced at line 138 when the callback supplies its
    // own bundle.
    resourceBundle = ICECore.getICEResourceBundle();

    // ---------------- Check for callback handler ----------------
    if(callbackHandler == null){
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_NOCALLBACK,
                                                             new String[] { "CallbackHandler" }));
    }
    Callback[] callbacks = new Callback[1];
    callbacks[0] = new ICECallback();
    ICECallback iceCallback = null;

    // ------ Retrieve the log and userName from the callback handler ------
    try {
      // The single ICECallback is filled in by the handler. All request parameters, the log and
      // the subject are read from it afterwards.
      callbackHandler.handle(callbacks);
      iceCallback = (ICECallback)callbacks[0];
      iceSubject = ((ICECallback)callbacks[0]).getSubject();
      log = ((ICECallback)callbacks[0]).getLog();
      userID = ((ICECallback)callbacks[0]).getParameter("userID");
      userAddress = ((ICECallback)callbacks[0]).getParameter("userAddress");
      remotePort = ((ICECallback)callbacks[0]).getParameter("remotePort");

      // Get resource bundle for localized messages
      if(iceCallback.getResourceBundle() != null){
        resourceBundle = iceCallback.getResourceBundle();
      }
      // The Subject carried by the ICESubject wins when present. Otherwise the one passed to
      // initialize is stored into it, so both refer to the same Subject that commit later adds the
      // principal to.
      if(iceSubject.getSubject() != null){
        subject = iceSubject.getSubject();
      } else {
        iceSubject.setSubject(subject);
      }
    } catch(java.io.IOException e){
        if (log != null) log.log(ICELog.ERROR, this, e.toString());
        throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL,
                                 new String[] { "Login", e.toString() }));
    } catch (UnsupportedCallbackException e) {
      if (log != null) log.log(ICELog.ERROR, this, "Login failed: " + e.getCallback().toString() 
                                  + " not available to garner authentication information from the user.");
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NOCALLBACK,
                                new String[] { e.getCallback().toString() }));
    }
    // A missing user ID is a hard failure, whereas a missing address or port is only checked
    // later.
    if (userID == null){
      log.log(ICELog.ERROR, this, "Login failed: User ID not present. Nothing to authenticate.");
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY,
                               new String[] { "User ID" }));
    }

    log.log(ICELog.NOTICE, this, "Authenticating user: " + userID + " from " + userAddress + "...");

    // ---------- Authentication code ----------
    // Check if hosts.xml was set in JAAS config. If not, fail.
    if (hosts == null) {
      log.log(ICELog.ERROR, this, "Hosts file not set in jaas.config.");
      throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NO_HOST_FILE,
                                     new String[0]));
    }
    // Expands variables such as ${ICE_HOME}. For the HOSTS default this gives
    // <ICE_HOME>/profiles/hosts.xml.
    String hostsLocation = ICEConfiguration.resolveVariables(hosts);
    log.log(ICELog.NOTICE, this, "Hosts file location: " + hostsLocation);

    // ---------- Read the hosts.xml and make a document ----------
    Document xmlDocument = null;
    try {
      xmlDocument = ICEXmlUtil.createXmlDocument(new File(hostsLocation), false);
    } catch(IOException e) {
      log.log(ICELog.ERROR, this, "Login failed: " + e.getMessage());
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL,
                               new String[] { "Login", e.getLocalizedMessage() }));
    } catch(SAXException e) {
      if (e.getException() != null) {
        log.log(ICELog.ERROR, this, "Login failed: " + e.getException().getMessage());
        throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL,
                                 new String[] { "Login", e.getException().getLocalizedMessage() }));
      }
      log.log(ICELog.ERROR, this, "Login failed: " + e.getMessage());
      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, 
                               new String[] { "Login", e.getLocalizedMessage() }));
    }
    // Translate userAddress in InetAddress
    if (userAddress == null) {
      log.log(ICELog.ERROR, this, "Login failed: User address not present.");
      throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY,
                                     new String[] { "User address" }));
    }
    try {
      address = InetAddress.getByName(userAddress);
    } catch (UnknownHostException e) {
      log.log(ICELog.ERROR, this, e.getMessage());
      // If the address cannot be resolved, false is returned, so this module is ignored rather
      // than failing the login.
      return false;
    }

    // ---------- Check for user id in hosts document ----------
    boolean userFound = false;
    // If the document has no root element, false is returned. JAAS then ignores this module
    // instead of counting it as a failure.
    if (xmlDocument.getDocumentElement() == null) {
      log.log(ICELog.ERROR, this, "Error reading the configuration files");
      return false;
    }
    else {
    // ---------- Check to see if user can acces ----------
      Node node = null;
      NodeList nodeList = xmlDocument.getDocumentElement().getElementsByTagName("USER_RULE");
      for (int k=0; k<nodeList.getLength(); k++) {
        node = nodeList.item(k);
        String currentUserID = searchNodeValue(node, "ID");
        // ---------- With catch null pointer exception ----------
        try {
          // If user id match, check the address he is coming from to see if he is DENY or ALLOW
          if (currentUserID!=null && currentUserID.equals(userID)) {
            // ---------- User found ---------- 
            userFound = true;
            NodeList listchild = node.getChildNodes();
            int nl = listchild.getLength();
            Node n = null;
            boolean result;
            String currentUserHostTemplate = null;
            boolean isAllowRule;
            // The same dotted string is passed as both address and host name, so this first pass
            // matches the rules only against the numeric form. Host-name templates are tried in
            // the second pass below.
            String ipAddressString = new IPAddress(address).toString();

            for(int i=0; i<nl ; i++){
              n = listchild.item(i);
              // Type 1 is an element node. Text and comment children between rules are skipped.
              // Rules are evaluated in document order, and the first ALLOW or DENY whose template
              // matches decides the outcome. A DENY placed before a broader ALLOW therefore takes
              // precedence.
              if ((n.getNodeType() == 1) && (n.getNodeName().equals("ALLOW") || n.getNodeName().equals("DENY"))) {
                currentUserHostTemplate = n.getFirstChild()!=null ? n.getFirstChild().getNodeValue() : null;
                isAllowRule = n.getNodeName().equals("ALLOW");
                result = checkAddress(ipAddressString, ipAddressString, currentUserHostTemplate);
                log.log(ICELog.DEBUG, this, "Check rule: " + currentUserHostTemplate + " type " + 
                                                n.getNodeName() + " with :" + ipAddressString + " result :" + result);
                // If check address succeeded return from login
                if (currentUserHostTemplate != null && result) {
                    // A matching DENY ends login with a failure at once. Later rules, including
                    // the host-name pass, are never consulted.
                    succeeded = isAllowRule;
                    if (!succeeded) {
                      throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                     BundleConstants.ERROR_LOGIN_DENY_ACCESS, new String[] { userAddress }));
                    }
                    if (remotePort!=null) {
                        // The port rules are read from the whole USER_RULE node, not from the
                        // matching ALLOW element. Every address rule of this user shares the same
                        // REMOTE_PORTS list.
                        succeeded = checkRemotePort(node, remotePort);
                        if (!succeeded) {
                           throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, 
                                    BundleConstants.ERROR_LOGIN_DENY_ACCESS, new String[] { userAddress, remotePort}));
                        }
                    }
                    return succeeded;
                }
              }
            }
            // If the address resolves to a host name that resolves back to the address, check the rules against the host name
            String hostName = address.getHostName();
            if (hostName!=null && ipAddressString!=null && !ipAddressString.equals(hostName)
                && resolvesToAddress(hostName, address)) {
              // This is the same first-match-wins scan as above, now comparing each template with
              // the confirmed host name.
              for(int i=0; i<nl ; i++){
                n = listchild.item(i);
                if ((n.getNodeType() == 1) && (n.getNodeName().equals("ALLOW") || n.getNodeName().equals("DENY"))) {
                  currentUserHostTemplate = n.getFirstChild()!=null ? n.getFirstChild().getNodeValue() : null;
                  isAllowRule = n.getNodeName().equals("ALLOW");
                  if (ipAddressString.equals(hostName)) {
                     log.log(ICELog.WARNING, this, "IP " + ipAddressString + " doesn't resolve to a host name.");
                  }
                  result = checkAddress(hostName, hostName, currentUserHostTemplate);
                  log.log(ICELog.DEBUG, this, "Check rule: " + currentUserHostTemplate + " type " +
                                                n.getNodeName() + " with :" + hostName + " result :" + result);
                  // If check address succeeded return from login
                  if (currentUserHostTemplate != null && result) {
                      succeeded = isAllowRule;
                      if (!succeeded) {
                        throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                                       BundleConstants.ERROR_LOGIN_DENY_ACCESS, new String[] { userAddress }));
                      }
                      if (remotePort!=null) {
                          succeeded = checkRemotePort(node, remotePort);
                          if (!succeeded) {
                             throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                                      BundleConstants.ERROR_LOGIN_DENY_ACCESS, new String[] { userAddress, remotePort}));
                          }
                      }
                      return succeeded;
                  }
                }
              }
            }
            // The user was found, but no rule matched either the address or the host name. Login
            // fails here, and any later USER_RULE with the same ID is never examined.
            succeeded = false;
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NO_PERMISSION,
                                           new String[] { userAddress }));
          }
        // ---------- Catch null ---------
        } catch (NullPointerException e) {
            // Any NullPointerException raised while evaluating this user's rules is reported as a
            // general login error rather than propagating.
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL,
                                     new String[] { "Login", e.getLocalizedMessage() }));
        }
      } // end of for processing all the users with this user id
    } // end of else if root element != null)
    // No USER_RULE carries this ID, so the failure message differs from the no-permission case
    // above.
    if (!userFound) {
      succeeded = false;
      throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN,
                                     new String[] { "" }));
    }
    return false;
  }

  /**
   * Check the port number for a specific user
   * @param userNode the user node
   * @param remotePort the given port
   * @return true if access granted
   */
  public boolean checkRemotePort(Node userNode, String remotePort) {
    NodeList listchild = userNode.getChildNodes();
    int nl = listchild.getLength();
    Node n = null;
    Node n2 = null;
    int i,j;
    boolean result;
    boolean isAllowRule;
    String currentPort;
    boolean haveRemotePorts = false;
    // Every REMOTE_PORTS element is scanned in order, and the first ALLOW or DENY whose pattern
    // matches the port decides.
    for(i=0; i<nl ; i++){
        n = listchild.item(i);
        if ((n.getNodeType() == 1) && (n.getNodeName().equals("REMOTE_PORTS"))) {
            haveRemotePorts = true;
            NodeList remotePorts = n.getChildNodes();
            int nlrp = remotePorts.getLength();
            for(j=0; j<nlrp; j++) {
              n2 = remotePorts.item(j);
              if ((n2.getNodeType() == 1) && (n2.getNodeName().equals("ALLOW") || n2.getNodeName().equals("DENY"))) {
                currentPort = n2.getFirstChild() != null ? n2.getFirstChild().getNodeValue() : null;
                isAllowRule = n2.getNodeName().equals("ALLOW");
                result = false;
                if (remotePort!=null && currentPort!=null) {
                  // The port is matched as a name pattern, so a template may use the same wildcard
                  // syntax as host templates.
                  result = IPFilter.matchByName(remotePort, currentPort);
                }
                log.log(ICELog.DEBUG, this, "Check rule: port " + currentPort + " type " +
                        n2.getNodeName() + " with :" + remotePort + " result :" + result);
                if (result) {
                    return isAllowRule;
                }
              }
            }
        }
    }
    // A user without any REMOTE_PORTS element accepts every port. When such an element exists and
    // nothing in it matches, access is refused.
    if (!haveRemotePorts) {
      return true;
    }
    return false;
  }
  
  /**
   * Check success of Login Phase 1 and commit the data. Checks whether the first phase of authentication
   * was successful.
   * This method is called if the LoginContext's overall authentication
   * succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL
   * LoginModules succeeded).
   * If this LoginModule's own authentication attempt succeeded (checked by
   * retrieving the private state saved by the login method), then this
   * method proceeds and commits the data.
   * @return true if this LoginModule's own login and commit
   * attempts succeeded, or false otherwise
   * @exception LoginException if the commit fails
   */
  @Override
  public boolean commit() throws LoginException {
    // Check if login phase 1 succeeded
    if(!succeeded) {
        log.log(ICELog.DEBUG, this, "Authentication failed. Cannot proceed" +
                     " to phase 2");
        return false;
    }
    log.log(ICELog.DEBUG, this, "Phase 1 of authentication succeeded." +
                     " Proceeding to phase 2.");

    // ---------- Create the user principal ------------
    userPrincipal = new ICEUserPrincipal();
    userPrincipal.setUserName(userID);

    // ---------- Add the user principal to subject ------------
    if(!subject.getPrincipals().contains(userPrincipal)){
      subject.getPrincipals().add(userPrincipal);
    }
    // set the user into the shared state so other login modules can access it
    sharedState.put("userID", userID);
    // also we set the userName to the ICESubject
    iceSubject.setUserName(userID);
        
    // Set only after the principal is in place. abort relies on this flag to tell a phase-two
    // failure from a failure elsewhere.
    commitSucceeded = true;
    log.log(ICELog.DEBUG, this, "Phase 2 of authentication succeeded." +
                     " Proceeding...");
    log.log(ICELog.NOTICE, this, "Authentication succeeded.");
    return true;
  }
    
  /** 
   * This method is called if the LoginContext's overall authentication failed.
   * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
   *  did not succeed).
   * If this LoginModule's own authentication attempt succeeded (checked by
   * retrieving the private state saved by the login and commit methods),
   * then this method cleans up any state that was originally saved.
   * @return false if this LoginModule's own login attempt failed,
   *         and true otherwise
   * @exception LoginException if the abortion fails
   */
  @Override
  public boolean abort() throws LoginException {
    // Login failed.
    if(!succeeded){
      log.log(ICELog.DEBUG, this, "Login failed. Aborting...");
      return false;
    }
    // Phase 1 succeeded, but something went wrong in phase 2.
    else if (succeeded && !commitSucceeded) {
      log.log(ICELog.DEBUG, this, "Authentication failed. Aborting...");
      succeeded = false;
      userPrincipal = null;
      userAddress = null;
    }
    // Something went wrong in other LoginModule entries?
    else {
      // This module committed but the overall login failed, so logout removes the principal it
      // added.
      log.log(ICELog.DEBUG, this, "Authentication succeeded," +
                       " but someone else commit failed... Logout.");
      // Call for my own cleanup.
      logout();
    }
    return true;
  }
    
  /**
   * Logout the user.
   * 
   * This method is called to log out the user. It removes the user
   * principal from the subject and clears the stored user address.
   * @return true if the user principal was removed from the subject,
   * false otherwise
   * @exception LoginException if the logout fails
   */
  @Override
  public boolean logout() throws LoginException {
    log.log(ICELog.DEBUG, this, "Log out.");
    succeeded = false;
    succeeded = commitSucceeded;
    userAddress = null;
    // Returns true only if this module's principal was present and removed from the Subject.
    return subject.getPrincipals().remove(userPrincipal);
  }

  /** 
   * Check if the the address address is allowed to access the address from the hostName template.
   * Split the name template in name and network mask.
   * If mask exists then try to match with the real address. If mask is not specified try to match
   * template name with:
   *    - the host name
   *    - the address
   * @param address the internet address of the user
   * @param hostName the host name of the given address
   * @param addressTemplate the name template
   * @return true if the template and the address match.
   */
  private boolean checkAddress(String address, String hostName, String addressTemplate) {
    if (address == null) {
      return false;
    }
    boolean result = false;
    int index = 0;
    // A '/' marks a network template with a mask. Without one, the template is a host name, an
    // address or a wildcard pattern.
    index = addressTemplate.indexOf('/');
    
    if (index == -1) {
      // Templates without '*' are resolved to their numeric address so they compare with the
      // user's dotted address. If resolution fails, the template is kept as written and matched
      // literally.
      if (addressTemplate.indexOf('*') == -1) {
        try {
           InetAddress inetAddressTemplate = InetAddress.getByName(addressTemplate);
           // replace the template with its resolved address
           addressTemplate = inetAddressTemplate.getHostAddress();
        } catch (java.net.UnknownHostException e) {
        }
      }

      // The host name is tried first and the address second, so a template matching either form
      // grants the match.
      result = IPFilter.matchByName(hostName, addressTemplate);
      if (!result) {
        result = IPFilter.matchByName(address, addressTemplate);
      }
    } else {
      String networkAddr = addressTemplate.substring(0, index);
      if (networkAddr.indexOf('*') == -1) {
        try {
           InetAddress inetNetworkAddr = InetAddress.getByName(networkAddr);
           // replace the network address with its resolved address
           networkAddr = inetNetworkAddr.getHostAddress();
        } catch (java.net.UnknownHostException e) {
        }
      }
      String bitsMaskString = addressTemplate.substring(index + 1);
      IPAddress maskIP = null;
      if (bitsMaskString.indexOf(".") == -1) {
        int bitsMask = 0;
        try {
          bitsMask = Integer.parseInt(bitsMaskString);
          maskIP = new IPAddress(bitsMask);
        } catch (NumberFormatException e) {
          log.log(ICELog.ERROR, this, "Invalid template:" + addressTemplate);
        } catch(MalformedIPAddressException e) {
          // Fail. Address is either null or malformed.
          log.log(ICELog.ERROR, this, e.getMessage());
        }
      } else {
        try {
          maskIP = new IPAddress(bitsMaskString);
        } catch (MalformedIPAddressException e) {
          log.log(ICELog.ERROR, this, "Invalid template:" + addressTemplate);
        }
      }
      try {
        // An address matches when it lies in the network given by the resolved network address and
        // the mask. Malformed values are logged and leave the result false.
        result = IPFilter.matchByNetwork(address, new IPAddress(networkAddr).toString(), maskIP.toString());
      } catch (MalformedIPAddressException e) {
        // Fail. Address is either null or malformed.
        log.log(ICELog.ERROR, this, e.getMessage());
      }
    }
    return result;
  }
  
  /**
   * Search in node for the proper value
   * @param whereNode the node to search the value
   * @param nodeName the node name
   * @return node value/null
   */
  private static String searchNodeValue(Node whereNode, String nodeName) {
    return ICEXmlUtil.searchNodeValue(whereNode, nodeName);
  }

  /**
   * Check that a host name obtained by reverse lookup resolves back to the given address.
   * @param hostName the host name
   * @param address the address the host name was obtained from
   * @return true if one of the addresses of the host name equals the given address
   */
  private static boolean resolvesToAddress(String hostName, InetAddress address) {
    try {
      // Any one of the host's addresses equal to the original address is enough. A lookup failure
      // counts as not resolving back.
      for (InetAddress candidate : InetAddress.getAllByName(hostName)) {
        if (candidate.equals(address)) {
          return true;
        }
      }
    } catch (UnknownHostException e) {
      return false;
    }
    return false;
  }
}
