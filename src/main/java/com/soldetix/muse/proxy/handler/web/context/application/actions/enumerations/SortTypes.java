package com.soldetix.muse.proxy.handler.web.context.application.actions.enumerations;

/**
 * Sort types for application pages.
 */
public enum SortTypes {

  /**
   * "none" keeps the original order.
   */
  none, name;

}
