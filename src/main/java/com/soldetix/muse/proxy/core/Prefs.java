package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A set of named preferences (options). Values are kept as given: strings for the plain options,
 * or objects (lists, sets, maps, arrays...) computed from them. The typed getters parse the string
 * form; getString resolves ${VARIABLE} references against the system properties, getRawString does
 * not.
 */
public class Prefs implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Every read and write of this map goes through a synchronized method, so the map itself is
   * guarded by this object's monitor.
   */
  private final Map<String, Object> values = new HashMap<String, Object>();

  /**
   * No method in this class reads this flag; it only changes through setInitialized.
   */
  private boolean initialized = false;

  public Prefs() {
  }

  /**
   * True when a value (not null) is stored under the key.
   */
  public synchronized boolean exists(String key) {
    return values.get(key) != null;
  }

  public synchronized Object get(String key) {
    return values.get(key);
  }

  public synchronized void put(String key, Object value) {
    values.put(key, value);
  }

  /**
   * The string is stored unchanged, so a value such as "${MUSE_HOME}/tmp" keeps its reference and
   * getString resolves it on every read.
   */
  public void putString(String key, String value) {
    put(key, value);
  }

  public synchronized Object remove(String key) {
    return values.remove(key);
  }

  /**
   * The value as stored, in string form, with no variable resolved; null when absent.
   */
  public String getRawString(String key) {
    Object value = get(key);
    if (value == null) {
      return null;
    }
    return (value instanceof String) ? (String) value : value.toString();
  }

  /**
   * The value in string form with its ${VARIABLE} references resolved from the system properties
   * (for example ${MUSE_HOME}); null when absent.
   */
  public String getString(String key) {
    return ICEConfiguration.resolveVariables(getRawString(key));
  }

  /**
   * "true" in any case gives TRUE; any other value, or none, gives FALSE.
   */
  public Boolean getBoolean(String key) {
    Object value = get(key);
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    // Boolean.valueOf(null) gives FALSE, and a stored non-Boolean object is judged by its string
    // form, so " TRUE " becomes TRUE after the trim.
    return Boolean.valueOf(value == null ? null : getString(key).trim());
  }

  /**
   * The value parsed as an Integer; null when absent or not a number.
   */
  public Integer getInteger(String key) {
    Object value = get(key);
    if (value instanceof Integer) {
      return (Integer) value;
    }
    if (value == null) {
      return null;
    }
    try {
      // A stored Long or other object goes through its string form, so 5000000000 overflows an
      // int, throws, and gives null instead of a wrapped value.
      return Integer.valueOf(getString(key).trim());
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * The value parsed as a Long; null when absent or not a number.
   */
  public Long getLong(String key) {
    Object value = get(key);
    if (value instanceof Long) {
      return (Long) value;
    }
    if (value == null) {
      return null;
    }
    try {
      // Trimming lets " 42 " parse as 42 instead of failing.
      return Long.valueOf(getString(key).trim());
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  @Override
  public synchronized String toString() {
    // Synchronized so the map cannot change while it is being printed.
    return values.toString();
  }
}
