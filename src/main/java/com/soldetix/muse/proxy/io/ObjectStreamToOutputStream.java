package com.soldetix.muse.proxy.io;

import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that groups the written bytes into ByteArray objects
 * sent to an OutputObjectStream.
 */
public class ObjectStreamToOutputStream extends OutputStream
{

  protected OutputObjectStream out;

  protected byte[] bytes = null;

  protected int index = 0;

  protected int maxByteArrayLength = 0;

  public ObjectStreamToOutputStream(OutputObjectStream out)
  {
    this.out = out;

    // Each full chunk holds exactly this many bytes; a value of 0 makes write(int) fail on an
    // empty array.
    maxByteArrayLength = MuseProxy.getOptions().getInteger("OBJECTS_STREAM_MAX_OBJECT_SIZE");
  }

  public void write(int b) throws IOException
  {
    if(bytes == null)
    {
      // allocate a new buffer
      bytes = new byte[maxByteArrayLength];
      // the index will point to next byte to be written
      index = 0;
    }

    // add the new byte
    bytes[index] = (byte)b;
    ++index;

    if(index >= bytes.length)
    {
      // The filled array is handed over and a new one is allocated next time, so the reader never
      // sees later writes to it.
      out.write(new ByteArray(bytes));
      bytes = null;
      index = 0;
    }
  }

  public void write(byte b[], int off, int len) throws IOException
  {
    if(b == null)
    {
      throw new NullPointerException();
    }
    else
    if((off < 0)
       ||
       (off > b.length)
       ||
       (len < 0)
       ||
       (off + len > b.length))
    {
      throw new IndexOutOfBoundsException();
    }

    if(len == 0)
    {
      return;
    }

    int bytesTransferred = 0;
    int bytesToTransfer = 0;
    int availableBytesToTransfer = 0;

    boolean again = true;
    while(again)
    {
      again = false;
      // initialize the buffer
      if(bytes == null)
      {
        // allocate a new buffer
        bytes = new byte[maxByteArrayLength];
        // the index will point to next byte to be written
        index = 0;
      }

      // into buffer
      bytesToTransfer = bytes.length - index;
      availableBytesToTransfer = len - bytesTransferred;
      if(bytesToTransfer > 0 && availableBytesToTransfer > 0)
      {
        if(bytesToTransfer > availableBytesToTransfer)
        {
          bytesToTransfer = availableBytesToTransfer;
        }

        System.arraycopy(b, off + bytesTransferred, bytes, index, bytesToTransfer);
        bytesTransferred += bytesToTransfer;
        index += bytesToTransfer;
      }

      if(index >= bytes.length)
      {
        // Chunks are sent only when full; a partial tail waits for flush.
        out.write(new ByteArray(bytes));
        bytes = null;
        index = 0;
      }
      if(bytesTransferred < len)
      {
        again = true;
      }
    }

  }

  public void flush() throws IOException
  {
    if(bytes != null)
    {
      if(index > 0)
      {
        ByteArray byteArray = new ByteArray(bytes, index);

        out.write(byteArray);
        bytes = null;
        index = 0;
      }
    }
  }

  public void close() throws IOException
  {
    flush();
    // Only close sends the closed marker, so a flush in mid-stream does not end the reader's stream.
    out.write(ObjectStreamClosedMarker.INSTANCE);
    out.close();
  }

}
