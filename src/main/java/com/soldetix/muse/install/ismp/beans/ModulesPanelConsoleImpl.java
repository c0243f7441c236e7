/*
 * Console version of the modules configuration panel. initialize takes the ModulesConfigurator
 * from the owning ModulesPanel and builds a single certificates editor over that configurator's
 * keystore and stored password. commitChanges then writes the keystore back. Both the configurator
 * field and the editor are set only in initialize, so it must run before commitChanges.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.ModulesConfigurator;
import com.soldetix.muse.install.utils.CertificatesPanelConsoleImpl;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Define the console implementation for ModulesPanel class.
 */
public class ModulesPanelConsoleImpl extends ConfigurationPanelConsoleImpl
{
   /**
    * @see com.installshield.wizard.console.WizardConsoleBean#initialize(	WizardBeanEvent)
    */
   public void initialize(WizardBeanEvent evt)
   {
      super.initialize(evt);
   	  // The panel has to be fetched first because the configurator comes from it.
   	  modulesCfgPanel = getThisConfigurationPanel();
      modulesConfigurator = modulesCfgPanel.getMODULESConfigurator();
      TTYDisplay tty = getTTY();
      // The editor gets the keystore and its current password straight from the configurator, with
      // an empty property name and the panel's certificates description as help text.
      certPanel = new CertificatesPanelConsoleImpl(modulesConfigurator,
      											   "",
												   "Security Certificates",
												   modulesCfgPanel.getSecurityCertificatesDescr(),
												   tty,
												   modulesConfigurator.getKeystore(),
												   modulesConfigurator.getKeystorePass()
												  );
      // The Swing panel makes the same editablePassword(false) call, so both front ends set up the
      // certificates editor's password the same way.
      certPanel.editablePassword(false);
      // properties holds just the certificates editor, so no other modules setting gets a console
      // editor here.
      properties = new PropertyEditorConsoleImpl[]{certPanel};


   }
   /*
    * returns a reference to this configuration panel
    */
   protected ModulesPanel getThisConfigurationPanel()
   {	
		return (ModulesPanel)getPanel();
   }

   ModulesPanel modulesCfgPanel = null;
   ModulesConfigurator modulesConfigurator = null;
   private CertificatesPanelConsoleImpl certPanel = null;


    protected boolean commitChanges() throws ConfigurationException
    {
       boolean commited = true;
       // Unlike the Swing and One Box panels, this commit does not copy a password from the editor
       // back to the configurator. It only writes the keystore, and it skips even that when there
       // is none.
       KeyStoreWraper keystore = modulesConfigurator.getKeystore();
	   if(keystore != null)
	   {
		  keystore.commitChanges(); 	  
	   }
	   
	   // Returns true whenever it completes. A ConfigurationException thrown by the keystore write
	   // goes to the caller instead.
	   return commited;
    }
	
}
