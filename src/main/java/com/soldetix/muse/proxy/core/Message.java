package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An HTTP message: the status line (request line or reply status line), the header fields and the
 * state the proxy attaches to it while handling it (attributes, byte counters, the client and
 * navigation sessions, the handler). Header names are case-insensitive (see Key); a name may hold
 * several values, kept in the order they were added. Header fields taken out of the message are
 * kept aside and can still be read through the getRemovedHeader... methods.
 */
public class Message implements Cloneable {

  /** Hop-by-hop headers (RFC 2616, 13.5.1) that a proxy must not forward; Transfer-Encoding is left
   * out because the body is relayed in its original coding. */
  private static final String[] HOP_BY_HOP_HEADERS = { "Connection", "Keep-Alive", "Proxy-Connection", "Proxy-Authenticate",
      "Proxy-Authorization", "TE", "Trailers", "Upgrade" };

  /** The handler serving the connection this message belongs to. */
  public Handler handler = null;

  /** The request line of a request, the status line of a reply. */
  public String statusLine = null;

  /**
   * Keeps the order in which names were first added. Every access takes the lock of this map.
   */
  private final Map<Key, Vector<String>> headers = new LinkedHashMap<Key, Vector<String>>();

  /**
   * Guarded by the lock of headers, not by its own.
   */
  private final Map<Key, Vector<String>> removedHeaders = new LinkedHashMap<Key, Vector<String>>();

  /**
   * Iterating a synchronized map needs its lock held, so getAttributes returns a copy.
   */
  private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());

  /**
   * The add methods synchronize on this message; the plain getters and setters take no lock.
   */
  private long initialSize = 0;

  private long finalSize = 0;

  private ClientSession session = null;

  private String navigationSessionID = null;

  private File temporaryFilePostData = null;

  private boolean delete = false;

  // ---------------------------------------------------------------- reading and writing

  /**
   * Reads one line of text (ISO-8859-1) ending with LF or CRLF; the line end is not returned.
   * 
   * @throws EOFException when the stream ends before any byte of the line
   */
  public String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream(128);
    int c;
    boolean readSomething = false;
    // One read() call per byte; the loop stops at LF, so the next header line is left in the
    // stream.
    while ((c = in.read()) != -1) {
      readSomething = true;
      if (c == '\n') {
        break;
      }
      line.write(c);
    }
    // A lone LF counts as a read byte, so an empty line gives "" rather than EOF; a stream that
    // ends after some bytes gives the partial line.
    if (!readSomething) {
      throw new EOFException("End of stream while reading a line.");
    }
    byte[] bytes = line.toByteArray();
    int length = bytes.length;
    // Only one CR is dropped, e.g. "a\r\r\n" gives "a\r".
    if (length > 0 && bytes[length - 1] == '\r') {
      length--;
    }
    // ISO-8859-1 maps each byte to one char, so any byte sequence can be read.
    return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
  }

  /**
   * Reads header lines up to the empty line that ends them. A line starting with a space or a tab
   * continues the previous header value.
   */
  public void readHeaders(InputStream in) throws IOException {
    String line;
    String lastName = null;
    // The empty line ends the loop; if the stream ends first, readLine throws EOFException.
    while ((line = readLine(in)).length() > 0) {
      // A continuation is joined with one space, e.g. "X: a" then "\t b" gives "a b". With no
      // header before it, the line is treated as an ordinary header line.
      if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && lastName != null) {
        Vector<String> values = headers.get(new Key(lastName));
        if (values != null && !values.isEmpty()) {
          int last = values.size() - 1;
          values.set(last, values.get(last) + " " + line.trim());
        }
        continue;
      }
      int colon = line.indexOf(':');
      // A line with no colon or an empty name is skipped; lastName stays as it was, so a later
      // continuation line still joins the header before it.
      if (colon <= 0) {
        // not a header line: ignored
        continue;
      }
      lastName = line.substring(0, colon).trim();
      addHeaderField(lastName, line.substring(colon + 1).trim());
    }
  }

  /**
   * Writes the status line, the header fields and the empty line that ends them.
   */
  public void write(OutputStream out) throws IOException {
    // Characters outside ISO-8859-1 are written as '?'.
    out.write(toString().getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }

  /**
   * The message head as sent: status line, header lines and the closing empty line.
   */
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    if (statusLine != null) {
      buffer.append(statusLine).append("\r\n");
    }
    synchronized (headers) {
      for (Map.Entry<Key, Vector<String>> entry : headers.entrySet()) {
        // Each value is written on its own line, e.g. two Set-Cookie values give two lines.
        for (String value : entry.getValue()) {
          buffer.append(entry.getKey().toString()).append(": ").append(value).append("\r\n");
        }
      }
    }
    // The empty line is always written, even with no status line and no headers.
    buffer.append("\r\n");
    return buffer.toString();
  }

  // ---------------------------------------------------------------- status line

  public String getStatusLine() {
    return statusLine;
  }

  public void setStatusLine(String statusLine) {
    this.statusLine = statusLine;
  }

  // ---------------------------------------------------------------- header fields

  public boolean containsHeaderField(String name) {
    synchronized (headers) {
      return headers.containsKey(new Key(name));
    }
  }

  /**
   * The first value of the header, or null when it is absent.
   */
  public String getHeaderField(String name) {
    synchronized (headers) {
      Vector<String> values = headers.get(new Key(name));
      return (values == null || values.isEmpty()) ? null : values.firstElement();
    }
  }

  /**
   * The value at the index.
   * 
   * @throws ArrayIndexOutOfBoundsException when the header has no value at that index
   */
  public String getHeaderField(String name, int index) {
    synchronized (headers) {
      Vector<String> values = headers.get(new Key(name));
      if (values == null) {
        // A missing header gives the same exception as an index past the last value.
        throw new ArrayIndexOutOfBoundsException(index);
      }
      return values.elementAt(index);
    }
  }

  public int getHeaderValueCount(String name) {
    synchronized (headers) {
      Vector<String> values = headers.get(new Key(name));
      return values == null ? 0 : values.size();
    }
  }

  /**
   * The header names, in the order they were first added.
   */
  public Enumeration<String> getHeaders() {
    // A copy, so later changes to the headers do not affect the enumeration.
    Vector<String> names = new Vector<String>();
    synchronized (headers) {
      for (Key key : headers.keySet()) {
        names.addElement(key.toString());
      }
    }
    return names.elements();
  }

  /**
   * The headers as a table name to value; several values of one name are joined with ", ".
   */
  public Hashtable<String, String> getHeadersHash() {
    Hashtable<String, String> table = new Hashtable<String, String>();
    synchronized (headers) {
      for (Map.Entry<Key, Vector<String>> entry : headers.entrySet()) {
        StringBuilder value = new StringBuilder();
        // For example, "Accept: a" and "Accept: b" give "a, b".
        for (String currentValue : entry.getValue()) {
          if (value.length() > 0) {
            value.append(", ");
          }
          value.append(currentValue);
        }
        table.put(entry.getKey().toString(), value.toString());
      }
    }
    return table;
  }

  /**
   * Adds a value to the header, after any value it already has.
   */
  public void addHeaderField(String name, String value) {
    synchronized (headers) {
      Key key = new Key(name);
      Vector<String> values = headers.get(key);
      if (values == null) {
        values = new Vector<String>();
        // A new name goes at the end of the order; an existing one keeps its place.
        headers.put(key, values);
      }
      values.addElement(value);
    }
  }

  /**
   * Replaces every value of the header with this one.
   */
  public void setHeaderField(String name, String value) {
    synchronized (headers) {
      Key key = new Key(name);
      Vector<String> values = headers.get(key);
      if (values == null) {
        values = new Vector<String>();
        headers.put(key, values);
      }
      // The name keeps its place in the order; only its values are replaced.
      values.clear();
      values.addElement(value);
    }
  }

  public void setHeaderField(String name, int value) {
    setHeaderField(name, String.valueOf(value));
  }

  /**
   * Replaces all the values of the header with the given one, like setHeaderField.
   */
  public void setHeaderFields(String name, String value) {
    setHeaderField(name, value);
  }

  /**
   * Removes the header; its values are kept among the removed header fields.
   */
  public void removeHeaderField(String name) {
    synchronized (headers) {
      Vector<String> values = headers.remove(new Key(name));
      if (values != null) {
        Key key = new Key(name);
        Vector<String> removed = removedHeaders.get(key);
        // The value Vector is moved there, not copied. Values removed again later are appended
        // after the earlier ones.
        if (removed == null) {
          removedHeaders.put(key, values);
        }
        else {
          removed.addAll(values);
        }
      }
    }
  }

  /**
   * Removes the hop-by-hop headers and the headers named in the Connection header.
   */
  public void removeHopByHopHeaders() {
    List<String> names = new ArrayList<String>();
    // For example, "Connection: close, X-Foo" removes X-Foo and Connection itself; "close" and
    // "keep-alive" are skipped because they are options, not header names.
    int count = getHeaderValueCount("Connection");
    for (int i = 0; i < count; i++) {
      StringTokenizer tokenizer = new StringTokenizer(getHeaderField("Connection", i), ",");
      while (tokenizer.hasMoreTokens()) {
        String name = tokenizer.nextToken().trim();
        if (name.length() > 0 && !"close".equalsIgnoreCase(name) && !"keep-alive".equalsIgnoreCase(name)) {
          names.add(name);
        }
      }
    }
    for (String name : HOP_BY_HOP_HEADERS) {
      names.add(name);
    }
    for (Iterator<String> iterator = names.iterator(); iterator.hasNext();) {
      String name = iterator.next();
      // Each check and removal takes the headers lock separately, so the whole pass is not one
      // atomic step.
      if (containsHeaderField(name)) {
        removeHeaderField(name);
      }
    }
  }

  public boolean containsRemovedHeaderField(String name) {
    synchronized (headers) {
      return removedHeaders.containsKey(new Key(name));
    }
  }

  /**
   * The first removed value of the header, or null.
   */
  public String getRemovedHeaderField(String name) {
    synchronized (headers) {
      Vector<String> values = removedHeaders.get(new Key(name));
      return (values == null || values.isEmpty()) ? null : values.firstElement();
    }
  }

  /**
   * @throws ArrayIndexOutOfBoundsException when no removed value is at that index
   */
  public String getRemovedHeaderField(String name, int index) {
    synchronized (headers) {
      Vector<String> values = removedHeaders.get(new Key(name));
      if (values == null) {
        throw new ArrayIndexOutOfBoundsException(index);
      }
      return values.elementAt(index);
    }
  }

  public int getRemovedHeaderValueCount(String name) {
    synchronized (headers) {
      Vector<String> values = removedHeaders.get(new Key(name));
      return values == null ? 0 : values.size();
    }
  }

  // ---------------------------------------------------------------- attributes

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  /**
   * Sets the attribute; a null value removes it.
   */
  public void setAttribute(String name, Object value) {
    // Because null values are never stored, a null from getAttribute always means the attribute is
    // absent.
    if (value == null) {
      attributes.remove(name);
    }
    else {
      attributes.put(name, value);
    }
  }

  public void setAttribute(String name, boolean value) {
    setAttribute(name, Boolean.valueOf(value));
  }

  public Object removeAttribute(String name) {
    return attributes.remove(name);
  }

  /**
   * A copy of the attributes, safe to iterate.
   */
  public Map<String, Object> getAttributes() {
    synchronized (attributes) {
      return new HashMap<String, Object>(attributes);
    }
  }

  // ---------------------------------------------------------------- sizes

  /** Bytes of the message as received. */
  public long getInitialSize() {
    return initialSize;
  }

  public void setInitialSize(long initialSize) {
    this.initialSize = initialSize;
  }

  /**
   * Synchronized so that concurrent additions are not lost.
   */
  public synchronized void addBytesToInitialSize(long bytes) {
    initialSize += bytes;
  }

  /** Bytes of the message as sent on. */
  public long getFinalSize() {
    return finalSize;
  }

  public void setFinalSize(long finalSize) {
    this.finalSize = finalSize;
  }

  public synchronized void addBytesToFinalSize(long bytes) {
    finalSize += bytes;
  }

  // ---------------------------------------------------------------- handler and sessions

  public Handler getHandler() {
    return handler;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  public ClientSession getSession() {
    return getSession(false);
  }

  /**
   * The client session of the message; when there is none and <code>create</code> is true a new
   * one is made by the session manager.
   */
  public ClientSession getSession(boolean create) {
    // With no session manager, the result is null even when create is true.
    if (session == null && create && MuseProxy.getSessionManager() != null) {
      session = MuseProxy.getSessionManager().newSession(this);
    }
    return session;
  }

  public void setSession(ClientSession session) {
    this.session = session;
  }

  public String getNavigationSessionID() {
    return navigationSessionID;
  }

  public void setNavigationSessionID(String navigationSessionID) {
    this.navigationSessionID = navigationSessionID;
  }

  public NavigationSession getNavigationSession() {
    return getNavigationSession(false);
  }

  /**
   * The navigation session with the message's navigation session ID, in its client session. When
   * it is missing and <code>create</code> is true, the client session and the navigation session
   * are created.
   */
  public NavigationSession getNavigationSession(boolean create) {
    // Without a navigation session ID the result is null, even when create is true.
    if (navigationSessionID == null) {
      return null;
    }
    ClientSession clientSession = getSession(create);
    if (clientSession == null) {
      return null;
    }
    NavigationSession navigationSession = clientSession.getNavigationSession(navigationSessionID);
    if (navigationSession == null && create) {
      navigationSession = clientSession.addNavigationSession(this, navigationSessionID);
    }
    return navigationSession;
  }

  // ---------------------------------------------------------------- POST data kept in a file

  /**
   * The temporary file holding POST data kept for a later replay, or null.
   */
  public File getTemporaryFilePostData() {
    return temporaryFilePostData;
  }

  public void setTemporaryFilePostData(File temporaryFilePostData) {
    this.temporaryFilePostData = temporaryFilePostData;
  }

  /**
   * Marks the temporary POST data file for deletion when the message is no longer used (JVM exit at
   * the latest).
   */
  public void setDelete(boolean delete) {
    this.delete = delete;
    // Only the file set at this moment is registered. deleteOnExit cannot be undone, so a later
    // setDelete(false) does not keep the file.
    if (delete && temporaryFilePostData != null) {
      temporaryFilePostData.deleteOnExit();
    }
  }

  public boolean isDelete() {
    return delete;
  }

  /**
   * A shallow copy; the header tables are copied, the sessions and handler are shared.
   */
  @Override
  public Message clone() {
    // Always builds a plain Message; a subclass gets its own type from clone only by overriding it
    // and calling copyTo.
    Message message = new Message();
    copyTo(message);
    return message;
  }

  /**
   * Copies the state of this message into another one.
   */
  protected void copyTo(Message message) {
    message.handler = handler;
    message.statusLine = statusLine;
    synchronized (headers) {
      for (Map.Entry<Key, Vector<String>> entry : headers.entrySet()) {
        // The value lists are copied, so changing one message's headers does not change the
        // other's; Key objects are shared.
        message.headers.put(entry.getKey(), new Vector<String>(entry.getValue()));
      }
      for (Map.Entry<Key, Vector<String>> entry : removedHeaders.entrySet()) {
        message.removedHeaders.put(entry.getKey(), new Vector<String>(entry.getValue()));
      }
    }
    // The map is copied, but the attribute values are shared objects.
    message.attributes.putAll(getAttributes());
    message.initialSize = initialSize;
    message.finalSize = finalSize;
    message.session = session;
    message.navigationSessionID = navigationSessionID;
    // Both messages point to the same file, and setDelete on either one registers that file.
    message.temporaryFilePostData = temporaryFilePostData;
    message.delete = delete;
  }
}
