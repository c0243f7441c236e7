/*
 * Wraps a throwable with the location of a stylesheet and a map of string parameters for
 * displaying it; the constructors pass no message or cause up to Exception.
 */
package com.soldetix.muse.proxy.core;

import java.util.HashMap;
import java.util.Map;

public class ExceptionWithDisplayStylesheet extends Exception {

	private static final long	serialVersionUID	= 1L;

	private Throwable			throwable			= null;

	private String				stylesheetLocation	= null;

	/**
	 * A Map with an inner structure having strings for both keys and values,
	 * holding custom parameters for displaying this exception.
	 */
	private Map<String, String> customParameters = null;

	/**
	 * Every public constructor chains here, so the map starts empty rather than null.
	 */
	private ExceptionWithDisplayStylesheet() {
		customParameters = new HashMap<String, String>();
	}

	public ExceptionWithDisplayStylesheet(final Throwable throwable,
			final String stylesheetLocation) {
		this(throwable, stylesheetLocation, null);
	}

	public ExceptionWithDisplayStylesheet(final Throwable throwable,
			final String stylesheetLocation,
			final Map<String, String> customParameters) {
		this();
		this.throwable = throwable;
		this.stylesheetLocation = stylesheetLocation;
		// A null argument keeps that empty map; otherwise the caller's map itself is stored.
		if (customParameters != null) {
			this.customParameters = customParameters;
		}
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public String getStylesheetLocation() {
		return stylesheetLocation;
	}

	public Map<String, String> getCustomParameters() {
		return customParameters;
	}
}
