package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Map;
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

/**
 * The HTTP authentication module. <BR>
 * Parameters used by the callbackhandler: <BR>
 * wwwAuthID -- the user name <BR>
 * wwwAuthPwd -- the password <BR>
 * There are also recognized the following options and callback parameters:
 * url -- the location to test
 * proxyHost --  the proxy host
 * proxyPort --  the proxy port
 * 
 * Limitations:<br>
 * The authentication for proxy-authentication is not implemented.
 * 
 *
 */
public class ICELoginModuleHTTPAuthentication implements LoginModule {
    
    /** The subject */
    private Subject subject = null;

    /** The callback handler */
    private CallbackHandler callbackHandler = null;

    /** The shared state */
    private Map sharedState = null;

    /** The options info */
    private Map options = null;
    
    /** The ICE subject */
    private ICESubject iceSubject = null;

    /** The principal */
    private ICEUserPrincipal userPrincipal = null;

    /** The user name */
    private String user = null;

    /** The password */
    private String password = null;

    /** The url to be tested */
    private String url = null;

    /** The proxy host */
    private String proxyHost = null;
    
    /** the proxy port */
    private int proxyPort = -1;

    /** The Log */
    private ICELog log = null;

    /** The user&apos;s authentication status at phase 1 */
    private boolean loggedOn = false;

    /** The user&apos;s authentication status at phase 2*/
    private boolean commitSucceeded = false;
    
    /** The authentication string */
    private String httpAuthenticationString = null;
    
    /** The resource bundle */
    private ResourceBundle ib = null;

    /**
     * This method is called by the login context immediately after instantiation. The user settings, if any, create the module with
     * the following parameters<br>
     * url -- the url to be tested
     * proxyHost --  the proxy host
     * proxyPort --  the proxy port
     * 
     * @param subject the Subject every module helps to build <br>
     * @param callbackHandler the handler that helps get the data from user<br>
     * @param sharedState the shared state with other modules<br>
     * @param options the options passed to the module from the configuration file<br>
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
	if(options.get("url") != null) url = (String) options.get("url");
	if(options.get("proxyHost") != null) proxyHost = (String) options.get("proxyHost");
	if(options.get("proxyPort") != null) {
	    String proxyPortStr = (String) options.get("proxyPort");
	    try {
		proxyPort = Integer.parseInt(proxyPortStr);
	    } catch (NumberFormatException ex) {
		proxyPort = -1;
	    } catch (NullPointerException npex) {
		proxyPort = -1;
	    }
        }
    }

    /**
     * The login method. When the application requires authentication for this module using HTTP, this method is called to build
     * the authentication information and test this authentication with the URL given as parameter.
     * 
     * @return true if the test of authentication was successful; otherwise a LoginException is thrown<br>
     */
    public boolean login() throws LoginException {
        ib = ICECore.getICEResourceBundle();

        if (this.callbackHandler == null && this.user == null)
            throw new LoginException(ICEResourceFactory.getMessage(ib, null, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] { "CallbackHandler" }));
        
        if(url == null) {
	    this.loggedOn = false;
            throw new LoginException(ICEResourceFactory.getMessage(ib, null, BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String[] { "url" }));
        }
        
        Callback[] callbacks = new Callback[1];
        callbacks[0] = new ICECallback();

	ICECallback iceCallback = null;
	String message = null;

        try {
            this.callbackHandler.handle(callbacks);
	    iceCallback = ((ICECallback)callbacks[0]);
            this.iceSubject = ((ICECallback) callbacks[0]).getSubject();
            this.log = ((ICECallback) callbacks[0]).getLog();
            this.user = ((ICECallback) callbacks[0]).getParameter("wwwAuthID");
            this.password = ((ICECallback) callbacks[0]).getParameter("wwwAuthPwd");
            if(iceCallback.getResourceBundle() != null) ib = iceCallback.getResourceBundle();
            if(((ICECallback) callbacks[0]).getParameter("url") != null) url = ((ICECallback) callbacks[0]).getParameter("url");
	    if(((ICECallback) callbacks[0]).getParameter("proxyHost") != null) proxyHost = ((ICECallback) callbacks[0]).getParameter("proxyHost");
	    if(((ICECallback) callbacks[0]).getParameter("proxyPort") != null) {
		String proxyPortStr = ((ICECallback) callbacks[0]).getParameter("proxyPort");
		try {
		    proxyPort = Integer.parseInt(proxyPortStr);
		} catch (NumberFormatException ex) {
		    proxyPort = -1;
		} catch (NullPointerException npex) {
		    proxyPort = -1;
		}
	    }

	    retrieveData();
            
            if (this.password == null)
                this.password = new String(new char[0]);
                
            if (iceSubject.getSubject() != null)
                this.subject = iceSubject.getSubject();
            else
                iceSubject.setSubject(this.subject);
		
        } catch (java.io.IOException ioe) {
	    log(ICELog.ERROR, ioe.toString());
            throw new LoginException(ICEResourceFactory.getMessage(ib, log, BundleConstants.ERROR_GENERAL, new String[] { "Login", ioe.getMessage() }));
        } catch (UnsupportedCallbackException ce) {
	    log(ICELog.ERROR, "Login failed: " + ce.getCallback().toString() + " not available to garner authentication information from the user.");
            throw new LoginException(ICEResourceFactory.getMessage(ib, log, BundleConstants.ERROR_LOGIN_NOCALLBACK, new String[] { ce.getCallback().toString() }));
        }
	
	if (user == null) {
	    log.log(ICELog.ERROR, this, "Login failed: User ID not present. Nothing to authenticate.");
	    throw new LoginException(ICEResourceFactory.getMessage(ib, log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String[] { "User ID" }));
        } 
	if (url == null) {
	    log.log(ICELog.ERROR, this, "Login failed: URL not present. No authentication server.");
	    throw new LoginException(ICEResourceFactory.getMessage(ib, log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String[] { "URL" }));
	} 
	
	message = "";
	
	if (proxyHost != null) {
	    int proxyPortLocal = proxyPort == -1 ? 8080 : proxyPort;
	    message += " via the proxy " + proxyHost + ":" + proxyPortLocal;
	}
	
	log.log(ICELog.NOTICE, this, "Authenticating user " + user + " against URL " + url + message);
	
	if("anonymous".equals(user)) {
	    //If we have anonymous user we do not authenticate him
	    this.loggedOn = true;
	    return true;
	}
	
	// Open a URLConnection for reading
	try {
	    HttpURLConnection urlConnection = (HttpURLConnection) proxyURLConnection(proxyHost, proxyPort, url);
	    int responseCode = urlConnection.getResponseCode();
	    if (responseCode == 401) {
		log(ICELog.DEBUG, "Authorization required. Response code: " + responseCode);
		String auth = urlConnection.getHeaderField("WWW-Authenticate");
		int first = auth.indexOf(" ");
		String authType = auth.substring(0, first);
		auth = auth.substring(first);
		Hashtable authKeys = new Hashtable();
		boolean inQuotes = false;
		int start = 0;
		for (int i = 0; i <= auth.length(); i++) {
		    if (i < auth.length() && auth.charAt(i) == '"') inQuotes = !inQuotes;
		    if (i == auth.length() || (!inQuotes && auth.charAt(i) == ',')) {
		        String current = auth.substring(start, i);
		        start = i + 1;
		        int eq = current.indexOf('=');
		        if (eq > 0) {
		            String key = current.substring(0, eq).trim();
		            String value = current.substring(eq + 1).trim();
		            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
		            authKeys.put(key, value);
		        }
		    }
		}
		StringBuffer responseStringBuffer = new StringBuffer();
		responseStringBuffer.append(authType).append(" ");
		log(ICELog.DEBUG, "Authentication type: " + authType);
		if("Basic".equals(authType)) {
		    String userPass = user + ":" + password;
		    userPass = ICEBase64.encode(userPass.getBytes());
		    responseStringBuffer.append(" ").append(userPass);
		} else if("Digest".equals(authType)) {
		    responseStringBuffer.append("username=\"").append(user).append("\", ");
		        String realm = (String) authKeys.get("realm");
		        if(realm != null) responseStringBuffer.append("realm=\"").append(realm).append("\", ");     
	                String nonce = (String)authKeys.get("nonce");
	                responseStringBuffer.append("nonce=\"").append(nonce).append("\", ");
	                String algorithm = (String)authKeys.get("algorithm");
	                if(algorithm != null) responseStringBuffer.append("algorithm=\"").append(algorithm).append("\", ");
	                String digestUri = urlConnection.getURL().getPath();
	                responseStringBuffer.append("uri=\"").append(digestUri).append("\", ");
	                String a1 = MD5Encode(user + ":" + realm + ":" + password, algorithm);
	                String a2 = MD5Encode(urlConnection.getRequestMethod() + ":" + digestUri, algorithm);
	                if(a1 == null || a2 == null) {
	                    algorithm = "MD5";
	                    a1 = MD5Encode(user + ":" + realm + ":" + password, algorithm);
	                    a2 = MD5Encode(urlConnection.getRequestMethod() + ":" + digestUri, algorithm);
	                }         
	                String qop = (String)authKeys.get("qop");
	                String cnonce = null;
	                String nc = null;
	                if(qop != null) {
	                    qop = "auth";
	                    responseStringBuffer.append("qop=").append(qop).append(", ");
	                    cnonce = ICEBase64.encode("Sampleco".getBytes());
	                    responseStringBuffer.append("cnonce=\"").append(cnonce).append("\", ");
	                    String nonceCount = (String)authKeys.get("nc");
	                    if(nonceCount != null) {
	                        int nonceCountInt = 0;
			        nonceCountInt = Integer.parseInt(nonceCount);
	                        nonceCountInt++;
	                        nc = Integer.toString(nonceCountInt);
	                        responseStringBuffer.append("nc=\"").append(nc).append("\", ");
	                    } else {
	                        nc = pad(1);
	                        responseStringBuffer.append("nc=\"").append(nc).append("\", ");
	                    }
	                }
	                StringBuffer requestDigest = new StringBuffer();
	                requestDigest.append(a1);
	                requestDigest.append(":").append(nonce).append(":");
	                if(qop != null) requestDigest.append(nc).append(":").append(cnonce).append(":").append(qop).append(":");
	                requestDigest.append(a2);
	                responseStringBuffer.append("response=\"").append(MD5Encode(requestDigest.toString(), algorithm)).append("\"");
		  }
	          String responseString = responseStringBuffer.toString();
	          urlConnection.disconnect();
	          log(ICELog.DEBUG,"Sending response ...");
		  urlConnection = (HttpURLConnection) proxyURLConnection(proxyHost, proxyPort, url);
		  urlConnection.setRequestProperty("Authorization", responseString);
		  responseCode = urlConnection.getResponseCode();
		  if (responseCode >= 200 && responseCode < 300) {
	              loggedOn = true;
	              this.httpAuthenticationString = responseString;
	              return true;
	          }
	          else {
		      throw new FailedLoginException(ICEResourceFactory.getMessage(ib, log, BundleConstants.ERROR_LOGIN_FAILED_PHASE, new String[] {}));
	          }
	     } else if (responseCode >= 200 && responseCode < 300) {
	         loggedOn = true;
	         return true;
	     } else {
	         throw new FailedLoginException(ICEResourceFactory.getMessage(ib, log, BundleConstants.ERROR_LOGIN_FAILED_PHASE, new String[] {}));
	     }
	} catch (Exception ex) {
	    loggedOn = false;
	    throw new FailedLoginException(ICEResourceFactory.getMessage(ib, log, BundleConstants.ERROR_GENERAL, new String[] { "Login", ex.getMessage() }));
	}
    }

    /**
     * The commit method is called after the all the modules connected to the Login Context came to the end. If the login
     * phase succeeded, it adds the user principal to the subject.
     * 
     * @return true if the authentication succeeded<br>
     */
    public boolean commit() throws LoginException {
        if (!loggedOn) {
	    log(ICELog.DEBUG, "Authentication failed. Cannot proceed to phase 2");
            return false;
        }
        
	log(ICELog.DEBUG, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
        
	if(httpAuthenticationString != null)
            iceSubject.setLocalProperty("httpAuthentication", httpAuthenticationString);
        
        saveData();

        // add the user principal
        userPrincipal = new ICEUserPrincipal();
        userPrincipal.setUserName(user);
        if (!subject.getPrincipals().contains(userPrincipal))
            subject.getPrincipals().add(userPrincipal);

        commitSucceeded = true;
        this.log(ICELog.DEBUG, "Phase 2 of authentication succeeded. Proceeding...");
        log.log(ICELog.NOTICE, this, "Authentication succeeded.");
        
        return true;
    }

    /**
     * This method aborts the login. This method is invoked if the overall authentication failed. It this case all the
     * changes are reset.<br>
     * 
     * @throw LoginException if the abort can't be done for some reason<br>
     */
    public boolean abort() throws LoginException {
        if (!loggedOn) {
	    log(ICELog.DEBUG, "Login failed. Aborting...");
            return false;
        } else if (loggedOn && !commitSucceeded) {
	    log(ICELog.DEBUG, "Authentication failed. Aborting...");
            // login succeeded but overall authentication failed
            loggedOn = false;
            userPrincipal = null;
        } else {
	    // overall authentication succeeded and commit succeeded,
	    // but someone else's commit failed
	    log(ICELog.DEBUG, "Authentication succeeded, but someone else commit failed... Logout.");
	    logout();
        }
        return true;
    }

    /**
     * This method logs out a Subject. It doesn't unbind the Subject.<br>
     * @return true if the user principal was removed from the subject<br>
     */
    public boolean logout() throws LoginException {
        log(ICELog.DEBUG, "Log out.");

        loggedOn = false;
        loggedOn = commitSucceeded;
        return subject.getPrincipals().remove(userPrincipal);
    }

    /**
     * Retrieves the parameters from the shared state.
     */
    public void retrieveData() {
        if (this.sharedState.containsKey("wwwAuthID")) {
	    this.user = (String) this.sharedState.get("wwwAuthID");
        }
        if (this.sharedState.containsKey("wwwAuthPwd")) {
	    this.password = (String) this.sharedState.get("wwwAuthPwd");
        }
    }
    
    /**
     * Saves the parameters
     */
    public void saveData() {
        this.sharedState.put("wwwAuthID", this.user);
        this.sharedState.put("wwwAuthPWD", this.password);
    }

    /**
     * Hashes the given string with the given algorithm and returns it as lowercase hex
     * @param source the string to be encoded
     * @param algorithm the digest algorithm
     * @return the encoded string, or null if the algorithm is not available
     */
    private String MD5Encode(String source, String algorithm) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch(Exception ex) {
            return null;
        }
        md.update(source.getBytes());
        byte[] out = md.digest();
        StringBuffer sb1 = new StringBuffer();
        for(int i=0; i<out.length; i++) {
          byte outh = 0;
          byte outl = 0;
          outh = (byte)((out[i] & 0xF0) >> 4);
          outl = (byte)(out[i] & 0x0F);
          sb1.append(toHex(outh)).append(toHex(outl));
        }
        return sb1.toString();
    }

    /**
     * Returns the hexadecimal representation of a byte
     * @param b the byte
     * @return the hexadecimal representation
     */
    private char toHex(byte b) {
        char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        if(b > 15) return 'f';
        return hexChars[b];
    }

    /**
     * Pads an integer number to 8 length
     * @param i the integer
     * @return the padded integer
     */
    private String pad(int i) {
        String s = Integer.toString(i);
        for(int j=8-s.length();j>0;j--) s = "0" + s;
        return s;
    }

    /**
     * Logs a message.
     * 
     * @param message the message<br>
     */
    private void log(int severity, String message) {
        if (log != null)
            log.log(severity, this, message);
    }
    
    /**
     * Returns the description of this class.
     * @return the class description
     */
    public String toString() {
	return "[" + this.getClass().getName() + "]";
    }

    public static URL proxyURL(String proxyHost, int proxyPort, String url) throws MalformedURLException {
	if (proxyHost != null) {
	    //now test if this an absolute URL
	    RE testUrlRE = null;
	    try {
		testUrlRE = new RE("http:\\/\\/([^\\/]+):\\d+");
	    } catch (Exception regExpEx) {
		//do nothing
	    }
	    if (testUrlRE.match(url) && testUrlRE.getParen(1).equals(proxyHost)) return new URL(url);
	    String protocol = new URL(url).getProtocol();
	    proxyPort = proxyPort == -1 ? 8080 : proxyPort;
	    return new URL(protocol, proxyHost, proxyPort, url);
	}
	return new URL(url);
    }

    public static URLConnection proxyURLConnection(String proxyHost, int proxyPort, String url) throws MalformedURLException, IOException {
	URLConnection urlConnection = proxyURL(proxyHost, proxyPort, url).openConnection();
	String host = new URL(url).getHost();
	int port = new URL(url).getPort();
	if (proxyHost != null && proxyHost.compareTo(host) != 0) {
	    if (port != -1) host = host + ":" + port;
	    urlConnection.setRequestProperty("Host", host);
	}

	if (urlConnection instanceof HttpURLConnection) {
	    ((HttpURLConnection)urlConnection).setInstanceFollowRedirects(false);
	}
	return urlConnection;
    }
}
