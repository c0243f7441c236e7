/*
 * Carries one application's entries in web/Users.properties from build time to the installed
 * system. build loads the entries keyed by id from the file under MUSE_HOME into
 * webUsersPropertiesAppEntries. install writes that array into the file under the install location
 * and saves it, and uninstall deletes the entry keyed by id. Exceptions are reported through
 * Util.processException instead of propagating.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.UsersPropertiesDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

public class ApplicationMuseProperties extends ProductAction {
    private String id = "";

    String muse_home = null;

    /**
     * Stays null until build or its setter assigns it.
     */
    private String[] webUsersPropertiesAppEntries = null;

    public void install(ProductActionSupport support) {
        try {
            // Literal root that stays in place when resolving the install location throws.
            muse_home = "d:\\muse";
            try {
                muse_home = this.resolveString("$P(absoluteInstallLocation)");
            } catch (Throwable t) {
                //always muse_home
            }
            UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home + "/web/Users.properties");
            usersProperties.setUserEntries(webUsersPropertiesAppEntries, usersProperties.getDefaultOverwriteOption());
            usersProperties.save();

        } catch (Exception ex) {
            Util.processException(getServices(), this, ex, "err");
        }
    }

    /**
     * An upgrade simply reruns install; the previous action is not used.
     */
    public void replace(ProductAction oldProductAction, ProductActionSupport support) {
        install(support);
    }

    public void uninstall(ProductActionSupport support) {
        try {

            try {
                muse_home = "d:\\muse";
                muse_home = this.resolveString("$P(absoluteInstallLocation)");
            } catch (Throwable t) {
                //always muse_home
            }

            UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home + "/web/Users.properties");
            // Removal goes by id, not by the stored entries that install added.
            usersProperties.deleteUserEntry(id);
            usersProperties.save();
        } catch (Exception ex) {
            Util.processException(getServices(), this, ex, "err");
        }
    }

    public void build(ProductBuilderSupport support) {
        super.build(support);

        support.putRequiredService("fileService");
        Util.addRequiredPackage(this, support, "org.apache.regexp");
        Util.addBeanLocalImports(this, support);
        
        try {
            muse_home = "c:\\tmp/muse";
            // Build-time root taken from MUSE_HOME; the literal above stays when resolution
            // throws.
            muse_home = this.resolveString("$A(MUSE_HOME)");

        } catch (Throwable t) {

        }

        try {
            UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home + "/web/Users.properties");
            // Loads only the entry keyed by id, whose string form becomes the array that install
            // writes back.
            usersProperties.loadUserEntry(id);

            webUsersPropertiesAppEntries = usersProperties.getAlternateStringLoadedUserEntries();

        } catch (Exception ex) {
            // The failure is reported at warning level and also logged to the builder as an error
            // event; the array keeps its prior value.
            Util.processException(getServices(), this, ex, "wrn");
            support.logEvent(this, "err", ex);
        }

    }

    public void setId(String newId) {
        id = newId;
    }

    public String getId() {
        return id;
    }

    public String[] getWebUsersPropertiesAppEntries() {
        return webUsersPropertiesAppEntries;
    }

    public void setWebUsersPropertiesAppEntries(String[] webUsersPropertiesAppEntries) {
        this.webUsersPropertiesAppEntries = webUsersPropertiesAppEntries;
    }
}
