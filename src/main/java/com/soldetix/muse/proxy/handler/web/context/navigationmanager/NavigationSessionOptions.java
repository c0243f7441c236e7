package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.core.MuseProxy;

/**
 * Holds per-module navigation session settings; each field starts at its matching constant and
 * only the setters change it.
 */
public class NavigationSessionOptions {
  /**
   * Milliseconds: 30 * 60 * 1000 = 1,800,000, i.e. 30 minutes of inactivity.
   */
  public static final long DEFAULT_NAVIGATION_SESSION_TIMEOUT = 30 * 60 * 1000;// 30min;
  public static final NavigationSessionProcessor.OnExpiry DEFAULT_ON_EXPIRY = NavigationSessionProcessor.OnExpiry.REDIRECT;
  public static final NavigationSessionProcessor.OnMissingID DEFAULT_ON_MISSING_ID = NavigationSessionProcessor.OnMissingID.REDIRECT;
  public static final NavigationSessionProcessor.OnUrlMatchFail DEFAULT_ON_URL_MATCH_FAIL = NavigationSessionProcessor.OnUrlMatchFail.REDIRECT;
  public static final boolean USE_CONTENT_ENCODING = false;
  /**
   * Size threshold 2097152 = 2 * 1024 * 1024, i.e. 2 MiB.
   */
  public static final long USE_TMP_FILE_STREAM_AFTER = 2097152L;

  private long navigationSessionTimeout = DEFAULT_NAVIGATION_SESSION_TIMEOUT;
  private NavigationSessionProcessor.OnExpiry onExpiry = DEFAULT_ON_EXPIRY;
  private NavigationSessionProcessor.OnMissingID onMissingID = DEFAULT_ON_MISSING_ID;
  private NavigationSessionProcessor.OnUrlMatchFail onUrlMatchFail = DEFAULT_ON_URL_MATCH_FAIL;
  private boolean useContentEncoding = USE_CONTENT_ENCODING;
  private long useTmpFileStreamAfter = USE_TMP_FILE_STREAM_AFTER;

  /**
   * Get the duration of navigation session on inactivity.
   * 
   * @return navigation session inactivity timeout.
   */
  public long getNavigationSessionTimeout () {
    // Read without the lock that the setters hold, so a reader may briefly see a value older than
    // the latest set.
    return navigationSessionTimeout;
  }

  /**
   * Set navigation session on inactivity timeout.
   * 
   * @param navigationSessionTimeout navigation session expire at.
   */
  public synchronized void setNavigationSessionTimeout (long navigationSessionTimeout) {
    this.navigationSessionTimeout = navigationSessionTimeout;
    
    // Also published into the global proxy options as a decimal string, so the last module to call
    // this overwrites the shared key for every reader of that option.
    MuseProxy.getOptions().put("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT", "" + navigationSessionTimeout);
  }

  /**
   * Get on expiry action.
   * 
   * @return action.
   */
  public NavigationSessionProcessor.OnExpiry getOnExpiry () {
    return onExpiry;
  }

  /**
   * Set on expiry action.
   * 
   * @param onExpiry action.
   */
  public synchronized void setOnExpiry (NavigationSessionProcessor.OnExpiry onExpiry) {
    // Null is stored as given; nothing here checks it.
    this.onExpiry = onExpiry;
  }

  /**
   * Get on missing ID action.
   * 
   * @return action.
   */
  public NavigationSessionProcessor.OnMissingID getOnMissingID () {
    return onMissingID;
  }

  /**
   * Set on missing ID action.
   * 
   * @param onMissingID ID action.
   */
  public synchronized void setOnMissingID (NavigationSessionProcessor.OnMissingID onMissingID) {
    this.onMissingID = onMissingID;
  }

  /**
   * Get action on url match fail.
   * 
   * @return action.
   */
  public NavigationSessionProcessor.OnUrlMatchFail getOnUrlMatchFail () {
    return onUrlMatchFail;
  }

  /**
   * Set action on url match fail.
   * 
   * @param onUrlMatchFail action.
   */
  public synchronized void setOnUrlMatchFail (NavigationSessionProcessor.OnUrlMatchFail onUrlMatchFail) {
    this.onUrlMatchFail = onUrlMatchFail;
  }

  /**
   * Use content encoding.
   * 
   * @return true/false.
   */
  public boolean isUseContentEncoding () {
    return useContentEncoding;
  }

  /**
   * Set use content encoding on or off.
   * 
   * @param useContentEncoding set true or false.
   */
  public synchronized void setUseContentEncoding (boolean useContentEncoding) {
    this.useContentEncoding = useContentEncoding;
  }

  /**
   * Get use temporary file stream property.
   * 
   * @return Size.
   */
  public long getUseTmpFileStreamAfter () {
    return useTmpFileStreamAfter;
  }

  /**
   * Set use tmp file stream property.
   * 
   * @param useTmpFileStreamAfter size of stream.
   */
  public synchronized void setUseTmpFileStreamAfter (long useTmpFileStreamAfter) {
    this.useTmpFileStreamAfter = useTmpFileStreamAfter;
  }
}
