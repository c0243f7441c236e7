/*
 * Wizard bean that stores the first character of the resolved absoluteInstallLocation product
 * property as the drive letter; for example, C:\Muse gives "C".
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class CalculateWindowsDriveLetter extends WizardBean 
{
    private String driveLetter = "";

    
    public void execute(WizardBeanEvent event)
    {
        String installLocation = resolveString("$P(absoluteInstallLocation)");
        driveLetter = installLocation.substring(0,1);
    }

    public String getDriveLetter()
    {
        return driveLetter;
    }

}
