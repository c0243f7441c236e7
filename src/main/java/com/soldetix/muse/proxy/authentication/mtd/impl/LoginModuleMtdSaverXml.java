package com.soldetix.muse.proxy.authentication.mtd.impl;

/**
 * This class saves the meta data description (MTD) of an external login module.
 *
 */
public class LoginModuleMtdSaverXml
{
    private LoginModuleMtdHandlerXml parent = null;


    public LoginModuleMtdSaverXml(LoginModuleMtdHandlerXml parent){
        this.parent = parent;
    }


    /**
     * Saves the external login module meta data description.
     */
    public void save(String configurationFilePath) throws Exception{
    }
}
