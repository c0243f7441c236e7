package com.soldetix.muse.install.ismp.beans;

/**
 * console implementation of EncompassConfigurationPanel.
**/
public class EncompassConfigurationPanelConsoleImpl
  extends BridgeConfigurationPanelConsoleImpl
{

} // end class
