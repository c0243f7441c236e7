package com.soldetix.muse.proxy.core.refresh;

/**
 *
 * <p><b>An implementation of this abstract class should be able to refresh
 * the contents of one or more configuration files</b></p>
 */
public abstract class Refresher {

  /**
   * Called periodically by RefreshersHandler while holding this refresher's monitor; any exception
   * is logged and the loop continues.
   */
  public abstract void refresh() throws Exception;
}
