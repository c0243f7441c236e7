/*
 * Authenticates a user as a JAAS login module against per-partner password records held in an
 * XML:DB collection, then publishes the identity to the Subject and an ICESubject. login() gathers
 * credentials through an ICECallback, loads the partner's password document and matches the
 * USER_RECORD by ID. It then checks password, encryption and expiry, reads the user's profile.xml
 * and counts concurrent sessions. Results reach commit() through instance fields and the
 * subjectProperties map, and abort() and logout() take back the principals and the session count.
 * initialize() must run first, since it supplies the xmldbURL option and creates the map that
 * login() fills.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICEGroupPrincipal;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;
import com.soldetix.muse.xmldb.XmlDBClient;
import com.soldetix.muse.xmldb.XmlDBManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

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

public class ICELoginModuleXMLDB implements LoginModule 
{
    //remote XML:DB URL
    public static final String      XMLDB_URL               = "xmldb:exist:http://@localhost:8000/xmldb/exist/xmlrpc";
    
    // initial state
    private Subject                 subject                 = null;
    private CallbackHandler         callbackHandler         = null;
    private Map                     sharedState             = null;
    private Map                     options                 = null;
    
    /**
     * Location of the XML:DB server, read from the xmldbURL option; login() rejects a null or
     * blank value and uses it both to get the client and as the logged password location.
     */
    private String                  xmldbURL                = null;
    
    // the authentication status
    private boolean                 succeeded               = false;
    private boolean                 commitSucceeded         = false;
    
    // customer identification info
    private String                  userID                  = null;
    /**
     * Taken from the request's userID parameter and cut before the first dot, so "acme.sales"
     * becomes "acme"; it names the password document PWD.acme.xml and is stored as the partnerID
     * user property.
     */
    private String                  partnerID               = null;
    private String                  userPassword            = null;
    private String                  userName                = null;
    private String                  userHome                = null;
    private String                  userGroup               = null;
    
    /**
     * Digest algorithm name the client says its password is already hashed with; a blank value is
     * turned into null, meaning the password arrived as plain text.
     */
    private String                  encryption              = null;
    
    /**
     * Set when the record's EXPIRY date is in the past; userExpiryLong keeps that date in epoch
     * milliseconds for the ICESubject and stays 0 when no date is given or it can't be parsed.
     */
    private boolean                 expired                 = false;    
    private String                  userExpiry              = null;
    private long                    userExpiryLong          = 0;

    
    /**
     * Application subject supplied by the callback; it provides the shared session table and the
     * default session limit, and receives the user's details in commit().
     */
    private ICESubject              iceSubject              = null;
    
    private ICEUserPrincipal        userPrincipal;
    private ICEGroupPrincipal       groupPrincipal;
    
    // the application-specific objects
    private ICELog                  log                     = null;

    //max user sessions
    private int                     maxSessionsPerUser      = 0;
    /**
     * Per-user count of open sessions, keyed by user ID with Integer values; it is taken from the
     * ICESubject local property userSessionsTable, so counts are shared with whoever stored it
     * there, else a fresh table private to this module is used. A limit of 0, the value when no
     * profile is loaded, turns counting off in login(), though logout() still decrements a known
     * user.
     */
    private Hashtable               userSessionsTable       = null;
    
    /**
     * Filled by loadUserProfile() with the parsed PROPERTIES and the profile's location entries
     * and read back by commit(); stays empty when the user record has no HOME.
     */
    private HashMap                 subjectProperties       = null;

    /**
     * Message bundle for error texts: the ICECore bundle, replaced by the callback's bundle when
     * it has one.
     */
    private ResourceBundle          resourceBundle = null;
    
    // ---------------------------------------------------------------

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) 
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
       
        // Only the xmldbURL option is read from the options map; subjectProperties is created
        // here, so login() must not run before initialize().
        this.xmldbURL               = (String)options.get("xmldbURL");
        subjectProperties = new HashMap();
    }

    // ---------------------------------------------------------------

    public boolean login() throws LoginException 
    {
        // Phase one: returns true when the user is found, the password matches, the account isn't
        // expired and the session limit allows it. Bad credentials, an unknown user, expiry or an
        // unknown algorithm raise FailedLoginException, and other failures raise LoginException.
        resourceBundle = ICECore.getICEResourceBundle();
        
        if( (xmldbURL == null) || xmldbURL.trim().equals("") ) {
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String []{"xmdbURL"} ));
            
        }
        
        if ( this.callbackHandler == null )
        {
          throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String []{"CallbackHandler"} ));
        }
        
        // prompt for a user name and password
        Callback[]  callbacks = new Callback[1];
        // The handler must fill this ICECallback with the ICESubject, the log and the request
        // parameters; from the user ID check onward the log is used without a null test.
        callbacks[0] = new ICECallback();

        ICECallback iceCallback = null;
        try 
        {
          this.callbackHandler.handle(callbacks);
          iceCallback = (ICECallback)callbacks[0];
          
          iceSubject = ((ICECallback)callbacks[0]).getSubject();
          log = ((ICECallback)callbacks[0]).getLog();
          
          // customerID holds the user being authenticated, while the userID parameter carries the
          // partner whose password document is searched.
          userID             = ((ICECallback)callbacks[0]).getParameter("customerID");
          partnerID          = ((ICECallback)callbacks[0]).getParameter("userID");
          
          if( (partnerID != null) && (partnerID.trim().length() > 0) )
          {
            String[] splitedPartnerID = partnerID.split("\\.");
            
            partnerID = splitedPartnerID[0];
          }
          
          userPassword       = ((ICECallback)callbacks[0]).getParameter("userPwd");
          encryption         = ((ICECallback)callbacks[0]).getParameter("encryption");

          if( encryption != null && encryption.trim().equals("") )
          {
            encryption = null;
          }
          // A missing password becomes the empty string so checkPassword() can call equals on it.
          if (userPassword == null) 
          {
            userPassword = new String(new char[0]);
          }

          userSessionsTable  = (Hashtable)iceSubject.getLocalProperty("userSessionsTable");
          if(userSessionsTable == null)
          {
            userSessionsTable = new Hashtable();
          }

          // An ICESubject that already holds a Subject keeps it, so principals are added to that
          // one instead of the Subject passed to initialize(); otherwise the passed Subject is
          // attached to the ICESubject.
          if( iceSubject.getSubject() != null )
          {
            //begin session or impersonate user
            subject = iceSubject.getSubject();
          }
          else
          {
            iceSubject.setSubject(subject);
          }
          
          if( iceCallback.getResourceBundle() != null )
          {
            resourceBundle = iceCallback.getResourceBundle();
          }
        } 
        catch (IOException ioe) 
        {
          if (log != null) log.log(ICELog.ERROR, this, ioe.toString());
          throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String []{"Login", ioe.toString()} ));
        } 
        catch (UnsupportedCallbackException uce) 
        {
          if (log != null) log.log(ICELog.ERROR, this, "Login failed: " + uce.getCallback().toString() + " not available to garner authentication information from the user.");
          throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String []{uce.getCallback().toString()} ));
        }
        
    
        // verify the username/password
        if(userID == null) 
        {
          log.log(ICELog.ERROR, this, "Login failed: User ID not present. Nothing to authenticate.");
          throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String []{"User ID"} ));
        } 
        else 
        {
          log.log(ICELog.NOTICE, this, "Authenticating user: " + userID + "...");
        }

        if(encryption != null)
        {
          log.log(ICELog.DEBUG, this, "Using encryption: " + encryption);
          try
          {
            // Only checks that the platform knows the algorithm, so for example SHA-256 passes and
            // a misspelt name fails here before any database access; the digest object is
            // discarded.
            MessageDigest.getInstance(encryption);
          }
          catch(NoSuchAlgorithmException e)
          {
            log.log(ICELog.ERROR, this, "Login failed: Unsupported encryption algorithm: " + encryption);
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_ENCRYPTION, new String []{encryption} ));
          }
        }
        
        String passwordsLocation = xmldbURL;
        
        log.log(ICELog.DEBUG, this, "Password file location: "+passwordsLocation);
        Document xmlDocument  = null;
        
        try
        {
          
          XmlDBClient client       = XmlDBManager.getClient(xmldbURL);
          // Each partner has its own document in the /db/security/PWD collection, for example
          // partner acme reads PWD.acme.xml.
          String xmlResource = client.getXMLResource("/db/security/PWD", "PWD."+partnerID+".xml");
          

          xmlDocument= ICEXmlUtil.createXmlDocument(xmlResource, false);
        }
        catch(IOException ioe)
        {
          log.log(ICELog.ERROR, this, "Login failed: " + ioe.getMessage());
          throw new LoginException(ICEResourceFactory.getMessage( resourceBundle, log, BundleConstants.ERROR_GENERAL, new String []{"Login", ioe.getMessage()} ));
        }
        catch(SAXException saxe)
        {
          // A SAXException may wrap the underlying cause; its message is preferred when present.
          if(saxe.getException() != null)
          {
            log.log(ICELog.ERROR, this, "Login failed: " + saxe.getException().getMessage());
            throw new LoginException(ICEResourceFactory.getMessage( resourceBundle, log, BundleConstants.ERROR_GENERAL, new String []{"Login", saxe.getException().getLocalizedMessage()} ));
          }
          else
          {
            log.log(ICELog.ERROR, this, "Login failed: " + saxe.getMessage());
            throw new LoginException(ICEResourceFactory.getMessage( resourceBundle, log, BundleConstants.ERROR_GENERAL, new String []{"Login", saxe.getLocalizedMessage()} ));
          }
        }
        catch(Exception e) 
        {
          log.log(ICELog.ERROR, this, "Login failed: " + e.getMessage());
          throw new LoginException(ICEResourceFactory.getMessage( resourceBundle, log, BundleConstants.ERROR_GENERAL, new String []{"Login", e.getLocalizedMessage()} ));
        }
        
        boolean userFound = false;
        
        // A parsed document without a root element is reported as a configuration error rather
        // than as a missing user.
        if(xmlDocument.getDocumentElement() == null)
        {
          log.log(ICELog.ERROR, this, "Login failed: Error reading configuration files");
          throw new LoginException(ICEResourceFactory.getMessage( resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG, new String []{} ));
        }
       
        Node         node      = null;
        // getElementsByTagName searches all descendants, so USER_RECORD elements are found at any
        // depth under the root.
        NodeList     nodelist  = xmlDocument.getDocumentElement().getElementsByTagName("USER_RECORD");
        int          length    = nodelist.getLength();
        
        
        // go through all the customers for the institution and look for matching ID and password
        for (int k = 0; k < length; k++) 
        {
          node = nodelist.item(k);
          
          String currentUserID = searchNodeValue(node, "ID");
          
          try
          {
            // The first record whose ID equals the user ID decides the outcome, because every path
            // inside returns or throws, so later records with the same ID are never examined.
            if ( (currentUserID != null) && (currentUserID.equals(userID))) 
            {
              userFound = true;
  
              String currentUserPassword = searchNodeValue(node, "PWD");
              String currentEncryption = searchNodeAttribValue(node, "PWD", "encryption");            
  
              // When both sides name an algorithm they must be the same; if either side is plain
              // text, checkPassword() converts between them instead.
              if(currentEncryption != null && encryption != null && !currentEncryption.equals(encryption))
              {
                throw new LoginException(ICEResourceFactory.getMessage( resourceBundle, log, BundleConstants.ERROR_LOGIN_ALGORTIM, new String []{} ));
              }
              
              if( currentUserPassword == null || (!checkPassword(userPassword, encryption, currentUserPassword, currentEncryption)))
              {
                succeeded = false;
                throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String []{""} ));
              }
  
              userName = searchNodeValue(node, "NAME");
              if (searchNodeValue(node, "HOME") != null) 
              {
                // HOME may contain variables that ICEConfiguration.resolveVariables expands; the
                // resolved path is where loadUserProfile() looks for profile.xml.
                userHome = ICEConfiguration.resolveVariables(searchNodeValue(node, "HOME"));
              }
              
              userGroup = searchNodeValue(node, "GROUP");
              userExpiry = searchNodeValue(node, "EXPIRY");
              
              if( userExpiry != null && userExpiry.trim().length() != 0 )
              {
                // Expiry is read as month/day/year at local midnight, so "12/31/2020" expires as
                // soon as that day begins. Lenient parsing rolls out-of-range fields, so
                // "13/01/2020" means 01/01/2021, and an unparseable date leaves the account
                // active.
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                dateFormat.setLenient(true);
                
                try
                {
                  Date expiryDate = dateFormat.parse(userExpiry);
                  userExpiryLong = expiryDate.getTime();
                  
                  Date currentDate = new Date();
                  
                  if( currentDate.after(expiryDate) ) 
                  {
                    expired = true;
                  }
                }
                catch(ParseException pe) 
                {
                  expired = false;
                }
              }
              
              if(expired) 
              {
                throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_SECURITY_EXPIRED, new String []{} ));
              }
              
              // Set before the profile load, which also supplies maxSessionsPerUser, so the
              // session check below can still clear it when the limit is reached.
              succeeded = true;
              
              loadUserProfile(userHome);
  
              if( maxSessionsPerUser > 0 )
              {
                // Locking the table makes the read, compare and increment one step among logins
                // sharing it. With a limit of 2, a count of 1 becomes 2 and login succeeds, while
                // a count of 2 is rejected; a user absent from the table starts at 1.
                synchronized(userSessionsTable)
                {
                  if(userSessionsTable.containsKey(userID))
                  {
                    int userSessions = ((Integer)userSessionsTable.get(userID)).intValue(); 
                    log.log(ICELog.DEBUG, this, "Current number of running sessions for user " + userID + ": " + userSessions);
                    
                    //can't start another session
                    if( userSessions >= maxSessionsPerUser )
                    {
                      succeeded = false;
                      throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.LIMIT_MAX_SESSION, new String []{userID} )); 
                    }
                    else
                    {
                      //start a new session
                      userSessions++;
                      userSessionsTable.put(userID, new Integer(userSessions));
                    }
                  }
                  else
                  {
                    //start a new session
                    userSessionsTable.put(userID, new Integer(1));
                  }
                }
              }
  
              // Returns true on every path that gets here, since succeeded is only cleared just
              // before a throw.
              return succeeded;
            }
          }
          catch(NullPointerException npe)
          {
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String []{"Login", npe.getLocalizedMessage()} ));
          }

          
        }
        
        // Reached only when no record matched the ID; reported with the same message as a wrong
        // password.
        if (!userFound) 
        {
          succeeded = false;
          throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String []{""} ));
        }

        return false;
    }

    // ---------------------------------------------------------------

    public boolean commit() throws LoginException 
    {
        // Phase two: returns false unless login() succeeded; otherwise it adds the user and group
        // principals, shares userID, userFullName, userGroup and userHome via sharedState, and
        // copies the user details and profile locations into the ICESubject.
        if (succeeded == false) 
        {
          log.log(ICELog.DEBUG, this, "Authentication failed. Cannot proceed to phase 2");
          return false;
        } 
        else 
        {
          log.log(ICELog.DEBUG, this, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
          // add a single user principal to the set of Principals in the Subject
          this.userPrincipal = new ICEUserPrincipal();
          this.userPrincipal.setUserName(userID);
          
          // Set.contains compares with equals, so an equal principal already in a reused Subject
          // is not added a second time.
          if (!subject.getPrincipals().contains(this.userPrincipal)) 
          {
            subject.getPrincipals().add(this.userPrincipal);
          }

          // add a group principal to the set of principals in the subject
          this.groupPrincipal = new ICEGroupPrincipal();
          this.groupPrincipal.setUserGroup(userGroup);
          
          if( !subject.getPrincipals().contains(this.groupPrincipal) )
          {
            subject.getPrincipals().add(this.groupPrincipal);
          }

          // share the user identification with subsequent LoginModules
          this.sharedState.put("userID", userID);
          this.sharedState.put("userFullName", userName);
          this.sharedState.put("userGroup", userGroup);
          this.sharedState.put("userHome", userHome);
          
          
          iceSubject.setUserName(userID);
          iceSubject.setUserFullName(userName);
          iceSubject.setUserHome(userHome);
          iceSubject.setUserGroup(userGroup);
          // Expiry is passed as epoch milliseconds, or 0 when the record had no valid EXPIRY.
          iceSubject.setUserExpiry(userExpiryLong);

          // User logged-in. Now on ice classes:
          // 1. assign default user properties
          ICEProperties userProperties = (ICEProperties)subjectProperties.get("userProperties");
          // Profile PROPERTIES when present, otherwise a new empty set; either way partnerID and
          // customerID are written, so the ICESubject always receives user properties here.
          if(userProperties != null) 
          {
            userProperties.setValue("partnerID",partnerID);
            userProperties.setValue("customerID",userID);            
            
            iceSubject.setUserProperties(userProperties);
          }
          else
          {
            userProperties = new ICEProperties();
            userProperties.setValue("partnerID",partnerID);
            userProperties.setValue("customerID",userID);            

            iceSubject.setUserProperties(userProperties);
          }

          // 2. assign default user profiles

          String userProfiles = (String)subjectProperties.get("userProfilesLocation");
          // Each location is only set when the profile provided it; null means no HOME, an
          // unreadable profile or an absent tag, and the ICESubject keeps whatever value it had.
          if(userProfiles != null) 
          {
            iceSubject.setUserProfilesLocation(userProfiles);
          }

          // 2. assign default user style sheets

          String userStyleSheets = (String)subjectProperties.get("userStyleSheets");
          if(userStyleSheets != null) 
          {
            iceSubject.setUserStyleSheetsLocation(userStyleSheets);
          }

          // 3. assign default user scripts
          String userScripts = (String)subjectProperties.get("userScriptsLocation");
          if(userScripts != null)
          {
            iceSubject.setUserScriptsLocation(userScripts);
          }

          // 4. assign default user workroom
          String userWorkroom = (String)subjectProperties.get("userWorkroomLocation");
          if(userWorkroom != null)
          {
            iceSubject.setUserWorkroomLocation(userWorkroom);
          }

          // 5. assign default user modules
          String userModulesLocation = (String)subjectProperties.get("userModulesLocation");
          if(userModulesLocation != null)
          {
            iceSubject.setUserModulesLocation(userModulesLocation);
          }

          // 6. assign default user packages
          String userPackagesLocation = (String)subjectProperties.get("userPackagesLocation");
          if(userPackagesLocation != null)
          {
            iceSubject.setUserPackagesLocation(userPackagesLocation);
          }
          
          commitSucceeded = true;
          
          log.log(ICELog.DEBUG, this, "Phase 2 of authentication succeeded. Proceeding...");
          log.log(ICELog.NOTICE, this, "Authentication succeeded.");
          return true;
        }
    }

    // ---------------------------------------------------------------

    public boolean abort() throws LoginException 
    {
        // Returns false when this module's login failed, since there is nothing to undo; otherwise
        // logout() removes its principals and releases the session counted in login(), whether or
        // not this module's own commit ran.
        if (succeeded == false) 
        {
          log.log(ICELog.DEBUG, this, "Login failed. Aborting...");
          return false;
        } 
        else if (succeeded == true && commitSucceeded == false) 
        {
          log.log(ICELog.DEBUG, this, "Authentication failed. Aborting...");
          // login succeeded but overall authentication failed
          logout();
        } 
        else 
        {
          // overall authentication succeeded and commit succeeded, 
          // but someone else's commit failed
          log.log(ICELog.DEBUG, this, "Authentication succeeded, but someone else commit failed... Logout");
          logout();
        }

        return true;
    }

    // ---------------------------------------------------------------

    public boolean logout() throws LoginException 
    {
        // Releases the session counted by login(), never letting the count go below 0, and removes
        // the group and user principals; returns whether the user principal was present to remove.
        log.log(ICELog.DEBUG, this, "Log out.");
    
        succeeded = false;
        succeeded = commitSucceeded;
        this.userName = null;
        this.userPassword = null;
        
        if(userSessionsTable != null)
        {
          synchronized(userSessionsTable)
          {
            // Only users the table already knows are decremented, for example a count of 2 becomes
            // 1 while 0 stays 0.
            if(userSessionsTable.containsKey(userID))
            {
              int userSessions = ((Integer)userSessionsTable.get(userID)).intValue(); 
              if(userSessions > 0)
              {
                userSessions--;
                userSessionsTable.put(userID, new Integer(userSessions));
              }
              log.log(ICELog.DEBUG, this, "Current number of running sessions for user " + userID + ": " + userSessions);
            }
          }
        }
        
        if(this.groupPrincipal != null)
        {
          subject.getPrincipals().remove(this.groupPrincipal);
        }
        // The principal set returns false from remove when commit() never added this principal or
        // it was already removed.
        return subject.getPrincipals().remove(this.userPrincipal);
    }

    // ---------------------------------------------------------------
    
    private boolean checkPassword(String receivedPassword, String receivedPasswordEncryption, String readPassword, String readPassswordEncryption)
    {
      // Compares the submitted password with the stored one, hashing whichever side is plain text
      // with the other side's algorithm. If both are plain it compares them directly, and if only
      // the stored one is hashed it encodes the submission. If only the submission is hashed it
      // encodes the stored value, and if both are hashed it compares the strings unchanged. Any
      // exception, including an unknown algorithm, yields false rather than an error.
      try
      {
        if( receivedPasswordEncryption == null )
        {
          if( readPassswordEncryption == null )
          {
            return readPassword.equals(receivedPassword);
          }
          
          byte[]digest = ICEPasswordUtil.encode(receivedPassword, readPassswordEncryption, true);
          
          // The encoded bytes are read back as UTF-8 text before comparing, so the stored PWD
          // value must be in the same text form that ICEPasswordUtil.encode produces.
          if( readPassword.equals(new String(digest, "UTF8")) )
          {
            return true;
          }
          
          return false;
        }
        else
        {
          byte[] digest = readPassword.getBytes("UTF8");
          
          if(readPassswordEncryption == null)
          {
            digest = ICEPasswordUtil.encode(readPassword, receivedPasswordEncryption, true);
          }
          
          if( receivedPassword.equals(new String(digest, "UTF8")) )
          {
            return true;
          }
          
          return false;
        }
      }
      catch(NoSuchAlgorithmException nsae)
      {
        return false;
      }
      catch(UnsupportedEncodingException uee)
      {
        return false;
      }
      catch(Exception e)
      {
        return false;
      }
    }

    private static String searchNodeValue(Node whereNode, String nodeName)
    {
      return ICEXmlUtil.searchNodeValue(whereNode, nodeName);
    }
    
    /**
     * Returns the attribute of the named child found by ICEXmlUtil.searchNode, or null if that
     * node is missing or not an element, or the attribute is blank. DOM getAttribute gives an
     * empty string for an absent attribute, so absent and empty both mean plain text for
     * encryption.
     */
    private static String searchNodeAttribValue(Node whereNode, String nodeName, String attribute)
    {
      if(attribute == null) return null;
      
      Node node = ICEXmlUtil.searchNode(whereNode, nodeName);
      
      if( (node != null) && (node.getNodeType() == Node.ELEMENT_NODE) )
      {
        String value = ((Element)node).getAttribute(attribute);
        
        if( (value != null) && value.trim().equals("") )
        {
          value = null;
        }
        
        return value;
      }
      else
      {
        return null;
      }
    }
    
    /**
     * Reads userHome/profile.xml twice: through ICEConfiguration for the known entries, and as a
     * DOM for any other top-level elements, which become ICESubject local properties. A null home
     * does nothing and leaves maxSessionsPerUser and subjectProperties untouched. An IOException
     * is swallowed, so a missing profile still lets login continue, while any other error becomes
     * a LoginException.
     */
    private void loadUserProfile(String userHome) throws LoginException
    {
      if(userHome != null)
      {
        log.log(ICELog.DEBUG, this, "Loading user profile...");
        
        try
        {
          // File.separator joins the path, so HOME is treated as a file system directory, for
          // example /users/u1 gives /users/u1/profile.xml.
          String profileLocation = userHome + File.separator + "profile.xml";
          ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration();

          configuration.load(profileLocation);

          String userPropertiesString = configuration.getValue("PROPERTIES");
      
          if( userPropertiesString != null )
          {
            ICEProperties userProperties = new ICEProperties(userPropertiesString);
            subjectProperties.put("userProperties",userProperties);
            configuration.setProperties(userProperties);
          }

          // The ICESubject's limit is the default, and a numeric MAX_USER_CONCURRENT_SESSIONS
          // overrides it, so "3" allows three sessions. A non-numeric value like "x" keeps the
          // default, and 0 or less turns off the check in login().
          maxSessionsPerUser = iceSubject.getMaxUserSessions();
          
          String maxSessions = configuration.getValue("MAX_USER_CONCURRENT_SESSIONS");
          if(maxSessions != null)
          {
            try
            {
              maxSessionsPerUser = Integer.parseInt(maxSessions);
            }
            catch(NumberFormatException nfe)
            {
              maxSessionsPerUser = iceSubject.getMaxUserSessions();
            }
          }

          log.log(ICELog.DEBUG, this, "Maximum sessions for user " + userID + ": " + maxSessionsPerUser);
          
          subjectProperties.put("userProfilesLocation", configuration.getValue("PROFILES"));
          subjectProperties.put("userStyleSheets", configuration.getValue("STYLE_SHEETS"));
          subjectProperties.put("userScriptsLocation", configuration.getValue("SCRIPTS"));
          subjectProperties.put("userWorkroomLocation", configuration.getValue("WORKROOM"));
          subjectProperties.put("userModulesLocation", configuration.getValue("MODULES"));
          subjectProperties.put("userPackagesLocation", configuration.getValue("PACKAGES"));
          
          //extract other user profile properties
          Document doc = ICEXmlUtil.createXmlDocument(new File(profileLocation), false);
          
          //get the element
          Element rootElement = doc.getDocumentElement();
          NodeList propertiesNodeList = rootElement.getChildNodes();
          
          int childCount = propertiesNodeList.getLength();
          
          //default properties that exist in a user profile
          String[] defaultProfileTags = new String[]{"PROPERTIES", "PROFILES", "STYLE_SHEETS", 
                                                     "SCRIPTS", "WORKROOM", "MODULES", "PACKAGES", "MAX_USER_CONCURRENT_SESSIONS"};
          
          // Tags already handled through the configuration; only child elements outside this set
          // are copied to the ICESubject.
          Set profileTagNames = new HashSet();
          
          //adding default profile tag names to set
          for(int i=0; i< defaultProfileTags.length; i++)
          {
            profileTagNames.add(defaultProfileTags[i]);
          }
	  
          //setting other custom properties into ICESubject object
          for(int k=0; k<childCount; k++) 
          {
            Node  propertyNode  = propertiesNodeList.item(k);
            
            //if it is an element node, extract the name and set in 
            //ICESubject object the value
            if(propertyNode.getNodeType() == Node.ELEMENT_NODE)
            {
              String propertyName = propertyNode.getNodeName();
              
              //not a default profile property name set into the ICESubject
              if(!profileTagNames.contains(propertyName))
              {
                // Only the first child node's value is taken, so <COLOR>blue</COLOR> gives "blue".
                // An empty element gives the empty string, and one whose first child is itself an
                // element gives null.
                String propertyValue = (propertyNode.getFirstChild() != null) ? propertyNode.getFirstChild().getNodeValue() : "";
                iceSubject.setLocalProperty(propertyName, propertyValue);
              }
            }
          }
          
        }
        catch(IOException ioe)
        {
          //ignore this error
        }
        catch(Exception ex)
        {
          throw new LoginException(ICEResourceFactory.getMessage( resourceBundle, log, BundleConstants.ERROR_GENERAL, new String []{"Login", ex.getLocalizedMessage()} ));
        }
      }
    }  

    public static void main(String [] args)
    {
        
    }
}
