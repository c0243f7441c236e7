// Part of the installer-host stand-in: what the UIs call on a panel view (the installer's
// *SwingImpl, *AWTImpl and *ConsoleImpl classes, through their host base classes).
package com.installshield.wizard;

public interface WizardPanelImpl {

    void setPanel(WizardPanel panel);

    WizardPanel getPanel();

    /** Called once, before the view is first shown. */
    void initialize(WizardBeanEvent event);

    void entering(WizardBeanEvent event);

    void entered(WizardBeanEvent event);

    void exiting(WizardBeanEvent event);

    void propertyChanged(String propertyName);

    void selectField(String fieldName);
}
