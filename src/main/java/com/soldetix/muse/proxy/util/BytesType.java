package com.soldetix.muse.proxy.util;

/**
 * The direction of the bytes counted for the traffic statistics: read from (in) or written to (out)
 * a connection.
 */
public enum BytesType {
  /**
   * Each identifier equals its constant's name, so getIdentifier() and name() return the same
   * string.
   */
  BYTES_IN("BYTES_IN"),
  BYTES_OUT("BYTES_OUT");

  private final String identifier;

  private BytesType(String identifier) {
    this.identifier = identifier;
  }

  /**
   * The name used for this type in the statistics configuration files and admin pages.
   */
  public String getIdentifier() {
    return identifier;
  }
}
