package com.soldetix.muse.factory.infobase.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Validation helpers for IP addresses, dates and URLs.
 */
public class Validation
{

  /**
   * Checks whether the string is a dotted IPv4 address or, if it contains
   * a colon, an IPv6 address.
   *
   * @param ipStr  the address to check
   * @return       true if the address is valid
   */
  public static boolean validateIP( String ipStr )
  {
    // Without ":" the string is checked as dotted IPv4, otherwise it is passed to URL parsing
    // inside brackets.
    if ( ipStr == null )
    {
        return false;
    }
    
    ipStr = ipStr.trim();
    
    if ( ipStr.indexOf(":") == -1 )
    {
        try
        {
            int pos         = 0;
            int lastPos     = -1;
            int partsNo     = 0;
            boolean shouldBreak = false;

            do
            {
                pos = ipStr.indexOf('.', lastPos+1 );
                if ( pos == -1 )
                {
                    pos = ipStr.length();
                    shouldBreak = true;
                }
                
                String part = ipStr.substring( lastPos+1 , pos );

                // Empty parts such as in "1..2.3", or non-numeric text, throw and give false.
                int val = Integer.parseInt( part );
                if ( val < 0 || val > 255 )
                {
                    return false;
                }

                partsNo++;
                lastPos = pos;
            }
            while( ! shouldBreak );
            
            // Exactly four parts are required; "1.2.3" and "1.2.3.4.5" are rejected.
            if ( partsNo != 4 )
            {
                return false;
            }
            
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }
    else
    {
        try
        {
            // Only checks that java.net.URL accepts the bracketed host; it does not fully validate
            // IPv6 syntax.
            URL url = new URL( "http://[" + ipStr +"]" );
            return true;
        }
        catch( MalformedURLException e )
        {
            return false;
        }
    }
    
  }

  /**
   * Checks whether the date has the yyyy-MM-dd form.
   *
   * @param  date  the date to check
   * @return       true if the date can be parsed
   */
  public static boolean isIBMSDateValid(String date)
  {
    // The formatter is strict and the whole string must be read, so "2020-13-45" and
    // "2020-01-01x" fail; a null date throws instead of returning false.
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    formatter.setLenient(false);
    ParsePosition pos = new ParsePosition(0);
    return formatter.parse(date, pos) != null && pos.getIndex() == date.length();
  }

  /**
   * Checks whether the string is a well-formed URL.
   *
   * @param  strUrl  the URL to check
   * @return         true if the URL is valid
   */
  public static boolean isURLValid( String strUrl )
  {
    URL url = null;

    if ( strUrl == null)
    {
        return false;
    }

    try
    {
      url = new URL(strUrl);
      return true;
    }
    catch (MalformedURLException e)
    {
      return false;
    }
  }
}
