package com.soldetix.muse.proxy.authentication.mtd.impl;

/**
 * This class saves the external login modules index and their MTD.
 *
 */
public class LoginModulesIndexSaverXml
{
    private LoginModulesIndexHandlerXml parent = null;


    public LoginModulesIndexSaverXml(LoginModulesIndexHandlerXml parent){
        this.parent = parent;
    }


    /**
     * Saves the external login modules index and their metadata description.
     */
    public void save(String configurationFilePath) throws Exception{
    }
}
