package com.soldetix.muse.proxy.util.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The class is used to manage HTTP headers.
 * 
 */
public class HttpRequestHeader implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A two string array used to store HTTP headers. */
	ArrayList<String[]> pairs = null;
	/**
	 * Properties hold extra per-request data next to the headers and appear in toString.
	 */
	HashMap<String, Object> properties = null; 
	
	/**
	 * Default constructor.
	 */
	public HttpRequestHeader() {
		pairs = new ArrayList<String[]>(8);
		properties = new HashMap<String, Object>();
	}

	/**
	 * Copy constructor; the header pairs and property values are shared with the original.
	 * @param request NOT null
	 */
	public HttpRequestHeader(HttpRequestHeader request) {
		// Shallow copy: the lists are separate, but the String[] pairs and property values are
		// shared.
		this.pairs = new ArrayList<String[]>(request.pairs);
		properties = new HashMap<String, Object>(request.properties);
	}
	
	/**
	 * Adds a HTTP header.
	 * @param key header key.
	 * @param value header value.
	 */
	public void add(String key,String value) {
		// Null keys or values are dropped quietly, so every stored pair has two non-null entries,
		// which the equals calls in the loops rely on.
		if (key == null || value == null) {
			// value null bad para 
			return;
		}

		String tmp[] = new String[2];
		tmp[0] = key;
		tmp[1] = value;

		pairs.add(tmp);
	}

	/**
	 * Removes the first occurrence of the header identified as this key.
	 * @param key a header key => remove the header with this key.
	 * @return if a header with this key exist then return its value.
	 */
	public String remove(String key) {
		String value = null;

		boolean found = false;
		// The !found guard stops right after removal, so only the first match goes and no index is
		// skipped.
		for(int i = 0; i < pairs.size()&&!found; i++) {
			String tmp[] = pairs.get(i);
			// Matching is case-sensitive: "Host" will not find "host".
			if(tmp[0].equals(key)) {
				found = true;
				value = tmp[1];
				pairs.remove(i);
			}
		}

		return value;
	}
	

	/**
	 * Gets the value of first header identified by this key.
	 * @param key header key.
	 * @return if the values is present return it else return null.
	 */
	public String get(String key) {
		String value = null;

		boolean found = false;
		for(int i = 0; i < pairs.size()&&!found; i++) {
			String tmp[]= pairs.get(i);
			if(tmp[0].equals(key)) {
				found = true;
				value = tmp[1];
			}
		}

		return value;
	}

	/**
	 * Clear the set of HTTP headers.
	 */
	public void clear() {
		pairs.clear();
		// Clears the properties too, not just the headers.
		properties.clear();
	}

	/**
	 * Returns a String representation for the HTTP headers.
	 * @return a String representation for the HTTP headers.
	 */
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("HTTP Headers:\n");

		//headers
		for(int i = 0; i < pairs.size(); i++) {
			String tmp[] = pairs.get(i);
			result.append(tmp[0]+": "+tmp[1]+"\n");
		}

		// properties
		result.append("Properties:\n");
	    Iterator<String> iterator = properties.keySet().iterator();  
	    while(iterator.hasNext()) {  
	    	String propertyName = iterator.next();  
			Object propertyValue = properties.get(propertyName);
			result.append(propertyName+": "+propertyValue+"\n");
		} 
	    
		return result.toString();
	}
	
	/** Gets the header's pairs. */
	public ArrayList getPairs() {
		// Returns the live list, so changes made by callers affect this header.
		return pairs;
	}
	
	
	/**
	 * Associates a property value with a property name.
	 * @param propertyName NOT null
	 * @param propertyValue may be null 
	 */
	public void setProperty(String propertyName, Object propertyValue) {
		if(propertyName == null) {
			return;
		}
		
		properties.put(propertyName, propertyValue);
	}
	
	/**
	 * Gets a property's value.
	 * @param propertyName NOT null
	 * @return possible null is prop does not exist and if the value is null
	 */
	public Object getProperty(String propertyName) {
		if(propertyName == null) {
			return null;
		}
		
		return properties.get(propertyName);
	}
	
	/**
	 * Removes a property and returns its value.
	 * @param propertyName NOT null
	 * @return possible null is prop does not exist and if the value is null
	 */
	public Object removeProperty(String propertyName) {
		if(propertyName == null) {
			return null;
		}
		
		return properties.remove(propertyName);
	}
	
}
