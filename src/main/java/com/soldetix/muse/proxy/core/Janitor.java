/*
 * Runs as a background thread that calls clean() on each registered Cleanable every
 * CLEANUP_INTERVAL milliseconds until it is interrupted. Cleanables can be registered through add
 * at any time. Each pass works on a copy of the list, so cleaning never holds the list's lock.
 * appendObjectInfo reports the same state for diagnostics.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.util.Cleanable;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ObjectInfo;

public class Janitor implements Runnable, ObjectInfo {
  boolean mustStop = false; // if true thread must stop

  private java.util.Vector<Cleanable> cleanableVector = new java.util.Vector<Cleanable>();

/**
 * Add a Cleanable to the set.
 * This is used by the Janitor
 */
  public void add(Cleanable c) {
    cleanableVector.addElement(c);
  }
/*=========================================
	Implements runnable
===========================================*/
  public void run(){
    // janitor is cleaning up the set.
    Thread.currentThread().setName("Janitor");
    // An interrupt or any other failure during sleep sets mustStop; the continue below then
    // returns here and ends the loop.
    while( !mustStop ){
      try{
        try{
          // The interval is reread on every pass, so a changed option applies from the next sleep;
          // a negative value makes sleep throw, which stops the thread.
          Thread.sleep(getTimeoutCheck());
        }catch(InterruptedException e){
          MuseProxy.log(ICELog.NOTICE, this, "Janitor was interrupted. Stopping ...");
          mustStop = true;
        }catch(Throwable th){
          MuseProxy.log(ICELog.NOTICE, this, MuseProxyServerUtils.getStackTrace(th));
          mustStop = true;
        }

        if(mustStop) continue;

        // clone the cleanableCollectionNodes
        java.util.List<Cleanable> currentCleanableList = new java.util.ArrayList<Cleanable>();
        // Vector's own methods lock on the Vector, so holding it here keeps add from changing the
        // list mid-copy.
        synchronized(cleanableVector)
        {
          currentCleanableList.addAll(cleanableVector);
        }
        // clean them all
        for(Cleanable currentCleanable : currentCleanableList) {
          // A failing clean() is logged, and the remaining Cleanables still run.
          try {
            currentCleanable.clean();
          } catch(Exception ex) {MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(ex));}
        }
      } catch(Throwable th){ MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(th));}
    }
  }

  public long getTimeoutCheck()
  {
    return MuseProxy.getOptions().getLong("CLEANUP_INTERVAL");
  }

  public void appendObjectInfo(StringBuilder details)
  {
    details.append("mustStop: " + mustStop + "\n");
    details.append("timeoutCheck: " + getTimeoutCheck() + "\n");
    details.append("cleanable:" + "\n");

    // clone the cleanableCollectionNodes
    java.util.List<Cleanable> currentCleanableList = new java.util.ArrayList<Cleanable>();
    synchronized(cleanableVector)
    {
      currentCleanableList.addAll(cleanableVector);
    }
    // describe them all
    for(Cleanable currentCleanable : currentCleanableList) {
      details.append("\t" + currentCleanable + "\n");
    }
  }

} // end class Janitor
