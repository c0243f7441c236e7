package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

/**
 * Adds nothing to the default console panel, so the title is not applied in console mode.
 */
public class SetWizardTitleWizardPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

}
