package com.soldetix.muse.proxy.handler.web.context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class stores authentication access details, keyed by their type.
 */
public class AuthenticationAccessDetails
{
	// the access details
	private Map<AuthenticationAccessDetailType,String> accessDetails = new LinkedHashMap<AuthenticationAccessDetailType,String>();

	/**
	 * Default constructor.
	 */
	public AuthenticationAccessDetails(){}

	/**
	 * Add an access detail.
	 * 
	 * @param type the type of the access detail
	 * @param value the value of the access detail
	 */
	public void addAccessDetail(AuthenticationAccessDetailType type,String value)
	{
		// A second value for the same type replaces the first and keeps its original insertion
		// position.
		this.accessDetails.put(type,value);
	}

	/**
	 * It returns the access detail for the specifed type.
	 * 
	 * @param type specify the type of the access detail to be retrieved.
	 * 
	 * @return the access detail value for the specifed type.
	 */
	public String getAccessDetail(AuthenticationAccessDetailType type)
	{
		// Returns null when no detail of this type was added.
		return this.accessDetails.get(type);
	}

	/**
	 * It returns the number of access details hold by this class.
	 * 
	 * @return the number of access details
	 */
	public int size()
	{
		return accessDetails.size();
	}
}
