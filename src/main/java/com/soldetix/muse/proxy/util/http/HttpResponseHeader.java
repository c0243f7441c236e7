package com.soldetix.muse.proxy.util.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is useful to manage HTTP headers. It gives the possibility
 * to add,remove,and to get an header's value. It also provides a toString method used
 * to generate a readable form of the header's content. The response code and the response message 
 * are also stored by this class.
 * 
 */
public class HttpResponseHeader implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/** A two string array used to store HTTP headers. */
	public ArrayList<String[]> pairs = null;
	private String responseMessage = null;
	private int responseCode = -1;

	/**
	 * The constructor for HttpResponseHeader class.
	 */
	public HttpResponseHeader() {
		pairs = new ArrayList<String[]>(8);
	}

	/**
	 * Adds a HTTP header.
	 * @param key header key.
	 * @param value header value.
	 */
	public void add(String key,String value) {
		// Null keys or values are dropped quietly, so the equals calls below never see null pairs.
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
	 * Removes a header identified by this key and value from the header set.
	 * @param key a header key.
	 * @param value a header value.
	 */
	public void remove(String key,String value) {
		boolean found = false;
		for(int i =0;i<pairs.size()&&!found;i++) {
			String tmp[] = pairs.get(i);
			// Both key and value must match exactly, case-sensitive; only the first match is
			// removed.
			if(tmp[0].equals(key)&&tmp[1].equals(value)) {
				found = true;
				pairs.remove(i);
			}
		}
	}

	/**
	 * Removes the first occurrence of the header identified as this key.
	 * @param key a header key => remove the header with this key.
	 * @return if a header with this key exist then return its value.
	 */
	public String remove(String key) {
		String value = null;

		boolean found = false;
		// The loop stops after the first removal, so later headers with the same key stay.
		for(int i =0;i<pairs.size()&&!found;i++) {
			String tmp[] = pairs.get(i);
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
		for(int i =0;i<pairs.size()&&!found;i++) {
			String tmp[]= pairs.get(i);
			if(tmp[0].equals(key)) {
				found = true;
				value = tmp[1];
			}
		}

		return value;
	}

	/**
	 * Gets all the values of headers identified by the key <i>key</i>.
	 * @param key header key.
	 * @return all the values of headers identified by the key <i>key</i>.
	 */
	public List<String> getAll(String key) {

		// Keeps insertion order; returns an empty list, never null, when the key is absent.
		ArrayList<String> values = new ArrayList<String>(4);

		for(int i = 0; i < pairs.size(); i++) {
			String tmp[] = pairs.get(i);
			if(tmp[0].equals(key)) {
				values.add(tmp[1]);
			}
		}

		return values;
	}


	/**
	 * Clear the set of HTTP headers.
	 */
	public void clear() {
		pairs.clear();
	}

	/**
	 * Sets the response code.
	 * @param responseCode the response code.
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Gives back the reponse code.
	 * @return the reponse code.
	 */
	public int getResponseCode() {
		return this.responseCode;
	}

	/**
	 * Returns a String representation for the HTTP headers.
	 * @return a String representation for the HTTP headers.
	 */
	public String toString() {
		// The response message is left out of this text; a code of -1 means none was set.
		StringBuilder rez = new StringBuilder();

		//headers
		rez.append("Response Code:");
		rez.append("=");
		rez.append(getResponseCode());
		rez.append("\n");
		for(int i = 0; i < pairs.size(); i++) {
			String tmp[] = pairs.get(i);
			rez.append(tmp[0]);
			rez.append("=");
			rez.append(tmp[1]);
			rez.append("\n");
		}

		return rez.toString();
	}

	/**
	 * Returns the response message.
	 * @return the response message.
	 */
	public String getResponseMessage() {
		return this.responseMessage;
	}

	/**
	 * Sets the response message.
	 * @param responseMessage the response message.
	 */
	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
}
