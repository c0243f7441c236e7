package com.soldetix.muse.proxy.util.http.authorization;

import com.soldetix.ice.util.ICEBase64;

import java.io.Serializable;

/**
 * Manages authorization using Basic format
 */

public class AuthorizationBasic implements Cloneable, Serializable {

  private static final long serialVersionUID = 1L;

	/** user name value */
	private String userName = "";

	/** user password value */
	private String userPassword = "";

  /**
   * The constructor
   * It receives user name and user password as parameter
   */
  public AuthorizationBasic(String userName, String userPassword)
  {
   // Null name or password becomes an empty string, so the header always encodes a "user:password"
   // pair, e.g. a null password gives "user:".
   if ( userName == null ) userName = "";
   if ( userPassword == null ) userPassword = "";

   this.userName = userName;
   this.userPassword = userPassword;
  }

  /**
   * Returns the authorization value used in the HTTP headers
   */
  public String computeAuthorization()
  {
   // Bytes use the platform default charset, so non-ASCII credentials encode differently across
   // platforms.
   return "Basic " + ICEBase64.encode(new String(userName + ":" + userPassword).getBytes());
  }

	/**
	 * Makes clone for the current object
	 * @return cloned object
	 */
	public Object clone() throws CloneNotSupportedException {
		return new AuthorizationBasic(userName, userPassword);
	}
}
