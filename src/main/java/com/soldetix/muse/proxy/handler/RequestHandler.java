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
 * <p>Title: Muse Proxy</p>
 * <p>Description: 
 * Request Handler abstract class. Partial implementation.<br>
 * Available request handlers extends this class.   
 * </p>
 */
public abstract class RequestHandler implements Cleanable, Cloneable {

    /** the type of the current handler */
    protected RequestHandlerType type = null;

    /** the description of the current handler */
    protected String description = null;

    /** the configuration file path*/
    protected String configurationFilePath = null;

    /**
     * Set by handleRequest(Handler, Request) and copied by clone(); null until then, and reset to
     * null by clean(). While null, error replies and stream copies do nothing.
     */
    protected Handler parentHandler = null;

    /**
     * The request passed to handleRequest(Handler, Request); released by clean().
     */
    protected Request handledRequest = null;

    /** keep alive value for the connection - by default the value is false */
    protected boolean keepAlive = false;

    /**
     * <p>Constructor.
     */
    public RequestHandler(RequestHandlerType type,
                          String description,
                          String configurationFilePath) {
        this.type                   = type;
        this.description            = description;
        this.configurationFilePath  = configurationFilePath;
    }

	/**
	 * Load the configuration data of the current request handler.
	 * @throws Exception
	 */
	public abstract void load() throws Exception;

    /**
     * Verify if the current request handler can handle or not a client request.
     * Returns true if the request handler can handle the client request
     * false otherwise.
     * @param request : the current Request object
     * @return true or false
     */
    public abstract boolean canHandleRequest(Request request);


    /**
     * Main method that handles a specific request type.
     * @param handler : the parent Handler object
     * @param request : the associated Request object
     * @throws Exception
     */
    public void handleRequest(Handler handler, Request request) throws Exception {

         // A null parent is rejected before any state is set, so a failed call leaves the previous
         // parent and request in place.
         if(handler == null)
            throw new Exception("Internal error.") ;

        // sets the parent muse proxy handler
        setParentHandler(handler);

        //keep the parent handled request
        setHandledRequest(request);
        // Runs only after the parent handler and request are stored, because subclasses and the
        // copy and error helpers read those fields.
        handleRequest();
    }

    /**
     * Main method that handles a specific request type.
     * @throws Exception
     */
    public abstract void handleRequest() throws Exception;

    /**
     * Returns the request handler type.
     * @return RequestHandlerType
     */
    public RequestHandlerType getType() {
        return type ;
    }

    /**
     * Returns the handler description.
     * @return String
     */
    public String getDescription() {
        return description ;
    }


    /**
    * Returns the handler configuration file path.
    * @return String
    */
    public String getConfigurationFilePath(){
      return configurationFilePath;
    }
    
    /**
     * Sets a parent handled request
     * 
     * @param handledRequest
     */
    public void setHandledRequest(Request handledRequest) {
		this.handledRequest = handledRequest;
    }

    
    public Handler getParentHandler() {
        return parentHandler ;
    }

    public void setParentHandler(Handler parentHandler) {
        this.parentHandler = parentHandler ;
    }
    
    /**
     * Returns keepAlive value of the connection.
     */
    public boolean getKeepAlive(){
      return keepAlive;
    }

    /**
     * Sets keepAlive value for the current  connection.
     */
    public void setKeepAlive(boolean keepAlive){
      this.keepAlive=keepAlive;
    }

    /**
     * Clones the current RequestHandler object, keeping the same parent handler.
     */
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the type, description, request and parent handler
        // references with this instance.
        RequestHandler clone = (RequestHandler) super.clone();
        clone.setParentHandler(parentHandler);
        return clone ;
    }


    /**
     * Sends a error reply containing the status code and status details 
     * to the client application. 
     * @param errorCode : the status code for the reply.
     * @param string : the details message for the reply.
     */
    public void sendErrorReplyToClient(int errorCode, String string) {
        sendErrorReplyToClient(errorCode, string, null);        
    }


    /**
     * Sends a error reply containing the status code and status details 
     * to the client application. 
     * @param errorCode : the status code for the reply.
     * @param string : the details message for the reply.
     * @param stylesheetLocation : the location of the error stylesheet file
     */
    public void sendErrorReplyToClient(int errorCode, String string, String stylesheetLocation) {
        if(parentHandler != null) {
            // The final true is passed through to the parent's error method unchanged; without a
            // parent the error is silently dropped.
            parentHandler.error(errorCode, string, null, stylesheetLocation, null, null, true) ;
        }
    }

    /**
     * Returns the input stream with reply content.
     * @param reply - the reply object
     * @return InputStream - the Reply content
     */
     protected InputStream getReplyContent(Reply reply) throws IOException{

        // Only an exact, case-sensitive "chunked" value is decoded; any other transfer encoding is
        // returned as the raw stream.
        if(reply.containsHeaderField("Transfer-Encoding") && reply.getTransferEncoding().equals("chunked")) {
            return readChunkedTransfer(reply, reply.getContent());
        }
        return reply.getContent();
    }
    
    
    /**
     * Read all the chunks and return the content of them
     * Each chunk will update the content and reduce and clean headers (Transfer-encoding and content-length)
     * @param reply - the reply object
     * @param inputStream - the reply content from which the chunks are read
     * @return InputStream - the Reply full content
     */
    public InputStream readChunkedTransfer(Reply reply, InputStream inputStream) throws IOException {
            
        // The whole decoded body is buffered in memory; 8192 is only the initial capacity and the
        // buffer grows with the content.
        CustomByteArrayOutputStream chunks = new CustomByteArrayOutputStream(8192);
        int size = 0;
        int contentLength = 0;
        
        // Resets the parent's byte total to zero before the first chunk is read.
        if(parentHandler != null) parentHandler.setTotalBytes(contentLength);
        
        // A chunk size of zero or less ends the loop, which is the normal end of a chunked body.
        while ( (size = reply.getChunkSize(inputStream)) > 0) {
            // Running total of decoded bytes, e.g. chunks of 100 and 28 give 128; this later
            // becomes the Content-length header.
            contentLength += size;
            
            if(parentHandler != null) parentHandler.setTotalBytes(contentLength);
            
            // The copy goes through the parent handler, so with no parent the chunk bytes are not
            // consumed and the buffer stays empty.
            copy(inputStream, chunks, size, true);
            // Consumes the line break that follows each chunk's data, before the next size line is
            // read.
            reply.readLine(inputStream);
        }
        
        // read any other headers for chunked transfer
        reply.getChunkedFooter(inputStream);
        
        // remove chunked headers since they will be meaningless and even wrong 
        reply.removeHeaderField("Transfer-Encoding");
        // The Content-length header replaces Transfer-Encoding, so the reply can be forwarded as a
        // body of fixed length.
        reply.setHeaderField("Content-length", contentLength);
        // Whether the returned stream holds exactly contentLength bytes depends on what
        // CustomByteArrayOutputStream.getBuffer returns.
        return new ByteArrayInputStream(chunks.getBuffer()) ;
    }
    
    /**
     * <p>Copies a number of bytes from the input to output stream
     * through the parent handler, if any.</p>
     *
     *
     * @param is               : the InputStream object.
     * @param os               : the OutputStream object.
     * @param nrBytes          : the length of the stream to be read from the input stream.
     * @param readOnlyToTheEmptyLine : flag passed on to the parent handler's copy.
     * @throws IOException     : errors when the read or write operation is performed.
     */
    public void copy(
            InputStream is,
            OutputStream os,
            int nrBytes,
            boolean readOnlyToTheEmptyLine
    )throws IOException
    {
        // A no-op while no parent handler is set, so nothing is read from the input stream.
        if(parentHandler != null) parentHandler.copy(is, os, nrBytes, readOnlyToTheEmptyLine);
    }
    
    /**
     * Cleaning this instance and all its resources.
     */
    public void clean() {
        // Drops the references so a pooled or cloned handler does not keep the parent handler or
        // request alive.
        parentHandler = null ;
        handledRequest = null ;
    }

    /**
     * Each concrete handler registers its own management bean under the given name.
     */
    public abstract void registerMBean(MBeanServer mBeanServer, String name) throws Exception;

}
