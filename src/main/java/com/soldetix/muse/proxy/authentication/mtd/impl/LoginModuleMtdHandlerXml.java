/*
 * Binds one login module's MTD data to an XML file path, and hands the reading and writing of that
 * file to a loader and a saver. Each of the two is built with a reference back to this handler, so
 * it can reach the data held by the base class. Set the path with setConfigurationFilePath before
 * calling load or save, because both pass the stored path straight through.
 */
package com.soldetix.muse.proxy.authentication.mtd.impl;

import com.soldetix.muse.proxy.authentication.mtd.LoginModuleMtdHandler;
import com.soldetix.muse.proxy.authentication.mtd.model.LoginModuleMtdData;

/**
 * This class loads/saves the meta data description (MTD) of an external login module.
 *
 */
public class LoginModuleMtdHandlerXml extends LoginModuleMtdHandler
{
    /**
     * Created in the constructor; replacing it through the setter changes which object load reads
     * with.
     */
    private LoginModuleMtdLoaderXml loginModuleMtdLoaderXml             = null;
    private LoginModuleMtdSaverXml  loginModuleMtdSaverXml              = null;
    /**
     * Stays null until set; calling load while it is null makes the loader throw an IOException.
     */
    private String     configurationFilePath          = null;


    public LoginModuleMtdHandlerXml(LoginModuleMtdData loginModuleMtdData){
        super(loginModuleMtdData);
        loginModuleMtdLoaderXml = new LoginModuleMtdLoaderXml(this);
        loginModuleMtdSaverXml  = new LoginModuleMtdSaverXml(this);
    }


    public void load() throws Exception{
        loginModuleMtdLoaderXml.load(configurationFilePath);
    }
    public void save() throws Exception{
        loginModuleMtdSaverXml.save(configurationFilePath);
    }


    /** getters and setters */
    public LoginModuleMtdLoaderXml getLoginModuleMtdLoaderXml() {
        return loginModuleMtdLoaderXml;
    }
    public void setLoginModuleMtdLoaderXml(LoginModuleMtdLoaderXml loginModuleMtdLoaderXml) {
        this.loginModuleMtdLoaderXml = loginModuleMtdLoaderXml;
    }

    public LoginModuleMtdSaverXml getLoginModuleMtdSaverXml() {
        return loginModuleMtdSaverXml;
    }
    public void setLoginModuleMtdSaverXml(LoginModuleMtdSaverXml loginModuleMtdSaverXml) {
        this.loginModuleMtdSaverXml = loginModuleMtdSaverXml;
    }

    public String getConfigurationFilePath() {
        return configurationFilePath;
    }
    public void setConfigurationFilePath(String configurationFilePath) {
        this.configurationFilePath = configurationFilePath;
    }
}
