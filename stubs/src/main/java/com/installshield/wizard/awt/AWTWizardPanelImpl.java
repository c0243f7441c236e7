// Stand-in for the installer host's AWT panel view base (com.installshield.wizard.awt.AWTWizardPanelImpl),
// extended by the installer's *AWTImpl views; AWTWizardUI finds a panel's view by class name.
package com.installshield.wizard.awt;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardPanelImpl;

import java.awt.Panel;

public class AWTWizardPanelImpl extends Panel implements WizardPanelImpl {

    private WizardPanel panel;

    public void setPanel(WizardPanel panel) {
        this.panel = panel;
    }

    public WizardPanel getPanel() {
        return panel;
    }

    public Wizard getWizard() {
        return panel == null ? null : panel.getWizard();
    }

    public String resolveString(String text) {
        return panel == null ? text : panel.resolveString(text);
    }

    public void initialize(WizardBeanEvent event) {
    }

    public void entering(WizardBeanEvent event) {
    }

    public void entered(WizardBeanEvent event) {
    }

    public void exiting(WizardBeanEvent event) {
    }

    public void propertyChanged(String propertyName) {
    }

    public void selectField(String fieldName) {
    }
}
