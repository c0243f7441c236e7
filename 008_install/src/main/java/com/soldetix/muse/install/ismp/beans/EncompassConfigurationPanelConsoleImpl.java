package com.soldetix.muse.install.ismp.beans;

/**
 * console implementation of EncompasConfigurationPanel.
**/
public class EncompassConfigurationPanelConsoleImpl
  extends BridgeConfigurationPanelConsoleImpl
{

} // end class
