// Stand-in for the installer host's wizard bean base class (com.installshield.wizard.WizardBean),
// extended by the installer's wizard beans and (through WizardPanel) its panels.
package com.installshield.wizard;

import com.installshield.util.ConditionSet;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

public class WizardBean {

    private String beanId;
    private boolean active = true;
    private Wizard wizard;
    private final ConditionSet conditionSet = new ConditionSet();

    public String getBeanId() {
        return beanId;
    }

    public void setBeanId(String beanId) {
        this.beanId = beanId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Wizard getWizard() {
        return wizard;
    }

    /** Called by the host when the bean is put into a wizard tree. */
    public void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    public WizardServices getServices() {
        return wizard == null ? null : wizard.getServices();
    }

    public WizardTree getWizardTree() {
        return wizard == null ? null : wizard.getWizardTree();
    }

    public Object getService(String name) throws ServiceException {
        WizardServices services = getServices();
        if (services == null) {
            throw new ServiceException("bean " + beanId + " is not in a wizard");
        }
        return services.getService(name);
    }

    public String resolveString(String text) {
        WizardServices services = getServices();
        return services == null ? text : services.resolveString(text);
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.logEvent(getServices(), source, type, message);
    }

    public ConditionSet getConditionSet() {
        return conditionSet;
    }

    /** Adds a condition and binds it to this bean. */
    public void addCondition(WizardBeanCondition condition) {
        condition.setWizardBean(this);
        conditionSet.add(condition);
    }

    public boolean conditionsMet() {
        return conditionSet.isMet();
    }

    /** Build-time hook: pack what the bean needs into the setup. */
    public void build(WizardBuilderSupport support) {
    }

    /** Run-time hook for beans that are not panels. */
    public void execute(WizardBeanEvent event) {
    }

    /** Entries this bean contributes to an options file; valueType 1 is the template, 2 the record. */
    public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType) {
        return new OptionsTemplateEntry[0];
    }

    /** The placeholder written for a value in an options-file template. */
    public String getOptionsFileTemplateValueStr() {
        return "<value>";
    }
}
