/*
 * Holds two strings, a module class name and a configuration file path, as plain mutable state;
 * both start null and stay null until their setters run, and no setter checks its argument.
 */
package com.soldetix.muse.proxy.application.sources.model;

public class SourceModuleData {
    
    private String moduleClassName = null;
    
    private String configurationFilePath = null;
    
    public void setModuleClassName(String moduleClassName) {
        
        this.moduleClassName = moduleClassName;
    }
    public String getModuleClassName() {
        
        return moduleClassName;
    }

    public void setConfigurationFilePath(String configurationFilePath) {
        
        this.configurationFilePath = configurationFilePath;
    } 
    
    public String getConfigurationFilePath() {
        
        return configurationFilePath;
    }      
    
}
