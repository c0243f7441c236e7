package com.soldetix.muse.proxy.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose internal buffer can be read without the copy toByteArray makes.
 */
public class CustomByteArrayOutputStream
  extends ByteArrayOutputStream
{
  /**
   * Creates a new <code>ByteArrayOutputStream</code>. The buffer capacity is
   * initially 32 bytes, though its size increases if necessary.
   */
  public CustomByteArrayOutputStream()
  {
    super();
  }
  
  /**
   * Creates a new <code>ByteArrayOutputStream</code>, with a buffer capacity of
   * the specified size, in bytes.
   * 
   * @param size the initial size.
   * @exception IllegalArgumentException if size is negative.
   */
  public CustomByteArrayOutputStream(int size)
  {
    super(size);
  }

  /**
   * Return a reference to the byte buffer.
   */
  public byte[] getBuffer()
  {
    // The array is the live internal buffer, not a copy, and may be longer than the data written;
    // only the first size() bytes are valid.
    return buf;
  }
  
}
