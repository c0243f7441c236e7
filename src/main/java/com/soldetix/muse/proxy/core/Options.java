/*
 * Builds the proxy's runtime settings as string-keyed entries in the inherited preference map,
 * with the class constants as fallbacks when a key is absent from the configuration. The
 * constructor loads the same source through the parent and through a second configuration object.
 * It then copies each recognised key, sometimes after checking or transforming it: keystores are
 * grouped by their ip attribute, semicolon lists are split and trimmed, and SSL protocol names are
 * filtered against sets that a static block fills from the running JVM's vendor and version.
 * Derived arrays, lists, maps and sets are stored beside the raw strings. useHttpProxy and
 * useHttpsProxy read back the stored upstream proxy keys, and a nested privileged action reads
 * system properties.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlEntityResolver;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.util.GlobalInfoBaseUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Main proxy resources and configuration management object.<br>
 * It extends the user preferences properties and add some verifications for proxy critical resources.<br>
 */
public class Options extends UserPrefs{

   private final static long serialVersionUID = System.currentTimeMillis();

   public static String ENCODING = null;
   static {
      // The one-argument action has a null default, so ENCODING is null if file.encoding is unset.
      // Running it through doPrivileged lets the read use this class's own permissions when a
      // security manager is installed.
      ENCODING = (String)AccessController.doPrivileged(new GetProxyPropertyAction("file.encoding"));
   }
   
   /* default values */

   public static final int PORT = 9797;
   /**
    * The constants below are the fallback arguments that the constructor passes to getRawValue, or
    * values it stores directly, so changing one changes the default for every instance built
    * afterwards.
    */
   public static final boolean PORT_ENABLED = true;
   public static final int SSL_PORT = 9443;
   public static final boolean SSL_PORT_ENABLED = true;
   /**
    * This keystore path is stored only when no SSL_KEYSTORE_FILE entry in the configuration lacks
    * an ip attribute.
    */
   public static final String SSL_KEYSTORE_FILE = "${MUSE_HOME}/proxy/proxy.keystore";
   /**
    * This default password is used both with the default keystore and for any configured keystore
    * entry that has no password attribute.
    */
   public static final String SSL_KEYSTORE_PASSWORD = "changeit";

   public static final int CLEANUP_INTERVAL = 60000;   //default cleanup interval (60 seconds)
   public static final int REFRESH_INTERVAL = 300000;  //default refresh interval (300 seconds)
   
   public static final boolean JMX_ENABLED = false;
   public static final int JMX_PORT = 9798;

   public static final String PROXY_HOST = "";
   public static final String ID = "";
   public static final String LOG_CLASS = "com.soldetix.ice.util.log.ICETextLog";
   public static final String LOG_LEVEL = "NOTICE";
   public static final String LOG_FILE_NAME = "${MUSE_HOME}/proxy/logs/MuseProxy.log";
   /**
    * Evaluates to 102400.
    */
   public static final long LOG_FILE_SIZE = 100 * 1024;
   public static final int LOG_MAX_BACKUP_INDEX = 10;
   /**
    * A java.text.MessageFormat pattern: argument 0 is printed as a medium-style date and then a
    * medium-style time, followed by arguments 1 to 3 separated by ": ".
    */
   public static final String LOG_FORMAT = "{0, date, medium} {0, time, medium}: {1}: {2}: {3}";
   public static final String PROXY_PAC = "";

   public static final String HOSTS_FILE = "${MUSE_HOME}/proxy/hosts.xml";
   public static final String PASSWORDS_FILE = "${MUSE_HOME}/proxy/passwords.xml";
   public static final String JAAS_CONFIG_FILE = "${MUSE_HOME}/proxy/jaas.config";
   public static final String TEMPORARY_DIRECTORY = "${MUSE_HOME}/proxy/tmp";
   public static final String STATISTICS_CONFIGURATION_FILE = "${MUSE_HOME}/proxy/modules/statistics/MuseProxyStatistics.xml";
   public static final String CACHE_DIR = "${MUSE_HOME}/proxy/cache";

   public static final String RESOLVER = ICEXmlEntityResolver.RESOLVER;

   /**
    * These timeout values are turned into strings and stored only when the matching key is missing
    * from the configuration.
    */
   public static final int READ_TIMEOUT = 300000;
   public static final int KEEP_ALIVE_INTERVAL = 30000;
   
   public static final int TARGET_CONNECT_TIMEOUT = 180000;
   public static final int TARGET_READ_TIMEOUT = 180000;
   public static final int TARGET_KEEP_ALIVE_INTERVAL = 30000;  

   public static final String GLOBAL_IB_HOST = "infobase.example";
   public static final int GLOBAL_IB_PORT = 80;

   /**
    * MEMORY is the default stored for NAVIGATION_SESSION_STORAGE.
    */
   public static final String MEMORY = "memory";
   public static final String JCS = "jcs";
   
   // configurable workers param started
   public static final int START_THREADS = 5;
   public static final int MIN_IDLE_THREADS = 15;
   public static final int MAX_IDLE_THREADS = 30;
   public static final int MAX_THREADS = 1024;
   /**
    * Used when SOCKET_BACKLOG is missing, not an integer, zero or negative.
    */
   public static final int DEFAULT_SOCKET_BACKLOG = 1024;
   // configurable workers param ended
   
   public static final int OBJECTS_STREAM_MAX_OBJECTS = 4;
   /**
    * The OBJECTS_STREAM and REUSABLE_THREADS values are stored by the constructor unconditionally,
    * so the configuration cannot override them.
    */
   public static final int OBJECTS_STREAM_MAX_OBJECT_SIZE = 8192;
   public static final long OBJECTS_STREAM_CYCLE_READ_TIMEOUT = 100;
   public static final long OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT = 100;
   public static final long REUSABLE_THREADS_CYCLE_TIMEOUT = 10000;

   /**
    * Null means no restriction, and filterSslEnabledProtocols then passes every name through. The
    * static block fills it only for matching vendors and versions. It is a mutable static shared
    * by all instances.
    */
   public static Set sslEnabledProtocols = null;
   /**
    * Holds the accepted names for a single SSL context protocol. Null means every name is accepted
    * by filterSslProtocol.
    */
   public static Set sslProtocol = null; 
   
   public static final String SERVLET_ENGINE_CONFIG = "${MUSE_HOME}/proxy/ServletEngine.xml";
   public static final boolean SERVLET_ENGINE_FORCE_CLEAN = true;
   /**
    * Used as the default for the proto attribute of ALLOW_PROXY_PROTOCOL, which is read only when
    * that list is not blank.
    */
   public static final String ALLOW_PROXY_PROTOCOL_PROTO = "true";
   public static final String ANONYMOUS_CONFIG = "true";

   public static final int USE_MULTIPART_TMP_AFTER = -1;
   
   /**
    * The two placeholders are filled in by the constructor before SERVER_TOKENS is stored.
    */
   public static final String SERVER_TOKENS = "${PRODUCT_ID}/${VERSION}";
   public static final String SERVER_TOKENS_ENABLED = "true";         
   static{
     // restrict the SSL protocols to those known for the running Oracle/Sun JVM version
     String version = System.getProperty("java.version");
     String vendor = System.getProperty("java.vendor");
     // Both sets stay null unless java.vendor contains one of the two checked names and
     // java.version has one of the listed prefixes. For example, a version of "11.0.2" matches no
     // prefix, so all protocol names pass through unfiltered.
     if (vendor.contains("Oracle") || vendor.contains("Sun")) {
       // Only three handshake protocols are accepted on this version. TLSv1.1 and TLSv1.2 would be
       // dropped from a configured list.
       if (version.startsWith("1.6.")) {
         sslEnabledProtocols = new HashSet();
         sslEnabledProtocols.add("SSLv2Hello");
         sslEnabledProtocols.add("SSLv3");      
         sslEnabledProtocols.add("TLSv1");
         
         sslProtocol = new HashSet();
         sslProtocol.add("SSL");
         sslProtocol.add("SSLv2");
         sslProtocol.add("SSLv3");
         sslProtocol.add("TLS");
         sslProtocol.add("TLSv1");         
       } else if (version.startsWith("1.7.") || version.startsWith("1.8.")) {
         sslEnabledProtocols = new HashSet();
         sslEnabledProtocols.add("SSLv2Hello");
         sslEnabledProtocols.add("SSLv3");
         sslEnabledProtocols.add("TLSv1");
         sslEnabledProtocols.add("TLSv1.1");
         sslEnabledProtocols.add("TLSv1.2");         
       
         sslProtocol = new HashSet();
         sslProtocol.add("SSL");
         sslProtocol.add("SSLv2");
         sslProtocol.add("SSLv3");
         sslProtocol.add("TLS");
         sslProtocol.add("TLSv1");
         sslProtocol.add("TLSv1.1");
         sslProtocol.add("TLSv1.2");
         
       }          
     }
   }         
      
   /**
    * Keeps the input order and any duplicates, and drops each name not in the static set. Matching
    * uses String.equals, so it is case-sensitive. For example, on a 1.8 JVM {"TLSv1.2","TLSv1.3"}
    * becomes {"TLSv1.2"}. When no restriction applies, the same array instance is returned.
    */
   public static String[] filterSslEnabledProtocols(String[] initProto){
     if (initProto == null) return null;
     if (sslEnabledProtocols == null) return initProto;
     
     List<String> out = new ArrayList<String>();
     for (int i=0; i<initProto.length; i++) {
       if (sslEnabledProtocols.contains(initProto[i])) {
           out.add(initProto[i]);
       }
     }
     
     int n = out.size();
     // Returns null rather than an empty array, so that "nothing survived" looks the same to
     // callers as "nothing given". The constructor then warns that the JVM default will be used.
     if (n == 0) return null;
     
     return out.toArray(new String[n]);     
   }

   /**
    * Returns the name unchanged when no restriction applies or when it is in the set, and
    * otherwise null. Matching is exact and case-sensitive, so "tls" is rejected on a restricted
    * JVM. This is why the constructor trims the value before calling it.
    */
   public static String filterSslProtocol(String initProto){       
     if (initProto == null) return null;
       
     if (sslProtocol == null) return initProto;
     
     if (sslProtocol.contains(initProto)) return  initProto;
     
     return null;
   }

   /**
    * Any exception from either load propagates out of the constructor. putString stores string
    * values, while put is used for the derived objects: maps, arrays, lists and a Boolean.
    */
   public Options(String outerSource) throws Exception{

      /* load the base preferences from the configuration file */
      super(outerSource);

      ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration();
      configuration.load(outerSource);

      String value = null;

      /* load all the properties from the configuration file, otherwise use default values */

         //load the port number
         String port = configuration.getRawValue("PORT", String.valueOf(PORT));
         // The port is stored without validation. It is also the default for PORT_EXTERNAL, so
         // with PORT 8080 and no external attribute, PORT_EXTERNAL is "8080".
         putString("PORT", port);

         putString("PORT_ENABLED", configuration.getAttributeRawValue("PORT", "enabled", "true") );

         putString("PORT_EXTERNAL", configuration.getAttributeRawValue("PORT", "external", "" + port) );
         
         String sslPort = configuration.getRawValue("SSL_PORT", String.valueOf(SSL_PORT));
         // As with PORT, the raw SSL port becomes the default for SSL_PORT_EXTERNAL.
         putString("SSL_PORT", sslPort );
         
         putString("SSL_PORT_ENABLED", configuration.getAttributeRawValue("SSL_PORT", "enabled", "true") );

         putString("SSL_PORT_EXTERNAL", configuration.getAttributeRawValue("SSL_PORT", "external", "" + sslPort) );
            
         // Records whether any keystore entry without an ip attribute was seen. If none was, the
         // constant defaults are stored after the loop.
         boolean defaultKSSet = false;
         
         Map<String, String> ksByIP = new HashMap<String, String>();
         Map<String, String> ksPwdByIP = new HashMap<String, String>();
         
         for (int i=1; i<8192; i++){
            String sslKS = configuration.getRawValueBySelector("SSL_KEYSTORE_FILE[" + i + "]", null);
            if (sslKS == null){
                 break;
            }
            
            String sslKSPwd = configuration.getRawValueBySelector("SSL_KEYSTORE_FILE[" + i + "]/@password", SSL_KEYSTORE_PASSWORD);
            String ip = configuration.getRawValueBySelector("SSL_KEYSTORE_FILE[" + i + "]/@ip", null);
            
            // Entries without an ip overwrite each other, so the last one wins. A repeated ip also
            // keeps its last path and password in the maps.
            if (ip == null){
               putString("SSL_KEYSTORE_FILE", sslKS);
               putString("SSL_KEYSTORE_PASSWORD", sslKSPwd);
               defaultKSSet = true;
            }else{
               ksByIP.put(ip, sslKS);
               ksPwdByIP.put(ip, sslKSPwd);
            }
         }
         
         if ( !defaultKSSet ){
            putString("SSL_KEYSTORE_FILE", SSL_KEYSTORE_FILE);
            putString("SSL_KEYSTORE_PASSWORD", SSL_KEYSTORE_PASSWORD);   
         }
         
         // The two per-ip maps are stored only when at least one ip-specific keystore exists, so
         // readers must handle the keys being absent.
         if ( ksByIP.size() > 0){
            put("SSL_KS_BY_IP", ksByIP);
            put("SSL_KS_PWD_BY_IP", ksPwdByIP);
         }
         
         // This local variable hides the static set of the same name. filterSslEnabledProtocols
         // still reads the static field. The raw, untrimmed string is stored only if it is not
         // blank.
         String sslEnabledProtocols = configuration.getRawValue("SSL_ENABLED_PROTOCOLS");
         if (sslEnabledProtocols != null && sslEnabledProtocols.trim().length()>0){
           putString("SSL_ENABLED_PROTOCOLS", sslEnabledProtocols);
         }
         
         // This local also hides the static sslProtocol field. The value is trimmed before
         // filtering because filterSslProtocol matches names exactly.
         String sslProtocol = configuration.getRawValue("SSL_PROTOCOL");
         if (sslProtocol != null && sslProtocol.trim().length()>0){
           sslProtocol = sslProtocol.trim(); 
           String resSslProtocol = filterSslProtocol(sslProtocol);                   
           if (resSslProtocol == null){
              //WRITE A WARNING IN LOG
              MuseProxy.log(ICELog.WARNING, null, "Main Configuration SSL_PROTOCOL was specified to: [" + sslProtocol + "]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");              
              System.err.println("Main Configuration SSL_PROTOCOL was specified to: [" + sslProtocol +"]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");
            }
           // The filtered result is stored even when it is null, after the warning has been
           // written to both the log and standard error.
           putString("SSL_PROTOCOL", resSslProtocol);
         }

         // This is the client-side counterpart of SSL_ENABLED_PROTOCOLS and follows the same blank
         // check.
         String sslClientEnabledProtocols = configuration.getRawValue("SSL_CLIENT_ENABLED_PROTOCOLS");
         if (sslClientEnabledProtocols != null && sslClientEnabledProtocols.trim().length()>0){
           putString("SSL_CLIENT_ENABLED_PROTOCOLS", sslClientEnabledProtocols);
         }
         
         
         String sslClientProtocol = configuration.getRawValue("SSL_CLIENT_PROTOCOL");
         if (sslClientProtocol != null && sslClientProtocol.trim().length()>0){
           sslClientProtocol = sslClientProtocol.trim();
           // The client protocol goes through the same exact-match filter as SSL_PROTOCOL and is
           // stored even when rejected.
           String resSslClientProtocol = filterSslProtocol(sslClientProtocol);                   
           if (resSslClientProtocol == null){
              //WRITE A WARNING IN LOG
              MuseProxy.log(ICELog.WARNING, null, "Main Configuration SSL_CLIENT_PROTOCOL was specified to: [" + sslClientProtocol + "]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");              
              System.err.println("Main Configuration SSL_CLIENT_PROTOCOL was specified to: [" + sslClientProtocol +"]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");
            }
           putString("SSL_CLIENT_PROTOCOL", resSslClientProtocol);           
         }
                        
         // StringTokenizer skips empty pieces, and blank pieces are dropped after trimming. For
         // example, "TLSv1.2; ;TLSv1.1;" gives ["TLSv1.2","TLSv1.1"]. A blank raw value gives n ==
         // 0, so nothing is stored under the split key.
         if (sslEnabledProtocols != null){
            //split it by ';'
            StringTokenizer strTok = new StringTokenizer(sslEnabledProtocols, ";");
            
            List<String> sep = new ArrayList<String>();
            while (strTok.hasMoreTokens()){
              String proto = strTok.nextToken();
              if (proto.trim().length() > 0){
                sep.add(proto.trim());
              }
            }
            
            int n = sep.size();

            if (n > 0){
               String[] initSep = sep.toArray(new String[n]);               
               String[] resultSep = filterSslEnabledProtocols(initSep);
               
               // A null result means no listed name is accepted, and a length change means some
               // names were dropped. For example, on a 1.6 JVM "TLSv1;TLSv1.2" keeps only TLSv1,
               // and the warning lists it.
               if (resultSep == null){
                 //WRITE A WARNING IN LOG
                 MuseProxy.log(ICELog.WARNING, null, "Main Configuration SSL_ENABLED_PROTOCOLS was specified to: [" + sslEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");              
                 System.err.println("Main Configuration SSL_ENABLED_PROTOCOLS was specified to: [" + sslEnabledProtocols +"]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");
               }else if (initSep.length != resultSep.length){
                 // Joins the surviving names with ';' for the warning message only. The stored
                 // value is the array.
                 String res = "";
                 for (int i=0; i<resultSep.length; i++){
                   if (i>0){
                     res += ";";
                   }
                   res += resultSep[i];
                 }
                 
                 MuseProxy.log(ICELog.WARNING, null, "Main Configuration SSL_ENABLED_PROTOCOLS was specified to: [" + sslEnabledProtocols + "]. Due to the JVM supported protocols only these will be used [" + res + "].");
                 System.err.println("Main Configuration SSL_ENABLED_PROTOCOLS was specified to: [" + sslEnabledProtocols +"]. Due to the JVM supported protocols only these will be used [" + res + "].");               
               }
               
               // Reached in both warning cases, so the split key may hold null when every name was
               // rejected.
               put("SSL_ENABLED_PROTOCOLS_SPLIT", resultSep);
            }
         }

         // Splits, filters and warns for the client list exactly as for SSL_ENABLED_PROTOCOLS
         // above, and stores the result under its own split key.
         if (sslClientEnabledProtocols != null){
            //split it by ';'
            StringTokenizer strTok = new StringTokenizer(sslClientEnabledProtocols, ";");
            
            List<String> sep = new ArrayList<String>();
            while (strTok.hasMoreTokens()){
              String proto = strTok.nextToken();
              if (proto.trim().length() > 0){
                sep.add(proto.trim());
              }
            }
            
            int n = sep.size();

            if (n > 0){
               String[] initSep = sep.toArray(new String[n]);
               String[] resultSep = filterSslEnabledProtocols(initSep);                              
               if (resultSep == null){
                 //WRITE A WARNING IN LOG
                 MuseProxy.log(ICELog.WARNING, null, "Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS was specified to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored - the JVM default will be used.");              
                 System.err.println("Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS was specified to: [" + sslClientEnabledProtocols +"]. Due to the JVM supported protocols this must be ignored - the JVM default will be used.");
               }else if (initSep.length != resultSep.length){                 
                 String res = "";
                 for (int i=0; i<resultSep.length; i++){
                   if (i>0){
                     res += ";";
                   }
                   res += resultSep[i];
                 }
                 
                 MuseProxy.log(ICELog.WARNING, null, "Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS was specified to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols only these will be used [" + res + "].");
                 System.err.println("Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS was specified to: [" + sslClientEnabledProtocols +"]. Due to the JVM supported protocols only these will be used [" + res + "].");
               }
               
               put("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", resultSep);
            }
         }
         
         putString("JMX_ENABLED", configuration.getRawValue("JMX_ENABLED", String.valueOf(JMX_ENABLED)));
         putString("JMX_PORT", configuration.getRawValue("JMX_PORT", String.valueOf(JMX_PORT)));
         putString("RMI_SERVER_ADDRESS", configuration.getRawValue("RMI_SERVER_ADDRESS", ""));
         
         // try to get the Global IB host from the configuration file
         putString("GLOBAL_IB_HOST", configuration.getRawValue("GLOBAL_IB_HOST", GLOBAL_IB_HOST));

         // try to get the Global IB port from the configuration file
         // if the configured value is not a number, GLOBAL_IB_PORT is left unset
         try{
            value = configuration.getRawValue("GLOBAL_IB_PORT", String.valueOf(GLOBAL_IB_PORT));
            // The parsed number is discarded, because the parse only checks the value. A value
            // such as " 80" with a space throws, so GLOBAL_IB_PORT is left unset.
            Integer.parseInt(value);
            putString("GLOBAL_IB_PORT", value);
         }catch(NumberFormatException e){
            MuseProxy.log(ICELog.ERROR, getClass().getSimpleName(), "Number format exception: GLOBAL_IB_PORT");
         }

         // These two keys have no default.
         putString("GLOBAL_IB_USER", configuration.getRawValue("GLOBAL_IB_USER"));
         putString("GLOBAL_IB_PASSWORD", configuration.getRawValue("GLOBAL_IB_PASSWORD"));
         // The encryption attribute defaults to the name of the NONE constant.
         putString("GLOBAL_IB_PASSWORD_ENCRYPTION", configuration.getAttributeRawValue("GLOBAL_IB_PASSWORD", "encryption",
               GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption.NONE.toString()));

         //load the upstream proxy settings
         putString("PROXY_HOST", configuration.getRawValue("PROXY_HOST", PROXY_HOST));
         // PROXY_PORT has no default. useHttpProxy reads it only when PROXY_HOST is non-empty.
         putString("PROXY_PORT", configuration.getRawValue("PROXY_PORT") );

         
         putString("PROXY_AUTHORIZATION_USER_NAME", configuration.getRawValue("PROXY_AUTHORIZATION_USER_NAME", ""));
         putString("PROXY_AUTHORIZATION_USER_PASSWORD", configuration.getRawValue("PROXY_AUTHORIZATION_USER_PASSWORD", ""));
 
         putString("PROXY_PAC", configuration.getRawValue("PROXY_PAC", PROXY_PAC));
         
         // load the hosts file name
         putString("HOSTS_FILE", configuration.getRawValue("HOSTS_FILE", HOSTS_FILE));

         // load the passwords file name
         putString("PASSWORDS_FILE", configuration.getRawValue("PASSWORDS_FILE", PASSWORDS_FILE));

         // load the temporary directory
         putString("TEMPORARY_DIRECTORY", configuration.getRawValue("TEMPORARY_DIRECTORY", TEMPORARY_DIRECTORY));
         
         // load statistics configuration file
         putString("STATISTICS_CONFIGURATION_FILE", configuration.getRawValue("STATISTICS_CONFIGURATION_FILE", STATISTICS_CONFIGURATION_FILE));
         
         //load keep alive state
         value = configuration.getRawValue("KEEP_ALIVE", String.valueOf(false));
         // The check is exact and case-sensitive, so "TRUE" or "yes" is replaced by "false" and an
         // error is logged.
         if (!value.equals("true") && !value.equals("false")){
            putString("KEEP_ALIVE", "false");
            MuseProxy.log(ICELog.ERROR, getClass().getSimpleName(), "KEEP_ALIVE value must be \"true\" or \"false\". Using \"false\" by default.");
         } else{
            putString("KEEP_ALIVE", value);
         }
         
         putString("READ_TIMEOUT", configuration.getRawValue("READ_TIMEOUT", String.valueOf(READ_TIMEOUT)));
         putString("KEEP_ALIVE_INTERVAL", configuration.getRawValue("KEEP_ALIVE_INTERVAL", String.valueOf(KEEP_ALIVE_INTERVAL)));
         
         //load target keep alive state
         value = configuration.getRawValue("TARGET_KEEP_ALIVE", String.valueOf(false));
         // TARGET_KEEP_ALIVE uses the same strict true/false check, falling back to "false".
         if (!(value.equals("true") || value.equals("false"))){
            putString("TARGET_KEEP_ALIVE", "false");
            MuseProxy.log(ICELog.ERROR, this.getClass().getSimpleName(), "TARGET_KEEP_ALIVE value must be \"true\" or \"false\". Using \"false\" by default.");
         } else{
            putString("TARGET_KEEP_ALIVE", value);
         }
         
         //load tunnel keep alive state
         value = configuration.getRawValue("TUNNEL_KEEP_ALIVE", String.valueOf(false));
         // TUNNEL_KEEP_ALIVE uses the same strict check and fallback as the other keep-alive
         // flags.
         if (!(value.equals("true") || value.equals("false"))){
            putString("TUNNEL_KEEP_ALIVE", "false");
            MuseProxy.log(ICELog.ERROR, this.getClass().getSimpleName(), "TUNNEL_KEEP_ALIVE value must be \"true\" or \"false\". Using \"false\" by default.");
         } else{
            putString("TUNNEL_KEEP_ALIVE", value);
         }
         
         //load target proxy connection state
         value = configuration.getRawValue("TARGET_PROXY_CONNECTION", String.valueOf(true));
         // Unlike the other flags, this one also sets the JVM-wide http.keepAlive system property,
         // which the standard URL connection classes read. The setting therefore affects the whole
         // process, not just this object. An invalid value falls back to "true".
         if (!(value.equals("true") || value.equals("false"))){
            putString("TARGET_PROXY_CONNECTION", "true");
            System.setProperty("http.keepAlive", "true");
            MuseProxy.log(ICELog.ERROR, this.getClass().getSimpleName(), "TARGET_PROXY_CONNECTION value must be \"true\" or \"false\". Using \"true\" by default.");
         } else{
            putString("TARGET_PROXY_CONNECTION", value);
            if (value.equals("false")) {
              System.setProperty("http.keepAlive", "false");
            } else {
              System.setProperty("http.keepAlive", "true");               
            }
         }
         
         putString("TARGET_CONNECT_TIMEOUT", configuration.getRawValue("TARGET_CONNECT_TIMEOUT", String.valueOf(TARGET_CONNECT_TIMEOUT)));
         putString("TARGET_READ_TIMEOUT", configuration.getRawValue("TARGET_READ_TIMEOUT", String.valueOf(TARGET_READ_TIMEOUT)));
         putString("TARGET_KEEP_ALIVE_INTERVAL", configuration.getRawValue("TARGET_KEEP_ALIVE_INTERVAL", String.valueOf(TARGET_KEEP_ALIVE_INTERVAL)));

         //load cache state
         value = configuration.getRawValue("CACHE_ENABLED", String.valueOf(true));
         // Unlike the keep-alive flags, an invalid value here is not replaced: for example, "yes"
         // is logged and CACHE_ENABLED is left unset.
         if (!value.equals("true") && !value.equals("false")){
            MuseProxy.log(ICELog.ERROR, getClass().getSimpleName(), "CACHE_ENABLED value must be \"true\" or \"false\"");
         } else{
            putString("CACHE_ENABLED", value);
         }

         //load cache parameters

         putString("CACHE_DIR", configuration.getRawValue("CACHE_DIR", CACHE_DIR));
         putString("CACHE_MAX_OBJECTS", configuration.getRawValue("CACHE_MAX_OBJECTS", String.valueOf(1024)));
         // The defaults are products of 1024: 16777216 is 16×1024×1024, 268435456 is 256×1024×1024
         // and 1048576 is 1024×1024.
         putString("CACHE_MAX_OBJECT_SIZE", configuration.getRawValue("CACHE_MAX_OBJECT_SIZE", String.valueOf(16777216)));
         putString("CACHE_MIN_OBJECT_SIZE", configuration.getRawValue("CACHE_MIN_OBJECT_SIZE", String.valueOf(0)));
         putString("CACHE_MAX_SIZE", configuration.getRawValue("CACHE_MAX_SIZE", String.valueOf(268435456)));
         putString("CACHE_MIN_FREE_SLOTS", configuration.getRawValue("CACHE_MIN_FREE_SLOTS", String.valueOf(32)));
         putString("CACHE_MIN_FREE_SPACE", configuration.getRawValue("CACHE_MIN_FREE_SPACE", String.valueOf(1048576)));

         //load default session timeout
         putString("SESSION_TIMEOUT", configuration.getRawValue("SESSION_TIMEOUT", ""));

         //load cleanup and refresh interval
         putString("CLEANUP_INTERVAL", configuration.getRawValue("CLEANUP_INTERVAL", String.valueOf(CLEANUP_INTERVAL)));
         putString("REFRESH_INTERVAL", configuration.getRawValue("REFRESH_INTERVAL", String.valueOf(REFRESH_INTERVAL)));

         //X-Forwarded
         putString("X_FORWARDED_FOR", configuration.getRawValue("X_FORWARDED_FOR", "false"));

         //Threads
         putString("START_THREADS", configuration.getRawValue("START_THREADS", String.valueOf(START_THREADS)));
         putString("MIN_IDLE_THREADS", configuration.getRawValue("MIN_IDLE_THREADS", String.valueOf(MIN_IDLE_THREADS)));
         putString("MAX_IDLE_THREADS", configuration.getRawValue("MAX_IDLE_THREADS", String.valueOf(MAX_IDLE_THREADS)));
         putString("MAX_THREADS", configuration.getRawValue("MAX_THREADS", String.valueOf(MAX_THREADS)));
                      
         // load ID
         String id = configuration.getRawValue("ID", String.valueOf(ID));
         putString("ID", id );
         String cs = configuration.getAttributeRawValue("ID", "cookieSuffix", "true" );
         // Boolean.valueOf is true only for "true" in any case, so any other attribute value turns
         // the suffix off. For example, ID "p1" with no attribute gives COOKIE_SUFFIX "p1", while
         // a blank ID gives "".
         if ( Boolean.valueOf( cs ).booleanValue() ) {
           if ( ( id == null ) || ( id.trim().length() <= 0 ) ) {
              putString("COOKIE_SUFFIX", "" );
           } else {
              putString("COOKIE_SUFFIX", id );
           }   
         } else {
           putString("COOKIE_SUFFIX", "" );
         }
         

         // request handlers configuration

         putString("REQUEST_HANDLERS_CONFIGURATION_FILE", configuration.getRawValue("REQUEST_HANDLERS_CONFIGURATION_FILE",""));

         //Socket backlog
         String rawSocketBacklog = configuration.getRawValue("SOCKET_BACKLOG");
         // The raw value has no default, and Integer.parseInt throws NumberFormatException for
         // null. So a missing, non-numeric, zero or negative value all end as "1024". For example,
         // "-5" gives "1024" and "200" gives "200".
         try{
            int socketBacklog = Integer.parseInt(rawSocketBacklog);
            if (socketBacklog <= 0)
               socketBacklog = DEFAULT_SOCKET_BACKLOG;
            putString("SOCKET_BACKLOG", "" + socketBacklog);
         } catch(NumberFormatException e){
            putString("SOCKET_BACKLOG", String.valueOf(DEFAULT_SOCKET_BACKLOG));
         }
         
         putString("BINDADDRESS", configuration.getRawValue("BINDADDRESS", ""));         
         
         //ALLOW_PROXY_PROTOCOL is a semicolon separated list
         String appr = configuration.getRawValue("ALLOW_PROXY_PROTOCOL", "");         
         if (appr != null && appr.trim().length() > 0){
           putString("ALLOW_PROXY_PROTOCOL", appr);
           // String.split drops trailing empty pieces but keeps empty pieces in the middle, so
           // "a;;b" becomes ["a","","b"] after trimming. This differs from the tokenizer used for
           // the SSL lists.
           String[] tmp = appr.split(";");
           for (int i=0; i<tmp.length; i++){
             tmp[i] = tmp[i].trim();
           }           
           put("ALLOW_PROXY_PROTOCOL_SPLIT", tmp);
           
           // The proto attribute is read only when the list itself is non-blank. Otherwise
           // ALLOW_PROXY_PROTOCOL_PROTO is never stored.
           putString("ALLOW_PROXY_PROTOCOL_PROTO", configuration.getAttributeRawValue("ALLOW_PROXY_PROTOCOL", "proto", ALLOW_PROXY_PROTOCOL_PROTO));
         }
        
         String axff = configuration.getRawValue("ALLOW_X_FORWARDED_FOR", "");
         if (axff != null && axff.trim().length() > 0){
           putString("ALLOW_X_FORWARDED_FOR", axff);           
           // ALLOW_X_FORWARDED_FOR is split the same way as ALLOW_PROXY_PROTOCOL, keeping empty
           // middle entries.
           String[] tmp = axff.split(";");
           for (int i=0; i<tmp.length; i++){
             tmp[i] = tmp[i].trim();
           }           
           put("ALLOW_X_FORWARDED_FOR_SPLIT", tmp);           
         }
         
                  
         // server names - semicolon separated external names associated with the proxy at DNS level
        String srvNames = configuration.getRawValue("SERVER_NAMES", "");
        if (srvNames != null){
          // Locale.ROOT makes the lower-casing independent of the platform's default locale, so
          // later name comparisons give the same result everywhere.
          srvNames = srvNames.toLowerCase(Locale.ROOT);
        }
               
        if (srvNames == null || srvNames.trim().length() == 0){            
            MuseProxy.log(ICELog.WARNING, "Options", "SERVER_NAMES is emtpy. It should be set to a semicolon separated list of fully qualified domain names associated in the DNS with the current proxy instance.");
            System.err.println("Main Configuration SERVER_NAMES is empty. It should be set to a semicolon separated list of fully qualified domain names associated in the DNS with the current proxy instance.");
        }
       
        // Stored even when empty, in which case the split list and set below are empty too.
        putString("SERVER_NAMES", srvNames);
       
        // Whitespace-only tokens are kept as empty strings after trimming. For example,
        // "a.example; ;b.example" gives ["a.example","","b.example"].
        java.util.StringTokenizer strTok = new java.util.StringTokenizer(srvNames, ";");

        java.util.List proxyFQDNs = new java.util.ArrayList();
        while(strTok.hasMoreElements()){
                proxyFQDNs.add(((String)strTok.nextElement()).trim());
        }
        
        // The list keeps the configured order and any duplicates, while the set holds the same
        // names for membership checks.
        put("SERVER_NAMES_SPLIT",proxyFQDNs);
        put("SERVER_NAMES_SET",new HashSet(proxyFQDNs));
           
                
        //jaas configuration file
        putString("JAAS_CONFIG_FILE", JAAS_CONFIG_FILE);
                   
        // Proxy configurations
        
        putString("IF_HTTP", configuration.getRawValue("IF_HTTP") );                         
        putString("IF_HTTPS", configuration.getRawValue("IF_HTTPS"));
        // A missing key gives Boolean.valueOf(null), which is false, so the full scheme names are
        // stored by default.
        boolean t3s = Boolean.valueOf(configuration.getRawValue("SHORT_PROTOCOL_BY_HOST")).booleanValue();
        if (t3s) {
          putString("T3.http", "h");
          putString("T3.https", "s");          
        } else {
          putString("T3.http", "http");
          putString("T3.https", "https");          
        }
        
        putString("PERSISTENCE", configuration.getRawValue("PERSISTENCE") );

        putString("USE_CONTENT_ENCODING", configuration.getRawValue("USE_CONTENT_ENCODING") );

        putString("COOKIE_JS", configuration.getRawValue("COOKIE_JS") );
        
        putString("COOKIE_JS_PERSIST", configuration.getRawValue("COOKIE_JS_PERSIST") );
        
        //remove cookies
        String rc = configuration.getRawValue("REMOVE_COOKIES", "");
        if (rc != null && rc.trim().length() > 0){
          putString("REMOVE_COOKIES", rc);           
          // REMOVE_COOKIES is split and trimmed like the other semicolon lists, and is stored only
          // when non-blank.
          String[] tmp = rc.split(";");
          for (int i=0; i<tmp.length; i++){
            tmp[i] = tmp[i].trim();
          }           
          put("REMOVE_COOKIES_SPLIT", tmp);           
        }
        
        //anonymous
        
        putString("ANONYMOUS_CONFIG", configuration.getRawValue("ANONYMOUS_CONFIG", ANONYMOUS_CONFIG));
                
        //ServletEngine
        
        putString("SERVLET_ENGINE_ENABLED", configuration.getRawValue("SERVLET_ENGINE_ENABLED"));
                
        putString("SERVLET_ENGINE_CONFIG", configuration.getRawValue("SERVLET_ENGINE_CONFIG", SERVLET_ENGINE_CONFIG));
                
        putString("SERVLET_ENGINE_FORCE_CLEAN", configuration.getRawValue("SERVLET_ENGINE_FORCE_CLEAN", String.valueOf(SERVLET_ENGINE_FORCE_CLEAN)));
        
        
        putString("NAVIGATION_SESSION_STORAGE", configuration.getRawValue("NAVIGATION_SESSION_STORAGE", MEMORY));
        
        // getAbsolutePath resolves a relative result against the working directory. The two JMX
        // and navigation-manager paths below are only variable-resolved.
        put("ERROR_STYLESHEET_FILE", (new File(ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Public/www/stylesheets/ProxyError.xsl"))).getAbsolutePath());                

        put("ERROR_NO_RESOURCES_STYLESHEET_FILE", (new File(ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Public/www/stylesheets/ProxyErrorNoResources.xsl"))).getAbsolutePath());
        
        put("JMX_STYLESHEETS_DIRECTORY", ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Public/www/stylesheets/jmx"));
        
        put("NAVIGATION_MANAGER_ERROR_STYLESHEET_FILE", ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/NavigationManager/www/stylesheets/ProxyError.xsl"));
        
                
        // These timeouts are fixed strings and are not read from the configuration.
        put("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT", "1800000"); // (half an hour) in milliseconds
        
        put("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT", "1800000"); // (half an hour) in milliseconds
        
        put("PROXY_AUTHENTICATION_TIMEOUT", "1800000"); // (half an hour) in milliseconds

        put("WEB_AUTHENTICATION_TIMEOUT", "1800000"); // (half an hour) in milliseconds
        
        put("WEB_CLIENT_SESSION_TIMEOUT", "2100000"); // (35 minutes) in milliseconds
        
        put("WEB_TINY_URLS_DIRECTORY", ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Services/tmp/TinyURL")); 

        put("WEB_TINY_URLS_TIMEOUT", "1800000"); // (half an hour) in milliseconds
        
        put("MAX_SUBSEQUENT_CLIENTS", "-1");
        
        // default configuration file for server ips custom statistics
        put("SERVER_IPS_CUSTOM_STATISTICS_CONFIGURATION_FILE", "${MUSE_HOME}/proxy/modules/statistics/server/ServerIPsCustomStatistics.xml");
        
        // Server Tokens
        String ste = configuration.getAttributeRawValue("SERVER_TOKENS", "enabled", "true");
        // Stored as a Boolean object rather than a string, so readers must fetch it as an object.
        put("SERVER_TOKENS_ENABLED", Boolean.valueOf(ste));
        
        String st = configuration.getRawValue("SERVER_TOKENS", SERVER_TOKENS);
        java.util.Map paramTokens = new HashMap();
        paramTokens.put("PRODUCT_ID", Constants.getProperty("PRODUCT_ID"));
        paramTokens.put("VERSION", MuseProxy.getVersion()); 
        // The two placeholders are filled from the constants lookup and the running version. For
        // example, the default becomes the product id, a slash, and the version.
        putString("SERVER_TOKENS", MuseProxyServerUtils.replaceParameters(st, paramTokens, false, null));        
        
        // OBJECTS_STREAM_* defaults
        
        putString("OBJECTS_STREAM_MAX_OBJECTS", String.valueOf(OBJECTS_STREAM_MAX_OBJECTS));        
        putString("OBJECTS_STREAM_MAX_OBJECT_SIZE", String.valueOf(OBJECTS_STREAM_MAX_OBJECT_SIZE));
        putString("OBJECTS_STREAM_CYCLE_READ_TIMEOUT", String.valueOf(OBJECTS_STREAM_CYCLE_READ_TIMEOUT));
        putString("OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT", String.valueOf(OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT));
        
        putString("REUSABLE_THREADS_CYCLE_TIMEOUT", String.valueOf(REUSABLE_THREADS_CYCLE_TIMEOUT));
 
        putString("USE_MULTIPART_TMP_AFTER", configuration.getRawValue("USE_MULTIPART_TMP_AFTER", String.valueOf(USE_MULTIPART_TMP_AFTER)));
        
        //LOG_ACCESS_FORMAT
        String type = configuration.getRawValueBySelector("/ICE-CONFIG/LOGGER[@name=\"access\"]/LOG_FORMAT/@type", "");        
        // The access log format is copied only when its type attribute is "apache", in any case.
        // Otherwise LOG_ACCESS_FORMAT is absent.
        if ( ( "apache" ).equalsIgnoreCase( type ) ) {
          putString("LOG_ACCESS_FORMAT", configuration.getRawValueBySelector("/ICE-CONFIG/LOGGER[@name=\"access\"]/LOG_FORMAT", null));                
        }
            
        // Reached only if every step above completed without an exception.
        setInitialized(true);

   }

   // proxy for the http protocol
   boolean useHttpProxy(){
      // An explicit host with a positive port is checked first, and the port is read only when the
      // host is non-empty. Otherwise a non-empty PAC value alone is enough.
      if (getString("PROXY_HOST").length()>0 && getInteger("PROXY_PORT")>0){
         return true;
      }
      if (getString("PROXY_PAC")!=null && getString("PROXY_PAC").length()>0){
         return true;
      }
      return false;
   }

   // proxy for the https protocol
   boolean useHttpsProxy(){
      // Uses exactly the same conditions as useHttpProxy, so both return the same result for the
      // same settings.
      if (getString("PROXY_HOST").length()>0 && getInteger("PROXY_PORT")>0){
         return true;
      }
      if (getString("PROXY_PAC")!=null && getString("PROXY_PAC").length()>0){
         return true;
      }
      return false;
   }

   /**
    * Wraps System.getProperty for use with AccessController.doPrivileged. It returns defaultValue
    * when the property is unset, and that default is null with the one-argument constructor.
    */
   static class GetProxyPropertyAction implements PrivilegedAction{
      String propertyName = null;
      String defaultValue = null;
      public GetProxyPropertyAction(String propertyName){
         this.propertyName = propertyName;
      }
      public GetProxyPropertyAction(String propertyName, String defaultValue){
         this.propertyName = propertyName;
         this.defaultValue = defaultValue;
      }
      public Object run(){
         return System.getProperty(propertyName, defaultValue);
      }
   }
}
