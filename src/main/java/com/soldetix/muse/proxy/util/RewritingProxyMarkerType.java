package com.soldetix.muse.proxy.util;

/**
 * A marker type is identified by the name of the marker.
 * <ul>
 *  <li/> URL 	- the marker will be replaced by a string field with the following format: http://host.example/&lt;MarkerName&gt;, for example: http://host.example/page.html
 *  <li/> NUMBER 	- the marker will be replaced by a numeric integer field value, for example: 9960
 *  <li/> STRING 	- the marker will be replaced by a string field with URL format 
 *  <li/> HOST 	- the marker will be replaced by a string field with URL  
 * </ul>
 */

public enum RewritingProxyMarkerType
{
		/**
		 * The declared order sets each constant's ordinal and its compareTo ordering.
		 */
		URL,NUMBER,STRING,HOST;
}
