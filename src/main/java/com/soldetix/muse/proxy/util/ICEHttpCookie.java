package com.soldetix.muse.proxy.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * A class to represents an HTTP cookie. Supports both Netscape version 0 and RFC2965 version 1 cookies. 
 * The class contains many constants (with self-explanatory names) that are used to set some standard
 * aspects of a cookie.
 *
 */
public final class ICEHttpCookie  implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	
	// all constants are from the version 1 of the RFC2965 specs
	public final static byte[] DEFAULT_NAME = new byte[0]; // used to instantiate a cookie with default parameters;
	public final static byte[] DEFAULT_VALUE = new byte[0]; // used to instantiate a cookie with default parameters;
	public final static boolean DEFAULT_DISCARD_VALUE = false; // by default the cookie does not need to be discarded
	public final static long MAX_AGE_UNSPECIFIED = -1;
	public final static boolean SECURE_COOKIE = false; // by default, a cookie is not a secure one
	public final static int VERSION = 1; // by default, a cookie is built using the RFC2965 conventions
	public final static String ANY_DOMAIN = ""; // by default, a cookie's domain is irrelevant
	public final static byte[] ANY_DOMAIN_B = new byte[0]; // by default, a cookie's domain is irrelevant
	public final static String ANY_PATH = "/"; // by default, a cookie's path is irrelevant
	public final static boolean HTTP_ONLY = false; // by default, a cookie is readable also by Javascript etc. and not just at the HTTP level
	
	private byte[] name = DEFAULT_NAME; // name of the cookie, e.g. name = 'cookie2'
	private byte[] value = DEFAULT_VALUE; // value of the cookie, e.g. value = 'two'
	private String comment = null; // the cookie's comment, may be null
	private String commentURL = null; // the cookie's comment URL; may be null
	
	// the cookie's expiration date in the format "Wdy, DD-Mon-YY HH:MM:SS GMT", may be null
	private String expires = null;	
	private boolean discard = DEFAULT_DISCARD_VALUE; // should the cookie be discarded (at the end of the session)?
	private long maxAge = MAX_AGE_UNSPECIFIED; // the cookie's max age (in seconds), -1 by default (not set)
	/**
	 * Stamped in both constructors and copied by clone, so a clone keeps the original's age for
	 * hasExpired.
	 */
	private long createdTime = -1; // created time, in milliseconds, of the cookie; this attribute will not be that of RFC2965 specs
	private String portList = null; // the allowed port list for the cookie; may be null
	private boolean secure = SECURE_COOKIE; // true if the cookie will only be send using secured protocol, false otherwise
	private int version  = VERSION; // which cookie version we're following (RFC2965 by default)
	private byte[] domain = ANY_DOMAIN_B; // valid domain(s) for the cookie
	private String path = ANY_PATH; // valid path(s) for thecookie, "/" by default
	private boolean httpOnly = HTTP_ONLY; // by default, a cookie is readable also by Javascript etc. and not just at the HTTP level
	
	/**
	 * Creates an ICEHttpCookie object with the specified name and value. The parameters name
	 * and value must confirm to HTTP/1.1 lexical specifications. The attributes secure, maxAge,
	 * discard, portList, version, comment, commentURL, expires will all have their default values.
	 * @param name the cookie name, NOT null.
	 * @param value the cookie value; if null, the default value is kept.
	 */
	public ICEHttpCookie(String name, String value) {
		// Sets the start point that hasExpired measures maxAge from.
		createdTime = Calendar.getInstance().getTimeInMillis();
		if (name != null) {
			try {
				this.name = name.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e) { }
		}
		else {
			// Name is required; a null name fails here instead of later in getName or hashCode.
			throw new NullPointerException();
		}
		
		if (value != null) {
			try {
				this.value = value.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e) { }
		}
	}
	
	/**
	 * Creates an ICEHttpCookie object with the specified name and value given as UTF-8 bytes.
	 * @param name the cookie name, NOT null.
	 * @param value the cookie value; if null, the default value is kept.
	 */
	public ICEHttpCookie(byte[] name, byte[] value) {
		// The arrays are stored as given, not copied, so later changes to the caller's arrays show
		// up in this cookie.
		createdTime = Calendar.getInstance().getTimeInMillis();
		if (name != null) {
			this.name = name;
		}
		else {
			throw new NullPointerException();
		}
		if (value != null) {
			this.value = value;
		}
	}
	
	/**
	 * Creates and returns a copy of this cookie object. 
	 */
	public Object clone() {
		 // Goes through the byte constructor, so the clone shares the name and value arrays with
		 // this cookie; a null value becomes DEFAULT_VALUE in the clone.
		 ICEHttpCookie cookieClone = new ICEHttpCookie(this.name, this.value);
		 cookieClone.setComment(comment);
		 cookieClone.setCommentURL(commentURL);
		 cookieClone.setExpirationDate(expires);
		 cookieClone.setDiscard(discard);
		 cookieClone.setMaxAge(maxAge);
		 // Must follow construction, because the constructor stamps the current time and would
		 // reset the cookie's age.
		 cookieClone.setCreatedTime(createdTime);
		 cookieClone.setPortlist(portList);
		 cookieClone.setSecure(secure);
		 cookieClone.setVersion(version);
		 // Passes the domain array itself, so the clone and this cookie share it.
		 cookieClone.setDomain(this.domain);
		 cookieClone.setPath(path);
		 cookieClone.setHTTPOnly(httpOnly);
		 return cookieClone;
	}
	
	/**
	 * This static function gives back true if and only if a cookie domain "domain"
	 * matches the host "host" according to the rules specified by RFC2965. Ex: domain 
	 * .acme.com matches host infopad.acme.com and not www.abc.com.
	 * Delegated to ProxyCookiesProcessor.domainMatches() 
	 */
	public static boolean domainMatches(String domain, String host) {
		return ProxyCookiesProcessor.domainMatches(domain, host);
	}
	
	/**
	 * Gives back true if and only if this cookie equals to the specified object.
	 * @see com.soldetix.muse.proxy.util.ProxyCookiesProcessor
	 */
	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof ICEHttpCookie)) {
			return false;
		}
		return ProxyCookiesProcessor.cookiesAreEqual(this, (ICEHttpCookie) obj);
	}
	
	/**
	 * Returns a hashcode of the cookie.
	 */
	public int hashCode() {
		// Name, value and path are lower-cased before hashing, so cookies that differ only in case
		// get the same hash.
		int result = 0;
		try {
			if (name != null) {
				result += new String(name, "UTF-8").toLowerCase().hashCode();
			}
			
			if (value != null) {
				result += new String(value, "UTF-8").toLowerCase().hashCode();
			}
		}
		catch (UnsupportedEncodingException e) { }
		// Path can be null after setPath(null), so it is checked here.
		if (path != null) {
			result += path.toLowerCase().hashCode();
		}
		return result;
	}

	/**
	 * Gives back the cookie name.
	 * @return the cookie name.
	 */
	public String getName() {
		// Constructors reject a null name, so this branch only guards against future setters.
		if (name == null) {
			return null;
		}
		try {
			return new String(this.name, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Gives back the cookie value, may be null. 
	 * @return the cookie value, may be null.
	 */
	public String getValue() {
		if (value == null) {
			return null;
		}
		try {
			return new String(this.value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Sets a new value for the cookie. Pass null as argument to set it to null.
	 * @param value the cookie new value.
	 */
	public void setValue(String value) {
		// Null is stored as is, unlike the constructors, which keep DEFAULT_VALUE on null.
		try {
			if (value == null) {
				this.value = null;
			}
			else {
				this.value = value.getBytes("UTF-8");
			}
		}
		catch (UnsupportedEncodingException e) { }
	}

	/**
	 * Gives back a description of this cookie.
	 * @return the cookie description, may be null.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Sets the description of this cookie, may be null.
	 * @param comment the cookie description, may be null.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Gives back the comment URL associated with this cookie.
	 * @return the comment URL, may be null.
	 */
	public String getCommentURL() {
		return commentURL;
	}

	/**
	 * Sets the comment URL associated with this cookie. May be null.
	 * @param commentURL the comment URL associated with this cookie.
	 */
	public  void setCommentURL(String commentURL) {
		this.commentURL = commentURL;
	}

	/**
	 * Gives back the cookie's expiration date, in the format Wdy, DD-Mon-YY HH:MM:SS GMT.
	 * May be null.
	 * @return the cookie's expiration date.
	 */
	public String getExpirationDate() {
		return expires;
	}

	/**
	 * Sets the cookie's expiration date. Must be specified in the format Wdy, DD-Mon-YY HH:MM:SS GMT.
	 * May be null.
	 * @param expires the cookie's expiration date.
	 */
	public void setExpirationDate(String expires) {
		this.expires = expires;
	}

	/**
	 * Gives back a boolean value indicating whether the Cookie should be discarded at the end of the session.
	 * @return true if the Cookie should be discarded at the end of the session, false otherwise.
	 */
	public boolean getDiscard() {
		return discard;
	}

	/**
	 * Sets the discard parameter for this cookie.
	 * @param discard which signals if the cookie should be discarded at the end of the session.
	 */
	public void setDiscard(boolean discard) {
		this.discard = discard;
	}

	/**
	 * Gives back the Cookie's maximum age (in seconds); a negative value indicates that the cookie's
	 * maximum age has not been set.
	 * @return the cookie's maximum age (in seconds).
	 */
	public long getMaxAge() {
		return maxAge;
	}

	/**
	 * Sets the amount of time the cookie can be allocated on the client. The maximum age is specified 
	 * in seconds. If value 0 is received,  the cookie will be immediately deleted. A negative value 
	 * indicates that the maximum age has not been set. 
	 */
	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}

	private void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	
	/**
	 * Gives back a boolean indicating if the cookies has expired.
	 * @return a boolean indicating if the cookies have expired.
	 */
	public boolean hasExpired() {
		// Zero means expire at once, whatever the creation time.
		if (maxAge == 0) {
			return true;
		}
		// Only exactly -1 means "not set"; other negative values fall through, and since the
		// elapsed seconds are never below zero they count as expired.
		if (maxAge == -1) {
			return false;
		}
		// Elapsed time in whole seconds, rounded down; for example, 2500 ms after creation gives
		// 2, so a maxAge of 2 has not yet expired.
		long second = (System.currentTimeMillis() - createdTime)/1000;
		
		// Strictly greater, so the cookie is still valid during the second that equals maxAge.
		if (second > maxAge) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gives back a list of port(s) for which the cookie can be returned to. Used
	 * by user agents when making contact with a server.
	 * @return a list of ports for which the cookie can be returned to.
	 */
	public String getPortlist() {
		return portList;
	}

	/**
	 * Sets a list of port(s) for which the cookie can be returned to. Used by user 
	 * agents when making contact with a server.
	 * @param portList a list of ports for which the cookie can be returned to.
	 */
	public void setPortlist(String portList) {
		this.portList = portList;
	}
	
	/**
	 * Gives back a boolean value indicating if the cookie should be used only for
	 * sending it over secure protocols.
	 * @return a boolean value indicating if the cookie should be used only for
	 * 	sending it over secure protocols.
	 */
	public boolean getSecure() {
		return secure;
	}

	/**
	 * Defines the cookie security. If true, then the cookie will only be send back 
	 * to the client (Internet Explorer and Netscape), if the client uses a secure 
	 * protocol, e.g. HTTPS. 
	 */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	/**
	 * Gives back the version of the protocol used during the communication.
	 * @return the version of the protocol used during the communication.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Defines the version of the cookie-protocol this cookie complies to. Version 0
	 * adheres to the original Netscape specification. Version 1, the default, strictly
	 * follows RFC 2965. 
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Gives back the domain for which the cookie is valid for.
	 * @return the domain for which the cookie is valid for, "" if default, may be null.
	 */
	public String getDomain() {
		if (this.domain == null) {
			return null;
		}
		try {
			return new String(this.domain, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// should never happen
			return "";
		}
	}

	/**
	 * Defines the distant server domain(s) for for which the cookie is useful. When 
	 * user agents make a request, they check if the host name matches the domain
	 * attribute.
	 */
	public void setDomain(String domain) {
		try {
			// Null clears the domain, and getDomain then returns null instead of "".
			if (domain == null) {
				this.domain = null;
			}
			else {
				this.domain = domain.getBytes("UTF-8");
			}
		} catch (UnsupportedEncodingException e) { }
	}

	/**
	 * Defines the distant server domain(s) for for which the cookie is useful. When 
	 * user agents make a request, they check if the host name matches the domain
	 * attribute.
	 */
	public void setDomain(byte[] domain) {
		// The array is kept as given, not copied.
		this.domain = domain;
	}

	
	/**
	 * Gives back the paths of the cookie. An URL intended for a certain server can
	 * only use a cookie if its url contains the path defined in the cookie.
	 * @returns the paths of the cookie.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Specifies the document that has to be served to use a cookie. A URL contains a
	 * cookie if its URL contains the specified path.
	 * @param path the cookie's certified path.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Used to define if the cookie is readable by the Javascript etc., or just
	 * by the HTTP.
	 * @param httpOnly true if you want the cookie to be readable just by the HTTP, false 
	 * 	otherwise.
	 */
	public void setHTTPOnly(boolean httpOnly) {
		this.httpOnly = httpOnly;
	}
	
	/**
	 * This method indicates if the cookie is just an HTTP cookie or also readable by
	 * Javascript etc.
	 * @return true if the cookie is readable just by the HTTP, false otherwise.
	 */
	public boolean isHTTPOnly() {
		return this.httpOnly;
	}
	
	/**
	 * Gives us a human-readable description of the cookie, in the format name=value. 
	 */
	public String toString() {
		try {
			// A value cleared with setValue(null) makes the whole text empty, not "name=".
			if ((name == null) || (value == null)) {
				return "";
			}
			return new String(name, "UTF-8") + "=" + new String(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {}
		return "";
		
	}
	public static void main(String[] args) throws UnsupportedEncodingException {
		String str = "";
		// Runs through each char from 128 to 65534, checking that encoding it to UTF-8 and back
		// gives the same text; it stops at the first mismatch.
		for (char i = 128; i < 65535; i++) {
			str = "" + i;
			byte[] b = str.getBytes("UTF-8");
			String res = new String(b, "UTF-8");
			if (!str.equals(res)) {
				System.out.println("difference:" + (int)i + " " + b[0]);
				break;
			}
		}
		System.out.println("end");
	}
}
