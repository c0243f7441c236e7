/*
 * Implements a JAAS login module that checks a user ID and password against USER_RECORD entries in
 * an XML passwords file, whose location comes from the "passwords" option. The host calls
 * initialize first, then login; login stores the matching record's data in fields. Then commit or
 * abort runs, and logout last. The succeeded and commitSucceeded flags carry the outcome from
 * login into commit and abort. The principals created in commit are kept in fields so that logout
 * can remove those same objects from the shared Subject.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICEGroupPrincipal;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Basic implementation for a JMX authentication and authorization.
 * Users are checked against the XML passwords file set by the "passwords" option.
 */
public class ICELoginModuleJMX implements LoginModule
{

/**
 * Path template under the profiles directory, with the ICE_HOME variable left unresolved.
 */
public static final String PASSWORDS = "${ICE_HOME}"+File.separator+"profiles"+File.separator+"passwords.xml";

/**
 * Raw value of the "passwords" option, which may hold variables; login resolves them and fails
 * when this is null.
 */
private String 		passwords		= null;

private String  	userID 			= null;
private String  	userPassword 	= null;
private String  	userName 		= null;
private String  	userHome 		= null;
private String  	userGroup 		= null;
/**
 * Digest algorithm the client password is taken to be encoded with; null means plain text.
 */
private String 		encryption		= null;
/**
 * Set to true when the record's EXPIRY date has passed, which makes login throw.
 */
private boolean		expired			= false;
private String		userExpiry		= null;

private Subject 		subject 		= null;
private CallbackHandler callbackHandler = null;
private Map 			sharedState 	= null;
private Map 			options 		= null;

/**
 * These two flags choose the branches in commit and abort, and logout clears both.
 */
private boolean 		succeeded 		= false;
private boolean 		commitSucceeded = false;

/**
 * Kept after commit so that logout removes exactly these instances from the Subject.
 */
private ICEUserPrincipal 	userPrincipal 	= null;
private ICEGroupPrincipal 	groupPrincipal 	= null;
/**
 * Both are fetched in login, so logging through log() does nothing in any call made before login.
 */
private ICELog 				log 			= null;
private ResourceBundle 		resourceBundle 	= null;



/**
 * Only stores the arguments and reads the "passwords" option, so options must not be null.
 */
public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
{
	this.subject = subject;
	this.callbackHandler = callbackHandler;
	this.sharedState = sharedState;
	this.options = options;

	passwords = (String)options.get("passwords");
}



/**
 * Reads the ID and password through the callbacks, then parses the passwords file and scans every
 * USER_RECORD. It verifies the password and expiry of each record whose ID matches, and returns
 * true only if a record matched and no check threw.
 */
public boolean login() throws LoginException
{
	Document 	xmlDocument=null;
	boolean 	userFound=false;

	resourceBundle = ICECore.getICEResourceBundle();
	log = ICECore.getLog();


	// Fails before any user data is requested, because every later step needs the handler.
	if (callbackHandler==null)
		throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] {"CallbackHandler"}));


	// The handler fills these in place, and they are read back by index, so the order must stay
	// name first, then password.
	final Callback[] callbacks = new Callback[2];
	callbacks[0] = new NameCallback("username");
	callbacks[1] = new PasswordCallback("pass",false);

	try{
		callbackHandler.handle(callbacks);
		userID = ((NameCallback)callbacks[0]).getName();
		userPassword = new String(((PasswordCallback)callbacks[1]).getPassword());
		// Cleared on each attempt so that a value from an earlier login cannot carry over.
		encryption = null;

		if (userPassword == null)
		{
			userPassword = new String(new char[] {});
		}


	} catch (IOException e)
	{
		log(ICELog.ERROR, e.toString());
		throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", e.getMessage()}));
	} catch (UnsupportedCallbackException e)
	{
		log(ICELog.ERROR, "Login failed: "+e.getCallback().toString()+" not available to garner authentication information from the user.");
		throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] {e.getCallback().toString()}));
	}


	if (userID==null)
	{
		log(ICELog.ERROR, "Login failed: User ID not present. Nothing to authenticate.");
		throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String[] {"User ID"}));
	}


	log(ICELog.NOTICE, "Authenticating JMX user: "+userID+"...");


	if (encryption != null)
	{
		log(ICELog.DEBUG, "Using encryption: "+encryption);

		try{
			MessageDigest.getInstance(encryption);	// test the digest algorithm
		}
		catch (NoSuchAlgorithmException ex)
		{
			log(ICELog.ERROR, "Login failed: Unsupported encryption algorithm: "+encryption);
			throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_ENCRYPTION, new String[] {encryption}));
		}
	}

	if( passwords == null  )
	{
		log(ICELog.ERROR, "Passwords file not set in jaas.config.");
		throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NO_PASWORDS_FILE, new String[] {}));
	}

	// Replaces variables such as ${ICE_HOME} before the path is turned into a File.
	String passwordsLocation = ICEConfiguration.resolveVariables(passwords);
	log(ICELog.DEBUG, "Password file location: "+passwordsLocation);

	//  get the configuration for security system...
	try{
		xmlDocument = ICEXmlUtil.createXmlDocument( new File(passwordsLocation), false );
	}catch(IOException e)
	{
		// if we can't find the configuration stop the search
		log(ICELog.ERROR, "Login failed: "+e.getMessage());
		throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login", e.getMessage()}));
	}catch(SAXException e)
	{
		// A SAXException that wraps another exception reports the inner message; otherwise the
		// parse error's own message is used.
		if(e.getException()!=null)
		{
			log(ICELog.ERROR, "Login failed: "+e.getException().getMessage() );
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login",e.getException().getLocalizedMessage()}));
		}
		else
		{
			// we have an error on XML parsing
			log(ICELog.ERROR, "Login failed: "+e.getMessage() );
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login",e.getLocalizedMessage()}));
		}
	}



	if ( xmlDocument.getDocumentElement() == null )
	{
		log(ICELog.ERROR, "Login failed: Error reading configuration files");
		throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG, new String[] {}));
	}

	// try to authentificate user..
	Node 		node=null;
	// Collects USER_RECORD elements at any depth under the root, in document order.
	NodeList 	nodelist = xmlDocument.getDocumentElement().getElementsByTagName("USER_RECORD");

	int numberOfUsers = 0;
  	String currentUserID = null;

	int length = nodelist.getLength();
	// The loop does not stop at the first match. If two records share the ID and only one accepts
	// the password, the other one throws. Every record with that ID must therefore pass, and the
	// group comes from the last of them.
	for(int k=0; k<length; k++)
	{
		node = nodelist.item(k);
		currentUserID = searchNodeValue(node,"ID");
		numberOfUsers++;

		try
		{
			if(currentUserID!=null && currentUserID.equals(userID) )
			{
				userFound=true;

				// Found user, try to authentificate him
				String currentUserPassword  = searchNodeValue(node,"PWD");
				String currentEncryption  = searchNodeAttribValue(node,"PWD","encryption");

				// Algorithms are compared only when both sides name one; a plain client password
				// may be checked against a stored encoded one.
				if( currentEncryption != null && 
					encryption != null )
				{
					if( currentEncryption.equals(encryption) == false )
					{
						throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_ALGORTIM, new String[] {}));
					}
				}

				// A record without a PWD value fails just like a wrong password.
				if (currentUserPassword==null || 
					checkPassword(userPassword,  /*from client*/
									encryption, /*from client*/
									currentUserPassword, /*from secured file*/
									currentEncryption/*from secured file*/ ) == false)
				{

					succeeded = false;
					throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[] {"Login"}));
				}


				//succeeded because is right
				userName  = searchNodeValue(node,"NAME");
				userGroup = searchNodeValue(node,"GROUP");
				userExpiry = searchNodeValue(node,"EXPIRY");

				if ((userExpiry != null) && (userExpiry.trim().length() != 0))
				{
					// Lenient parsing rolls values over, so month 13 is read as January of the
					// next year instead of throwing.
					DateFormat format = new SimpleDateFormat("MM/dd/yyyy");    			    
					format.setLenient(true);    			    

					try {
						Date expiryDate = format.parse(userExpiry);
						Date currentDate = new Date();

						// The parsed date is midnight at the start of the given day, so the expiry
						// day itself already counts as expired.
						if (currentDate.after(expiryDate))
						{
							expired = true;
						}
					} catch (ParseException ex)
					{
						// An EXPIRY value that cannot be parsed leaves the account usable.
						expired = false;				// invalid value -> assume not expired
					}
				}

				if (expired)
				{
					throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_SECURITY_EXPIRED, new String[] {}));
				}


				succeeded = true;
			}
		}
		catch (NullPointerException npe)
		{
			// Any null dereference while reading a matched record becomes a generic LoginException
			// that carries its message.
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL, new String[] {"Login",npe.getLocalizedMessage()}));
		}
	}

	// An unknown ID gets the same ERROR_LOGIN message as a wrong password.
	if (!userFound)
	{
		succeeded = false;
		throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[] {"Login"}));

	}

	return succeeded;
}



/**
 * Adds a user principal named after the login ID and a group principal for the record's GROUP to
 * the Subject. It returns false, changing nothing, when login did not succeed.
 */
public boolean commit() throws LoginException
{
	if (succeeded == false)
	{
		log(ICELog.DEBUG, "Authentication failed. Cannot proceed to phase 2");

		return false;
	}

	//add a Principal (authenticated identity) to the Subject
	userPrincipal = new ICEUserPrincipal();
	userPrincipal.setUserName(userID);

	// Skips adding when the Subject already holds an equal principal, so a repeated commit does
	// not add duplicates.
	if (subject.getPrincipals().contains(userPrincipal) == false)
	{
		subject.getPrincipals().add(userPrincipal);
	}


	groupPrincipal = new ICEGroupPrincipal();
	groupPrincipal.setUserGroup(userGroup);

	if (subject.getPrincipals().contains(groupPrincipal) == false)
	{
		subject.getPrincipals().add(groupPrincipal);
	}


	commitSucceeded = true;


	log(ICELog.DEBUG, "Phase 2 of authentication succeeded. Proceeding...");
	log(ICELog.NOTICE, "Authentication succeeded.");

	return true;
}


/**
 * Aborts the user login process. This method is called if the overall authentication failed
 * (i.e., some LoginModule in the Configuration returned true and other LoginModules returned false).
 */
public boolean abort() throws LoginException
{
	if (succeeded == false)
	{
		log(ICELog.DEBUG, "Login failed. Aborting...");
		return false;

	} else if (succeeded == true && commitSucceeded == false)
	{
		// Login passed but this module's commit did not complete, so logout removes anything
		// already added.
		log(ICELog.DEBUG, "Authentication failed. Aborting...");
		logout();

	} else
	{
		log(ICELog.DEBUG, "Authentication succeeded, but someone else commit failed... Logout");
		logout();
	}
	return true;
}


/**
 * Logs out and removes the authenticated user information after authentication and authorization.
 */
public boolean logout() throws LoginException
{
	log(ICELog.DEBUG, "Log out.");

	// Removes only the instances this module added, then drops the references so a second logout
	// removes nothing more.
	if (userPrincipal != null)
		subject.getPrincipals().remove(userPrincipal);
	if (groupPrincipal != null)
		subject.getPrincipals().remove(groupPrincipal);
	userPrincipal = null;
	groupPrincipal = null;

	succeeded = false;
	commitSucceeded = false;
	// userID and userGroup are not cleared here; login overwrites them on the next attempt.
	userName = null;
	userPassword = null;

	return true;
}


/**
 * Handles four cases. If both sides are plain, the strings are compared directly. If only the file
 * is encoded, the client password is encoded with the file's algorithm and compared. If only the
 * client is encoded, the file password is encoded with the client's algorithm. If both are
 * encoded, the stored value is compared as is, since login has already required the same
 * algorithm.
 */
private boolean checkPassword (String userReadedPassword, String userReadedEncryption, String userPasswordFromFile, String userEncryptionFromFile)
{
	try{
		if (userReadedEncryption==null)
		{
			if (userEncryptionFromFile==null)
			{
				return passwordsMatch(userPasswordFromFile, userReadedPassword);			// plain/plain check
			}

			byte[] encoded = ICEPasswordUtil.encode(userReadedPassword,  /*from client*/
																userEncryptionFromFile, /*from secured file*/
																true );

			// The encoded bytes are decoded as UTF-8, so they match only if the file stores the
			// same encoded text form.
			if (passwordsMatch(userPasswordFromFile, new String(encoded, "UTF8")))		// plain/encoded check
			{
				return true;
			}
			return false;
		}

		// can t decrypt password from file, so the password from file
		// is encoded and compared to the password received from the client
		byte[] passwordFromFile = userPasswordFromFile.getBytes("UTF8");

		if (userEncryptionFromFile == null) //from secured file
		{
			passwordFromFile = ICEPasswordUtil.encode(userPasswordFromFile,  /*from secured file*/
												userReadedEncryption, /*from client*/
												true );
		}

		if (passwordsMatch(userReadedPassword, new String(passwordFromFile, "UTF8")) == false)
		{
			return false;
		}
		return true;
	}catch(NoSuchAlgorithmException e)
	{
		// unsuported algoritm for crypting password
		return false;
	}catch(UnsupportedEncodingException e)
	{
		return false;
	}catch( Exception e)
	{
		// Any failure, including an unknown algorithm, yields false, so callers see it as a wrong
		// password.
		return false;
	}

}



/**
 * Returns false if either value is null; otherwise it compares the UTF-8 bytes with
 * MessageDigest.isEqual.
 */
private static boolean passwordsMatch(String first, String second) throws UnsupportedEncodingException
{
	if (first == null || second == null)
	{
		return false;
	}
	return MessageDigest.isEqual(first.getBytes("UTF8"), second.getBytes("UTF8"));
}


private static String searchNodeValue(Node whereNode, String nodeName) 
{
	return ICEXmlUtil.searchNodeValue(whereNode, nodeName);
}


/**
 * Reads an attribute from the node that ICEXmlUtil.searchNode finds. DOM getAttribute returns an
 * empty string for a missing attribute, so a missing attribute and a blank one both come back as
 * null.
 */
private static String searchNodeAttribValue(Node whereNode, String nodeName, String attribute)
{
	if (attribute == null)
	{
		return null;
	}

	Node    node=null;
	String value = null;

	node  = ICEXmlUtil.searchNode( whereNode, nodeName );

	if( node!=null && node.getNodeType()==Node.ELEMENT_NODE )
	{
		value = ((Element)node).getAttribute(attribute);
	}
	else
	{
		return null;
	}
	if( value!=null && value.trim().equals("")==true )
	{
		value=null;
	}
	return value;
}


/**
 * Skips logging while no log is set, for example when abort or logout runs before login.
 */
private void log(int type, String message)
{
	if (log != null)
	{
		log.log(type, this, message);
	}
}


}
