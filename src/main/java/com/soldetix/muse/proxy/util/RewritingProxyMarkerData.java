package com.soldetix.muse.proxy.util;

/**
 * Holds a marker's type, name, optional value and the input field names it applies to.
 */
public class RewritingProxyMarkerData 
{
	protected RewritingProxyMarkerType markerType;
	protected String[] inputFieldNames;
	protected String markerName;
	protected String markerValue;
	
	
	
	/**
	 * Create a new marker without a value.
	 * @param markerType
	 * @param inputFieldNames
	 * @param markerName
	 */
	public RewritingProxyMarkerData (RewritingProxyMarkerType markerType, String[] inputFieldNames, String markerName)
	{
		this.markerType = markerType;
		this.inputFieldNames = inputFieldNames;
		this.markerName = markerName;
		// A null value marks a marker that has not been given a value.
		this.markerValue = null;
	}







	/**
	 * Create a marker with the given value.
	 * @param markerType
	 * @param inputFieldNames
	 * @param markerName
	 * @param markerValue
	 */
	public RewritingProxyMarkerData (RewritingProxyMarkerType markerType, String[] inputFieldNames, String markerName, String markerValue)
	{
		this.markerType = markerType;
		this.inputFieldNames = inputFieldNames;
		this.markerName = markerName;
		this.markerValue = markerValue;
	}
}
