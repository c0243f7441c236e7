/*
 * Describes for JMX clients which proxy configuration settings can be read or changed, and
 * declares the Java methods that supply them. One interface field holds a ModelMBeanInfo that
 * lists each setting as an upper-case attribute. Each attribute's descriptor names its getter and,
 * when the attribute is writable, its setter, and every such method is repeated as an operation so
 * a Model MBean can invoke it. The method declarations below are the contract the managed object
 * implements, so the names and type strings in the info must match them exactly. Ports, SSL
 * settings and file paths have getters only. Proxy, timeout, cache, thread and host-name settings
 * also have setters, and the interface adds saveToDisk and a combined Global InfoBase
 * password-and-encryption setter.
 */
package com.soldetix.muse.proxy.jmx;

import com.soldetix.muse.proxy.Constants;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 *  File that contains a JMX description for Proxy Configuration fields (ProxyConfiguration bean).
 *
 */

public interface ProxyConfigurationMBean {

	/**
	 * Built once, when the interface is initialized, by ModelMBeanInfoSupport from the class name
	 * ProxyConfiguration, the attribute array, an empty constructor array, the operation array, an
	 * empty notification array and a null MBean descriptor, for which it supplies a default.
	 * Constants.getProperty is read only then, so the texts do not follow later property changes,
	 * and a null value appears as the word null. Each descriptor's name must equal its attribute
	 * name, with descriptorType=attribute, or ModelMBeanAttributeInfo throws, which here becomes
	 * an ExceptionInInitializerError. Each named getMethod or setMethod also has a matching
	 * operation entry.
	 */
	static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport("ProxyConfiguration",
            "This class is used to manage (get and set values) the Proxy Configuration fields.",
            new ModelMBeanAttributeInfo[]
            {
                    new ModelMBeanAttributeInfo("PORT",
                                    "int",
                                    Constants.getProperty("PRODUCT_NAME") + " port number for handling HTTP requests received from " + Constants.getProperty("PRODUCT_NAME") + " clients.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=PORT",
                                                          "descriptorType=attribute",
                                                          "getMethod=getPort")),
                    new ModelMBeanAttributeInfo("PORT_ENABLED",
                                    "boolean",
                                    "Whether the " + Constants.getProperty("PRODUCT_NAME") + " port number is enabled.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=PORT_ENABLED",
                                                          "descriptorType=attribute",
                                                          "getMethod=isPortEnabled")),
                    new ModelMBeanAttributeInfo("SSL_PORT",
                                    "int",
                                    Constants.getProperty("PRODUCT_NAME") + " port number for handling HTTPS requests received from " + Constants.getProperty("PRODUCT_NAME") + " clients.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=SSL_PORT",
                                                          "descriptorType=attribute",
                                                          "getMethod=getSSLPort")),
                    new ModelMBeanAttributeInfo("SSL_PORT_ENABLED",
                                    "boolean",
                                    "Whether the " + Constants.getProperty("PRODUCT_NAME") + " SSL port number is enabled.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=SSL_PORT_ENABLED",
                                                          "descriptorType=attribute",
                                                          "getMethod=isSSLPortEnabled")),
                    new ModelMBeanAttributeInfo("SSL_KEYSTORE_FILE",
                                    "java.lang.String",
                                    "Full path to the SSL keystore file which contains the SSL Key Pair (Certificate and Private Key) that are used when communicating with the " + Constants.getProperty("PRODUCT_NAME") + " clients over SSL. The 'password' attribute specifies the KeyStore file password and the Private Key password.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=SSL_KEYSTORE_FILE",
                                                          "descriptorType=attribute",
                                                          "getMethod=getSSLKeystoreFile")),
                    new ModelMBeanAttributeInfo("SSL_KEYSTORE_PASSWORD",
                                    "java.lang.String",
                                    "The password for the SSL keystore file.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=SSL_KEYSTORE_PASSWORD",
                                                          "descriptorType=attribute",
                                                          "getMethod=getSSLKeystorePassword")),
                    new ModelMBeanAttributeInfo("SSL_ENABLED_PROTOCOLS",
                                    "java.lang.String",
                                    "The semicolon separated list of SSL protocols to support for HTTPS connections " +
                                    "on the server end. If specified, only the protocols that are listed and supported " +
                                    "by the SSL implementation will be enabled. If not specified, the JVM default is used. " +
                                    "The permitted values may be obtained from the JVM documentation for the allowed " +
                                    "values for SSLSocket.setEnabledProtocols() " +
                                    "e.g. Oracle Java 6 and Oracle Java 7. " +
                                    "Note: There is overlap between this attribute and sslProtocol.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=SSL_ENABLED_PROTOCOLS",
                                                          "descriptorType=attribute",
                                                          "getMethod=getSslEnabledProtocols")),
                    new ModelMBeanAttributeInfo("SSL_PROTOCOL",
                                    "java.lang.String",
                                    "The SSL protocol(s) to use (a single value may enable multiple protocols - see the " +
                                    "JVM documentation for details) for SSL Context for SSL server sockets. " +
                                    "If not specified, the default is Java version dependent " +
                                    "(e.g TLSv1 for JDK 1.6, 1.7 and TLSv1.2 for JDK 1.8). " +
                                    "The permitted values may be obtained from the JVM documentation for the allowed " +
                                    "values for algorithm when creating an SSLContext instance " +
                                    "e.g. Oracle Java 6 and Oracle Java 7. " +
                                    "Note: There is overlap between this attribute and sslEnabledProtocols.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=SSL_PROTOCOL",
                                                          "descriptorType=attribute",
                                                          "getMethod=getSslProtocol")),
                    new ModelMBeanAttributeInfo("SSL_CLIENT_ENABLED_PROTOCOLS",
                                    "java.lang.String",
                                    "Retrieves the semicolon separated list of SSL protocols to support for HTTPS connections " +
                                    "when acting as a client, i.e. for the requests made against the sources. " +
                                    "If specified, only the protocols that are listed and supported " +
                                    "by the SSL implementation will be enabled. If not specified, the JVM default is used. " +
                                    "The permitted values may be obtained from the JVM documentation for the allowed " +
                                    "values for SSLSocket.setEnabledProtocols() " +
                                    "e.g. Oracle Java 6 and Oracle Java 7. " +
                                    "Note: There is overlap between this attribute and sslProtocol.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=SSL_CLIENT_ENABLED_PROTOCOLS",
                                                          "descriptorType=attribute",
                                                          "getMethod=getSslClientEnabledProtocols")),
                    new ModelMBeanAttributeInfo("SSL_CLIENT_PROTOCOL",
                                    "java.lang.String",
                                    "The SSL protocol(s) to use (a single value may enable multiple protocols - see the " +
                                    "JVM documentation for details) for SSL Context for SSL client sockets. " +
                                    "If not specified, the default is Java version dependent " +
                                    "(e.g TLSv1 for JDK 1.6, 1.7 and TLSv1.2 for JDK 1.8). " +
                                    "The permitted values may be obtained from the JVM documentation for the allowed " +
                                    "values for algorithm when creating an SSLContext instance " +
                                    "e.g. Oracle Java 6 and Oracle Java 7. " +
                                    "Note: There is overlap between this attribute and sslEnabledProtocols.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=SSL_CLIENT_PROTOCOL",
                                                          "descriptorType=attribute",
                                                          "getMethod=getSslClientProtocol")),
                    new ModelMBeanAttributeInfo("JMX_ENABLED",
                                    "boolean",
                                    "Whether the JMX control and monitoring connection is enabled or not.",
                                    true,
                                    false,
                                    true,
                                    new DescriptorSupport("name=JMX_ENABLED",
                                                          "descriptorType=attribute",
                                                          "getMethod=isJmxEnabled")),
                    new ModelMBeanAttributeInfo("JMX_PORT",
                                    "int",
                                    "Port number for JMX connection.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=JMX_PORT",
                                                          "descriptorType=attribute",
                                                          "getMethod=getJmxPort")),

                                          new ModelMBeanAttributeInfo("RMI_SERVER_ADDRESS",
                                                          "java.lang.String",
                                                          "IP on which the JMX mechanism will listen. If it is void then the JMX mechanism will listen on all the IPs of the current machine.",
                                                          true,
                                                          false,
                                                          false,
                                                          new DescriptorSupport("name=RMI_SERVER_ADDRESS",
                                                                                "descriptorType=attribute",
                                                                                "getMethod=getRMIServerAddress")),

                                          new ModelMBeanAttributeInfo("GLOBAL_IB_HOST",
                                          "java.lang.String",
                                          "The Global InfoBase host.",
                                          true,
                                          true,
                                          false,
                                          new DescriptorSupport("name=GLOBAL_IB_HOST",
                                                                "descriptorType=attribute",
                                                                "getMethod=getGlobalIBHost",
                                                                "setMethod=setGlobalIBHost")),
                    new ModelMBeanAttributeInfo("GLOBAL_IB_PORT",
                                    "int",
                                    "The Global InfoBase port.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=GLOBAL_IB_PORT",
                                                          "descriptorType=attribute",
                                                          "getMethod=getGlobalIBPort",
                                                          "setMethod=setGlobalIBPort")),
                    new ModelMBeanAttributeInfo("GLOBAL_IB_USER",
                                    "java.lang.String",
                                    "The Global InfoBase user name.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=GLOBAL_IB_USER",
                                                          "descriptorType=attribute",
                                                          "getMethod=getGlobalIBUser",
                                                          "setMethod=setGlobalIBUser")),
                    new ModelMBeanAttributeInfo("GLOBAL_IB_PASSWORD",
                                    "java.lang.String",
                                    "The Global InfoBase password.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=GLOBAL_IB_PASSWORD",
                                                          "descriptorType=attribute",
                                                          "getMethod=getGlobalIBPassword")),
                    new ModelMBeanAttributeInfo("GLOBAL_IB_PASSWORD_ENCRYPTION",
                                    "java.lang.String",
                                    "The Global InfoBase password encryption.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=GLOBAL_IB_PASSWORD_ENCRYPTION",
                                                          "descriptorType=attribute",
                                                          "getMethod=getGlobalIBPasswordEncryption")),
                    new ModelMBeanAttributeInfo("PROXY_PAC",
                                    "java.lang.String",
                                    "Proxy AutoConfiguration file.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=PROXY_PAC",
                                                          "descriptorType=attribute",
                                                          "getMethod=getProxyPac",
                                                          "setMethod=setProxyPac")),
                    new ModelMBeanAttributeInfo("PROXY_HOST",
                                    "java.lang.String",
                                    "Next proxy host name or IP address (for HTTP and HTTPS).",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=PROXY_HOST",
                                                          "descriptorType=attribute",
                                                          "getMethod=getProxyHost",
                                                          "setMethod=setProxyHost")),
                    new ModelMBeanAttributeInfo("PROXY_PORT",
                                    "int",
                                    "Next proxy port number (for HTTP and HTTPS).",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=PROXY_PORT",
                                                          "descriptorType=attribute",
                                                          "getMethod=getProxyPort",
                                                          "setMethod=setProxyPort")),
                    new ModelMBeanAttributeInfo("PROXY_AUTHORIZATION_USER_NAME",
                                    "java.lang.String",
                                    "User name to authenticate to next proxy.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=PROXY_AUTHORIZATION_USER_NAME",
                                                          "descriptorType=attribute",
                                                          "getMethod=getProxyAuthorizationUserName",
                                                          "setMethod=setProxyAuthorizationUserName")),
                    new ModelMBeanAttributeInfo("PROXY_AUTHORIZATION_USER_PASSWORD",
                                    "java.lang.String",
                                    "User password to authenticate to next proxy.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=PROXY_AUTHORIZATION_USER_PASSWORD",
                                                          "descriptorType=attribute",
                                                          "getMethod=getProxyAuthorizationUserPassword",
                                                          "setMethod=setProxyAuthorizationUserPassword")),
                    new ModelMBeanAttributeInfo("HOSTS_FILE",
                                    "java.lang.String",
                                    "Full path to hosts.xml file of " + Constants.getProperty("PRODUCT_NAME") + ".",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=HOSTS_FILE",
                                                          "descriptorType=attribute",
                                                          "getMethod=getHostsFile")),
                    new ModelMBeanAttributeInfo("TEMPORARY_DIRECTORY",
                                    "java.lang.String",
                                    "Full specified path to a directory in which there are copied classpath jars in order to avoid some deadlock conditions.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=TEMPORARY_DIRECTORY",
                                                          "descriptorType=attribute",
                                                          "getMethod=getTemporaryDirectory")),
                    new ModelMBeanAttributeInfo("STATISTICS_CONFIGURATION_FILE",
                                    "java.lang.String",
                                    "Full path to the configuration file which defines the statistics settings.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=STATISTICS_CONFIGURATION_FILE",
                                                          "descriptorType=attribute",
                                                          "getMethod=getStatisticsConfigurationFile")),
                    new ModelMBeanAttributeInfo("KEEP_ALIVE",
                                    "boolean",
                                    "Boolean value indicating the proxy should use (true) or should not use (false) keep alive requests with the clients(browsers).",
                                    true,
                                    true,
                                    true,
                                    new DescriptorSupport("name=KEEP_ALIVE",
                                                          "descriptorType=attribute",
                                                          "getMethod=isKeepAlive",
                                                          "setMethod=setKeepAlive")),
                    new ModelMBeanAttributeInfo("READ_TIMEOUT",
                                    "int",
                                    "The read timeout, in milliseconds, for connections made by clients(browsers) to " + Constants.getProperty("PRODUCT_NAME") + ".",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=READ_TIMEOUT",
                                                          "descriptorType=attribute",
                                                          "getMethod=getReadTimeout",
                                                          "setMethod=setReadTimeout")),
                    new ModelMBeanAttributeInfo("KEEP_ALIVE_INTERVAL",
                                    "long",
                                    "The keep alive requests timeout, in milliseconds, for connections made by clients(browsers) to " + Constants.getProperty("PRODUCT_NAME") + ".",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=KEEP_ALIVE_INTERVAL",
                                                          "descriptorType=attribute",
                                                          "getMethod=getKeepAliveInterval",
                                                          "setMethod=setKeepAliveInterval")),
                    new ModelMBeanAttributeInfo("TARGET_KEEP_ALIVE",
                                    "boolean",
                                    "Boolean value indicating the proxy should use (true) or should not use (false) keep alive requests with the target sites.",
                                    true,
                                    true,
                                    true,
                                    new DescriptorSupport("name=TARGET_KEEP_ALIVE",
                                                          "descriptorType=attribute",
                                                          "getMethod=isTargetKeepAlive",
                                                          "setMethod=setTargetKeepAlive")),
                    new ModelMBeanAttributeInfo("TARGET_CONNECT_TIMEOUT",
                                                    "int",
                                                    "The connect timeout, in milliseconds, for connections made by " + Constants.getProperty("PRODUCT_NAME") + " to the target sites. The connection will block until established or an error occurs. A timeout of zero or not specified is interpreted as an infinite timeout.",
                                                    true,
                                                    true,
                                                    false,
                                                    new DescriptorSupport("name=TARGET_CONNECT_TIMEOUT",
                                                                          "descriptorType=attribute",
                                                                          "getMethod=getTargetConnectTimeout",
                                                                          "setMethod=setTargetConnectTimeout")),
                    new ModelMBeanAttributeInfo("TARGET_READ_TIMEOUT",
                                                    "int",
                                                    "The read timeout, in milliseconds, for connections made by " + Constants.getProperty("PRODUCT_NAME") + " to the target sites.",
                                                    true,
                                                    true,
                                                    false,
                                                    new DescriptorSupport("name=TARGET_READ_TIMEOUT",
                                                                          "descriptorType=attribute",
                                                                          "getMethod=getTargetReadTimeout",
                                                                          "setMethod=setTargetReadTimeout")),
                    new ModelMBeanAttributeInfo("TARGET_KEEP_ALIVE_INTERVAL",
                                                    "long",
                                                    "The keep alive requests timeout, in milliseconds, for connections made by " + Constants.getProperty("PRODUCT_NAME") + " to the target sites.",
                                                    true,
                                                    true,
                                                    false,
                                                    new DescriptorSupport("name=TARGET_KEEP_ALIVE_INTERVAL",
                                                                          "descriptorType=attribute",
                                                                          "getMethod=getTargetKeepAliveInterval",
                                                                          "setMethod=setTargetKeepAliveInterval")),
                    new ModelMBeanAttributeInfo("CACHE_ENABLED",
                                    "boolean",
                                    "Boolean value indicating that the cache should be enabled. Set to false to completely disable the cache.",
                                    true,
                                    false,
                                    true,
                                    new DescriptorSupport("name=CACHE_ENABLED",
                                                          "descriptorType=attribute",
                                                          "getMethod=isCacheEnabled")),
                    new ModelMBeanAttributeInfo("CACHE_DIR",
                                    "java.lang.String",
                                    "Directory used to store cached objects.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=CACHE_DIR",
                                                          "descriptorType=attribute",
                                                          "getMethod=getCacheDir")),
                    new ModelMBeanAttributeInfo("CACHE_MAX_OBJECT_SIZE",
                                    "long",
                                    "Maximum size of an object stored in the cache (in bytes). Objects larger than this size will be served, but not stored in cache.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=CACHE_MAX_OBJECT_SIZE",
                                                          "descriptorType=attribute",
                                                          "getMethod=getCacheMaxObjectSize",
                                                          "setMethod=setCacheMaxObjectSize")),
                    new ModelMBeanAttributeInfo("CACHE_MIN_OBJECT_SIZE",
                                    "long",
                                    "Minimum size of an object stored in the cache (in bytes). Objects smaller than this size will be served, but not stored in cache.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=CACHE_MIN_OBJECT_SIZE",
                                                          "descriptorType=attribute",
                                                          "getMethod=getCacheMinObjectSize",
                                                          "setMethod=setCacheMinObjectSize")),
                    new ModelMBeanAttributeInfo("CACHE_MAX_SIZE",
                                    "long",
                                    "Maximum size of all cached objects (in bytes).",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=CACHE_MAX_SIZE",
                                                          "descriptorType=attribute",
                                                          "getMethod=getCacheMaxSize",
                                                          "setMethod=setCacheMaxSize")),
                    new ModelMBeanAttributeInfo("CACHE_MIN_FREE_SPACE",
                                    "long",
                                    "When the CACHE_MAX_SIZE size is hit, a cleanup procedure is called which tries to make CACHE_MIN_FREE_SPACE free space.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=CACHE_MIN_FREE_SPACE",
                                                          "descriptorType=attribute",
                                                          "getMethod=getCacheMinFreeSpace",
                                                          "setMethod=setCacheMinFreeSpace")),
                    new ModelMBeanAttributeInfo("CACHE_MAX_OBJECTS",
                                    "long",
                                    "Maximum number of objects that can be stored in cache.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=CACHE_MAX_OBJECTS",
                                                          "descriptorType=attribute",
                                                          "getMethod=getCacheMaxObjects",
                                                          "setMethod=setCacheMaxObjects")),
                    new ModelMBeanAttributeInfo("CACHE_MIN_FREE_SLOTS",
                                    "long",
                                    "When the maximum number of objects that can be stored in cache is hit, a cleanup procedure is called who tries to make CACHE_MIN_FREE_SLOTS free slots.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=CACHE_MIN_FREE_SLOTS",
                                                          "descriptorType=attribute",
                                                          "getMethod=getCacheMinFreeSlots",
                                                          "setMethod=setCacheMinFreeSlots")),
                    new ModelMBeanAttributeInfo("CLEANUP_INTERVAL",
                                    "long",
                                    "Specifies the time interval value, in milliseconds, between two consecutive internal cleanups.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=CLEANUP_INTERVAL",
                                                          "descriptorType=attribute",
                                                          "getMethod=getCleanupInterval",
                                                          "setMethod=setCleanupInterval")),

                    new ModelMBeanAttributeInfo("REFRESH_INTERVAL",
                                                                            "long",
                                               "Specifies the time interval value, in milliseconds, between two consecutive refresh actions.",
                                               true,
                                               true,
                                               false,
                                               new DescriptorSupport("name=REFRESH_INTERVAL",
                                                                       "descriptorType=attribute",
                                                                       "getMethod=getRefreshInterval",
                                                                       "setMethod=setRefreshInterval")),

                    new ModelMBeanAttributeInfo("START_THREADS",
                                    "int",
                                    "Number of threads to begin with.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=START_THREADS",
                                                          "descriptorType=attribute",
                                                          "getMethod=getStartThreads")),
                    new ModelMBeanAttributeInfo("MAX_IDLE_THREADS",
                                    "int",
                                    "Maximum number of idle threads.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=MAX_IDLE_THREADS",
                                                          "descriptorType=attribute",
                                                          "getMethod=getMaxIdleThreads",
                                                          "setMethod=setMaxIdleThreads")),
                    new ModelMBeanAttributeInfo("MIN_IDLE_THREADS",
                                    "int",
                                    "Minimum number of idle threads.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=MIN_IDLE_THREADS",
                                                          "descriptorType=attribute",
                                                          "getMethod=getMinIdleThreads",
                                                          "setMethod=setMinIdleThreads")),
                    new ModelMBeanAttributeInfo("MAX_THREADS",
                                    "int",
                                    "Maximum number of threads. If this number is reached, new connections will not be served.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=MAX_THREADS",
                                                          "descriptorType=attribute",
                                                          "getMethod=getMaxThreads",
                                                          "setMethod=setMaxThreads")),
                    new ModelMBeanAttributeInfo("ID",
                                                     "java.lang.String",
                                                     "The ID of the " + Constants.getProperty("PRODUCT_NAME") + ". If the \"com.soldetix.muse.proxy.filter.MuseProxyID\" filter " +
                    		                                                                 "is enabled then this id will be included in all the " + Constants.getProperty("PLATFORM_ID") + " Navigation Manager " +
                                                                                     "rewritten links having the " + Constants.getProperty("ID_KEYWORD") + " prefix in order to enable a HTTP balancer to " +
                                                                                     "send the " + Constants.getProperty("PLATFORM_ID") + " Navigation Manager rewritten links to the " + Constants.getProperty("PRODUCT_NAME") + " " +
                                                                                     "which generated them.",
                                                     true,
                                                     true,
                                                     false,
                                                     new DescriptorSupport("name=ID",
                                                                           "descriptorType=attribute",
                                                                           "getMethod=getId",
                                                                           "setMethod=setId")),
                    new ModelMBeanAttributeInfo("SOCKET_BACKLOG",
                                    "int",
                                    "The socket backlog length for incoming connection indications (a request to connect). If a connection indication arrives " +
                                    "when the backlog is full, the connection is refused.",
                                    true,
                                    true,
                                    false,
                                    new DescriptorSupport("name=SOCKET_BACKLOG",
                                                          "descriptorType=attribute",
                                                          "getMethod=getSocketBacklog",
                                                          "setMethod=setSocketBacklog")),
                    new ModelMBeanAttributeInfo("REQUEST_HANDLERS_CONFIGURATION_FILE",
                                    "java.lang.String",
                                    "Full path to the configuration file which defines the request handlers.",
                                    true,
                                    false,
                                    false,
                                    new DescriptorSupport("name=REQUEST_HANDLERS_CONFIGURATION_FILE",
                                                          "descriptorType=attribute",
                                                          "getMethod=getRequestHandlersConfigurationFile")),
                    new ModelMBeanAttributeInfo("BINDADDRESS",
                                                                    "java.lang.String",
                                                                    "A list of IP addresses of IP subsets in Classless Inter-Domain Routing (CIDR) notation separated by semicolon \";\" to listen for connections on. By default " + Constants.getProperty("PRODUCT_NAME") + " listens on all IP " +
                                                                    "addresses, on all interfaces.",
                                                                    true,
                                                                    false,
                                                                    false,
                                                                    new DescriptorSupport("name=BINDADDRESS",
                                             "descriptorType=attribute",
                                             "getMethod=getBindAddress")),




                   new ModelMBeanAttributeInfo("SERVER_NAMES",
                                                                       "java.lang.String",
                                                                        "A list of Fully Qualified Domain Names separated by semicolon \";\" which are associated in the DNS Server with " + Constants.getProperty("PRODUCT_NAME") + ". Needed for Rewrite By Host.",
                                                                       true,
                                                                       true,
                                                                       false,
                                                                       new DescriptorSupport("name=SERVER_NAMES",
                                                "descriptorType=attribute",
                                                "getMethod=getServerNames",
                                                "setMethod=setServerNames")),

                   new ModelMBeanAttributeInfo("X_FORWARDED_FOR",
                                                                       "boolean",
                                                                       "Boolean value indicating if X-Forwarded-For header is to be considered (true) or not to pass the end-user IP, for the classical proxy usage.",
                                                                       true,
                                                                       true,
                                                                       true,
                                                                       new DescriptorSupport("name=X_FORWARDED_FOR",
                                                "descriptorType=attribute",
                                                "getMethod=isXForwardedFor",
                                                "setMethod=setXForwardedFor"))
            },
            new ModelMBeanConstructorInfo[]
            {
            },
            new ModelMBeanOperationInfo[]
            {
                    new ModelMBeanOperationInfo("saveToDisk", "Saves the current configuration to the disk.",
                                                                                    null, "void",
                                                                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getPort",
                                    Constants.getProperty("PRODUCT_NAME") + " port number for handling HTTP requests received from " + Constants.getProperty("PRODUCT_NAME") + " clients.",
                                    null,
                                    "int",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("isPortEnabled",
                                    "Whether the " + Constants.getProperty("PRODUCT_NAME") + " port number is enabled.",
                                    null,
                                    "boolean",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getSSLPort",
                                    Constants.getProperty("PRODUCT_NAME") + " port number for handling HTTPS requests received from " + Constants.getProperty("PRODUCT_NAME") + " clients.",
                                    null,
                                    "int",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("isSSLPortEnabled",
                                    "Whether the " + Constants.getProperty("PRODUCT_NAME") + " SSL port number is enabled.",
                                    null,
                                    "boolean",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getSSLKeystoreFile",
                                    "Full path to the SSL keystore file which contains the SSL Key Pair (Certificate and Private Key) that are used when communicating with the " + Constants.getProperty("PRODUCT_NAME") + " clients over SSL. The 'password' attribute specifies the KeyStore file password and the Private Key password.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getSSLKeystorePassword",
                                    "The password for the SSL keystore file.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getSslEnabledProtocols",
                                    "The semicolon separated list of SSL protocols to support for HTTPS connections " +
                                    "on the server end. If specified, only the protocols that are listed and supported " +
                                    "by the SSL implementation will be enabled. If not specified, the JVM default is used. " +
                                    "The permitted values may be obtained from the JVM documentation for the allowed " +
                                    "values for SSLSocket.setEnabledProtocols() " +
                                    "e.g. Oracle Java 6 and Oracle Java 7. " +
                                    "Note: There is overlap between this attribute and sslProtocol.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getSslProtocol",
                                    "The SSL protocol(s) to use (a single value may enable multiple protocols - see the " +
                                    "JVM documentation for details) for SSL Context for SSL server sockets. " +
                                    "If not specified, the default is Java version dependent " +
                                    "(e.g TLSv1 for JDK 1.6, 1.7 and TLSv1.2 for JDK 1.8). " +
                                    "The permitted values may be obtained from the JVM documentation for the allowed " +
                                    "values for algorithm when creating an SSLContext instance " +
                                    "e.g. Oracle Java 6 and Oracle Java 7. " +
                                    "Note: There is overlap between this attribute and sslEnabledProtocols.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getSslClientEnabledProtocols",
                                    "Retrieves the semicolon separated list of SSL protocols to support for HTTPS connections " +
                                    "when acting as a client, i.e. for the requests made against the sources. " +
                                    "If specified, only the protocols that are listed and supported " +
                                    "by the SSL implementation will be enabled. If not specified, the JVM default is used. " +
                                    "The permitted values may be obtained from the JVM documentation for the allowed " +
                                    "values for SSLSocket.setEnabledProtocols() " +
                                    "e.g. Oracle Java 6 and Oracle Java 7. " +
                                    "Note: There is overlap between this attribute and sslProtocol.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getSslClientProtocol",
                                    "The SSL protocol(s) to use (a single value may enable multiple protocols - see the " +
                                    "JVM documentation for details) for SSL Context for SSL client sockets. " +
                                    "If not specified, the default is Java version dependent " +
                                    "(e.g TLSv1 for JDK 1.6, 1.7 and TLSv1.2 for JDK 1.8). " +
                                    "The permitted values may be obtained from the JVM documentation for the allowed " +
                                    "values for algorithm when creating an SSLContext instance " +
                                    "e.g. Oracle Java 6 and Oracle Java 7. " +
                                    "Note: There is overlap between this attribute and sslEnabledProtocols.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("isJmxEnabled",
                                    "Whether the JMX control and monitoring connection is enabled or not.",
                                    null,
                                    "boolean",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getJmxPort",
                                    "Port number for JMX connection.",
                                    null,
                                    "int",
                                    ModelMBeanOperationInfo.INFO),
                                    
                                    new ModelMBeanOperationInfo("getRMIServerAddress",
                                    "IP on which the JMX mechanism will listen. If it is void then the JMX mechanism will listen on all the IPs of the current machine.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),

                    new ModelMBeanOperationInfo("getGlobalIBHost",
                                    "The Global InfoBase host.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getGlobalIBPort",
                                    "The Global InfoBase port.",
                                    null,
                                    "int",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getGlobalIBUser",
                                    "The Global InfoBase user name.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getGlobalIBPassword",
                                    "The Global InfoBase password.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getGlobalIBPasswordEncryption",
                                    "The Global InfoBase password encryption.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getProxyPac",
                                    "Proxy AutoConfiguration file.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getProxyHost",
                                    "Next proxy host name or IP address (for HTTP and HTTPS).",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getProxyPort",
                                    "Next proxy port number (for HTTP and HTTPS).",
                                    null,
                                    "int",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getProxyAuthorizationUserName",
                                    "User name to authenticate to parent proxy.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getProxyAuthorizationUserPassword",
                                    "User password to authenticate to parent proxy.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getHostsFile",
                                    "Full path to hosts.xml file of " + Constants.getProperty("PRODUCT_NAME") + ".",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getTemporaryDirectory",
                                    "Full specified path to a directory in which there are copied classpath jars in order to avoid some deadlock conditions.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getStatisticsConfigurationFile",
                                    "Full path to the configuration file which defines the statistics settings.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("isKeepAlive",
                                    "Boolean value indicating the proxy should use (true) or should not use (false) keep alive requests with the clients(browsers).",
                                    null,
                                    "boolean",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getReadTimeout",
                                    "The read timeout, in milliseconds, for connections made by clients(browsers) to " + Constants.getProperty("PRODUCT_NAME") + ".",
                                    null,
                                    "int",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getKeepAliveInterval",
                                    "The keep alive requests timeout, in milliseconds, for connections made by clients(browsers) to " + Constants.getProperty("PRODUCT_NAME") + ".",
                                    null,
                                    "long",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("isTargetKeepAlive",
                                    "Boolean value indicating the proxy should use (true) or should not use (false) keep alive requests with the target sites.",
                                    null,
                                    "boolean",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getTargetConnectTimeout",
                                                    "The connect timeout, in milliseconds, for connections made by " + Constants.getProperty("PRODUCT_NAME") + " to the target sites. The connection will block until established or an error occurs. A timeout of zero or not specified is interpreted as an infinite timeout.",
                                                    null,
                                                    "int",
                                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getTargetReadTimeout",
                                                    "The read timeout, in milliseconds, for connections made by " + Constants.getProperty("PRODUCT_NAME") + " to the target sites.",
                                                    null,
                                                    "int",
                                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getTargetKeepAliveInterval",
                                                    "Specifies the keep alive requests timeout, in milliseconds, for connections made by " + Constants.getProperty("PRODUCT_NAME") + " to the target sites.",
                                                    null,
                                                    "long",
                                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("isCacheEnabled",
                                    "Boolean value indicating that the cache should be enabled. Set to false to completely disable the cache.",
                                    null,
                                    "boolean",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getCacheDir",
                                    "Directory used to store cached objects.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getCacheMaxObjectSize",
                                    "Maximum size of an object stored in the cache (in bytes). Objects larger than this size will be served, but not stored in cache.",
                                    null,
                                    "long",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getCacheMinObjectSize",
                                    "Minimum size of an object stored in the cache (in bytes). Objects smaller than this size will be served, but not stored in cache.",
                                    null,
                                    "long",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getCacheMaxSize",
                                    "Maximum size of all cached objects (in bytes).",
                                    null,
                                    "long",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getCacheMinFreeSpace",
                                    "When the CACHE_MAX_SIZE size is hit, a cleanup procedure is called which tries to make CACHE_MIN_FREE_SPACE free space.",
                                    null,
                                    "long",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getCacheMaxObjects",
                                    "Maximum number of objects that can be stored in cache.",
                                    null,
                                    "long",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getCacheMinFreeSlots",
                                    "When the maximum number of objects that can be stored in cache is hit, a cleanup procedure is called who tries to make CACHE_MIN_FREE_SLOTS free slots.",
                                    null,
                                    "long",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getCleanupInterval",
                                    "Specifies the time interval value, in milliseconds, between two consecutive internal cleanups.",
                                    null,
                                    "long",
                                    ModelMBeanOperationInfo.INFO),
                                    
                    new ModelMBeanOperationInfo("getRefreshInterval",
                                                    "Retrieves the time interval value, in milliseconds, between two consecutive refresh actions.",
                                                    null,
                                                    "long",
                                                    ModelMBeanOperationInfo.INFO),

                    new ModelMBeanOperationInfo("getStartThreads",
                                    "Number of threads to begin with.",
                                    null,
                                    "int",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getMaxIdleThreads",
                                    "Maximum number of idle threads.",
                                    null,
                                    "int",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getMinIdleThreads",
                                    "Minimum number of idle threads.",
                                    null,
                                    "int",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getMaxThreads",
                                    "Maximum number of threads. If this number is reached, new connections will not be served.",
                                    null,
                                    "int",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getId",
                                                    "The ID of the " + Constants.getProperty("PRODUCT_NAME") + ". If the \"com.soldetix.muse.proxy.filter.MuseProxyID\" filter " +
                                                                                      "is enabled then this id will be included in all the " + Constants.getProperty("PLATFORM_ID") + " Navigation Manager " +
                                                                                      "rewritten links having the " + Constants.getProperty("ID_KEYWORD") + " prefix in order to enable a HTTP balancer to " +
                                                                                      "send the " + Constants.getProperty("PLATFORM_ID") + " Navigation Manager rewritten links to the " + Constants.getProperty("PRODUCT_NAME") + " " +
                                                                                      "which generated them.",
                                                    null,
                                                    "java.lang.String",
                                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getSocketBacklog",
                           "The socket backlog length for incoming connection indications (a request to connect). If a connection indication arrives " +
                           "when the backlog is full, the connection is refused.",
                           null,
                           "int",
                           ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getRequestHandlersConfigurationFile",
                                    "Full path to the configuration file which defines the request handlers.",
                                    null,
                                    "java.lang.String",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("getBindAddress",
                                                    "A list of IP addresses of IP subsets in Classless Inter-Domain Routing (CIDR) notation separated by semicolon \";\" to listen for connections on. By default " + Constants.getProperty("PRODUCT_NAME") + " listens on all IP addresses, " +
                                                    "on all interfaces.",
                                                    null,
                                      "java.lang.String",
                                      ModelMBeanOperationInfo.INFO),

                   new ModelMBeanOperationInfo("getServerNames",
                                                                                                            "A list of Fully Qualified Domain Names separated by semicolon \";\" which are associated in the DNS Server with " + Constants.getProperty("PRODUCT_NAME") + ". Needed for Rewrite By Host.",
                                                                                                    null,
                                                                                     "java.lang.String",
                                                                                     ModelMBeanOperationInfo.INFO),

                   new ModelMBeanOperationInfo("isXForwardedFor",
                                                                                                            "Boolean value indicating if X-Forwarded-For header is to be considered (true) or not to pass the end-user IP, for the classical proxy usage.",
                                                                                                    null,
                                                                                     "boolean",
                                                                                     ModelMBeanOperationInfo.INFO),

                    new ModelMBeanOperationInfo("setGlobalIBHost",
                                    "The Global InfoBase host.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("globalIBHost",
                                                    "java.lang.String",
                                                    "New value for the Global InfoBase host.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setGlobalIBPort",
                                    "The Global InfoBase port.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("globalIBPort",
                                                    "int",
                                                    "New value for the Global InfoBase port.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setGlobalIBUser",
                                    "The Global InfoBase user name.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("globalIBUser",
                                                    "java.lang.String",
                                                    "New value for the Global InfoBase user name.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setGlobalIBPasswordWithEncryption",
                                    "Specifies the Global InfoBase password and the associated encryption. " +
                                    "The password can be any string (except an empty string). " +
                                    "The encryption must be one of the following: NONE, SHA1.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("globalIBPassword",
                                                    "java.lang.String",
                                                    " The Global InfoBase password. Must not be an empty string.",
                                                    null),
                                            new MBeanParameterInfo("globalIBPasswordEncryption",
                                                    "java.lang.String",
                                                    "The Global InfoBase password encryption. Must be one of the following: NONE, SHA1.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setProxyPac",
                                    "Proxy AutoConfiguration file.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("proxyPac",
                                                    "java.lang.String",
                                                    "New value for the proxy autoconfiguration file.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setProxyHost",
                                    "Next proxy host name or IP address (for HTTP and HTTPS).",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("proxyHost",
                                                    "java.lang.String",
                                                    "New value for the proxy host.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setProxyPort",
                                    "Next proxy port number (for HTTP and HTTPS).",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("proxyPort",
                                                    "int",
                                                    "New value for the proxy port.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setProxyAuthorizationUserName",
                                    "User name to authenticate to parent proxy.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("proxyAuthorizationUserName",
                                                    "java.lang.String",
                                                    "New vaue for proxy authorization user name.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setProxyAuthorizationUserPassword",
                                    "User password to authenticate to parent proxy.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("proxyAuthorizationUserPassword",
                                                    "java.lang.String",
                                                    "New value for proxy authorization user password.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setKeepAlive",
                                    "Boolean value indicating the proxy should use (true) or should not use (false) keep alive requests with the clients(browsers).",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("keepAlive",
                                                    "boolean",
                                                    "New value for keep-alive.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setReadTimeout",
                                    "The read timeout, in milliseconds, for connections made by clients(browsers) to " + Constants.getProperty("PRODUCT_NAME") + ".",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("readTimeout",
                                                    "int",
                                                    "New value for read timeout.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setKeepAliveInterval",
                                    "The keep alive requests timeout, in milliseconds, for connections made by clients(browsers) to " + Constants.getProperty("PRODUCT_NAME") + ".",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("keepAliveInterval",
                                                    "long",
                                                    "New value for the keep alive interval.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setTargetKeepAlive",
                                    "Boolean value indicating the proxy should use (true) or should not use (false) keep alive requests with the target sites.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("targetKeepAlive",
                                                    "boolean",
                                                    "New value for target keep-alive.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setTargetConnectTimeout",
                                    "The connect timeout, in milliseconds, for connections made by " + Constants.getProperty("PRODUCT_NAME") + " to the target sites. The connection will block until established or an error occurs. A timeout of zero or not specified is interpreted as an infinite timeout.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("setTargetConnectTimeout",
                                                    "int",
                                                    "New value for the target connect timeout.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setTargetReadTimeout",
                                    "The read timeout, in milliseconds, for connections made by " + Constants.getProperty("PRODUCT_NAME") + " to the target sites.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("setTargetReadTimeout",
                                                    "int",
                                                    "New value for the target read timeout.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setTargetKeepAliveInterval",
                                                    "Specifies the keep alive requests timeout, in milliseconds, for connections made by " + Constants.getProperty("PRODUCT_NAME") + " to the target sites.",
                                                    new MBeanParameterInfo[]
                                                    {
                                                            new MBeanParameterInfo("targetKeepAliveInterval",
                                                                                   "long",
                                                                                   "New value for the target keep alive interval.",
                                                                                   null)
                                                    },
                                                    "void",
                                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setCacheMaxObjectSize",
                                    "Maximum size of an object stored in the cache (in bytes). Objects larger than this size will be served, but not stored in cache.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("cacheMaxObjectSize",
                                                    "long",
                                                    "New value for maximum size of an object stored in cache.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setCacheMinObjectSize",
                                    "Minimum size of an object stored in the cache (in bytes). Objects smaller than this size will be served, but not stored in cache.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("cacheMinObjectSize",
                                                    "long",
                                                    "New value for minimum size of an object stored in cache.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setCacheMaxSize",
                                    "Maximum size of all cached objects (in bytes).",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("cacheMaxSize",
                                                    "long",
                                                    "New value for maximum size of all cached objects.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setCacheMinFreeSpace",
                                    "When the CACHE_MAX_SIZE size is hit, a cleanup procedure is called which tries to make CACHE_MIN_FREE_SPACE free space.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("cacheMinFreeSpace",
                                                    "long",
                                                    "New value for minimum free space to be kept in cache.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setCacheMaxObjects",
                                    "Maximum number of objects that can be stored in cache.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("cacheMaxObjects",
                                                    "long",
                                                    "New value for maximum number of objects that can be stored in cache.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setCacheMinFreeSlots",
                                    "When the maximum number of objects that can be stored in cache is hit, a cleanup procedure is called " +
                                    "who tries to make CACHE_MIN_FREE_SLOTS free slots.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("cacheMinFreeSlots",
                                                    "long",
                                                    "new value for minimum free slots.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setCleanupInterval",
                                    "Specifies the time interval value, in milliseconds, between two consecutive internal cleanups.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("cleanupInterval",
                                                    "long",
                                                    "New value for cleanup interval.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                                    
                    new ModelMBeanOperationInfo("setRefreshInterval",
                            "Specifies the time interval value, in milliseconds, between two consecutive refresh actions.",
                            new MBeanParameterInfo[]
                            {
                                    new MBeanParameterInfo("refreshInterval",
                                            "long",
                                            "The time interval value, in milliseconds, between two consecutive refresh actions.",
                                            null)
                            },
                            "void",
                            ModelMBeanOperationInfo.INFO),
                            
                    new ModelMBeanOperationInfo("setMaxIdleThreads",
                                    "Sets maximum number of idle threads.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("maxIdleThreads",
                                                    "int",
                                                    "New value for maximum number of idle threads.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setMinIdleThreads",
                                    "Minimum number of idle threads.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("minIdleThreads",
                                                    "int",
                                                    "New value for minimum number of idle threads.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setMaxThreads",
                                    "Sets maximum number of threads. If this number is reached, new connections will not be served.",
                                    new MBeanParameterInfo[]
                                    {
                                            new MBeanParameterInfo("maxThreads",
                                                    "int",
                                                    "New value for maximum number of threads.",
                                                    null)
                                    },
                                    "void",
                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setId",
                                    "The ID of the " + Constants.getProperty("PRODUCT_NAME") + ". If the \"com.soldetix.muse.proxy.filter.MuseProxyID\" filter " +
                                                                      "is enabled then this id will be included in all the " + Constants.getProperty("PLATFORM_ID") + " Navigation Manager " +
                                                                      "rewritten links having the " + Constants.getProperty("ID_KEYWORD") + " prefix in order to enable a HTTP balancer to " +
                                                                      "send the " + Constants.getProperty("PLATFORM_ID") + " Navigation Manager rewritten links to the " + Constants.getProperty("PRODUCT_NAME") + " " +
                                                                      "which generated them.",
                                                    new MBeanParameterInfo[]
                                                    {
                                                            new MBeanParameterInfo("id",
                                                                    "java.lang.String",
                                                                    "New value for ID.",
                                                                    null)
                                                    },
                                                    "void",
                                                    ModelMBeanOperationInfo.INFO),
                    new ModelMBeanOperationInfo("setSocketBacklog",
                           "The socket backlog length for incoming connection indications (a request to connect). If a connection indication arrives " +
                           "when the backlog is full, the connection is refused. " +
                           "If the value passed is equal or less than 0 or missing, then the default value, which is 1024, will be assumed.",
                           new MBeanParameterInfo[]
                           {
                                   new MBeanParameterInfo("socketBacklog",
                                                                   "int",
                                      "New value of the socket backlog length for incoming connection indications.",
                                      null)
                           },
                           "void",
                           ModelMBeanOperationInfo.INFO),
                   new ModelMBeanOperationInfo("setServerNames",
                                                                                      "A list of Fully Qualified Domain Names separated by semicolon \";\" which are associated in the DNS Server with " + Constants.getProperty("PRODUCT_NAME") + ". Needed for Rewrite By Host.",
                                                                                      new MBeanParameterInfo[]
                                                                                      {
                                                                                              new MBeanParameterInfo("serverNames",
                                                                                                      "java.lang.String",
                                                                                                      "New value for Server Names.",
                                                                                                      null)
                                                                                      },
                                                                                      "void",
                                                                                      ModelMBeanOperationInfo.INFO),
                   new ModelMBeanOperationInfo("setXForwardedFor",
                                                                                          "Boolean value indicating if X-Forwarded-For header is to be considered (true) or not to pass the end-user IP, for the classical proxy usage.",
                                                                                          new MBeanParameterInfo[]
                                                                                          {
                                                                                                  new MBeanParameterInfo("xForwardedFor",
                                                                                                          "boolean",
                                                                                                          "New value for X-Forwarded-For.",
                                                                                                          null)
                                                                                          },
                                                                                          "void",
                                                                                          ModelMBeanOperationInfo.INFO)

            },
            new ModelMBeanNotificationInfo[]
            {
            },
            null);


    /**
     * Named by the getMethod field of the PORT attribute and also listed as a parameterless
     * operation returning int, because a Model MBean such as RequiredModelMBean serves an
     * attribute read by invoking the named operation, and that operation must appear in the info.
     * PORT is declared readable but not writable and no setter exists, so clients can only observe
     * the HTTP port.
     */
    public int getPort();
    /**
     * Supplies the read-only boolean PORT_ENABLED attribute. Read together with getPort, it tells
     * a client whether the HTTP port reported there is enabled. Neither value can be changed
     * through this interface, since the info declares no setMethod for either attribute and no
     * setter is declared below.
     */
    public boolean isPortEnabled();

    /**
     * Counterpart of getPort for HTTPS, backing the read-only int SSL_PORT attribute and its
     * matching INFO operation. The HTTP and HTTPS ports are reported separately. Any change must
     * keep this return type, the attribute type string int and the operation's return type in
     * agreement.
     */
    public int getSSLPort();
    /**
     * Backs the read-only boolean SSL_PORT_ENABLED. Together with isPortEnabled it lets a client
     * see which of the two listeners are enabled, for example HTTP on and HTTPS off. Both flags
     * are read-only here, so enabling a listener cannot be done through this interface.
     */
    public boolean isSSLPortEnabled();
    /**
     * Returns the SSL_KEYSTORE_FILE attribute, a String path to the keystore that holds the
     * certificate and private key for client-facing SSL. The info gives it no setMethod. The
     * keystore password is exposed separately through getSSLKeystorePassword, the one password the
     * description says guards both the file and the private key.
     */
    public String getSSLKeystoreFile();
    /**
     * Backs the read-only SSL_KEYSTORE_PASSWORD, returned as a java.lang.String through both the
     * attribute and its matching INFO operation. The attribute description ties this one value to
     * both the keystore file and the private key inside it.
     */
    public String getSSLKeystorePassword();
    /**
     * Backs the server-side SSL_ENABLED_PROTOCOLS, a semicolon separated list such as
     * TLSv1.2;TLSv1.3. The description says an unset value means the JVM default, and that only
     * listed protocols the SSL implementation supports are enabled. This interface returns the
     * list as one String and does no splitting.
     */
    public String getSslEnabledProtocols();
    /**
     * Backs SSL_PROTOCOL, the algorithm name for the server SSLContext according to its
     * description, as opposed to the per-socket list from getSslEnabledProtocols. Both attributes
     * affect which protocols are negotiated and the descriptions note their overlap, so before
     * changing how one is applied, check how the other is applied.
     */
    public String getSslProtocol();
    /**
     * Client-side twin of getSslEnabledProtocols, backing SSL_CLIENT_ENABLED_PROTOCOLS. Per its
     * description it governs the HTTPS connections the proxy opens toward sources rather than
     * those it accepts. It uses the same semicolon separated format and the same JVM-default rule
     * when unset, and it is read-only through JMX.
     */
    public String getSslClientEnabledProtocols();
    /**
     * Client-side twin of getSslProtocol, backing SSL_CLIENT_PROTOCOL for the SSLContext of
     * outgoing SSL sockets. The server and client protocol settings are four independent read-only
     * attributes in the info, and none of them can be altered at run time through this interface.
     */
    public String getSslClientProtocol();
    
    /**
     * Backs JMX_ENABLED, one of the boolean attributes whose info sets the is-getter flag to true.
     * It is read-only, so the interface can report whether the JMX control connection is enabled
     * but offers no way to switch it.
     */
    public boolean isJmxEnabled();
    /**
     * Backs the read-only int JMX_PORT. Together with getRMIServerAddress it describes where the
     * JMX mechanism listens. Like the other listener settings it has no setMethod in the info, so
     * changing the port is not offered here.
     */
    public int getJmxPort();   
    /**
     * Backs the String attribute RMI_SERVER_ADDRESS. Per the description, a void value means the
     * JMX mechanism listens on all IPs of the current machine, so a caller should read an unset
     * value as "all addresses" rather than as a missing setting.
     */
    public String getRMIServerAddress();

    /**
     * Backs GLOBAL_IB_HOST, the first attribute in the info marked writable. Its descriptor names
     * both this getter and setGlobalIBHost, so a client's getAttribute is routed here and its
     * setAttribute to the setter. Host, port and user are each writable on their own, unlike the
     * password.
     */
    public String getGlobalIBHost();
    /**
     * Backs the writable int GLOBAL_IB_PORT, paired with setGlobalIBPort. Host and port are
     * written by separate operations, so no single call changes both at once; a client moving to a
     * new host and port makes two writes.
     */
    public int getGlobalIBPort();
    /**
     * Backs the writable GLOBAL_IB_USER through setGlobalIBUser. The user name can be replaced on
     * its own, while the password that goes with it is changed only through
     * setGlobalIBPasswordWithEncryption.
     */
    public String getGlobalIBUser();
    /**
     * Backs GLOBAL_IB_PASSWORD, declared readable but not writable: its descriptor has no
     * setMethod and no single-argument setter exists. The value is replaced only through
     * setGlobalIBPasswordWithEncryption, which also sets the value returned by
     * getGlobalIBPasswordEncryption, so this interface never changes one without the other.
     */
    public String getGlobalIBPassword();
    /**
     * Backs the read-only GLOBAL_IB_PASSWORD_ENCRYPTION. The operation that sets it documents NONE
     * and SHA1 as the accepted values. Password and encryption come from two separate getters, so
     * a client reading both makes two calls rather than taking one combined snapshot.
     */
    public String getGlobalIBPasswordEncryption();
    /**
     * Backs the writable PROXY_PAC through setProxyPac; the description calls it the proxy
     * autoconfiguration file. It is typed java.lang.String in the attribute info, the getter
     * operation and the setter's parameter info alike.
     */
    public String getProxyPac();
    /**
     * Backs the writable PROXY_HOST, the next proxy's host name or IP for both HTTP and HTTPS, set
     * through setProxyHost. Host, port and the two credential values are separate attributes, and
     * each one is updated by its own call.
     */
    public String getProxyHost();
    /**
     * Backs the writable int PROXY_PORT, paired with setProxyPort, and with getProxyHost forms the
     * next-proxy address.
     */
    public int getProxyPort();
    /**
     * Backs the writable PROXY_AUTHORIZATION_USER_NAME through setProxyAuthorizationUserName. The
     * attribute text calls the target "next proxy" and the operation text "parent proxy"; both
     * describe this same value.
     */
    public String getProxyAuthorizationUserName();
    /**
     * Backs the writable PROXY_AUTHORIZATION_USER_PASSWORD, returned as a String through both the
     * attribute and its INFO operation. Unlike the Global InfoBase password, it has a plain
     * one-argument setter and no companion encryption attribute.
     */
    public String getProxyAuthorizationUserPassword();
    /**
     * Backs the read-only HOSTS_FILE, which its description says is the full path to the product's
     * hosts.xml. Only the location is exposed; no operation in the info reloads or edits that
     * file.
     */
    public String getHostsFile();
    /**
     * Backs the read-only TEMPORARY_DIRECTORY, the directory the description says classpath jars
     * are copied into. No setter exists, so clients can only read it.
     */
    public String getTemporaryDirectory();
    /**
     * Backs the read-only STATISTICS_CONFIGURATION_FILE, the path to the statistics settings file.
     * Like the hosts and request-handler file paths, it has no setMethod in the info.
     */
    public String getStatisticsConfigurationFile();
    
    /**
     * Backs KEEP_ALIVE, a writable boolean with the is-getter flag set, covering keep-alive with
     * clients (browsers). Its interval is the separate long KEEP_ALIVE_INTERVAL and its read
     * timeout the int READ_TIMEOUT. The target-side counterparts are the TARGET_ attributes, each
     * with its own getter and setter.
     */
    public boolean isKeepAlive();
    /**
     * Backs the writable int READ_TIMEOUT, in milliseconds, for client connections; a value of
     * 30000 means thirty seconds. Because it is an int, the largest value it can hold is
     * 2147483647 milliseconds, about 24.8 days.
     */
    public int getReadTimeout();
    /**
     * Backs the writable KEEP_ALIVE_INTERVAL, a long in milliseconds, for keep-alive on client
     * connections. It is a long while READ_TIMEOUT is an int. The type strings long and int in the
     * info must stay in step with these return types and with the setter parameter types a Model
     * MBean uses to locate the setters.
     */
    public long getKeepAliveInterval();
    /**
     * Backs TARGET_KEEP_ALIVE, a writable boolean with the is-getter flag set; it is the
     * target-site counterpart of isKeepAlive. Each has its own attribute, getter and setter, so
     * the two are configured separately.
     */
    public boolean isTargetKeepAlive();
    /**
     * Backs the writable int TARGET_CONNECT_TIMEOUT, in milliseconds. Its description tells
     * clients that zero or unset means an infinite timeout, with the connection blocking until it
     * is established or an error occurs. A finite value such as 5000 means five seconds.
     */
    public int getTargetConnectTimeout();
    /**
     * Backs the writable int TARGET_READ_TIMEOUT, in milliseconds, for reads on connections to
     * target sites. It is distinct from READ_TIMEOUT, which applies to connections from clients.
     */
    public int getTargetReadTimeout();
    /**
     * Backs the writable long TARGET_KEEP_ALIVE_INTERVAL, the target-side counterpart of
     * getKeepAliveInterval. Its type string must remain long in the attribute info, the getter
     * operation and the setter parameter.
     */
    public long getTargetKeepAliveInterval();

    /**
     * Backs CACHE_ENABLED, a read-only boolean with the is-getter flag set; per the description,
     * false disables the cache completely. The cache limits below stay writable whatever this flag
     * says, since nothing in the info ties them to it, and the flag itself cannot be changed
     * through JMX.
     */
    public boolean isCacheEnabled();
    /**
     * Backs the read-only CACHE_DIR, the directory where cached objects are stored. Only the
     * location is reported; the total size of cached objects is governed by the separate
     * CACHE_MAX_SIZE attribute.
     */
    public String getCacheDir();
    /**
     * Backs the writable long CACHE_MAX_OBJECT_SIZE, in bytes. With CACHE_MIN_OBJECT_SIZE it
     * bounds which objects may be stored. Per both descriptions, with a minimum of 1024 and a
     * maximum of 1048576, a 500-byte response and a 2097152-byte response are both served but not
     * stored, while a 10000-byte one can be stored.
     */
    public long getCacheMaxObjectSize();
    /**
     * Backs the writable long CACHE_MIN_OBJECT_SIZE, the lower end of that range. The two ends are
     * written by separate calls and the info relates them only in their descriptions, so a client
     * should keep the minimum no greater than the maximum after each write.
     */
    public long getCacheMinObjectSize();
    /**
     * Backs the writable long CACHE_MAX_SIZE, the byte total of all cached objects. Per the
     * CACHE_MIN_FREE_SPACE description, when this total is hit a cleanup tries to free that many
     * bytes. For example, a 100 MB limit with 10 MB minimum free space aims to bring usage down to
     * about 90 MB.
     */
    public long getCacheMaxSize();
    /**
     * Backs the writable long CACHE_MIN_FREE_SPACE, the amount of space the cleanup tries to free
     * once CACHE_MAX_SIZE is hit. By that description, a value equal to CACHE_MAX_SIZE would ask
     * the cleanup to free the whole cache.
     */
    public long getCacheMinFreeSpace();
    /**
     * Backs the writable long CACHE_MAX_OBJECTS, the cap on the number of cached objects. It is
     * the count-based counterpart of CACHE_MAX_SIZE, and either limit can be the one reached
     * first.
     */
    public long getCacheMaxObjects();
    /**
     * Backs the writable long CACHE_MIN_FREE_SLOTS, the number of object slots a cleanup tries to
     * free when CACHE_MAX_OBJECTS is reached. For example, a cap of 10000 with 500 free slots aims
     * to bring the count down to about 9500.
     */
    public long getCacheMinFreeSlots();
    /**
     * Backs the writable long CLEANUP_INTERVAL, the milliseconds between two consecutive internal
     * cleanups; 60000 means one cleanup per minute.
     */
    public long getCleanupInterval();
    /**
     * Backs the writable long REFRESH_INTERVAL, the milliseconds between two consecutive refresh
     * actions, set through setRefreshInterval. Being a long like CLEANUP_INTERVAL, it can hold a
     * full day of 86400000 and far longer intervals; an int would stop at about 24.8 days.
     */
    public long getRefreshInterval();
    
    /**
     * Backs the read-only int START_THREADS, the number of threads to begin with. It has no
     * setter, unlike the idle and maximum thread limits, so only those can be adjusted through
     * JMX.
     */
    public int getStartThreads();
    /**
     * Backs the writable int MAX_IDLE_THREADS, the upper bound on idle threads, paired with
     * MIN_IDLE_THREADS. With a minimum of 5 and a maximum of 20, the descriptions place the idle
     * count between five and twenty.
     */
    public int getMaxIdleThreads();
    /**
     * Backs the writable int MIN_IDLE_THREADS. Each idle bound is written separately, so when
     * raising both, writing the maximum first avoids a moment in which the minimum exceeds it.
     */
    public int getMinIdleThreads();
    /**
     * Backs the writable int MAX_THREADS. Per its description, once this many threads exist new
     * connections are not served, so it caps concurrent connection handling. It relates to
     * START_THREADS and the idle bounds only through their descriptions.
     */
    public int getMaxThreads();
    /**
     * Backs the writable String ID, set through setId. Its description, built from several
     * Constants.getProperty values, says that when the MuseProxyID filter is enabled this id goes
     * into rewritten links so an HTTP balancer can send them back to the instance that generated
     * them. Instances behind one balancer therefore need distinct ids.
     */
    public String getId();
    /**
     * Backs the writable int SOCKET_BACKLOG, the queue length for pending connection requests; the
     * description says requests arriving when it is full are refused. The setter's description
     * adds a default the attribute text lacks: 0, a negative value or a missing value is taken as
     * 1024, so a client that sets -5 is told to expect 1024.
     */
    public int getSocketBacklog();
    

    /**
     * Backs the read-only REQUEST_HANDLERS_CONFIGURATION_FILE, the path to the file that defines
     * the request handlers. Only this path is visible through JMX, not the handlers themselves.
     */
    public String getRequestHandlersConfigurationFile();
    public String getBindAddress();
    /**
     * Backs the writable SERVER_NAMES, a semicolon separated list of fully qualified domain names
     * that the description says Rewrite By Host needs. The whole list is replaced by one
     * setServerNames call; the info offers no add or remove operation.
     */
    public String getServerNames();    
    /**
     * Backs X_FORWARDED_FOR, a writable boolean with the is-getter flag set. It tells whether the
     * X-Forwarded-For header is considered, to pass the end-user IP in classical proxy use. It is
     * the last getter among the operations before the setters begin.
     */
    public boolean isXForwardedFor();
    
    /**
     * Named as the setMethod of GLOBAL_IB_HOST and listed as an operation with one
     * java.lang.String parameter and a void return. A Model MBean locates it by name and that
     * parameter type, so renaming it or changing the type means editing both the descriptor string
     * and the operation entry in mBeanInfo.
     */
    public void setGlobalIBHost(String globalIBHost);
    /**
     * Setter for GLOBAL_IB_PORT, taking the primitive int declared as type int in its parameter
     * info, so a client's setAttribute carries an Integer value. The info states no port range for
     * it.
     */
    public void setGlobalIBPort(int globalIBPort);
    /**
     * Setter for GLOBAL_IB_USER, with one String parameter. Changing the user leaves the password
     * untouched; that needs setGlobalIBPasswordWithEncryption as a separate call.
     */
    public void setGlobalIBUser(String globalIBUser);
    /**
     * The only writer of both GLOBAL_IB_PASSWORD and GLOBAL_IB_PASSWORD_ENCRYPTION. It is declared
     * as a two-String operation rather than as a setMethod of either attribute, so clients must
     * use invoke, not setAttribute. Its published description requires a non-empty password and an
     * encryption of NONE or SHA1, so a call such as ("pw", "MD5") falls outside what clients are
     * told is accepted.
     */
    public void setGlobalIBPasswordWithEncryption(String globalIBPassword,
                                                  String globalIBPasswordEncryption);
    /**
     * Setter for PROXY_PAC, with one String parameter. The info does not tie it to PROXY_HOST or
     * PROXY_PORT, which are written through their own setters.
     */
    public void setProxyPac(String proxyPac);
    /**
     * Setter for PROXY_HOST. With setProxyPort it makes up the next-proxy address; changing both
     * takes two calls, each routed separately through its own setMethod descriptor.
     */
    public void setProxyHost(String proxyHost);
    /**
     * Setter for PROXY_PORT, a primitive int as declared in its parameter info, so a setAttribute
     * for PROXY_PORT carries an Integer.
     */
    public void setProxyPort(int proxyPort);
    /**
     * Setter for PROXY_AUTHORIZATION_USER_NAME, with one String parameter. The user name and the
     * password are written by separate calls.
     */
    public void setProxyAuthorizationUserName(String proxyAuthorizationUserName);
    /**
     * Setter for PROXY_AUTHORIZATION_USER_PASSWORD, with one String parameter. Unlike the Global
     * InfoBase password, it takes no encryption argument and has no paired encryption attribute.
     */
    public void setProxyAuthorizationUserPassword(String proxyAuthorizationUserPassword);
    
    /**
     * Setter for KEEP_ALIVE, with a primitive boolean parameter, so a setAttribute carries a
     * Boolean. It covers client connections only; TARGET_KEEP_ALIVE has its own setter.
     */
    public void setKeepAlive(boolean keepAlive);
    /**
     * Setter for READ_TIMEOUT in milliseconds. The parameter is an int, so thirty seconds is
     * passed as 30000 and the largest value is 2147483647.
     */
    public void setReadTimeout(int readTimeout);
    /**
     * Setter for KEEP_ALIVE_INTERVAL in milliseconds. Its parameter type is long in the info, so a
     * client should send a Long value for this attribute.
     */
    public void setKeepAliveInterval(long keepAliveInterval);
    /**
     * Setter for TARGET_KEEP_ALIVE, with a primitive boolean parameter; it is written separately
     * from setKeepAlive.
     */
    public void setTargetKeepAlive(boolean targetKeepAlive);
    /**
     * Setter for TARGET_CONNECT_TIMEOUT in milliseconds; per the published description, passing 0
     * asks for an infinite timeout. Its parameter info names the parameter
     * setTargetConnectTimeout, but only the parameter's position and its type int are used to
     * match this method.
     */
    public void setTargetConnectTimeout(int targetConnectTimeout);
    /**
     * Setter for TARGET_READ_TIMEOUT in milliseconds, with an int parameter. It is distinct from
     * setReadTimeout, which covers connections from clients.
     */
    public void setTargetReadTimeout(int targetReadTimeout);
    /**
     * Setter for TARGET_KEEP_ALIVE_INTERVAL, taking a long in milliseconds; it is the target-side
     * counterpart of setKeepAliveInterval.
     */
    public void setTargetKeepAliveInterval(long targetKeepAliveInterval);

    /**
     * Setter for CACHE_MAX_OBJECT_SIZE in bytes, with a long parameter. Setting it below
     * CACHE_MIN_OBJECT_SIZE would leave no object size that the descriptions allow to be stored.
     */
    public void setCacheMaxObjectSize(long cacheMaxObjectSize);
    /**
     * Setter for CACHE_MIN_OBJECT_SIZE in bytes. With a minimum of 0, the description marks no
     * object as too small to be stored.
     */
    public void setCacheMinObjectSize(long cacheMinObjectSize);
    /**
     * Setter for CACHE_MAX_SIZE, the byte total for all cached objects. Because the parameter is a
     * long, limits above 2 GiB fit, such as 10737418240 for 10 GiB.
     */
    public void setCacheMaxSize(long cacheMaxSize);
    /**
     * Setter for CACHE_MIN_FREE_SPACE in bytes: the amount a cleanup aims to free once
     * CACHE_MAX_SIZE is hit. It is meaningful only relative to that total.
     */
    public void setCacheMinFreeSpace(long cacheMinFreeSpace);
    /**
     * Setter for CACHE_MAX_OBJECTS, with a long parameter. It sets the object count at which, per
     * the CACHE_MIN_FREE_SLOTS description, a cleanup is called.
     */
    public void setCacheMaxObjects(long cacheMaxObjects);
    /**
     * Setter for CACHE_MIN_FREE_SLOTS, with a long parameter. Its value is read against
     * CACHE_MAX_OBJECTS, the count at which the cleanup starts.
     */
    public void setCacheMinFreeSlots(long cacheMinFreeSlots);
    /**
     * Setter for CLEANUP_INTERVAL in milliseconds, with a long parameter; 300000 asks for a
     * cleanup every five minutes.
     */
    public void setCleanupInterval(long cleanupInterval);
    /**
     * Setter for REFRESH_INTERVAL in milliseconds, with a long parameter named refreshInterval in
     * its parameter info; 3600000 means one refresh action per hour.
     */
    public void setRefreshInterval(long refreshInterval);
    
    /**
     * Setter for MAX_IDLE_THREADS, with an int parameter. It is paired with setMinIdleThreads, so
     * apply the two in an order that keeps the maximum at or above the minimum at every step.
     */
    public void setMaxIdleThreads(int maxIdleThreads);
    /**
     * Setter for MIN_IDLE_THREADS, with an int parameter. When lowering both idle bounds, write
     * the minimum first, for the same reason that raising them goes maximum first.
     */
    public void setMinIdleThreads(int minIdleThreads);
    /**
     * Setter for MAX_THREADS, with an int parameter. Per its description, new connections are not
     * served once this many threads exist, so lowering it can turn away connections that would
     * otherwise be handled.
     */
    public void setMaxThreads(int maxThreads);
    /**
     * Setter for ID, with one String parameter. Per the published description the id is placed in
     * rewritten links when the ID filter is enabled, so a new value reaches only links generated
     * after the change, while links already issued carry the old id.
     */
    public void setId(String id);
    /**
     * Setter for SOCKET_BACKLOG, with an int parameter. It is the only operation whose description
     * states a default: 0, a negative value or a missing value is treated as 1024, while 50
     * requests a backlog of fifty pending connections.
     */
    public void setSocketBacklog(int socketBacklog);
    /**
     * Setter for SERVER_NAMES, taking the whole semicolon separated list as one String. To add a
     * name, a client reads the current list with getServerNames, appends a semicolon and the new
     * name, and writes the result back.
     */
    public void setServerNames(String serverNames);
    /**
     * Setter for X_FORWARDED_FOR, with a primitive boolean parameter; it is the last setter in the
     * info's operation list.
     */
    public void setXForwardedFor(boolean xForwardedFor);
    
    /**
     * Listed first among the operations as saveToDisk, with no parameters and a void return. It is
     * attached to no attribute descriptor, so clients reach it only through invoke. Its
     * description says it saves the current configuration to disk; because the setters above are
     * separate calls, a client first makes its changes and then invokes this when it wants them
     * saved.
     */
    public void saveToDisk();
}
