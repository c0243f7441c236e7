/*
 * Wizard condition that is true only when the wizard has an iterator and its tree holds a bean
 * with id "install" whose InstallAction state reports finished; otherwise it is false.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.product.wizardbeans.InstallAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardTreeIterator;

public class InstallPanelRan extends WizardBeanCondition{

 public InstallPanelRan(){
  super();
 }

 public String defaultName(){
   return "installPanelRan";
 }
 public String describe(){
   return "Test wether the install panel was displayed. This is equaly to test if anything has been installed.";
 }

 protected boolean evaluateTrueCondition(){
   WizardTreeIterator wti = getWizardBean().getWizard().getIterator();
   if(wti == null)
     return false;
  // The cast assumes the bean with id "install" is an InstallAction; any other bean type there
  // would throw a ClassCastException.
  WizardBean bean = getWizardBean().getWizard().getWizardTree().getBean("install");
  if(bean != null)
      return (((InstallAction)bean).getState().isFinished());
  else
   return false;
 }

}
