/*
 * Builds an HTTP error reply whose body is an XML error document rendered through an XSL
 * stylesheet, and sends it to a client. A caller constructs the object, may set a redirect URL and
 * add custom parameters, then must call initHttpErrorReply before getReply, getContent,
 * getReplyWithContent or writeToClient, because those read the reply and content fields that it
 * fills. The XML root holds the reason phrase, the numeric code, the cleaned message, an optional
 * redirect URL, one element per custom parameter and the proxy URL.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An HTTP error reply. This is a reply that can be
 * sent to the client to indicate an error in the request.
 */
public class HttpError {

	private String    connectionId = null;
	StringBuffer	  content = null;
	Reply			  reply = null;
	private int 	  errorCode = -1;
	private String    errorMessage = null;
	private String	  errorStylesheetLocation = null;
	private String	  errorRedirectURL = null;
	/**
	 * Keys become XML element names, so each must be a valid element name; being a HashMap, a
	 * repeated key overwrites its value and element order is not fixed.
	 */
	private Map<String, String>   customParameters = null;
	
    public HttpError(String connectionId, int err, String msg, String errorStylesheetLocation) {
    	this.connectionId	 = connectionId;
        this.errorCode       = err;
        this.errorMessage    = msg;
        this.errorStylesheetLocation = errorStylesheetLocation;
        this.customParameters = new HashMap<String, String>();
    }
    
    public HttpError(String connectionId, int err, String msg) {
    	// Takes the stylesheet path from the proxy options under ERROR_STYLESHEET_FILE.
    	this(connectionId, err, msg, MuseProxy.getOptions().getString("ERROR_STYLESHEET_FILE"));
    }
    
    public void initHttpErrorReply() {

    	// The reason phrase goes into both the status line and the ERROR element, e.g. 404 gives
    	// "Not Found".
    	String error = constructError(this.errorCode);
    	
        Reply r = new Reply();
        reply = r;

        // For 404 this yields "HTTP/1.0 404 Not Found"; an unlisted code such as 418 gets the
        // generic text as its reason phrase.
        r.statusLine = "HTTP/1.0 " + this.errorCode + " " + error;

        String contenttype="text/html";
        r.setHeaderField("Content-Type", contenttype);
        r.setHeaderField("Proxy-Connection", "close");
        r.setHeaderField("Server", Constants.getProperty("PRODUCT_ID") + "/" + MuseProxy.getVersion());
        r.setHeaderField("Pragma", "no-cache");

        content = new StringBuffer();
        
        Document xmlDoc = ICEXmlUtil.createXmlDocument();
        Node topNode = (Node) xmlDoc.createElement("ERROR");
            
        topNode.appendChild(ProxyUtil.createXmlNode(xmlDoc,"ERROR", error));
        topNode.appendChild(ProxyUtil.createXmlNode(xmlDoc,"ERROR-CODE", ""+this.errorCode));

        // The cleaned text replaces the field, so a later call works on the already cleaned
        // message.
        errorMessage = ProxyUtil.removeInvalidXMLCharacters(errorMessage);
        
        topNode.appendChild(ProxyUtil.createXmlNode(xmlDoc,"MESSAGE", errorMessage));
        
        // The redirect element is added only when the URL is non-null and non-empty.
        if ((this.errorRedirectURL != null) && (this.errorRedirectURL.length() > 0))
        	topNode.appendChild(ProxyUtil.createXmlNode(xmlDoc,"REDIRECT-URL", this.errorRedirectURL));
        
        if (customParameters != null) {
        	Iterator<String> parameters = customParameters.keySet().iterator();
        	while (parameters.hasNext()) {
        		String parameterName = parameters.next();
        		String parameterValue = this.customParameters.get(parameterName);
        		topNode.appendChild(ProxyUtil.createXmlNode(xmlDoc, parameterName, parameterValue));
        	}
        }
	        
        topNode.appendChild(ProxyUtil.createXmlNode(xmlDoc,"PROXY-URL", MuseProxy.getMuseProxyUrl() ));
		xmlDoc.appendChild(topNode);	        
		
		//default params for stylesheet

		String outputString=ProxyUtil.applyXSLtoString(ProxyUtil.writeXMLDocument(xmlDoc),  errorStylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
		
		// Content-Length is derived from getBytes() with the platform default charset, the same
		// encoding writeToClient and getReplyWithContent use, so the header matches the bytes
		// sent.
		content.append(outputString);
        
        // the body is written as bytes, so the length is counted in bytes
        r.setHeaderField("Content-Length", String.valueOf(content.toString().getBytes().length));
        
    }

    /**
     * Maps the listed 4xx and 5xx codes to standard reason phrases; any other code, including
     * success codes, falls to the default text.
     */
    public static String constructError(int errorCode) {
        String error = null;
        switch(errorCode) {
        	case 400:
            	error = "Bad Request"; 
            	break;            
        	case 401:
            	error = "Unauthorized";
		break;            
        	case 403:
            	error = "Forbidden"; 
		break;            
        	case 404:
            	error = "Not Found"; 
		break;            
        	case 406:
            	error = "Not Acceptable"; 
		break;            
        	case 408:
            	error = "Request Timeout"; 
		break;            
        	case 412:
            	error = "Precondition Failed"; 
		break;            
        	case 500:
            	error = "Internal Server Error"; 
		break;            
        	case 501:
            	error = "Not Implemented"; 
		break;            
        	case 502:
            	error = "Bad Gateway"; 
		break;            
        	case 503:
            	error = "Service Unavailable"; 
		break;            
        	case 504:
            	error = "Gateway Timeout"; 
		break;            
        	default:
            	error = "The requested URL could not be retrieved"; 
	    	break;
        }    
        
        return error;
    }
    
   
    /**
     * @param errorRedirectURL the errorRedirectURL to set
     */
    public void setErrorRedirectURL(String errorRedirectURL) {
        this.errorRedirectURL = errorRedirectURL;
    }
    
    
	public void addCustomParameter(String parameterName, String parameterValue) {

		// Null or empty names are ignored, but a null value is stored as given.
		if (parameterName == null || parameterName.length() == 0) return;
		this.customParameters.put(parameterName, parameterValue);
	}    

    public Reply getReply() {
        return reply;
    }

    public String getContent() {
    	// Stays null until initHttpErrorReply has run.
    	if (content == null)
    		return null;
        return content.toString();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (reply != null) {
            buf.append( reply.toString() );
        }
        if (content != null) {
            buf.append( content.toString() );
        }
        return buf.toString();
    }

    public Reply getReplyWithContent() {
        // Needs initHttpErrorReply first, since getContent and getReply return null before it.
        byte[] buf = getContent().getBytes();
        Reply r = getReply();
        r.setContent(new ByteArrayInputStream(buf));
        return r;
    }


    /**
     * Writes the error reply and its content to the client.
     *
     * @param client the client that is to get the error
     */
    public void writeToClient(Client client) throws IOException {
        // Headers go out through client.write, then the same body bytes are written straight to
        // the output stream and flushed so the client gets them at once.
        byte[] buf = getContent().getBytes();
        Reply r = getReply();
        r.setContent(new ByteArrayInputStream(buf));
        client.write( r );
        client.getOutputStream().write(buf,0,buf.length);
        client.getOutputStream().flush();
        
        // Logs only when the logger exists and bit 8 of its level is set, tagging the message with
        // the connection id when one was given.
        if(MuseProxy.getLog() != null &&
        	(MuseProxy.getLog().getLoggingLevel() & 8) == 8)
        {        	
        	String message = "WROTE REPLY: " + r.toString();
			if(this.connectionId != null) message = "[connection.id="+this.connectionId+"] " + message;
			MuseProxy.log(8, this.getClass().getSimpleName(), message);        
        }
    }
}
