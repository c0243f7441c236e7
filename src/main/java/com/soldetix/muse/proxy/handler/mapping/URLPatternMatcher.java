package com.soldetix.muse.proxy.handler.mapping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Description: Pattern Matcher</p>
 */
public class URLPatternMatcher {

	/**
	 * Methos that matches a pattern with the requested url
	 * 
	 * @param requestedFile - /libproxy/home.html
	 * @param filePattern -  <code>/libproxy/home.html</code> |<code>/libproxy/.*</code>| <code>/.*html</code>
	 * @return true if the whole url file matches the pattern
	 */
	public static boolean matchURLFilePattern(String requestedFile, String filePattern) {
		// A null or empty pattern matches nothing, so an unset pattern never selects every URL.
		if (filePattern == null || filePattern.length() == 0){
		  //empty pattern should not match any url
		  return false;		
	    }
		
		if(requestedFile ==null){
		    //empty url shoult not match any pattern
			return false;
		}
			
		
		Pattern pattern = null;
		Matcher matcher = null;

		try {
			// Any failure, including PatternSyntaxException from a bad expression, gives false
			// instead of an exception.
			pattern = Pattern.compile(filePattern);
		  matcher = pattern.matcher(requestedFile);
		  // The whole URL file has to match; a pattern is not found as a substring inside it.
		  return matcher.matches();
		}
		catch (Exception e) {
			return false;
	    }
	}
	
	/**test pattern
	 * @param args
	 */
	public static void main(String[] args) {
		
		// A manual check that matching is on the whole string: "b" against "abcd" prints false
		// even though "b" occurs in it.
		String regex = "b";
		String urlFile = "abcd";

		Pattern pattern = null;
		Matcher matcher = null;

		try {
		   pattern = Pattern.compile(regex);
		   matcher = pattern.matcher(urlFile);
		   System.out.println(matcher.matches());
		}
		catch (Exception e) {
		   e.printStackTrace();
		}
	}
	
}
