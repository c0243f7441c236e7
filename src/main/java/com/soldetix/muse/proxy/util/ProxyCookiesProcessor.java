package com.soldetix.muse.proxy.util;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains utility methods for cookies manipulation.
 *
 */
public class ProxyCookiesProcessor {

  /**
   * Both names start empty and are filled in by the static block below. If that block fails, log
   * entries carry an empty class name.
   */
  private static String PROXY_COOKIES_PROCESSOR_CLASS = "";
  private static String PROXY_COOKIES_PROCESSOR_CLASS_NAME = "";

  static {
  	try {
    	PROXY_COOKIES_PROCESSOR_CLASS = ProxyCookiesProcessor.class.getName();
      //extract the simple class name
    	int index = PROXY_COOKIES_PROCESSOR_CLASS.lastIndexOf(".");
      if (index != -1) {
      	// Steps past the dot, so "com.soldetix.muse.proxy.util.ProxyCookiesProcessor" becomes
      	// "ProxyCookiesProcessor".
      	index += ".".length();
        PROXY_COOKIES_PROCESSOR_CLASS_NAME = PROXY_COOKIES_PROCESSOR_CLASS.substring(index);
      }
  	} catch( Exception ex ) {
  		MuseProxy.log( ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, MuseProxyServerUtils.getStackTrace( ex ) );
  	}
  }

  /**
   * Every public method here first tries to call the method of the same name and signature on this
   * class. The class is loaded through the filter manager's class loader. If the load, the lookup
   * or the call throws, the failure is logged at level 1 and the local code after the catch runs
   * instead.
   */
  private static final String NAVIGATION_COOKIES_PROCESSOR_CLASS = "com.soldetix.muse.proxy.util.navigation.NavigationCookiesProcessor";

  private static final String HEADER_COOKIE = "Cookie:";
  private static final String HEADER_SET_COOKIE = "Set-Cookie:";
  private static final String HEADER_SET_COOKIE2 = "Set-Cookie2:";

  /**
   * Version 1 Set-Cookie values can hold several cookies separated by commas. Cookie request
   * headers and ICE cookie strings use semicolons.
   */
  private static final char STANDARD_COOKIE_SEPARATOR = ',';
  private static final char ICE_COOKIE_SEPARATOR = ';';

  private static final String COOKIE_HEADER_SEPARATOR = "; ";

  /**
   * Formatted cookie names must start with this prefix. The match is case-sensitive, as
   * isFormattedCookie shows.
   */
  private static String DEFAULT_FORMATTED_COOKIE_NAME = Constants.getProperty("PRODUCT_ID") + "_Cookie_";

  public static final String DEFAULT_HTTP_DATE_HEADER_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
  public static final Locale DEFAULT_HTTP_DATE_HEADER_LOCALE = Locale.US;
  public static final String DEFAULT_HTTP_DATE_HEADER_TIMEZONE = "GMT";

  /**
   * Adds or replaces the specified cookie in the specified cookies list.
   *
   * @param cookiesTable The cookies map in which to add the cookie.
   * @param cookie The cookie to add into cookies map.
   */
  public static void addCookie(Hashtable cookiesTable, ICEHttpCookie cookie) {
    // If the delegate throws after it has already changed cookiesTable, the local code below still
    // runs on the changed table.
    try {
      Method updateCookieMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "addCookie", new Class[]{ Hashtable.class, ICEHttpCookie.class } );
      updateCookieMethod.invoke(null, new Object[]{cookiesTable, cookie});
      return;
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".addCookie(Hashtable, ICEHttpCookie) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    if (cookie == null)
      return;

    // if is a formatted ICE cookie then decode it and update it
    cookie = decodeFormattedCookie(cookie);

    if (cookie == null)
      return;

    String labelDomain = getMinimalDomain(cookie.getDomain());
    // updateCookie returns a new list. Storing that list under the key replaces the old one, and
    // the stored list also has expired cookies dropped.
    cookiesTable.put(labelDomain, updateCookie((List) cookiesTable.get(labelDomain), cookie));
  }

  /**
   * Returns the list of cookies from the specified cookies table by the specified domain, path and name.
   *
   * @param cookiesTable The cookies map.
   * @param domain  Specifies the domain for which we make the search.Can be null for all domains
   * @param path    Specifies the path for which we make the search.Can be null for all paths
   * @param name    Specifies the cookie name for which we make the search. Can be null for all cookie names
   *
   * @return The cookies list corresponding with the given domain, path and cookie name.
   */
  public static List getCookies(Hashtable cookiesTable, String domain, String path, String name) {

    List allCookies = new Vector();

    try {
      Method getCookiesMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "getCookies", new Class[]{ Hashtable.class, String.class, String.class, String.class } );
      allCookies = (List)getCookiesMethod.invoke(null, new Object[]{cookiesTable, domain, path, name});
      return allCookies;
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".getCookies(Hashtable, String, String, String) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    Set<String> minimalDomains = new HashSet<String>();

    // With no domain filter, every stored group is searched. The keys are copied while the table's
    // lock is held, because Hashtable iterators fail fast if another thread changes the table
    // during iteration.
    if (domain == null) {
      synchronized (cookiesTable) {
        for (Iterator cookiesNamesIterator = cookiesTable.keySet().iterator(); cookiesNamesIterator.hasNext();) {
          Object next = cookiesNamesIterator.next();
          if (next != null)
            minimalDomains.add(next.toString());
        }
      }
    } else {
      // With a domain filter, only that domain's group is read. For example, a request for
      // "a.b.site.example" looks in "site.example". domainMatches then filters the group by the
      // exact domain.
      minimalDomains.add(getMinimalDomain(domain));
    }

    List<ICEHttpCookie> returnedCookieAsList = new ArrayList<ICEHttpCookie>();

    for (Iterator<String> iterator = minimalDomains.iterator(); iterator.hasNext();) {
      String minimalDomain = iterator.next();
      List<ICEHttpCookie> cookieAsList = (List) cookiesTable.get(minimalDomain);

      if (cookieAsList == null) continue;

      // Each group is filtered and de-duplicated on its own. Two cookies with the same name under
      // different groups can therefore both be returned.
      returnedCookieAsList.addAll(constructCookie(cookieAsList, domain, path, name));
    }
    return returnedCookieAsList;
  }

  public static List<ICEHttpCookie> getCookies(List<ICEHttpCookie> cookiesList, String domain, String path, String name) {

    try {
      Method getCookiesMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "getCookies", new Class[]{ List.class, String.class, String.class, String.class } );
      return (List)getCookiesMethod.invoke(null, new Object[]{cookiesList, domain, path, name});
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".getCookies(List, String, String, String) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }
    return constructCookie( cookiesList, domain, path, name );
  }

  /**
   * Adds or replaces the specified cookie in the specified cookies list.
   *
   * @param cookieAsList The cookies list in which to add the cookie.
   * @param newCookie The cookie to add into cookies map.
   * @return The new cookies list.
   */
  private static List<ICEHttpCookie> updateCookie(List<ICEHttpCookie> cookieAsList, ICEHttpCookie newCookie) {
    if (cookieAsList == null) {
      cookieAsList = new ArrayList<ICEHttpCookie>();
    }
    if (cookieAsList.size() == 0) {
      // Even the first cookie goes through the expiry filter, so an already expired cookie yields
      // an empty list.
      cookieAsList = constructCookie(newCookie, null, null, null);
      return cookieAsList;
    } else {
      String newCookieName = newCookie.getName();
      String newCookieDomain = newCookie.getDomain();
      String newCookiePath = newCookie.getPath();

      if( newCookieName == null || newCookieDomain == null || newCookiePath == null ) {
      	return constructCookie(cookieAsList, null, null, null);
      }

      int newCookiePathLength =newCookiePath.length();

      List<ICEHttpCookie> resultCookieAsList = new ArrayList<ICEHttpCookie>();
      boolean newCookieWasAdded = false;
      ICEHttpCookie currentCookie;
      String currentCookieName;
      String currentCookieDomain;
      String currentCookiePath;
      int currentCookiePathLength;
      int cookiesSize = cookieAsList.size();

      for(int i=0;i<cookiesSize;i++) {
        currentCookie = cookieAsList.get(i);
        currentCookieName = currentCookie.getName();
        currentCookieDomain = currentCookie.getDomain();
        currentCookiePath = currentCookie.getPath();
        //if the current cookie attributes are null then ignore this cookies
        if( currentCookieName == null || currentCookieDomain == null || currentCookiePath == null ) {
        	continue;
        }
        currentCookiePathLength = currentCookiePath.length();

        // Once the new cookie has been placed, the rest are copied unchanged. At most one old
        // cookie is replaced, and the new cookie appears only once.
        if( newCookieWasAdded ) {
           resultCookieAsList.add(currentCookie);
        } else if( currentCookieName.equalsIgnoreCase(newCookieName) && currentCookieDomain.equalsIgnoreCase(newCookieDomain) && currentCookiePath.equalsIgnoreCase(newCookiePath) ) {
          //the cookie has the same name, domain and path so replace it with this one
          resultCookieAsList.add(newCookie);
          newCookieWasAdded = true;
        } else if( newCookiePathLength > currentCookiePathLength ) {
          //the new cookie has a longer path so add it before this cookie
          resultCookieAsList.add(newCookie);
          resultCookieAsList.add(currentCookie);
          newCookieWasAdded = true;
        } else {
          resultCookieAsList.add(currentCookie);
        }
      }

      // No existing cookie had a shorter path and none matched, so the new cookie goes at the end.
      if (! newCookieWasAdded) {
        resultCookieAsList.add(newCookie);
      }
      // With all filters null, this only removes expired cookies. It does no matching and no
      // de-duplication.
      return constructCookie(resultCookieAsList, null, null, null);
    }
  }


  /**
   * Verify if the received cookie respects the constraints.
   *
   * @param cookie The cookie to verify.
   * @param domain  Specifies the domain for which we make the search.Can be null for all domains
   * @param path    Specifies the path for which we make the search.Can be null for all paths
   * @param name    Specifies the cookie name for which we make the search. Can be null for all cookie names
   * @return the list of cookies that respects the all constraints if the input cookie respects them.
   */
  private static List<ICEHttpCookie> constructCookie(ICEHttpCookie cookie, String domain, String path, String name) {
    if (cookie == null)
      return new ArrayList<ICEHttpCookie>();

    List<ICEHttpCookie> cookieAsList = new ArrayList<ICEHttpCookie>();
    cookieAsList.add(cookie);
    return constructCookie(cookieAsList, domain, path, name);
  }

  /**
   * Returns the list of cookies from the specified cookies table by the specified domain, path and name.
   *
   * @param cookieAsList The cookies list.
   * @param domain  Specifies the domain for which we make the search.Can be null for all domains
   * @param path    Specifies the path for which we make the search.Can be null for all paths
   * @param name    Specifies the cookie name for which we make the search. Can be null for all cookie names
   *
   * @return The cookies list corresponding with the given domain, path and cookie name.
   */
  private static List<ICEHttpCookie> constructCookie(List<ICEHttpCookie> cookieAsList, String domain, String path, String name) {
    CustomList<ICEHttpCookie> matchedCookiesList = new CustomList<ICEHttpCookie>();
    {
    boolean cookieExpired;
    ICEHttpCookie currentCookie;
    int cookieAsListSize;
    String currentCookieName, currentCookieDomain, currentCookiePath, currentCookieExpires;
    // When all three filters are null, only expired cookies are removed. The second stage, which
    // keeps one cookie per name, does not run here.
    if (domain == null && path==null &&  name==null) { //no filter given, only the expired cookies are dropped
      cookieAsListSize = cookieAsList.size();
      for (int i = 0; i < cookieAsListSize; i++) {
        currentCookie = cookieAsList.get(i);
//remove a cookie that has a date that has expired
        cookieExpired = false;
        currentCookieName = currentCookie.getName();
        currentCookieDomain = currentCookie.getDomain();
        currentCookiePath = currentCookie.getPath();
        currentCookieExpires = currentCookie.getExpirationDate();
        //cookies without name, domain or path are kept as they are
        if ( currentCookieName != null && currentCookieDomain!= null && currentCookiePath != null) {
          cookieExpired = (cookieDateIsExpired(currentCookieExpires));
        }
        if (! cookieExpired) {
          matchedCookiesList.add(currentCookie);
        }

      }
    } else {
      cookieAsListSize = cookieAsList.size();
      for (int i = 0; i < cookieAsListSize; i++) {
        currentCookie = cookieAsList.get(i);
//remove a cookie that does not match or has a date that has expired
        cookieExpired = false;
        currentCookieName = currentCookie.getName();
        currentCookieDomain = currentCookie.getDomain();
        currentCookiePath = currentCookie.getPath();
        currentCookieExpires = currentCookie.getExpirationDate();
      //cookies without name, domain or path are kept as they are
        if ( currentCookieName != null && currentCookieDomain!= null && currentCookiePath != null) {
           // A filter that is null or empty matches everything; see domainMatches, pathMatches and
           // nameMatches.
           cookieExpired = cookieExpired || !(domainMatches(currentCookieDomain, domain) &&
              pathMatches(currentCookiePath, path) &&
              nameMatches(currentCookieName, name));
           cookieExpired = cookieExpired || (cookieDateIsExpired(currentCookieExpires));
        }
        if (! cookieExpired) {
         matchedCookiesList.add(currentCookie);
        }

      }

      //begin second stage: keep a single cookie per name, dropping the less specific ones
      Map<String, ICEHttpCookie> matchedCookiesNames = new HashMap<String, ICEHttpCookie> ();
      ICEHttpCookie oldCookie;
      int i, matchedCookiesListSize;
      String oldCookieDomain, oldCookiePath;
      matchedCookiesListSize = matchedCookiesList.size();
      for (i = 0; i < matchedCookiesListSize; i++) {
        currentCookie = matchedCookiesList.get(i);
        currentCookieName = currentCookie.getName();
        currentCookieDomain = currentCookie.getDomain();
        currentCookiePath = currentCookie.getPath();
        if ( currentCookieName != null && currentCookieDomain!= null && currentCookiePath != null) {
          oldCookie = matchedCookiesNames.get(currentCookieName);
          if (oldCookie == null) {
            matchedCookiesNames.put(currentCookieName, currentCookie);
          } else {
            oldCookieDomain = oldCookie.getDomain();
            oldCookiePath = oldCookie.getPath();
            if (oldCookieDomain!= null && oldCookiePath != null) {
            if (oldCookieDomain.equals(currentCookieDomain)) {
              // Same domain: the cookie with the longer path wins. For example, an old cookie with
              // "/a/b" and a current one with "/a" drop the current cookie. Equal paths also drop
              // the current one, so the first cookie seen is kept.
              if (oldCookiePath.startsWith(currentCookiePath)) {
                matchedCookiesList.remove(currentCookie);
                matchedCookiesListSize--;
                i--;
              } else if (currentCookiePath.startsWith(oldCookiePath)) {
                matchedCookiesList.remove(oldCookie);
                matchedCookiesListSize--;
                i--;
                matchedCookiesNames.put(currentCookieName, currentCookie);
              }
            } else if (oldCookieDomain.endsWith(currentCookieDomain)){
              // The domains differ only by a leading dot, as in old ".site.example" and current
              // "site.example". The dotless cookie wins and the old one is dropped.
              if (oldCookieDomain.startsWith(".") && (oldCookieDomain.length() == currentCookieDomain.length() + 1)) {
                matchedCookiesList.remove(oldCookie);
                matchedCookiesListSize--;
                i--;
                matchedCookiesNames.put(currentCookieName, currentCookie);
              } else {
                matchedCookiesList.remove(currentCookie);
                matchedCookiesListSize--;
                i--;
              }
            } else if (currentCookieDomain.endsWith(oldCookieDomain)) {
              // This mirrors the branch above with the roles of the two cookies swapped.
              if (currentCookieDomain.startsWith(".") && (currentCookieDomain.length() == oldCookieDomain.length() + 1)) {
                matchedCookiesList.remove(currentCookie);
                matchedCookiesListSize--;
                i--;
              } else {
                matchedCookiesList.remove(oldCookie);
                matchedCookiesListSize--;
                i--;
                matchedCookiesNames.put(currentCookieName, currentCookie);
              }
            }
            }
          }
        }
      }
      matchedCookiesNames = null;
    }
    }

    return  (matchedCookiesList.toList());
  }

  /**
   * Verify if the given cookie domain matches the given target domain.
   *
   * @param domainToVerify The cookie domain to verify.
   * @param targetDomain The domain to check against.
   * @return true if the cookie domain matches the target domain or either is empty; false otherwise
   */
  public static boolean domainMatches(String domainToVerify, String targetDomain) {
    try {
      Method domainMatchesMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "domainMatches", new Class[]{ String.class, String.class } );
      return ((Boolean)domainMatchesMethod.invoke( null, new Object[]{domainToVerify, targetDomain} )).booleanValue();
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".domainMatches(String, String) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    //if the domain is null or empty then return true
    if ((targetDomain == null) || (targetDomain.length() == 0) || (domainToVerify == null) || (domainToVerify.length() == 0)) {
      return true;
    }

/*
   Domain Matching

   The user agent uses the following rules to determine whether the
   Domain attribute-value is acceptable when processing subsequent
   requests.  A subsequent request-host is said to domain-match
   Domain attribute-value if all of the following conditions are met:

      o  The value for the Domain attribute contains a leading dot ('.').

      o  The string formed from Request-Host has a leading dot
         ('.') appended to it.

      o  The string formed from Request-Host is a suffix of the value for
         the Domain attribute.
*/


    if (! targetDomain.startsWith(".")) {
      targetDomain = "." + targetDomain;
    }

    if (! domainToVerify.startsWith(".")) {
      domainToVerify = "." + domainToVerify;
    }


    if (MuseProxyUtils.endsWith(targetDomain, domainToVerify, true)) {
      return true;
    }

    return false;
  }

  /**
   * Verify if the given cookie path matches the given target path.
   *
   * @param pathToVerify The cookie path to verify.
   * @param targetPath The path to check against.
   * @return true if the cookie path is a prefix of the target path or either is empty; false otherwise
   */
  private static boolean pathMatches(String pathToVerify, String targetPath) {
    //if the path is null or empty then return true
    if ((targetPath == null) || (targetPath.length() == 0) || (pathToVerify == null) || (pathToVerify.length() == 0)) {
      return true;
    }
/*
  Path Matching

   When a user agent generates a Cookie header field, the user agent
   checks for each cookie whether the cookie's Path attribute-value
   path-matches the Request-URI.  A Request-URI is said to path-match
   Path attribute-value if one of the following conditions is met:

      o  The Path attribute-value exactly matches the Request-URI.

      o  The Path attribute-value is a prefix of the Request-URI and
         either the last character of the Path attribute-value is "/"
         or the first character of the Request-URI that is not included
         in the Path attribute-value is "/".
 */
    if (! MuseProxyUtils.endsWith(pathToVerify, "/", false)) {
      pathToVerify = pathToVerify + "/";
    }

    if (! MuseProxyUtils.endsWith(targetPath, "/", false)) {
      targetPath = targetPath + "/";
    }

    if (MuseProxyUtils.startsWith(targetPath, pathToVerify, 0, true)) {
      return true;
    }

    return false;
  }


  /**
   * Verify if the given cookie name matches the given target name, ignoring case.
   *
   * @param nameToVerify The cookie name to verify.
   * @param targetName The name to check against.
   * @return true if the names are equal or either is empty; false otherwise
   */
  private static boolean nameMatches(String nameToVerify, String targetName) {
    //if the name is null or empty then return true
    if ((targetName == null) || (targetName.length() == 0) || (nameToVerify == null) || (nameToVerify.length() == 0)) {
      return true;
    }

    // Names are compared ignoring case.
    return MuseProxyServerUtils.equals( nameToVerify, targetName, true );
  }

  /*
   * Check if the the value of the received attribute is expired against the current time.
   *
   * @param cookieExpirationDate The value of the Expires attribute.
   * @return The cookie expiration status.
   */
  protected static boolean cookieDateIsExpired(String cookieExpirationDate) {
    //no expiration date specified so consider the cookie valid
    if ((cookieExpirationDate == null) || (cookieExpirationDate.trim().length() == 0)) {
      return false;
    }

    boolean isExpired = false;

    try {
      Calendar cookieCalendar = new GregorianCalendar();

      SimpleDateFormat formatter = null;
      boolean result = false;

      Pattern pattern = null;
      Matcher matcher = null;

      //day, month and four digit year separated by spaces
      pattern = Pattern.compile("(\\w+),\\s(\\d{2})\\s(\\w{3})\\s(\\d{4})\\s(\\d{2}):(\\d{2}):(\\d{2})(\\s\\w+)?([\\+\\-])?(\\d{4})?");
      matcher = pattern.matcher(cookieExpirationDate);
      result = matcher.find();

      if (result) {
        formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ROOT);
      }

      //	Wed, 03-Feb-2015 16:21:40 GMT
      if (!result) {
        pattern = Pattern.compile("(\\w+),\\s(\\d{2})-(\\w{3})-(\\d{4})\\s(\\d{2}):(\\d{2}):(\\d{2})(\\s\\w+)?([\\+\\-])?(\\d{4})?");
        matcher = pattern.matcher(cookieExpirationDate);
        result = matcher.find();

        if (result) {
          formatter = new SimpleDateFormat("E, dd-MMM-yyyy HH:mm:ss Z", Locale.ROOT);
        }
      }

      //	Wednesday, 03-Feb-99 16:21:40 GMT
      if (!result) {
        pattern = Pattern.compile("(\\w+),\\s(\\d{2})-(\\w{3})-(\\d{2})\\s(\\d{2}):(\\d{2}):(\\d{2})(\\s\\w+)?([\\+\\-])?(\\d{4})?");
        matcher = pattern.matcher(cookieExpirationDate);
        result = matcher.find();

        if (result) {
          formatter = new SimpleDateFormat("E, dd-MMM-yy HH:mm:ss Z", Locale.ROOT);
        }
      }

      // Monday Aug  5 05:00:00 2013
      if (!result) {
        pattern = Pattern.compile("(\\w+)\\s(\\w{3})\\s*(\\d+)\\s(\\d{2}):(\\d{2}):(\\d{2})\\s(\\d{4})(\\s\\w+)?([\\+\\-])?(\\d{4})?");
        matcher = pattern.matcher(cookieExpirationDate);
        result = matcher.find();

        if (result) {
          formatter = new SimpleDateFormat("E MMM  d HH:mm:ss yyyy", Locale.ROOT);
        }
      }

      if (formatter == null) {
        return isExpired;
      }


      // Parse failures reach the catch below and count as not expired.
      cookieCalendar.setTime(formatter.parse(cookieExpirationDate));

      int cookieYearInt = cookieCalendar.get(Calendar.YEAR);
      //two digit years
      if ((cookieYearInt >= 10) && (cookieYearInt <= 99)) {
        if (cookieYearInt >= 70) {
          //move the date into the 1900s
          cookieYearInt = 1900 + cookieYearInt;
        } else {
          //move the date into the 2000s
          cookieYearInt = 2000 + cookieYearInt;
        }
        cookieCalendar.set(Calendar.YEAR, cookieYearInt);
      }

      isExpired = (System.currentTimeMillis() > cookieCalendar.getTimeInMillis());
    } catch (Exception ex) {
      isExpired = false;
    }
    return isExpired;
  }

  /**
   * Returns the minimal domain name for the given domain.
   * E.g. : returns site.example for domain www.site.example
   *
   * @param domain The domain for which the minimal domain name is searched.
   * @return The minimal domain name.
   */
  private static String getMinimalDomain(String domain) {
    int index = domain.lastIndexOf('.');
    if (index > -1) {
      //go to the next '.' position( backwards)
      index = domain.lastIndexOf('.', index - 1);
      if (index > -1)
        domain = domain.substring(index + 1);
    }
    return domain;
  }

  /**
   * Parses a ICE4 custom cookies string and returns a List of ICEHttpCookie objects.
   * The valid accepted format for an ICE cookie is: (cookie1=value1; domain=domainValue1 ; path=pathValue1); ( cookie2=value2; domain=domainValue2 ; path=pathValue2); ( cookie3=value3; domain=domainValue3 ; path=pathValue3).
   * This method is called only if the site is identified as being an ICE website.
   *
   * @param cookiesHeader The ICE cookie that will be parsed
   * @param parameters Some known parameters like current path, current domain, ecc.
   * @return A List contained ICEHttpCookie objects as a result of parsing the cookies string.
   */
  public static List<ICEHttpCookie> parseICECookies(String cookiesHeader, Map<String, String> parameters) {
    try {
      Method parseICECookiesMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "parseICECookies", new Class[]{ String.class, Map.class } );
      return (List<ICEHttpCookie>)parseICECookiesMethod.invoke( null, new Object[]{cookiesHeader, parameters} );
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".parseICECookies(String, Map) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    // A null input throws rather than returning an empty list.
    if (cookiesHeader == null)
      throw new NullPointerException();

    String currentPath = null;
    if (parameters != null) {
      currentPath = parameters.get("CURRENT_PATH");
    }

    // Every cookie starts with CURRENT_PATH when that parameter is given. A later path attribute
    // overrides it.
    String fullCookie = cookiesHeader;

    ICEHttpCookie cookie = null;
    List<ICEHttpCookie> parsedCookies = new ArrayList<ICEHttpCookie>();

    boolean cookieStartDetected = false;

    StringTokenizer token = new StringTokenizer(fullCookie, ";");

    while (token.hasMoreTokens()) {
      String tmp = token.nextToken().trim();

      if (tmp.length() == 0) continue;

      int attributionPos = tmp.indexOf("=");

      String name = null, value = null, originalCookieValue = null;

      if (attributionPos != -1) {
        name = tmp.substring(0, attributionPos);
        value = tmp.substring(attributionPos + 1);

        originalCookieValue = value;
        value = stripOffSurroundingQuotes(value);
      } else name = tmp;

      if (cookieStartDetected && MuseProxyServerUtils.equals(name, "path", true))
        cookie.setPath(value);

      else if (cookieStartDetected && MuseProxyServerUtils.equals(name, "domain", true))
        cookie.setDomain(value.toLowerCase());

      else if (cookieStartDetected && MuseProxyServerUtils.equals(name, "comment", true))
        cookie.setComment(value);

      else if (cookieStartDetected && MuseProxyServerUtils.equals(name, "commentURL", true))
        cookie.setCommentURL(value);

      else if (cookieStartDetected && MuseProxyServerUtils.equals(name, "expires", true))
        cookie.setExpirationDate(value);

      else if (cookieStartDetected && MuseProxyServerUtils.equals(name, "discard", true))
        cookie.setDiscard(true);

      else if (cookieStartDetected && MuseProxyServerUtils.equals(name, "max-age", true)) {
        try {
          long maxAge = Long.parseLong(value);
          cookie.setMaxAge(maxAge);
        } catch (NumberFormatException e) {
        }
      } else if (cookieStartDetected && MuseProxyServerUtils.equals(name, "port", true))
        cookie.setPortlist(value);

      else if (cookieStartDetected && MuseProxyServerUtils.equals(name, "secure", true))
        cookie.setSecure(true);

      else if (cookieStartDetected && MuseProxyServerUtils.equals(name, "version", true)) {
        try {
          int v = Integer.parseInt(value);
          cookie.setVersion(v);
        } catch (NumberFormatException e) {
        }
      } else {
        //start of new cookie
        if (cookieStartDetected == false)
          cookieStartDetected = true;

        //when we reach this place no attribute was detected and a new cookie must be created
        if (cookie != null) {
          parsedCookies.add(cookie);
        }
        cookie = new ICEHttpCookie(name, originalCookieValue);
        if (currentPath != null && currentPath.length() > 0) {
          cookie.setPath(currentPath);
        }
      }
    }

    if (cookie != null)
      parsedCookies.add(cookie);

    return parsedCookies;
  }

  /**
   * Parses a "Set-Cookie" header request / Set-Cookie2 string and returns a List of ICEHttpCookie objects.
   *
   * @param setCookieHeader The "Set-Cookie" header or Set-Cookie2 string which will be parsed.
   * @param parameters Some known parameters like current path, current domain, ecc.
   * @return A List contained ICEHttpCookie objects as a result of parsing the Set-Cookie header.
   */
  public static List<ICEHttpCookie> parseSetCookieHeader(String setCookieHeader, Map<String, String> parameters) {
    try {
      Method parseICECookiesMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "parseSetCookieHeader", new Class[]{ String.class, Map.class } );
      return (List<ICEHttpCookie>)parseICECookiesMethod.invoke( null, new Object[]{setCookieHeader, parameters} );
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".parseSetCookieHeader(String, Map) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    if (setCookieHeader == null)
      throw new NullPointerException();

    // The version is guessed before the header prefix is removed, so that a leading "Set-Cookie2:"
    // can be seen.
    int version = guessCookieVersion(setCookieHeader);

    if (MuseProxyUtils.startsWith(setCookieHeader, HEADER_SET_COOKIE, 0, true))
      setCookieHeader = setCookieHeader.substring(HEADER_SET_COOKIE.length());
    else if (MuseProxyUtils.startsWith(setCookieHeader, HEADER_SET_COOKIE2, 0, true))
      setCookieHeader = setCookieHeader.substring(HEADER_SET_COOKIE2.length());

    List<ICEHttpCookie> parsedCookies = new ArrayList<ICEHttpCookie>();

    ICEHttpCookie cookie = null;

    //version 0 contains only one cookie/header line
    if (version == 0) {
      try {
      cookie = parseSingleCookie(setCookieHeader, parameters);
      cookie.setVersion(version);
      parsedCookies.add(cookie);} catch( Exception ex ) {
      	MuseProxy.log( ICELog.ERROR,PROXY_COOKIES_PROCESSOR_CLASS_NAME, MuseProxyServerUtils.getStackTrace( ex ) );
      }
      //version >0 contains one or more cookie/header line
    } else {
      // The comma split ignores commas inside double quotes, as splitMultiCookies shows.
      List<String> cookies = splitMultiCookies(setCookieHeader, STANDARD_COOKIE_SEPARATOR);

      for(String cookieStr : cookies) {
        try {
        cookie = parseSingleCookie(cookieStr, parameters);
        cookie.setVersion(version);
        parsedCookies.add(cookie);} catch( Exception ex ) {
        	MuseProxy.log( ICELog.ERROR,PROXY_COOKIES_PROCESSOR_CLASS_NAME, MuseProxyServerUtils.getStackTrace( ex ) );
        }
      }
    }

    return parsedCookies;
  }

  /**
   * Parses a cookie header request string and returns a List of ICEHttpCookie objects.
   *
   * @param cookiesHeader The cookie header string which will be parsed.
   * @param parameters Some known parameters like current path, current domain, ecc.
   * @return A List contained ICEHttpCookie objects as a result of parsing the cookies string.
   */
  public static List<ICEHttpCookie> parseCookieHeader(String cookiesHeader, Map<String, Object> parameters) {
    try {
      Method parseCookieHeaderMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "parseCookieHeader", new Class[]{ String.class, Map.class } );
      return (List<ICEHttpCookie>)parseCookieHeaderMethod.invoke( null, new Object[]{cookiesHeader, parameters} );
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".parseCookieHeader(String, Map) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    // A null input throws rather than returning an empty list.
    if (cookiesHeader == null)
      throw new NullPointerException();

    String cpp = null;
    Set<String> cJSPT = null;

    if (parameters != null) {
      cpp = (String) parameters.get("CPP");
      cJSPT = (Set) parameters.get("cJSPT");
    }

    if (MuseProxyUtils.startsWith(cookiesHeader, HEADER_COOKIE, 0, true))
      cookiesHeader = cookiesHeader.substring(HEADER_COOKIE.length());

    List<ICEHttpCookie> parsedCookies = new ArrayList<ICEHttpCookie>();
    List<String> cookies = splitMultiCookies(cookiesHeader, ICE_COOKIE_SEPARATOR);

    String cookieStr;
    for(int j = 0; j < cookies.size(); j++) {
      cookieStr = cookies.get(j).trim();
      if (cookieStr.length() == 0) continue;
      int attributionPos = cookieStr.indexOf('=');

      String name = null, value = null;

      if (attributionPos != -1) {
        name = cookieStr.substring(0, attributionPos).trim();
        value = cookieStr.substring(attributionPos + 1).trim();
      } else name = cookieStr;

      ICEHttpCookie newCookie = new ICEHttpCookie(name, value);

      if (isFormattedCookie(newCookie) && parameters != null) {
        //Setting the formatted cookie path.
        String formattedCookiePath = (String) parameters.get("FORMATTED_COOKIE_PATH");
        if (formattedCookiePath != null && formattedCookiePath.length() > 0) {
          newCookie.setPath(formattedCookiePath);
        }
        //Setting the formatted cookie domain.
        String formattedCookieDomain = (String) parameters.get("FORMATTED_COOKIE_DOMAIN");
        if (formattedCookieDomain != null && formattedCookieDomain.length() > 0) {
          newCookie.setDomain(formattedCookieDomain);
        }
      } else if (parameters != null) {
        // Type3 is true only for the string "true", ignoring case. In that case every cookie that
        // is not formatted is dropped.
        Boolean type3 = Boolean.valueOf((String) parameters.get("Type3"));

        if( type3.booleanValue() ) newCookie = null;
        else if (cJSPT != null && cJSPT.contains(newCookie.getName())) newCookie = null;
        //use the CPP patterns to determine if the cookie must be excluded or not
        if(newCookie != null && cpp != null && MuseProxyServerUtils.matchRewritingPatterns(null, "http://" + newCookie.getName(), cpp)) newCookie = null;
        if (newCookie != null) {
          //If the SP is not a formatted cookie then assigning it the current path.
          String currentPath = (String) parameters.get("CURRENT_PATH");
          if (currentPath != null && currentPath.length() > 0) {
            newCookie.setPath(currentPath);
          }
        }
      }
      if(newCookie != null) {
        parsedCookies.add(newCookie);
      }
    }
    return parsedCookies;
  }

  private static List<String> splitMultiCookies(String string, char separator) {
    List<String> cookies = new ArrayList<String>();

    int quoteCount = 0; // keeps track of quotes
    char c; // current character
    int q = 0; // when to cut. index to start of substring
    for (int p = 0; p < string.length(); p++) {
      c = string.charAt(p);
      if (c == '"') quoteCount++;
      if (c == separator && quoteCount % 2 == 0) {
        cookies.add(string.substring(q, p));
        q = p + 1; // skip this separator
      }
    }
    cookies.add(string.substring(q));

    return cookies;
  }

  /**
   * The Set-Cookie header string that will be parsed
   * from the received header
   *
   * @param setCookieHeader The Set-Cookie string that will be parsed.
   * @param parameters Some known parameters like current path, current domain, ecc.
   *
   * @return This method returns the ICEHttpCookie corresponding to the header string
   *
   * @exception IllegalArgumentException if an input parsing error occurs
   *
   */
  public static ICEHttpCookie parseSingleCookie(String setCookieHeader, Map<String, String> parameters) {
    ICEHttpCookie cookie = null;
    String nameValuePair = null;

    String currentPath = null;
    if (parameters != null) {
      currentPath = parameters.get("CURRENT_PATH");
    }

    //break up the header line into the name-value pair and its attributes
    StringTokenizer tokenizer = new StringTokenizer(setCookieHeader, ";");

    //parse the cookie name and value
    try {
      nameValuePair = tokenizer.nextToken();
      int index = nameValuePair.indexOf('=');
      if (index == -1) {
        throw new IllegalArgumentException("Invalid cookie name-value pair.");
      }
      String name = nameValuePair.substring(0, index).trim();
      String value = nameValuePair.substring(index + 1).trim();
      cookie = new ICEHttpCookie(name, value);
      if (currentPath != null && currentPath.length() > 0) {
        cookie.setPath(currentPath);
      }
    } catch (NoSuchElementException ignored) {
      throw new IllegalArgumentException("Empty cookie header string.");
    }

    String name, value;
    while (tokenizer.hasMoreTokens()) {
      nameValuePair = tokenizer.nextToken();
      int index = nameValuePair.indexOf('=');
      if (index != -1) {
        name = nameValuePair.substring(0, index).trim();
        value = nameValuePair.substring(index + 1).trim();
        value = stripOffSurroundingQuotes(value);
      } else {
        name = nameValuePair.trim();
        value = null;
      }

      if (MuseProxyServerUtils.equals(name, "path", true))
        cookie.setPath(value);

      else if (MuseProxyServerUtils.equals(name, "domain", true))
        cookie.setDomain(value.toLowerCase());

      else if (MuseProxyServerUtils.equals(name, "comment", true))
        cookie.setComment(value);

      else if (MuseProxyServerUtils.equals(name, "commentURL", true))
        cookie.setCommentURL(value);

      else if (MuseProxyServerUtils.equals(name, "expires", true))
        cookie.setExpirationDate(value);

      else if (MuseProxyServerUtils.equals(name, "discard", true))
        cookie.setDiscard(true);

      else if (MuseProxyServerUtils.equals(name, "max-age", true)) {
        try {
          // A max-age or version that is not a number is ignored, and the cookie keeps its earlier
          // setting.
          long maxAge = Long.parseLong(value);
          cookie.setMaxAge(maxAge);
        } catch (NumberFormatException e) {
        }
      } else if (MuseProxyServerUtils.equals(name, "port", true))
        cookie.setPortlist(value);

      else if (MuseProxyServerUtils.equals(name, "secure", true))
        cookie.setSecure(true);

      else if (MuseProxyServerUtils.equals(name, "version", true)) {
        try {
          int v = Integer.parseInt(value);
          cookie.setVersion(v);
        } catch (NumberFormatException e) {
        }
      } else if (MuseProxyServerUtils.equals(name, "httponly", true))
        cookie.setHTTPOnly(true);
    }

    return cookie;
  }

  /**
   * Guess the cookie version from the set-cookie string
   *
   * @param cookie The cookie or "Set-Cookie" or "Set-Cookie2" string for which the version is searched.
   * @return The guessed cookie version.
   */
  private static int guessCookieVersion(String cookie) {
    int version = 0;
    //server has sent us a version 0 cookie
    if (MuseProxyServerUtils.indexOf(cookie, "expires=", 0, true) != -1 ) {
      /* Netscape style cookie */
      version = 0;
    }
    //server has sent us a version > 0 cookie
    else if (MuseProxyServerUtils.indexOf( cookie, "version=", 0, true) != -1) {
      /* RFC 2965/2109 style cookie */
      version = 1;
    } else if( MuseProxyServerUtils.indexOf( cookie, "max-age=", 0, true ) != -1) {
      version = 1;
    } else if (MuseProxyUtils.startsWith(cookie, HEADER_SET_COOKIE2, 0, true)) {
      version = 1;
    }

    return version;
  }

  /**
   * Strip off the surrounding double quotes if there is one. RFC 2965 specifies
   *  that cookie values and domain and port values can be quoted by double quotes.
   *
   * For example,
   * domain=".site.example"; port="80,8000,8080"
   */
  private static String stripOffSurroundingQuotes(String string) {
    // Removes quotes only when both ends have one and the string is at least two characters long.
    // A single '"' is left as it is.
    if (string != null && string.length() > 1 && string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') {
      return string.substring(1, string.length() - 1);
    }
    return string;
  }


  public static boolean cookiesAreEqual(ICEHttpCookie cookie1, ICEHttpCookie cookie2) {
    try {
      Method domainMatchesMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "cookiesAreEqual", new Class[]{ ICEHttpCookie.class, ICEHttpCookie.class } );
      return ((Boolean)domainMatchesMethod.invoke( null, new Object[]{cookie1, cookie2} )).booleanValue();
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".cookiesAreEqual(ICEHttpCookie, ICEHttpCookie) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    if (cookie1 == null || cookie2 == null) {
      return false;
    }

    if( ! valuesAreEqual( cookie1.getName(), cookie2.getName(), false ) ) {
      return false;
    }

    if( ! valuesAreEqual( cookie1.getValue(), cookie2.getValue(), false ) ) {
      return false;
    }

    if( ! valuesAreEqual( cookie1.getDomain(), cookie2.getDomain(), true ) ) {
      return false;
    }

    if( ! valuesAreEqual( cookie1.getPath(), cookie2.getPath(), false ) ) {
      return false;
    }

    return true;
  }

  private static boolean valuesAreEqual(String value1, String value2, boolean ignoreCase) {
    if (value1 == null && value2 != null) {
      return false;
    }

    if (value1 != null && value2 == null) {
      return false;
    }

    if (value1 != null && value2 != null) {
      if(! MuseProxyServerUtils.equals(value1, value2, ignoreCase)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Parses an ICE cookie value string and returns an ICEHttpCookie object containing an ICE cookie extracted from received original cookie value.
   *
   * @param cookie The cookie that is currently parsed.
   *
   * @return An ICEHttpCookie object containing an ICE cookie extracted from the received original cookie string if the cookie is formated or the received cookie.
   */
  public static ICEHttpCookie decodeFormattedCookie(ICEHttpCookie cookie) {
    try {
      Method decodeFormattedCookieMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "decodeFormattedCookie", new Class[]{ ICEHttpCookie.class } );
      return (ICEHttpCookie)decodeFormattedCookieMethod.invoke( null, new Object[]{cookie} );
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".decodeFormattedCookie(ICEHttpCookie) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    if (cookie == null) {
      return null;
    }

    if (!isFormattedCookie(cookie)) return cookie;

    String cookieValue = cookie.getValue();

    try {
      cookieValue = URLDecoder.decode(cookieValue, MuseProxyUtils.DEFAULT_ENCODING);
    } catch(Throwable th) {
      return cookie;
    }

    List<ICEHttpCookie> nativeCookie = parseICECookies(cookieValue, null);

    return nativeCookie.get(0);
  }

  /**
   * Checks if the received cookie is formatted or not.
   *
   * A cookie is formatted if:
   * - it has non empty name and value
   * - has the default start cookie name constant.
   *
   * @param cookie The cookie which is verified.
   * @return true if the received cookie is in the expected formatted, else false.
   */
  public static boolean isFormattedCookie(ICEHttpCookie cookie) {
    try {
      Method isFormattedCookieMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "isFormattedCookie", new Class[]{ ICEHttpCookie.class } );
      return ((Boolean)isFormattedCookieMethod.invoke( null, new Object[]{cookie} )).booleanValue();
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".isFormattedCookie(ICEHttpCookie) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    if (cookie == null) {
      return false;
    }

    String cookieValue = cookie.getValue();

    if ((cookieValue == null) || (cookieValue.length() == 0)) {
      return false;
    }

    String cookieName = cookie.getName();

    if ((cookieName == null) || (cookieValue.length() == 0)) {
      return false;
    }

    if (MuseProxyUtils.startsWith(cookieName, DEFAULT_FORMATTED_COOKIE_NAME, 0, false) == false) {
      return false;
    }

    return true;
  }

  /**
   * Returns a list containing the set-cookie header format of all the requested cookies.
   * These cookies will be added in the user agent session as expired cookies with the received cookie combination.
   *
   * @param removeCookies The cookies list containing the cookies that will be imported in the user agent.
   * @return The list of cookies in the Set-Cookie header format containing all the cookies from the received list with expire attributes, so these cookies will be ignored by the user agent.
   */
  public static List<String> prepareCookiesForRemoval(List<ICEHttpCookie> removeCookies) {
    try {
      Method prepareCookiesForRemovalMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "prepareCookiesForRemoval", new Class[]{ List.class } );
      return (List<String>)prepareCookiesForRemovalMethod.invoke( null, new Object[]{removeCookies} );
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".prepareCookiesForRemoval(List) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    List<String> cookiesForRemoval = new ArrayList<String>();

    if (removeCookies == null) return cookiesForRemoval;

    String expiresString;

    GregorianCalendar calendar = new GregorianCalendar();

    //go back 10 years
    calendar.roll(Calendar.YEAR, -10);

    expiresString = "; Expires=\"" + MuseProxyDateUtils.getDateString(Long.valueOf(calendar.getTimeInMillis()),
                            DEFAULT_HTTP_DATE_HEADER_FORMAT,
                            DEFAULT_HTTP_DATE_HEADER_LOCALE,
                            DEFAULT_HTTP_DATE_HEADER_TIMEZONE) + "\"";

    StringBuilder cookieString;
    String currentCookieName, currentCookieValue, currentCookiePath, currentCookieDomain;

    for (int i = 0; i < removeCookies.size(); i++) {
      ICEHttpCookie currentCookie = removeCookies.get(i);
      cookieString = new StringBuilder();

      currentCookieName = currentCookie.getName();
      currentCookieValue = currentCookie.getValue();
      currentCookiePath = currentCookie.getPath();
      currentCookieDomain = currentCookie.getDomain();

      cookieString.append(currentCookieName);
      cookieString.append("=");
      cookieString.append(currentCookieValue);
      if (currentCookiePath != null && currentCookiePath.length() > 0) {
        cookieString.append("; Path=");
        cookieString.append(currentCookie.getPath());
      }
      if (currentCookieDomain != null && currentCookieDomain.length() > 0) {
        cookieString.append("; Domain=");
        cookieString.append(currentCookie.getDomain());
      }
      cookieString.append(expiresString);
      cookiesForRemoval.add(cookieString.toString());
    }

    return cookiesForRemoval;
  }

  /**
   * Returns a list containing the set-cookie header format of all the requested cookies.
   *
   * @param cookies The cookies list containing the cookies that will be imported in the user agent.
   * @return The list of cookies in the Set-Cookie header format containing all the cookies from the received list.
   */
  public static List<String> prepareCookiesForSetCookie(Vector<ICEHttpCookie> cookies) {
    try {
      Method prepareCookiesForSetCookieMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "prepareCookiesForSetCookie", new Class[]{ Vector.class } );
      return (List<String>)prepareCookiesForSetCookieMethod.invoke( null, new Object[]{cookies} );
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".prepareCookiesForSetCookie(Vector) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    List<String> cookiesForSet = new ArrayList<String>();
    if (cookies == null) return cookiesForSet;

    for (int i = 0; i < cookies.size(); i++) {
      ICEHttpCookie currentCookie = cookies.get(i);
      StringBuilder cookieString = new StringBuilder();
      cookieString.append(currentCookie.getName());
      cookieString.append("=");
      cookieString.append(currentCookie.getValue());
      if (currentCookie.getDomain() != null && currentCookie.getDomain().length() > 0) {
        cookieString.append("; Domain=");
        cookieString.append(currentCookie.getDomain());
      }
      if (currentCookie.getPath() != null && currentCookie.getPath().length() > 0) {
        cookieString.append("; Path=");
        cookieString.append(currentCookie.getPath());
      }
      if (currentCookie.getExpirationDate() != null && currentCookie.getExpirationDate().length() > 0) {
        cookieString.append("; Expires=");
        cookieString.append(currentCookie.getExpirationDate());
      }
      if (currentCookie.getMaxAge() != -1) {
        cookieString.append("; Max-Age=");
        cookieString.append(currentCookie.getMaxAge());
      }
      cookiesForSet.add(cookieString.toString());
    }

    return cookiesForSet;
  }

  /**
   * Joins the given cookies into a Cookie header value.
   *
   * @param cookies The cookies to join.
   * @return The Cookie header value, or null if there are no cookies.
   */
  public static String prepareCookiesForCookieHeader(List<ICEHttpCookie> cookies) {
    if (cookies == null || cookies.size() == 0) return null;

    StringBuilder cookiesString = new StringBuilder();

    for (int i=0 ; i<cookies.size() ; i++) {
      if (i > 0) {
        cookiesString.append(COOKIE_HEADER_SEPARATOR);
      }

      cookiesString.append(cookies.get(i).toString());
    }

    return cookiesString.toString();
  }

  /**
   * Returns a list containing the passed cookies ( the Vector parameter ) combined with cookies set in the current session.
   *
   * @param request The request for which to construct the Cookie header.
   * @param cookies The cookies list.
   * @return The constructed Cookie header.
   */
  public static String prepareCookiesForSession(Request request, Vector<ICEHttpCookie> cookies) {
    try {
      Method prepareCookiesForSessionMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "prepareCookiesForSession", new Class[]{ Request.class, Vector.class } );
      return (String)prepareCookiesForSessionMethod.invoke( null, new Object[]{request, cookies} );
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".prepareCookiesForSession(Request, Vector) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    String host = (String) request.getAttribute("NativeSiteHost");
    if (host == null || host.length() == 0)
      host = request.getHost();

    if (host == null) host = "";
    else host = host.toLowerCase();

    String path = request.getPath();

    if (path == null || path.length() == 0) {
      path = "/";
    }

    StringBuffer newCookie = new StringBuffer();

    NavigationSession session = request.getNavigationSession();

    if (session != null) {
      // Trims the path to its directory. For example, "/a/b/c.html" becomes "/a/b". "/index.html"
      // has its slash at position 0 and stays whole.
      int pos = path.lastIndexOf('/');
      if (pos > 0) path = path.substring(0, pos);
      List<ICEHttpCookie> sessionCookies = session.getCookies(host, path);
      String sessionCookiesString = prepareCookiesForCookieHeader(sessionCookies);
      if (sessionCookiesString != null) newCookie.append(sessionCookiesString);

      String cJS = (String) request.getAttribute("CJS");
      if (cJS != null && cJS.length() > 0) {
        // CJS is removed once it has been read, so a second call for the same request does not add
        // it again.
        request.removeAttribute("CJS");
        if (sessionCookiesString != null) {
          newCookie.append(COOKIE_HEADER_SEPARATOR);
        }
        newCookie.append(cJS);
      }
    } else {
      boolean start = true;
      for (int i = 0; i < cookies.size(); i++) {
        ICEHttpCookie oneCookie = cookies.get(i);
        if (domainMatches(oneCookie.getDomain(), host)) {
          if (!start) {
            newCookie.append(COOKIE_HEADER_SEPARATOR);
          } else start = false;
          newCookie.append(oneCookie);
        }
      }
    }

    return newCookie.toString();
  }

  /**
   * Returns the full cookie string of the given cookie, including all its attributes.
   *
   * @param cookie The cookie that is ICEHttpCookie like formated.
   * @return The full cookie string, or null if the cookie is null.
   */
  public static String getFullCookieString(ICEHttpCookie cookie) {
    try {
      Method getFullCookieStringMethod = getMethodFromClass( NAVIGATION_COOKIES_PROCESSOR_CLASS,
                   "getFullCookieString", new Class[]{ ICEHttpCookie.class } );
      return (String)getFullCookieStringMethod.invoke( null, new Object[]{cookie} );
    } catch(Exception ex) {
      MuseProxy.log(ICELog.ERROR, PROXY_COOKIES_PROCESSOR_CLASS_NAME, NAVIGATION_COOKIES_PROCESSOR_CLASS + ".getFullCookieString(ICEHttpCookie) failed: " + MuseProxyServerUtils.getStackTrace(ex) + ". The code from " + PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
    }

    if (cookie == null) return null;

    StringBuilder cookieString = new StringBuilder();

    cookieString.append(cookie.getName());
    cookieString.append("=");
    cookieString.append(cookie.getValue());

    if (cookie.getComment() != null && cookie.getComment().length() > 0) {
      cookieString.append("; comment=");
      cookieString.append(cookie.getComment());
    }

    if (cookie.getCommentURL() != null && cookie.getCommentURL().length() > 0) {
      cookieString.append("; commenturl=");
      cookieString.append(cookie.getCommentURL());
    }

    if (cookie.getDiscard()) {
      cookieString.append("; discard");
    }

    cookieString.append("; domain=");
    cookieString.append(cookie.getDomain());

    if (cookie.getMaxAge() > -1) {
      cookieString.append("; max-age=");
      cookieString.append(cookie.getMaxAge());
    }

    cookieString.append("; path=");
    cookieString.append(cookie.getPath());

    if (cookie.getPortlist() != null && cookie.getPortlist().length() > 0) {
      cookieString.append("; port=");
      cookieString.append(cookie.getPortlist());
    }

    if (cookie.getSecure()) {
      cookieString.append("; secure");
    }

    cookieString.append("; version=");
    cookieString.append(cookie.getVersion());

    String cookieExpires = null;

    if ((cookieExpires = cookie.getExpirationDate()) != null && cookieExpires.length() > 0) {
      cookieString.append("; expires=");
      cookieString.append(cookieExpires);
    }

    return cookieString.toString();
  }

  protected static class CustomList<T> {

    private List<T> internalList = null;

    protected CustomList() {
      internalList = new ArrayList<T>();
    }

    public void add(T object) {
      internalList.add(object);
    }

    public void remove(T object) {
      if (object == null) {
        return;
      }

      for(int i=0;i<internalList.size();i++) {
        T currentObject = internalList.get(i);

        if (currentObject == object) {
          internalList.remove(i);
          return;
        }
      }
    }

    public T get(int index) {
      return internalList.get(index);
    }

    public int size() {
      return internalList.size();
    }


    public List<T> toList() {
      return internalList;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj != null && obj instanceof CustomList) {
        CustomList compareWithList = (CustomList) obj;

        if (compareWithList.toList() == null) {
          return false;
        }
        return internalList.equals(compareWithList.toList());
      }
      return false;
    }
  }

  /**
   * Resolves the class on each call through the filter manager's current class loader. Nothing is
   * cached, so a class that is added or replaced later is picked up by the next call.
   */
  private static Method getMethodFromClass( String className, String methodName, Class[] methodParameters ) throws Exception {
    ICEClassLoader classLoader = MuseProxy.getFilterManager().getClassLoader();
    Class c = classLoader.loadClass( className );
    return c.getMethod( methodName, methodParameters );
  }
}
