package com.soldetix.ice.util;

import java.security.InvalidParameterException;

/**
 * The {@link ICEJavaUtil} class includes some tools for checking the Java version.
 */
public class ICEJavaUtil {
	
	/***
	 * Check the system JAVA version to reach/exceed a minimal version. The method relies on the "java.version" system property.<br>
	 * For example, checkMinJavaVersion("1.5.0") could return true, but checkMinJavaVersion("1.6.0") could return false,
	 * if the system JAVA runtime version is "1.5.0_33"
	 * @param minJavaVer a string version in the form of N.N(.N)
	 * @return true if the system JAVA runtime version (java.version system property) reaches/exceeds the minJavaVer, false otherwise
	 * @throws InvalidParameterException throws an InvalidParameterException if the minJavaVer is neither three nor five characters in length or if it does not respect the format
	 */
	public static boolean checkMinJavaVersion(String minJavaVer) throws  InvalidParameterException{
		
		// A two-part version such as "1.5" is padded to "1.5.0" so that both strings being
		// compared have the same five-character N.N.N shape.
		if (minJavaVer.length() == 3){
			minJavaVer = minJavaVer + ".0";
		}
		if (minJavaVer.length() != 5){
			throw new InvalidParameterException("Input parameter length < 3");
		}
		char minChar1 = minJavaVer.charAt(0);
		char minChar2 = minJavaVer.charAt(2);
		char minChar3 = minJavaVer.charAt(4);
		// Only one digit is allowed per part, so "1.10" or "11.0" are rejected.
		if (minChar1 < '0' || minChar1 > '9' || 
				minJavaVer.charAt(1) != '.' ||
				minChar2 < '0' || minChar2 > '9' ||
				minJavaVer.charAt(3) != '.' || 
				minChar3 < '0' || minChar3 > '9'){
					throw new InvalidParameterException("Input parameter should be of the form N.N(.N)");			
		}
		String strVer = System.getProperties().getProperty("java.version");
		String currentVer = "0.0";
		if (strVer != null){
			// This takes "1.5" from "1.5.0_33", then the next step appends ".0"; a java.version
			// shorter than three characters is taken whole.
			currentVer = strVer.length() >= 3 ? strVer.substring(0, 3) : strVer;
			if (strVer.length() >= 5){
				currentVer += strVer.substring(3,5);
			}
			else{
				currentVer += ".0";
			}
		}
		// The comparison is lexicographic, which orders versions correctly only while every part
		// is one digit; "1.10.0" would not pass the length check at all.
		return minJavaVer.compareTo(currentVer) <= 0;
	}
	//just for a quick test
	public static void main(String[] args){
		System.out.println(checkMinJavaVersion("1.5"));
		System.out.println(checkMinJavaVersion("1.4.2"));
	}
}
