package com.soldetix.muse.proxy.handler.web.context.application.actions.enumerations;

/**
 * Sort directions for application pages.
 */
public enum SortDirections {

  /**
   * The constant names are the values used by application pages.
   */
  ascending, descending;

}
