package com.soldetix.muse.proxy.handler.web.context;

/**
 * 
 * This class represents the type enumeration for authentication access details.
 */
public enum AuthenticationAccessDetailType
{
	/**
	 * Keys used by AuthenticationAccessDetails to label each stored access value.
	 */
	JAAS_CONTEXT,
	JAAS_USER_GROUP,
	USER_NAME,
	USER_PASSWORD,
	USER_ADDRESS,
	USER_PORT,
	UID,
	AUTHENTICATION_TOKEN
}
