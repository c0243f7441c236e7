package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.message.ICEInput;
import com.soldetix.ice.message.ICEInputFactory;
import com.soldetix.ice.message.ICEMessageException;
import com.soldetix.ice.message.ICEOutput;
import com.soldetix.ice.message.xml.ICEXmlInputFactory;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.MuseNamespaces;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEInvalidListException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordSection;
import com.soldetix.ice.util.data.xml.ICEXmlListFactory;
import com.soldetix.ice.util.html.URLEncoderUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICEConnect;
import com.soldetix.ice.util.net.ICEConnectionManager;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The ICELoginModule class defines a JAAS Login module, capable of logging
 * into an ICE server. The ICELoginModule sends the necessary commands and
 * creates the necessary data objects. A reference to the ICE Connection can
 * be found on the ICESubject object, provided upon successful login:
 * <p/>
 * <pre>ICEConnect iceConnect = (ICEConnect) iceSubject.getLocalProperty("ICEConnection");</pre>
 */
public class ICELoginModule implements LoginModule {

    /**
     * The prefixes are looked up once from their namespace URIs and joined into qualified names
     * such as systemPrefix + ":DATA", which are resolved against NAMESPACE_MAP.
     */
    private static final Hashtable<String,String> NAMESPACE_MAP = MuseNamespaces
            .getNamespaceMappings();
    private static String systemPrefix =
            MuseNamespaces.getSystemPrefix("http://museglobal.com/DM/system");
    private static String logonPrefix =
            MuseNamespaces.getSystemPrefix("http://museglobal.com/DM/system/LOGON");

    /**
     * The subject for authentication, as received from the framework. It will be filled with the necessary data, if successful.
     */
    private Subject subject = null;

    /**
     * The callback handler for collecting the authentication information.
     */
    private CallbackHandler callbackHandler = null;

    /**
     * The needed data of this module, shared with other modules.
     */
    private Map sharedState = null;

    /**
     * The configuration options of this module.
     */
    private Map options = null;

    /**
     * The ICE subject, containing data needed by ICE processes.
     */
    private ICESubject iceSubject = null;

    /**
     * The user's principal.
     */
    private ICEUserPrincipal userPrincipal = null;

    /**
     * The user's username.
     */
    private String user = null;

    /**
     * The user's password.
     */
    private String password = null;

    /**
     * Password encryption mode, or null.
     */
    private String encryption = null;

    /**
     * The default connection timeout in milliseconds
     */
    protected final int ICE_CONNECT_TIMEOUT = 60 * 1000;

    /**
     * The connection timeout in milliseconds
     */
    protected int connectionTimeout = ICE_CONNECT_TIMEOUT;

    /**
     * The default time-out for waiting for a response from the ICE Server.
     */
    private final int TIMEOUT = 10 * 60 * 1000;

    /**
     * The time-out for waiting for a response from the ICE Server.
     */
    private int timeout = TIMEOUT;

    /**
     * referenceID used for tracking a transaction
     */
    private String referenceID = null;

    /**
     * The connection with the ICE Server. May be established within this module or received from other modules.
     */
    private ICEConnect connection = null;

    /**
     * The log used by this module.
     */
    private ICELog log = null;

    /**
     * Flag to indicate if the user has logged in successfully.
     */
    private boolean loggedOn = false;

    /**
     * List of ICE Servers to be tried for connection, separated by ';'.
     */
    private String hostsList = null;

    /**
     * List of ICE ports to be used when connecting, separated by ';'.
     */
    private String portsList = null;

    /**
     * The ICE Server.
     */
    private String host = null;

    /**
     * The port on the ICE Server, where connection is being established.
     */
    private int port = 0;

    /**
     * The ICE Server application Properties received after succesful login.
     */
    private ICEProperties iceProperties = null;

    /**
     * The user's password
     */
    private String userPWD = null;

    /**
     * The user's full name.
     */
    private String userFullName = null;

    /**
     * The user's home directory.
     */
    private String userHome = null;

    /**
     * The user's group.
     */
    private String userGroup = null;

    /**
     * The user account expiry
     */
    private long userExpiry = 0;

    /**
     * The factory of ICEInput objects.
     */
    private ICEInputFactory iceInputFactory = new ICEXmlInputFactory();

    /**
     * The factory of ICEList objects.
     */
    private ICEListFactory listFactory = new ICEXmlListFactory();

    /**
     * Style sheets passed to the input factory.
     */
    private String styleSheets = null;

    /**
     * Custom parameters string sent with the LOGON message.
     */
    private String customParameterString = null;

    /**
     * the keystore file name
     */
    private String keystore = null;

    /**
     * the keystore password
     */
    private String keypass = null;

    /**
     * the KeyManagerFactory used
     */
    private String keyManagerFactory = null;

    /**
     * flag to tell if already encrypted or not
     */
    private boolean encrypted = false;

    /**
     * The message bundle for this module.
     */
    private ResourceBundle resourceBundle = null;

    /**
     * the number of MessageCollectors in the pool
     */
    private int collectors = 8;

    /**
     * the maximum number of consecutive messages, passed to the connection manager
     */
    private int maxConsecutiveMessages = 5;

    /**
     * The locale of the currently opened session
     */
    private String locale = "";

    /**
     * The data models section received at logon.
     */
    private ICERecordSection dataModelsSection;

    /**
     * Initialization method. Gets the Subject, CallbackHandler, shared state and options to be used by this module. Allowed options:
     * <ul>
     * <li>host: The ICE server.
     * <li>port: The port on the ICE server.
     * </ul>
     *
     * @param subject         the subject to be authenticated.
     * @param callbackHandler a callback handler for communicating with the end user (prompting for username and password, for example).
     * @param sharedState     state shared with other configured LoginModules.
     * @param options         options specified in the login Configuration for this particular LoginModule.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
    }

    /**
     * Authentication first step. Retrieves from the callback handler the authentication data, such as user, password, server, port and encryption mode, using an
     * ICECallback.
     *
     * @return true if authentication succeeded; false if authentication failed.
     * @throws LoginException if the authentication failed, for any reason.
     */
    public boolean login() throws LoginException {
        // Values already in the shared state take precedence. The callback is asked only for user,
        // password and encryption that are still null. The result is the loggedOn flag read at the
        // 402 output, not a constant true.
        resourceBundle = ICECore.getICEResourceBundle();
        if (callbackHandler == null && user == null) {
            throw new LoginException(ICEResourceFactory.getMessage(
                    resourceBundle,
                    null,
                    BundleConstants.ERROR_LOGIN_NOCALLBACK,
                    new String[]{"CallbackHandler"}));
        }

        // Must run before the callback parameters are read, since those fill only the fields this
        // call left null.
        retrieveData();
        Callback[] callbacks = new Callback[1];
        callbacks[0] = new ICECallback();
        ICECallback iceCallback = null;
        try {
            callbackHandler.handle(callbacks);
            // retrieve the possible callback handler properties
            iceCallback = (ICECallback) callbacks[0];
            styleSheets = iceCallback.getParameter("stylesheets");
            if (styleSheets != null) {
                iceInputFactory = new ICEXmlInputFactory(styleSheets);
            }
            // retrieve the Subject, if any
            iceSubject = iceCallback.getSubject();
            // A Subject already held by the ICE subject replaces the one given to initialize(), so
            // commit() adds the principal to that one. Otherwise the framework's Subject is
            // attached to the ICE subject.
            if (iceSubject.getSubject() != null) {
                this.subject = iceSubject.getSubject();
            } else {
                iceSubject.setSubject(this.subject);
            }
            log = iceCallback.getLog();
            if (iceCallback.getResourceBundle() != null) {
                resourceBundle = iceCallback.getResourceBundle();
            }
            // retrieve the authentication data
            if (user == null) {
                user = iceCallback.getParameter("userID");
            }
            if (password == null) {
                password = iceCallback.getParameter("userPwd");
            }
            if (encryption == null) {
                encryption = iceCallback.getParameter("encryption");
            }

            // ICE hosts: the "host" option overrides the callback parameter; none at all fails the login
            hostsList = iceCallback.getParameter("hostsList");
            // The configured option wins over the callback, and a missing hosts list from both
            // sources fails the login.
            if (options.get("host") != null) { // host precedence prior to default Host
                hostsList = (String) options.get("host");
            }
            if (hostsList == null) {
                throw new LoginException(ICEResourceFactory.getMessage(
                        resourceBundle,
                        log,
                        BundleConstants.ERROR_LOGIN_NOICE,
                        new String[]{}));
            }

            // ICE ports: the "port" option overrides the callback parameter; if none, the default port is used per host
            portsList = iceCallback.getParameter("portsList");
            if (options.get("port") != null) { // port precedence prior to default Port
                portsList = (String) options.get("port");
            }
            if (portsList == null) {
                portsList = "";
            }

            // A blank mode is treated as none, so the password is taken as plain text and only
            // hashed.
            if (encryption != null && encryption.trim().equals("")) {
                encryption = null;
            }
            // An absent password becomes the empty string, which is still hashed and sent.
            if (password == null) {
                password = new String(new char[0]);
            }
            String strConnectionTimeout;
            strConnectionTimeout = iceCallback.getParameter("connectionTimeout");
            // A blank value keeps the current timeout; a non-numeric one resets it to the 60000 ms
            // default.
            if (strConnectionTimeout != null && strConnectionTimeout.trim().length() > 0) {
                try {
                    connectionTimeout = Integer.parseInt(strConnectionTimeout);
                } catch (NumberFormatException exc) {
                    connectionTimeout = ICE_CONNECT_TIMEOUT;
                }
            }
            String strTimeout = iceCallback.getParameter("timeout");
            // Same rule for the response timeout, whose default is 600000 ms, ten minutes.
            if (strTimeout != null && strTimeout.trim().length() > 0) {
                try {
                    timeout = Integer.parseInt(strTimeout);
                } catch (NumberFormatException exc) {
                    timeout = TIMEOUT;
                }
            }
            String messageColectorsStr = iceCallback.getParameter("messageCollectors");
            // Unlike the timeouts, an unparsable value keeps the previous count. The value is not
            // trimmed, so " 8" is ignored and 8 stays.
            if (messageColectorsStr != null) {
                try {
                    collectors = Integer.parseInt(messageColectorsStr);
                } catch (NumberFormatException exc) {
                }
            }
            String maxReadMessagesStr = iceCallback.getParameter("maxConsecutiveMessages");
            if (maxReadMessagesStr != null) {
                try {
                    maxConsecutiveMessages = Integer.parseInt(maxReadMessagesStr);
                } catch (NumberFormatException exc) {
                }
            }
            keystore = iceCallback.getParameter("keyStore");
            keypass = iceCallback.getParameter("keyStorePassword");
            keyManagerFactory = iceCallback.getParameter("keyManagerFactory");

            //
            //retrieve custom parameters, if any
            //
            String pName = null;
            String pValue = null;
            String pEncryption = null;
            // Starts from the value taken from the shared state, if any, so parameters from
            // another module come first.
            if (customParameterString == null) {
                customParameterString = "";
            }
            // Custom parameters are read at indexes 0, 1, 2 and so on, and reading stops at the
            // first missing name. A name without a value is skipped but does not end the scan.
            // Each kept pair is stored on the ICE subject and appended URL-encoded as
            // "name=value,".
            for (int i = 0; (pName = iceCallback.getParameter("parameterName" + i)) != null; i++) {
                if ((pValue = iceCallback.getParameter("parameterValue" + i)) != null) {
                    if ((pEncryption =
                            iceCallback.getParameter("parameterEncryption" + i)) != null) {
                        // An encrypted value arrives hex-encoded. Any decryption failure fails the
                        // login with a FailedLoginException that names the parameter.
                        try {
                            String key = "CHANGEME";
                            if ("DESede".equalsIgnoreCase(pEncryption)) {
                                key = "CHANGEMECHANGEMECHANGEME";
                            }
                            byte[] tmpValue = ICEPasswordUtil.hexToString(pValue);
                            pValue = ICEPasswordUtil.decrypt(pEncryption,
                                    key,
                                    tmpValue,
                                    "UTF-16BE");
                        }
                        catch (Exception e) {
                            String msg = "Cannot decrypt parameter:" + pName;
                            if (e.getMessage() != null) {
                                msg += "[" + e.getMessage() + "].";
                            }
                            throw new FailedLoginException(ICEResourceFactory.getMessage(
                                    resourceBundle,
                                    log,
                                    BundleConstants.ERROR_GENERAL,
                                    new String[]{"Login",
                                                 msg}));
                        }
                    }
                    iceSubject.setLocalProperty(pName, pValue);
                    // With parameterName0 "a", parameterValue0 "1" and userAddress "h1", the
                    // string becomes "a=1,userAddress=h1". Locale and requestDataModels are then
                    // appended with a leading comma.
                    customParameterString = customParameterString + URLEncoderUtil
                            .encode(pName) + "=" + URLEncoderUtil.encode(pValue) + ",";
                }
            }

            // send the user address, replacing a loopback address with the local host address
            String userAddress = iceCallback.getParameter("userAddress");
            if (userAddress != null) {
                // An address that cannot be resolved throws UnknownHostException. The IOException
                // handler below turns it into a LoginException.
                InetAddress inetAddress = InetAddress.getByName(userAddress);
                if (inetAddress != null) {
                    // If the local host cannot be resolved, the loopback value is sent unchanged.
                    if (inetAddress.isLoopbackAddress()) {
                        String sn = userAddress;
                        try {
                            sn = InetAddress.getLocalHost().getHostAddress();
                        }
                        catch (UnknownHostException e) {
                            sn = userAddress;
                        }
                        finally {
                            userAddress = sn;
                        }
                    }
                    customParameterString += "userAddress=" + URLEncoderUtil.encode(userAddress);
                }
            }

            // check the locale of the current logon request
            String loginLocale = iceCallback.getParameter("locale");
            if (loginLocale != null) {
                customParameterString += ",locale=" + URLEncoderUtil.encode(loginLocale);
            }

            String requestDataModels = iceCallback.getParameter("requestDataModels");
            if (requestDataModels != null) {
                customParameterString += ",requestDataModels=" + URLEncoderUtil.encode(requestDataModels);
            }

        }
        catch (IOException e) {
            log(ICELog.ERROR, e.getMessage());
            throw new LoginException(ICEResourceFactory.getMessage(
                    resourceBundle,
                    log,
                    BundleConstants.ERROR_GENERAL,
                    new String[]{"Login",
                                 e.getMessage()}));
        }
        catch (UnsupportedCallbackException e) {
            log(ICELog.ERROR, "Login failed: " + e.getCallback()
                    .toString() + " not available to garner authentication "
                    + "information from the user.");
            throw new LoginException(ICEResourceFactory.getMessage(
                    resourceBundle,
                    log,
                    BundleConstants.ERROR_LOGIN_NOCALLBACK,
                    new String[]{e.getCallback().toString()}));
        }

        // Hosts and ports are paired by position, and StringTokenizer drops empty tokens. With
        // hostsList "a;b;c" and portsList "7000;7001", host c gets ICEConnect.PORT. An empty
        // portsList gives every host the default port.
        StringTokenizer hostsListTokenizer = new StringTokenizer(hostsList, ";", false);
        StringTokenizer portsListTokenizer = new StringTokenizer(portsList, ";", false);

        log(ICELog.NOTICE, "Trying to authenticate user: " + user + " to an ICE Server");
        //
        // try to establish ICE connection, if necessary; if cannot, exception
        //
        while (hostsListTokenizer.hasMoreElements() && connection == null) {
            try {
                host = ((String) hostsListTokenizer.nextElement()).trim();
                try {
                    port = Integer.parseInt(((String) portsListTokenizer.nextElement()).trim());
                } catch (NoSuchElementException e) {
                    port = ICEConnect.PORT; // if no more ports are available use the default ICE port
                }
                // An unresolvable host raises UnknownHostException, which is an IOException. It is
                // logged below and the next host is tried.
                InetAddress inetAddress = InetAddress.getByName(host);
                // A loopback host is replaced by the local host address. If that lookup fails, the
                // name is kept.
                if (inetAddress.isLoopbackAddress()) {
                    String sn = host;
                    try {
                        sn = InetAddress.getLocalHost().getHostAddress();
                    }
                    catch (UnknownHostException e) {
                        sn = host;
                    }
                    finally {
                        host = sn;
                    }
                }
                // TLS is used only when both the keystore and its password are given. The
                // KeyManagerFactory name is passed as given, possibly null.
                if (keystore != null && keypass != null) {
                    log(ICELog.DEBUG, "Using SSL for ICE Connection.");
                    connection =
                            (ICEConnectionManager.getInstance(collectors, maxConsecutiveMessages)
                                    .createConnection(host, port, connectionTimeout, keystore, keypass, keyManagerFactory));
                } else {
                    connection =
                            (ICEConnectionManager.getInstance(collectors, maxConsecutiveMessages)
                                    .createConnection(host, port, connectionTimeout));
                }
                log(ICELog.NOTICE, "Connected to ICE server "
                        + host
                        + ", on port "
                        + port
                        + ".");
            }
            catch (IOException e) {
                log(ICELog.ERROR, "Cannot connect to ICE server "
                        + host
                        + ", on port "
                        + port
                        + ". ["
                        + e.getMessage()
                        + "]");
                connection = null;
            }
        }
        if (connection == null) {
            throw new FailedLoginException(ICEResourceFactory.getMessage(
                    resourceBundle,
                    log,
                    BundleConstants.ERROR_CONNECT,
                    new String[]{"Login"}));
        }

        // Unless the shared state flagged the password as already encrypted, it is always hashed.
        // When an encryption mode was given it is first hex-decoded and decrypted, then encoded
        // with SHA1. The mode sent with LOGON is therefore SHA1, whatever mode came in.
        if (password != null) {
            try {
                if (encrypted) {
                    // do nothing, if already encrypted
                }
                else {
                    if (encryption != null && encryption.trim().length() != 0) {
                        // DESede takes the 24-character key; every other mode gets the 8-character
                        // one. Encrypted custom parameters follow the same rule.
                        String key = "CHANGEME";
                        if ("DESede".equalsIgnoreCase(encryption)) {
                            key = "CHANGEMECHANGEMECHANGEME";
                        }
                        // The password arrives hex-encoded, and the decrypted bytes are read as
                        // UTF-16BE text.
                        byte[] tmpValue = ICEPasswordUtil.hexToString(password);
                        password = ICEPasswordUtil.decrypt(encryption,
                                key,
                                tmpValue,
                                "UTF-16BE");
                    }
                    encryption = "SHA1";
                    password = new String(ICEPasswordUtil.encode(password, encryption, true), "UTF8");
                    // Set so that a second login() call on this instance does not hash the
                    // password again.
                    encrypted = true;
                }
            }
            catch (Exception e) {
                String msg = "Cannot handle parameter userPwd and encryption";
                if (e.getMessage() != null) {
                    msg += "[" + e.getMessage() + "].";
                }
                log(ICELog.ERROR, msg + "encryption=" + encryption);
                throw new FailedLoginException(ICEResourceFactory.getMessage(
                        resourceBundle,
                        log,
                        BundleConstants.ERROR_GENERAL,
                        new String[]{"Login",
                                     msg}));
            }
        }

        // now send the LOGON ICE operation and wait for response
        try {
            ICEOutput iceOutput = null; // the ICEOutput instance, received from the ICE server
            ICEInput iceInput = null; // the ICEInput instance, sent to the ICE server

            // The same referenceID is sent with LOGON and passed to every receiveMessage call.
            referenceID = iceCallback.getParameter("referenceID");

            log(ICELog.DEBUG, "User: " + user);
            log(ICELog.DEBUG, "Password: ********");

            //
            // create and send the LOGON input message
            //
            Hashtable<String,String> parameters = new Hashtable<String,String>();
            if (user != null) {
                parameters.put("user", user);
            }
            if (password != null) {
                parameters.put("password", password);
            }
            // The mode is sent only after the password went through the hashing step or was
            // flagged as already encrypted.
            if (encrypted && encryption != null) // encryption flag
            {
                parameters.put("encryption", encryption);
            }
            if (referenceID != null) {
                parameters.put("referenceID", referenceID);
            }
            if (customParameterString.length() > 0) {
                parameters.put("customParameter", customParameterString);
            }
            iceInput = iceInputFactory.makeICEInput("LOGON", parameters);
            connection.sendMessage(iceInput);
            log(ICELog.DEBUG, "Sent ICE-INPUT message: " + newLine() + iceInput.toString());

            /*
             * receive the output messages - could be partial - until the message end
             */
            while (true) {
                iceOutput = connection.receiveMessage(referenceID, timeout);
                log(ICELog.DEBUG, "Received ICE-OUTPUT message: " + newLine() + iceOutput.toString());
                String TagData = iceOutput.getData();
                log(ICELog.DEBUG, "tagData is: " + newLine() + TagData);
                boolean error = iceOutput.getError();
                int status = iceOutput.getStatus();
                // Every error status closes a connection this module owns, stores the status as
                // "errorStatus" on the ICE subject and fails the login. Statuses 507 and 907 throw
                // a plain LoginException; all the others throw FailedLoginException.
                if (error) {
                    switch (status) {
                        case 501 :
                        case 502 :
                        case 506 :
                            log(ICELog.NOTICE, TagData);
                            closeConnection();
                            iceSubject.setLocalProperty("errorStatus", status);
                            throw new FailedLoginException(ICEResourceFactory.getMessage(
                                    resourceBundle,
                                    log,
                                    BundleConstants.ERROR_GENERAL,
                                    new String[]{"Login",
                                                 TagData}));
                        case 507 :
                            log(ICELog.NOTICE, TagData);
                            closeConnection();
                            iceSubject.setLocalProperty("errorStatus", status);
                            throw new LoginException(ICEResourceFactory.getMessage(
                                    resourceBundle,
                                    log,
                                    BundleConstants.ERROR_GENERAL,
                                    new String[]{"Login",
                                                 TagData}));
                        case 805 :
                            log(ICELog.NOTICE, TagData);
                            closeConnection();
                            iceSubject.setLocalProperty("errorStatus", status);
                            throw new FailedLoginException(ICEResourceFactory.getMessage(
                                    resourceBundle,
                                    log,
                                    BundleConstants.ERROR_GENERAL,
                                    new String[]{"Login",
                                                 TagData}));
                        case 907 :
                            log(ICELog.NOTICE, TagData);
                            closeConnection();
                            iceSubject.setLocalProperty("errorStatus", status);
                            throw new LoginException(ICEResourceFactory.getMessage(
                                    resourceBundle,
                                    log,
                                    BundleConstants.ERROR_GENERAL,
                                    new String[]{"Login",
                                                 TagData}));
                        case 901 :
                        case 902 :
                        case 903 :
                        case 904 :
                        case 951 :
                            log(ICELog.NOTICE, TagData);
                            closeConnection();
                            iceSubject.setLocalProperty("errorStatus", status);
                            throw new FailedLoginException(ICEResourceFactory.getMessage(
                                    resourceBundle,
                                    log,
                                    BundleConstants.ERROR_GENERAL,
                                    new String[]{"Login",
                                                 TagData}));
                        default :
                            log(ICELog.ERROR, "Unknown status code: " + status);
                            closeConnection();
                            iceSubject.setLocalProperty("errorStatus", status);
                            throw new FailedLoginException(ICEResourceFactory.getMessage(
                                    resourceBundle,
                                    log,
                                    BundleConstants.ERROR_GENERAL,
                                    new String[]{
                                            "Login",
                                            "Unknown status code: " + status}));
                    }
                }
                else {
                    switch (status) {
                        case 401 :
                            log(ICELog.DEBUG, TagData + " starts.");
                            break;
                        // Status 0 carries the user data as a list, and only its first record is
                        // read.
                        case 0 :
                            log(ICELog.DEBUG, TagData);
                            // received the data for this login: user parameters
                            ICEList list = null;
                            try {
                                list = listFactory.createList(TagData);
                            }
                            catch (ICEInvalidListException e) {
                                log(ICELog.ERROR, e.getMessage());
                                // A list that cannot be parsed leaves loggedOn false, so the 402
                                // output later makes login() return false rather than throw.
                                break;
                            }
                            String userProperties = null;
                            try {
                                // work only with the first record of the list, if many (in fact, not many should
                                // return from a successful login)
                                ICERecord record = list.getFirstRecord();
                                ICERecordSection section =
                                        record.getSection(systemPrefix + ":DATA", NAMESPACE_MAP);
                                String userID = section.getFieldNS(logonPrefix + ":ID", NAMESPACE_MAP);
                                userPWD = section.getFieldNS(logonPrefix + ":PWD", NAMESPACE_MAP);
                                userFullName =
                                        section.getFieldNS(logonPrefix + ":NAME", NAMESPACE_MAP);
                                userHome =
                                        section.getFieldNS(logonPrefix + ":HOME", NAMESPACE_MAP);
                                userGroup =
                                        section.getFieldNS(logonPrefix + ":GROUP", NAMESPACE_MAP);
                                String userExpiryStr = section.getFieldNS(logonPrefix + ":EXPIRY",
                                        NAMESPACE_MAP);
                                locale =
                                        section.getFieldNS(logonPrefix + ":LOCALE", NAMESPACE_MAP);
                                // A missing or non-numeric expiry becomes 0; Long.parseLong throws
                                // NumberFormatException for null too.
                                try {
                                    userExpiry = Long.parseLong(userExpiryStr);
                                } catch (NumberFormatException ex) {
                                    userExpiry = 0;
                                }
                                userProperties = section.getFieldNS(logonPrefix + ":PROPERTIES", NAMESPACE_MAP);
                                dataModelsSection = section.getSection(logonPrefix + ":DATA-MODELS", NAMESPACE_MAP);
                                log(ICELog.DEBUG, "UserID: "
                                        + userID
                                        + ", User Password: ********"
                                        + ", UserName: "
                                        + userFullName
                                        + ", UserHome: "
                                        + userHome
                                        + ", UserGroup: "
                                        + userGroup
                                        + ", User properties: "
                                        + userProperties
                                        + ", User Expiry:"
                                        + userExpiry);
                            }
                            catch (ICEDataException e) {
                                log(ICELog.ERROR, e.getMessage());
                                // Same outcome when the record lacks the expected section or
                                // fields: loggedOn stays false.
                                break;
                            }
                            loggedOn = true;
                            // Without a PROPERTIES field the properties keep their previous value,
                            // initially null, and commit() passes that on.
                            if (userProperties != null) {
                                iceProperties = new ICEProperties(userProperties);
                            }
                            //end receiving user properties
                            break;
                        // Status 402 ends the response. The shared state is written before
                        // returning, even when loggedOn is false.
                        case 402 :
                            log(ICELog.DEBUG, TagData + " ends.");
                            saveData();
                            return loggedOn;
                        // Unknown non-error statuses are only logged, and reading continues.
                        default :
                            log(ICELog.ERROR, "Unknown status code: " + status);
                            break;
                    }
                }
            }
        }
        catch (ICEMessageException e) {
            // On message, I/O or interruption failures the connection is closed if this module
            // owns it. A failure to close is ignored so that the original cause is reported.
            log(ICELog.ERROR, e.getMessage());
            try {
                closeConnection();
            }
            catch (IOException ex) {
            }
            throw new FailedLoginException(ICEResourceFactory.getMessage(
                    resourceBundle,
                    log,
                    BundleConstants.ERROR_GENERAL,
                    new String[]{"Login",
                                 e.getMessage()}));
        }
        catch (IOException e) {
            log(ICELog.ERROR, e.getMessage());
            try {
                closeConnection();
            }
            catch (IOException ex) {
            }
            throw new FailedLoginException(ICEResourceFactory.getMessage(
                    resourceBundle,
                    log,
                    BundleConstants.ERROR_GENERAL,
                    new String[]{"Login",
                                 e.getMessage()}));
        }
        catch (InterruptedException e) {
            log(ICELog.ERROR, e.getMessage());
            try {
                closeConnection();
            }
            catch (IOException ex) {
            }
            throw new FailedLoginException(ICEResourceFactory.getMessage(
                    resourceBundle,
                    log,
                    BundleConstants.ERROR_GENERAL,
                    new String[]{"Login",
                                 e.getMessage()}));
        }
    }

    /**
     * Second step of this authentication method. Information from the succesful input XML message is added to the authenticated subject, together with the ICE Server connection and ICE Server
     * properties.
     *
     * @return true if authentication succeeded; false if authentication failed.
     * @throws LoginException if the authentication failed, for any reason.
     */
    public boolean commit() throws LoginException {
        log(ICELog.DEBUG, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
        // Storing the connection under "ICEConnection" is how callers reach it after login, as the
        // class comment shows.
        iceSubject.setUserProperties(iceProperties);
        iceSubject.setLocalProperty("ICEConnection", connection);

        //assign user's principal
        userPrincipal = new ICEUserPrincipal();
        userPrincipal.setUserName(user);
        // Avoids a second principal when the set already holds an equal one.
        if (!subject.getPrincipals().contains(userPrincipal)) {
            subject.getPrincipals().add(userPrincipal);
        }
        iceSubject.setUserName(user);
        iceSubject.setUserFullName(userFullName);
        iceSubject.setUserHome(userHome);
        iceSubject.setUserGroup(userGroup);
        iceSubject.setUserExpiry(userExpiry);
        iceSubject.setLocale(locale);
        if (dataModelsSection != null) {
            iceSubject.setLocalProperty("dataModels", dataModelsSection.toXML());
        }

        log(ICELog.DEBUG, "Phase 2 of authentication succeeded. Proceeding...");
        // Unlike the log() helper, this call needs a non-null log.
        log.log(ICELog.NOTICE, this, "Authentication succeeded.");
        return true;
    }

    /**
     * Method which is called if the LoginContext's overall authentication failed.
     *
     * @return true if the abort succeeded; false if the abort failed.
     * @throws LoginException if the abort fails.
     */
    public boolean abort() throws LoginException {
        // Nothing is undone here: an opened connection and the shared state written by saveData()
        // remain.
        return true;
    }

    /**
     * The JAAS interface to logout oneself from the ICE Server.
     *
     * @return true if the LOGOFF response from the ICE Server ended without error
     * @throws LoginException if the current connection is null or has been closed.
     */
    public boolean logout() throws LoginException {
        // early exit
        if (connection == null) {
            // Requires an open connection. Each call asks the callback handler again for
            // referenceID and reason. The result is true at the 402 output and false on errors 901
            // to 904 and 951 or on message, I/O or interruption failures. Other statuses are
            // logged and reading continues.
            throw new FailedLoginException("Connection to server not set.");
        }
        if (connection.isClosed()) {
            throw new FailedLoginException("Connection to server has been closed. Cannot perform logout.");
        }
        try {
            ICEOutput iceOutput = null; // the ICEOutput instance, received from the ICE Server

            Callback[] callbacks = new Callback[1];
            callbacks[0] = new ICECallback();
            callbackHandler.handle(callbacks);
            referenceID = ((ICECallback) callbacks[0]).getParameter("referenceID");

            String reason = ((ICECallback) callbacks[0]).getReason();

            Hashtable<String,String> parameters = new Hashtable<String,String>();
            if (referenceID != null) {
                parameters.put("referenceID", referenceID);
            }
            if (reason != null) {
                parameters.put("reason", reason);
            }
            //
            // create and send the LOGOFF input message
            //
            ICEInput iceInput = iceInputFactory.makeICEInput("LOGOFF", parameters);
            connection.sendMessage(iceInput);
            log(ICELog.DEBUG, "Sent ICE-INPUT message: " + newLine() + iceInput.toString());

            // receive the output messages - could be partial - until the message end
            while (true) {
                iceOutput = connection.receiveMessage(referenceID, timeout);
                log(ICELog.DEBUG, "Received ICE-OUTPUT message: " + newLine() + iceOutput.toString());
                String TagData = iceOutput.getData();
                boolean error = iceOutput.getError();
                int status = iceOutput.getStatus();
                if (error) {
                    switch (status) {
                        case 901 :
                        case 902 :
                        case 903 :
                        case 904 :
                        case 951 :
                            log(ICELog.NOTICE, TagData);
                            return false;
                        default :
                            log(ICELog.NOTICE, "Unknown status code: " + status);
                            loggedOn = false;
                            break;
                    }
                }
                else {
                    switch (status) {
                        case 401 :
                            log(ICELog.DEBUG, TagData + " starts.");
                            break;
                        case 0 :
                            log(ICELog.DEBUG, TagData);
                            loggedOn = true;
                            break;
                        case 402 :
                            log(ICELog.DEBUG, TagData + " ends.");
                            return true;
                        default :
                            log(ICELog.ERROR, "Unknown status code: " + status);
                            loggedOn = false;
                            break;
                    }
                }
            }
        }
        catch (ICEMessageException e) {
            log(ICELog.ERROR, e.getMessage());
            return false;
        }
        catch (IOException e) {
            log(ICELog.ERROR, e.getMessage());
            return false;
        }
        catch (InterruptedException e) {
            log(ICELog.ERROR, e.getMessage());
            return false;
        }
        catch (UnsupportedCallbackException e) {
            log(ICELog.ERROR, e.getMessage());
            // Only a missing callback capability is raised as an exception; every other failure
            // returns false.
            throw new FailedLoginException(e.getMessage());
        }
    }

    /**
     * Stores data for the successfully logged in subject into the data map, to be used by other Login Modules or applications.
     */
    public void saveData() {
        // The password stored here is the one returned by the server, not the hashed one that was
        // sent.
        sharedState.put("ICEConnection", connection);
        sharedState.put("ICEProperties", iceProperties);
        sharedState.put("userID", user);
        sharedState.put("userPWD", userPWD);
        sharedState.put("userHome", userHome);
        sharedState.put("userFullName", userFullName);
        sharedState.put("userGroup", userGroup);
        sharedState.put("userExpiry", new Long(userExpiry));
    }

    /**
     * Retrieves data for the successfully logged in subject from the data map, to be used by other Login Modules or applications.
     */
    public void retrieveData() {
        // Only keys that are present are copied; other fields keep their current values.
        // "isEncrypted" must be the string "true", in any case, to skip hashing. A present
        // "ICEConnection" makes login() reuse that connection instead of connecting.
        if (sharedState.containsKey("userID")) {
            user = (String) sharedState.get("userID");
        }
        if (sharedState.containsKey("userPwd")) {
            password = (String) sharedState.get("userPwd");
        }
        if (sharedState.containsKey("isEncrypted")) {
            encrypted = "true".equalsIgnoreCase((String) sharedState.get("isEncrypted"));
        }
        if (sharedState.containsKey("encryption")) {
            encryption = (String) sharedState.get("encryption");
        }
        if (sharedState.containsKey("ICEConnection")) {
            connection = (ICEConnect) sharedState.get("ICEConnection");
        }

        if (sharedState.containsKey("customParameter")) {
            customParameterString = (String) sharedState.get("customParameter");
        }
    }

    private void closeConnection() throws IOException {
        // Ownership rule: a connection found under "ICEConnection" in the shared state belongs to
        // another module and stays open. saveData() writes that key too, so after a successful
        // login this method no longer closes the connection.
        if (!sharedState.containsKey("ICEConnection")) {
            log(ICELog.DEBUG, "Closing ICE Connection.");
            connection.close();
        }
        else {
            log(ICELog.DEBUG, "ICE Connection received from other module. Cannot close.");
        }
    }

    private void log(int logLevel, String message) {
        // Messages are dropped until login() has obtained a log from the callback.
        if (log != null) {
            log.log(logLevel, this, message);
        }
    }

    private String newLine() {
        if (log != null) {
            return log.newLine();
        }
        else {
            // Falls back to the platform separator while no log is set.
            return System.getProperty("line.separator");
        }
    }

    public String toString() {
        return "[" + getClass().getName() + "]";
    }

}
