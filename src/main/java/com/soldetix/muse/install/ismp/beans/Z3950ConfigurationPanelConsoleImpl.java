package com.soldetix.muse.install.ismp.beans;

/**
 * This class is the console version of {@link BridgeConfigurationPanel} <br/><code><pre>
 * &lt;console class="com.soldetix.muse.install.ismp.beans.Z3950ConfigurationPanelConsoleImpl" panel="z3950-configuration-panel"/&gt;
 * </pre></code>
 */
public class Z3950ConfigurationPanelConsoleImpl extends BridgeConfigurationPanelConsoleImpl {

}
