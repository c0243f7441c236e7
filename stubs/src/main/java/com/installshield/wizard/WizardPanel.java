// Stand-in for the installer host's wizard panel (com.installshield.wizard.WizardPanel), extended by
// the installer's panels; the UI shows it through its *SwingImpl / *AWTImpl / *ConsoleImpl view.
package com.installshield.wizard;

public class WizardPanel extends WizardBean {

    private String description = "";
    private int navigationOptions = 7;
    private WizardPanelImpl wizardPanelImpl;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNavigationOptions() {
        return navigationOptions;
    }

    public void setNavigationOptions(int navigationOptions) {
        this.navigationOptions = navigationOptions;
    }

    /** The view currently showing this panel, or null. */
    public Object getWizardPanelImpl() {
        return wizardPanelImpl;
    }

    /** Called by the UI when it creates the view for this panel. */
    public void setWizardPanelImpl(WizardPanelImpl wizardPanelImpl) {
        this.wizardPanelImpl = wizardPanelImpl;
    }

    /** Hook: false skips the panel. */
    public boolean queryEnter(WizardBeanEvent event) {
        return true;
    }

    /** Hook, called once the panel is shown. */
    public boolean entered(WizardBeanEvent event) {
        return true;
    }

    /** Hook: false keeps the user on the panel. */
    public boolean queryExit(WizardBeanEvent event) {
        return true;
    }

    /** Hook, called when the panel is left forward. */
    public void exited(WizardBeanEvent event) {
    }

    /** Tells the view that a panel property has changed. */
    public void propertyChanged(String propertyName) {
        if (wizardPanelImpl != null) {
            wizardPanelImpl.propertyChanged(propertyName);
        }
    }

    /** Asks the view to put the focus on the named field. */
    public void selectImplField(String fieldName) {
        if (wizardPanelImpl != null) {
            wizardPanelImpl.selectField(fieldName);
        }
    }
}
