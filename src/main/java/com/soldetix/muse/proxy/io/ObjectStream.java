package com.soldetix.muse.proxy.io;

import com.soldetix.muse.proxy.util.ReusableThread;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded queue between one writer thread and one reader thread; each end stops waiting once the
 * other end's thread has died or moved on to other work.
 */
class ObjectStream
{

  protected BlockingQueue<Object> objects = null;

  protected Thread readThread = null;
  protected Runnable readThreadRunnable = null;
  protected boolean readClosed = false;

  protected Thread writeThread = null;
  protected Runnable writeThreadRunnable = null;
  protected boolean writeClosed = false;

  //the synchronized variable
  private Object lock = new Object();

  /**
   * The maximum number of objects in the queue.
   * The default value is -1.
   */
  private int maxObjects = -1;

  /**
   * The amount of time to wait in one cycle of a read call for an Object to become available.
   * The default value is -1.
   */
  private long cycleReadTimeout = -1;

  /**
   * The amount of time to wait in one cycle of a write call if the queue is full.
   * The default value is -1.
   */
  private long cycleWriteTimeout = -1;

  /**
   * The ObjectStream is created using the ObjectStreamFactory. Must set the
   * maximum number of stored objects, the read and write timeout before
   * calling this method.
   */
  void init()
  {
    // Capacity must be at least 1; the default of -1 makes ArrayBlockingQueue throw
    // IllegalArgumentException.
    objects = new ArrayBlockingQueue<Object>(getMaxObjects());
  }

  /**
   * Read an Object from the stream.
   * In case the stream is closed it will return null.
   */
  public Object read() throws IOException
  {
    // The first thread that reads becomes the reader; the writer checks whether it is alive
    // through isRunning.
    if(readThread == null)
    {
      synchronized (lock)
      {
        readThread = Thread.currentThread();
        if(readThread instanceof ReusableThread)
        {
          readThreadRunnable = ((ReusableThread)readThread).getRunnable();
        }
      }
    }

    if(readClosed)
    {
      return null;
    }

    Object obj = null;

    try
    {
      boolean again = true;
      while(again)
      {
        again = false;
        // Waits at most one cycle so that writer liveness is checked between waits instead of
        // blocking forever.
        obj = objects.poll(getCycleReadTimeout(), TimeUnit.MILLISECONDS);
        if(obj == ObjectStreamClosedMarker.INSTANCE)
        {
          readClosed = true;
          return null;
        }
        else
        if(obj == null)
        {
          if(writeClosed)
          {
            readClosed = true;
            return null;
          }
          else
          {
            // check if thread is still alive
            synchronized (lock)
            {
              // With no writer yet, keeps waiting; a writer that has died or been reused ends the
              // read with null, just like a close.
              if(writeThread == null || isRunning(writeThread, writeThreadRunnable))
              {
                again = true;
              }
            }
          }
        }
      }
      return obj;
    }
    catch(InterruptedException e)
    {
      throw new InterruptedIOException();
    }
  }

  public void write(Object object) throws IOException
  {
    if(object == null)
    {
      return ;
    }

    if(writeThread == null)
    {
      synchronized (lock)
      {
        writeThread = Thread.currentThread();
        if(writeThread instanceof ReusableThread)
        {
          writeThreadRunnable = ((ReusableThread)writeThread).getRunnable();
        }
      }
    }

    if(writeClosed)
    {
      return ;
    }

    // check if thread is still alive
    synchronized (lock)
    {
      // Fails at once when the reader has gone, so the writer does not fill a queue that nobody
      // drains.
      if(readThread != null && !isRunning(readThread, readThreadRunnable))
      {
        writeClosed = true;
      }
    }
    if(writeClosed)
    {
      throw new IOException("The Client (browser) has closed the connection.");
    }

    try
    {
      boolean again = true;
      while(again)
      {
        again = false;
        // On a full queue it retries cycle by cycle while the reader is alive; if the reader is
        // gone, the object is dropped without an exception.
        if(!objects.offer(object, getCycleWriteTimeout(), TimeUnit.MILLISECONDS))
        {
          // The offer operation failed because the objects queue is full
          // check if thread is still alive
          synchronized (lock)
          {
            if(readThread == null || isRunning(readThread, readThreadRunnable))
            {
              again = true;
            }
          }
        }
      }
    }
    catch(InterruptedException e)
    {
      throw new InterruptedIOException();
    }
  }

  /**
   * A ReusableThread counts as running only while it still executes the Runnable it had when it
   * was recorded; a null Runnable means it is idle.
   */
  private boolean isRunning(Thread thread, Runnable initialRunnable)
  {
    if(thread == null)
    {
      return false;
    }

    if(!thread.isAlive())
    {
      return false;
    }

    if(thread instanceof ReusableThread)
    {
      ReusableThread readReusableThread = (ReusableThread)thread;
      Runnable currentRunnable = readReusableThread.getRunnable();
      if(currentRunnable == null)
      {
        return false;
      }
      if(initialRunnable != null && currentRunnable != initialRunnable)
      {
        // thread was reused
        return false;
      }
    }

    return true;
  }


  public void flush() throws IOException
  {
  }

  public void close() throws IOException
  {
    if(writeThread == null)
    {
      synchronized (lock)
      {
        writeThread = Thread.currentThread();
        if(writeThread instanceof ReusableThread)
        {
          writeThreadRunnable = ((ReusableThread)writeThread).getRunnable();
        }
      }
    }

    if(writeClosed)
    {
      return ;
    }

    // Only sets a flag; no marker is queued, so a reader notices the close only when a poll times
    // out.
    writeClosed = true;
  }

  public int getMaxObjects()
  {
    return maxObjects;
  }

  public void setMaxObjects(int maxObjects)
  {
    this.maxObjects = maxObjects;
  }

  public long getCycleReadTimeout()
  {
    return cycleReadTimeout;
  }

  public void setCycleReadTimeout(long cycleReadTimeout)
  {
    this.cycleReadTimeout = cycleReadTimeout;
  }

  public long getCycleWriteTimeout()
  {
    return cycleWriteTimeout;
  }

  public void setCycleWriteTimeout(long cycleWriteTimeout)
  {
    this.cycleWriteTimeout = cycleWriteTimeout;
  }

}
