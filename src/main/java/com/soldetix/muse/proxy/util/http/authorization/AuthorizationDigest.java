package com.soldetix.muse.proxy.util.http.authorization;

import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 *	Manages authorization using Digest format
 */

public class AuthorizationDigest implements Cloneable, Serializable {

  private static final long serialVersionUID = 1L;

	/** user name value */
	private String userName = null;
	/** user password name value */
	private String userPassword = null;
	/** nonce value */
	private String nonce = null;
	/** algorithm value */
	private String algorithm = null;
	/** realm value */
	private String realm = null;
	/** client generated nonce */
	private String cNonce = null;
	/** request method */
	private String requestMethod = null;
	/** requested resource */
	private String requestURI = null;
	/** nonce count */
	private String nc = null;
	/** counts the requests for current authentication */
	private int requestsCounter = 0;
	/** quality of protection */
	private String qop = null;
	/** opaque */
	private String opaque = null;

  /**
   * The constructor
   */
  public AuthorizationDigest(String userName, String userPassword)
  {
   this.userName = userName;
   this.userPassword = userPassword;
  }

  /**
   * Processes and set nc value
   */
  public void computeNc(int requestNumber)
  {
   nc = Integer.toHexString(requestNumber);
   String zero = "";
   int ncBitsNumber = 8;
   // Left-pads to 8 hex digits, e.g. request 26 gives "1a" and then "0000001a".
   for (int i=0; i<ncBitsNumber-nc.length(); i++) {
			zero += "0";
	 }
	 nc = zero + nc;
  }

  /**
   * computes the value for the next nc request
   */
  public void computeNc()
  {
   // restart the counter when it reached its limit or went negative
   if ( requestsCounter == Integer.MAX_VALUE || requestsCounter < 0 ) requestsCounter = 0;
   // The counter is raised before use, so the first nc sent is "00000001" and the value never
   // reaches 0.
   requestsCounter++;
   computeNc(requestsCounter);
  }

  /**
   * Builds and sets the value of the client nonce, using random generator
   */
  private void computeCNonce() {

 		cNonce = "";

 		SecureRandom generator = new SecureRandom();
 		// Each of the 32 draws adds one hex digit (0 to f), so the client nonce is always 32
 		// characters long.
 		for ( int i = 0 ; i < 32 ; i++ ) cNonce += Integer.toHexString(generator.nextInt(16));
 	}

  /**
   * Builds the message digest
   */
  public String computeMessageDigest() throws Exception
  {
    // A fresh client nonce is made on every call, so it always replaces any value set through
    // setCNonce.
    computeCNonce();
    StringBuilder messageDigestBuilder = new StringBuilder();

    // The field list depends on qop: without qop, cnonce, nc and qop are left out, matching the
    // shorter digest in computeRequestDigest.
    String [][] values = (String [][]) null;
    if ( qop != null )
    {
     values = new String [][] { { "username", userName }, { "realm", realm }, { "nonce", nonce },
                                { "uri", requestURI }, { "cnonce", cNonce }, { "nc", nc },
                                { "response", computeRequestDigest() }, { "algorithm", algorithm }, { "qop", qop }, { "opaque", opaque } };
    }
    else
    {
     values = new String [][] { { "username", userName }, { "realm", realm }, { "nonce", nonce },
                                { "uri", requestURI }, { "response", computeRequestDigest() }, { "algorithm", algorithm }, { "opaque", opaque } };
    }

    for ( int i = 0 ;  i < values.length ; i++ )
    {
     String currentName = values [ i ][ 0 ];
     String currentValue = values [ i ][ 1 ];
     // Null fields such as a missing opaque or realm are left out instead of being written as
     // empty values.
     if ( currentValue != null )
     {
      if ( messageDigestBuilder.length() > 0 ) messageDigestBuilder.append(",");

      boolean appendQuotes = true;
      // nc and algorithm are the only fields written without quotes.
      if ( currentName.equals("nc") || currentName.equals("algorithm") ) appendQuotes = false;

      messageDigestBuilder.append(currentName);
      messageDigestBuilder.append("=");

      if ( appendQuotes == true ) messageDigestBuilder.append("\"");
      messageDigestBuilder.append(currentValue);
      if ( appendQuotes == true ) messageDigestBuilder.append("\"");
     }
    }

    return messageDigestBuilder.toString();
  }

  /**
   * Computes the request digest (the response value)
   */
  private String computeRequestDigest() throws Exception
  {
    String response = null;

    String KD = null;
    String A1 = null;

    // no algorithm given: default to MD5
    if ( algorithm == null ) algorithm = "MD5";

    // MD5-sess uses the MD5 hash function
    MessageDigest mdigest = MessageDigest.getInstance(algorithm.equals("MD5-sess") ? "MD5" : algorithm);

    if ( algorithm.equals("MD5-sess") )
    {
     // For MD5-sess, A1 holds the hash of user:realm:password followed by nonce and cNonce, so the
     // result changes with every new client nonce.
     A1 = MuseProxyServerUtils.toHexString(mdigest.digest((userName + ":" + realm + ":" + userPassword).getBytes())) + ":" + nonce + ":" + cNonce;
    }
    else
    {
     A1 = userName + ":" + realm + ":" + userPassword;
    }
    String HA1 = MuseProxyServerUtils.toHexString(mdigest.digest(A1.getBytes()));

    // requestMethod must be set before this runs, or a NullPointerException is thrown.
    String A2 = requestMethod.toUpperCase() + ":" + requestURI;
    // the entity body is not hashed, so the "auth-int" option is not supported
    String HA2 = MuseProxyServerUtils.toHexString(mdigest.digest(A2.getBytes()));

    if ( qop != null )
    {
      // Uses nc and cNonce as set at this point, so computeNc should run before
      // computeAuthorization for each request.
      KD = HA1 + ":" + nonce + ":" + nc + ":" + cNonce + ":" + qop + ":" + HA2;
    }
    else
    {
      KD = HA1 + ":" + nonce + ":" + HA2;
    }

    response = MuseProxyServerUtils.toHexString(mdigest.digest(KD.getBytes()));

    return response;
  }

  /**
   * Returns the authorization value used in the HTTP headers
   */
  public String computeAuthorization() throws Exception
  {
   // Each call makes a new client nonce but leaves nc unchanged.
   return "Digest " + computeMessageDigest();
  }



  /**
   * Sets nonce value
   */
  public void setNonce(String nonce)
  {
   this.nonce = nonce;
  }

	/**
	 * Returns nonce value
	 */
	public String getNonce(){
		return nonce;
	}
  /**
   * Sets algorithm value
   */
  public void setAlgorithm(String algorithm)
  {
   this.algorithm = algorithm;
  }

  /**
   * Sets realm value
   */
  public void setRealm(String realm)
  {
   this.realm = realm;
  }

  /**
   * Sets cNonce value
   */
  public void setCNonce(String cNonce)
  {
   this.cNonce = cNonce;
  }

  /**
   * Sets request method value
   */
  public void setRequestMethod(String requestMethod)
  {
   this.requestMethod = requestMethod;
  }

  /**
   * Sets request URI value
   */
  public void setRequestURI(String requestURI)
  {
   this.requestURI = requestURI;
  }

  /**
   * Sets nc value
   */
  public void setNc(String nc)
  {
   this.nc = nc;
  }

  /**
   * Sets qop value
   */
  public void setQop(String qop)
  {
   this.qop = qop;
  }

  /**
   * Sets opaque value
   */
  public void setOpaque(String opaque)
  {
   this.opaque = opaque;
  }

  /**
   * Sets requests counter
   */
  public void setRequestCounter(int requestCounter)
  {
   requestsCounter = requestCounter;
  }

	/**
	 * Makes clone for the current object
	 * @return cloned object
	 */
	public Object clone() throws CloneNotSupportedException {
		AuthorizationDigest authtorizationDigestClone = new AuthorizationDigest(userName, userPassword);

    authtorizationDigestClone.setNonce(nonce);
    authtorizationDigestClone.setAlgorithm(algorithm);
    authtorizationDigestClone.setRealm(realm);
    authtorizationDigestClone.setCNonce(cNonce);
    authtorizationDigestClone.setRequestMethod(requestMethod);
    authtorizationDigestClone.setRequestURI(requestURI);
    authtorizationDigestClone.setNc(nc);
    // The counter is copied with the other fields, so the clone goes on counting from the same nc
    // instead of starting again.
    authtorizationDigestClone.setRequestCounter(requestsCounter);
    authtorizationDigestClone.setQop(qop);
    authtorizationDigestClone.setOpaque(opaque);

		return authtorizationDigestClone;
	}


}
