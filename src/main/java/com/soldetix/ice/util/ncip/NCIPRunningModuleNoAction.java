/*
 * An implementation with no state whose getRunnable returns true on every call.
 */
package com.soldetix.ice.util.ncip;

public class NCIPRunningModuleNoAction implements NCIPRunningModule {

    public boolean getRunnable() {
        return true;
    }

}
