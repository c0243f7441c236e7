/*
 * Adds a configurable number of bytes to the disk space the installer requires for the parent
 * component's install location, and logs the amount as a debug event. The default of 0 adds
 * nothing.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.product.ProductAction;
import com.installshield.product.RequiredBytesTable;

public class AddRequiredBytes extends ProductAction {

  private long additionalBytes;

  public RequiredBytesTable getRequiredBytes() {

    RequiredBytesTable table = new RequiredBytesTable();
    String thisDestination = getParentComponent().getAbsoluteInstallLocation();
    logEvent(this, "dbg", "Adding " + additionalBytes + " bytes to " + thisDestination);
    table.addBytes(thisDestination, additionalBytes);
    return table;
  }

  public long getAdditionalBytes() {
    return additionalBytes;
  }

  public void setAdditionalBytes(long additionalBytes) {
    this.additionalBytes = additionalBytes;
  }
}
