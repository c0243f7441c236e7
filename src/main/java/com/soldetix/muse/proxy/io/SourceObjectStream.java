/*
 * Runs as a task that reads an InputStream and writes it into the shared object stream as
 * ByteArray chunks. Reading stops at end of input, on any exception, or when a known source length
 * is used up. After that it always writes the closed marker and closes, so the reader's read
 * returns null.
 */
package com.soldetix.muse.proxy.io;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.ObjectInfo;

import java.io.IOException;
import java.io.InputStream;

public class SourceObjectStream extends OutputObjectStream implements Runnable, ObjectInfo
{
 
  protected InputStream src;

  protected int sourceLength = 0;

  public SourceObjectStream(InputObjectStream in) throws IOException
  {
    super(in);
  }

  public void setSourceInputStream(InputStream src)
  {
    this.src = src;
  }

  public void setSourceLength(int len)
  {
    sourceLength = len;
  }

  public void run()
  {
    try
    {
      ByteArray array = null;

      int lenArry = 0;

      int lenghtRead = 0;

      int maxLength = MuseProxy.getOptions().getInteger("OBJECTS_STREAM_MAX_OBJECT_SIZE");

      while(true)
      {
        lenArry = maxLength;
        // With a known length of 100 and a max size of 64, the chunks are 64 and then 36, after
        // which the length reaches 0.
        if(sourceLength > 0)
        {
          lenArry = Math.min(sourceLength, maxLength);
        }
        array = new ByteArray(lenArry);
        lenghtRead = src.read(array.bytes);

        if(lenghtRead > 0)
        {
          // The offset records how many bytes in the chunk are valid.
          array.offset = lenghtRead;
          write(array);
          array = null;
          if(sourceLength > 0) // the size of the source is known
          {
            sourceLength -= lenghtRead;
            if(sourceLength == 0)
            {
              break;
            }
          }
        }
        else
        {
          break;
        }
      }
    }
    catch(Exception e)
    {
      // the stream is marked as closed below
    }
    finally
    {
      // Runs after errors too, so the reader is never left waiting without an end marker.
      try
      {
        write(ObjectStreamClosedMarker.INSTANCE);
      }
      catch(IOException e)
      {
      }

      try
      {
        close();
      }
      catch(IOException e)
      {
      }
    }
  }

  public void appendObjectInfo(StringBuilder details)
  {
    details.append("src: " + src + "\n");
    details.append("sourceLength: " + sourceLength + "\n");
  }

}
