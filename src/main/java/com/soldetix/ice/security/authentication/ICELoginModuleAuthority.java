/*
 * Authenticates a user against an XML passwords file as a JAAS LoginModule and hands the matched
 * record's application credentials on to later modules. login obtains the subject, log and request
 * parameters through one ICECallback, decrypts hex passwords for DES or DESede, scans USER_RECORD
 * elements for a matching ID and application, checks password and expiry, and writes results into
 * sharedState through saveData. commit then adds user and group principals to the Subject and
 * copies profile data into the ICESubject; abort and logout undo that. Fields set by login are
 * read by commit, so initialize, login and commit must run in that order.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICEGroupPrincipal;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.html.URLEncoderUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ICELoginModuleAuthority implements LoginModule {

	//
	// Initial state used for set mechanism and parameters
	//
	private String passwords=null;

	private String userID=null;
	private String userPassword=null;

	private String encryption=null;

	// This variable is set during login and used in commit
	private String userName=null;

	// This variable is set during login and used in commit
	private String userHome=null;

	// This variable is set during login and used in commit
	private String userGroup=null;

	//just save expiry date as string, without format
	private String userExpiry=null;
	/**
	 * Expiry in epoch milliseconds; stays 0 when the record has no EXPIRY or it fails to parse,
	 * and commit passes it to the ICESubject as it is.
	 */
	private long userExpiryLong = 0;

	private String applicationID=null;

	private String applicationPassword=null;
	private String applicationPasswordEncryption=null;
	/**
	 * True only when the application password was taken from the file and carried an encryption
	 * attribute; shared as the text "true" or "false".
	 */
	private boolean isEncrypted=false;

	private ICESubject iceSubject;

	//
	// Authentication status
	//
	private Subject subject=null;

	private CallbackHandler callbackHandler=null;

	private Map sharedState=null;
	private Map options=null;

	//
	// Status
	//
	private boolean succeeded=false;
	/**
	 * Read by abort to tell whether commit completed, and copied into succeeded by logout.
	 */
	private boolean commitSucceeded=false;

	//
	// User identity
	//
	private ICEUserPrincipal userPrincipal=null;
	private ICEGroupPrincipal groupPrincipal=null;

	// instance of ICELog class
	private ICELog log=null;

	// bundle used for error/print messages
	private ResourceBundle resourceBundle=null;

	public void initialize(Subject subject,CallbackHandler callbackHandler,Map sharedState,Map options){
		this.subject=subject;
	    this.callbackHandler=callbackHandler;
	    this.sharedState=sharedState;
	    this.options=options;

	    // The passwords option names the XML file and may contain variables resolved later; a
	    // missing option is only reported by login, after the callback round trip.
	    passwords=(String)options.get("passwords");
	}

	public boolean login() throws LoginException {
		// Fetched on each login so messages raised before the callback runs use the core bundle;
		// the callback may replace it below.
		resourceBundle=ICECore.getICEResourceBundle();
		//
		//  Here we perform the actual user login.
		//  This consists of getting the user's name and password.
		//  We retrieve those items by asking an array of Callbacks.
		//

	    if(callbackHandler==null){
	    	throw new LoginException(ICEResourceFactory.getMessage(resourceBundle,null,BundleConstants.ERROR_LOGIN_NOCALLBACK,new String[]{"CallbackHandler"}));
	    }

		// Only one callback is requested; a handler that rejects it makes login fail with
		// LoginException.
		Callback[] callbacks=new Callback[1];
		callbacks[0]=new ICECallback();
		ICECallback iceCallback=null;

		try {
			callbackHandler.handle(callbacks);

			//from callback
			iceCallback=(ICECallback)callbacks[0];

			this.iceSubject=((ICECallback)callbacks[0]).getSubject();
			this.log=((ICECallback)callbacks[0]).getLog();

			userID=((ICECallback)callbacks[0]).getParameter("userID");
			userPassword=((ICECallback)callbacks[0]).getParameter("userPwd");
			encryption=((ICECallback)callbacks[0]).getParameter("encryption");
			applicationID=((ICECallback)callbacks[0]).getParameter("applicationID");
			applicationPassword=((ICECallback)callbacks[0]).getParameter("applicationPwd");

			// reset changed resource bundle
			if(iceCallback.getResourceBundle()!=null) resourceBundle=iceCallback.getResourceBundle();

		    // Check Password
		    if (userPassword==null) userPassword=new String(new char[0]);

		    // Blank encryption counts as none, so the password is then used exactly as received.
		    if (encryption!=null && encryption.trim().equals("")) encryption=null;

		    // Only DES or DESede, in any case, trigger decryption; any other name leaves both
		    // passwords untouched here.
		    if (encryption!=null && ("DES".equalsIgnoreCase(encryption) || "DESede".equalsIgnoreCase(encryption))){
				try{
					//8 bytes key - DES, 24 bytes key - DESede
					String key="DES_KEY_";
					if("DESede".equalsIgnoreCase(encryption)){
						key="DESEDE_KEY_PLACEHOLDER__";
					}

					// Both passwords arrive as hex text, are turned into bytes and decrypted with
					// the same key into UTF-16BE text.
					byte[] tmpValue=ICEPasswordUtil.hexToString(userPassword);
					userPassword=ICEPasswordUtil.decrypt(encryption,key,tmpValue,"UTF-16BE");

					if(applicationPassword!=null){
						tmpValue=ICEPasswordUtil.hexToString(applicationPassword);
						applicationPassword=ICEPasswordUtil.decrypt(encryption,key,tmpValue,"UTF-16BE");
					}

				}catch(Exception exc){
					String msg="Cannot handle parameter userPwd and encryption";
					if (exc.getMessage()!=null) msg+="["+exc.getMessage()+"].";
					log( ICELog.ERROR , msg+"encryption="+encryption);
					// Any decryption failure becomes FailedLoginException carrying the cause
					// message.
					throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle,log,BundleConstants.ERROR_GENERAL,new String[]{"Login",msg}));
				}
		    }

		    // A Subject already held by the ICESubject takes precedence over the one from
		    // initialize, so commit and logout change that Subject; otherwise the ICESubject
		    // adopts this one.
		    if(iceSubject.getSubject()!=null){
		    	this.subject=iceSubject.getSubject();
		    }
		    else{
		    	iceSubject.setSubject(this.subject);
		    }

		    // Checked inside the try, so a missing user ID fails with LoginException before the
		    // passwords file is read.
		    if(userID==null){
				throw new LoginException(ICEResourceFactory.getMessage(resourceBundle,log,BundleConstants.ERROR_LOGIN_PARAM_EMPTY,new String[]{"User ID"}));
		    }

		} catch (IOException ioe) {
		    log( ICELog.ERROR , ioe.toString());
		    throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle,log,BundleConstants.ERROR_GENERAL,new String[]{"Login",ioe.getMessage()}));
		} catch (UnsupportedCallbackException uce) {
			log(ICELog.ERROR, "Login failed: " + uce.getCallback().toString()
					+" not available to garner authentication information"
					+" from the user.");
			throw new LoginException(ICEResourceFactory.getMessage(resourceBundle,log,BundleConstants.ERROR_LOGIN_NOCALLBACK,new String[]{uce.getCallback().toString()}));
		}

	    // verify the passwords
	    // getting the data from the external file.
	    if(passwords==null){
			log(ICELog.ERROR, "Passwords file not set in jaas.config." );
			throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle,log,BundleConstants.ERROR_LOGIN_NO_PASWORDS_FILE,new String[]{}));
	    }
		String passwordsLocation=ICEConfiguration.resolveVariables(passwords);
		log( ICELog.DEBUG , "Password file location: "+passwordsLocation);

		try{
			log( ICELog.NOTICE , "Trying to authenticate user: " +  userID );

			File passwordsFile=new File(passwordsLocation);

			Document inputXmlDocument=ICEXmlUtil.createXmlDocument( passwordsFile , /*non validating*/ false );

			log( ICELog.DEBUG , "Successfully parsed passwords file");

			String currentUserId=null;
			String currentUserPassword=null;
			String currentEncryption=null;

			NodeList userRecordList=inputXmlDocument.getElementsByTagName("USER_RECORD");

			// With no USER_RECORD elements the method falls through and returns false.
			if((userRecordList!=null) && (userRecordList.getLength()>0)){
				Element current=null;
				log( ICELog.DEBUG , "Searching for user: " + userID );

				int length=userRecordList.getLength();
				for(int i=0;i<length;i++){
					if (userRecordList.item(i).getNodeType()==Node.ELEMENT_NODE){
						current=(Element)userRecordList.item(i);

						// The ID match is exact and case-sensitive; a record without ID yields
						// null and never matches.
						currentUserId=getElementValue(current,"ID");

						if(userID.equals(currentUserId)){

							log( ICELog.DEBUG , "User found");

							currentUserPassword=getElementValue(current,"PWD");

							// A missing PWD is compared as empty, so together with the empty
							// default for userPassword an empty received password matches it.
							if(currentUserPassword==null) currentUserPassword="";

							currentEncryption=getAttributeValue(current,"PWD","encryption");
							if(currentEncryption==null) currentEncryption="";

							String userApplication=getElementValue(current,"APP_ID");
							// With a caller-supplied applicationID, records for other applications
							// are skipped and the scan goes on, so one ID may appear once per
							// application; without one, the first record with the ID is used and
							// its APP_ID, possibly null, becomes applicationID.
							if (applicationID != null && !applicationID.equals(userApplication)) continue;//this is not the correct user
							applicationID = userApplication;
							log( ICELog.DEBUG , "Checking passwords");

							// The received password is passed with null encryption, so
							// checkPassword either compares plainly or encodes it with the
							// record's encryption attribute.
							if(currentUserPassword!=null && (checkPassword(userPassword,null,currentUserPassword,currentEncryption))) {
								log( ICELog.DEBUG , "Passwords match");

								userName=getElementValue(current,"NAME");
								userHome=getElementValue(current,"HOME");
								userGroup=getElementValue(current,"GROUP");
								userExpiry=getElementValue(current,"EXPIRY");
								if (userExpiry!=null && userExpiry.trim().length()!=0){
									//there is a value
									DateFormat format= new SimpleDateFormat("MM/dd/yyyy");
									format.setLenient(true);
									Date expiryDate;
									try{
										expiryDate=format.parse(userExpiry);
										userExpiryLong = expiryDate.getTime();
										Date currentDate=new Date();
										if (currentDate.after(expiryDate)){
											log( ICELog.NOTICE , "Account for " + userID + " has expired:");
											throw new AccountExpiredException(ICEResourceFactory.getMessage(resourceBundle,log,BundleConstants.ERROR_SECURITY_EXPIRED,new String[]{}));
										}
									}
									catch(ParseException ee){
										// An unparseable expiry is only logged; login goes on with
										// userExpiryLong left at 0.
										log( ICELog.ERROR , ee.getMessage());
									}
								}
								// Without a caller-supplied application password, the record's
								// APP_PWD and its encryption attribute are used, and encryption is
								// overwritten with that attribute, possibly to null.
								if(applicationPassword==null){
									applicationPassword=getElementValue(current,"APP_PWD");
									applicationPasswordEncryption=getAttributeValue(current,"APP_PWD","encryption");
									encryption=applicationPasswordEncryption;
									if(encryption!=null) isEncrypted=true;
								}else //resetting isEncrypted in order to use application parameters...
									isEncrypted=false;
								succeeded=true;

								// Shared state is written during login, before commit, so other
								// modules see these values even if commit later fails.
								saveData();
								return true;
							}
							else{
								// A wrong password ends the search at the first qualifying record;
								// later records with the same ID are not tried.
								throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle,log,BundleConstants.ERROR_LOGIN,new String[]{""}));
							}
						}
					}
				}

				log( ICELog.DEBUG , "User " + userID + " not found in password file");
			}

			//user or password not found in xml file
		    return false;
		}catch(Exception ex){
	    	// Every exception from the file search, including the AccountExpiredException and
	    	// FailedLoginException thrown above, is rewrapped here, so callers only ever see
	    	// FailedLoginException with the unable-to-login message.
	    	throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle,log,BundleConstants.ERROR_LOGIN_UNABLE,new String[]{ex.getMessage()}));
		}
	}

	public boolean commit() throws LoginException {
	    if (succeeded==false) {
	    	log( ICELog.NOTICE , "Authentication failed. Cannot proceed to phase 2");
	    	// Throws instead of returning false when login did not succeed.
	    	throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle,log,BundleConstants.ERROR_LOGIN_UNABLE,new String[]{userID}));
	    } else {
			log( ICELog.DEBUG ,"Phase 1 of authentication succeeded. Proceeding to phase 2." );

			// add a Principal (authenticated identity) to the Subject
			userPrincipal=new ICEUserPrincipal();
			userPrincipal.setUserName(userID);

			// Adding only when absent relies on the principal classes' equals to detect an
			// existing entry.
			if(subject.getPrincipals().contains(userPrincipal)==false){
				subject.getPrincipals().add(userPrincipal);
			}

			groupPrincipal=new ICEGroupPrincipal();
			groupPrincipal.setUserGroup(userGroup);
			if (subject.getPrincipals().contains(groupPrincipal)==false){
			    subject.getPrincipals().add(groupPrincipal);
			}

			// The ICESubject user name becomes the application ID, not the login ID; the login ID
			// stays in the user principal and in customParameter.
			if(applicationID!=null) iceSubject.setUserName(applicationID);

			if(userName!=null) iceSubject.setUserFullName(userName);
			if(userHome!=null) iceSubject.setUserHome(userHome);
			if(userGroup!=null) iceSubject.setUserGroup(userGroup);
			iceSubject.setUserExpiry(userExpiryLong);

			if(applicationID!=null) iceSubject.setLocalProperty("applicationId", applicationID);
			if(applicationPassword!=null) iceSubject.setLocalProperty("applicationPassword", applicationPassword);
			if(applicationPasswordEncryption!=null) iceSubject.setLocalProperty("applicationPasswordEncryption", applicationPasswordEncryption);

			commitSucceeded=true;
			log( ICELog.DEBUG , "Phase 2 of authentication succeeded. Proceeding..." );
			log( ICELog.NOTICE , "Authenticated user:"+userID);
			return true;
	    }
	}

	public boolean abort() throws LoginException {
		// The authentication process failed in the login() method
		if (succeeded==false){
			log( ICELog.DEBUG , "Login failed. Aborting..." );
		    return false;
		} else if(succeeded==true && commitSucceeded==false){
		      	// login succeeded but overall authentication failed
		      	// so clean out state
			log( ICELog.DEBUG , "Authentication failed. Aborting...");
		      	succeeded=false;
		      	userName=null;
		      	userPrincipal=null;
		      	userPassword=null;
	    } else{
	    	//authentication succeeded, but someone else's commit failed
	    	//so logout:
	    	log( ICELog.DEBUG , "Authentication succeeded, but someone else commit failed... Logout");
	    	// Delegates to logout so the principals added by commit are removed from the Subject.
	    	logout();
	    }

		return true;
	}

	public boolean logout() throws LoginException {
		log( ICELog.DEBUG , "Log out." );
		succeeded=false;
		succeeded=commitSucceeded;

		userName=null;
		userPassword=null;

		// remove the principals the login module added
		if(groupPrincipal!=null) subject.getPrincipals().remove(groupPrincipal);
		// Returns whether the user principal was actually present in the Subject.
		return subject.getPrincipals().remove(userPrincipal);
	}

	// INTERNAL METHODS
	private String getElementValue(Element root,String childName){
		// getElementsByTagName searches all descendants, and only the first match is read; null
		// when it has no child nodes.
		NodeList childList=root.getElementsByTagName(childName);

		if((childList!=null) && (childList.getLength()>0)){
			Element current=null;
            if (childList.item(0).getNodeType()==Node.ELEMENT_NODE) {
				current=(Element)childList.item(0);
                          	if(current.hasChildNodes()){
					// Only the first child node is read, so text split by a comment or CDATA
					// section returns just its first piece.
					return current.getFirstChild().getNodeValue();
				}
			}
		}
	    return null;
	}

	private String getAttributeValue(Element root,String childName,String attributeName){
		NodeList childList=root.getElementsByTagName(childName);

		if((childList!=null) && (childList.getLength()>0)){
			Element current=null;
            if (childList.item(0).getNodeType()==Node.ELEMENT_NODE) {
				current=(Element)childList.item(0);
	      	  	// Returns null rather than an empty string when the attribute is absent, so
	      	  	// callers can tell missing from blank.
	      	  	if(current.hasAttribute(attributeName))	{
					return current.getAttribute(attributeName);
				}
			}
		}
	    return null;
	}

	/**
	 * With no received encryption, a blank stored encryption means plain equality, otherwise the
	 * received password is encoded with the stored algorithm and compared as UTF-8 text; with a
	 * received encryption, the stored password is encoded with it only when no stored encryption
	 * is given.
	 */
	private boolean checkPassword(String receivedPassword,String receivedPasswordEncryption,String readPassword,String readPassswordEncryption){
		try{
			if(receivedPasswordEncryption==null){
				if(readPassswordEncryption==null || readPassswordEncryption.trim().length()==0){
					return readPassword.equals(receivedPassword);
				}
				byte[] receivedHashedPassword=ICEPasswordUtil.encode(receivedPassword,readPassswordEncryption,true);

				if(readPassword.equals(new String(receivedHashedPassword,"UTF8"))){
					return true;
				}
				else return false;
			}
			byte[] myHashedPassword=readPassword.getBytes("UTF8");

			if(readPassswordEncryption==null){
				myHashedPassword=ICEPasswordUtil.encode(readPassword,receivedPasswordEncryption,true);
			}

			if(receivedPassword.equals(new String(myHashedPassword,"UTF8"))){
				return true;
			}
			else return false;
		}
		catch(NoSuchAlgorithmException nae){
			return false;
		}
		catch(UnsupportedEncodingException unsue){
			return false;
		}
		catch(Exception e){
			// Any failure, including an unknown algorithm, counts as a mismatch rather than an
			// error.
			return false;
		}
	}

	/**
	* Shares the login data with other modules.
	*/
	public void saveData(){
		log( ICELog.DEBUG , "Share data with other modules." );

		//the user password is not shared

		if(applicationID!=null) sharedState.put("userID",applicationID);
		if(applicationPassword!=null) sharedState.put("userPwd",applicationPassword);
		sharedState.put("isEncrypted",""+isEncrypted);
		if(encryption!=null) sharedState.put("encryption",encryption);

		sharedState.put("userFullName",userName);
		sharedState.put("userGroup",userGroup);
		sharedState.put("userHome",userHome);

		// The login ID is URL-encoded before being placed in the key=value text, which ends with a
		// comma.
		String customParameterString="authorityUserID="+URLEncoderUtil.encode(userID)+",";

		sharedState.put("customParameter",customParameterString);
		return;
	}

	private void log(int level,String message){
		log.log(level,this,message);
	}

	public String toString(){
		return("["+getClass().getName()+"]");
    }

}
