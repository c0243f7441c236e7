package com.soldetix.ice.util.net.pac;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * <pre>
 * Scriptable object exposing the proxy auto-config (PAC) helper functions
 * to the JavaScript runtime.
 * </pre>
 */

public class ProxyPAC extends ScriptableObject
{

  public void jsConstructor()
  {
  }

  public ProxyPAC()
  {
  }

  /**
   * <pre>
   * The function returns true if the hostname doesn't contain the domain portion
   * </pre>
   * @param hostName to be checked
   * @return true/false if hostName do not contain the domain portion
   */
  public static boolean jsFunction_isPlainHostName (String hostName)
  {
    if ( hostName.indexOf( "." ) == -1 )
      return true;

    return false;
  }
  /**
   * <pre>
   * The functions returns the number of dns levels (separated with dots) in the host name
   * </pre>
   * @param hostName
   * @return number of dns levels
   */
  public static int jsFunction_dnsDomainLevels (String hostName)
  {
    // Empty labels are skipped, so "a..b" and ".a.b." both count 1.
    StringTokenizer st = new StringTokenizer( hostName, "." );
    return Math.max( st.countTokens() - 1, 0 );
  }

  /**
   * <pre>
   * Returns difference between two strings
   * </pre>
   * @param fStr first string
   * @param sStr second string
   * @param n max length of string
   * @return difference between strings
   */
  private static int strncasecomp (String fStr, String sStr, int n)
  {
    // Both strings must be at least n characters long.
    String fSubString = fStr.substring( 0, n );
    String sSubString = sStr.substring( 0, n );
    return fSubString.compareToIgnoreCase( sSubString );
  }

  /**
   * <pre>
   * This functions returns true if the hostname contains the specified domain.
   * </pre>
   * @param hostName host of ICE instance
   * @param domain checked domain
   * @return true or false
   */
  public static boolean jsFunction_dnsDomainIs (String hostName, String domain)
  {
    if ( hostName.endsWith( domain ) )
      return true;

    return false;
  }

  /**
   * <pre>
   * The function returns true if the host name can be resolved by a DNS lookup.
   * </pre>
   * @param hostName
   * @return true/false based on ability of resolving hostname
   */
  public static boolean jsFunction_isResolvable (String hostName)
  {
    try
    {
      // This performs a live name lookup, so the call can block for as long as the resolver takes.
      InetAddress.getByName( hostName );
    }
    catch ( UnknownHostException e )
    {
      return false;
    }

    return true;
  }

  /**
   * <pre>
   * This function evaluates to true if the host name exists in a domain
   * </pre>
   * @param hostName
   * @param hostDomain
   * @return true or false
   */
  public static boolean jsFunction_localHostOrDomainIs (String hostName, String hostDomain)
  {
    if ( hostName != null && hostDomain != null )
    {
      if ( hostName.equalsIgnoreCase( hostDomain ) )
        return true;

      int hMinusDPosition = hostDomain.indexOf( "." );
      if ( hMinusDPosition == hostName.length() && strncasecomp( hostName, hostDomain, hMinusDPosition ) == 0 )
        return true;
    }
    return false;
  }

  /**
   * <pre>
   * This function resolves a dns name into an ip string
   * </pre>
   * @param host server being looked up
   * @return ip address from dns resolve
   */
  public static String jsFunction_dnsResolve (String host)
  {
    String hostAddress = null;
    try
    {
      hostAddress = InetAddress.getByName( host ).getHostAddress();
    }
    catch ( UnknownHostException e )
    {
      // A null result tells the caller that the host could not be resolved.
      return null;
    }
    return hostAddress;
  }

  /**
   * <pre>
   * This functions returns the ip address of the ICE server.
   * </pre>
   * @return ip address of the ICE server
   */
  public static String jsFunction_myIpAddress ()
  {
    String hostAddress = null;
    try
    {
      // The address returned is that of the local host name, which is not necessarily the
      // interface used for outgoing traffic.
      hostAddress = InetAddress.getLocalHost().getHostAddress();
    }
    catch ( UnknownHostException e )
    {
      return null;
    }
    return hostAddress;
  }

  /**
   * <pre>
   * Converts string, which represents an ip address into long
   * </pre>
   * @param ip String representation of ip address
   * @return long value of ip address
   */
  private static long convert_addr (String ip)
  {
    StringTokenizer st = new StringTokenizer( ip, "." );
    int[] rawIp = new int[4];
    int i = 0;
    // The address must be dotted decimal with at most four parts. Octets that are missing stay 0,
    // while a fifth part overflows rawIp.
    while ( st.hasMoreTokens() )
      rawIp[i++] = Integer.parseInt( st.nextToken() );

    long ipLong = ( rawIp[0] << 24 | rawIp[1] << 16 | rawIp[2] << 8 | rawIp[3] );

    return ipLong;
  }
  /**
   * This functions resturns true if the host ip is a member of a subnet.
   * @param hostName server being looked up
   * @param netAddress  pattern string for the subnet address
   * @param netmask  pattern string for the subnet mask
   * @return true/false if a host ip is a member of a subnet
   */
  public static boolean jsFunction_isInNet (String hostName, String netAddress, String netmask)
  {
    // The host is resolved first, so both a name and a literal address are accepted. A host that
    // cannot be resolved, or resolves to an IPv6 address, is never in the net.
    String hostNameIp = jsFunction_dnsResolve( hostName );
    if ( hostNameIp == null || hostNameIp.indexOf( ':' ) != -1 )
      return false;

    long hostIp = convert_addr( hostNameIp );
    long mask = convert_addr( netmask );

    // The host and the network are in the same subnet when their addresses agree on every bit set
    // in the mask.
    if ( ( hostIp & mask ) == ( convert_addr( netAddress ) & mask ) )
      return true;

    return false;
  }

  /**
   * <pre>
   * This method returns true if the pattern string matches within the host string (case sensitive)
   * </pre>
   * @param host
   * @param pattern
   * @return true if the pattern string matches within the host string, false also for an invalid pattern
   */
  private static boolean regExpMatch (String host, String pattern)
  {
    RE re = null;
    try
    {
      // The pattern is compiled again on every call. An invalid pattern makes the match fail
      // instead of raising an error.
      re = new RE( pattern );
    }
    catch ( RESyntaxException e )
    {
      return false;
    }
    return re.match( host );
  }

  /**
   * <pre>
   * The function returns true if the string matches the specified shell expression
   * </pre>
   * @param host server being lookup
   * @param shellExpression expression for router
   * @return true or false
   */
  public static boolean jsFunction_shExpMatch (String host, String shellExpression)
  {
    char current;
    String newExpr = "";
    // Letters, digits and '_' are copied as they are, '*' becomes ".*", '?' becomes ".", and every
    // other character is escaped with a backslash so it matches itself. For example "*.edu?"
    // becomes ".*\.edu.".
    for ( int i = 0; i < shellExpression.length(); i++ )
    {
      current = shellExpression.charAt( i );
      if ( Character.isLetterOrDigit( current ) || current == '*' || current == '?' || current == '_' )
      {
        if ( current == '*' ) //change '*' to ".*"
          newExpr += ( ".*" );
        else if ( current == '?' ) //change '?' to "."
          newExpr += ( "." );
        else
          newExpr += ( current );
      }
      else
        newExpr += ( "\\" + current ); //'\'+char
    }
    // The translated pattern is anchored, so it must match the whole of host.
    return regExpMatch( host, "^" + newExpr + "$" );
  }

  /**
   * The funciton returns true if the current day is within the specified range
   * @param wd1 first day of week
   * @param wd2 last day of week
   * @param gmt of timeZone
   * @return true or false
   */
  public static boolean jsFunction_weekdayRange (String wd1, String wd2, String gmt)
  {
    if ( wd1 == null )
      return false;

    Hashtable daysOfWeek = new Hashtable();
    TimeZone tz = null;
    if ( "GMT".equals( wd2 ) )
      gmt = wd2;
    // Any non-null gmt argument selects GMT, whatever its text is. Only null selects the JVM
    // default zone.
    if ( gmt != null )
      tz = TimeZone.getTimeZone( "GMT" );
    else
      tz = TimeZone.getDefault();

    Calendar calendar = new GregorianCalendar( tz );

    daysOfWeek.put( "SUN", new Integer( 1 ) );
    daysOfWeek.put( "MON", new Integer( 2 ) );
    daysOfWeek.put( "TUE", new Integer( 3 ) );
    daysOfWeek.put( "WED", new Integer( 4 ) );
    daysOfWeek.put( "THU", new Integer( 5 ) );
    daysOfWeek.put( "FRI", new Integer( 6 ) );
    daysOfWeek.put( "SAT", new Integer( 7 ) );

    int currentDay = calendar.get( Calendar.DAY_OF_WEEK );
    // wd1 must be an exact upper-case three-letter key from the table above, because any other
    // value finds no entry in the table. A wd2 that is not such a key is taken as absent.
    if ( wd2 != null && !daysOfWeek.containsKey( wd2 ) )
      wd2 = null;
    int firstDay = ( ( Integer ) daysOfWeek.get( wd1 ) ).intValue();
    int lastDay = ( wd2 == null ) ? firstDay : ( ( Integer ) daysOfWeek.get( wd2 ) ).intValue();
    if ( wd2 == null )
    {
      if ( firstDay == currentDay )
        return true;
    }
    else
    {
      // This walks the days from firstDay up to and including lastDay. The modulo lets the walk
      // wrap past Saturday: after i reaches 7 the next step gives 1
      // (Sunday). So FRI to MON checks FRI, SAT, SUN and MON.
      int i = firstDay - 1;
      while ( i != lastDay )
      {
        i = i % 7 + 1;
        if ( currentDay == i )
          return true;
      }
    }

    return false;
  }

  /**
   * Compares two dates with given time zone
   * @param day1 of first date
   * @param month1 name is JS expression
   * @param year1 of first date
   * @param day2 of second date
   * @param month2 second date month name
   * @param year2 of second date
   * @param gmt GMT time zone identificator
   * @return if first date is later => -1, otherwise => 1
   */
  private static int compareDates (int day1, String month1, int year1, int day2, String month2, int year2, String gmt)
  {
    Hashtable months = new Hashtable();
    TimeZone tz = null;
    if ( gmt != null )
      tz = TimeZone.getTimeZone( "GMT" );
    else
      tz = TimeZone.getDefault();

    Calendar calendar1 = new GregorianCalendar( tz );
    Calendar calendar2 = new GregorianCalendar( tz );

    months.put( "JAN", new Integer( calendar1.JANUARY ) );
    months.put( "FEB", new Integer( calendar1.FEBRUARY ) );
    months.put( "MAR", new Integer( calendar1.MARCH ) );
    months.put( "APR", new Integer( calendar1.APRIL ) );
    months.put( "MAY", new Integer( calendar1.MAY ) );
    months.put( "JUN", new Integer( calendar1.JUNE ) );
    months.put( "JUL", new Integer( calendar1.JULY ) );
    months.put( "AUG", new Integer( calendar1.AUGUST ) );
    months.put( "SEP", new Integer( calendar1.SEPTEMBER ) );
    months.put( "OCT", new Integer( calendar1.OCTOBER ) );
    months.put( "NOV", new Integer( calendar1.NOVEMBER ) );
    months.put( "DEC", new Integer( calendar1.DECEMBER ) );

    int m1 = ( ( Integer ) months.get( month1 ) ).intValue();
    int m2 = ( ( Integer ) months.get( month2 ) ).intValue();

    // Only year, month and day are set. The time of day stays at the moment the calendar was
    // created, and both calendars are created together, so the comparison effectively depends on
    // the dates alone.
    calendar1.set( year1, m1, day1 );
    calendar2.set( year2, m2, day2 );

    // Equal dates fall through and return 1, the same result as "before". This makes both ends of
    // dateRange inclusive.
    if ( calendar1.after( calendar2 ) )
      return -1;
    else if ( calendar1.before( calendar2 ) )
      return 1;

    return 1;
  }

  /**
   * This function accepts different number of parameters
   * @param day1
   * @param month1
   * @param year1
   * @param day2
   * @param month2
   * @param year2
   * @param gmt
   * @return true or false
   */
  public static boolean dateRange (int day1, String month1, int year1, int day2, String month2, int year2, String gmt)
  {
    TimeZone tz = null;
    if ( gmt != null )
      tz = TimeZone.getTimeZone( "GMT" );
    else
      tz = TimeZone.getDefault();

    String[] months =
    {
      "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"
    };
    Calendar calendar = new GregorianCalendar( tz );

    // A zero day, null month or zero year in either bound is replaced in both bounds by today's
    // value, so the narrower overloads match on the fields they supply. For example,
    // dateRange("JAN", 2020, "MAR", 2020) compares day-of-month today against itself.
    if ( day1 == 0 || day2 == 0 )
      day2 = day1 = calendar.get( calendar.DAY_OF_MONTH );

    if ( month1 == null || month2 == null )
      month2 = month1 = months[calendar.get( calendar.MONTH )];

    if ( year1 == 0 || year2 == 0 )
      year2 = year1 = calendar.get( calendar.YEAR );

    int currentDay = calendar.get( calendar.DAY_OF_MONTH );
    String currentMonth = months[calendar.get( calendar.MONTH )];
    int currentYear = calendar.get( calendar.YEAR );

    // The current date must be on or after the first date and on or before the second date.
    // compareDates returns a positive result for "earlier or equal".
    if ( compareDates( day1, month1, year1, currentDay, currentMonth, currentYear, gmt ) > 0 && compareDates( currentDay, currentMonth, currentYear, day2, month2, year2, gmt ) > 0 )
      return true;

    return false;
  }

  /**
   * This function accepts different number of parameters
   * @param day1
   * @param month1
   * @param year1
   * @param day2
   * @param month2
   * @param year2
   * @return true or false
   */
  public static boolean dateRange (int day1, String month1, int year1, int day2, String month2, int year2)
  {
    return dateRange( day1, month1, year1, day2, month2, year2, null );
  }

  /**
   * This function accepts different number of parameters
   * @param month1
   * @param year1
   * @param month2
   * @param year2
   * @param gmt
   * @return true or false
   */
  public static boolean dateRange (String month1, int year1, String month2, int year2, String gmt)
  {
    return dateRange( 0, month1, year1, 0, month2, year2, gmt );
  }

  /**
   * This function accepts different number of parameters
   * @param month1
   * @param year1
   * @param month2
   * @param year2
   * @return true or false
   */
  public static boolean dateRange (String month1, int year1, String month2, int year2)
  {
    return dateRange( 0, month1, year1, 0, month2, year2, null );
  }

  /**
   * This function accepts different number of parameters
   * @param year1
   * @param year2
   * @param gmt
   * @return true or false
   */
  public static boolean dateRange (int year1, int year2, String gmt)
  {
    if ( year1 <= 31 && year2 <= 31 )
      return dateRange( year1, null, 0, year2, null, 0, gmt );
    return dateRange( 0, null, year1, 0, null, year2, gmt );
  }

  /**
   * This function accepts different number of parameters
   * @param year1
   * @param year2
   * @return true or false
   */
  public static boolean dateRange (int year1, int year2)
  {
    return dateRange( year1, year2, null );
  }

  /**
   * This function accepts different number of parameters
   * @param yearOrDay
   * @param gmt
   * @return true or false
   */
  public static boolean dateRange (int yearOrDay, String gmt)
  {
    TimeZone tz = null;
    if ( gmt != null )
      tz = TimeZone.getTimeZone( "GMT" );
    else
      tz = TimeZone.getDefault();

    Calendar calendar = new GregorianCalendar( tz );
    // Values above 31 cannot be a day of the month, so they are treated as a year. 31 and below
    // are compared with today's day of the month.
    if ( yearOrDay > 31 )
    {
      if ( yearOrDay == calendar.get( calendar.YEAR ) )
        return true;
    }
    else if ( yearOrDay == calendar.get( calendar.DATE ) )
      return true;

    return false;
  }

  /**
   * This function accepts different number of parameters
   * @param yearOrDay
   * @return true or false
   */
  public static boolean dateRange (int yearOrDay)
  {
    return dateRange( yearOrDay, null );
  }

  /**
   * This function accepts different number of parameters
   * @param month1
   * @param month2
   * @param gmt
   * @return true or false
   */
  public static boolean dateRange (String month1, String month2, String gmt)
  {
    return dateRange( 0, month1, 0, 0, month2, 0, gmt );
  }

  /**
   * This function accepts different number of parameters
   * @param month1
   * @param month2
   * @return true or false
   */
  public static boolean dateRange (String month1, String month2)
  {
    return dateRange( month1, month2, null );
  }

  /**
   * This function accepts different number of parameters
   * @param month
   * @return true or false
   */
  public static boolean dateRange (String month)
  {
    return dateRange( month, month );
  }

  /**
   * This function accepts different number of parameters
   * @param day1
   * @param month1
   * @param day2
   * @param month2
   * @param gmt
   * @return true or false
   */
  public static boolean dateRange (int day1, String month1, int day2, String month2, String gmt)
  {
    return dateRange( day1, month1, 0, day2, month2, 0, gmt );
  }

  /**
   * This function accepts different number of parameters
   * @param day1
   * @param month1
   * @param day2
   * @param month2
   * @return true or false
   */
  public static boolean dateRange (int day1, String month1, int day2, String month2)
  {
    // In the four-argument form, the text "GMT" in the last position means the call was
    // dateRange(day1, month1, day2, "GMT"), which is three numeric fields plus a zone. The
    // arguments are passed on in that order.
    if ( month2.equals( "GMT" ) )
      return dateRange( day1, month1, day2, day1, month1, day2, month2 );

    return dateRange( day1, month1, 0, day2, month2, 0, null );
  }

  /**
   * This function accepts different number of parameters
   * @param day
   * @param month
   * @param year
   * @return true or false
   */
  public static boolean dateRange (int day, String month, int year)
  {
    return dateRange( day, month, year, day, month, year, null );
  }

  /**
   * This function accepts different number of parameters
   * @param hour
   * @return true or false
   */
  public static boolean timeRange (int hour)
  {
    return timeRange( hour, null );
  }

  /**
   * This function accepts different number of parameters
   * @param hour
   * @param gmt
   * @return true or false
   */
  public static boolean timeRange (int hour, String gmt)
  {
    return timeRange( hour, 0, 0, hour, 59, 59, gmt );
  }

  /**
   * This function accepts different number of parameters
   * @param hour1
   * @param hour2
   * @return true or false
   */
  public static boolean timeRange (int hour1, int hour2)
  {
    return timeRange( hour1, hour2, null );
  }

  /**
   * This function accepts different number of parameters
   * @param hour1
   * @param hour2
   * @param gmt
   * @return true or false
   */
  public static boolean timeRange (int hour1, int hour2, String gmt)
  {
    return timeRange( hour1, 0, 0, hour2, 0, 0, gmt );
  }

  /**
   * This function accepts different number of parameters
   * @param hour1
   * @param min1
   * @param hour2
   * @param min2
   * @return true or false
   */
  public static boolean timeRange (int hour1, int min1, int hour2, int min2)
  {
    return timeRange( hour1, min1, hour2, min2, null );
  }

  /**
   * This function accepts different number of parameters
   * @param hour1
   * @param min1
   * @param hour2
   * @param min2
   * @param gmt
   * @return true or false
   */
  public static boolean timeRange (int hour1, int min1, int hour2, int min2, String gmt)
  {
    return timeRange( hour1, min1, 0, hour2, min2, 0, gmt );
  }

  /**
   * This function accepts different number of parameters
   * @param hour1
   * @param min1
   * @param sec1
   * @param hour2
   * @param min2
   * @param sec2
   * @return true or false
   */
  public static boolean timeRange (int hour1, int min1, int sec1, int hour2, int min2, int sec2)
  {
    return timeRange( hour1, min1, sec1, hour2, min2, sec2, null );
  }

  /**
   * This function accepts different number of parameters
   * @param hour1
   * @param min1
   * @param sec1
   * @param hour2
   * @param min2
   * @param sec2
   * @param gmt
   * @return true or false
   */
  public static boolean timeRange (int hour1, int min1, int sec1, int hour2, int min2, int sec2, String gmt)
  {
    TimeZone tz = null;
    if ( gmt != null )
      tz = TimeZone.getTimeZone( "GMT" );
    else
      tz = TimeZone.getDefault();

    Calendar calendar = new GregorianCalendar( tz );
    int currentHour = calendar.get( Calendar.HOUR_OF_DAY );
    int currentMin = calendar.get( Calendar.MINUTE );
    int currentSec = calendar.get( Calendar.SECOND );

    // A minute or second of -1 in either bound stands for the current value and is applied to both
    // bounds.
    if ( min1 == -1 || min2 == -1 )
      min2 = min1 = currentMin;

    if ( sec1 == -1 || sec2 == -1 )
      sec2 = sec1 = currentSec;

    // Times are turned into seconds since midnight. For example, 13:05:30 gives 13*3600 + 5*60 +
    // 30 = 47130. A range whose start is later than its end, such as one crossing midnight, never
    // matches.
    int seconds1 = hour1 * 60 * 60 + min1 * 60 + sec1;
    int seconds2 = hour2 * 60 * 60 + min2 * 60 + sec2;
    int curSeconds = currentHour * 60 * 60 + currentMin * 60 + currentSec;

    if ( seconds1 <= curSeconds && curSeconds <= seconds2 )
      return true;

    return false;
  }

  /**
   * Rhino takes one method per script function, so dateRange and timeRange are defined with
   * variable arguments and handed to the overload whose parameters match: numbers as int, other
   * values as String.
   */
  public static Object jsFunction_dateRange (Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
  {
    return callOverload( "dateRange", args );
  }

  public static Object jsFunction_timeRange (Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
  {
    return callOverload( "timeRange", args );
  }

  private static Object callOverload (String name, Object[] args) throws Exception
  {
    Class[] types = new Class[args.length];
    Object[] values = new Object[args.length];
    for ( int i = 0; i < args.length; i++ )
    {
      boolean number = args[i] instanceof Number;
      types[i] = number ? int.class : String.class;
      values[i] = number ? Integer.valueOf( ( ( Number ) args[i] ).intValue() ) : Context.toString( args[i] );
    }
    return ProxyPAC.class.getMethod( name, types ).invoke( null, values );
  }

  public String getClassName ()
  {
    // This gives Rhino the unqualified class name, "ProxyPAC", as the script-side class name.
    String className = this.getClass().getName();
    int start = className.lastIndexOf( "." );
    if ( start != -1 )
      className = className.substring( start + 1 );

    return className;
  }
}
