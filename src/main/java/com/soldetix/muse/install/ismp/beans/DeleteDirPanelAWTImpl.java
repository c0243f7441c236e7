package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.awt.AWTWizardPanelImpl;

/**
 * awt implementation of DeleteDirPanel.
 */
public class DeleteDirPanelAWTImpl extends AWTWizardPanelImpl {

  /**
   * Constructor.
   */
  public DeleteDirPanelAWTImpl() {

  }   // end constructor


} // end class
