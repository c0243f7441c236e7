package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.ProxyConfigurator;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;

/**
 * This class is a Muse Proxy-specific implementation of {@link ConfigurationPanelConsoleImpl}
 *
 */
public class ProxyConfigurationPanelConsoleImpl extends ConfigurationPanelConsoleImpl
{
  /**
   * Creates the console editor for the Proxy port.
   *
   * @param   event  an event corresponding to this wizard's being entered
   */
  public void initialize(WizardBeanEvent event)
  {
    // The base initialization must run first, because the panel and TTY used below come from it.
    super.initialize(event);

    proxyCfgPanel = getThisConfigurationPanel();
    proxyConfigurator = proxyCfgPanel.getProxyConfigurator();



    TTYDisplay tty = getTTY();

    // The editor reads and writes the configurator's "port" property and uses the panel's
    // description as its help text.
    port = new PropertyEditorConsoleImpl(proxyConfigurator,"port", "Port", proxyCfgPanel.getProxyPortDescr(), tty);

    port.setRestriction(1);




    // Only the port editor is listed, so the console shows just that one field.
    properties = new PropertyEditorConsoleImpl [] {port};
  }

  //---------------------------------------------------------------------------

  ProxyConfigurationPanel proxyCfgPanel = null;
  ProxyConfigurator proxyConfigurator = null;



  private PropertyEditorConsoleImpl port = null;



  /* (non-Javadoc)
   * @see com.soldetix.muse.install.ismp.beans.ConfigurationPanelConsoleImpl#getThisConfigurationPanel()
   */
  protected ProxyConfigurationPanel getThisConfigurationPanel()
  {
    return (ProxyConfigurationPanel) getPanel();

  }



  /* (non-Javadoc)
   * @see com.soldetix.muse.install.ismp.beans.ConfigurationPanelConsoleImpl#commitChanges()
   */
  protected boolean commitChanges() throws ConfigurationException
  {
    boolean commited = true;
    


    
    // The port is taken from the console editor's value without any range check here; setPort may
    // throw ConfigurationException to the caller.
    int proxyPort = port.getInt();
    proxyConfigurator.setPort(proxyPort);
     
    // This is always true; a failure reaches the caller as an exception, not as false.
    return commited;
  }

}
