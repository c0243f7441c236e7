/*
 * When the panel is entered, the AWT view resolves the panel's wizardTitle and sets the result as
 * the title of the wizard's AWT frame.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;

public class SetWizardTitleWizardPanelAWTImpl extends DefaultAWTWizardPanelImpl {

    protected SetWizardTitleWizardPanel getSetWizardTitleWizardPanel() {
        return (SetWizardTitleWizardPanel) getPanel();
    }


    public void entered(WizardBeanEvent evt) {

        // The title is resolved on every entry, so the current value of wizardTitle is used each
        // time.
        String resolvedTitle = resolveString(getSetWizardTitleWizardPanel().getWizardTitle());

        // The cast requires the event's user interface to be the AWT wizard UI.
        AWTWizardUI ui = (AWTWizardUI) evt.getUserInterface();
        ui.getFrame().setTitle(resolvedTitle);

    }


}
