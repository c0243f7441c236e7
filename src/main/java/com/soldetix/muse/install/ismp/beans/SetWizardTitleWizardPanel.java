/*
 * Holds the window title for the installer wizard. entered returns false for every event, and the
 * AWT and Swing views apply wizardTitle to their frame.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;

public class SetWizardTitleWizardPanel extends WizardPanel {

    /**
     * Empty by default; the views pass it through resolveString before setting it as the frame
     * title.
     */
    private String wizardTitle = "";


    public SetWizardTitleWizardPanel() {
        super();
    }



    public boolean entered(WizardBeanEvent evt) {
        return false;
    }

    public String getWizardTitle() {
        return wizardTitle;
    }

    public void setWizardTitle(String value) {
        wizardTitle = value;
    }


}
