package com.soldetix.muse.proxy.application.sources.exceptions;

import com.soldetix.muse.proxy.util.http.HttpRequestHeader;
import com.soldetix.muse.proxy.util.http.HttpResponseHeader;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This exception is used to extend the <code>IOException</code>. It is used when having an error while communicating with the application.
 *
 */

public class ApplicationSourcesIOException extends IOException {

	private static final long serialVersionUID = 1L;

	private IOException wrappedIOException = null;

	private HttpRequestHeader httpRequestHeader = null;
	private HttpResponseHeader httpResponseHeader = null;

	/**
	 * Constructor
	 *
	 * @param wrappedIOException
	 *            the exception that was throwned
	 */
	public ApplicationSourcesIOException(IOException wrappedIOException) {

		// Passing the wrapped exception as cause also keeps getCause() pointing at it, beyond the
		// delegating overrides below.
		super(wrappedIOException);

		this.wrappedIOException = wrappedIOException;
	}

	/**
	 * Get error message that was thrown
	 *
	 * @return string details about exception
	 *
	 * @see Exception
	 */
	public String getLocalizedMessage() {

		// Message, stack trace and printing all delegate to the wrapped exception, so logs show
		// where the I/O failure first happened, not where it was wrapped; a null argument fails
		// here with NullPointerException.
		return this.wrappedIOException.getLocalizedMessage();
	}

	/**
	 * Get the message of the wrapped exception
	 *
	 * @return a <code>String</code> with message details
	 */
	public String getMessage() {

		return this.wrappedIOException.getMessage();
	}

	/**
	 * Print a stack trace
	 *
	 * @see Exception
	 */
	public void printStackTrace() {

		this.wrappedIOException.printStackTrace();
	}

	/**
	 * Print a stack trace to a print stream.
	 *
	 * @param s
	 *            stream where details are displayed
	 */
	public void printStackTrace(PrintStream s) {

		this.wrappedIOException.printStackTrace(s);
	}

	/**
	 * Print a stack trace to a writer
	 *
	 * @param s
	 *            where it should be printed
	 */
	public void printStackTrace(PrintWriter s) {

		this.wrappedIOException.printStackTrace(s);
	}

	/**
	 * Get stack trace
	 *
	 * @return an <code>StackTraceElement[]</code> of current stack of methods where
	 *         exception was thrown
	 */
	public StackTraceElement[] getStackTrace() {

		// Returns the wrapped exception's frames, so setStackTrace on this object has no visible
		// effect through this getter.
		return this.wrappedIOException.getStackTrace();
	}

	/**
	 * Set the <code>HttpRequestHeader</code> that was in a particular request with problems
	 *
	 * @param httpRequestHeader <code>HttpRequestHeader</code> containing all data send to destionation server
	 */
	public void setHttpRequestHeader(HttpRequestHeader httpRequestHeader) {

		// Optional context for diagnosis; it stays null unless a caller sets it.
		this.httpRequestHeader = httpRequestHeader;
	}

	/**
	 * Get the <code>HttpRequestHeader</code> that was used when doing a request
	 *
	 * @return <code>HttpRequestHeader</code> containing all data send to destination
	 *         server
	 */
	public HttpRequestHeader getHttpRequestHeader() {

		return this.httpRequestHeader;
	}

	/**
	 * Set the <code>HttpResponseHeader</code> that was retrieved by the service
	 *
	 * @param httpResponseHeader <code>HttpResponseHeader</code> containing all the data
	 *                           from the request : headers, cookies, request date,
	 *                           last modification date,etc
	 *
	 */
	public void setHttpResponseHeader(HttpResponseHeader httpResponseHeader) {

		this.httpResponseHeader = httpResponseHeader;
	}

	/**
	 * Retrieve the <code>HttpResponseHeader</code> that was generated when trying
	 * to access the service
	 *
	 * @return <code>HttpResponseHeader</code> containing all the data from the
	 *         request: headers, cookies,request date, last modification date, etc
	 *
	 */
	public HttpResponseHeader getHttpResponseHeader() {

		return this.httpResponseHeader;
	}

} // ApplicationSourcesIOException
