package com.soldetix.muse.install.ismp.beans;

/**
 * This class is the swing version of {@link BridgeConfigurationPanel} <br/><code><pre>
 * &lt;swing class="com.soldetix.muse.install.ismp.beans.Z3950ConfigurationPanelSwingImpl" panel="z3950-configuration-panel"/&gt;
 * </pre></code>
 */
public class Z3950ConfigurationPanelSwingImpl extends BridgeConfigurationPanelSwingImpl {

}
