/*
 * Pairs a name with a single char code; the int constructor narrows the value with a cast.
 */
package com.soldetix.muse.install.ismp;

public class Entity
{
  public String name;
  public char code;

  public Entity(String name, char code)
  {
    this.name = name;
    this.code = code;
  }

  public Entity(String name, int code)
  {
    this.name = name;
    this.code = (char)code;
  }
}
