package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ChangeObjection;

/**
 * Declares the commit and change-objection prompt that each panel implementation provides.
 */
public interface ConfigurationPanelImpl {

  public void commitChanges();

  public boolean questionChangeObjections(ChangeObjection[] cos);

}
