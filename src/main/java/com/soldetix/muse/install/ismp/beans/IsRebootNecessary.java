/*
 * Reports that a reboot is needed when a value read from the registry contains the product's
 * install location.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.service.WizardServices;

/**
 * <p>Title: It checks if a system reboot is necessary.</p>
 * 
 */

public class IsRebootNecessary extends WizardBeanCondition
{
	/**
	 * file path to the MUSE's installation folder
	 */
	private String museHome = "$P(absoluteInstallLocation)";
	/**
	 * Holds a wizard variable that names the value read by a registryGet bean.
	 */
	private String registryValue = "$W(registryGet.value)";

    public String defaultName()
    {
        return "isRebootNecessary";
    }

    public String describe()
    {
        String s = new String();
        if (getEvaluate() == 1)
        {
            s = "Test if a system reboot is necessary.";
        }
        else
            s = "Test if a system reboot is not necessary.";

        return s;
     }

    /**
     * Both fields are overwritten with their resolved values, so a later call resolves strings
     * that are already resolved. Example: an install location of C:\m within a value listing
     * C:\m\bin gives true.
     */
    protected boolean evaluateTrueCondition()
    {
		boolean isRebootNecessary = false;
		WizardServices services = getWizardBean().getServices();
		museHome = services.resolveString(museHome);
		registryValue = services.resolveString(registryValue);
		if(registryValue.indexOf(museHome)>-1)
			isRebootNecessary = true;
		return isRebootNecessary;
	}
}
