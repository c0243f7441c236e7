/*
 * Console version of the One Box configuration panel. initialize gets the OneBoxConfigurator
 * through the panel and builds one property editor per setting, each bound to the configurator by
 * property name and labelled with a description from the bean. It adds a certificates editor over
 * the configurator's keystore and ties the secure-connection editor to it. commitChanges reads
 * every editor, pushes the values into the configurator through its setters, syncs the keystore
 * password and writes the keystore. initialize must run first, since every editor and the
 * configurator are created there.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.OneBoxConfigurator;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.CertificatesPanelConsoleImpl;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;

public class OneBoxConfigurationPanelConsoleImpl extends ConfigurationPanelConsoleImpl
{
	public void initialize(WizardBeanEvent evt)
	{
		super.initialize(evt);
		bridgeCfgPanel = getOneBoxConfigurationPanel();
		// The configurator comes from this panel's own bean and is shared by every editor below.
		bridgeConfigurator = bridgeCfgPanel.getOneBoxConfigurator();
	
		// A second OneBoxConfigurationPanel reference is looked up from the wizard. It is used
		// only for the certificates editor's description.
		OneBoxConfigurationPanel oneBoxCfgPanel = (OneBoxConfigurationPanel)
										Util.getWizardBeanInstance(getWizard(),
												OneBoxConfigurationPanel.class
												);	
	
		TTYDisplay tty = getTTY();
		// Each editor is given the configurator, the property name it edits, a label, the bean's
		// help text and the shared TTY display.
		icePortEditor  		   	 = new PropertyEditorConsoleImpl(bridgeConfigurator,
																 "icePort",
																 "ICE Port",
																 bridgeCfgPanel.getIcePortDescr(),
																 tty
																);
		iceHostEditor  		     = new PropertyEditorConsoleImpl(bridgeConfigurator,
																 "iceHost",
																 "ICE Host",
																 bridgeCfgPanel.getIceServerHostDescr(),
																 tty
      );
		providerEditor  		    = new PropertyEditorConsoleImpl(bridgeConfigurator,
 		                                                        "provider",
																 "Provider",
																 bridgeCfgPanel.getProviderDescr(),
																 tty
																);
		usernameEditor   		    = new PropertyEditorConsoleImpl(bridgeConfigurator,
																 "user",
																 "User Name",
																 bridgeCfgPanel.getUserDescr(),
																 tty
																);
		passwordEditor  		    = new PropertyEditorConsoleImpl(bridgeConfigurator,
		                                                         "password",
																 "Password",
																 bridgeCfgPanel.getPasswordDescr(),
																 tty
																);
		useCredentialsEditor  	    = new PropertyEditorConsoleImpl(bridgeConfigurator,
																 "useCredentials",
																 "Use credentials",
																 bridgeCfgPanel.getUseCredentialsDescr(),
																 tty
																);
		useSecureConnectionEditor   = new PropertyEditorConsoleImpl(bridgeConfigurator,
																 "useSecureConnection",
																 "Use Secure Connection",
																 bridgeCfgPanel.getUseSecureConnectionDescr(),
																 tty
																);
																
																
																
		// The certificates editor starts from the configurator's current keystore and password.
		// Its help text is the secure-connection description.
		certPanel = new CertificatesPanelConsoleImpl(bridgeConfigurator,
											   "",
											   "Security Certificates",
											   oneBoxCfgPanel.getUseSecureConnectionDescr(),
											   tty,
											   bridgeConfigurator.getKeystore(),
											   bridgeConfigurator.getKeystorePass()
											  );																
															


		// Registers the secure-connection editor as a dependant of the certificates editor.
		certPanel.addDependant(useSecureConnectionEditor);

		icePortEditor.setRestriction(1);
		icePortEditor.setRestriction(2);
		// The array order sets the order of the editors: host, port, provider, user, password,
		// credentials flag, secure-connection flag, and certificates last.
		properties = new PropertyEditorConsoleImpl[]{
													iceHostEditor,
												 	  icePortEditor,
												 	  providerEditor,
												      usernameEditor,
													  passwordEditor,
													  useCredentialsEditor,
													  useSecureConnectionEditor,
													  certPanel
													 };
	}
   
	protected OneBoxConfigurationPanel getOneBoxConfigurationPanel()
	{
		return (OneBoxConfigurationPanel)getPanel();
	}


	OneBoxConfigurationPanel bridgeCfgPanel = null;
	OneBoxConfigurator bridgeConfigurator = null;
	private CertificatesPanelConsoleImpl certPanel = null;
	
	private PropertyEditorConsoleImpl icePortEditor  		   	 = null;
	private PropertyEditorConsoleImpl iceHostEditor  		     = null;
	private PropertyEditorConsoleImpl usernameEditor   		 = null;
	private PropertyEditorConsoleImpl passwordEditor  		 = null;	
	private PropertyEditorConsoleImpl providerEditor  		 = null;	
	private PropertyEditorConsoleImpl useCredentialsEditor   = null;	
	private PropertyEditorConsoleImpl useSecureConnectionEditor = null;

    protected boolean commitChanges() throws ConfigurationException
    {
	 
	   // All editor values are read before any setter runs, so a failing getter leaves the
	   // configurator untouched.
	   boolean commited = true;
	   String  iceHost = iceHostEditor.getString();
	   // The port is read as an int and the two flags as booleans, matching the setter types
	   // below.
	   int  icePort = icePortEditor.getInt();
	   
	   
	   String provider = providerEditor.getString();
	   String userName = usernameEditor.getString();
	   String password = passwordEditor.getString();
	   boolean useCredentials = useCredentialsEditor.getBoolean();
	   boolean useSecureConnection = useSecureConnectionEditor.getBoolean();

	   
	   bridgeConfigurator.setHost(iceHost);
	   bridgeConfigurator.setPort(icePort);
	   bridgeConfigurator.setProvider(provider);
	   bridgeConfigurator.setUser(userName);
	   bridgeConfigurator.setPassword(password);
	   bridgeConfigurator.setUseCredentials(useCredentials);
	   bridgeConfigurator.setUseSecureConnection(useSecureConnection);


	   
	   KeyStoreWraper keystore = bridgeConfigurator.getKeystore();
	   // With no keystore, the password typed in the certificates editor is not stored.
	   if(keystore != null)
	   {
		   String keystorePass = certPanel.getPass();
		   // The password is stored only when it differs from the configurator's current one, and
		   // always before the keystore is written.
		   if(!keystorePass.equals(bridgeConfigurator.getKeystorePass()))
		   {
			   bridgeConfigurator.setKeystorePass(keystorePass);	  
		   }
		   
		   keystore.commitChanges(); 	  
	   }
	   
	   // Returns true whenever it completes. A ConfigurationException thrown by the keystore write
	   // goes to the caller.
	   return commited;
	
	}
	

	
}
