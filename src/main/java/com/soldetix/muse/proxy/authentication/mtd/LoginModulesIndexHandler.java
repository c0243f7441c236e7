package com.soldetix.muse.proxy.authentication.mtd;

import com.soldetix.muse.proxy.authentication.mtd.model.LoginModulesIndexData;
import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;

/**
 * Base data handler that holds the login modules index data.
 */
public abstract class LoginModulesIndexHandler extends DataHandler {

    /** login modules index data */
    private LoginModulesIndexData loginModulesIndexData = null;

    /**
     * Constructor.
     * @param loginModulesIndexData the login modules index data
     */
    public  LoginModulesIndexHandler(LoginModulesIndexData loginModulesIndexData) {
        // Goes through the setter, so a subclass overriding setLoginModulesIndexData sees the
        // initial value too, before its own fields are initialised.
        setLoginModulesIndexData(loginModulesIndexData);
    }

    /**
     * Get the login modules index data.
     */
    public  LoginModulesIndexData getLoginModulesIndexData() {
        return this.loginModulesIndexData;
    }

    /**
     * Set the login modules index data.
     *
     * @param loginModulesIndexData the login modules index data
     */
    public   void setLoginModulesIndexData(LoginModulesIndexData loginModulesIndexData) {
        this.loginModulesIndexData = loginModulesIndexData;
    }
}
