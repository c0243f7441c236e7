package com.soldetix.muse.proxy.util;

import java.util.Calendar;

/**
 * HTTP cookie
 */
public final class ICEHttpCookie implements Cloneable
{
  /**
   * Default cookie name ""
   */
  public final static String DEFAULT_NAME = "";

  /**
   * Default cookie value ""
   */
  public final static String DEFAULT_VALUE = "";

  /**
   * Default discard value false
   */
  public final static boolean DEFAULT_DISCARD_VALUE = false;

  /**
   * ICEHttpCookie max-age attribute is not specified
   */
  public final static long MAX_AGE_UNSPECIFIED = -1l;

  /**
   * Default - no secure cookie
   */
  public final static boolean SECURE_COOKIE = false;

  /**
   * Default version
   */
  public final static int VERSION = 1;

  /**
   * Represents the fact that a cookie applies to the domain when seen by client:
   * paths and subdomains of the domain from which the cookie is received will share it.
   *
   * Implementation specific (undocumented)
   */
  public final static String ANY_DOMAIN = "";

  /**
   * Represents the fact that a cookie applies to the path when seen by client.
   * When a cookie applies to "/", paths underneath will share it
   *
   * Implementation specific (undocumented)
   */
  public final static String ANY_PATH = "/";

  /**
   * Default value of the HTTPOnly attribute
   */
  public final static boolean HTTP_ONLY = false;

  /**
   * ICEHttpCookie name
   */
  private String name = DEFAULT_NAME;

  /**
   * ICEHttpCookie value
   */
  private String value = DEFAULT_VALUE;

  /**
   * Optional <code>Comment</code> attribute copy from Set-Cookie Header
   */
  private String comment = null;

  /**
   * Optional <code>CommentURL</code> attribute copy from Set-Cookie Header
   */
  private String commentURL = null;

  /**
   * Optional <code>Expires</code> attribute copy from Set-Cookie Header
   */
  private String expires = null;
  /**
   * Optional <code>Discard</code> attribute copy from Set-Cookie Header
   */
  private boolean discard = DEFAULT_DISCARD_VALUE;

  /**
   * Optional <code>Max-Age</code> attribute copy from Set-Cookie Header
   */
  private long maxAge = -1l;

  /**
   * this cookie creation time
   */
  private long createdTime = -1l;

  /**
   * Optional <code>Port</code> attribute copy from Set-Cookie Header
   */
  private String portList = null;

  /**
   * Default values are copied from the public constants so an unset attribute reads the same as
   * its documented default.
   */
  private boolean secure = SECURE_COOKIE;

  /**
   * This variable may have values sopecifing cookie version. The current allowable values are 0 and 1.
   */
  private int version = VERSION;

  /**
   * <code>domain</code> attribute copy from Set-Cookie Header, or internal domain
   * specifies effective Host name where the cookie comes from.
   */
  private String domain = ANY_DOMAIN;

  /**
   * <code>Path</code> attribute copy from Set-Cookie Header, or "/" if not
   * specifies in request
   *
   */
  private String path = ANY_PATH;

  /**
   * This variable contains the <code>HTTPOnly</code> attribute
   */
  private boolean httpOnly = HTTP_ONLY;

  /**
   * Constructor - must pass name and value to any cookie I will create
   *
   * @param name cookie name, must not be null
   * @param value cookie value, if value is not specified the default value
   *              will be set
   */
  public ICEHttpCookie(String name, String value)
  {
    // The creation time is taken before the null check, and clone overwrites it, so a copy keeps
    // the original cookie's age.
    createdTime = java.util.Calendar.getInstance().getTimeInMillis();

    if( name==null )
    {
      // A name is required; a null value only keeps the empty default.
      throw new NullPointerException();
    }

    this.name = name;

    if( value!=null )
    {
      this.value = value;
    }

  }


    /**
     * Clones a ICEHttpCookie object
     * @return Object a clone object of the instance
     */
    @Override
	public Object clone()
    {
        // Passes through the constructor so a null name fails here too; every field is then
        // copied, including the private creation time.
        ICEHttpCookie hltCookie = new ICEHttpCookie(name,value);

        hltCookie.setComment(comment   );
        hltCookie.setCommentURL(commentURL);
        hltCookie.setExpirationDate(expires);
        hltCookie.setDiscard(discard);
        hltCookie.setMaxAge(maxAge);
        hltCookie.setCreatedTime(createdTime);
        hltCookie.setPortlist(portList);
        hltCookie.setSecure(secure);
        hltCookie.setVersion(version);
        hltCookie.setDomain(domain);
        hltCookie.setPath(path);
        hltCookie.setHTTPOnly(httpOnly);

        return hltCookie;
    }


  /**
   *
   * @param cookieDomain java.lang.String
   * @param host java.lang.String
   * @return boolean
   */
  public static boolean domainMatches(String cookieDomain, String host)
  {
     // Matching rules live in ProxyCookiesProcessor; this only forwards to it.
     return ProxyCookiesProcessor.domainMatches(cookieDomain,host);
  }

    @Override
	public boolean equals(Object obj)
    {
       if(obj !=null && obj instanceof ICEHttpCookie) {
          // Equality is delegated to ProxyCookiesProcessor, so hashCode must stay consistent with
          // cookiesAreEqual there.
          return ProxyCookiesProcessor.cookiesAreEqual(this,(ICEHttpCookie)obj);
       } else {
          return false;
       }
    }

    @Override
	public int hashCode()
    {
      // Hashes only name, value and path, case-insensitively; any cookies that cookiesAreEqual
      // reports as equal must agree on these lowercased fields.
      int hashCode = 0;

      if(name !=null) {
         hashCode+= name.toLowerCase().hashCode();
      }

      if(value !=null) {
         hashCode+= value.toLowerCase().hashCode();
      }

      if(path !=null) {
         hashCode+= path.toLowerCase().hashCode();
      }

      return hashCode;
    }


   /**
    * Returns cookie name
    * @return cookie name
    */
   public String getName()
   {
     return name;
   }

  /**
   *  Returns cookie value
   *
   * @return cookie value
   */
    public String getValue() {
      return value;
    }

  /**
   * Sets cookie value
   *
   * @param value cookie value
   */
    public void setValue(String value) {
      this.value = value;
    }

  /**
   * Returns optional attribute <code>Comment</code> which is return from
   * Set-Cookie Header
   */
    public String getComment() {
      return comment;
    }
  /**
   * Sets optional attribute <code>Comment</code> which is return from
   * Set-Cookie Header
   */
    public void setComment(String comment) {
      this.comment = comment;
    }


  /**
   * Returns optional attribute <code>CommentURL</code> which is return from
   * Set-Cookie Header
   */
    public String getCommentURL() {
      return commentURL;
    }
  /**
   * Sets optional attribute <code>CommentURL</code> which is return from
   * Set-Cookie Header
   */
    public void setCommentURL(String commentURL) {
      this.commentURL = commentURL;
    }

  /**
   * Returns optional attribute <code>Expires</code> which is return from
   * Set-Cookie Header
   */
    public String getExpirationDate() {
      return expires;
    }

  /**
   * Sets optional attribute <code>Expires</code> which is return from
   * Set-Cookie Header
   */
    public void setExpirationDate( String expires ) {
      this.expires = expires;
    }

  /**
   * Returns optional attribute <code>Discard</code> which is return from
   * Set-Cookie Header false if the Discard attribute is not specified
   */
    public boolean getDiscard() {
      return discard;
    }

  /**
    * Sets optional attribute <code>Discard</code> which is return from
    * Set-Cookie Header false if the Discard attribute is not specified
    */
    public void setDiscard( boolean discard ) {
      this.discard = discard;
    }

  /**
   * Returns optional attribute <code>Max-Age</code> which is return from
   * Set-Cookie Header, -1 if Max-Age attribute is unspecified
   */
    public long getMaxAge() {
      return maxAge;
    }

  /**
   * Sets optional attribute <code>Max-Age</code> which is return from
   * Set-Cookie Header, -1 if Max-Age attribute is unspecified
   */
    public void setMaxAge( long maxAge ) {
      this.maxAge = maxAge;
    }

  /**
   * Sets cookie created time
   */
    private void setCreatedTime( long createdTime )
    {
      this.createdTime = createdTime;
    }

  /**
   * Returns true if the Max-Age of this cookie has elapsed since its creation;
   * if Max-Age is not specified the cookie doesn't expire and never time out
   */
    public boolean hasExpired()
    {
       // A Max-Age of 0 means expired at once.
       if(maxAge ==0) {
          return true;
       }

       // -1 (MAX_AGE_UNSPECIFIED) means the cookie never times out.
       if(maxAge == -1l ) {
          return false;
       }

       // Whole seconds since creation, truncated; for example 90500 ms gives 90, so a Max-Age of
       // 90 has not yet expired.
       long second = (System.currentTimeMillis() - createdTime) / 1000L;

       if( second > maxAge )
       {
          return true;
       }else return false;

    }

  /**
   * Returns <code>Port</code> attribute for this cookie specified by server
   */

    public String getPortlist() {
      return portList;
    }

  /**
   * This method sets cookie <code>Port</code> attribute to this cookie. The
   * port attribute restricts the URL can be sent to.
   */
    public void setPortlist(String portList) {
      this.portList = portList;
    }

  /**
   * This method returns true if this cookie has secure property attribute.
   */
    public boolean getSecure() {
      return secure;
    }

  /**
   * This method sets cookie secure attribute to this cookie. If setSecure is
   * set to false this cookie will be send back using HTTP protocol otherwise
   * secure protocol such as HTTPS will be used.
   */
    public void setSecure(boolean secure) {
      this.secure = secure;
    }

  /**
   * Returns cookie version
   */
    public int getVersion() {
      return version;
    }

  /**
   * This method sets cookie version  to this cookie. This version  number
   * specifies to which version of the specifications this cookie conforms to.
   * If this number is 1, the cookie follows the latest ( RFC 2965 ) spec.
   * Otherwise if this number is 0, the cookie follows the older ( Netscape )
   * spec.
   */
    public void setVersion(int version) {
      this.version = version;
    }

  /**
   * This method returns effective Host to which the client send cookies back.
   */
    public String getDomain() {
      return domain;
    }

  /**
   * This method sets effictive Host to which the client send cookies back.
   */
    public void setDomain(String domain) {
      this.domain = domain;
    }

  /**
   * This method returns path to which the client send cookies back.
   */
    public String getPath() {
      return path;
    }

  /**
   * This method sets path to which the client send cookies back with HTTP
   * protocol. And all path underneath this path will receive this cookie.
   * It is <code>/</code> by default
   */
    public void setPath(String path) {
      this.path = path;
    }

  /**
   * This method set <code>HTTPOnly</code> for a cookie. If this is set to
   * true, then the cookie is accessiable through HTTP protocol only.
   */
    public void setHTTPOnly(boolean httpOnly) {
      this.httpOnly = httpOnly;
    }

    public boolean isHTTPOnly() {
      return httpOnly;
    }

  /**
   * This method returns the cookie as a <code>name=value</code> pair.
   */

    @Override
	public String toString()
    {
      return name + "="+ value;
    }

}
