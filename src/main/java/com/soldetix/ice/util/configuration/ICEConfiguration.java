package com.soldetix.ice.util.configuration;

import com.soldetix.ice.util.ICEProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * Abstract base class for ICE configuration classes.
 */

public abstract class ICEConfiguration {


	/**
	 * The "$" prefix is not part of these delimiters; resolveVariables prepends it, so the default
	 * syntax is ${name}.
	 */
	public static final String DEFAULT_START_VAR_DELIMIT = "{";
	public static final String DEFAULT_END_VAR_DELIMIT = "}";

	/**
	 * Properties object containing the configuration variables if any.
	 */
	protected ICEProperties iceProperties = null;


    public abstract String getValue(String name);
    public abstract String getValue(String name, String defaultValue);

    public abstract String getRawValue(String name);
    public abstract String getRawValue(String name, String defaultValue);

    public abstract String getAttributeValue(String name, String attrName);
    public abstract String getAttributeValue(String name, String attrName, String defaultValue);
    public abstract String getAttributeRawValue(String name, String attrName);
    public abstract String getAttributeRawValue(String name, String attrName, String defaultValue);
    public abstract void load(InputStream in) throws IOException;
    public abstract void load(String file) throws IOException, FileNotFoundException;

	/**
	 * Set the properties used for variables replacement;
	 */
	public ICEProperties setProperties(ICEProperties ip) {
		// The same reference is kept, not a copy, so later changes to ip show up in value
		// resolution.
		iceProperties = ip;
		return ip;
	}

	/**
	 * @return the properties used on variables replacement;
	 */
	public ICEProperties getProperties() {
		return iceProperties;
	}

    
    /**
     * Helper method: resolve the variables in the given expression.
     * Only system properties are used for resolving.
     * Variable syntax: ${variable_name}
     * Missing variables are unchanged.
     *
     * @param string the expression that may contain one or more variables
     * @return <CODE>String</CODE> the result of the resolving
     */
	public static String resolveVariables (String string) {
		// With a null properties object this overload reads system properties only, because the
		// two-argument form passes resolveSystem=true.
		return resolveVariables(string, null);
	}


    /**
     * Helper method: resolve the variables in the given expression.
	 * The variables are first resolved in the properties object (if it is provided)
	 * If not found, the system properties are looked at when resolveSystem is true.
     * Variable delimiters are "{", "}".
     * Variable syntax: ${variable_name}
     * Missing variables are unchanged.
     *
     * @param string the expression that may contain one or more variables
     * @param ip <CODE>ICEProperties</CODE> The properties object to look in, first. If null, only system properties used
     * @param resolveSystem <CODE>boolean</CODE> If true, resolved values are taken from ip and system properties are searched when the variable is not found in ip. If false, only raw values from ip are used.
     * @return <CODE>String</CODE> the result of the resolving
     */
	public static String resolveVariables (String string, ICEProperties ip, boolean resolveSystem) {
		return resolveVariables(string, ip, resolveSystem, DEFAULT_START_VAR_DELIMIT, DEFAULT_END_VAR_DELIMIT);
	}


    /**
     * Helper method: resolve the variables in the given expression.
	 * The variables are first resolved in the properties object (if it is provided)
	 * If not found, the system properties are looked at when resolveSystem is true.
     * Variable delimiters given.
     * Variable syntax: $ sdel variable_name edel
     * Missing variables are unchanged.
     *
     * @param string the expression that may contain one or more variables
     * @param ip <CODE>ICEProperties</CODE> The properties object to look in, first. If null, only system properties used
     * @param resolveSystem <CODE>boolean</CODE> If true, resolved values are taken from ip and system properties are searched when the variable is not found in ip. If false, only raw values from ip are used.
     * @return <CODE>String</CODE> the result of the resolving
     */
	public static String resolveVariables (String string, ICEProperties ip, boolean resolveSystem, String sdel, String edel) {
		if (string == null)
			return null;

		// When there is neither a properties object nor system lookup, nothing can resolve, so the
		// input is returned as is.
		if ((ip == null) && (resolveSystem == false)) return string;


		// Prepending "$" here means callers give only the bracket part; for example sdel "{"
		// becomes "${".
		sdel = "$" + sdel;

		// copy the string to return it if we don't find any variables
		String result = string;

		// index into the result string
		int start = result.indexOf(sdel);
		// Each pass replaces one occurrence. With a=1, "x${a}y${b}" becomes "x1y${b}" when b is
		// unknown, because an unknown name is written back unchanged.
		while (start != -1) {
			int stop = result.indexOf(edel, start);
			// An opening delimiter with no closing one drops every substitution already made and
			// returns the original input.
			if (stop == -1) {
				result = string; // the var delimiters don't delimit
				break;
			}
			// The name is taken verbatim between the delimiters, so "${ a }" looks up " a" with
			// its spaces.
			String varName = result.substring(start + sdel.length(), stop);
			String value = null;
			if (ip == null) {
				value = System.getProperty(varName);
			} else {
				if (resolveSystem) {
					// getValue on ip is expected to return a value with its own variables already
					// resolved, while getRawValue returns it untouched.
					value = ip.getValue(varName);
				}
				else {
					value = ip.getRawValue(varName);
				}
				// variable not found in properties: system
				if ((value == null) && (resolveSystem)) {
					value = System.getProperty(varName);
				}
			}
			if (value == null) {
				// missing keep unchanged
				value = sdel + varName + edel;
			}

			// patch the result string instead of copying
			result = result.substring(0, start) + value + result.substring(stop + edel.length());

			// re-set pos after the substituted string
			start = result.indexOf(sdel, start + value.length());
		}

		return result;
	}


    /**
     * Helper method: resolve the variables in the given expression.
	 * The variables are first resolved in the properties object (if it is provided)
	 * If not found, the system properties are looked at.
     * Variable delimiters are "{", "}".
     * Variable syntax: ${variable_name}
     * Missing variables are unchanged.
     *
     * @param string the expression that may contain one or more variables
     * @param ip <CODE>ICEProperties</CODE> The properties object to look in, first. If null, only system properties used
     * @return <CODE>String</CODE> the result of the resolving
     */
	public static String resolveVariables (String string, ICEProperties ip) {
		return resolveVariables(string, ip, true);
	}



	/**
	 * Helper method: return the 'path' as the path canonic representation.
	 * If the path does not exist, just return the path unchanged.
	 */
	 public static String getCanonicalPath(String path) throws IOException {
		 // A path that does not exist is returned unchanged rather than normalised, so relative or
		 // mixed-separator forms can survive.
		 File f = new File(path);
		 if (f.exists()) {
			 return f.getCanonicalPath();
		 }
		 return path;
	 }

	/**
	 * Helper method: returns path as expression of one or more variables.
	 * @param path expression of the real path
	 * @param ip <CODE>ICEProperties</CODE> set of properties that will be intrerogate
	 * @param resolveSystem the system is used for properties
	 * @param ignoreVariables the list of the variables that must be ignored
	 */
	public static String revertVariables(String path, ICEProperties ip, boolean resolveSystem, Vector ignoreVariables) throws IOException {
		if (path == null)
			return null;

		// Same guard as resolveVariables: with no source of values there is nothing to match
		// against.
		if ((ip == null) && (resolveSystem == false)) return path;

        String result = null;


		// Canonicalising and switching to "/" puts the path in the same form as the candidate
		// values, so the prefix test compares like with like.
		path = getCanonicalPath(path);

		// make consistency for the following: split and compare diff: all conevert from '\' to '/'
		path = path.replace('\\', '/');

		int maxLength = 0;
		String var = null;

		// first, get all properties into one Hashtable
		Hashtable allProps = new Hashtable();
		// System properties are added first, so a key present in both sources takes its value from
		// ip.
		if (resolveSystem == true)
			allProps.putAll(System.getProperties());
		if (ip != null)
			allProps.putAll(ip.getPropertiesMap());

		Enumeration iterator = allProps.keys();
		while (iterator.hasMoreElements()) {
			String anActualVar = (String)iterator.nextElement();

			// verify if a variable is in ignoreVariables vector.
			if (!ignoreVariables.contains(anActualVar)) {

				// Each candidate value is resolved before comparing, so a property such as
				// "${ICE_HOME}/x" matches against its expanded form.
				String anActualValue = resolveVariables((String)allProps.get(anActualVar), null, resolveSystem);

				anActualValue = getCanonicalPath(anActualValue);

				// make consistency for the following: split and compare diff: all conevert from '\' to '/'
				anActualValue = anActualValue.replace('\\', '/');

				// An empty value would be a prefix of every path, so it is skipped.
				if (anActualValue.length() > 0) {

					// This is a plain string prefix test, so the value "/a/b" also matches
					// "/a/bc/d".
					if ((path.startsWith(anActualValue))) {
						// found a new properties value --> a possibly new var
						String newVar = anActualVar;
						// The longest matching value wins. For "/ice/conf/x" with ICE_HOME=/ice
						// and CONF=/ice/conf, the result is "${CONF}/x". When two values have
						// equal length, the one seen first in hash order is kept.
						if (var == null || maxLength < anActualValue.length()) {
							maxLength = anActualValue.length();
							var = newVar;
						}

					}
				}
			}
		}
		// No matching prefix: the canonicalised, slash-normalised path is returned, which is not
		// always the caller's original string.
		if (var == null)
			// rest unchanged
			result = path;
		else
			result = "${" + var + "}" + path.substring(maxLength);

		// make consistency for the following: split and compare diff: all conevert from '\' to '/'
		result = result.replace('\\', '/');

        return result;
	}

	/**
	 * Only ip is used here; system properties are not searched and no variable is ignored.
	 */
	public static String revertVariables(String path, ICEProperties ip) throws IOException {
		return revertVariables(path, ip, false, new Vector(0));
	}


    public abstract String getRawValueBySelector(String selector, String defaultValue);
    
    public abstract String getValueBySelector(String selector, String defaultValue);

    public static void main(String[] args) {
		ICEProperties cu = new ICEProperties();
		cu.setValue("a", "value of a");
		cu.setValue("b", "value of b");

	    // Uses raw values from cu only, so this prints "result: a:value of a b:value of b".
	    String result = ICEConfiguration.resolveVariables("a:${a} b:${b}", cu, false);
        System.out.println("result: " + result);

    }

}
