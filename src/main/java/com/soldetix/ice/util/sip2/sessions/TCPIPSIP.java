package com.soldetix.ice.util.sip2.sessions;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.sip2.SIPClient;
import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPSession;
import com.soldetix.ice.util.sip2.messages.SIPLogin;
import com.soldetix.ice.util.sip2.messages.SIPLoginResponse;
import com.soldetix.ice.util.sip2.messages.SIPPatronInformation;
import com.soldetix.ice.util.sip2.messages.SIPPatronInformationResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** TCPIPSIP establishes and handles a TCP/IP link for adding media functionality to the base SIPSession class
 */
public class TCPIPSIP extends SIPSession {
  /** the protocol implementation */
  private SIPClient               client           = null;

  /** TCP/IP link properties */
  protected      String host             = null;
  protected      int    port             = -1;
  protected      String userID           = "";
  protected      String userPWD          = "";
  /**
   * Defaults are used when neither the full constructor nor loadConfiguration sets them: 10000 ms
   * and 3 retries.
   */
  protected      int    timeout          = 10000;
  protected      int    retryNo          = 3;

  /** socket on machine level */
  protected      Socket       socket           = null;

  /** the input/output streams */
  protected      InputStream  in               = null;
  protected      OutputStream out              = null;

  /** SIP specific data */
  protected      SIPConfiguration    configuration    = null;
  protected      boolean errorDetectionMode = false;


  /** Default SIPConfiguration getter
   */
  public synchronized SIPConfiguration getSIPConfiguration() {
    // Created lazily, so errorDetectionMode must be set before the first call; later changes do
    // not reach a configuration already built.
    if ( this.configuration == null) {
      this.configuration = new SIPConfiguration( this.errorDetectionMode);
    }
    return this.configuration;
  }

  /*
   * @return the client
   */
  public SIPClient getClient() {
    return client;
  };

  /** TCPIPSIP constructor.
   */
  public TCPIPSIP() {
  }

  /** Constructor with all necessary fields
   *  @param host a String representing the machine name or IP address of the host machine.
   *  @param port an integer representing the port where the host process is listening for connection
   *  @param userID the user's userID for login
   *  @param userPWD the user's password for login
   *  @param timeout set the default timeout for every operation  in miliseconds
   *  @param retryNo specify the number of retries performed for every operation
   *  @param errorDetectionMode a boolean used to switch on/off error detection
   */
  public TCPIPSIP( String host, int port, String userID, String userPWD, int timeout, int retryNo, boolean errorDetectionMode) {
    this.host = host;
    this.port = port;
    this.userID = userID;
    this.userPWD = userPWD;
    this.timeout = timeout;
    this.retryNo = retryNo;
    this.errorDetectionMode = errorDetectionMode;
  }

  /**
   * @param configurationFileName the login information and SIP configuration for the current instance
   * @throws ClassNotFoundException
   * @throws IOException
   * @throws IllegalAccessException
   * @throws InstantiationException
   */
  public synchronized void loadConfiguration( String configurationFileName) throws ClassNotFoundException, IOException, IllegalAccessException, InstantiationException {
    ICEConfiguration crtCfg = null;
    crtCfg = ICEConfigurationFactory.makeConfiguration();
    crtCfg.load( configurationFileName);
    host = crtCfg.getValue( "HOST", "127.0.0.1");
    // A non-numeric PORT, TIMEOUT or RETRY_NO value throws NumberFormatException out of this
    // method.
    port = Integer.parseInt( crtCfg.getValue( "PORT", "6001"));
    userID = crtCfg.getValue( "USER_NAME", "");
    userPWD = crtCfg.getValue( "USER_PASSWORD", "");
    timeout = Integer.parseInt( crtCfg.getValue( "TIMEOUT", String.valueOf(10000)));
    retryNo = Integer.parseInt( crtCfg.getValue( "RETRY_NO", String.valueOf(3)));
    // Only "on", in any case, switches error detection on; any other value leaves it off.
    errorDetectionMode = crtCfg.getValue( "ERROR_DETECTION_MODE", "off").equalsIgnoreCase( "on");
  }


  /** Open the TCP link using the internal settings
   */
  public synchronized void openSession() throws IOException, SIPException {
    // Opening again without closing replaces the socket, streams and client without closing the
    // old ones.
    this.socket = new Socket( this.host, this.port);
    this.in = this.socket.getInputStream();
    this.out = this.socket.getOutputStream();
    // The client shares the socket streams, so closeSession must close the client before the
    // streams.
    this.client = new SIPClient( this.getSIPConfiguration(), this.in, this.out, this.timeout, this.retryNo);
  } // openSession


  /** Close the session. I will close Input and Output streams
   */
  public synchronized void closeSession() throws IOException {
    // Each resource is null-checked, so closing twice or before opening does nothing.
    if ( this.client != null) 
      this.client.closeSession();

    if ( this.in != null) 
      this.in.close();
    if ( this.out != null)
      this.out.close();

    if (this.socket != null)
      this.socket.close();

    // Fields are cleared so that a later openSession starts from a fresh socket.
    this.in = null;
    this.out = null;
    this.socket = null;
    this.client = null;
  } // closeSession


  /** method for tests
   */
  public static void main( String[] arg) {
    try {
      TCPIPSIP sip = new TCPIPSIP( "sip-host.example", 6001, "sipuser", "PASSWORD_PLACEHOLDER", 10000, 3, false);
      sip.openSession();

      // login
      SIPLogin lg = new SIPLogin( sip.getSIPConfiguration(), "0", "0", "sipuser", "PASSWORD_PLACEHOLDER", "620");
      SIPLoginResponse lr = sip.login( lg);
      // Nothing else is sent once the login is refused.
      if ( !lr.sucessfullLogin()) {  // SIP_Login incorrect, can't continue
        return;
      }

      // patron information
      SIPPatronInformation pi = new SIPPatronInformation( sip.getSIPConfiguration(), "001", "20010726    155500", "Y         ", "107", "12", null, null, "1", "1");
      SIPPatronInformationResponse pir = sip.patronInformation( pi);

      System.out.println( pir.fieldsToString());
      // holdItems -> get the 1st and 2nd elements
      String holdItems = pir.getFieldValue( "AS", 1);
      System.out.println( "holdItems[1]=" + holdItems);
      holdItems = pir.getFieldValue( "AS", 2);
      System.out.println( "holdItems[2]=" + holdItems);

      // close connection
      sip.closeSession();
    } catch( Throwable ex) {
        ex.printStackTrace();
    }
  } // main
} // class
