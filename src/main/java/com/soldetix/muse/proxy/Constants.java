package com.soldetix.muse.proxy;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.core.ICEProcessingModule;
import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** This class holds the constants for the Muse Proxy.
 * <br>When running inside a Muse Proxy, the constants are read from a configuration file named
 * <code>MuseProxyConstants.xml</code>, located in the folder <code>${MUSE_HOME}/proxy/</code>. If this file
 * does not exist, the file with the same name is looked up as a resource inside the Muse Proxy jar.
 * <p>If the class is not running inside a Muse Proxy, if no configuration document can be loaded, or if the
 * document does not specify all the constant values, the missing constants are initialized with the
 * internal default values of this class.
 * </p>
 * */
public class Constants {

  /**
   * This class object is passed to the log calls as the source of each message.
   */
  public static Class currentClass = Constants.class;

  /** The name of the configuration file from which the constants will be loaded at startup. */
  public static final String CONFIGURATION_FILE_NAME = "MuseProxyConstants.xml";

  /** The path of the configuration file (from which the constants will be loaded at startup) relative to ${MUSE_HOME}. */
  public static final String CONFIGURATION_FILE_PATH = "${MUSE_HOME}/proxy/";

  /** The path of the MuseProxy.jar file, as relative path with regard to ${MUSE_HOME}. */
  public static final String JAR_FILE = "${MUSE_HOME}/proxy/lib/museproxy.jar";

  /** The IceLog used for logging messages. */
  public static ICELog log = null;

  /** Indicator for not reinitializing the class once it is initialized. */
  public static boolean isInitialized = false;

  /** The HashMap with the current values of the configuration properties. */
  private static HashMap<String, String> properties = new HashMap<String, String>();

  /**
   * The <i>Constants</i> class property names copied inside an <i>ICEProperties</i> instance.
   */
  private static ICEProperties iceProperties = new ICEProperties();

  /** A constant that holds the ID under which the tiny URL ID name-value pair is stored inside HashTables. */
  public static final String TINYURL_ID_PARAMETER = "TINYURL_ID_PARAMETER";

  /** A constant that holds the ID under which the cookie name-value pair is stored inside HashTables. */
  public static final String COOKIE_PARAMETER = "COOKIE_PARAMETER";

  /** A constant that holds the ID under which the Referer name-value pair is stored inside HashTables. */
  public static final String REFERER_PARAMETER = "REFERER_PARAMETER";

  /** A constant that holds the ID under which the X-Forwarded-For name-value pair is stored inside HashTables. */
  public static final String X_FORWARDED_FOR_PARAMETER = "X_FORWARDED_FOR_PARAMETER";

  /** A constant that holds the ID under which the Authorization header (scheme followed by credentials) is stored inside HashTables. */
  public static final String AUTHORIZATION_PARAMETER = "AUTHORIZATION_PARAMETER";

  /** A constant that holds the ID under which the Authorization scheme is stored inside HashTables. */
  public static final String AUTHORIZATION_SCHEME_PARAMETER = "AUTHORIZATION_SCHEME_PARAMETER";

  /** A constant that holds the ID under which the Proxy-Authorization header (scheme followed by credentials) is stored inside HashTables. */
  public static final String PROXY_AUTHORIZATION_PARAMETER = "PROXY_AUTHORIZATION_PARAMETER";

  /** A constant that holds the ID under which the Proxy-Authorization scheme is stored inside HashTables. */
  public static final String PROXY_AUTHORIZATION_SCHEME_PARAMETER = "PROXY_AUTHORIZATION_SCHEME_PARAMETER";

  /** A constant that holds the ID under which the encoding name-value pair is stored inside HashTables. */
  public static final String ENCODING_PARAMETER = "ENCODING_PARAMETER";

  /** A constant that holds the ID under which the host name name-value pair is stored inside HashTables. */
  public static final String PROXY_HOST_PARAMETER = "PROXY_HOST_PARAMETER";

  /** A constant that holds the ID under which the port name-value pair is stored inside HashTables. */
  public static final String PROXY_PORT_PARAMETER = "PROXY_PORT_PARAMETER";

  /** A constant that holds the ID under which the proxy auto configuration script name-value pair is stored inside HashTables. */
  public static final String PROXY_PAC_PARAMETER = "PROXY_PAC_PARAMETER";

  /** A constant that holds the ID under which the Navigation Manager mode is stored inside HashTables. */
  public static final String NAVIGATION_MANAGER_MODE_PARAMETER = "NAVIGATION_MANAGER_MODE";

  /** A constant that holds the ID under which the session UID is stored inside HashTables. */
  public static final String SESSION_UID_PARAMETER = "SESSION_UID_PARAMETER";

  /** A constant that holds the ID under which the security token is stored inside HashTables. */
  public static final String AUTHENTICATION_TOKEN_PARAMETER = "AUTHENTICATION_TOKEN_PARAMETER";

  /** A constant that holds the ID under which the source ID is stored inside HashTables. */
  public static final String SOURCE_ID_PARAMETER = "SOURCE_ID_PARAMETER";

  /** A constant that holds the ID under which the application root is stored inside HashTables. */
  public static final String APPLICATION_ROOT_PARAMETER = "APPLICATION_ROOT_PARAMETER";

  /** A constant that holds the ID under which the document ID key string used whenever we have to add the ID to the response header. */
  public static final String ID_KEYWORD = "ID_KEYWORD";

  /** A constant that holds the ID under which the session ID is stored inside HashTables for usage in posts. */
  public static final String POST_ID_KEYWORD = "POST_ID_KEYWORD";

  /** A constant that holds the ID under which the session ID is stored inside HashTables. */
  public static final String MNM_SESSION_KEYWORD = "MNM_SESSION_KEYWORD";

  /** A constant that holds the ID under which the "is first" parameter is stored inside HashTables. */
  public static final String MUSE_FIRST_KEYWORD = "MUSE_FIRST_KEYWORD";

  /** A constant that holds the ID under which the path keyword is stored inside HashTables. */
  public static final String MUSE_PATH_KEYWORD = "MUSE_PATH_KEYWORD";

  /** A constant that holds the ID under which the host keyword is stored inside HashTables. */
  public static final String MUSE_HOST_KEYWORD = "MUSE_HOST_KEYWORD";

  /** A constant that holds the ID under which the protocol keyword is stored inside HashTables. */
  public static final String MUSE_PROTOCOL_KEYWORD = "MUSE_PROTOCOL_KEYWORD";

  /** A constant that holds the ID under which the content type key string is stored inside HashTables. */
  public static final String MUSE_CONTENT_TYPE_KEYWORD = "MUSE_CONTENT_TYPE_KEYWORD";

  /** A constant that holds the ID under which the name of the client session cookie is stored inside HashTables. */
  public static final String CLIENT_SESSION_COOKIE_NAME = "CLIENT_SESSION_COOKIE_NAME";

  /** A constant that holds the ID under which the platform ID is stored inside HashTables. */
  public static final String PLATFORM_ID = "PLATFORM_ID";

  /** A constant that holds the ID under which the product ID is stored inside HashTables. */
  public static final String PRODUCT_ID = "PRODUCT_ID";

  /** A constant that holds the ID under which the product name is stored inside HashTables. */
  public static final String PRODUCT_NAME = "PRODUCT_NAME";

  /** A constant that holds the ID under which the provider name ID is stored inside HashTables. */
  public static final String PROVIDER = "PROVIDER";

  /** A constant that holds the ID under which the provider URL ID is stored inside HashTables. */
  public static final String PROVIDER_URL = "PROVIDER_URL";

  /** A constant that holds the ID under which the provider logo URL ID is stored inside HashTables. */
  public static final String PROVIDER_LOGO_URL = "PROVIDER_LOGO_URL";

  /** A constant that holds the ID under which the provider title ID is stored inside HashTables. */
  public static final String PROVIDER_TITLE = "PROVIDER_TITLE";

  /** A constant that holds the ID under which the copyright ID is stored inside HashTables. */
  public static final String COPYRIGHT = "COPYRIGHT";

  /** A constant that holds the ID under which the Authorization header's credentials user name is stored inside HashTables. */
  public static final String HTTP_AUTHORIZATION_USER_NAME = "HTTP_AUTHORIZATION_USER_NAME";

  /** A constant that holds the ID under which the Authorization header's credentials user password is stored inside HashTables. */
  public static final String HTTP_AUTHORIZATION_USER_PASSWORD = "HTTP_AUTHORIZATION_USER_PASSWORD";

  /** A constant that holds the ID under which the Muse Proxy host is stored inside HashTables. */
  public static final String PROXY_HOST = "PROXY_HOST";

  /** A constant that holds the ID under which the Muse Proxy port is stored inside HashTables. */
  public static final String PROXY_PORT = "PROXY_PORT";

  /** A constant that holds the ID under which the Muse Proxy proxy auto config is stored inside HashTables. */
  public static final String PROXY_PAC = "PROXY_PAC";

  /** A constant that holds the ID under which the Proxy-Authorization header's authentication scheme is stored inside HashTables. */
  public static final String PROXY_AUTHORIZATION_SCHEME = "PROXY_AUTHORIZATION_SCHEME";

  /** A constant that holds the ID under which the Proxy-Authorization header's credentials user name is stored inside HashTables. */
  public static final String PROXY_AUTHORIZATION_USER_NAME = "PROXY_AUTHORIZATION_USER_NAME";

  /** A constant that holds the ID under which the Proxy-Authorization header's credentials user password is stored inside HashTables. */
  public static final String PROXY_AUTHORIZATION_USER_PASSWORD = "PROXY_AUTHORIZATION_USER_PASSWORD";

  /** A constant that holds the ID under which the Basic Proxy-Authorization header's authentication scheme is stored inside HashTables. */
  public static final String PROXY_AUTHORIZATION_BASIC = "PROXY_AUTHORIZATION_BASIC";

  /** A constant that holds the ID under which the Digest Proxy-Authorization header's authentication scheme is stored inside HashTables. */
  public static final String PROXY_AUTHORIZATION_DIGEST = "PROXY_AUTHORIZATION_DIGEST";

  /** A constant that holds the ID under which the NTLM Proxy-Authorization header's authentication scheme is stored inside HashTables. */
  public static final String PROXY_AUTHORIZATION_NTLM = "PROXY_AUTHORIZATION_NTLM";

  /** A constant that holds the ID under which the Authorization header's authentication scheme is stored inside HashTables. */
  public static final String HTTP_AUTHORIZATION_SCHEME = "HTTP_AUTHORIZATION_SCHEME";

  /** A constant that holds the ID under which the Basic Authorization header's authentication scheme is stored inside HashTables. */
  public static final String HTTP_AUTHORIZATION_BASIC = "HTTP_AUTHORIZATION_BASIC";

  /** A constant that holds the ID under which the Digest Authorization header's authentication scheme is stored inside HashTables. */
  public static final String HTTP_AUTHORIZATION_DIGEST = "HTTP_AUTHORIZATION_DIGEST";

  /** A constant that holds the ID under which the NTLM Authorization header's authentication scheme is stored inside HashTables. */
  public static final String HTTP_AUTHORIZATION_NTLM = "HTTP_AUTHORIZATION_NTLM";

  /** A constant that holds the ID under which the application request data is stored. */
  public static final String APPLICATION_REQUEST_DATA = "APPLICATION_REQUEST_DATA";

  /** A static hashtable with the default stylesheet parameters, filled with the constant values. */
  public static final Hashtable DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE = new Hashtable();

  /** The IDs of the constants which can be set in the configuration document. */
  public static final String[] CONSTANTS_IDS = {
    TINYURL_ID_PARAMETER,
    COOKIE_PARAMETER,
    REFERER_PARAMETER,
    X_FORWARDED_FOR_PARAMETER,
    AUTHORIZATION_PARAMETER,
    AUTHORIZATION_SCHEME_PARAMETER,
    PROXY_AUTHORIZATION_PARAMETER,
    PROXY_AUTHORIZATION_SCHEME_PARAMETER,
    ENCODING_PARAMETER,
    PROXY_HOST_PARAMETER,
    PROXY_PORT_PARAMETER,
    PROXY_PAC_PARAMETER,
    NAVIGATION_MANAGER_MODE_PARAMETER,
    SESSION_UID_PARAMETER,
    AUTHENTICATION_TOKEN_PARAMETER,
    SOURCE_ID_PARAMETER,
    APPLICATION_ROOT_PARAMETER,
    ID_KEYWORD,
    MNM_SESSION_KEYWORD,
    MUSE_FIRST_KEYWORD,
    MUSE_PATH_KEYWORD,
    MUSE_HOST_KEYWORD,
    MUSE_PROTOCOL_KEYWORD,
    MUSE_CONTENT_TYPE_KEYWORD,
    POST_ID_KEYWORD,
    CLIENT_SESSION_COOKIE_NAME,
    PLATFORM_ID,
    PRODUCT_ID,
    PRODUCT_NAME,
    PROVIDER ,
    PROVIDER_URL,
    PROVIDER_LOGO_URL,
    PROVIDER_TITLE,
    COPYRIGHT,
    };

  /** The default values of the constants, in the same order as CONSTANTS_IDS. */
  private final static String[] CONSTANTS_DEFAULT_VALUES = {
    "MuseTinyURLID",
    "MuseCookie",
    "MuseReferer",
    "MuseXForwardedFor",
    "MuseAuthorization",
    "MuseAuthorizationScheme",
    "MuseProxyAuthorization",
    "MuseProxyAuthorizationScheme",
    "MuseCharset",
    "MuseProxyHost",
    "MuseProxyPort",
    "MuseProxyPac",
    "MuseNavigationManagerMode",
    "MuseUID",
    "MuseProxyAuthenticationToken",
    "MuseSourceID",
    "MuseAppRoot",
    "MuseProxyID",
    "MuseSessionID",
    "MuseFirst",
    "MusePath",
    "MuseHost",
    "MuseProtocol",
    "MuseContentType",
    "MusePostID",
    "MuseProxySessionID",
    "Muse",
    "MuseProxy",
    "Muse Proxy",
    "Acme Software Inc.",
    "http://www.acme-software.example",
    "/public/images/mark.gif",
    "Muse: Turn Content Into Insight!",
    "Copyright (c) 1998-2017 Acme Software, Inc</a>. All rights reserved." ,
    };

  /** The constants used to build the query without the prepend values. */
  public static final String[] PREPEND_PARAMETERS = {
    MUSE_PROTOCOL_KEYWORD,
    MUSE_HOST_KEYWORD,
    MUSE_FIRST_KEYWORD,
    MNM_SESSION_KEYWORD,
    MUSE_CONTENT_TYPE_KEYWORD,
    TINYURL_ID_PARAMETER,
    };

  /** The constants used to build the query without the append values. */
  public static final String[] APPEND_PARAMETERS = {
    ID_KEYWORD,
    MUSE_PATH_KEYWORD,
    COOKIE_PARAMETER,
    PROXY_HOST_PARAMETER,
    PROXY_PORT_PARAMETER,
    SESSION_UID_PARAMETER,
    AUTHENTICATION_TOKEN_PARAMETER,
    SOURCE_ID_PARAMETER,
    APPLICATION_ROOT_PARAMETER,
    REFERER_PARAMETER,
    X_FORWARDED_FOR_PARAMETER,
    AUTHORIZATION_PARAMETER,
    AUTHORIZATION_SCHEME_PARAMETER,
    PROXY_AUTHORIZATION_PARAMETER,
    PROXY_AUTHORIZATION_SCHEME_PARAMETER,
    ENCODING_PARAMETER,
    PROXY_PAC_PARAMETER,
    NAVIGATION_MANAGER_MODE_PARAMETER,
    };

  /** The IDs of the keyword constants. */
  public static final String[] KEYWORDS = {ID_KEYWORD, MNM_SESSION_KEYWORD, MUSE_PROTOCOL_KEYWORD, MUSE_HOST_KEYWORD, MUSE_CONTENT_TYPE_KEYWORD, POST_ID_KEYWORD};

  /**
   * The constants used to find the start for the markers.
   */
  public static final String[] MARKER_PREFIX_START = {"&", "%26", "?"};

  /**
   * The constant used to find the start for the keywords.
   */
  public static final String[] KEYWORD_PREFIX_START = {"/", "%2F"};

  /** Constant for the string regarding the use of the Navigation Manager.*/
  public static final String USE_NAVIGATION_MANAGER = "yes";
  /** Constant for the default non proxy host.*/
  public static final String DEFAULT_NON_PROXY_HOST = "127.0.0.1";
  /** Constant for the default non proxy port.*/
  public static final int DEFAULT_NON_PROXY_PORT = 9797;

  /** Constant for the default non proxy mode.*/
  public static final String DEFAULT_NON_PROXY_MODE = "none";
  /** Constant for the string regarding the full Muse Proxy supporting environment.*/
  public static final String SUPPORT_MUSE_PROXY = "no";
  /** Constant for the default Navigation Manager mode.*/
  public static final String DEFAULT_USE_NAVIGATION_MANAGER = "yes";
  /** Constant for the HTTP header <i>Set-Cookie</i>.*/
  public static final String SET_COOKIE = "Set-Cookie";
  /** Constant for the HTTP header <i>Cookie</i>.*/
  public static final String COOKIE = "Cookie";
  /** Constant for the HTTP header <i>Host</i>.*/
  public static final String HOST = "Host";
  /** Constant for the HTTP header <i>Content-Length</i>.*/
  public static final String CONTENT_LENGTH = "Content-Length";
  /** Constant for the HTTP header <i>Content-Disposition</i>.*/
  public static final String CONTENT_DISPOSITION = "Content-Disposition";
  /** Constant for the HTTP header <i>Transfer-Encoding</i>.*/
  public static final String TRANSFER_ENCODING = "Transfer-Encoding";
  /** Constant for the HTTP header attribute regarding the <i>Transfer-Encoding chunked</i> value.*/
  public static final String CHUNKED = "chunked";
  /** Constant for the HTTP header <i>Content-Type</i>.*/
  public static final String CONTENT_TYPE = "Content-Type";
  /** Constant for the HTTP header <i>Content-Base</i>.*/
  public static final String CONTENT_BASE = "Content-Base";
  /** Constant for the HTTP header <i>Base</i>.*/
  public static final String BASE = "Base";
  /** Constant for the HTTP header <i>Basic</i> authentication value.*/
  public static final String BASIC_AUTHORIZATION = "Basic";
  /** Constant for the HTTP header <i>Digest</i> authentication value.*/
  public static final String DIGEST_AUTHORIZATION = "Digest";
  /** Constant for the HTTP header <i>NTLM</i> authentication value.*/
  public static final String NTLM_AUTHORIZATION = "NTLM";
  /** Constant for the HTTP header <i>Content-Location</i>.*/
  public static final String CONTENT_LOCATION = "Content-Location";
  /** Constant for the HTTP header <i>Referer</i>.*/
  public static final String REFERER = "Referer";
  /** Constant for the HTTP header <i>X-Forwarded-For</i>.*/
  public static final String X_FORWARDED_FOR = "X-Forwarded-For";
  /** Constant for the HTTP header <i>Location</i>.*/
  public static final String LOCATION = "Location";
  /** Constant for the HTTP header <i>Pragma</i>.*/
  public static final String PRAGMA = "Pragma";
  /** Constant for the HTTP header attribute regarding <i>path</i> value.*/
  public static final String PATH = "path";
  /** Constant for the HTTP header attribute regarding <i>domain</i> value.*/
  public static final String DOMAIN = "domain";
  /** Constant for the HTTP header attribute regarding the <i>expires</i> value.*/
  public static final String EXPIRES = "expires";
  /** Constant for the HTTP header attribute regarding the <i>secure</i> value.*/
  public static final String SECURE = "secure";
  /** Constant for the HTTP header <i>Connection</i>.*/
  public static final String CONNECTION = "Connection";
  /** Constant for the HTTP header <i>Proxy-Connection</i>.*/
  public static final String PROXY_CONNECTION = "Proxy-Connection";
  /** Constant for the HTTP header <i>Connection Keep-Alive</i> value.*/
  public static final String CONNECTION_KEEP_ALIVE = "Keep-Alive";
  /** Constant for the HTTP header <i>Authorization</i>.*/
  public static final String AUTHORIZATION = "Authorization";
  /** Constant for the HTTP header <i>Proxy-Authorization</i>.*/
  public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
  /** Constant for the HTTP header <i>Proxy-Authenticate</i>.*/
  public static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";
  /** Constant for the HTTP header <i>WWW-Authenticate</i>.*/
  public static final String WWW_AUTHENTICATE = "WWW-Authenticate";
  /** Constant for the HTTP header <i>Cache-Control</i>.*/
  public static final String CACHE_CONTROL = "Cache-Control";
  /** Constant for the HTTP header <i>Last-Modified</i>.*/
  public static final String LAST_MODIFIED = "Last-Modified";
  /** Constant for the HTTP header <i>If-Modified-Since</i>.*/
  public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
  /** Constant for the HTTP header for <i>User-Agent</i>.*/
  public static final String USER_AGENT = "User-Agent";
  /** Constant for the HTTP header for <i>Range</i>.*/
  public static final String RANGE = "Range";
  /** Constant for the HTTP header <i>Date</i>.*/
  public static final String DATE = "Date";
  /** Constant for the HTTP header attribute regarding Charset value.*/
  public static final String CHARSET = "charset";
  /** Constant for the HTTP header <i>Server</i>.*/
  public static final String SERVER = "Server";
  /** Constant for the HTTP content type value for <i>text/html</i>.*/
  public static final String TEXT_HTML = "text/html";
  /** Constant for the HTTP content type value for <i>text/css</i>.*/
  public static final String TEXT_CSS = "text/css";
  /** Constant for the HTTP content type value for <i>text/xml</i>.*/
  public static final String TEXT_XML = "text/xml";
  /** Constant for the HTTP content type value for <i>image/gif</i>.*/
  public static final String IMAGE_GIF = "image/gif";
  /** Constant for the HTTP content type value for <i>image/jpeg</i>.*/
  public static final String IMAGE_JPG = "image/jpeg";
  /** Constant for the HTTP content type value for <i>image/png</i>.*/
  public static final String IMAGE_PNG = "image/png";
  /** Constant for the HTTP content type value for <i>image/unknown</i>.*/
  public static final String IMAGE_UNKNOWN = "image/unknown";
  /** Constant for the HTTP content type value for <i>application/javascript</i>.*/
  public static final String APPLICATION_JAVASCRIPT = "application/javascript";
  /** Constant for the HTTP content type value for <i>application/x-javascript</i>.*/
  public static final String APPLICATION_X_JAVASCRIPT = "application/x-javascript";
  /** Constant for the HTTP content type value for <i>text/javascript</i>.*/
  public static final String TEXT_JAVASCRIPT = "text/javascript";
  /** Constant for the HTTP content type value for <i>application/pdf</i>.*/
  public static final String APPLICATION_PDF = "application/pdf";
  /** Constant for the HTTP content type value for <i>application/json</i>.*/
  public static final String APPLICATION_JSON = "application/json";
  /** Constant for the HTTP content type value for <i>application/zip</i>.*/
  public static final String APPLICATION_ZIP = "application/zip";
  /** Constant for the HTTP link type for <i>favicon</i>.*/
  public static final String FAVICON = "favicon";
  /** Constant for "unknown" value.*/
  public static final String UNKNOWN = "unknown";
  /** The prefix of the mapped hosts.*/
  public static final String PREFIX_HOST_MAP = "rwpm";
  /** The multipart content type header.*/
   public static final String MULTIPART_CONTENT_TYPE = "multipart/form-data";
  /** The regex for the link tag types that are processed.*/
  public static final String LINK_TYPES = "(icon)|(shortcut icon)|(alternate)|(\\w+\\s+)?stylesheet(\\s+\\w+)?|" +
                                          "(start)|(next)|(prev)|(contents)|(index)|(glossary)|(copyright)|" +
                                          "(chapter)|(section)|(subsection)|(appendix)|(help)|(bookmark)|" +
                                          "(home)|(baseurl)";
  /** A character that makes line separation inside browsers: carriage return.*/
  private static char[] CR_CHARS = {(char) 13};
  /** The String constant that makes line separation inside browsers: carriage return.*/
  public static final String CR = String.copyValueOf(CR_CHARS);
  /** A character that makes line separation inside browsers: line feed.*/
  private static char[] LF_CHARS = {(char) 10};
  /** The String constant that makes line separation inside browsers: line feed.*/
  public static final String LF = String.copyValueOf(LF_CHARS);
  /** The String constant that makes line separation inside browsers: carriage return followed by line feed.*/
  public static final String CRLF = CR + LF;
  /** String constant for <i>QUOTE</i> symbol.*/
  public static final String QUOTE = "\"";
  /** String constant for <i>APOSTROPHE</i> symbol.*/
  public static final String APOSTROPHE = "\'";
  /** String constant for <i>ESCAPE</i> symbol.*/
  public static final String ESCAPE = "\\";
  /** String constant for the escaped <i>QUOTE</i> symbol.*/
  public static final String ESCAPE_QUOTE = "\\\"";
  /** String constant for the escaped <i>APOSTROPHE</i> symbol.*/
  public static final String ESCAPE_APOSTROPHE = "\\\'";
  /** String constant for the escaped <i>ESCAPE</i> symbol.*/
  public static final String ESCAPE_BS = "\\\\";
  /** String constant for id key-value coded and placed inside HTTP header for identifying in back requests.*/
  public static final String TINY_URL_SECURITY_HEADER_ID = "MuseKey";
  /** String constant used in internal search requests.*/
  public static final String INTERNAL_USER_AGENT = "ICEProcessingModule (compatible; AcmeSoftware; MuseSearch)";
  /** Constant for the header and parameter called <i>REWRITING_PROXY</i>. */
  public static final String REWRITING_PROXY = "MNM";


  /**
   * String constant which holds the Muse Proxy version.
   */
  private static String museProxyVersion = null;

  /**
   * The first Muse Proxy version to deprecate the security header which is sent during
   * the <i>TinyURL</i> operations.
   */
  public static String FIRST_MUSE_PROXY_VERSION_WITH_DEPRECATED_TINY_URL_SECURITY_HEADER_ID = "2.6.1.1";

  /**
   * Boolean which indicates if the security header which is sent during
   * the <i>TinyURL</i> operations is deprecated or not.
   * <br>Note: By default it is assumed that the security header which is sent during
   * the <i>TinyURL</i> operations is deprecated.
   */
  private static boolean tinyURLSecurityHeaderIdDeprecated = true;

  /**
   * The first Muse Proxy version to support sending the authorization markers inside the application URL without
   * the necessity of the <i>&</i>-like prefix.
   */
  public static String FIRST_MUSE_PROXY_VERSION_SUPPORTING_AUTHORIZATION_MARKERS_WITHOUT_PREFIX = "2.6.1.1";

  /**
   * Boolean which indicates if the Muse Proxy supports authorization markers sent inside the application URL without
   * the necessity of the <i>&</i>-like prefix or not.
   * <br>Note: By default it is assumed that the new authorization markers feature is supported.
   */
  private static boolean authorizationMarkersWithoutPrefixSupported = true;

  /**
   * The first Muse Proxy version to support the <i>MuseProtocol</i> keyword.
   */
  public static String FIRST_MUSE_PROXY_VERSION_SUPPORTING_MUSE_PROTOCOL_KEYWORD = "2.6.2.1";

  /**
   * Boolean which indicates if the Muse Proxy supports the <i>MuseProtocol</i> keyword or not.
   * <br>Note: By default it is assumed that the MuseProtocol keyword is supported.
   */
  private static boolean protocolKeywordSupported = true;

  /**
   * The first Muse Proxy version to support rewriting HTTPS uris.
   */
  public static String FIRST_MUSE_PROXY_VERSION_SUPPORTING_HTTPS_REWRITING = "2.6.2.1";

  /**
   * Boolean which indicates if the Muse Proxy is able to rewrite HTTPS uris or not.
   * <br>Note: By default it is assumed that rewriting HTTPS uris is not supported.
   */
  private static boolean canRewriteHTTPS = false;

  /**
   * The first Muse Proxy version to support rewriting the application requests and responses using
   * custom rewriting filters.
   */
  public static String FIRST_MUSE_PROXY_VERSION_SUPPORTING_CUSTOM_REWRITING_FILTERS = "3.0.0.5";

  /**
   * Boolean which indicates if the Muse Proxy is able to rewrite the application requests and responses
   * using custom rewriting filters or not.
   * <br>Note: By default it is assumed that custom rewriting filters are not supported.
   */
  private static boolean customRewritingFiltersSupported = false;

  /**
   * The major version of the JVM, i.e. 1 for JVM 1.7.x.
   */
  public static int majorJVMVersion = 0;

  /**
   * The minor version of the JVM, i.e. 7 for JVM 1.7.x.
   */
  public static int minorJVMVersion = 0;

  /**
   * Boolean which indicates whether the current JVM is Java 7 or later.
   */
  public static boolean jvm7Up = false;

  static {

    // The static block runs initialize() when the class is first loaded. As a result, the fields
    // declared above are already assigned, and every static access sees loaded constants.
    initialize ();
  }


  /**
   * Returns boolean which indicates whether the security header which is sent during the <i>TinyURL</i>
   * operations is deprecated or not.
   * @return boolean which indicates whether the security header which is sent during the <i>TinyURL</i>
   * operations is deprecated or not.
   */
  public static boolean isTinyURLSecurityHeaderIdDeprecated () {

    return tinyURLSecurityHeaderIdDeprecated;

  }


  /**
   * Returns boolean which indicates whether the authorization markers are supported inside the application URL
   * without the necessity of the <i>&</i>-like prefix or not.
   * @return Returns boolean which indicates if the Muse Proxy supports authorization markers sent inside
   * the application URL without the necessity of the <i>&</i>-like prefix or not.
   */
  public static boolean isAuthorizationMarkersWithoutPrefixSupported () {

    return authorizationMarkersWithoutPrefixSupported;
  }


  /**
   * Returns boolean which indicates whether the <i>MuseProtocol</i> keyword is supported or not.
   * @return boolean which indicates whether the <i>MuseProtocol</i> keyword is supported or not.
   */
  public static boolean isProtocolKeywordSupported () {

    return protocolKeywordSupported;
  }


  /**
   * Returns boolean which indicates whether the Muse Proxy can rewrite HTTPS uris or not.
   * @return boolean which indicates whether the Muse Proxy can rewrite HTTPS uris or not.
   */
  public static boolean canRewriteHTTPS () {

    return canRewriteHTTPS;
  }


  /**
   * Returns boolean which indicates whether the Muse Proxy responses can be rewritten using custom rewriting
   * filters or not.
   * @return Returns boolean which indicates whether the Muse Proxy responses can be rewritten using custom rewriting
   * filters or not.
   */
  public static boolean areCustomRewritingFiltersSupported () {

    return customRewritingFiltersSupported;
  }


  /**
   * Returns the Muse Proxy version, e.g. 2.6.3.0.
   * @return the Muse Proxy version, e.g. 2.6.3.0.
   */
  public String getMuseProxyVersion () {

    // This is an instance method that reads the static version field. It returns null until
    // setMuseProxyVersion has been called.
    return museProxyVersion;
  }


  /**
   * Sets the Muse Proxy version, e.g. 2.6.3.0.
   * @param museProxyVersion The Muse Proxy version, e.g. 2.6.3.0.
   */
  public static void setMuseProxyVersion (String museProxyVersion) {

    // A null version is stored, but every feature flag keeps its previous value, because the
    // checks below run only for a non-null version.
    Constants.museProxyVersion = museProxyVersion;

    // Update the variables which indicate whether the following features are supported or not:
    // 1) The deprecation of the security header which is sent during the <i>TinyURL</i> operations.
    // 2) The specification of authorization markers inside the application URL without the necessity of the <i>&</i>-like prefix.
    // 3) The usage of the <i>MuseProtocol</i> keyword.
    // 4) HTTPS rewriting.
    // 5) Custom rewriting filters.
    if (Constants.museProxyVersion != null) {

      // Each feature is checked in its own try block so a failure in one comparison leaves the
      // other flags unchanged. When a comparison throws, its flag keeps the value it had before
      // the call, including the class defaults.
      String firstMuseProxyVersion = null;
      String secondMuseProxyVersion = null;

      // Check for the deprecated TinyURL security header.
      firstMuseProxyVersion = Constants.museProxyVersion;
      secondMuseProxyVersion = FIRST_MUSE_PROXY_VERSION_WITH_DEPRECATED_TINY_URL_SECURITY_HEADER_ID;
      try {
        if (compareMuseProxyVersions (firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          tinyURLSecurityHeaderIdDeprecated = false;
        } else {
          tinyURLSecurityHeaderIdDeprecated = true;
        }
      } catch (Throwable th) {
        if (log != null) {
          log.log (ICELog.ERROR, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }

      // Check for authorization markers sent inside the application URL without the necessity of the <i>&</i>-like prefix.
      firstMuseProxyVersion = Constants.museProxyVersion;
      secondMuseProxyVersion = FIRST_MUSE_PROXY_VERSION_SUPPORTING_AUTHORIZATION_MARKERS_WITHOUT_PREFIX;
      try {
        if (compareMuseProxyVersions (firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          authorizationMarkersWithoutPrefixSupported = false;
        } else {
          authorizationMarkersWithoutPrefixSupported = true;
        }
      } catch (Throwable th) {
        if (log != null) {
          log.log (ICELog.ERROR, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }

      // Check for the MuseProtocol keyword.
      firstMuseProxyVersion = Constants.museProxyVersion;
      secondMuseProxyVersion = FIRST_MUSE_PROXY_VERSION_SUPPORTING_MUSE_PROTOCOL_KEYWORD;
      try {
        if (compareMuseProxyVersions (firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          protocolKeywordSupported = false;
        } else {
          protocolKeywordSupported = true;
        }
      } catch (Throwable th) {
        if (log != null) {
          log.log (ICELog.ERROR, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }

      // Check for HTTPS rewriting support.
      firstMuseProxyVersion = Constants.museProxyVersion;
      secondMuseProxyVersion = FIRST_MUSE_PROXY_VERSION_SUPPORTING_HTTPS_REWRITING;
      try {
        if (compareMuseProxyVersions (firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          canRewriteHTTPS = false;
        } else {
          canRewriteHTTPS = true;
        }
      } catch (Throwable th) {
        if (log != null) {
          log.log (ICELog.ERROR, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }

      // Check for custom rewriting filters
      firstMuseProxyVersion = Constants.museProxyVersion;
      secondMuseProxyVersion = FIRST_MUSE_PROXY_VERSION_SUPPORTING_CUSTOM_REWRITING_FILTERS;
      try {
        if (compareMuseProxyVersions (firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          customRewritingFiltersSupported = false;
        } else {
          customRewritingFiltersSupported = true;
        }
      } catch (Throwable th) {
        if (log != null) {
          log.log (ICELog.ERROR, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }
    }
  }


  /**
   * Initializes the constants, only once, either from the constants configuration document
   * or from the internal default values.
   */
  public static void initialize () {

    // Make sure we do this only once.
    if (isInitialized) {
      // The flag is set before any work, so a second call returns at once even if the first call
      // failed partway or fell back to defaults. Calling initialize() again cannot reload the
      // document.
      return;
    } else {
      isInitialized = true;
    }

    // Attempt to obtain the Java JVM major and minor version numbers, which we expect to look like 1.X.Y, where X and Y are at least one digit long.
    String javaVersion = System.getProperty("java.version");
    // Version strings are expected in the form 1.X.Y. A string such as "1.8.0_292" gives major 1
    // and minor 8. A string with no dot, such as "17", leaves both numbers at 0 and jvm7Up false.
    // A non-numeric part throws inside the try and keeps the values parsed so far.
    int first = javaVersion.indexOf('.');
    if (first != -1) {
      try {
        String majorStr = javaVersion.substring(0, first);
        majorJVMVersion = Integer.valueOf(majorStr);
        int second = javaVersion.indexOf('.', ++first);
        String minorStr = "";
        if (second != -1) {
          minorStr = javaVersion.substring(first, second);
        } else {
          minorStr = javaVersion.substring(first);
        }
        minorJVMVersion = Integer.valueOf(minorStr);

        jvm7Up = false;
        // Any major version above 1, for example "9.0.4", counts as Java 7 or later. Under major
        // 1, only a minor of 7 or more does.
        if (majorJVMVersion > 1) {
          jvm7Up = true;
        } else if (majorJVMVersion == 1) {
          if (minorJVMVersion >= 7) {
            jvm7Up = true;
          }
        }
      } catch (Exception nfe) {
      }
    }

    // Variables used for holding the Constants configuration document.
    Document document = null;

    // See whether the class is running inside a Muse Proxy and, if so, obtain the proxy log.
    boolean runningInsideMuseProxy = false;
    // The proxy class is looked up by name so this class still loads outside a Muse Proxy. Only
    // when both the class and getLog() are found does the code take the proxy path.
    Class MuseProxy_ClassName = null;
    try {
      MuseProxy_ClassName = Class.forName("com.soldetix.muse.proxy.core.MuseProxy");
      Method getLogMethod = MuseProxy_ClassName.getMethod("getLog", (Class [])null);
      // This flag is set before invoke, so a getLog() that throws still counts as running inside a
      // Muse Proxy and leaves log null.
      runningInsideMuseProxy = true;
      log = (ICELog)(getLogMethod.invoke(null, (Object [])null));
    } catch (ClassNotFoundException e) {
    } catch (NoSuchMethodException e) {
    } catch (InvocationTargetException e) {
    } catch (IllegalAccessException e) {
    }

    // If the class is not running inside a Muse Proxy,
    // initialize the constants using class internal default values.
    if (!runningInsideMuseProxy) {
      // Outside a Muse Proxy the configuration file is never read, the version is never set, and
      // the feature flags keep their field defaults.
      initDefaults();
      return;
    }

    // If running inside a MuseProxy, then get the Muse Proxy version.
    String tmpMuseProxyVersion = null;
    try {
      Method getUnformattedVersionMethod = MuseProxy_ClassName.getMethod("getUnformattedVersion", (Class [])null);
      tmpMuseProxyVersion = (String) (getUnformattedVersionMethod.invoke(null, (Object [])null));
    } catch (Throwable th) {
      if (log != null) {
        log.log (ICELog.ERROR, currentClass, "Unable to call the MuseProxy.getUnformattedVersion() method in order to obtain the Muse Proxy version: " + th.getMessage());
      }
    }
    if (tmpMuseProxyVersion != null) {
      // The version is set before the document is read. initConstants depends on this order,
      // because it uses isProtocolKeywordSupported() to decide whether to log a missing
      // MuseProtocol keyword.
      setMuseProxyVersion(tmpMuseProxyVersion);
    }

    // ${MUSE_HOME} is resolved here. The file on disk takes priority, and the classpath resource
    // is used only when no such file exists. A file that exists but cannot be parsed does not fall
    // back to the resource; it falls back to the defaults.
    String configFileAbsolutePath = ICEConfiguration.resolveVariables(CONFIGURATION_FILE_PATH + CONFIGURATION_FILE_NAME);
    File configFile = new File(configFileAbsolutePath);
    if (configFile.exists()) {

      try {

        document = ICEXmlUtil.createXmlDocument(configFile, false);
        if (log != null) {
          log.log (ICELog.DEBUG, currentClass, "Loading constants configuration file \"" + configFile.getAbsolutePath() + "\" from disk.");
        }

      } catch (Exception ex) {
        if (log != null) {
          log.log (ICELog.ERROR, currentClass, "Could not load constants configuration file \"" + configFile.getAbsolutePath() + "\"  from disk: " + ex.getMessage());
        }

      }

    } else {

      try {

        InputStream inputStream = MuseProxyUtils.getResourceAsStream(currentClass.getClassLoader(), CONFIGURATION_FILE_NAME);
        if (inputStream != null) {
          // If parsing throws, the close below is skipped, and the stream is left to the generic
          // catch.
          document = ICEXmlUtil.createXmlDocument(inputStream, false);
          inputStream.close();
          if (log != null) {
            log.log (ICELog.DEBUG, currentClass, "Loading constants configuration file \"MuseProxyConstants.xml\" from \"" + JAR_FILE + "\".");
          }

        } else {

          if (log != null) {
            log.log (ICELog.WARNING, currentClass, "Constants configuration file \"MuseProxyConstants.xml\" not found inside \"" + JAR_FILE + "\".");
          }

        }

      } catch (IOException e) {

        if (log != null) {
          log.log (ICELog.ERROR, currentClass, "I/O error occurred while reading the constants configuration file \"MuseProxyConstants.xml\" from \"" + JAR_FILE + "\": " + e.getMessage());
        }

      } catch (Exception e) {

        if (log != null) {
          log.log (ICELog.ERROR, currentClass, "Could not load constants configuration file \"MuseProxyConstants.xml\" from \"" + JAR_FILE + "\": " + e.getMessage());
        }

      }

    }

    // If the <i>Constants</i> document is not available, then initialize the class using local defaults.
    if (document == null) {
      // This leaves the feature flags as set from the version above. Only the constant values fall
      // back to the defaults.
      initDefaults();
      return;
    }

    // If an actual configuration document is available, then configure the class attributes
    // with its values immediately.
    initConstants(document.getDocumentElement());
  }


  /** Configures the class attributes with values contained within local default definitions. */
  private static void initDefaults () {

    int index = 0;
    // This relies on CONSTANTS_DEFAULT_VALUES having exactly the same length and order as
    // CONSTANTS_IDS. Adding an ID without its default at the same index either misassigns values
    // or throws ArrayIndexOutOfBoundsException during class initialization.
    for (index = 0; index < CONSTANTS_IDS.length; index++) {
      setProperty(CONSTANTS_IDS[index], CONSTANTS_DEFAULT_VALUES[index]);
      DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE.put(CONSTANTS_IDS[index], CONSTANTS_DEFAULT_VALUES[index]);
      iceProperties.setValue(CONSTANTS_IDS[index], CONSTANTS_DEFAULT_VALUES[index]);
    }
  }


  /** Configures the class attributes with values contained within a configuration document. */
  public static void initConstants(Element element) {

    initConstants(element, null);
  }

  /** Configures the class attributes with values contained within a configuration document. */
  public static void initConstants(Element element, ICEProcessingModule requester) {

    boolean constantsFound[] = new boolean[CONSTANTS_IDS.length];
    for (int i = 0; i < constantsFound.length; i++) {
      constantsFound[i] = false;
    }

    // Only the direct child elements of the root are read. Text, comments and nested levels below
    // the children are ignored.
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {

      if (! (node instanceof Element)) {
        continue;
      }

      Element tmpElement = (Element) node;
      String nodeName = tmpElement.getNodeName();
      if (nodeName == null || nodeName.length() == 0) {
        continue;
      }

      String nodeValue = null;
      // Only the first child node is taken as the value, so text split by a comment or CDATA keeps
      // just the first piece, and a child element yields null. An empty element gives "", which is
      // stored as is rather than replaced by the default.
      if (tmpElement.hasChildNodes()) {
        Node firstChildNode = tmpElement.getFirstChild();
        if (firstChildNode != null) {
          nodeValue = firstChildNode.getNodeValue();
        }
      }
      if (nodeValue == null) {
        nodeValue = "";
      }

      boolean found = false;
      for (int i = 0; !found && i < CONSTANTS_IDS.length; i++) {
        String currentConstantID = CONSTANTS_IDS[i];
        if (nodeName.equals(currentConstantID)) {
          constantsFound[i] = true;
          found = true;
        }
      }

      // An unknown element name is not stored in properties, but it still reaches the stylesheet
      // parameter table below. A repeated element overwrites the earlier value, so the last one
      // wins.
      if (found) {
        setProperty(nodeName, nodeValue);
      }

      DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE.put(nodeName, nodeValue);
    }

    for (int i = 0; i < constantsFound.length; i++) {
      if (!constantsFound[i]) {
        // Each ID missing from the document gets its default, so every ID in CONSTANTS_IDS always
        // has a value afterwards.
        setProperty(CONSTANTS_IDS[i], CONSTANTS_DEFAULT_VALUES[i]);
        DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE.put(CONSTANTS_IDS[i], CONSTANTS_DEFAULT_VALUES[i]);
        boolean writeErrorInLog = true;
        // The MuseProtocol keyword is expected to be absent in configurations of proxies older
        // than its threshold version, so its absence is not logged there.
        if (MUSE_PROTOCOL_KEYWORD.equals(CONSTANTS_IDS[i]) && !isProtocolKeywordSupported()) {
          writeErrorInLog = false;
        }
        if (writeErrorInLog && log != null) {
          log.log(ICELog.ERROR, currentClass,
                  "The value for " + CONSTANTS_IDS[i] +
                  " was not defined as external constant. Used default value: \"" +
                  CONSTANTS_DEFAULT_VALUES[i] + "\".");
        }
      }
    }


    // Build an ICEProperties instance which holds the Constants properties: directly from the "properties"
    // HashMap for ICE 2.3.1.0 or later, otherwise by copying each property value.
    try {
      String iceVersion = ICECore.getVersion();
      boolean fallbackToPreceedingCode = false;
      if (iceVersion == null || iceVersion.compareTo("2.3.1.0") < 0) {
        fallbackToPreceedingCode = true;
      } else {
        // From this ICE version on, the map is passed to the constructor instead of being copied
        // entry by entry.
        iceProperties = new ICEProperties(properties);
      }

      if (fallbackToPreceedingCode) {
        for (String currentKey : properties.keySet()) {
          String currentValue = properties.get(currentKey);
          iceProperties.setValue(currentKey, currentValue);
        }
      }
    } catch (Throwable th) {
      if (log != null) {
        log.log (ICELog.ERROR, currentClass, "The ICEProperties object which stores the Proxy constants was not instantiated successfully: " + MuseProxyUtils.getStackTrace(th));
      }
    }
  }


  /**
   * This returns null for an ID that was never set. Every entry of CONSTANTS_IDS is set once
   * initialization has finished.
   */
  public static String getProperty(String ID) {

    return properties.get(ID);
  }


  /**
   * Entries are written only while the constants are initialized. initConstants is public, so
   * calling it again overwrites them.
   */
  private static void setProperty(String propertyID, String value) {

    properties.put(propertyID, value);
  }


  /**
   * Returns the <i>Constants</i> class attributes as properties.
   * @return the <i>Constants</i> class attributes as properties.
   */
  public static ICEProperties getPropertiesAsICEProperties () {

    return iceProperties;
  }


  /**
   * Compares two Muse Proxy versions, e.g. 2.5.2.0 and 2.5.1.0, and returns 1 if the first one represents a higher
   * Muse Proxy version, 0 if the two versions represent the same value and -1 if the first version represents an
   * older Muse Proxy version value than the second one. Returns 1 if the first value is not set and -1 if only the
   * second value is not set, i.e. if it is set to null or to an empty string. Returns 0 if the compared values
   * contain no comparable numeric tokens.
   *
   * @param firstMuseProxyVersion String which represents one of the Muse Proxy versions to be compared, e.g. 2.5.2.0.
   * @param secondMuseProxyVersion String which represents the second of the Muse Proxy versions to be compared, e.g. 2.5.1.0.
   * @return 1, 0 or -1, as described above.
   */
  public static int compareMuseProxyVersions (String firstMuseProxyVersion, String secondMuseProxyVersion) {

    // An empty or null first version is treated as newer than anything, so setMuseProxyVersion("")
    // keeps every feature flag set to true. The first check wins when both are empty, giving 1.
    if (firstMuseProxyVersion == null || firstMuseProxyVersion.length() == 0) {
      return 1;
    } else if (secondMuseProxyVersion == null || secondMuseProxyVersion.length() == 0) {
      return -1;
    }

    try {
      int [] firstMuseProxyVersionArray = tokenizeMuseProxyVersion (firstMuseProxyVersion);
      int [] secondMuseProxyVersionArray = tokenizeMuseProxyVersion (secondMuseProxyVersion);
      for (int i = 0; i < firstMuseProxyVersionArray.length && i < secondMuseProxyVersionArray.length; i++) {
        if (firstMuseProxyVersionArray[i] > secondMuseProxyVersionArray[i]) {
          return 1;
        } else if (firstMuseProxyVersionArray[i] < secondMuseProxyVersionArray[i]) {
          return -1;
        }
      }
      return 0;  // The two versions represent the same Muse Proxy version value.
    } catch (Throwable th) {
      // A version that tokenizes to no numbers, such as "beta", gives an empty array, the loop
      // does not run and the result is 0 (equal), which setMuseProxyVersion treats as "at least"
      // the threshold.
      return 0;
    }

  }


  /**
   * Parses a Muse Proxy version, e.g. 2.6.1.0, and results an integer array, e.g. [2, 6, 1, 0].
   * Parsing stops at the first character which is neither a digit nor a separating dot.
   *
   * @param museProxyVersion the Muse Proxy version to parse
   * @return the numeric tokens of the version, or null if the given version is null or empty
   */
  private static int [] tokenizeMuseProxyVersion (String museProxyVersion) {

    if (museProxyVersion == null || museProxyVersion.length() == 0) {
      return null;
    }

    List<Integer> tokenizedProxyVersionList = new ArrayList<>();

    int proxyVersionLength = museProxyVersion.length();
    int proxyVersionIndex = -1;
    StringBuilder tokenBuilder = new StringBuilder();
    char currentChar = Character.MIN_VALUE;
    boolean hasChar = true;
    while (hasChar) {
      hasChar = false;
      if (++proxyVersionIndex < proxyVersionLength) {
        currentChar = museProxyVersion.charAt(proxyVersionIndex);
        hasChar = true;
      } else {
        currentChar = Character.MIN_VALUE;
      }
      if ((hasChar && currentChar == '.' || !hasChar) && tokenBuilder.length() > 0) {
        try {
          int parsedInteger = Integer.parseInt(tokenBuilder.toString());
          tokenizedProxyVersionList.add(parsedInteger);
        } catch (NumberFormatException nfe) {
          // Tokens which can not be parsed are skipped.
        }
        tokenBuilder.setLength(0);
      } else if (hasChar && Character.isDigit(currentChar)) {
        tokenBuilder.append(currentChar);
      } else {
        break;
      }
    }

    // The result may be empty but is never null for non-empty input. Callers that need a fixed
    // number of components must check the length.
    int [] tokenizedProxyVersionArray = new int [tokenizedProxyVersionList.size()];
    for (int i = 0; i < tokenizedProxyVersionArray.length; i++) {
      tokenizedProxyVersionArray [i] = tokenizedProxyVersionList.get(i);
    }

    return tokenizedProxyVersionArray;

  }


  /**
   * Returns a formatted Muse Proxy version, i.e. a formatted representation of a 4-components version,
   * e.g. 2.6.1.1, which includes the Muse Proxy major and minor versions, followed by the two build
   * components written one after the other, e.g. 2.6 Build 11. If the unformatted version does not
   * contain at least 4 numeric components, this method returns the unformatted Muse Proxy version.
   *
   * @param unformattedMuseProxyVersion A 4-components Muse Proxy version, such as 2.6.1.1
   * @return The formatted Muse Proxy version, such as 2.6 Build 11
   */
  public static String getFormattedMuseProxyVersion (String unformattedMuseProxyVersion) {

    int [] tokenizedMuseProxyVersion = tokenizeMuseProxyVersion (unformattedMuseProxyVersion);
    // Fewer than 4 numeric components leaves the version as given. For example, "2.6-rc" yields
    // [2, 6] and is returned unchanged.
    if (tokenizedMuseProxyVersion == null || tokenizedMuseProxyVersion.length < 4) {
      return unformattedMuseProxyVersion;
    }

    StringBuilder result = new StringBuilder ();
    result.append (tokenizedMuseProxyVersion[0] + "." + tokenizedMuseProxyVersion[1]);
    result.append (" Build ");
    result.append (tokenizedMuseProxyVersion[2]);
    result.append (tokenizedMuseProxyVersion[3]);
    return result.toString();

  }


}
