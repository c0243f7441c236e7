package com.soldetix.muse.proxy.handler.web.context;

/**
 * This enumeration is used to define the types of windows that notify the user about the authentication session timeout.
 */
public enum AuthenticationTimeoutAlertWindowType
{

	/**
	 * A JavaScript window is displayed when the authentication session is about to expire.
	 */
	INTERNAL_JAVASCRIPT_WINDOW,

	/**
	 * A browser based window is displayed when the authentication session is about to expire.
	 */
	BROWSER_WINDOW,
	
	/**
	 * Both browser and JavaScript window is displayed when the authentication session is about to expire.
	 */
	BOTH;
}
