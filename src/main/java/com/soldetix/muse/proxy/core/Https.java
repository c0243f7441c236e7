/*
 * Relays an HTTPS tunnel either through an upstream proxy or directly to a host, and binds each
 * instance to the first owner object that uses it. sendRequest forwards the request only in proxy
 * mode, with an output stream listener message tagged as a target connection attached for the
 * duration of the write; in direct mode nothing is written. recvReply then either reads the
 * upstream proxy's reply or builds a local 200 Connection established reply for the client. Calls
 * from any other owner raise RetryRequestException so the caller can decide whether to retry.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.util.ConnectionType;
import com.soldetix.muse.proxy.util.InputStreamListenerMessage;
import com.soldetix.muse.proxy.util.OutputStreamListenerMessage;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This class extends HttpConnection to relay HTTPS requests.  The only
 * special aspect of this class is that a request must be sent, a reply retrieved, before the service
 * leaves, to send back the server established connection message to the client.
 *
 */
public class Https extends HttpConnection
{
  /**
   * The first caller of sendRequest or recvReply becomes the owner; this private field is never
   * reset, so the instance stays bound to that owner.
   */
  private Object owner = null;
  private Object lock  = new Object();

  /**
   * When true, requests are forwarded and the reply is read from the peer; when false, sendRequest
   * writes nothing and recvReply builds the reply locally.
   */
  boolean proxy        = false;

  Https( String host, int port, InetAddress source ) throws IOException
  {
	super( host, port, source );
  }

  Https( String host, int port, InetAddress source, boolean isProxy ) throws IOException
  {
	this( host, port, source );
	proxy = isProxy;
  }

  public void sendRequest( Object owner, Request request ) throws IOException, RetryRequestException
  {
	// The claim is synchronized so two threads racing on a fresh instance cannot both become
	// owner; the comparison below runs outside the lock.
	synchronized( lock )
	{
	  if ( this.owner == null )
	    this.owner = owner;
	}

    if( this.owner != owner )
	{
	  if( MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG )
	    MuseProxy.log( ICELog.DEBUG, owner, "Requester is not authorized to send the request." );

	  throw new RetryRequestException("");
	}

	if( proxy )
	{
	  // The counting listeners are dropped before the per-request message listener is added, so
	  // they do not see this request's bytes.
	  removeCountingInputStreamListeners();
	  removeCountingOutputStreamListeners();

	  InetAddress source = request.getLocalServerIpAddress();

	  String serverIPString = getLocalServerIpAddress();

	  // Prefers the connection's own local address and falls back to the request's local server
	  // address; it stays null if both are absent.
	  if (serverIPString==null && source!=null)
	    serverIPString = source.getHostAddress();

	  String serverIPAddress = serverIPString;
	  String remoteIPAddress = this.getInetAddress().getHostAddress();

	  OutputStreamListenerMessage outputStreamListenerMessage = new OutputStreamListenerMessage
	  (
        request,
		serverIPAddress,
		remoteIPAddress,
		ConnectionType.TARGET
      );

      addOutputStreamListener( outputStreamListenerMessage );

	  try
	  {
	    super.sendRequest( owner, request );
	  }
	  finally
	  {
        // Removed in finally so a failed send does not leave this request's listener attached for
        // later requests.
        removeOutputStreamListener( outputStreamListenerMessage );
	  }
	}
  }

  public Reply recvReply( Object owner, Request request ) throws IOException, RetryRequestException
  {
	// Unlike sendRequest, this owner check is not done under the lock.
	if( this.owner == null )
	  this.owner = owner;
    else if( this.owner != owner )
	{
	  if( MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG ) == ICELog.DEBUG )
        MuseProxy.log( ICELog.DEBUG, owner, "Requester is not authorized to receive a response." );

	  throw new RetryRequestException();
	}

	Reply reply = new Reply( getInputStream() );

	InetAddress source = request.getLocalServerIpAddress();

	String ipString = getLocalServerIpAddress();

	if( ipString == null && source != null )
	  ipString = source.getHostAddress();

	String serverIPAddress                  = ipString;
	String remoteIPAddress                  = this.getInetAddress().getHostAddress();

	InputStreamListenerMessage message      = new InputStreamListenerMessage( reply, serverIPAddress, remoteIPAddress, ConnectionType.TARGET );
    addInputStreamListener( message );

	// In proxy mode the status line and headers come from the upstream proxy; otherwise nothing is
	// read and a fixed 200 reply tells the client the tunnel is ready.
	if ( proxy )
      reply.read();
	else
	{
	  //The format of the status line is: HTTP-Version Status-Code Reason-Phrase CRLF
	  reply.statusLine = "HTTP/1.0 200 Connection established";
	  reply.setHeaderField( "Proxy-agent", Constants.getProperty( "PRODUCT_ID" ) );
	}

    return reply;
  }

  protected void createAndConnectToSocket( String host, int port, InetAddress source ) throws Exception
  {
	socket = HttpSocketFactory.createAndConnectToSocket( host, port, source );
  }

  public InetAddress getSource()
  {
	return source;
  }
}
