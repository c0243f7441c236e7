// Stand-in for the installer host's wizard bean condition (com.installshield.wizard.WizardBeanCondition),
// extended by the installer's conditions (DowngradeCheckWizardBean, InstallPanelRan, ProductInstalledCondition, ...).
package com.installshield.wizard;

import com.installshield.util.Condition;

public class WizardBeanCondition extends Condition {

    private WizardBean wizardBean;

    public WizardBean getWizardBean() {
        return wizardBean;
    }

    public void setWizardBean(WizardBean wizardBean) {
        this.wizardBean = wizardBean;
    }

    /** Build-time hook. */
    public void build(WizardBuilderSupport support) {
    }

    public void logEvent(Object source, String type, Object message) {
        com.installshield.wizard.service.WizardServices.logEvent(
                wizardBean == null ? null : wizardBean.getServices(), source, type, message);
    }
}
