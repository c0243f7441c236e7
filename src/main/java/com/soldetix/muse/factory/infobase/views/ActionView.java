/*
 * Pairs a view ID with a map of action attributes, read and replaced through plain getters and
 * setters.
 */
package com.soldetix.muse.factory.infobase.views;

import java.util.Hashtable;
import java.util.Map;

public class ActionView {
  protected String viewID;
  private Map actionAttributes = new Hashtable();
  public ActionView() {
  }

  public void setViewID(String viewID) {
    this.viewID = viewID;
  }

  public String getViewID() {
    return viewID;
  }

  /**
   * Swaps in the given map itself, so a null argument makes getActionAttributes return null.
   */
  public void setActionAttributes(Map actionAttributes) {
    this.actionAttributes = actionAttributes;
  }

  public Map getActionAttributes() {
    return actionAttributes;
  }

}
