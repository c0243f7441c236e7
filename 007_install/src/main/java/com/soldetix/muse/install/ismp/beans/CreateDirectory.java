/*
 * Creates a directory, given relative to the install location, during install, and removes it at
 * uninstall only when install created it and it is empty. install resolves and converts
 * directoryPath, stores the result back into the field, and records in
 * directoryCreatedAtInstallTime whether the directory was missing. uninstall rebuilds the same
 * full path from the stored field and checks that flag. build only registers extra required
 * classes.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.util.FileUtils;

import java.io.File;

public class CreateDirectory extends ProductAction
{
  private String directoryPath = "";

  //this property is in order to know if this directory was created when the product was installed.
  //we need this in order to know if we can delete this directory when we uninstall this directory
  private boolean directoryCreatedAtInstallTime = false;

  private String[] requiredClassNames = new String[0];

  public CreateDirectory()
  {
  }

  public void install(ProductActionSupport support)
  {
    // Overwrites the field with the resolved, converted path, so uninstall reuses it without
    // resolving it again.
    directoryPath = resolveString(directoryPath);
    directoryPath = Util.convertPath(directoryPath);

    String xStringDirectoryName = resolveString("$P(absoluteInstallLocation)")+File.separator+directoryPath;
    // Reset first, so a second install over a directory that already exists leaves the flag false
    // and uninstall keeps the directory.
    directoryCreatedAtInstallTime = false;
    try
    {
      File xFileTemp = new File(xStringDirectoryName);
      if( !xFileTemp.exists() )
      {
        FileUtils.createDirs(xFileTemp);

        // a directory has been created at install time
        directoryCreatedAtInstallTime = true;
      }
    }
    catch(Exception ex)
    {
      Util.logProductEvent(this, support, "Error while trying to create the directory \""+directoryPath+"\".\n"+ex.getMessage());
      Util.processException(getServices(), this, ex, "err" );
    }
  }

  public void replace(ProductAction oldAction, ProductActionSupport support)
  {
    install(support);
  }

  public void uninstall(ProductActionSupport support)
  {
    String xStringDirectoryName = resolveString("$P(absoluteInstallLocation)")+File.separator+directoryPath;
    try
    {
      File xFileTemp = new File(xStringDirectoryName);
      // All four conditions must hold; for example, a directory created at install into which a
      // user has since put one file is left in place.
      if( xFileTemp.exists() && xFileTemp.isDirectory() && xFileTemp.listFiles().length == 0  && directoryCreatedAtInstallTime )
      {
        xFileTemp.delete();
      }
    }
    catch(Exception ex)
    {
      Util.logProductEvent(this, support, "Error while trying to delete the directory \""+directoryPath+"\".\n"+ex.getMessage());
      Util.processException(getServices(), this, ex, "err" );
    }
  }

  public void build(ProductBuilderSupport support)
  {
    super.build(support);
    for(int i=0; i<requiredClassNames.length; i++)
    {
      Util.addRequiredClass(this, support, requiredClassNames[i]);
    }
  }

  public String getDirectoryPath()
  {
    return directoryPath;
  }

  public void setDirectoryPath(String newDirectoryPath)
  {
    directoryPath = newDirectoryPath;
  }

  public String[] getRequiredClassNames()
  {
    return requiredClassNames;
  }

  public void setRequiredClassNames(String[] requiredClassNames)
  {
    this.requiredClassNames = requiredClassNames;
  }

  public void setDirectoryCreatedAtInstallTime(boolean directoryCreatedAtInstallTime)
  {
    this.directoryCreatedAtInstallTime = directoryCreatedAtInstallTime;
  }

  public boolean isDirectoryCreatedAtInstallTime()
  {
    return directoryCreatedAtInstallTime;
  }
}
