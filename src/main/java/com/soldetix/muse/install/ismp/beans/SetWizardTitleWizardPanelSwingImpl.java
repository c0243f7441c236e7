package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

/**
 * When the panel is entered, the Swing view resolves the panel's wizardTitle and sets the result
 * as the title of the wizard's Swing frame.
 */
public class SetWizardTitleWizardPanelSwingImpl extends DefaultSwingWizardPanelImpl {

    protected SetWizardTitleWizardPanel getSetWizardTitleWizardPanel() {
        return (SetWizardTitleWizardPanel) getPanel();
    }


    public void entered(WizardBeanEvent evt) {

        // Resolved on each entry, so whatever wizardTitle holds at that moment is the title that
        // is shown.
        String resolvedTitle = resolveString(getSetWizardTitleWizardPanel().getWizardTitle());

        // The cast requires the event's user interface to be the Swing wizard UI.
        SwingWizardUI ui = (SwingWizardUI) evt.getUserInterface();
        ui.getFrame().setTitle(resolvedTitle);

    }

}
