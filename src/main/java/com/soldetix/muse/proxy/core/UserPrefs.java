package com.soldetix.muse.proxy.core;

/**
 * Preferences read from a user configuration file. The subclass loads the values; this class keeps
 * the name of the file they come from.
 */
public class UserPrefs extends Prefs {

  private static final long serialVersionUID = 1L;

  private String fileName = null;

  /**
   * The name is stored only after super() returns, so it is not yet set while the superclass
   * constructor runs.
   */
  public UserPrefs(String fileName) throws Exception {
    super();
    this.fileName = fileName;
  }

  /**
   * The configuration file the preferences were read from.
   */
  public String getFileName() {
    return fileName;
  }
}
