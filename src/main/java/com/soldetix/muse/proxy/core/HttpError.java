package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.handler.web.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *  This is the general class that will create correct error messages for connecting clients.
 */
public class HttpError
{
  private String connectionId = null;

  StringBuffer  content       = null;

  Reply         reply         = null;

  private int    errorCode            = -1;
  private String errorMessage         = null;
  private String errorStylesheetLocation = null;
  private String errorRedirectURL     = null;
  
  private Map<String, String> customParameters = null;

  private List<Pair<String, String>> customHttpHeaders = null;

  public HttpError( String connectionId, int errorCode, String errorMessage, String errorStylesheetLocation )
  {
    this.connectionId = connectionId;
    this.errorCode    = errorCode;
	this.errorMessage = errorMessage;
	this.errorStylesheetLocation = errorStylesheetLocation;
    this.customParameters = new HashMap<String, String>();
    this.customHttpHeaders = new ArrayList<Pair<String, String>>();
  }

  /**
   * Uses the stylesheet named by the ERROR_STYLESHEET_FILE option.
   */
  public HttpError( String connectionId, int errorCode, String errorMessage )
  {
    this( connectionId, errorCode, errorMessage, MuseProxy.getOptions().getString( "ERROR_STYLESHEET_FILE" ) );
  }

  /**
   * Fills reply and content; must run before getReply, getContent, getReplyWithContent or
   * writeToClient, which otherwise return or dereference null.
   */
  public void initHttpErrorReply()
  {
	 String error = constructError(errorCode);

	 reply= new Reply();
	 // A code missing from constructError still gets a status line, e.g. 418 gives "HTTP/1.0 418
	 // The requested URL could not be retrieved".
	 reply.statusLine = ( "HTTP/1.0 " + errorCode + " " + error );

	 reply.setHeaderField( "Content-Type", "text/html" );
	 reply.setHeaderField( "Connection", "close" );

	 Boolean ste = ( Boolean ) MuseProxy.getOptions().get( "SERVER_TOKENS_ENABLED" );
	 String  st  = MuseProxy.getOptions().getString( "SERVER_TOKENS" );

	 // The Server header is sent only when the option is true and a token string is configured.
	 if( ste != null && ste.booleanValue() && st != null)
	   reply.setHeaderField( "Server", st );

	 // This is set in case of error pages so we disable any proxy caching
	 reply.setHeaderField( "Pragma", "no-cache" );

	 // Custom headers go in after the defaults, so a custom header with the same name as a default
	 // one is set last.
	 if ( this.customHttpHeaders != null && this.customHttpHeaders.size()> 0 )
	   addCustomHeadersToReply(reply);

	 content = new StringBuffer();

	 Document doc = ICEXmlUtil.createXmlDocument();

     // create the root node of the XML document
     Node errorNode = doc.createElement( "ERROR" );
	 errorNode.appendChild( ProxyUtil.createXmlNode( doc, "ERROR", error ) );
	 errorNode.appendChild( ProxyUtil.createXmlNode( doc, "ERROR-CODE", errorCode + "" ) );

	 // Characters not allowed in XML are dropped before the message becomes a node, so the
	 // document can be serialized and transformed.
	 errorMessage = ProxyUtil.removeInvalidXMLCharacters( errorMessage );

	 errorNode.appendChild( ProxyUtil.createXmlNode( doc, "MESSAGE", errorMessage ) );

	 if( errorRedirectURL != null && errorRedirectURL.length() > 0 )
	   errorNode.appendChild( ProxyUtil.createXmlNode( doc, "REDIRECT-URL", errorRedirectURL ) );

	 // Each parameter name becomes an element name, so it has to be a valid XML name.
	 if( this.customParameters != null )
	   for( String parameterName: this.customParameters.keySet() )
		 errorNode.appendChild( ProxyUtil.createXmlNode( doc, parameterName, this.customParameters.get( parameterName ) ) );

	 errorNode.appendChild( ProxyUtil.createXmlNode( doc, "PROXY-URL", MuseProxy.getMuseProxyUrl() ) );

     doc.appendChild( errorNode );
	 // The ERROR document is serialized and run through the error stylesheet; the HTML result is
	 // the whole body.
	 String outputString = ProxyUtil.applyXSLtoString( ProxyUtil.writeXMLDocument( doc ), errorStylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE );

	 content.append( outputString );

	 // the length of the bytes actually written, not of the characters
	 reply.setHeaderField( "Content-Length", String.valueOf( content.toString().getBytes().length ) );
  }

  /**
   * Maps an HTTP status code to its reason phrase; any code not listed gets one generic phrase
   * instead of null.
   */
  public static String constructError(int errorCode)
  {
	String error = null;

	switch( errorCode )
	{
	   case 400:
		 //Server/Proxy could not understand request
		 error = "Bad Request";
		 break;

	   case 401:
		 //the authentication has failed
		 error = "Unauthorized";
		 break;

	   case 403:
		 //Requests for unauthorized or forbidden URLs
		 error = "Forbidden";
		 break;

	   case 404:
		 error = "Not Found";
		 break;

	   case 406:
		 /*no acceptable
		   the server cannot generate a response that complies with standard list defined in
		   Accept-Language
		*/
		 error = "Not Acceptable";
		 break;

	   case 408:
		 error = "Request Timeout";
		 break;

	   case 412:
		 /*precondition failed
		   client initialized with values that do not match the values that the server expects
		*/
		 error = "Precondition Failed";
		 break;

	   case 500:
		 error = "Internal Server Error";
		 break;

	   case 501:
		 //method not implemented
		 error = "Not Implemented";
		 break;

	   case 502:
		 error = "Bad Gateway";
		 break;

	   case 503:
		 //service temporarily unavailable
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


  public void setErrorRedirectURL( String errorRedirectURL )
  {
	this.errorRedirectURL = errorRedirectURL;
  }

  /**
   * Null or empty names are ignored; a repeated name replaces the earlier value.
   */
  public void addCustomParameter( String parameterName, String parameterValue )
  {
    if( parameterName == null || parameterName.length() == 0 )
	  return;

	this.customParameters.put( parameterName, parameterValue );
  }

  /**
   * A header is kept only when it has a non-empty name and a non-null value; repeated names are
   * all kept.
   */
  public void addCustomHTTPHeader( String parameterName, String parameterValue )
  {
	//If any is null or the name length is 0 just return
	if( parameterName == null || parameterName.length() == 0 || parameterValue == null )
	  return;

	Pair<String, String> p = new Pair<String, String>();
	p.key   = parameterName;
	p.value = parameterValue;

	customHttpHeaders.add( p );
  }

  /**
   * Pairs are applied in the order they were added, so the last pair with a given name is the one
   * set.
   */
  public void addCustomHeadersToReply( Reply reply )
  {
	//If input parameters are null return
	if( reply == null )
	  return;

	for( Pair<String, String> pair : customHttpHeaders)
	{
	  if( pair.key == null || pair.value == null )
		continue;

      reply.setHeaderField( pair.key, pair.value );
	}
  }

  public Reply getReply()
  {
	 return reply;
  }

  public String getContent()
  {
	if( content == null )
	  return null;

    return content.toString();
  }
  public String toString()
  {
    StringBuffer buf =new StringBuffer( );

	if( reply != null )
	  buf.append( reply.toString() );

	if( content != null )
     buf.append( content.toString() );

    return buf.toString();
  }

  /**
   * Encodes the body with the platform default charset, the same one used for Content-Length.
   */
  public Reply getReplyWithContent()
  {
    byte[]  buffer =  getContent().getBytes();
	Reply r        =  getReply();
	r.setContent( new ByteArrayInputStream( buffer ) );
    return r;
  }


  /**
   * Writes the reply with the body attached, then writes the body bytes again straight to the
   * client stream and flushes; logging uses the DEBUG level bit.
   */
  public void writeToClient( Client client ) throws IOException
  {
	byte[]  buffer =  getContent().getBytes();
	Reply   r      =  getReply();

	r.setContent( new ByteArrayInputStream( buffer ) );
	client.write( r );

	client.getOutputStream().write( buffer, 0, buffer.length );
	client.getOutputStream().flush();

	if( MuseProxy.getLog() != null && ( MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG ) == ICELog.DEBUG )
	{
      String message = "WROTE REPLY: " + r.toString();

	  if( connectionId != null )
		message = "[connection.id=" + connectionId + "] " + message;

	  MuseProxy.log( ICELog.DEBUG, getClass().getSimpleName(), message );
	}
  }
}
