/*
 * When executed, it finds the wizard's AdministratorPanel, has it check for an existing
 * installation and evaluate its entry condition, and deactivates it when it reports an inactive
 * state. Any Throwable is ignored; build registers this class as required.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

public class Filter extends WizardBean {
	public void execute(WizardBeanEvent evt) {
		try {
			WizardBean isStatePanel = Util.getWizardBeanInstance(
					getWizard(), AdministratorPanel.class);
			AdministratorPanel isStatePanelObj = (AdministratorPanel) isStatePanel;
			isStatePanelObj.getAlreadyInstalled();
			isStatePanelObj.enteredCondition();
			if (!isStatePanelObj.isActiveState()) {
				isStatePanelObj.setActive(false);
			}
		} catch (Throwable e) {
			// ignore
		}
	}

    public void build(WizardBuilderSupport support) {
        Util.addRequiredClass(this, support, Filter.class.getName());
    }
}
