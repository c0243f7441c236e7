/*
 * Parses one HTTP request from a stream and lets callers read and rewrite it before it is sent on.
 * read skips up to ten blank lines, splits the request line into command, URL and protocol, reads
 * the headers with the inherited readHeaders, and for POST or PUT reads a body of Content-length
 * bytes. getHost, getPort, getPath, getFile and the parameter methods re-derive their results from
 * the current URL and body on each call, so they follow any later setURL or setData. Removing
 * parameters rewrites the URL through setURL or the body through setData, which keeps the status
 * line and the Content-Length header in step. write emits the superclass output first and then the
 * raw body bytes.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * An extension of the Message class, which parses an HTTP request.
 */
public class Request extends Message {
  /** Maximum empty lines to accept at the beginning of a request */
  public static final int   REQUEST_PREFIX_MAXIMUM_EMPTY_LINES = 10;

  /**
   * Case-independent pattern for a leading http: or https: scheme, used by read to cut the URL; it
   * stays null if compiling it failed in the constructor.
   */
  private RE                httpRegex;

  /**
   * First token of the request line, such as GET or CONNECT; setData switches it between POST and
   * GET.
   */
  private String            command                            = null;

  /**
   * Second token of the request line, kept as the client sent it: an absolute URL, a path such as
   * /x.html, or host:port for CONNECT.
   */
  private String            url                                = null;

  /**
   * Third token of the request line, such as HTTP/1.1; wantsKeepAlive looks for "1.0" or "1.1" in
   * it.
   */
  private String            protocol                           = null;

  /**
   * Raw body bytes; null when no body was read or setData(null) was called.
   */
  private byte[]            data                               = null;

  /**
   * Maps each log header to a Vector of its messages; created on the first addLogEntry call.
   */
  private Hashtable         log;

  /**
   * Log headers in the order they were first used, because the Hashtable alone gives no stable
   * order.
   */
  private Vector            logHeaders;

  /**
   * The Client given to the constructor; clone hands the same instance to the copy.
   */
  private Client            client                             = null;

  private InetAddress       localServerIpAddress               = null;

  // for own proxy according to PAC settings
  private volatile String   ownProxyHost                       = "";

  /**
   * Volatile, as are ownProxyHost and useOwnProxy, so a value written by one thread is seen by
   * others without locking.
   */
  private volatile int      ownProxyPort                       = 8080;

  private String            proxyPac                           = null;

  private String            proxyAuthorizationUserName         = null;

  private String            proxyAuthorizationUserPassword     = null;

  private volatile boolean  useOwnProxy                        = false;

  /**
   * Starts false and changes only through setAuthorized; clone does not carry it over.
   */
  private boolean           authorized                         = false;

  /**
   * Stores the client and compiles httpRegex; a RESyntaxException is only logged, so construction
   * itself never fails on it.
   */
  public Request(Client c) {

    this.client = c;

    try {
      httpRegex = new RE("^(http|https):", RE.MATCH_CASEINDEPENDENT);
    }
    catch (RESyntaxException rese) {
      MuseProxy.getLog().log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(rese));
    }

  }

  /**
   * Duplicate a client's request. Headers are not copied into logs for the clone (logs are normally read from the Client).
   * 
   * @return the clone object
   */
  @Override
  public Request clone() {

    // Builds the copy on the same Client and copies fields in a set order. setCommand and
    // setProtocol must run before setURL, because setURL rebuilds statusLine from all three
    // fields.
    Request r = new Request(client);

    r.setLocalServerIpAddress(localServerIpAddress);

    r.setHandler(handler);

    r.setCommand(command);

    r.setProtocol(protocol);

    r.setURL(url);

    r.setInitialSize(this.getInitialSize());

    r.setFinalSize(this.getFinalSize());

    // Copies every value of every header. Null or empty values are skipped, so a header whose
    // values are all empty does not appear in the copy.
    for (Enumeration e = getHeaders(); e.hasMoreElements();) {

      String key = (String) e.nextElement();

      // The loop has no upper bound on purpose: it ends only when getHeaderField throws
      // ArrayIndexOutOfBoundsException for an index past the header's last value.
      for (int i = 0;; i++) {
        String value = "";
        try {
          value = getHeaderField(key, i);
        }
        catch (ArrayIndexOutOfBoundsException aioobe) {
          break; // exits from internal 'for' loop
        }
        if (value != null && value.length() != 0) {
          r.addHeaderField(key, value);
        }
      }
    }
    // Attributes are copied by name, and each value is the object getAttribute returns.
    for (Object attributeKey : getAttributes().keySet()) {
      String attributeName = attributeKey.toString();
      r.setAttribute(attributeName, getAttribute(attributeName));
    }
    // The body goes through getData and setData, so it is decoded and re-encoded with the platform
    // charset; setData also sets the command to POST and writes a Content-Length header.
    if (this.data != null) {
      r.setData(getData());
    }

    r.setSession(getSession());

    r.setNavigationSessionID(getNavigationSessionID());

    // Restores the original status line, overwriting the one that setURL rebuilt above.
    r.setStatusLine(getStatusLine());

    return r;
  }

  /**
   * Returns whether the request was authorized.
   */
  public boolean getAuthorized() {
    return this.authorized;
  }

  /**
   * Sets the authorized flag.
   * 
   * @param b true if the request was authorized
   */
  public void setAuthorized(boolean b) {
    this.authorized = b;
  }

  @Deprecated
  public String getOwnProxyHost() {
    return this.ownProxyHost;
  }

  @Deprecated
  public void setOwnProxyHost(String newHost) {
    this.ownProxyHost = newHost;
  }

  @Deprecated
  public int getOwnProxyPort() {
    return this.ownProxyPort;
  }

  @Deprecated
  public void setOwnProxyPort(int newPort) {
    this.ownProxyPort = newPort;
  }

  @Deprecated
  public boolean getUseOwnProxy() {
    return this.useOwnProxy;
  }

  @Deprecated
  public void setUseOwnProxy(boolean use) {
    this.useOwnProxy = use;
  }

  /**
   * Reads an HTTP client request, including the request headers and any existing data passed by POST method.
   */
  public void read(InputStream in) throws IOException {

    String tmpLine = "";

    // Reads at most REQUEST_PREFIX_MAXIMUM_EMPTY_LINES lines and stops at the first non-empty one.
    for (int i = 0; i < REQUEST_PREFIX_MAXIMUM_EMPTY_LINES; i++) {

      tmpLine = readLine(in);

      if (tmpLine.length() > 0) {
        break;
      }

    }

    // Reached when every line read was empty, so ten blank lines in a row reject the request.
    if (tmpLine.length() == 0) {
      throw new IOException("Empty request.");
    }

    statusLine = tmpLine;

    // Splits on whitespace, so "GET /a HTTP/1.1" gives command GET, url /a and protocol HTTP/1.1;
    // any tokens after the third are ignored.
    StringTokenizer st = new StringTokenizer(statusLine);

    try {

      command = st.nextToken();

      url = st.nextToken();

      protocol = st.nextToken();

    }
    catch (NoSuchElementException nsee) {
      // Fewer than three tokens on the request line turns the NoSuchElementException into an
      // IOException that carries the line.
      throw new IOException("Malformed request : '" + statusLine + "'.");
    }
    /*
     * keep only the part before a leading http: / https: scheme (matched case-insensitively)
     */
    if (url.startsWith("http") == false) {
      // Runs only when the URL does not begin with lowercase "http". The split then keeps urls[0],
      // the text before the first match of the case-independent pattern.
      String urls[] = httpRegex.split(url);
      url = urls[0];
    }

    // Headers must be read before the body, because the body length comes from the Content-length
    // header.
    readHeaders(in);

    // Only POST and PUT bodies are read; for any other command data stays null and any body bytes
    // stay unread in the stream.
    if ("POST".equals(command) || "PUT".equals(command)) {

      try {

        // A value that is not a valid integer throws NumberFormatException, which is caught below
        // and leaves data null.
        int n = Integer.parseInt(getHeaderField("Content-length"));

        if (n < 0) {
          throw new NumberFormatException("Negative " + command + " Content-length");
        }

        // Caps the initial capacity at 8192 so that a large declared length does not reserve
        // memory up front; the buffer grows as bytes arrive.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(n, 8192));
        byte[] chunk = new byte[8192];

        // n is reused: it holds the declared length before the loop and the bytes read in each
        // pass inside it. For n=10000, one read may return 8192, leaving 1808 remaining, and the
        // next asks for at most 1808.
        for (int remaining = n; remaining > 0; remaining -= n) {
          n = in.read(chunk, 0, Math.min(chunk.length, remaining));

          // End of stream before the declared length was read gives an IOException; it is not
          // caught here, so data is left unset.
          if (n < 0) {
            throw new IOException("Not enough " + command + " data");
          }
          buffer.write(chunk, 0, n);
        }

        data = buffer.toByteArray();
      }
      catch (NumberFormatException nfe) {
        // Covers both a malformed length and the negative length thrown above; the request stays
        // usable with a null body.
        MuseProxy.log(ICELog.DEBUG, this.getClass().getSimpleName(), "Malformed or missing " + command + " Content-length");
      }
    }

  }

  @Override
  public void write(OutputStream out) throws IOException {

    // The superclass output is written first, and then the body bytes exactly as stored;
    // Content-Length is not recomputed here, so it stays correct only while the body is changed
    // through setData.
    super.write(out);

    if (data != null) {
      out.write(data);
      out.flush();
    }

  }

  /**
   * Returns the status line, which read sets and which setURL, updateStatusLine and clone rebuild.
   */
  public String getRequest() {
    return statusLine;
  }

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  public String getURL() {
    return url;
  }

  /**
   * Rebuilds statusLine from the current command and protocol. A later setCommand or setProtocol
   * leaves statusLine out of date until updateStatusLine is called.
   */
  public void setURL(String url) {
    this.url = url;
    statusLine = command + " " + url + " " + protocol;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  /**
   * Returns the server hostname targeted by the request.
   */
  public String getHost() {
    // url = http://www.example.com
    // url = https://www.example.com
    String url = getURL(), s = "";
    URL urlHost = null;
    // Schemes are tried in this order, and the first one that matches decides how the URL is
    // parsed.
    String[] supportedProtocols = { "http://", "https://" };
    String currentSupportedProtocol;
    boolean foundSupportedProtocol = false;

    nextProtocolFound: for (int i = 0; i < supportedProtocols.length; i++) {
      currentSupportedProtocol = supportedProtocols[i];
      if (MuseProxyUtils.startsWith(url, currentSupportedProtocol, 0, true)) {
        foundSupportedProtocol = true;

        if (url.indexOf('/', currentSupportedProtocol.length()) == -1) {
          url += "/";
        }
        // If java.net.URL rejects the string, s keeps the whole URL and the manual parsing below
        // handles it.
        try {
          urlHost = new URL(url);
        }
        catch (MalformedURLException mue) {
          s = url;
        }
        if (urlHost != null) {
          return urlHost.getHost();
        }
        break nextProtocolFound;
      }
    }

    // With no scheme, a URL that begins with "/" is taken to address this machine, so the local
    // host name is returned, in brackets when it is an IPv6 address.
    if (foundSupportedProtocol == false) {
      // url like : /x.html
      if (url.indexOf("/") == 0) {
        String host = null;
        try {
          host = InetAddress.getLocalHost().getHostName();
          if (InetAddress.getLocalHost() instanceof Inet6Address) {
            host =  '[' + host + ']';
          }
        }
        catch (UnknownHostException uhe) {
          // Falls back to the IPv4 loopback text when the local host name cannot be resolved.
          host = "127.0.0.1";
        }

        return host;
      }
      else {
        // Any other scheme-less URL is read as host or host:port, as a CONNECT target is.
        s = url;
      }
    }
    // only hostname
    // s = www.example.com

    int at = s.indexOf('@'); // virtual hosts 'user@www.example.com'
    // Drops everything up to and including the first '@'.
    if (at != -1) {
      s = s.substring(at + 1);
    }

    // For a bracketed IPv6 host the port colon is searched for from the ']' onward, so the colons
    // inside the address are skipped. In "[3ffe::1]:8080", endIP is 8, the colon is at 9, and the
    // result is "[3ffe::1]".
    int endIP = 0;// for url like http://[3ffe::1]/test.asp
    if (s.indexOf('[') != -1) {
      endIP = s.indexOf(']');
    }
    int index = s.indexOf(':', endIP);
    if (index != -1) { // host:port
      return s.substring(0, index); // hostname
    }

    return s;
  }

  public int getPort() {
    // 80 is the default for plain HTTP; the branches below raise it to 443 for CONNECT and for
    // https.
    int port = 80;
    String url = getURL();

    if (getCommand().equals("CONNECT")) { // it's a ssl tunnel
      port = 443;
      url = "https://" + url;
    }

    String s = "";
    URL urlHost = null;
    String foundProtocol = null, currentSupportedProtocol;
    String[] supportedProtocols = { "http://", "https://" };
    boolean foundSupportedProtocol = false;

    nextProtocolFound: for (int i = 0; i < supportedProtocols.length; i++) {
      currentSupportedProtocol = supportedProtocols[i];
      if (MuseProxyUtils.startsWith(url, currentSupportedProtocol, 0, true)) {
        foundSupportedProtocol = true;
        foundProtocol = currentSupportedProtocol;

        if ("https://".equals(foundProtocol)) {
          port = 443;
        }

        if (url.indexOf('/', currentSupportedProtocol.length()) == -1) {
          url += "/";
        }
        try {
          urlHost = new URL(url);
        }
        catch (MalformedURLException mue) {
          s = url;
        }
        if (urlHost != null) {
          // URL.getPort returns -1 when no port is written in the URL, and then the scheme default
          // chosen above is used.
          if (urlHost.getPort() == -1) {
            return port;
          }
          else {
            return urlHost.getPort();
          }
        }
        break nextProtocolFound;
      }
    }

    // For a scheme-less URL such as "/x", the Host header supplies the port when present; "Host:
    // example.com:8080" gives 8080.
    if (foundSupportedProtocol == false) {
      if (containsHeaderField("Host")) {
        s = getHeaderField("Host");
      }
      else {
        s = url;
      }
    }

    // only hostname and maybe port
    // s = www.example.com:8080/a/index.jsp

    // check user:pass info (only user info anonymous proxies)
    int at = s.indexOf('@');// virtual hosts 'user@www.example.com'
    if (at != -1) {
      s = s.substring(at + 1);
    }

    // Skips past a bracketed IPv6 address so that its colons are not taken for the port separator.
    int endIP = 0;// for url like http://[3ffe::1]/test.asp
    if (s.indexOf('[') != -1) {
      endIP = s.indexOf(']');
    }
    // check port info (it should be after this [3ffe::1]:8080 , ok = 8080)
    int pos = s.indexOf(":", endIP);

    if (pos != -1) {
      // Keeps only the digits between the colon and the next slash; "8080/a/index.jsp" becomes
      // "8080".
      s = s.substring(pos + 1); // pos = index of ":" char
      // s = 8080/a/index.jsp

      // first check if we have a "/" after url
      int indexOfSlash = s.indexOf("/");
      if (indexOfSlash != -1) {
        s = s.substring(0, indexOfSlash);
        // s = 8080
      }
      // Text that does not parse as an integer is ignored, and the method falls back to the
      // defaults below.
      try {
        port = Integer.parseInt(s);
        return port;
      }
      catch (NumberFormatException nfe) {

      }

    }

    // foundProtocol is set only when a scheme matched, so this branch is reached only after
    // java.net.URL rejected an https URL.
    if (foundProtocol != null && "https://".equals(foundProtocol)) {
      return 443;
    }

    return port;
  }

  /**
   * Decodes the bytes with the platform default charset and builds a new String on each call.
   */
  public String getData() {
    if (data == null) {
      return null;
    }

    return new String(data);
  }

  /**
   * A non-null body makes the request a POST with a matching Content-Length, even an empty string,
   * which gives length 0. Null clears the body, makes the command GET and removes Content-Length.
   */
  public void setData(String postData) {
    if (postData != null) {
      data = postData.getBytes();
      command = "POST";
      setHeaderField("Content-Length", data.length);
    }

    if (postData == null) {
      data = null;
      command = "GET";
      removeHeaderField("Content-Length");
    }
  }

  public String getPath() {
    String currentURL = getURL();
    String thePath = "/";

    // url = http://www.example.com:8080/a/index.jsp?b=c
    int index1 = -1, index2 = -1;
    int pos = -1;

    String[] testedProtocols = { "http://", "https://" };
    String currentTestedProtocol;

    nextProtocol: for (int i = 0; i < testedProtocols.length; i++) {
      currentTestedProtocol = testedProtocols[i];
      if (MuseProxyServerUtils.startsWith(currentURL, currentTestedProtocol, 0, true)) {
        pos = currentTestedProtocol.length();
        break nextProtocol;
      }
    }
    // currently: pos = http:// or https://

    index1 = currentURL.indexOf('/', pos);// get '/': http://host[:port]/
    index2 = currentURL.indexOf('?', pos);// get '?': http://host[:port]/xx?b=c

    if (index1 == -1 && index2 == -1) {
      thePath = "/";
    }
    else if (index1 != -1 && index2 == -1) {
      thePath = currentURL.substring(index1);
    }
    else if (index1 == -1 && index2 != -1) {
      thePath = "/";
    }
    else if (index1 > index2) {
      thePath = "/";
    }
    else {
      thePath = currentURL.substring(index1, index2);
    }
    return thePath;
  }

  public String getFile() {
    String currentURL = getURL();
    String theFile = "";

    // url = http://www.example.com:8080/a/index.jsp?b=c
    int index1 = -1;
    int pos = -1;

    String[] testedProtocols = { "http://", "https://" };
    String currentTestedProtocol;

    nextProtocol: for (int i = 0; i < testedProtocols.length; i++) {
      currentTestedProtocol = testedProtocols[i];
      if (MuseProxyServerUtils.startsWith(currentURL, currentTestedProtocol, 0, true)) {
        // The search starts one character after the scheme, so a slash in that position is never
        // taken as the start of the file.
        pos = currentTestedProtocol.length() + 1; // + 1 -> skip the first character after the protocol
        break nextProtocol;
      }
    }

    if (pos != -1) {
      index1 = currentURL.indexOf('/', pos);// get '/': http://host[:port]/
      int index2 = currentURL.indexOf('?', pos);// get '?': http://host[:port]/xx?b=c

      // Unlike getPath, each branch below keeps the query string in the result.
      if (index1 == -1 && index2 == -1) {
        // something like url=http://www.example.com
        theFile = "/";
      }
      else if (index1 != -1 && index2 == -1) {
        // something like url=http://www.example.com/a/index.jsp
        theFile = currentURL.substring(index1);// get '/a/index.jsp'
      }
      else if (index1 == -1 && index2 != -1) {
        // something like url=http://www.example.com?b=c
        theFile = "/" + currentURL.substring(index2);// get '/?b=c'
      }
      else if (index1 > index2) {
        // something like url=http://www.example.com?a=/c/index.jsp
        theFile = "/" + currentURL.substring(index2);// get '/?b=c'
      }
      else {
        // something like url=http://www.example.com:8988/abc/index.jsp?b=/c
        theFile = currentURL.substring(index1);
      }
    }
    else {
      // A scheme-less URL is returned unchanged, so "/a?b=c" gives "/a?b=c".
      theFile = currentURL;
    }
    return theFile;
  } // end getFile()

  public Client getClient() {

    return client;

  }

  public String getQueryString() {
    // Built on getFile, so absolute and path-only URLs both work. It returns the text after the
    // first '?', null when there is none, and "" when the URL ends in '?'.
    String urlFile = getFile();
    int n = urlFile.indexOf('?');
    if (n < 0) {
      return null;
    }

    return urlFile.substring(n + "?".length());
  }

  public Map<String, List<String>> getParameters(boolean decodeParametersValues) {

    // Query values go in first and body values after, so a name in both lists its query values
    // first; names keep the order in which they were first seen.
    Map<String, List<String>> parametersValuesMap = new LinkedHashMap<String, List<String>>();

    getGETParameters(parametersValuesMap, decodeParametersValues);

    getPOSTParameters(parametersValuesMap, decodeParametersValues);

    return parametersValuesMap;
  }

  /**
   * StringTokenizer skips empty tokens, so "a=1&&b=2" yields two pairs. A token is split at its
   * first '=', so "a=b=c" gives key a and value "b=c".
   */
  private static void getParameters(String parametersString, Map<String, List<String>> parametersValuesMap, boolean decodeParametersValues) {
    if (parametersString == null) {
      return;
    }

    int index = -1;
    StringTokenizer tokenizer = new StringTokenizer(parametersString, "&");
    String token, key, value;
    List<String> currentValuesList;

    while (tokenizer.hasMoreTokens()) {
      token = tokenizer.nextToken();

      key = "";
      value = "";

      index = token.indexOf("=");
      if (index != -1) {
        key = token.substring(0, index);
        value = token.substring(index + "=".length());
      }
      else {
        // there aren't a parameters and a values without key
        key = token;
        // there aren't a parameters without values -> values not given
        value = "";
      }

      if (decodeParametersValues) {
        try {
          // URLDecoder throws on bad escapes and the exception is swallowed. If the key decoded
          // but the value did not, the decoded key is paired with the raw value.
          key = URLDecoder.decode(key, "UTF-8");
          value = URLDecoder.decode(value, "UTF-8");
        }
        catch (Exception uee) {
        }
      }

      currentValuesList = parametersValuesMap.get(key);

      if (currentValuesList == null) {
        currentValuesList = new LinkedList<String>();
      }

      currentValuesList.add(value);

      // Putting the same list back for an existing key leaves that key's position in the
      // LinkedHashMap unchanged.
      parametersValuesMap.put(key, currentValuesList);
    } // end while
  } // end getParameters()

  public Map<String, List<String>> getGETParameters(boolean decodeParametersValues) {

    Map<String, List<String>> parametersValuesMap = new LinkedHashMap<String, List<String>>();
    getGETParameters(parametersValuesMap, decodeParametersValues);
    return parametersValuesMap;
  }

  private void getGETParameters(Map<String, List<String>> parametersValuesMap, boolean decodeParametersValues) {

    String query = getQueryString();

    getParameters(query, parametersValuesMap, decodeParametersValues);
  }

  public Map<String, List<String>> getPOSTParameters(boolean decodeParametersValues) {

    Map<String, List<String>> parametersValuesMap = new LinkedHashMap<String, List<String>>();

    getPOSTParameters(parametersValuesMap, decodeParametersValues);

    return parametersValuesMap;
  }

  private void getPOSTParameters(Map<String, List<String>> parametersValuesMap, boolean decodeParametersValues) {

    // The body is parsed as name=value pairs whatever the command or content type, and a null body
    // adds nothing.
    String data = getData();

    getParameters(data, parametersValuesMap, decodeParametersValues);
  }

  public List<String> getParameter(String parameterName, boolean decodeParameterValues) {

    // Collects query values first, then body values, for the one name.
    List<String> parameterValuesList = new LinkedList<String>();

    getGETParameter(parameterValuesList, parameterName, decodeParameterValues);

    getPOSTParameter(parameterValuesList, parameterName, decodeParameterValues);

    return parameterValuesList;
  }

  /**
   * Names are compared exactly and case-sensitively after the optional decoding; a null string or
   * null list adds nothing.
   */
  private static void getParameter(String parametersString, List<String> parameterValuesList, String parameterName, boolean decodeParameterValues) {
    if (parametersString == null || parameterValuesList == null) {
      return;
    }

    int index = -1;
    StringTokenizer tokenizer = new StringTokenizer(parametersString, "&");
    String token;
    String key;
    String value;

    while (tokenizer.hasMoreTokens()) {
      token = tokenizer.nextToken();

      key = "";
      value = "";

      index = token.indexOf("="); // '='
      if (index != -1) {
        key = token.substring(0, index);
        value = token.substring(index + "=".length());
      }
      else {
        // there aren't a parameters and a values without key
        key = token;
        // there aren't a parameters without values -> values not given
        value = "";
      }

      if (decodeParameterValues) {
        try {
          key = URLDecoder.decode(key, "UTF-8");
          value = URLDecoder.decode(value, "UTF-8");
        }
        catch (Exception uee) {
        }
      }

      if (key.equals(parameterName)) {
        parameterValuesList.add(value);
      }

    } // end while();
  } // end getParameter();

  public List<String> getGETParameter(String parameterName, boolean decodeParameterValues) {

    List<String> parameterValuesList = new LinkedList<String>();

    getGETParameter(parameterValuesList, parameterName, decodeParameterValues);

    return parameterValuesList;
  }

  private void getGETParameter(List<String> parameterValuesList, String parameterName, boolean decodeParameterValues) {

    String query = getQueryString();

    getParameter(query, parameterValuesList, parameterName, decodeParameterValues);
  }

  public List<String> getPOSTParameter(String parameterName, boolean decodeParameterValues) {

    List<String> parameterValuesList = new LinkedList<String>();

    getPOSTParameter(parameterValuesList, parameterName, decodeParameterValues);

    return parameterValuesList;
  }

  private void getPOSTParameter(List<String> parameterValuesList, String parameterName, boolean decodeParameterValues) {

    String data = getData();

    getParameter(data, parameterValuesList, parameterName, decodeParameterValues);
  }

  /**
   * Removes GET and POST request parameters and returns the removed values;
   */
  public List<String> removeParameter(String parameterName, boolean decodeParameterValues) {

    // Both the URL and the body may be rewritten, and the returned list holds the removed query
    // values followed by the removed body values.
    List<String> parameterValuesList = new LinkedList<String>();

    removeGETParameter(parameterValuesList, parameterName, decodeParameterValues);

    removePOSTParameter(parameterValuesList, parameterName, decodeParameterValues);

    return parameterValuesList;
  }

  /**
   * Removes GET request parameters and returns the removed values;
   */
  public List<String> removeGETParameter(String parameterName, boolean decodeParameterValues) {

    List<String> parameterValuesList = new LinkedList<String>();

    removeGETParameter(parameterValuesList, parameterName, decodeParameterValues);

    return parameterValuesList;
  }

  /**
   * Removes GET request parameters and returns the removed values; this method as parameter accept a list and modifies it - adding values to it;
   */
  private void removeGETParameter(List<String> parameterValuesList, String parameterName, boolean decodeParameterValues) {
    if (parameterValuesList == null) {
      return;
    }

    StringBuilder updatedURLBuilder = new StringBuilder();

    String url = getURL();
    int index = 0;

    // A URL without '?' is left as it is, and nothing is added to the list.
    index = MuseProxyServerUtils.indexOf(url, "?", 0, false);
    if (index == -1) {
      return;
    }

    // Marks whether the next kept pair needs '?' or '&', so the rebuilt query never starts with
    // '&'.
    boolean questionMarkAddedInUpdatedURL = false;
    // add url part until '?' char
    updatedURLBuilder.append(url.substring(0, index));
    // now index point to '?'
    // "?".length() = 1
    index += "?".length(); // point next to '?'
    // get request parameters string
    String parametersString = url.substring(index);

    String key;
    String value;

    StringTokenizer tokenizer = new StringTokenizer(parametersString, "&");
    // tokenizer will get 2 elements: a=1,b=2
    while (tokenizer.hasMoreTokens()) {
      String currentToken = tokenizer.nextToken(); // string like a=1
      key = "";
      value = "";

      index = currentToken.indexOf("="); // index of "="
      if (index != -1) {
        key = currentToken.substring(0, index);
        value = currentToken.substring(index + "=".length());
      }
      else {
        // there aren't a parameters and a values without key
        key = currentToken;
        // there aren't a parameters without values -> values not given
        value = "";
      }

      if (decodeParameterValues) {
        try {
          key = URLDecoder.decode(key, "UTF-8");
          value = URLDecoder.decode(value, "UTF-8");
        }
        catch (Exception uee) {
        }
      }

      // Matching uses the decoded key, but kept pairs are appended in their original encoded form
      // below. For "/p?a=1&b=2", removing a gives "/p?b=2"; removing both gives "/p".
      if (key.equals(parameterName)) {
        parameterValuesList.add(value);
        //remove it
      }
      else {
        // we will keep the parameters
        if (questionMarkAddedInUpdatedURL == false) {
          questionMarkAddedInUpdatedURL = true;
          updatedURLBuilder.append('?');
        }
        else {
          updatedURLBuilder.append('&');
        }
        updatedURLBuilder.append(currentToken);
      }

    } // end while();
    // Rebuilds the URL even when nothing matched, which also drops empty pairs and a trailing '?'.
    // setURL then refreshes the status line.
    setURL(updatedURLBuilder.toString());
  } // end removeGETParameter();

  /** 
   * Removes POST request parameters and returns the removed values; 
   */
  public List<String> removePOSTParameter(String parameterName, boolean decodeParameterValues) {

    List<String> parameterValuesList = new LinkedList<String>();

    removePOSTParameter(parameterValuesList, parameterName, decodeParameterValues);

    return parameterValuesList;
    
  } // end removePOSTParameter()

  /** 
   * Removes POST request parameters and returns the removed values; this method as parameter accept a list and modifies it, 
   * adding values to it;
   */
  private void removePOSTParameter(List<String> parameterValuesList, String parameterName, boolean decodeParameterValues) {
    if (parameterValuesList == null) {
      return;
    }

    String parametersString = getData();

    // An empty or missing body is left alone, so setData is not called and the command stays
    // unchanged.
    if (parametersString == null || parametersString.length() == 0) {
      return;
    }

    StringBuilder updatedPostData = new StringBuilder();

    int index = 0;
    
    StringTokenizer tokenizer = new StringTokenizer(parametersString, "&");
    String currentToken;
    String key;
    String value;

    // tokenizer will get 2 elements: a=1,b=2
    while (tokenizer.hasMoreTokens()) {
      currentToken = tokenizer.nextToken(); // string like a=1

      key = "";
      value = "";

      index = currentToken.indexOf("="); // index of "="
      if (index != -1) {
        key = currentToken.substring(0, index);
        value = currentToken.substring(index + "=".length());
      }
      else {
        // there aren't a parameters and a values without key
        key = currentToken;
        // there aren't a parameters without values -> values not given
        value = "";
      }

      if (decodeParameterValues) {
        try {
          key = URLDecoder.decode(key, "UTF-8");
          value = URLDecoder.decode(value, "UTF-8");
        }
        catch (Exception uee) {
        }
      }

      if (key.equals(parameterName)) {
        // remove this parameter/value
        parameterValuesList.add(value);
      }
      else {
        // we will keep the parameters
        if (updatedPostData.length() > 0) {
          updatedPostData.append('&');
        }
        updatedPostData.append(currentToken);

      }

    } // end while();
    // Goes through setData, so Content-Length is updated and the command becomes POST; if every
    // pair was removed, the body is the empty string with length 0.
    setData(updatedPostData.toString());
  } // end removePOSTParameter();

  /**
   * Decodes a URL encoded string.
   */
  public static String urlDecode(String str) {
    // Decodes '+' to a space and each %XX to one char with that code. "a+b%41" gives "a bA", while
    // "%C3%A9" gives two chars rather than one combined UTF-8 char.
    StringBuilder result = new StringBuilder();

    for (int i = 0; i < str.length(); i++) {
      int ch = str.charAt(i);

      if (ch == '+') {
        result.append(" ");
      }
      else if (ch == '%' && i + 3 <= str.length()) {

        try {
          int val = Integer.parseInt(str.substring(i + 1, i + 3), 16);
          result.append((char) val);
          // Together with the loop's i++, this steps past the two hex digits.
          i += 2;
        }
        catch (NumberFormatException nfe) {

          result.append((char) ch);
        }

      }
      else {
        result.append((char) ch);
      }
    }

    return result.toString();
  }

  /**
   * Adds a log entry about the request.
   */
  public synchronized void addLogEntry(String header, String message) {
    // Runs under the instance lock, so concurrent first calls cannot create two maps.
    if (log == null) {
      log = new Hashtable();

      logHeaders = new Vector();
    }

    Vector v = (Vector) log.get(header);

    // A header is added to logHeaders only when first seen, so getLogHeaders lists each header
    // once, in first-use order; repeated messages are all kept.
    if (log.get(header) == null) {
      v = new Vector();

      log.put(header, v);

      logHeaders.addElement(header);
    }

    v.addElement(message);
  }

  public Enumeration getLogHeaders() {
    // Returns null until the first log entry has been added.
    return logHeaders != null ? logHeaders.elements() : null;
  }

  public Enumeration getLogEntries(String header) {
    // Returns null when nothing has been logged yet.
    return log != null ? ((Vector) log.get(header)).elements() : null;
  }

  /**
   * Informs if the request asks for keep-alive connexion
   */
  public boolean wantsKeepAlive() {

    // The order of checks sets precedence. A protocol containing "1.0" returns false before any
    // header is read, so HTTP/1.0 with "Connection: keep-alive" gives false.
    if (protocol != null && protocol.indexOf("1.0") != -1) // close
      return false;

    // Keep-alive in either header wins over close, because these checks run first; the header
    // values are matched by substring search.
    if (containsHeaderField("Proxy-Connection") && MuseProxyServerUtils.indexOf(getHeaderField("Proxy-Connection"), "keep-alive", 0, true) != -1)
      return true;

    if (containsHeaderField("Connection") && MuseProxyServerUtils.indexOf(getHeaderField("Connection"), "keep-alive", 0, true) != -1) { // 1.0
      return true;
    }

    if (containsHeaderField("Proxy-Connection") && MuseProxyServerUtils.indexOf(getHeaderField("Proxy-Connection"), "close", 0, true) != -1) {
      return false;
    }

    // With HTTP/1.1, "Connection: close" gives false here before the 1.1 default below.
    if (containsHeaderField("Connection") && MuseProxyServerUtils.indexOf(getHeaderField("Connection"), "close", 0, true) != -1) { // 1.1
      return false;
    }

    // HTTP/1.1 with no keep-alive or close directive defaults to keep-alive; any other protocol
    // defaults to false.
    if (protocol != null && protocol.indexOf("1.1") != -1) // keep-alive
      return true;

    return false;
  }

  @Deprecated
  public String getProxyPac() {
    return this.proxyPac;
  }

  @Deprecated
  public String getProxyAuthorizationUserName() {
    return this.proxyAuthorizationUserName;
  }

  @Deprecated
  public String getProxyAuthorizationUserPassword() {
    return proxyAuthorizationUserPassword;
  }

  @Deprecated
  public void setProxyPac(String proxyPac) {
    this.proxyPac = proxyPac;
  }

  @Deprecated
  public void setProxyAuthorizationUserName(String proxyAuthorizationUserName) {
    this.proxyAuthorizationUserName = proxyAuthorizationUserName;
  }

  @Deprecated
  public void setProxyAuthorizationUserPassword(String proxyAuthorizationUserPassword) {
    this.proxyAuthorizationUserPassword = proxyAuthorizationUserPassword;
  }
  
  
  public void setLocalServerIpAddress(InetAddress localServerIpAddress) {
    this.localServerIpAddress = localServerIpAddress;
  } 

  public InetAddress getLocalServerIpAddress() {
    return this.localServerIpAddress;
  }
  
  public void updateStatusLine() {
    // Needed after setCommand or setProtocol, since only setURL rebuilds the status line on its
    // own; a null field appears as the text "null".
    statusLine = command + " " + url + " " + protocol;    
  } // end updateStatusLine()

  public byte[] getDataAsBytesArray() {
    // Returns the internal array itself, so changing its contents changes what write sends without
    // updating Content-Length.
    return data;
  }
    
} // end Request
