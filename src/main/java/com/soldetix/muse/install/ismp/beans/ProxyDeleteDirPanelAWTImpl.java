package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.awt.AWTWizardPanelImpl;

/**
 * This class is part of the Muse ISMP wizard.
 * It is based on {@link com.installshield.wizard.awt.AWTWizardPanelImpl}.
 * It implements the AWT panel for deleting the Muse Proxy files associated with
 * the {@link ProxyDeleteDirPanel}
 *
 */
public class ProxyDeleteDirPanelAWTImpl extends AWTWizardPanelImpl
{


}
