package com.soldetix.muse.proxy.core;

/**
 * The interface implemented by all Filters.
 **/
public interface Filter {

	/**
	 * Sets the Prefs for this Filter.
	 *
	 * @param prefs  the Prefs to use.
	 */
	public void setPrefs(Prefs prefs);

	/**
	 * Sets the Handler which owns this Filter.
	 *
	 * @param handler  the Handler which owns this Filter.
	 */
	public void setHandler(Handler handler);
	
}
