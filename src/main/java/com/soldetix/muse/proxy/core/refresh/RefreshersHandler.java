/*
 * Runs the periodic configuration refresh. `run()` loops until stopped. Each pass sleeps for the
 * configured interval, copies the registered refreshers, then calls `refresh()` on each one while
 * holding that refresher's monitor. `add()` and the copy step share the vector's lock, so
 * refreshers can be registered from other threads at any time.
 */
package com.soldetix.muse.proxy.core.refresh;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <p><b>The Refreshers Handler is the class which 'knows' the Refreshers configured to check for changes in the
 * respective configurations files.</b></p>
 */
public class RefreshersHandler implements Runnable {

  //it will always have only one instance
  private static RefreshersHandler instance = null;

  /**
   * Creates the handler on the first call; every later call returns that same object.
   */
  public static RefreshersHandler createInstance() {
    if (instance == null) instance = new RefreshersHandler();
    return instance;
  }

  /**
   * A `Vector` locks itself in `addElement`, which is why `run()` synchronizes on this object
   * while copying it.
   */
  private Vector<Refresher> availableRefreshers = null;

  private boolean mustStop = false;

  private RefreshersHandler() {
    availableRefreshers = new Vector<Refresher>();
  }

  public void add(Refresher refresher) {
    availableRefreshers.addElement(refresher);
  }

  /**
   * The interval is read on every pass, so a changed value applies at the next sleep.
   * `Thread.sleep` takes it as milliseconds.
   */
  public long getRefreshInterval() {
    return MuseProxy.getOptions().getLong("REFRESH_INTERVAL");
  }

  public void run() {
    Thread.currentThread().setName("RefreshersHandler");
    while (!mustStop) {
      try {
        try {
          Thread.sleep(getRefreshInterval());
        } catch (InterruptedException ie) {
          MuseProxy.log(ICELog.NOTICE, this, "Refreshers Handler was interrupted. Stopping ...");
          mustStop = true;
        } catch (Throwable th) {
          MuseProxy.log(ICELog.NOTICE, this, MuseProxyServerUtils.getStackTrace(th));
          mustStop = true;
        }

        if (mustStop) continue;

        // getting the current refreshers list
        List <Refresher> currentRefreshersList = new ArrayList<Refresher>();
        // Copying first means the vector's lock is not held while refreshers run. A refresher
        // added mid-pass is called from the next pass.
        synchronized (availableRefreshers) {
          currentRefreshersList.addAll(availableRefreshers);
        }

        for (Refresher currentRefresher : currentRefreshersList) {
          try {
            // Other code that locks the same refresher cannot run alongside its refresh.
            synchronized (currentRefresher) {
              currentRefresher.refresh();
            }
          } catch (Exception e) {
            MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
          }
        }
      } catch (Throwable th) {
        // This is logged without setting `mustStop`, so the thread keeps looping.
        MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(th));
      }
    }
  }
}
