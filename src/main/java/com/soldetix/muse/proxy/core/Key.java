/*
 * Wraps a string as a map key whose hashing and equality ignore case, so "Host" matches "HOST".
 */
package com.soldetix.muse.proxy.core;

class Key {
  private String name = null;

  Key(String s) {
    this.name = s;
  }

  public int hashCode() {
    String s = name.toLowerCase();
    return s.hashCode();
  }

  public boolean equals(Object obj) {
    return name.equalsIgnoreCase(obj.toString());
  }

  public String toString() {
    return name;
  }
} // end class Key
