package com.soldetix.muse.proxy.io;

/**
 * The marker that closes an ObjectStream.
 */
public class ObjectStreamClosedMarker
{
  
  /**
   * The object that is written in an object stream so that the stream to be marked as 'closed'.
   * When this marker reaches the read method of an object stream the method returns null as
   * specified by the InputObjectStream.
   */
  public static final ObjectStreamClosedMarker INSTANCE = new ObjectStreamClosedMarker();

  /**
   * The constructor is private. This marker (object) that closes an ObjectStream must be unique.
   */
  private ObjectStreamClosedMarker()
  {
  }
  
}
