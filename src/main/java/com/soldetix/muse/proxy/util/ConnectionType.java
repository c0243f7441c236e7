package com.soldetix.muse.proxy.util;

/**
 * The side of a proxied exchange a connection belongs to: the client (browser) side or the target
 * (server or upstream proxy) side.
 */
public enum ConnectionType {
  /**
   * Each identifier equals its constant's name, so getIdentifier() and name() return the same
   * string.
   */
  CLIENT("CLIENT"),
  TARGET("TARGET");

  private final String identifier;

  private ConnectionType(String identifier) {
    this.identifier = identifier;
  }

  /**
   * The name used for this type in the statistics configuration files and admin pages.
   */
  public String getIdentifier() {
    return identifier;
  }
}
