/*
 * Pairs a configuration panel with the configurations panel that holds it, so the pair can be
 * shown as a list entry.
 */
package com.soldetix.muse.install.ismp.beans;

public class ConfigurationPanelItem {
  private ConfigurationPanel configurationPanel = null;

  private ConfigurationsPanel configurationsPanel = null;

  public ConfigurationPanelItem(ConfigurationPanel configurationPanel, ConfigurationsPanel configurationsPanel){
    this.configurationPanel = configurationPanel;
    this.configurationsPanel = configurationsPanel;
  }

  public ConfigurationPanel getConfigurationPanel(){
    return configurationPanel;
  }

  public ConfigurationsPanel getConfigurationsPanel(){
    return configurationsPanel;
  }

  public String toString(){
    // The entry's display text is the panel's configuration name.
    return configurationPanel.getConfigurationName();
  }
}
