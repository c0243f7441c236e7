package com.soldetix.muse.proxy.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * An HTTP reply. Read from a stream (a target connection or a cache file), the status line and
 * headers are parsed by read() and the stream, left at the first byte of the body, is the content.
 * Built by the proxy itself, the status line, headers and content are set by the caller.
 */
public class Reply extends Message {

  /** The stream the reply is read from; null for a reply built by the proxy. */
  private InputStream in = null;

  /** The body, positioned at its first byte. */
  private InputStream content = null;

  /** The cache file stream the reply was built from, closed by the caller when done. */
  private InputStream cacheFileInputStream = null;

  /** The status code set by setStatusCode, used when the status line does not carry one. */
  private int statusCode = -1;

  public Reply() {
  }

  /**
   * A reply to be read from the stream by read().
   */
  public Reply(InputStream in) {
    this.in = in;
  }

  /**
   * Reads the status line and the header fields. Interim 100 (Continue) replies are skipped. The
   * stream is then the content of the reply.
   * 
   * @throws MissingStatusLineException when the stream does not start with an HTTP status line
   */
  public void read() throws IOException {
    if (in == null) {
      throw new IOException("No input stream to read the reply from.");
    }
    while (true) {
      // After up to REQUEST_PREFIX_MAXIMUM_EMPTY_LINES further reads (11 reads in all for 10), a
      // still-empty line fails the HTTP/ check below and throws.
      String line = readLine(in);
      // tolerate empty lines before the status line
      for (int i = 0; line.length() == 0 && i < Request.REQUEST_PREFIX_MAXIMUM_EMPTY_LINES; i++) {
        line = readLine(in);
      }
      if (!line.startsWith("HTTP/")) {
        throw new MissingStatusLineException("Missing HTTP status line, received: '" + line + "'.");
      }
      statusLine = line;
      readHeaders(in);
      // The code comes from the line just read; a status line with no parsable code yields the
      // field value, -1 unless it was set, so the loop ends.
      if (getStatusCode() != 100) {
        break;
      }
      // drop the headers of the interim reply before reading the final one
      for (Enumeration<String> names = getHeaders(); names.hasMoreElements();) {
        removeHeaderField(names.nextElement());
      }
    }
    // The body is the very stream the headers came from, so whoever reads the content consumes the
    // connection or cache file directly.
    content = in;
  }

  /**
   * The status code: taken from the status line when it carries one ("HTTP/1.1 200 OK"), else the
   * one set by setStatusCode, else -1.
   */
  public int getStatusCode() {
    if (statusLine != null) {
      StringTokenizer tokenizer = new StringTokenizer(statusLine);
      if (tokenizer.countTokens() >= 2 && tokenizer.nextToken().startsWith("HTTP/")) {
        try {
          return Integer.parseInt(tokenizer.nextToken());
        }
        catch (NumberFormatException e) {
          // no code in the status line
        }
      }
    }
    return statusCode;
  }

  /**
   * Sets the status code; the code in the status line, if any, is replaced too.
   */
  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
    if (statusLine != null) {
      // Splitting on spaces folds runs of spaces: "HTTP/1.1 200  Not  Found" set to 404 becomes
      // "HTTP/1.1 404 Not Found".
      StringTokenizer tokenizer = new StringTokenizer(statusLine, " ");
      if (tokenizer.countTokens() >= 2) {
        String protocol = tokenizer.nextToken();
        String code = tokenizer.nextToken();
        // A line without a numeric second token is left as it is; only the field changes, and
        // getStatusCode() then returns that field.
        if (protocol.startsWith("HTTP/") && code.matches("\\d+")) {
          StringBuilder line = new StringBuilder(protocol).append(' ').append(statusCode);
          while (tokenizer.hasMoreTokens()) {
            line.append(' ').append(tokenizer.nextToken());
          }
          statusLine = line.toString();
        }
      }
    }
  }

  /**
   * The body stream, positioned at its first byte; null when there is none.
   */
  public InputStream getContent() {
    return content;
  }

  public void setContent(InputStream content) {
    this.content = content;
  }

  /**
   * True when the reply has a body stream and its status allows a body (not 1xx, 204 or 304).
   */
  public boolean hasContent() {
    if (content == null) {
      return false;
    }
    int code = getStatusCode();
    // An unknown code (-1) counts as allowing a body.
    return !((code >= 100 && code < 200) || code == 204 || code == 304);
  }

  public InputStream getCacheFileInputStream() {
    return cacheFileInputStream;
  }

  public void setCacheFileInputStream(InputStream cacheFileInputStream) {
    this.cacheFileInputStream = cacheFileInputStream;
  }

  /**
   * The number of distinct header names.
   */
  public int headerCount() {
    int count = 0;
    for (Enumeration<String> names = getHeaders(); names.hasMoreElements(); names.nextElement()) {
      count++;
    }
    return count;
  }

  /**
   * The last (outermost) transfer coding of the reply in lower case, e.g. "chunked" for
   * "gzip, chunked"; null when the reply has no Transfer-Encoding header.
   */
  public String getTransferEncoding() {
    String transferEncoding = getHeaderField("Transfer-Encoding");
    if (transferEncoding == null) {
      return null;
    }
    int comma = transferEncoding.lastIndexOf(',');
    // Without a comma lastIndexOf gives -1, so the whole value is used: "Chunked " gives
    // "chunked".
    return transferEncoding.substring(comma + 1).trim().toLowerCase();
  }

  /**
   * Reads a chunk size line ("1a3f" or "1a3f;extension") and returns the size; 0 marks the last
   * chunk.
   */
  public int getChunkSize(InputStream in) throws IOException {
    String line = readLine(in);
    // the line end after the previous chunk's data may still be pending
    if (line.trim().length() == 0) {
      // Only one blank line is skipped; a second one reaches parseInt and ends in IOException.
      line = readLine(in);
    }
    int semicolon = line.indexOf(';');
    if (semicolon != -1) {
      line = line.substring(0, semicolon);
    }
    try {
      // Sizes above 7fffffff do not fit an int and also end in IOException.
      return Integer.parseInt(line.trim(), 16);
    }
    catch (NumberFormatException e) {
      throw new IOException("Invalid chunk size line: '" + line + "'.");
    }
  }

  /**
   * Reads the trailer of a chunked body, up to the empty line that ends it; its header fields are
   * added to the reply.
   */
  public void getChunkedFooter(InputStream in) throws IOException {
    readHeaders(in);
  }

  /**
   * Sets whether the client connection is kept open after this reply and writes the matching
   * Connection header. The connection is kept only when asked and when the client can find the end
   * of the body without the connection closing: no body, a Content-Length or a chunked body.
   * 
   * @return the keep-alive value actually applied
   */
  public boolean setKeepAlive(boolean keepAlive) {
    // A reply with no content stream counts as length-known, so a built reply without content can
    // stay keep-alive.
    boolean lengthKnown = !hasContent() || containsHeaderField("Content-Length") || "chunked".equals(getTransferEncoding());
    boolean effective = keepAlive && lengthKnown;
    String value = effective ? "Keep-Alive" : "close";
    setHeaderField("Connection", value);
    // Proxy-Connection is only rewritten when already present, never added.
    if (containsHeaderField("Proxy-Connection")) {
      setHeaderField("Proxy-Connection", value);
    }
    return effective;
  }
}
