package com.soldetix.ice.util.sip2.sessions;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.sip2.SIPClient;
import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPSession;
import com.soldetix.ice.util.sip2.messages.SIPLogin;
import com.soldetix.ice.util.sip2.messages.SIPLoginResponse;
import com.soldetix.ice.util.sip2.messages.SIPSCStatus;
import com.soldetix.ice.util.telnet.TelnetWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This Class is for SIP transmission made using a telnet session
 */
public class TelnetSIP extends SIPSession {
    private final String source = "TelnetSIP";
    private static final String HOST = "sip-telnet.example";
    private static final int PORT = 23;
    private static final String USER_ID = "USER_PLACEHOLDER";
    private static final String USER_PWD = "PASSWORD_PLACEHOLDER";
    private static final int TIMEOUT = 10000; // 10 seconds
    private static final int RETRY_NO = 3;

    /** TelnetSIP properties */
    private String host = HOST;
    private int port = PORT;
    private String userID = USER_ID;
    private String userPWD = USER_PWD;
    private int timeout = TIMEOUT;
    private int retryNo = RETRY_NO;
    private String configurationFileName = null;
    private boolean runnable = true;
    private String itemIdentifier = null;
    private String istitutionID = null;

    /** sub-protocol used over telnet protocol */
    private TelnetWrapper telnet = null;
    private InputStream in = null;
    private OutputStream out = null;

    /** SIP specific data */
    private SIPConfiguration configuration = null;
    private SIPClient client = null;
    private boolean errorDetectionMode = false;


    /**
     * This method allows access to protocol implementation
     */
    public SIPClient getClient() {
    return client;
    }

    /**
     * SIPConfiguration getter. It creates it when not set previously.
     */
    public SIPConfiguration getSIPConfiguration() {
    if (null == configuration) {
        configuration = new SIPConfiguration(errorDetectionMode);
    }

    return configuration;
    }

    public synchronized void loadConfiguration( String configurationFileName) throws ClassNotFoundException, IOException, IllegalAccessException, InstantiationException {
        // A null name leaves every current setting in place.
        if (null == configurationFileName) {
            return;
        }

    ICEConfiguration configuration = null; 
    configuration = ICEConfigurationFactory.makeConfiguration();
    configuration.load( configurationFileName);

    host = configuration.getValue( "HOST", HOST);
    port = Integer.parseInt(configuration.getValue( "PORT", String.valueOf(PORT)));
    userID = configuration.getValue( "USER_ID", USER_ID);
    userPWD = configuration.getValue( "USER_PWD", USER_PWD);
    timeout = Integer.parseInt(configuration.getValue( "TIMEOUT", String.valueOf(TIMEOUT)));
    retryNo = Integer.parseInt(configuration.getValue( "RETRY_NO", String.valueOf(RETRY_NO)));

    // The telnet wrapper and configuration are rebuilt here, so any open session is left using the
    // old ones.
    telnet = new TelnetWrapper( timeout);
    // errorDetectionMode is not read from the file; the current field value is used.
    this.configuration = new SIPConfiguration(errorDetectionMode);
    }

    private boolean abortSession = false;
    private Object inOutSync = new Object();
    private boolean sessionOpened = false;

    /**
     * Open the Telnet session and login, with the internal settings
     */
    public synchronized void openSession() throws IOException, SIPException {
        // A close made before this open started does not abort it.
        synchronized(inOutSync) {
            abortSession = false;
        }
        // telnet is null unless loadConfiguration or the full constructor ran, so openSession on a
        // bare instance fails here.
        telnet.connect( host, port);

        // input/output streams exchanged in a synchronized block to avoid
        // concurrency problems
        synchronized(inOutSync) {
            // closeSession may run from another thread during connect; this aborts the open and
            // clears the flag so the next open can go on.
            if (abortSession) {
                telnet.getInputStream().close();
                telnet.getOutputStream().close();
                sessionOpened = false;
                abortSession = false;
                return;
            }

            in = telnet.getInputStream();
            out = telnet.getOutputStream();
        }

        telnet.login( userID, userPWD);
        telnet.setPrompt( "");

        // Waits for one of the three replies; only a reply holding "READY" counts as a login.
        String s = telnet.waitfor( new String[] { "READY", "Login incorrect", "You entered an invalid login name or password."});
        if (null == s || -1 == s.indexOf("READY")) {
            throw new SIPException( 7, "You entered an invalid login name or password.");
        } else {
            // The client uses configuration as set at construction or load, not the one
            // getSIPConfiguration might create.
            client = new SIPClient( configuration, in, out, timeout, retryNo);
        }
        synchronized(inOutSync) {
            // A close that came in during login leaves sessionOpened false, though the client is
            // already built.
            if (abortSession) {
                return;
            }
            sessionOpened=true;
        }
    }


    /**
     * Close the telnet session
     */
    public void closeSession() throws IOException {
        // The streams are closed under the same lock openSession uses, so a close can never fall
        // between getting in and getting out.
        synchronized(inOutSync) {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }

            // Sets the abort flag; openSession clears it when it starts, so only an open already
            // running is aborted.
            abortSession = true;
            sessionOpened=false;
        }
        // The client is closed outside the lock, so a slow client close does not block
        // openSession.
        if (client != null) {
            client.closeSession();
        }
    }

    /** TelnetSIP constructor */
    public TelnetSIP() {
    }


    /**
     * @see TCPIPSIP constructor for other parameters
     * @param host the host name
     * @param port the host port
     * @param userID the user name
     * @param userPWD  the user password
     * @param timeout the maximum time to be waited for telnet answers
     * @param retryNo the number of retrials for each data transmision
     * @param errorDetectionMode switch controlling the checksum mechanism
     */
    public TelnetSIP( String host, int port, String userID, String userPWD, int timeout, int retryNo, boolean errorDetectionMode) {
        this.host = host;
    	this.port = port;
    	this.userID = userID;
      	this.userPWD = userPWD;
    	this.timeout = timeout;
    	this.retryNo = retryNo;
    	this.errorDetectionMode = errorDetectionMode;

        // Building the wrapper here means openSession works without loadConfiguration.
        telnet = new TelnetWrapper(timeout);
        configuration = new SIPConfiguration(errorDetectionMode);
    }


    public static void main( String[] args) {
        try { 
	    	// A timeout of 0 is passed straight to the telnet wrapper.
	    	TelnetSIP sip = new TelnetSIP( "sip-telnet.example", PORT, "USER_PLACEHOLDER", "PASSWORD_PLACEHOLDER", 0, RETRY_NO, false);
	    	sip.openSession();

	    	// login
	    	SIPLogin sipLogin = new SIPLogin( sip.getSIPConfiguration(), "0", "0", "USER_PLACEHOLDER", "PASSWORD_PLACEHOLDER", "LOCATION");
		    	SIPLoginResponse sipLoginR = sip.login( sipLogin);
		    	if ( !sipLoginR.sucessfullLogin()) {
                	return;
            	}

            	// self check status
            	SIPSCStatus sipSCStatus = new SIPSCStatus( sip.getSIPConfiguration(), "0", "222", "2.00");
            	sip.SCStatus( sipSCStatus);

            	// close connection
            	sip.closeSession();
        } catch( SIPException ex) {
            ex.printStackTrace();
            System.out.println( "\n " + ex.getMessage());
            System.out.println( "\n " + ex.getDetailedMessage());
            System.out.println( "\n " + ex.getErrorCode());
        } catch( Throwable ex) {
            ex.printStackTrace();
            System.out.println( "\n " + ex.getMessage());
        }
    } // main
} // class
