/*
 * Holds one token of a path string as a type code, one of the TOKEN_ constants, plus its source
 * text. ICEPathStringTokenizer creates these, and the validator and ICEPathUtil branch on getType.
 */
package com.soldetix.ice.util.data.xml.path;

public class ICEPathToken {

  public static final int TOKEN_SEPARATOR   = 1;

  public static final int TOKEN_ATTRIBUTE_NAME   = 2;
  public static final int TOKEN_ATTRIBUTE_VALUE   = 3;
  public static final int TOKEN_ATTRIBUTE_START   = 4;
  public static final int TOKEN_ATTRIBUTE_EQUAL   = 5;


  public static final int TOKEN_OPEN_BRACKET   = 6;
  public static final int TOKEN_CLOSE_BRACKET   = 7;
  public static final int TOKEN_INDEX   = 8;
  public static final int TOKEN_FIELD   = 9;
  public static final int TOKEN_FIELD_SEPARATOR   = 10;


  public static final int TOKEN_END          = 12;
  public static final int TOKEN_UNKNOWN          = 13;

  private int type;
  private String value;
  /**
   * A token built without arguments starts as unknown, which validateToken rejects.
   */
  public ICEPathToken() {
    type = TOKEN_UNKNOWN;
    value = new String();
  }

  public ICEPathToken(int type, String value)
  {
    this.type = type;
    this.value = value;
  }

  /**
   * Wraps a single character as the token text.
   */
  public ICEPathToken(int type, char charValue)
  {
    char[] value = new char[1];
    value[0] = charValue;
    this.type = type;
    this.value = new String(value);
  }


  public int getType()
  {
    return type;
  }
  public String getValue()
  {
    return value;
  }


  public void set(ICEPathToken token)
  {
    this.value = token.getValue();
    this.type = token.getType();
  }

  /**
   * Printing a token shows only its text, not its type.
   */
  public String toString()
  {
    return value;
  }

}
