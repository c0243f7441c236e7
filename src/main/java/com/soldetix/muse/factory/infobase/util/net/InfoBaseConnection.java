package com.soldetix.muse.factory.infobase.util.net;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.request.InfoBaseXmlRequest;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponseFactory;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLException;

/**
 * The client InfoBase communication connection class.
 *
 */
public class InfoBaseConnection {

    /**
	 * Connection to InfoBase
	 */
    private InfoBaseConnect connection = null;
    /**
	 * the host running the InfoBase service
	 */
    private String host = "localhost";
    /**
	 * the port number
	 */
    private int port = InfoBaseConnect.PORT;
    /**
	 * login parameters and InfoBase service specific client parameters
	 */
    private Map loginParameters = new Hashtable();
    /**
	 * keep true if the connection is logged on to InfoBase
	 */
    private boolean loggedOn = false;
    /**
	 * SSL properties
	 */
    private String keyStore = null;
    /**
     * Used by makeConnection in preference to keyStore when non-null.
     */
    private InputStream keyStoreInputStream = null;
    private String keyStorePass = null;
    private String keyManagerFactory = null;
    /**
	 * Default connection timeout 
	 */
    private int timeout = 3600000;
    /**
     * Internal log
     */
    private ICELog log = null;
    /**
     * Internal class name
     */
    private static String CLASS_NAME = "com.soldetix.muse.factory.infobase.util.net.InfoBaseConnection";
    /**
	 * Constructor for Non SSL connections 
	 */
    public InfoBaseConnection(String host, int port) {
        // Passing a null key store path selects a non-SSL socket in makeConnection; the cast picks
        // the path-based overload over the stream-based one.
        this(host, port, null, null, null, (String) null, null);
    }
    /**
	 * Constructor for Non SSL connections 
	 */
    public InfoBaseConnection(String host, int port, String userID, String userPassword) {
        this(host, port, userID, userPassword, null, (String) null, null);
    }
    /**
	 * Constructor for Non SSL connections 
	 */
    public InfoBaseConnection(String host, int port, String userID, String userPassword, Hashtable customLoginParameters) {
        this(host, port, userID, userPassword, customLoginParameters, (String) null, null);
    }
    /**
	 * Constructor for SSL connections
	 */
    public InfoBaseConnection(String host, int port, String userID, String userPassword, Hashtable customLoginParameters, String keyStore, String keyStorePass) {
        this(host, port, userID, userPassword, customLoginParameters, keyStore, keyStorePass, null);
    }
    /**
	 * Constructor for SSL connections  
	 */
    public InfoBaseConnection(String host, int port, String userID, String userPassword, Hashtable customLoginParameters, String keyStore, String keyStorePass, String keyManagerFactory) {
    	this.host = host;
		this.port = port;
		setUserID(userID);
		setUserPassword(userPassword);
		if (customLoginParameters != null)
        {
            loginParameters.putAll(customLoginParameters);
        }
        this.keyStore = keyStore;
        this.keyStorePass = keyStorePass;
    	this.keyManagerFactory = keyManagerFactory;
        // A new object is never logged on; doLogon performs the first logon on demand.
        loggedOn = false;
    }
    /**
	 * Constructor for InputStream
	 */
    public InfoBaseConnection(String host, int port, String userID, String userPassword, Hashtable customLoginParameters, InputStream keyStoreInputStream, String keyStorePass) {
        this(host, port, userID, userPassword, customLoginParameters, keyStoreInputStream, keyStorePass, null);
    }
    /**
	 * Constructor for InputStream
    */
    public InfoBaseConnection(String host, int port, String userID, String userPassword, Hashtable customLoginParameters, InputStream keyStoreInputStream, String keyStorePass, String keyManagerFactory) {
    	this.host = host;
		this.port = port;
		setUserID(userID);
		setUserPassword(userPassword);
		if (customLoginParameters != null) {
            loginParameters.putAll(customLoginParameters);
        }
        this.keyStoreInputStream = keyStoreInputStream;
        this.keyStorePass = keyStorePass;
    	this.keyManagerFactory = keyManagerFactory;
        loggedOn = false;
    }
     /**
	* Constructor for InputStream
	*/
    public InfoBaseConnection(String host, int port, int timeout, String userID, String userPassword, Hashtable customLoginParameters, InputStream keyStoreInputStream, String keyStorePass, String keyManagerFactory) {
    	this.host = host;
		this.port = port;
        // The only constructor that sets timeout; the others keep the one-hour default.
        this.timeout = timeout;
		setUserID(userID);
		setUserPassword(userPassword);
		if (customLoginParameters != null) {
            loginParameters.putAll(customLoginParameters);
        }
        this.keyStoreInputStream = keyStoreInputStream;
        this.keyStorePass = keyStorePass;
    	this.keyManagerFactory = keyManagerFactory;
        loggedOn = false;
    }
    /**
	 * Constructor for Non SSL connections 
	 */
    public InfoBaseConnection(String host, int port, Hashtable loginParameters) {
        // Custom parameters are added after the defaults, so a "userID" or "userPwd" entry here
        // overrides the values set by the delegated constructor.
        this(host, port);
        if (loginParameters != null) {
        	this.loginParameters.putAll(loginParameters);
        }
    }
    /**
     * Create the connection to InfoBase.
     * 
     */
    public void makeConnection() throws UnknownHostException, IOException {
        loggedOn = false;
        // A key store stream takes precedence over a key store path when both are set.
        if (keyStoreInputStream != null) {
            connection =  new InfoBaseConnect(host, port, 0, keyStoreInputStream, keyStorePass, keyManagerFactory);
        } else {
            connection = new InfoBaseConnect(host, port, 0, keyStore, keyStorePass, keyManagerFactory);
        }
    }
    /**
     * Close the connection to InfoBase.
     * 
     */
    public void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
    }
    /**
     * Do the logon to InfoBase.
     * 
     * @return true if the logon was successfully, false otherwise 
     */
    public boolean doLogon() throws MuseInfoBaseException {
        // The first logon opens the socket lazily, so callers need not call makeConnection first;
        // host failures are rethrown as MuseInfoBaseException with the original type named in the
        // message.
        if (this.connection == null) {
            try {
                makeConnection();
            } catch (UnknownHostException ex) {
                throw new MuseInfoBaseException("UnknownHostException:" + ex.getMessage());
            } catch (IOException ex) {
                throw new MuseInfoBaseException("IOException:" + ex.getMessage());
            }
        }
        // An already logged-on connection skips the exchange and returns true without contacting
        // the server.
        if (!loggedOn) {
            // Login parameters are copied so the reference id added below never lands in the
            // shared loginParameters map.
            Hashtable parameters = new Hashtable();
            parameters.putAll(loginParameters);
            // create the reference id representing the message to be send
            String referenceID = getReferenceID();
            parameters.put("REFERENCE_ID", referenceID);
            boolean retry = false;
            int count = 0;
            boolean authenticationFailed = false;
            // Only a socket-level IOException sets retry; an error status, a parse failure or an
            // interrupt ends the loop after one pass and the method returns false.
            do {
                retry = false;
                try {
                    InfoBaseXmlRequest request = new InfoBaseXmlRequest("logon", parameters);
                    String requestString = request.toXMLString();
                    // the logon message carries the password, so only its type is logged
                    log(ICELog.DEBUG, "Sent MUSE-INFOBASE-REQUEST message: " + request.getType());
                    connection.sendMessage(requestString);
                    InfoBaseXmlResponseFactory responseFactory = new InfoBaseXmlResponseFactory();
                    String responseMessage = connection.receiveMessage(request.getReference(), this.timeout);
                    log(ICELog.DEBUG, "Received MUSE-INFOBASE-RESPONSE message: " + MuseInfoBaseUtil.newLine() + responseMessage);
                    InfoBaseXmlResponse response = (InfoBaseXmlResponse) responseFactory.makeInfoBaseResponse(responseMessage);
                    response.getResponseMessage();
                    Vector errors = response.getErrors();
                    int status = response.getStatus();
                    response.getStatusName();
                    if (status == InfoBaseXmlResponse.DONE) {
                        loggedOn = true;
                    } else {
                    	loggedOn = false;
                    	// Only these two exact server error texts count as a credential failure;
                    	// any other non-zero status just returns false to the caller.
                    	if (errors.contains("Authentication failed: Wrong user name or password.") || errors.contains("No ICE Server(s) defined for authentication")) {
                    		authenticationFailed = true;
                    	}
                    }
                } catch (MuseInfoBaseException e) {
                    loggedOn = false;
                    log(ICELog.ERROR, e.getMessage());
                } catch (SSLException e) {
                    loggedOn = false;
                    log(ICELog.ERROR, e.getMessage());
                    // SSL failures are not retried, since a new handshake with the same key store
                    // settings would fail the same way.
                    throw new MuseInfoBaseException("SSL Connection Error: " + e.getMessage());
                } catch (InterruptedException e) {
                    loggedOn = false;
                    log(ICELog.ERROR, "InterruptedException: " + e.getMessage());
                } catch (IOException e) {
                    loggedOn = false;
                    log(ICELog.ERROR, e.getMessage());
                    // A reset during write or any SocketException means the socket is dead, so a
                    // fresh one is opened before the next attempt; the logged-on flag stays false
                    // until a new logon succeeds.
                    if ("Connection reset by peer: socket write error".equals(e.getMessage()) || e instanceof SocketException ) {
                        log(ICELog.ERROR, "Try to reconnect to InfoBase server.");
                        loggedOn = false;
                        retry = true;
                        try {
                            this.makeConnection();
                        } catch (UnknownHostException ex) {
                            throw new MuseInfoBaseException("UnknownHostException:" + ex.getMessage());
                        } catch (IOException ex) {
                            throw new MuseInfoBaseException("IOException:" + ex.getMessage());
                        }
                    }
                }
                // Checked after the catch blocks so a credential failure is thrown whether or not
                // a retry was requested.
                if (authenticationFailed) {
                	throw new MuseInfoBaseException("Authentication failed: Wrong user name or password.");
                }
                count++;
                // count is incremented after every attempt, so at most four logon messages are
                // sent: with three reconnects the fourth pass throws.
                if (count > 3) {
                    throw new MuseInfoBaseException("Cannot connect to InfoBase server.");
                }
            } while (retry);
        }
        // false here means the server answered with an unrecognised error or the exchange failed
        // without a reconnectable socket error.
        return loggedOn;
    }
    /**
     * Sends and command to InfoBase server.
     * 
     * @param request
     * @return response to the request
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResponse executeCommand(InfoBaseXmlRequest request) throws MuseInfoBaseException {
        return executeCommand(request, this.timeout);
    }
    /**
     * Sends and command to InfoBase server.
     * 
     * @param request
     * @param timeout the timeout when waiting for the response
     * @return response to the request
     */
    public InfoBaseXmlResponse executeCommand(InfoBaseXmlRequest request, int timeout) throws MuseInfoBaseException {
        // doLogon may return false without throwing, so the flag is checked again before sending
        // anything.
        if (!isLoggedOn()) {
            doLogon();
        }
        if (!isLoggedOn()) {
            throw new MuseInfoBaseException("Authentication failed: Wrong user name or password.");
        }
        InfoBaseXmlResponse response = null;
        boolean retry = false;
        int count = 0;
        // A request without a reference gets one here; receiveMessage matches the response by this
        // reference.
        if (request.getReference() == null) {
            // create the reference id representing the message to be send
            request.setReference(InfoBaseConnect.getReferenceID());
        }
        do {
            retry = false;
            try {
                String requestString = request.toXMLString();
                connection.sendMessage(requestString);
                log(ICELog.DEBUG, "Sent MUSE-INFOBASE-REQUEST message: " + MuseInfoBaseUtil.newLine() + requestString);
                InfoBaseXmlResponseFactory responseFactory = new InfoBaseXmlResponseFactory();
                String responseMessage = connection.receiveMessage(request.getReference(), timeout);
                log(ICELog.DEBUG, "Received MUSE-INFOBASE-RESPONSE message: " + MuseInfoBaseUtil.newLine() + responseMessage);
                response = (InfoBaseXmlResponse) responseFactory.makeInfoBaseResponse(responseMessage);
                response.getResponseMessage();
                Vector errors = response.getErrors();
                int status = response.getStatus();
                response.getStatusName();
                // ERROR responses carry error texts; only "Not logged on" triggers a logon and resend,
                // any other error leaves loggedOn true and the response is returned to the caller.
                if (status == InfoBaseXmlResponse.ERROR) {
                    for (int i = 0; i < errors.size(); i++) {
                        String error = (String) errors.elementAt(i);
                        log(ICELog.DEBUG, "ERROR: " + error);
                        // Each error overwrites loggedOn, so the flag reflects the last error
                        // examined before the loop breaks.
                        loggedOn = error.compareTo("Not logged on. Please logon first.") != 0;
                        if (!loggedOn) {
                            // try to logon
                            retry = doLogon();
                            break;
                        }
                    }
                    // Reached when doLogon returned false after a "Not logged on" error.
                    if (!loggedOn) {
                        throw new MuseInfoBaseException("Authentication failed: Wrong user name or password.");
                    }
                }
            } catch (InterruptedException e) {
                log(ICELog.ERROR, "InterruptedException: " + e.getMessage());
                throw new MuseInfoBaseException(e.getMessage());
            } catch (IOException e) {
                log(ICELog.ERROR, "Execute Error:" + e.getMessage());

                // Reconnecting drops the session, so loggedOn is cleared; the next pass does not
                // log on again before sending.
                if ("Connection reset by peer: socket write error".equals(e.getMessage()) || e instanceof SocketException ) {
                    log(ICELog.ERROR, "Try to reconnect to InfoBase server.");
                    loggedOn = false;
                    retry = true;
                    try {
                        makeConnection();
                    } catch (UnknownHostException ex) {
                        throw new MuseInfoBaseException("UnknownHostException:" + ex.getMessage());
                    } catch (IOException ex) {
                        throw new MuseInfoBaseException("IOException:" + ex.getMessage());
                    }
                }
                log(ICELog.ERROR, e.getMessage());
            }
            // increment the messages send count
            count++;
            // Up to four sends per call; the fourth failed pass throws even if a retry was
            // pending.
            if (count > 3) {
                throw new MuseInfoBaseException("An error occured when execute:" + request.getType());
            }
        } while (retry);

        // response stays null when every attempt ended in an IOException that was not a socket
        // error.
        if (response == null) {
            throw new MuseInfoBaseException("Empty message received.");
        }
        return response;
    }

    /**
     * Log the message at the specific level
     * @param level
     * @param message
     */
    private void log(int level, String message) {
        if (this.log != null) {
            this.log.log(level, CLASS_NAME, message);
        }
    }
    

    /**
     * Attaches a Log to the class
     * @param log The log object
     */
    public void setLog(ICELog log){
        this.log = log;
    }

    
    /**
     * @return returns the current InfoBase Server host that the connection will
     *         be established to.
     */
    public String getHost() {
        return host;
    }
    /**
     * Set the InfoBase server host that the connection will
     * be established to.
     * @param host
     */
    public void setHost(String host) {
        this.host = host;
    }
    /**
     * @returns the current TCP port that the connection will be established to.
     */
    public int getPort() {
        return port;
    }
    /**
     * Set the current TCP port that the connection will be established to.
     * @param port
     */
    public void setPort(int port) {
        this.port = port;
    }
    /**
     * @return returns the current userID value of the login parameters
     */
    public String getUserID() {
        return (String)loginParameters.get("userID");
    }
    /**
     * Set the current userID value of the login parameters
     * @param userID
     */
    public void setUserID(String userID) {
    	// A null user id removes the key rather than storing null, which a Hashtable would reject.
    	if (userID != null) {
    		loginParameters.put("userID", userID);        
    	} else {
    		loginParameters.remove("userID");
    	}
    }
    /**
     * @return returns the current userPwd value of the login parameters
     */
    public String getUserPassword() {
        return (String)loginParameters.get("userPwd");
    }
    /**
     * Set the current userPwd value of the login parameters
     * @param userPassword
     */
    public void setUserPassword(String userPassword) {
    	// A null password is stored as an empty string so the logon message always carries a
    	// userPwd entry.
    	if (userPassword == null) {
    		userPassword = "";
    	}
		loginParameters.put("userPwd", userPassword);
    }
    /**
     * @return the timeout when waiting for response
     */
    public int getTimeout() {
        return timeout;
    }
    /**
     * Set the timeout when waiting for response
     * @param timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    /**
     * @return returns true if the connection is logged on, false otherwise
     */
    public boolean isLoggedOn(){
        return loggedOn;
    }
    /**
     * @return a reference id
     */
    synchronized public static String getReferenceID(){
        StringBuffer referenceID = new StringBuffer();
        Date date = new Date();
        referenceID.append(new Long(date.getTime()).toString());
        // wait for the clock to move on so that the next id is different
        while(date.getTime() == new Date().getTime()){
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex1) {
                
            }
        }
        return referenceID.toString();
    }
    /**
     * Testing method.
     * @param args
     */
    public static void main(String[] args) {
        try {
            InfoBaseConnection con = new InfoBaseConnection("localhost", InfoBaseConnect.PORT, "local", "local");
            con.makeConnection();
            // create a new request for getSerialProperties  command
            String type = "getSerialProperties";
            Hashtable parameters = new Hashtable();
            // create the reference id representing the message to be send
            String referenceID = getReferenceID();
            parameters.put("REFERENCE_ID", referenceID);
            // make the XML request message
            InfoBaseXmlRequest request = new InfoBaseXmlRequest(type, parameters);
            // execute the request
            InfoBaseXmlResponse response = con.executeCommand(request);
            System.out.println("Receive:" + response.toXMLString());

            // create a new request for logoff  command
            request = new InfoBaseXmlRequest("logoff", new Hashtable());
            // execute the request
            response = con.executeCommand(request);
            System.out.println("Receive:" + response.toXMLString());
        } catch (Exception e) {
            System.err.println("Error:" + e.getMessage());
        }
    }
}
