/*
 * Ties one InterfaceOptionsData object to an XML loader and a saver, both built in the constructor
 * with a back-reference to this handler. load() hands the configured file path to the loader,
 * which fills the data object in place; save() delegates to the saver. The file path and the
 * parent web context must be set before load(), since the loader resolves variables in the path
 * through that context.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.InterfaceOptionsData;

public class InterfaceOptionsHandlerXml  {


  private InterfaceOptionsData interfaceOptionsData = null;
  private InterfaceOptionsLoaderXml interfaceOptionsLoaderXml = null;
  private InterfaceOptionsSaverXml interfaceOptionsSaverXml = null;

  private String configurationFile = null;

  /**
   * Used by the loader to resolve variables in the configuration path; a null context makes load()
   * fail with a NullPointerException.
   */
  private WebContext parentWebContext = null;

  public InterfaceOptionsHandlerXml(InterfaceOptionsData interfaceOptionsData) {
    interfaceOptionsLoaderXml = new InterfaceOptionsLoaderXml(this);
    interfaceOptionsSaverXml = new InterfaceOptionsSaverXml(this);
    setInterfaceOptionsData(interfaceOptionsData);
  }

  public void load() throws Exception {
    // A null configurationFile makes the loader throw an IOException before any file access.
    interfaceOptionsLoaderXml.load(configurationFile);
  }

  //TODO SAVE to be implemented
  public void save() throws Exception {
    interfaceOptionsSaverXml.save();
  }

  public InterfaceOptionsLoaderXml getInterfaceOptionsLoaderXml() {
    return interfaceOptionsLoaderXml;
  }

  public InterfaceOptionsSaverXml getInterfaceOptionsSaverXml() {
    return interfaceOptionsSaverXml;
  }

  public WebContext getParentWebContext() {
    return parentWebContext;
  }

  public void setParentWebContext(WebContext parentWebContext) {
    this.parentWebContext = parentWebContext;
  }

  public InterfaceOptionsData getInterfaceOptionsData() {
    return interfaceOptionsData;
  }

  public void setInterfaceOptionsData(InterfaceOptionsData interfaceOptionsData) {
    this.interfaceOptionsData = interfaceOptionsData;
  }

  public String getConfigurationFile() {
    return configurationFile;
  }

  public void setConfigurationFile(String configurationFile) {
    this.configurationFile = configurationFile;
  }
}
