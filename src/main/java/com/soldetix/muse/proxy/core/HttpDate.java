package com.soldetix.muse.proxy.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * HttpDate implements a parser for the various date formats
 * that can be found in HTTP headers.
 */

public class HttpDate extends Date
{
	private static final long serialVersionUID = System.currentTimeMillis();

	public HttpDate() {}
    
    public HttpDate(String date) throws ParseException {
    	/*
    	 * HTTP accepts three different date formats:
    	 *   "EEE, d MMM yyyy HH:mm:ss z"
    	 *   "E, dd-MMM-yy HH:mm:ss z"
    	 *   "EEE MMM  d HH:mm:ss yyyy"
    	 */
    	
    	Date theDate = null;
    	boolean formated = false;
    	ParseException theException = null;

    	// The formats are tried in this order and the first one that parses wins. If none parse,
    	// the exception from the last attempt is thrown.
    	String[] formatStr = new String[] { "EEE, d MMM yyyy HH:mm:ss z", "E, dd-MMM-yy HH:mm:ss z", "EEE MMM  d HH:mm:ss yyyy" };
    	for(int i=0; i < formatStr.length; i++) {
    		try {
    			SimpleDateFormat dt = new SimpleDateFormat(formatStr[i], Locale.US);
    			theDate = dt.parse(date);
    			if(theDate != null) {
    				formated = true;
    				setTime(theDate.getTime());
    				break ;
    			}
    		}
    		catch(ParseException pe) {
    			formated = false;
    			theException = pe;
    		}
    	}
    	
    	if(formated == false) {
    		throw theException;
    	}
    }
}

/* EOF */
