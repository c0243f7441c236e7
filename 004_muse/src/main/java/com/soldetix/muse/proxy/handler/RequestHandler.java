package com.soldetix.muse.proxy.handler;

import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.io.CustomByteArrayOutputStream;
import com.soldetix.muse.proxy.util.Cleanable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.management.MBeanServer;

/**
 * This {@link RequestHandler} should be extended by new request handlers ({@link RequestHandlerProxy}).
 * 
 */
public abstract class RequestHandler implements Cleanable, Cloneable {

    /**
     * @see #getType()
     * @see #RequestHandler(RequestHandlerType, String, String)
     */
    protected RequestHandlerType type = null;

    /**
     * @see #getDescription()
     * @see #RequestHandler(RequestHandlerType, String, String)
     */
    protected String description = null;

    /**
     * @see #getConfigurationFilePath()
     * @see #RequestHandler(RequestHandlerType, String, String)
     */
    protected String configurationFilePath = null;
	
    /**
     * @see #getParentHandler()
     * @see #setParentHandler(Handler)
     */
    protected Handler parentHandler = null;

    /**
     * @see #setHandledRequest(Request)
     */
    protected Request handledRequest = null;

    /**
     * @see #getKeepAlive()
     * @see #setKeepAlive(boolean)
     */
    protected boolean keepAlive = false;

    /**
	 * Constructor of a {@link RequestHandler}
	 * 
	 * @param type                  type of the created request handler; one of
	 *                              {@link RequestHandlerType#PROXY},
	 *                              {@link RequestHandlerType#WEB}
	 * @param description           description of the request handler
	 *                              {@link #description}
	 * @param configurationFilePath configuration file path {@link #configurationFilePath}
	 */
	public RequestHandler(RequestHandlerType type, 
			String description, 
			String configurationFilePath) {
		this.type = type;
		this.description = description;
		this.configurationFilePath = configurationFilePath;
	}
    
	/**
	 * Abstract method that will be called when loading a specific {@link RequestHandler}.
	 * 
	 * @throws Exception
	 */
	abstract public void load() throws Exception;

	/**
     * Method that is called to test if a specific request handler can handle a
     * request.
     * 
     * @param request the request to be handled
     * @return true if the handler can handle it
     */
    abstract public boolean canHandleRequest(Request request);

    /**
     * method that is called when there is a request that needs to be handled.
     * 
     * @param handler the handler that asks to handle the request
     * @param request the request for which the handler should send the response
     */
    public void handleRequest(Handler handler, Request request) throws Exception {
        // validate parameters received as parameters
        if (handler == null) {
        	// A null handler is rejected before any state is cached. A null request is not
        	// rejected and is stored as is.
        	throw new Exception("Internal error.");
        }
        // cache parameters received as parameters
        setParentHandler(handler);
        setHandledRequest(request);
        handleRequest();
    }
    
    /**
     * the abstract method that will be called for each {@link Handler}'s request.
     * 
     * @throws Exception
     */
    abstract public void handleRequest() throws Exception;

    /**
     * @see #type
     */
	public RequestHandlerType getType() {
		return type;
	}

    /**
	 * @see #description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @see #configurationFilePath
	 */
	public String getConfigurationFilePath() {
		return configurationFilePath;
	}

	/**
	 * @see #handledRequest
	 */
    public void setHandledRequest(Request handledRequest) {
        this.handledRequest = handledRequest;
    }
	
	
	/**
     * @see #parentHandler
     */
    public Handler getParentHandler() {
        return parentHandler;
    }

    /**
     * @see #parentHandler
     */
    public void setParentHandler(Handler parentHandler) {
        this.parentHandler = parentHandler;
    }

	/**
     * @see #keepAlive
     */
    public boolean getKeepAlive() {
        return keepAlive;
    }

	/**
     * @see #keepAlive
     */
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }








	/**
	 * Wraps {@link Object#clone()}.
	 * 
	 * Will clone a {@link RequestHandler} and re-apply the {@link RequestHandler#parentHandler} to that cloned object.
	 */
	protected Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so handledRequest and the configuration fields are
        // shared with the original.
        RequestHandler clone = (RequestHandler)super.clone();
        clone.setParentHandler(this.parentHandler);
        return clone;
	}
	
	
    /**
     * sends error reply to client
     * 
     * @param errorCode
     * @param message
     */
    public void sendErrorReplyToClient(int errorCode, String message) {
    	sendErrorReplyToClient(errorCode, message, null);
    }

    /**
     * sends error reply to client
     * 
     * @param errorCode
     * @param message
     * @param stylesheetLocation
     */
    public void sendErrorReplyToClient(int errorCode, String message, String stylesheetLocation) {
		// With no parent handler the error is silently dropped and nothing reaches the client.
		if (parentHandler != null) {
			parentHandler.error(errorCode, message, null, stylesheetLocation, null, null);
        }
    }








    /**
     * Returns the reply content, after processing the reply if the remote
     * content is chunked
     * 
     * @param reply to get content of
     * @return inputStream containing reply content
     * @throws IOException when an I/O error occurs
     */
    protected InputStream getReplyContent(Reply reply) throws IOException {
        // Only a Transfer-Encoding value of exactly "chunked" is decoded; any other value, or a
        // list of codings, streams through raw.
        if (reply.containsHeaderField("Transfer-Encoding")
                && reply.getTransferEncoding().equals("chunked")) {
            return readChunkedTransfer(reply, reply.getContent());
        } else {
            return reply.getContent();
        }
    }

    /**
     * If the remote content is chunked, this method will be used to read the chunks,
     * de-chunk them, and will turn the content to a ByteArrayInputStream
     * containing the remote content, removing the "Transfer-Encoding" header field
     * and setting the "Content-length" header field accordingly.
     * 
     * @param reply the reply whose content is chunked
     * @param inputStream the inputStream received from remote server containing chunked content
     * @return inputStream containing reply content
     * @throws IOException when an I/O error occurs
     */
    public InputStream readChunkedTransfer(Reply reply, InputStream inputStream) throws IOException {
        // The whole de-chunked body is buffered in memory. 8192 is only the initial capacity.
        CustomByteArrayOutputStream chunks = new CustomByteArrayOutputStream(8192);
        int size = 0;
        int contentLength = 0;
        if (parentHandler != null) {
            // Resets the reported total to 0 before the first chunk arrives.
            parentHandler.setTotalBytes(contentLength);
        }
        // A chunk size of 0 ends the loop. Any trailing lines are consumed afterwards by
        // getChunkedFooter.
        while ((size = reply.getChunkSize(inputStream)) > 0) {
            // This is an int running total. For example, chunks of 100 and 28 bytes give
            // Content-length 128.
            contentLength += size;
            if (parentHandler != null) {
                parentHandler.setTotalBytes(contentLength);
            }
            copy(inputStream, chunks, size, true);
            // Consumes the CRLF that follows each chunk's data.
            reply.readLine(inputStream);
        }
        reply.getChunkedFooter(inputStream);

        // The header is swapped because the body returned from here is no longer chunked; keeping
        // both headers would misframe the reply.
        reply.removeHeaderField("Transfer-Encoding");
        reply.setHeaderField("Content-length",contentLength);
        // Assumes getBuffer() holds exactly the bytes written. If it exposes the backing array
        // instead, the stream may also carry unused capacity.
        return new ByteArrayInputStream(chunks.getBuffer());
    }

    /**
     * this method is called when transferring data from one socket to another
     * 
     * @param inputStream the input stream
     * @param outputStream the output stream
     * @param length the amount of data to be transfered
     * @param monitored whether the transfer is monitored
     * @exception IOException if an I/O error occurs
     */
    public void copy(InputStream inputStream, OutputStream outputStream, int length, boolean monitored) throws IOException {
        // Without a parent handler nothing is copied and the input is not consumed.
        if (parentHandler != null) {
            parentHandler.copy(inputStream, outputStream, length, monitored);
        }
    }

    /**
     * clean the resources of the {@link RequestHandler}
     */
    public void clean() {
        // Drops references so a pooled or cloned handler does not keep the last connection and
        // request alive.
        parentHandler = null;
        handledRequest = null;
    }
    
    
    /**
     * Attempts to register the implemented request handler mbean to the given MBeanServer, that
     * will enable MBeanServer calls to manage the new request handler. 
     * Note that this abstract method must be implemented by any class that extends this class.
     * 
     * @param mbeanServer The reference to the MBeanServer that will hold request handler's MBean information.
     * @param couponMBeanIdentifier Identifier under which the MBean is registered
     * @throws Exception in case the registration fails
     */
    abstract public void registerMBean(MBeanServer mbeanServer, String couponMBeanIdentifier) throws Exception;

}
