/*
 * Empty AWT implementation; all behavior comes from AWTWizardPanelImpl.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.awt.AWTWizardPanelImpl;

public class AllowedIpPanelAWTImpl extends AWTWizardPanelImpl
{

  public AllowedIpPanelAWTImpl()
  {
  }

}
