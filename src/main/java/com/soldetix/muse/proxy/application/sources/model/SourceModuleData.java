/*
 * Mutable holder for one source module's settings: a module class name, a configuration file path,
 * a shortcut-URL flag and a map of string parameters. The setters store values without checking
 * them.
 */
package com.soldetix.muse.proxy.application.sources.model;

import java.util.Map;

public class SourceModuleData {

  private String moduleClassName = null;

  /**
   * the configuration file path for the source (xml)
   */
  private String configurationFilePath= null;

  /**
   * decides if the module is a shortcutURL
   */
  private boolean shortcutURL = false;

  /**
   * module parameters
   */
  private Map<String,String> parameters = null;


  public void setModuleClassName(String moduleClassName){
    this.moduleClassName = moduleClassName;
  }

  public String getModuleClassName(){
    return moduleClassName;
  }

  public void setConfigurationFilePath(String configurationFilePath){
    this.configurationFilePath= configurationFilePath;
  }
  public String getConfigurationFilePath(){
    return configurationFilePath;
  }

  /**
   * This is false until it is set.
   */
  public boolean isShortcutURL(){
    return shortcutURL;
  }

  public void setShortcutURL(boolean shortcutURL){
    this.shortcutURL = shortcutURL;
  }

  /**
   * This returns the stored map itself, so changes made by the caller show up here. It is null
   * until setParameters is called.
   */
  public Map<String, String> getParameters(){
    return parameters;
  }

  public void setParameters(Map<String, String> parameters){
    this.parameters= parameters;
  }
}
