package com.soldetix.muse.proxy.io;

import java.io.IOException;

/**
 * The reading end of an ObjectStream; built from an OutputObjectStream it shares that stream's
 * queue, so both ends see the same objects.
 */
public class InputObjectStream
{
  
  private ObjectStream objectStream = null;
  
  public InputObjectStream(OutputObjectStream out) throws IOException
  {
    objectStream = out.getObjectStream();
  }
  
  public InputObjectStream()
  {
    objectStream = ObjectStreamFactory.createObjectStream();
  }
  
  /**
   * Read an Object from the stream.
   * In case the stream is closed it will return null.
   */
  public Object read() throws IOException
  {
    return objectStream.read();
  }

  /**
   * Marks the shared stream as write-closed, so a reader waiting on an empty queue returns null.
   */
  public void closeOutput() throws IOException
  {
    objectStream.close();
  }

  /**
   * Writes an object into the underlying stream. It's for internal use
   * and is not part of the API.
   */
  protected void append(Object newObject) throws IOException
  {
    objectStream.write(newObject);
  }

  /**
   * Returns the underlying stream, shared with a connected OutputObjectStream.
   * It's for internal use and is not part of the API.
   */
  ObjectStream getObjectStream()
  {
    return objectStream;
  }

}
