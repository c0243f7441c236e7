package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.mapping.URLPatternMatcher;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a request to one WebContext when its URL file matches any configured URL pattern and its
 * Host header passes validateHost.
 */
public class RequestMappingURLPattern extends RequestMappingWeb {
	private List<String> urlPatternsList	= null;

	public RequestMappingURLPattern(WebContexts webContexts) {
		super(webContexts);
		this.urlPatternsList = new ArrayList<String>();
		this.setRequestMappingLoaderXml(new RequestMappingURLPatternLoaderXml(this));
		this.setRequestMappingSaverXml(new RequestMappingURLPatternSaverXml(this));
	}

	/**
	 * Adds the specified <code>String urlPattern</code> to the mapping's url patterns list.<br>
	 * The mapping method <code>getMappedObject(Request request)</code> will return the associated <code>WebContext</code> only
	 * if the <code>Request</code>'s URL file matches at least one of the url patterns from this mapping list.<br>
	 * @param urlPattern The url pattern to be added.
	 */
	public void addUrlPatternToList(String urlPattern) {
		// Patterns are kept in insertion order and duplicates are not filtered, so a pattern
		// listed twice is simply tested twice.
		this.urlPatternsList.add(urlPattern);
	}

	/**
	 * Returns the list containing this mapping's url patterns.
	 * @return The list containing this mapping's url patterns.
	 */
	public List<String> getUrlPatternsList() {
		return this.urlPatternsList;
	}

	/**
	 * Validates the specified <code>Request</code>'s URL file with this mapping's url patterns.<br>
	 * If the URL file matches at least one of the patterns then the associated WebContext will
	 * be returned by this mapping's getMappedObject(Request request) method.<br>
	 * <br>
	 * @param request The request that will be checked.
	 * @return The associated <code>WebContext</code> if the specified <code>Request</code>'s URL file matches
	 * some of this mapping's the url patterns, <code>null</code> otherwise.
	 */
	@Override
	public WebContext getMappedObject(Request request) throws Exception {
		if (!canServeMappedObject(request)) {
			return null;
		}

		// The context is looked up by identifier on every call, so a context replaced in
		// WebContexts is picked up without rebuilding the mapping.
		return this.webContexts.getWebContextByIdentifier(this.webContextIdentifier);
	}

	private boolean canServeMappedObject(Request request) {
		String urlFile = request.getFile();
		if (null == urlFile) {
			return false;
		}

		// The host check runs before any pattern matching, so a rejected host is never matched
		// even if its path fits a pattern.
		if (!this.validateHost(request)) {
			return false;
		}

		// an empty File is treated as the root
		if ("".equals(urlFile)) {
			// Makes a request for an empty file match patterns written for the root, e.g. "" is
			// tested as "/".
			urlFile = "/";
		}

		// first filter with URL patterns list
		List<String> currentUrlPatternsList = new ArrayList<String>();
		// The patterns are copied under the list's lock and matched on the copy, so the lock is
		// held only for the copy, not for the matching.
		synchronized (urlPatternsList) {
			currentUrlPatternsList.addAll(urlPatternsList);
		}

		// The first matching pattern wins, and an empty pattern list never matches.
		for (int i = 0; i < currentUrlPatternsList.size(); i++) {
			String currentPattern = currentUrlPatternsList.get(i);
			if (URLPatternMatcher.matchURLFilePattern(urlFile, currentPattern)) {
				return true;
			}
		}
		return false;
	}

}
