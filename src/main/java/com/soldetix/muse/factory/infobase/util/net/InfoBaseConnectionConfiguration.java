package com.soldetix.muse.factory.infobase.util.net;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

/**
 * InfoBase configuration class. Used to make connections to InfoBase servers.
 *
 */
public class InfoBaseConnectionConfiguration {

    /**
	 * Default connection configuration parameters
	 */
	public static final String HOST = "localhost";
	public static final int PORT = 8005;
    /**
     * The placeholder is left unexpanded here; whoever reads the configuration must substitute it.
     */
    public static final String KEYSTORE = "${MUSE_HOME}/factory/infobase.keystore";
    public static final String KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";    
    /**
     * Resolved once at class load from the JVM's security settings.
     */
    public static final String KEY_MANAGER_FACTORY = KeyManagerFactory.getDefaultAlgorithm();
    public static final boolean USE_SSL = false;
    private String id = null;
    private boolean enabled = true;
    private String host = HOST;
	private int port = PORT;
    private boolean useSSL = USE_SSL;
    private String keyStore = null;
    private String keyStorePass = null;
    private String keyManagerFactory = KEY_MANAGER_FACTORY;
    /**
     * Milliseconds; 3600000 equals one hour, matching the connection default.
     */
    private int timeout = 3600000;
    /**
     * Higher or lower priority ordering is decided by the code that selects among configurations,
     * not here.
     */
    private int priority = 0;
    private Map loginParameters = new HashMap();
    /**
	 * Creates a configuration object
	 * @param id
     * @param enabled true if the connection configuration can be used
     * @param priority the connection priority
     * @param host
     * @param port
	 * @param timeout the timeout when waiting for response
	 * @param userID 
	 * @param userPassword
     * @param customLoginParameters are the extra parameters 
     * @param useSSL true if is a SSL connection
     * @param keyStore
     * @param keyStorePass
	 */
	public InfoBaseConnectionConfiguration(String id, boolean enabled, int priority, String host, int port, int timeout, String userID, String userPassword, Map customLoginParameters, boolean useSSL, String keyStore, String keyStorePass){
        // keyManagerFactory is not a parameter, so it stays at the JVM default algorithm until
        // setKeyManagerFactory is called.
        this.id = id;
        this.enabled = enabled;
        this.priority = priority;
		this.host = host;
		this.port = port;
		this.timeout = timeout;
        this.useSSL = useSSL;
		setUserID(userID);
		setUserPassword(userPassword);
        // Custom parameters are applied after the user id and password, so matching keys in the
        // map override those arguments.
        if (customLoginParameters != null) {
            loginParameters.putAll(customLoginParameters);
        }
        this.keyStore = keyStore;
        this.keyStorePass = keyStorePass;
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
    	// A null user id removes the entry; HashMap would accept null but callers then see no key
    	// rather than a null value.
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
    	// Null becomes an empty string so getUserPassword never returns null unless the map is
    	// replaced.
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
     * @return true if the connection configuration can be used, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }
    /**
     * Set true if the connection configuration can be used, false otherwise
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * @return the id
     */
    public String getId() {
        return id;
    }
    /**
     * Set the unique identifier
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }
    /**
     * @return the keyManagerFactory
     */
    public String getKeyManagerFactory() {
        return keyManagerFactory;
    }
    /**
     * @param keyManagerFactory the keyManagerFactory to set
     */
    public void setKeyManagerFactory(String keyManagerFactory) {
        this.keyManagerFactory = keyManagerFactory;
    }
    /**
     * @return the keyStore
     */
    public String getKeyStore() {
        return keyStore;
    }
    /**
     * @param keyStore the keyStore to set
     */
    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }
    /**
     * @return the keyStorePass
     */
    public String getKeyStorePass() {
        return keyStorePass;
    }
    /**
     * @param keyStorePass the keyStorePass to set
     */
    public void setKeyStorePass(String keyStorePass) {
        this.keyStorePass = keyStorePass;
    }
    /**
     * @return the loginParameters
     */
    public Map getLoginParameters() {
        // Returns the live map, so changes by the caller alter this configuration.
        return loginParameters;
    }
    /**
     * @param loginParameters the loginParameters to set
     */
    public void setLoginParameters(Map loginParameters) {
        // Replaces the map that holds userID and userPwd; a null argument makes the user and
        // password accessors throw.
        this.loginParameters = loginParameters;
    }
    /**
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }
    /**
     * @param priority the priority to set
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }
    /**
     * @return the useSSL
     */
    public boolean isUseSSL() {
        return useSSL;
    }
    /**
     * @param useSSL the useSSL to set
     */
    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }
 

}
