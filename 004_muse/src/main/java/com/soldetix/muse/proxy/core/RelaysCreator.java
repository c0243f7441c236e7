/*
 * Builds the upstream relay for an incoming request, sending it either through a chained proxy or
 * straight to the request's own host. All three factory methods first ask
 * ProxyChainingDetailsManager for proxy details and use the proxy only when PROXY_HOST is
 * non-empty and PROXY_PORT is zero or more, passing true as the proxy flag. Otherwise they fall
 * back to the request's host and port. Plain HTTPS relays are built and initialised here, while
 * decrypted-HTTPS and HTTP relays come from the server's connection pools, which may reuse a
 * connection when allowReusingConnection is true.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.session.NavigationSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RelaysCreator {

    public static final String CLASS_NAME = RelaysCreator.class.getSimpleName();

   /**
    * Returns an Https relay on which init() has been called in whichever branch built it.
    */
   public static HttpRelay createHttpsRelay(Object owner, Request request) throws IOException {
      HttpRelay https = null;
      
      Map<String,Object> proxyDetails= ProxyChainingDetailsManager.getProxyChainingDetails(request);
      if(proxyDetails!=null && proxyDetails.size()>0){
         String proxyHost = (String)proxyDetails.get("PROXY_HOST");        
         int    proxyPort = (Integer)proxyDetails.get("PROXY_PORT");                
         
         if(proxyHost!=null && proxyHost.length()>0 && proxyPort>-1){
            https = new Https(proxyHost, proxyPort, request.getLocalServerIpAddress(), true);
            https.init();
         }   
      }
      
      // Reached when there are no proxy details or they fail the check, for example an empty
      // PROXY_HOST or a PROXY_PORT of -1.
      if (https==null){
         https = new Https(request.getHost(), request.getPort(), request.getLocalServerIpAddress());
         https.init();
      }   
      
      return https;
   }

   /**
    * Opens the relay through the server's decrypted HTTPS pool and hands it the SSL client
    * protocol settings found for this request.
    */
   public static HttpRelay createHttpsDecryptedRelay(Object owner, Request request, Server server, boolean allowReusingConnection) throws IOException {
      HttpRelay httpsDecrypted = null;
      Map<String,Object> proxyDetails = ProxyChainingDetailsManager.getProxyChainingDetails(request);
      NavigationSession session = request.getNavigationSession();
      String[] sslClientEnabled = null;
      String sslClientProtocol = null;
      if(session!=null){
         sslClientEnabled= (String[])session.getProperty("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", true);
         sslClientProtocol = (String)   session.getProperty("SSL_CLIENT_PROTOCOL", true);
      }
      // session settings take precedence over the global options
      if (sslClientEnabled==null){
         sslClientEnabled= (String[])(MuseProxy.getOptions().get("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT"));
      }   
      if (sslClientProtocol==null){
         sslClientProtocol = MuseProxy.getOptions().getString("SSL_CLIENT_PROTOCOL");
      }
      // A key is added only when a session or global value exists for it, so the pool never
      // receives a null SSL setting.
      Map<String,Object> additionalParameters = new HashMap<String,Object>(2);
      if(sslClientEnabled!=null){
         additionalParameters.put("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", sslClientEnabled);
      }
      if(sslClientProtocol!=null){
         additionalParameters.put("SSL_CLIENT_PROTOCOL", sslClientProtocol);
      }
      if(proxyDetails!=null && proxyDetails.size()>0){
         String proxyHost = (String)proxyDetails.get("PROXY_HOST");        
         int    proxyPort = (Integer)proxyDetails.get("PROXY_PORT");                
         
         if(proxyHost!=null && proxyHost.length()>0 && proxyPort>-1){
            // A proxied connection also passes the request and the full proxy details to the pool,
            // along with any SSL settings.
            additionalParameters.put("REQUEST", request); 
            additionalParameters.put("PROXY_DETAILS", proxyDetails);
            httpsDecrypted = 
                  server.getDecryptedHttpsConnectionsPool().openHttp(
                        owner, 
                        proxyHost, 
                        proxyPort, 
                        request.getLocalServerIpAddress(),
                        allowReusingConnection,
                        true,
                        additionalParameters);   
         }   
      }   
      
      // The direct connection passes false as the proxy flag, and its parameters hold only the SSL
      // settings.
      if(httpsDecrypted==null){
         httpsDecrypted = 
            server.getDecryptedHttpsConnectionsPool().openHttp(
                  owner, 
                  request.getHost(), 
                  request.getPort(), 
                  request.getLocalServerIpAddress(),
                  allowReusingConnection,
                  false,
                  additionalParameters);         
      }   
       
      return httpsDecrypted;
   }

   /**
    * Works like the decrypted variant but uses the plain HTTP pool and passes no SSL or extra
    * parameters.
    */
   public static HttpRelay createHttpRelay(Object owner, Request request, Server server, boolean allowReusingConnection) throws IOException {
      HttpRelay http=null;
      Map<String,Object> proxyDetails= ProxyChainingDetailsManager.getProxyChainingDetails(request);
      if(proxyDetails!=null && proxyDetails.size()>0){
         String proxyHost = (String)proxyDetails.get("PROXY_HOST");        
         int    proxyPort = (Integer)proxyDetails.get("PROXY_PORT");                
         
         if(proxyHost!=null && proxyHost.length()>0 && proxyPort>-1){
            http = 
               server.getHttpConnectionsPool().openHttp(
                  owner, 
                  proxyHost, 
                  proxyPort, 
                  request.getLocalServerIpAddress(),
                  allowReusingConnection,
                  true);
         }   
      }
      // The direct fallback uses the shorter openHttp call, which has no proxy flag.
      if(http==null){
         http = 
         server.getHttpConnectionsPool().openHttp(
            owner, 
            request.getHost(), 
            request.getPort(), 
            request.getLocalServerIpAddress(),
            allowReusingConnection);
      } 
         
      return http;
   }
}
