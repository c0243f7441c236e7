/*
 * Swing version of the modules configuration panel. initialize gets the ModulesConfigurator from
 * the ModulesPanel, then initializeLayout builds a titled certificates panel over the
 * configurator's keystore, places it in configsPanel and loads the keystore. commitChanges copies
 * the password typed in that panel to the configurator when it differs, then writes the keystore.
 * It reports failure or success in dialogs and resets the shown password from the configurator.
 * initializeLayout and commitChanges both use fields that are set during initialize.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.ModulesConfigurator;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.CertificatesPanelSwingImpl;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.WizardServices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/*
 * ISMP swing implementation class for the Modules Panel. 
 */
public class ModulesPanelSwingImpl extends ConfigurationPanelSwingImpl
{


  public void initialize(WizardBeanEvent evt)
  {
        super.initialize(evt);
		// The configurator must be assigned before initializeLayout runs, because the layout reads
		// its keystore.
		cfgPanel = getThisConfigurationPanel();
        modulesConfigurator = cfgPanel.getMODULESConfigurator();
	    initializeLayout();
  }

  /*
   * returns a reference to this configuration panel
   */
  protected ModulesPanel getThisConfigurationPanel()
  {
     return (ModulesPanel)getPanel();
  }
  
  
  
  
  ModulesPanel cfgPanel = null;
  ModulesConfigurator modulesConfigurator = null;
 
  CertificatesPanelSwingImpl certPanel = null;
  
   protected void initializeLayout()
   {
		// The base layout runs first; configsPanel is then given a GridBagLayout for deployLayout
		// to fill.
		super.initializeLayout();
		configsPanel.setLayout(new GridBagLayout());
		// Only slot 0 of labels is filled, with the certificates panel; every editors slot and the
		// rest of labels stay null.
		Component[] labels = new Component[3];
		Component[] editors = new Component[3];
		int counter = -1;
	
		// services stays null when there is no wizard, and the certificates panel is then built
		// with null services.
		WizardServices services = null;
	    if(getWizard() != null)
		{
		   services = getWizard().getServices();
		}
		
		
		counter++;
		certPanel = new CertificatesPanelSwingImpl(modulesConfigurator.getKeystore(),
												services,
												cfgPanel,
												componentDescriptions
												);
		labels[counter] = certPanel;
		// The titled border reuses the look-and-feel's text-field border.
		UIDefaults uidefs = UIManager.getLookAndFeel().getDefaults();
        Border b = (Border)uidefs.get("TextField.border");
        TitledBorder tb = BorderFactory.createTitledBorder(b,"Security certificates");

		certPanel.setBorder(tb);
		certPanel.setEnabled(modulesConfigurator.getUseSecureConnection());
		certPanel.setEnabled(true);
		
		
		
		deployLayout(configsPanel, labels, editors);
		
		// The keystore is loaded only after the panel has been placed by deployLayout.
		certPanel.loadKeyStore(); 
		certPanel.editablePassword(false);

		
   }
   
    protected void commitChanges()
    {
       String keystorePass = certPanel.getPass();	   
	   boolean commited = true;  
	   try
	   {
	   	   KeyStoreWraper keystore = modulesConfigurator.getKeystore();
	   	   if(keystore != null)
		   {
              // The configurator's password is replaced only when the typed one differs, and
              // always before the keystore write.
              if(!keystorePass.equals(modulesConfigurator.getKeystorePass()))
			  {
				  modulesConfigurator.setKeystorePass(keystorePass);	  
			  }
			  
			  keystore.commitChanges();	  
		   }
	   }
	   catch(ConfigurationException e)
	   {
		  // Both the wrapped exception and its source are passed to Util.processException before
		  // the user sees the message.
		  Util.processException(getWizard().getServices(), this, e, "err");	          
		  Util.processException(getWizard().getServices(), this, e.getSourceException(), "err");
	      JOptionPane.showMessageDialog(this,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		  commited = false;
	   }	   
  	   
	   // Runs on success and on failure alike. If "b" was typed over a stored "a" and
	   // setKeystorePass ran before the write failed, the field shows "b"; otherwise it shows "a".
	   this.initializeValues();
	  
	  
	   if(commited)
	   {
		  JOptionPane.showMessageDialog(this,
							      "Your changes were commited.",
							      "Changes commited.",
								  JOptionPane.INFORMATION_MESSAGE									   
									   );
	   } 
    }	


    public void initializeValues()
	{
		// Refills the password field from the configurator, which the commit has just updated.
		certPanel.setPass(modulesConfigurator.getKeystorePass());
	}


   public void actionPerformed(ActionEvent e)
   {
	   e.getSource();
	   
       super.actionPerformed(e);
   }

}
