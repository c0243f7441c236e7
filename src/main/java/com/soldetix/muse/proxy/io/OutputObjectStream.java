package com.soldetix.muse.proxy.io;

import java.io.IOException;

/**
 * The writing end of an ObjectStream; built from an InputObjectStream it writes into that reader's
 * queue.
 */
public class OutputObjectStream
{

  private ObjectStream objectStream = null;

  public OutputObjectStream(InputObjectStream in) throws IOException
  {
    objectStream = in.getObjectStream();
  }

  public OutputObjectStream()
  {
    objectStream = ObjectStreamFactory.createObjectStream();
  }

  public void write(Object obj) throws IOException
  {
    objectStream.write(obj);
  }

  public void flush() throws IOException
  {
    objectStream.flush();
  }

  public void close() throws IOException
  {
    objectStream.close();
  }

  /**
   * Returns the underlying stream, shared with a connected InputObjectStream.
   * It's for internal use and is not part of the API.
   */
  ObjectStream getObjectStream()
  {
    return objectStream;
  }

}
