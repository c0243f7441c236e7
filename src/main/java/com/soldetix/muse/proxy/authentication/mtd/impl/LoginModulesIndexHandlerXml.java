/*
 * Binds the external login modules index data to an XML file path, and hands reading and writing
 * to a loader and a saver. Each is built with a reference back to this handler, so it can reach
 * the index data kept by the base class. Set the path with setConfigurationFile before load or
 * save, because both pass the stored value straight through. A successful load also reads every
 * module's own MTD file that the index refers to.
 */
package com.soldetix.muse.proxy.authentication.mtd.impl;

import com.soldetix.muse.proxy.authentication.mtd.LoginModulesIndexHandler;
import com.soldetix.muse.proxy.authentication.mtd.model.LoginModulesIndexData;

/**
 * This class loads/saves the external login modules index.
 *
 */
public class LoginModulesIndexHandlerXml extends LoginModulesIndexHandler
{
    private LoginModulesIndexLoaderXml loginModulesIndexLoaderXml               = null;
    private LoginModulesIndexSaverXml  loginModulesIndexSaverXml                = null;
    /**
     * Path to the index XML; null until set, and load then fails with an IOException.
     */
    private String     configurationFile            = null;


    /**
     * The loader and saver are created here with this handler, so the data passed to the base
     * class is the object they fill.
     */
    public LoginModulesIndexHandlerXml(LoginModulesIndexData loginModulesIndexData){
        super(loginModulesIndexData);
        loginModulesIndexLoaderXml = new LoginModulesIndexLoaderXml(this);
        loginModulesIndexSaverXml  = new LoginModulesIndexSaverXml(this);
    }


    public void load() throws Exception{
        loginModulesIndexLoaderXml.load(configurationFile);
    }
    public void save() throws Exception{
        loginModulesIndexSaverXml.save(configurationFile);
    }


    /** getters and setters */
    public LoginModulesIndexLoaderXml getLoginModulesIndexLoaderXml() {
        return loginModulesIndexLoaderXml;
    }
    public void setLoginModulesIndexLoaderXml(LoginModulesIndexLoaderXml loginModulesIndexLoaderXml) {
        this.loginModulesIndexLoaderXml = loginModulesIndexLoaderXml;
    }

    public LoginModulesIndexSaverXml getLoginModulesIndexSaverXml() {
        return loginModulesIndexSaverXml;
    }
    public void setLoginModulesIndexSaverXml(LoginModulesIndexSaverXml loginModulesIndexSaverXml) {
        this.loginModulesIndexSaverXml = loginModulesIndexSaverXml;
    }

    public String getConfigurationFile() {
        return configurationFile;
    }
    public void setConfigurationFile(String configurationFile) {
        this.configurationFile = configurationFile;
    }
}
