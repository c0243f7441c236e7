package com.soldetix.muse.proxy.authentication.mtd;

import com.soldetix.muse.proxy.authentication.mtd.model.LoginModuleMtdData;
import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;

/**
 * Base data handler that holds the metadata of a login module.
 */
public abstract class LoginModuleMtdHandler extends DataHandler
{
    /** login module metadata */
    private LoginModuleMtdData loginModuleMtdData = null;

    /**
     * Constructor.
     * @param loginModuleMtdData the login module metadata
     */
    public  LoginModuleMtdHandler(LoginModuleMtdData loginModuleMtdData) {
        // The metadata may be null; nothing here checks it.
        this.loginModuleMtdData = loginModuleMtdData;
    }


    /**
     * Get the login module metadata.
     */
    public  LoginModuleMtdData getLoginModuleMtdData() {
        return this.loginModuleMtdData;
    }

    /**
     * Set the login module metadata.
     *
     * @param loginModuleMtdData the login module metadata
     */
    public   void setLoginModuleMtdData(LoginModuleMtdData loginModuleMtdData) {
        this.loginModuleMtdData = loginModuleMtdData;
    }
}
