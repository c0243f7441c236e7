/*
 * Builds an ObjectStream whose queue capacity and per-cycle read and write waits come from the
 * proxy options.
 */
package com.soldetix.muse.proxy.io;

import com.soldetix.muse.proxy.core.MuseProxy;

public class ObjectStreamFactory
{
  
  /**
   * Creates an ObjectStream configured from the proxy options.
   */
  public static ObjectStream createObjectStream()
  {
    ObjectStream objectStream = new ObjectStream();

    objectStream.setMaxObjects(MuseProxy.getOptions().getInteger("OBJECTS_STREAM_MAX_OBJECT_SIZE"));
    objectStream.setCycleReadTimeout(MuseProxy.getOptions().getLong("OBJECTS_STREAM_CYCLE_READ_TIMEOUT"));
    objectStream.setCycleWriteTimeout(MuseProxy.getOptions().getLong("OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT"));

    // Must come after the setters, because init sizes the bounded queue from the max-objects
    // value.
    objectStream.init();

    return objectStream;
  }
  
}
