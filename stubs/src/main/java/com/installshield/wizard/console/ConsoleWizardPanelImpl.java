// Stand-in for the installer host's console panel view base (com.installshield.wizard.console.ConsoleWizardPanelImpl),
// extended by the installer's *ConsoleImpl views; ConsoleWizardUI finds a panel's view by class name
// and runs its consoleInteraction.
package com.installshield.wizard.console;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardPanelImpl;

public class ConsoleWizardPanelImpl implements WizardPanelImpl {

    private WizardPanel panel;
    private TTYDisplay tty;

    public void setPanel(WizardPanel panel) {
        this.panel = panel;
    }

    public WizardPanel getPanel() {
        return panel;
    }

    public Wizard getWizard() {
        return panel == null ? null : panel.getWizard();
    }

    /** The console of the wizard's UI, from initialize on (as the host gives it), not only while interacting. */
    public TTYDisplay getTTY() {
        if (tty == null && getWizard() != null && getWizard().getUI() instanceof ConsoleWizardUI) {
            return ((ConsoleWizardUI) getWizard().getUI()).getTTY();
        }
        return tty;
    }

    public String resolveString(String text) {
        return panel == null ? text : panel.resolveString(text);
    }

    /** Called by ConsoleWizardUI: runs the view's dialogue on tty. */
    public void interact(TTYDisplay tty) {
        this.tty = tty;
        consoleInteraction(tty);
    }

    /** Hook: the view's dialogue with the user. */
    protected void consoleInteraction(TTYDisplay tty) {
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
