/*
 * An abstract wizard panel that carries a configuration name and description as bean properties
 * and gives every subclass a shared ConfigurationManager. Subclasses supply the
 * ProductConfigurator that the panel edits.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationManager;
import com.soldetix.muse.install.configurations.ProductConfigurator;
import com.installshield.wizard.WizardPanel;

public abstract class ConfigurationPanel extends WizardPanel {


  protected String configurationName = "Configuration Name";
  public String getConfigurationName(){
    return configurationName;
  }
  public void setConfigurationName(String configName){
    this.configurationName = configName;
  }

  private String configurationDescription = "Configuration Description";
  public String getConfigurationDescription(){
    return configurationDescription;
  }

  public void setConfigurationDescription(String configurationDescription){
    this.configurationDescription = configurationDescription;
  }

  /**
   * Static, so every panel shares one manager, fetched on the first getCfgMng call.
   */
  protected static ConfigurationManager cfgMng = null;
  public ConfigurationManager getCfgMng() {
    if (cfgMng == null){
      cfgMng = ConfigurationManager.getConfigurationManager();
    }
    return cfgMng;
  }
  
  public abstract ProductConfigurator getProductConfigurator();
  
  
}
