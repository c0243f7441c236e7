package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.SSLTunnelSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.cache.ConnectionsPool;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationBasic;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * This class represent an proxy tunnel, for HTTPS requests; it means that this instance creates a tunnel connection by
 * sending to HTTP proxy CONNECT request, from this moment the MuseProxy server, transparently,
 * forwards data exchanged between client and server, until one of them closes the connection.
 *
 */
public class DecryptedHttpsTunnel extends Http {
	   
	   /**
	    * Creates the tunnel connection to the target through the proxy stored in the navigation session.
	    * 
	    *  @param owner the owner of this connection
	    *  @param connectionsPool the pool from which this connection is caught
	    *  @param request the client intercepted request to be forward to target
	    *  @param proxyDetails a map which describes the proxy authorization properties
	    *  @param sslClientEnabledProtocols the enabled ssl protocols
	    *  @param sslClientProtocol the ssl protocol to use
	    * 
	    *  @throws IOException if the tunnel connection through the proxy cannot be established
	    */
	   public DecryptedHttpsTunnel( Object owner,
	                                ConnectionsPool connectionsPool,
	                                Request request,
	                                Map<String, Object> proxyDetails,
	                                String[] sslClientEnabledProtocols,
	                                String sslClientProtocol
	                                )
	      throws IOException
	   {
	      // The superclass form used here does not open a socket; this constructor builds it
	      // through the proxy tunnel below.
	      super(owner, connectionsPool);
	      host = request.getHost();
	      port = request.getPort();
	      source = request.getLocalServerIpAddress();
	      
	      NavigationSession session = request.getNavigationSession();
	      // Proxy host and port come only from the navigation session, so without one no tunnel
	      // can be made.
	      if( session == null ){
	         throw new IOException("Internal error: Cannot establish SSL tunnel connection to \""+host+":"+port+"\" through proxy.");
	      }	         

	      String proxyHost = (String) session.getProperty("PROXY_HOST", true);
	      String proxyPortString = (String) session.getProperty("PROXY_PORT", true);
	      int proxyPort = -1;
	      try{
	         // A missing or non-numeric PROXY_PORT becomes an IOException naming the proxy,
	         // instead of a NumberFormatException.
	         proxyPort = Integer.parseInt( proxyPortString );
	      }catch( Exception e ){
	         throw new IOException("Cannot establish SSL tunnel connection to \""+host+":"+port+"\" through proxy \""+proxyHost+":"+proxyPortString+"\".");
	      }
	      
	      try{
	         SSLSocketFactory sslSocketFactory  = HttpSocketFactory.createDecryptedSSLSocketFactory(host, port, source, sslClientProtocol);

	         /*
	          * Following are used for Proxy-Authorization header which may be sent through 
	          * proxy to remote HTTP server
	          */
	         String userAgent = request.getHeaderField( "User-Agent" );
	         
	         // A Proxy-Authorization header sent by the client is reused as is and overrides the
	         // configured proxy credentials.
	         String proxyAuthorizationHeaderValue = request.getHeaderField( "Proxy-Authorization" );
	         // if the authorization has been not compute then compute it
	         if (proxyAuthorizationHeaderValue == null) { //then compute it
	            String proxyAuthorizationUserName = (String)proxyDetails.get( "PROXY_AUTHORIZATION_USER_NAME" );
	            String proxyAuthorizationUserPassword = (String)proxyDetails.get( "PROXY_AUTHORIZATION_USER_PASSWORD" );
	            String proxyAuthorizationScheme = (String)proxyDetails.get( "PROXY_AUTHORIZATION_SCHEME" );
	            if( proxyAuthorizationScheme == null ){//the default scheme is Basic.
	               proxyAuthorizationScheme = "Basic"; 
	            }
	            
	            // With no user name configured, no Proxy-Authorization header is sent.
	            if( proxyAuthorizationUserName != null && proxyAuthorizationUserName.length() > 0 ) {
	               // Only Basic yields a header value; Digest and NTLM leave it null, so the
	               // tunnel is requested unauthenticated.
	               if( "Basic".equalsIgnoreCase(proxyAuthorizationScheme) ){
	                  //for Basic authentication scheme
	                  AuthorizationBasic authorizationBasic = new AuthorizationBasic(proxyAuthorizationUserName, proxyAuthorizationUserPassword);
	                  proxyAuthorizationHeaderValue = authorizationBasic.computeAuthorization();
	               }else if( "Digest".equalsIgnoreCase(proxyAuthorizationScheme) || "NTLM".equalsIgnoreCase(proxyAuthorizationScheme) ){
	                  //Digest and NTLM authentication schemes are not implemented
	               }
	            }
	         }
	         
	         SSLTunnelSocketFactory tunnel = new SSLTunnelSocketFactory(sslSocketFactory, proxyHost, proxyPort, source,  getTargetConnectTimeout(), getTargetReadTimeout(), proxyAuthorizationHeaderValue, userAgent, sslClientEnabledProtocols);
	         // Connects to the target through the proxy; the socket's streams are wired later by
	         // init.
	         socket = tunnel.createSocket(host, port);
	      }catch( Exception e ){
	      		// Every failure, including socket factory errors, is rethrown as IOException with
	      		// the full stack trace in its message.
	      		throw new IOException("Cannot establish SSL tunnel connection to \""+host+":"+port+"\" through proxy \""+proxyHost+":"+proxyPort+"\": " + MuseProxyServerUtils.getStackTrace(e));
	      }
	   }

	   @Override
	   public void init()
	      throws IOException
	   {
	        // Streams are wrapped here, not in the constructor, so counting listeners attach to
	        // the tunneled socket.
	        setupInputAndOutputStreams( socket );
	   }	

	   /**
	    * Gets the connect timeout for http connection to final destination host (when the proxy is also used).
	    */
	   private int getTargetConnectTimeout(){
	   		// The default is 3 minutes: 3*60000 = 180000 milliseconds.
	   		int targetConnectTimeout = 3*60000;
	   		if( MuseProxy.getOptions() != null ){
	   			int tmpTimeout = MuseProxy.getOptions().getInteger( "TARGET_CONNECT_TIMEOUT" );
	         	// Negative values keep the default; zero is accepted and passed on as is.
	         	if( tmpTimeout >=0 ){
	         		targetConnectTimeout = tmpTimeout;  			
	         	}
	   		}
	   		return targetConnectTimeout;  		
	   }
	   
	   /**
	    * Gets the read timeout for http connection to final destination host (when the proxy is also used).
	    */
	   private int getTargetReadTimeout(){
	   		int targetReadTimeout = 3*60000;
	   		if( MuseProxy.getOptions() != null ){
	   			int tmpTimeout = MuseProxy.getOptions().getInteger( "TARGET_READ_TIMEOUT" );
	         	// Same rule as the connect timeout: negative options fall back to 180000 ms.
	         	if( tmpTimeout >=0 ){
	         		targetReadTimeout = tmpTimeout;  			
	         	}
	   		}
	   		return targetReadTimeout;
	   }
}
