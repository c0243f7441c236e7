/*
 * Adds one application's entries to web/Users.properties under the install location at install
 * time and removes them at uninstall. build loads the entries stored under id from the build
 * machine's MUSE_HOME copy of that file and keeps them in webUsersPropertiesAppEntries. install
 * later writes that array back using the document's default overwrite option. Unlike install,
 * uninstall removes by id alone and ignores the stored entries.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.UsersPropertiesDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

public class ApplicationMuseProperties extends ProductAction
{
  private String id = "";

  String muse_home = null;

    /**
     * build fills this from the loaded file, or the setter sets it; install passes it unchanged to
     * setUserEntries.
     */
    private String[] webUsersPropertiesAppEntries = null;

    public ApplicationMuseProperties()
    {
    }

    public void install(ProductActionSupport support)
    {
      try
      {
        muse_home = "d:\\muse";
        // The literal remains the location only if resolving the install location throws.
        muse_home = resolveString("$P(absoluteInstallLocation)");
      }
      catch(Throwable t)
      {
      }
      try
      {
        UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home+"/web/Users.properties");
        usersProperties.setUserEntries(webUsersPropertiesAppEntries, usersProperties.getDefaultOverwriteOption() );
        usersProperties.save();
      }
      catch(Exception ex)
      {
        Util.processException(getServices(), this, ex, "err");
      }
    }

    public void replace(ProductAction oldProductAction, ProductActionSupport support)
    {
      install(support);
    }

    public void uninstall(ProductActionSupport support)
    {
      try
      {
        muse_home = "d:\\muse";
        muse_home = resolveString("$P(absoluteInstallLocation)");
      }
      catch(Throwable t)
      {
      }

      try
      {
        UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home+"/web/Users.properties");
        // Removal is keyed on id alone, so the stored entries play no part in it.
        usersProperties.deleteUserEntry(id);
        usersProperties.save();
      }
      catch(Exception ex)
      {
        Util.processException(getServices(), this, ex, "err");
      }
    }

    public void build(ProductBuilderSupport support)
    {
      super.build(support);

      support.putRequiredService("fileService");

      Util.addRequiredPackage(this, support, "org.apache.regexp");
      Util.addBeanLocalImports(this, support);

      try
      {
        muse_home = "c:\\tmp/muse";
        muse_home = resolveString("$A(MUSE_HOME)");
      }
      catch(Throwable t)
      {
      }
      try
      {
        UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home+"/web/Users.properties");
        usersProperties.loadUserEntry(id);
        webUsersPropertiesAppEntries = usersProperties.getAlternateStringLoadedUserEntries();
      }
      catch(Exception ex)
      {
        // A load failure is reported twice, once as a warning through Util and once as an error
        // event on the build support.
        Util.processException(getServices(), this, ex, "wrn");
        support.logEvent(this, "err", ex);
      }
    }

    public void setId(String newId)
    {
      id = newId;
    }

    public String getId()
    {
      return id;
    }

    public String[] getWebUsersPropertiesAppEntries()
    {
      return webUsersPropertiesAppEntries;
    }

    public void setWebUsersPropertiesAppEntries(String[] webUsersPropertiesAppEntries)
    {
      this.webUsersPropertiesAppEntries = webUsersPropertiesAppEntries;
    }
}
