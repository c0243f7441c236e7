package com.soldetix.ice.util.data.xml.path;

/**
 Thrown when a path string cannot be parsed or validated.
 */
public class ICEPathException extends Exception
{
  /**
   Constructs a exception with the specified detail message.
   @param value the detail message
   */
  public ICEPathException (String value)
  {
    // Only a message is carried; callers that catch another exception pass its toString as the
    // message.
    super (value);
  }

}
