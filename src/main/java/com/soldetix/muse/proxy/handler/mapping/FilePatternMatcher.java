package com.soldetix.muse.proxy.handler.mapping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a requested file path against a regular expression that has to cover the whole path, not
 * just a part of it.
 */
public class FilePatternMatcher {

	/**
	 * Methos that matches a pattern with a file from requested url
	 * 
	 * @param requestedFile - /libproxy/home.html
	 * @param filePattern -  <code>/libproxy/home.html</code> |<code>/libproxy/.*</code>| <code>/.*html</code>
	 * @return true if the whole file path matches the pattern
	 */
	public static boolean matchFilePathPattern(String requestedFile, String filePattern) {
		if (filePattern == null || filePattern.length() == 0){
		  //empty pattern should not match any url
		  return false;		
	    }
		
		if(requestedFile == null){
		    //empty url shoult not match any pattern
			return false;
		}
			
		
		Pattern pattern = null;
		Matcher matcher = null;

		try {
			// The pattern is compiled again on every call; an invalid expression ends in the catch
			// block and counts as no match.
			pattern = Pattern.compile(filePattern);
		    matcher = pattern.matcher(requestedFile);
		    // matches() needs the whole string to match, so "/libproxy/" fails against
		    // "/libproxy/home.html" while "/libproxy/.*" succeeds.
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
		
		Pattern pattern = null;
		Matcher matcher = null;

		try {
			String regex = "/*[^/]*";
		   pattern = Pattern.compile(regex);
		   matcher = pattern.matcher("/libtimeou/t.html");
		   System.out.println(matcher.matches());
		}
		catch (Exception e) {
		   e.printStackTrace();
		}
	}
	
	
}
