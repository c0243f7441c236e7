/*
 * Wizard bean whose execute only sets a flag on its first call; every later call returns at once,
 * and it does no other work.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class  DoNothingWizardBean extends WizardBean {


    boolean executedExecuteFunction = false;


    public void execute( WizardBeanEvent evt ) {
        if(executedExecuteFunction)   {
            return;
        }//if   

        executedExecuteFunction = true;

    }//execute()


}//DoNothingWizardBean
