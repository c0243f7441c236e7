/*
 * A single-method contract whose getRunnable reports whether the module is runnable.
 */
package com.soldetix.ice.util.ncip;

public interface NCIPRunningModule {

    public boolean getRunnable();

}
