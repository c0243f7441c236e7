/*
 * Sets the TOMCAT_FIRST_INSTALL wizard variable to false when a tomcat folder already exists under
 * the install location, and to true otherwise; replace runs the superclass replace and then the
 * same check.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;

import java.io.File;

/**
 * 
 * Checks if there is a Tomcat installation.
 *
*/

public class IsTheFirstTomcatUpdate extends ProductAction {


    String muse_home = null;

    public void install(ProductActionSupport s) throws ProductException
    {
        // get the MUSE HOME value
        try
        {
            // If resolution throws, muse_home stays null and the path checked becomes null/tomcat.
            muse_home = resolveString("$P(absoluteInstallLocation)");
        }
        catch (Throwable th)
        {
        }

        // Any exception from the file check or the variable database is swallowed, so the variable
        // may stay unset.
        try
        {
            File tomcatServerFile = new File(muse_home + "/tomcat");
            if(tomcatServerFile.exists())
            {
                getServices().getISDatabase().setVariableValue("TOMCAT_FIRST_INSTALL", false);
            }
            else
            {
                getServices().getISDatabase().setVariableValue("TOMCAT_FIRST_INSTALL", true);
            }
        }
        catch (Exception e)
        {
        }

    }

    public void replace(ProductAction oldVersion, ProductActionSupport s) throws ProductException
    {
        super.replace(oldVersion, s);
        install(s);
    }

}
