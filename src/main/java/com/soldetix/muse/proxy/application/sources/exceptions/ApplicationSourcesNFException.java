package com.soldetix.muse.proxy.application.sources.exceptions;

/**
 * Thrown when application sources cannot be found or loaded.
 */
public class ApplicationSourcesNFException extends Exception {
private static final long serialVersionUID = 1L;

/**
 * Constructor with a message
 */
public ApplicationSourcesNFException(String message) {
 super(message);
}

/**
 * Constructor for <code>Exception</code> thrown
 */
public ApplicationSourcesNFException(Exception e) {
 super(e);
}

} //~ ApplicationSourcesNFException class
