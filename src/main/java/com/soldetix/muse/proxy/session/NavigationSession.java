package com.soldetix.muse.proxy.session;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationBasic;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationDigest;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationNTLM;
import com.soldetix.muse.proxy.util.stats.IObjectProfileNode;
import com.soldetix.muse.proxy.util.stats.ObjectProfileNode;
import com.soldetix.muse.proxy.util.stats.ObjectProfiler;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**<p>This class represents a navigation session in a <code>ClientSession</code> object. Such a session 
*  contains: 
*  <ul>
*    <li>An <code>java.util.Hashtable</code> which can contain any properties one may want to store temporarily.</li>
*    <li>An original URL - the URL received from the client.</li>
*    <li>A rewritten URL - the URL sent to the server</li>
*    <li>An identifier - the session id of the navigation session</li>
*    <li>The cookies and the post data of the navigation session.</li>
*  </ul>
*</p>
*
*/ 
public class NavigationSession implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;
	
    /**
     * the default domain where the muse proxy plugins/services will store the user defined properties
     */
    public static final String DEFAULT_PROPERTIES_DOMAIN = ".";
     
    /**
     * the session id of this navigation session
     */
	private String sessionID;

	/**
	 * Transient: the owning client session is not serialized with this object and must be restored
	 * by the owner after deserialization.
	 */
	private transient ClientSession parent = null;

	/**
	 * Hashtable is used for its per-method synchronization; compound operations such as iteration
	 * still need an explicit lock on the table.
	 */
	private Hashtable cookies = new Hashtable();
    private Hashtable properties = new Hashtable();
    // post data stored by post ID
    private Hashtable<String, String> postIDs = new Hashtable<String, String>();
    private byte[] originalURL = null;
    private byte[] rewrittenURL = null;
    
    /**
     * Both timestamps are volatile because they may be read by other threads, for example for
     * expiry checks, without locking.
     */
    private volatile long lastAccessedTime = System.currentTimeMillis(); // the last time when this navigation session has been used
    private volatile long creationTime = System.currentTimeMillis(); // the creation time of this navigation session
    
    /**
     * a set containing the all the cross client sessions which use this cloned navigation session
     */
    private Set<String> clientSessionsUsingThisClonedNavigationSession = new HashSet<String>();
    
    public NavigationSession() {
    }

    /**
     * constructor specifying the parent client session of this navigation session and
     * the session id of this navigation session
     */
    public NavigationSession(ClientSession parent, String sessionID) {
    	this();

        this.parent = parent;
        this.sessionID = sessionID;
    }

    /**
     * gets the creation time of this navigation session
     */
    public long getCreationTime(){
    	return creationTime;
    }
    
    /**
     * gets the session id of this navigation session
     * @param updateLastAccessedTime    true = the last accessed time will be updated
     */
    public String getSessionID(boolean updateLastAccessedTime){
    	if(updateLastAccessedTime){
    		updateLastAccessedTime();
    	}

    	return sessionID;
    }
    
    public void setSessionID( String sessionId) {
        this.sessionID = sessionId;
    }
    
    /**
     * sets a property in the session's properties table
     * @param domain    a domain identifier for the property
     * @param name      identifier of the property
     * @param property  the value to associate with the key identifier
     */
    public void setProperty(String domain, String name, Object property) {
        // Touching the session happens before validation, so even a call ignored for a null domain
        // or name still counts as activity.
        this.updateLastAccessedTime();
        
        // A null domain or name is ignored without error.
        if (domain == null || name == null) {
            return;
        }

        // get the Hashtable for the corresponding domain
        Hashtable propertiesByDomain = (Hashtable) properties.get(domain);
        
        // if properties for domain does not exist => create Hashtable
        if (propertiesByDomain == null) {
            propertiesByDomain = new Hashtable();
            properties.put(domain, propertiesByDomain);
        }

        // set property in the corresponding domain Hashtable 
        if (property == null) {
            propertiesByDomain.remove(name);
        } else {
            propertiesByDomain.put(name, property);
        }
        
    }//end of setProperty
    
    /**
     * sets a property in the session's properties table in the default domain.
     * @param name      identifier of the property
     * @param property  the value to associate with the key identifier
     */
    public void setProperty(String name, Object property) {
        this.setProperty(DEFAULT_PROPERTIES_DOMAIN, name, property);
    }//end of setProperty
    
    /**
     * gets a property from the session's properties table
     * @param domain    a domain identifier for the property
     * @param name      identifier of the property
     * @param updateLastAccessedTime   true = there will be updated the last accessed time
     * @return          the property from the properties table, null if it doesn't exist
     */
    public Object getProperty(String domain, String name, boolean updateLastAccessedTime) {
        if (updateLastAccessedTime) {
          this.updateLastAccessedTime();
        }
        
        if (domain == null || name == null) {
            return null;
        }
        
        // gets the Hastable for the domain
        Hashtable propertiesByDomain = (Hashtable) properties.get(domain);
         
        // if we have the corresponding Hashtable gets the property from domain Hashtable
        if (propertiesByDomain != null) {
            return propertiesByDomain.get(name);
        }
        
        return null;
    }//end of getProperty

    /**
     * removes a property from the session's properties table
     * @param domain    a domain identifier for the property
     * @param name      identifier of the property
     */
    public void removeProperty(String domain, String name, boolean updateLastAccessTime) {
        if (updateLastAccessTime) {
            this.updateLastAccessedTime();
        }
        
        if (domain == null || name == null) {
            return;
        }
        
        // get the Hashtable for the corresponding domain
        Hashtable propertiesByDomain = (Hashtable) properties.get(domain);
        
        // if properties for domain exists => remove it from the corresponding domain Hashtable
        if (propertiesByDomain != null) {
            propertiesByDomain.remove(name);
        }
    }//end of removeProperty

    /**
     * removes a property from the session's properties table from the default domain.
     * @param name      identifier of the property
     */
    public void removeProperty(String name, boolean updateLastAccessTime) {
        this.removeProperty(DEFAULT_PROPERTIES_DOMAIN, name, updateLastAccessTime);
    }//end of removeProperty

    /**
     * gets a property from the session's properties table from the default domain.
     * @param name      identifier of the property
     * @return          the property from the properties table, null if it doesn't exist
     */
    public Object getProperty(String name, boolean updateParentLastAccessedTime) {
        return this.getProperty(DEFAULT_PROPERTIES_DOMAIN, name, updateParentLastAccessedTime);
    }//end of getProperty
    
    /**
     * sets a cookie for this navigation session
     */
    public void addCookie( ICEHttpCookie cookie)    {
    	updateLastAccessedTime();

        // set the cookie into this navigation session's cookies table
        ProxyCookiesProcessor.addCookie(cookies, cookie);
    }//end of addCookie

    /**
     * sets a list with cookies for this navigation session
     */
    public void addCookies( List cookies, String defaultDomain) {
        updateLastAccessedTime();
        
        for (int i = 0; i < cookies.size(); i++) {
            // Elements that are not ICEHttpCookie are skipped silently.
            if (cookies.get(i) instanceof ICEHttpCookie) {
                ICEHttpCookie cookie = (ICEHttpCookie) cookies.get(i);
                
                // A non-empty defaultDomain overwrites each cookie's own domain, mutating the
                // caller's cookie object before it is stored.
                if (defaultDomain != null && defaultDomain.length() > 0) {
                    cookie.setDomain(defaultDomain);
                }
                
                addCookie(cookie);
            }
        }
    }//end of addCookies

    /**
     * gets the cookies of this navigation session matching the given domain and path
     */
    public List getCookies( String domain, String path) {
        // Unlike the other accessors, this lookup never updates the last accessed time.
        return ProxyCookiesProcessor.getCookies(cookies, domain, path, null);
    }//end of getCookies
    
    /**
     * gets the list of all cookies set into this navigation session
     * @param updateLastAccessedTime    true = the last accessed time will be updated
     */
    public List getCookies(boolean updateLastAccessedTime) {
        if(updateLastAccessedTime){
            updateLastAccessedTime();        
        }
        
        return ProxyCookiesProcessor.getCookies(cookies, null, null, null);
    }//end of getCookies

    
    /**
     * gets the client session to which this navigation session is bound
     */
    public ClientSession getParent(){
    	return parent;
    }//end of getParent

    /**
     * sets the client session to which this navigation session
     * belongs to
     */
    public void setParent( ClientSession parent) {
    	this.parent = parent;
    }//end of setParent

    /**
     * gets the URL as received from the client (converted into string using UTF-8 encoding)
     */
    public String getOriginalURL(){
        if (originalURL == null) {
            return null;
        }

    	// UTF-8 is always supported by the JVM, so the catch branch is not expected to run.
    	try {
            return new String(originalURL, "UTF-8");
        } catch( UnsupportedEncodingException e) {
            return null;
        }
    }//end of getOriginalURL

    /**
     * sets the URL as received from the client
     */
    public void setOriginalURL( String originalURL) {
        updateLastAccessedTime();

        if (originalURL == null) {
            this.originalURL = null;
        } else {
            // If encoding ever failed, the previous URL would silently remain in place.
            try {
                this.originalURL = originalURL.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
    }//end of setOriginalURL

    
    /**
     * sets the URL as received from the client
     */
    public void setOriginalURL( byte[] originalURL) {
        updateLastAccessedTime();
        // The array is stored without copying, so the caller must not modify it afterwards.
        this.originalURL = originalURL;
    }//end of setOriginalURL
    
    
    /**
     * gets the URL as sent to the server (converted into string using UTF-8 encoding)
     */
    public String getRewrittenURL(){
        if (this.rewrittenURL == null) {
            return null;
        }
        
    	try {
            return new String(this.rewrittenURL, "UTF-8");
        } catch( UnsupportedEncodingException ex) {
            return null;
        }
    }//end of getRewrittenURL

    /**
     * sets the URL as sent to the server (from a string using UTF-8 encoding)
     */
    public void setRewrittenURL( String rewrittenURL) {
        updateLastAccessedTime();
        
        if (rewrittenURL == null) {
            this.rewrittenURL = null;
        } else {
            try {
                this.rewrittenURL = rewrittenURL.getBytes("UTF-8");
            } catch( UnsupportedEncodingException e) {
            }
        }
    }//end of setRewrittenURL

    
    /**
     * sets the URL as sent to the server
     */
    public void setRewrittenURL( byte[] rewrittenURL) {
        updateLastAccessedTime();
        this.rewrittenURL = rewrittenURL;
    }//end of setRewrittenURL
    
    
    /** 
     * Adds post data to this navigation session under the given post ID.
     */
    public void setPostData(String postID, String postData) {
        updateLastAccessedTime();
        
        // check the parameters correctness
        if(postData==null || postID==null){
            return;
        }
    
        // store post data in post IDs
        postIDs.put(postID, postData);
        
    }//end of setPostData
    
    /** 
     * Gets the post data stored under the given post ID.
     */
    public String getPostData(String postID) {
        if(postID==null){
            return null;
        }
        
        return postIDs.get(postID);
    }//end of getPostData
    
  /** 
   * Removes the post data stored under the given post ID.
   */
  public void removePostData( String postID) {
      updateLastAccessedTime();
      
      if (postID == null) {
          return;
      }
      postIDs.remove(postID);
  }//end of removePostData

  /**
   * This overload without an ID always returns null; post data is only reachable by post ID.
   */
  public String getPostData() {
      return null;
  }

  /**
   * Does nothing; data given here is discarded.
   */
  public void setPostData( String postData) {
  }

    /**
     * get size of the navigation session instance, ignoring the parent client session
     */
    public int size() {
        // The parent is registered as an ignored reference so profiling does not walk into the
        // whole client session and count it as part of this object's size.
        IdentityHashMap ignoredReferences = new IdentityHashMap();
        if (this.parent != null) {
            ignoredReferences.put(this.parent, new ObjectProfileNode(null, this.parent, null));
        }
        IObjectProfileNode profiler = ObjectProfiler.profile(this, ignoredReferences);
        int size = profiler.size();
        
        profiler = null;
        
        return size;
    }//end of size
    
    /**
    * checks if the navigation session match with the filter parameters
    * @param navigationSessionFilterParameters it has the some key values for the current navigation session
    * @return true if the current navigation session has the all filter parameters values that come in from navigationSessionFilterParameters
    * parameter, false otherwise
    */
    public boolean match(Map<String, String> navigationSessionFilterParameters){

        // A null or empty filter matches every session. Each non-empty filter value below must
        // then occur as a substring (indexOf, case-sensitive) of the corresponding field. For
        // example, navSessID "ab" matches session ID "xabc".
        if (navigationSessionFilterParameters == null || navigationSessionFilterParameters.isEmpty()){
            return true;
        }
        
        // Empty filter values are treated the same as absent ones and do not restrict the match.
        String navigationSessionIDParameter = navigationSessionFilterParameters.get("navSessID");
        if (navigationSessionIDParameter != null && navigationSessionIDParameter.length() > 0){
            if (this.sessionID == null || this.sessionID.indexOf(navigationSessionIDParameter) == -1){
                return false;
            }
        }

        String commandParameter = navigationSessionFilterParameters.get("navSessCommand");
        if (commandParameter != null && commandParameter.length() > 0){
            // Stored properties are read from the default domain and cast to String, so a
            // non-String value under these names would throw ClassCastException.
            String command = (String)this.getProperty("COMMAND", false);
            if (command == null || command.indexOf(commandParameter) == -1) {
                return false;
            }
        }

        String originalURLParameter = navigationSessionFilterParameters.get("navSessOriginalURL");
        if (originalURLParameter != null && originalURLParameter.length() > 0){
            try{
                if (this.originalURL == null || (new String(this.originalURL, "UTF-8")).indexOf(originalURLParameter) == -1) {
                    return false;
                }
            } catch(java.io.UnsupportedEncodingException ex){
                return false;
            }
        }

        String rewrittenURLParameter = navigationSessionFilterParameters.get("navSessRewrittenURL");
        if (rewrittenURLParameter != null && rewrittenURLParameter.length() > 0){
            try{
                if(this.rewrittenURL == null || (new String(this.rewrittenURL , "UTF-8")).indexOf(rewrittenURLParameter) == -1){
                    return false;
                }
            }catch(java.io.UnsupportedEncodingException ex){
                return false;
            }
        }

        String refererParameter = navigationSessionFilterParameters.get("navSessReferer");
        if (refererParameter != null && refererParameter.length() > 0){
            String referer = (String)this.getProperty("Referer", false);
            if (referer == null || referer.indexOf(refererParameter)==-1) {
                return false;
            }
        }

        String cookieParameter = navigationSessionFilterParameters.get("navSessCookie");
        if (cookieParameter != null && cookieParameter.length() > 0){
            boolean found = false;
            // The labeled block lets the loop exit as soon as one cookie's full string contains
            // the filter text.
            cookieSearch: {
                if(this.cookies != null){
                    if (this.cookies.size() > 0) {

                        List<ICEHttpCookie> cookieList = ProxyCookiesProcessor.getCookies(this.cookies, null, null, null);
                        ListIterator<ICEHttpCookie> cookieListIterator = cookieList.listIterator();
                        while(cookieListIterator.hasNext()){
                            ICEHttpCookie httpCookie = cookieListIterator.next();
                            String httpCookieString = ProxyCookiesProcessor.getFullCookieString(httpCookie);
                            if(httpCookieString != null && httpCookieString.indexOf(cookieParameter) != -1){
                                found = true;
                                break cookieSearch;
                            }
                        }
                    }
                }
            }
            if(!found){
                return false;
            }
        }

        String proxyHostParameter = navigationSessionFilterParameters.get("navSessProxyHost");
        if(proxyHostParameter != null && proxyHostParameter.length() > 0){
            String proxyHostProperty = (String)this.getProperty("PROXY_HOST", false);
            if (proxyHostProperty == null || proxyHostProperty.indexOf(proxyHostParameter)==-1) {
                return false;
            }
        }

        String proxyPortParameter = navigationSessionFilterParameters.get("navSessProxyPort");
        if(proxyPortParameter != null && proxyPortParameter.length() > 0){
            String proxyPortProperty = (String)this.getProperty("PROXY_PORT", false);
            if (proxyPortProperty == null || proxyPortProperty.indexOf(proxyPortParameter)==-1) {
                return false;
            }
        }

        String proxyPACParameter = navigationSessionFilterParameters.get("navSessProxyPAC");
        if(proxyPACParameter != null && proxyPACParameter.length() > 0){
            String proxyPACProperty = (String)this.getProperty("PROXY_PAC", false);
            if (proxyPACProperty == null || proxyPACProperty.indexOf(proxyPACParameter)==-1) {
                return false;
            }
        }

        String proxyAuthorizationUserNameParameter = navigationSessionFilterParameters.get("navSessProxyAuthorizationUserName");
        if(proxyAuthorizationUserNameParameter != null && proxyAuthorizationUserNameParameter.length() > 0){
            String proxyAuthorizationUserNameProperty = (String)this.getProperty("PROXY_AUTHORIZATION_USER_NAME", false);
            if (proxyAuthorizationUserNameProperty == null || proxyAuthorizationUserNameProperty.indexOf(proxyAuthorizationUserNameParameter)==-1) {
                return false;
            }
        }

        String proxyAuthorizationUserPasswordParameter = navigationSessionFilterParameters.get("navSessProxyAuthorizationUserPassword");
        if(proxyAuthorizationUserPasswordParameter != null && proxyAuthorizationUserPasswordParameter.length() > 0){
            String proxyAuthorizationUserPasswordProperty = (String)this.getProperty("PROXY_AUTHORIZATION_USER_PASSWORD", false);
            if (proxyAuthorizationUserPasswordProperty == null || proxyAuthorizationUserPasswordProperty.indexOf(proxyAuthorizationUserPasswordParameter)==-1) {
                return false;
            }
        }

        String proxyAuthorizationSchemeParameter = navigationSessionFilterParameters.get("navSessProxyAuthorizationScheme");
        if(proxyAuthorizationSchemeParameter != null && proxyAuthorizationSchemeParameter.length() > 0){
            String proxyAuthorizationSchemeProperty = (String)this.getProperty("PROXY_AUTHORIZATION_SCHEME", false);
            if (proxyAuthorizationSchemeProperty == null || proxyAuthorizationSchemeProperty.indexOf(proxyAuthorizationSchemeParameter)==-1) {
                return false;
            }
        }

        String httpAuthorizationUserNameParameter = navigationSessionFilterParameters.get("navSessHTTPAuthorizationUserName");
        if(httpAuthorizationUserNameParameter != null && httpAuthorizationUserNameParameter.length() > 0){
            String httpHTTPAuthorizationUserNameProperty = (String)this.getProperty("HTTP_AUTHORIZATION_USER_NAME", false);
            if (httpHTTPAuthorizationUserNameProperty == null || httpHTTPAuthorizationUserNameProperty.indexOf(httpAuthorizationUserNameParameter)==-1) {
                return false;
            }
        }

        String httpAuthorizationUserPasswordParameter = navigationSessionFilterParameters.get("navSessHTTPAuthorizationUserPassword");
        if(httpAuthorizationUserPasswordParameter != null && httpAuthorizationUserPasswordParameter.length() > 0){
            String httpAuthorizationUserPasswordProperty = (String)this.getProperty("HTTP_AUTHORIZATION_USER_PASSWORD", false);
            if (httpAuthorizationUserPasswordProperty == null || httpAuthorizationUserPasswordProperty.indexOf(httpAuthorizationUserPasswordParameter)==-1) {
                return false;
            }
        }

        String httpAuthorizationSchemeParameter = navigationSessionFilterParameters.get("navSessHTTPAuthorizationScheme");
        if(httpAuthorizationSchemeParameter != null && httpAuthorizationSchemeParameter.length() > 0){
            String httpAuthorizationSchemeProperty = (String)this.getProperty("HTTP_AUTHORIZATION_SCHEME", false);
            if (httpAuthorizationSchemeProperty == null || httpAuthorizationSchemeProperty.indexOf(httpAuthorizationSchemeParameter)==-1) {
                return false;
            }
        }

        String rewritingPatterns = navigationSessionFilterParameters.get("navSessRewritingPatterns");
        if(rewritingPatterns != null && rewritingPatterns.length() > 0){
            String rewritingPatternsProperty = (String)this.getProperty("REWRITING_PATTERN", false);
            if (rewritingPatternsProperty == null || rewritingPatternsProperty.indexOf(rewritingPatterns)==-1) {
                return false;
            }
        }
        
        String uid = navigationSessionFilterParameters.get("navSessUid");
        if(uid != null && uid.length() > 0){
            String uidProperty = (String)this.getProperty("UID", false);
            if (uidProperty == null || uidProperty.indexOf(uid)==-1) {
                return false;
            }
        }

        String charset = navigationSessionFilterParameters.get("navSessCharset");
        if(charset != null && charset.length() > 0){
            // This lookup, unlike the others in match, passes true and therefore updates the last
            // accessed time.
            String charsetProperty = (String)this.getProperty("charset", true);
            if (charsetProperty == null || charsetProperty.indexOf(charset)==-1) {
                return false;
            }
        }
        
        return true;
    }//end of match
       
    /**
     * gets the last accesed time for this navigation session
     */
    public long getLastAccessedTime(){
        return this.lastAccessedTime;
    }//end of getLastAccessedTime

    
    /**
     * updates the last accessed time for this navigation session
     */
    public void updateLastAccessedTime(){
      // Activity propagates to the parent client session, so touching a navigation session also
      // keeps its client session alive.
      this.lastAccessedTime = System.currentTimeMillis();
      
      if(parent != null){
        parent.updateLastAccessedTime();
      }
        
    }//end of updateLastAccessedTime

    /** gets the hashtable with properties for the entire navigation session */
    public Hashtable getProperties() {
        // Returns the live internal table, not a copy; callers modify session state directly.
        return this.properties;
    }
    
    /**
		 * clones this navigation session and sets the given session ID on the clone
		 * @param navigationSessionCloneID the clone navigation session ID
		 * @throws Exception if it can not create the clone object
		 * @return the cloned NavigationSession object
		 */
        public NavigationSession clone(String navigationSessionCloneID) throws Exception{
            // The clone gets no parent and its ID is only set afterwards, so the caller must
            // attach it to a client session itself.
            NavigationSession navigationSessionClone = (NavigationSession)this.clone();
            navigationSessionClone.setSessionID(navigationSessionCloneID);
            return navigationSessionClone;
        }//end of clone
        
    /**
     * clones the properties, cookies, post data and URLs of this navigation session
     * @see Object.clone()
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // A fresh instance is built instead of using Object.clone, so every mutable table is a new
        // object rather than shared with the source.
        NavigationSession navigationSessionClone = new NavigationSession();
     
        // clones the properties
        try {
           // Any failure while copying properties is rethrown as CloneNotSupportedException
           // carrying only the message, so the original stack trace is lost.
           this.cloneProperties(navigationSessionClone);
        } catch( Exception e) {
            throw new CloneNotSupportedException(e.getMessage());
        }
        
        // clones the cookies 
        List<ICEHttpCookie> cookies = this.getCookies(false);
        
        // Cookies whose clone throws are skipped silently, so the clone may hold fewer cookies
        // than the source.
        for (ICEHttpCookie cookie:cookies) {
            try {
              navigationSessionClone.addCookie( (ICEHttpCookie) cookie.clone());
            }catch( Exception e) {
            }
        }
        
        // clones postIDs
        synchronized(postIDs){
            for (String postID:postIDs.keySet()) {
               navigationSessionClone.setPostData(postID, postIDs.get(postID));
            }
        }
        
        // The URL byte arrays are assigned as is, so the clone and the source share the same
        // arrays and must not modify them in place.
        navigationSessionClone.setOriginalURL(this.originalURL);
        navigationSessionClone.setRewrittenURL(this.rewrittenURL);
        // Called after all setters so the clone's last accessed time reflects the end of the copy;
        // its creation time is its own construction time.
        navigationSessionClone.updateLastAccessedTime();
         
        return navigationSessionClone;
    }//end of clone
  
    /**
     * clones the properties from this navigation session and sets them into <i>navigationSessionClone</i>
     */
    private void cloneProperties(NavigationSession navigationSessionClone) throws Exception{
      
        // Domain names are snapshotted under the table lock and read outside it, so a domain
        // removed meanwhile comes back null and is skipped.
        List<Object> propertiesNames = new ArrayList<Object>();
        synchronized(this.properties){
            Set<Object> propertiesKeySet = this.properties.keySet();
            for (Object domainName:propertiesKeySet) {
                propertiesNames.add(domainName);
            }
        }
        for (Object domainName:propertiesNames) {
            Hashtable propertiesByDomain = (Hashtable) this.properties.get(domainName);
            
            if( propertiesByDomain == null ){
              continue;  
            }
            
            List<Object> propertiesByDomainNames = new ArrayList<Object>();
            synchronized(propertiesByDomain){
                Set<Object> propertiesByDomainKeySet = propertiesByDomain.keySet();
                for (Object propertyNameByDomain:propertiesByDomainKeySet) {
                    propertiesByDomainNames.add(propertyNameByDomain);
                }
            }
        
            for (Object propertyNameByDomain:propertiesByDomainNames) {
                Object property = propertiesByDomain.get(propertyNameByDomain);
            
                if (property == null) {
                    // A null value cannot actually be stored in a Hashtable; here it only makes
                    // setProperty remove the name in the clone.
                    navigationSessionClone.setProperty(domainName.toString(), propertyNameByDomain.toString(), null);
                } else if (property instanceof String) {
                    // Strings are immutable, so the clone shares the same instance.
                    navigationSessionClone.setProperty(domainName.toString(), propertyNameByDomain.toString(), property);
                } else if (property instanceof AuthorizationDigest) {
                    // Authorization objects are cloned because they carry per-session state.
                    // Digest and NTLM are tested before Basic, so if one type extends another, the
                    // more specific clone is used.
                    navigationSessionClone.setProperty(domainName.toString(), propertyNameByDomain.toString(), ((AuthorizationDigest)property).clone() );
                } else if (property instanceof AuthorizationNTLM) {
                    navigationSessionClone.setProperty(domainName.toString(), propertyNameByDomain.toString(), ((AuthorizationNTLM)property).clone() );
                } else if (property instanceof AuthorizationBasic) {
                    navigationSessionClone.setProperty(domainName.toString(), propertyNameByDomain.toString(), ((AuthorizationBasic)property).clone() );
                } else if (property instanceof List) {
                    // The empty list is put into the clone before it is filled, so the clone's
                    // entry is never missing even if copying stops early.
                    List<Object> propertyListCloned = new ArrayList<Object>();
                    navigationSessionClone.setProperty(domainName.toString(), propertyNameByDomain.toString(), propertyListCloned );
                    
                    List<Object> propertyList = (List)property;
                    Object propertyObject = null;
                    int size = propertyList.size();
                    if (size > 0) {
                    try {
                      // Only the last element decides how the whole list is copied. If it is a
                      // cookie, every cookie element is cloned and non-cookies are dropped.
                      // Otherwise every element is copied by reference. A list whose last element
                      // is null stays empty in the clone.
                      propertyObject = propertyList.get(size - 1);
                    }catch (IndexOutOfBoundsException ex) {
                    }
                    }                    
                    if (propertyObject != null) {
                      if (propertyObject instanceof ICEHttpCookie) {
                          synchronized(propertyList){
                              for (Object httpCookie:propertyList) {
                                  if (httpCookie instanceof ICEHttpCookie) {
                                      propertyListCloned.add(((ICEHttpCookie)httpCookie).clone());
                                  }
                              }
                          }
                      } else {
                          synchronized(propertyList){
                              for (Object propertyValue:propertyList) {
                                  propertyListCloned.add( propertyValue );
                              }
                          }
                      }
                    }
                } else {
                    // Any other value type is shared by reference between source and clone, so
                    // later mutation of it shows in both.
                    navigationSessionClone.setProperty(domainName.toString(), propertyNameByDomain.toString(), property );
                }
                
          }
        }
      
    }//end of cloneProperties
    
    /**
     * gets a set containing the all the cross client sessions which use this cloned navigation session
     * @return a set containing the all the cross client sessions which use this cloned navigation session
     */
    public Set<String> getClientSessionsUsingThisClonedNavigationSession(){
        // Returns the live set; it is a plain HashSet, so concurrent callers must synchronize
        // themselves.
        return this.clientSessionsUsingThisClonedNavigationSession;
    }//end of getClientSessionsUsingThisClonedNavigationSession
    
     private void writeObject(ObjectOutputStream out) throws IOException {
         // Only when the proxy is no longer running, entries whose key or value is not
         // Serializable are pruned from each domain table before default serialization. This is
         // destructive: the pruned properties are removed from this live object, not just left out
         // of the stream.
         if (this.properties != null && !MuseProxy.isAlive()) {
             try {
                 Set<Map.Entry<Object, Object>> mes = this.properties.entrySet();
                 for (Map.Entry<Object, Object> entry:mes) {
                     if (entry.getValue() instanceof java.util.Hashtable) {
                         Hashtable propertiesByDomain = (java.util.Hashtable)entry.getValue();
                         Set keys = propertiesByDomain.keySet();
                         Iterator iterator = keys.iterator();
                         while (iterator.hasNext()) {
                             Object key = iterator.next();
                             if ((key instanceof Serializable) && (propertiesByDomain.get(key) instanceof Serializable)) {
                                 // do nothing
                             } else {
                                 MuseProxy.log(ICELog.ERROR, this, "Property " + key + " of navigation session " + this.getSessionID(false) + " does not implement Serializable, hence it will not be serialized.");
                                 iterator.remove();
                             }
                         }
                     }
                 }
             } catch (Throwable t) {
                // Any failure while pruning is logged and swallowed, so defaultWriteObject still
                // runs and may then fail on a non-serializable value.
                MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(t));
             }
         }
       // The parent client session is transient, so a deserialized navigation session has a null
       // parent until setParent is called. Until then, updateLastAccessedTime no longer propagates
       // upward.
       out.defaultWriteObject();
    }
    
}
