/*
 * Management interface exposing a web module's identifier, its description and a save-to-disk
 * operation.
 */
package com.soldetix.muse.proxy.handler.web.context;

public interface WebModuleMBean
{
  /**
   * Saves the configuration.
   */
  public void saveToDisk();

  /*
    Attributes
  */

  public String getIdentifier();
  public String getDescription();


}
