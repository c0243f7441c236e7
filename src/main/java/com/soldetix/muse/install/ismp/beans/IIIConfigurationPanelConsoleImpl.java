/*
 * Console view for the III panel, using bridge console behavior unchanged.
 */
package com.soldetix.muse.install.ismp.beans;

public class IIIConfigurationPanelConsoleImpl extends BridgeConfigurationPanelConsoleImpl {
}
