/*
 * Wizard step that, when executed, finds the bean named by beanName in the wizard tree and sets
 * its active flag to value.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetBeanActivePropertyWizardBean extends WizardBean
{
    private String beanName;
    /**
     * Defaults to false until setValue is called.
     */
    private boolean value;

    public void execute(WizardBeanEvent event)
    {
        WizardBean wizardBean = getWizardTree().getBean(beanName);
        // A name with no matching bean yields null, and the step then does nothing.
        if (wizardBean != null)
        {
            wizardBean.setActive(value);
        }
    }

    public void setBeanName(String beanName)
    {
        this.beanName = beanName;
    }

    public String getBeanName()
    {
        return beanName;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }

    public boolean isValue()
    {
        return value;
    }
}
