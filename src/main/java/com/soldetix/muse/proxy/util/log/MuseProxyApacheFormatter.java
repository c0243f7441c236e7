package com.soldetix.muse.proxy.util.log;

import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;

import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Formats access log lines in the manner of the Apache HTTP server "LogFormat" directive. The
 * format is the access logger's LOG_FORMAT when its type is "apache" (option LOG_ACCESS_FORMAT).
 * Supported directives: %a/%h client IP, %A local IP, %b bytes ("-" when none), %B bytes, %D
 * duration in microseconds, %T duration in seconds, %H protocol, %l "-", %m method, %p local port,
 * %q query string, %r request line, %s/%&gt;s status, %t time, %u user, %U URL path, %v server
 * host, %{Name}i request header, %{Name}o reply header, %{Name}n request attribute, %% percent.
 */
public class MuseProxyApacheFormatter {

  /** Literal text, or a directive: its letter and optional {argument}. */
  private static class Token {
    final String text;
    final char directive;
    final String argument;

    Token(String text, char directive, String argument) {
      this.text = text;
      this.directive = directive;
      this.argument = argument;
    }
  }

  /**
   * Null until init finds a non-blank format; format walks this list.
   */
  private List<Token> tokens = null;

  private boolean initialized = false;

  public MuseProxyApacheFormatter() {
  }

  /**
   * Reads the format from the options; the formatter is initialized only when a format is set.
   */
  public void init() {
    // Options may be absent; a missing or blank format leaves the formatter uninitialized.
    String format = MuseProxy.getOptions() == null ? null : MuseProxy.getOptions().getRawString("LOG_ACCESS_FORMAT");
    if (format == null || format.trim().length() == 0) {
      initialized = false;
      return;
    }
    tokens = parse(format.trim());
    initialized = true;
  }

  public boolean isInitialized() {
    return initialized;
  }

  private static List<Token> parse(String format) {
    List<Token> parsed = new ArrayList<Token>();
    StringBuilder text = new StringBuilder();
    int i = 0;
    while (i < format.length()) {
      char c = format.charAt(i++);
      // A '%' as the last character has no directive, so it stays literal text.
      if (c != '%' || i >= format.length()) {
        text.append(c);
        continue;
      }
      String argument = null;
      if (format.charAt(i) == '{') {
        int end = format.indexOf('}', i);
        // "%{" without a closing brace: the rest of the format from the '%' is kept as literal
        // text, so "a %{User" is written as "a %{User".
        if (end == -1) {
          text.append(format.substring(i - 1));
          break;
        }
        argument = format.substring(i + 1, end);
        i = end + 1;
      }
      // status modifiers such as '>' or '<' are accepted and ignored
      while (i < format.length() && (format.charAt(i) == '>' || format.charAt(i) == '<')) {
        i++;
      }
      // A '%' followed only by an argument or modifiers at the very end writes nothing.
      if (i >= format.length()) {
        break;
      }
      char directive = format.charAt(i++);
      // "%%" joins the pending literal text, and any {argument} given with it is dropped.
      if (directive == '%') {
        text.append('%');
        continue;
      }
      // Literal text is flushed before each directive so the tokens keep the order of the format.
      if (text.length() > 0) {
        parsed.add(new Token(text.toString(), (char) 0, null));
        text.setLength(0);
      }
      parsed.add(new Token(null, directive, argument));
    }
    if (text.length() > 0) {
      parsed.add(new Token(text.toString(), (char) 0, null));
    }
    return parsed;
  }

  /**
   * One access log line for the request and its reply, served in <code>duration</code>
   * milliseconds.
   */
  public String format(Request request, Reply reply, long duration) {
    StringBuilder line = new StringBuilder();
    for (Token token : tokens) {
      if (token.text != null) {
        line.append(token.text);
      }
      else {
        String value = value(token, request, reply, duration);
        // As in Apache logs, a missing or empty value is written as "-".
        line.append(value == null || value.length() == 0 ? "-" : value);
      }
    }
    return line.toString();
  }

  private static String value(Token token, Request request, Reply reply, long duration) {
    switch (token.directive) {
      case 'a':
      case 'h': {
        Client client = request.getClient();
        InetAddress address = client == null ? null : client.getInetAddress();
        return address == null ? null : address.getHostAddress();
      }
      case 'A': {
        InetAddress address = request.getLocalServerIpAddress();
        return address == null ? null : address.getHostAddress();
      }
      case 'b': {
        String length = reply.getHeaderField("Content-Length");
        // %b gives "-" for no length or a length of "0"; %B gives "0" in both cases.
        return (length == null || "0".equals(length.trim())) ? null : length.trim();
      }
      case 'B': {
        String length = reply.getHeaderField("Content-Length");
        return length == null ? "0" : length.trim();
      }
      case 'D':
        // The duration is in milliseconds. %D multiplies: 250 ms gives 250000. %T truncates: 1999
        // ms gives 1.
        return String.valueOf(duration * 1000);
      case 'T':
        return String.valueOf(duration / 1000);
      case 'H':
        return request.getProtocol();
      case 'l':
        return null;
      case 'm':
        return request.getCommand();
      case 'p': {
        Client client = request.getClient();
        Socket socket = client == null ? null : client.getSocket();
        return socket == null ? null : String.valueOf(socket.getLocalPort());
      }
      case 'q': {
        String query = request.getQueryString();
        // An empty query returns "", which format writes as "-".
        return query == null || query.length() == 0 ? "" : "?" + query;
      }
      case 'r':
        return request.getRequest();
      case 's':
        return String.valueOf(reply.getStatusCode());
      case 't':
        // This is the time the line is formatted. A new SimpleDateFormat is made on each call
        // because the class is not thread-safe.
        return "[" + new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH).format(new Date()) + "]";
      case 'u': {
        // "logUserID" wins over the proxy authorization user name.
        Object user = request.getAttribute("logUserID");
        if (user == null) {
          user = request.getAttribute("ThisProxyAuthorizationUserName");
        }
        return user == null ? null : user.toString();
      }
      case 'U':
        return request.getPath();
      case 'v':
        return MuseProxy.getMuseProxyHost();
      case 'i':
        return token.argument == null ? null : request.getHeaderField(token.argument);
      case 'o':
        return token.argument == null ? null : reply.getHeaderField(token.argument);
      case 'n': {
        Object attribute = token.argument == null ? null : request.getAttribute(token.argument);
        // Gives the numeric address rather than InetAddress.toString, which would give
        // "host/address".
        if (attribute instanceof InetAddress) {
          return ((InetAddress) attribute).getHostAddress();
        }
        return attribute == null ? null : attribute.toString();
      }
      default:
        // an unknown directive is written as it was given
        return "%" + (token.argument == null ? "" : "{" + token.argument + "}") + token.directive;
    }
  }
}
