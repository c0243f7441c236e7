/*
 * Turns a stream of ByteArray chunks from an InputObjectStream into a plain InputStream. The
 * current chunk is kept in bytes, with its valid length and a read position, and is dropped once
 * used up so the next read pulls a new one. Chunks with no valid bytes are skipped. A null from
 * the object stream, meaning closed, ends the stream. Any object other than a ByteArray raises an
 * IOException.
 */
package com.soldetix.muse.proxy.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads the bytes of the ByteArray objects
 * received from an InputObjectStream.
 */
public class ObjectStreamToInputStream extends InputStream
{

  protected InputObjectStream in;

  protected byte[] bytes = null;
  /**
   * Number of valid bytes in the current chunk, taken from the ByteArray offset field rather than
   * from the array length.
   */
  protected int effectiveBytesNumber = 0;
  protected int index = 0;

  public ObjectStreamToInputStream(InputObjectStream in)
  {
    this.in = in;
  }

  public int read() throws IOException
  {
    int result = -1;
    boolean again = true;
    while(again)
    {
      again = false;
      if(bytes == null)
      {
        index = 0;
        Object obj = in.read();
        if(obj == null)
        {
          return result;
        }
        else
        if(obj instanceof ByteArray)
        {
          ByteArray byteArray = (ByteArray)obj;
          bytes = byteArray.bytes;
          effectiveBytesNumber = byteArray.offset;
        }
        else
        {
          throw new IOException("Unknown Object " + obj.toString());
        }
      }
      // An empty chunk holds no data, so it is released and the loop pulls the next object.
      if(effectiveBytesNumber <= 0)
      {
        bytes = null;
        effectiveBytesNumber = 0;
        index = 0;
        again = true;
      }
      else
      {
        result = bytes[index++];
        if(index >= effectiveBytesNumber)
        {
          bytes = null;
          effectiveBytesNumber = 0;
          index = 0;
        }
        // Masks to 0..255 so a stored byte of -1 is returned as 255 and is not mistaken for end of
        // stream.
        result = result & 0xFF;
      }
    }

    return result;
  }

  public int read(byte b[], int off, int len) throws IOException
  {
    if(b == null)
    {
      throw new NullPointerException();
    }
    else
    if(off < 0 || len < 0 || len > b.length - off)
    {
      throw new IndexOutOfBoundsException();
    }

    // A zero-length request returns 0 without taking a chunk from the object stream.
    if(len == 0)
    {
      return 0;
    }

    int bytesTransferred = 0;
    int bytesToTransfer = 0;
    int availableBytesToTransfer = 0;
    boolean foundData = false;

    boolean again = true;
    while(again)
    {
      again = false;
      if(bytes == null)
      {
        index = 0;
        Object obj = in.read();
        if(obj == null)
        {
          break ;
        }
        else
        if(obj instanceof ByteArray)
        {
          ByteArray byteArray = (ByteArray)obj;
          bytes = byteArray.bytes;
          effectiveBytesNumber = byteArray.offset;
        }
        else
        {
          throw new IOException("Unknown Object " + obj.toString());
        }
      }

      if(effectiveBytesNumber <= 0)
      {
        bytes = null;
        effectiveBytesNumber = 0;
        index = 0;
        again = true;
      }
      else
      {
        // from the buffer
        bytesToTransfer = len - bytesTransferred;
        availableBytesToTransfer = effectiveBytesNumber - index;
        if(bytesToTransfer > 0 && availableBytesToTransfer > 0)
        {
          // Copies whichever is smaller, the bytes still wanted or the bytes left in the chunk;
          // for example, with len 10 and a 4-byte chunk at index 0, four bytes are copied and the
          // chunk is released.
          if(bytesToTransfer > availableBytesToTransfer)
          {
            bytesToTransfer = availableBytesToTransfer;
          }

          System.arraycopy(bytes, index, b, off + bytesTransferred, bytesToTransfer);
          bytesTransferred += bytesToTransfer;
          index += bytesToTransfer;

          foundData = true;
        }
        if(index >= effectiveBytesNumber)
        {
          bytes = null;
          effectiveBytesNumber = 0;
          index = 0;
        }
        // Keeps pulling chunks until len bytes are filled, so a short count is returned only when
        // the stream ends.
        if(bytesTransferred < len)
        {
          again = true;
        }
      }
    }

    // -1 only when the stream ended before any byte was copied; a partial read still returns its
    // count.
    if(!foundData)
    {
      return -1;
    }
    else
    {
      return bytesTransferred;
    }
  }

}
