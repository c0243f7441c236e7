/*
 * Renames a file inside the install directory by copying it and then optionally deleting the
 * source. install resolves both names, converts their path form and prefixes each with the
 * absolute install location. It then copies the old file to the new name and removes the old file
 * when deleteFlag is set. replace simply repeats install. build registers the file service and the
 * Util class with the build.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

import java.io.File;

/**
 * Rename the specified file
 *

 */

public class RenameInstalledFile extends ProductAction
{
    private String oldName = "";
    private String newName = "";
    /**
     * When false, an existing target file is left as it is and no copy is made.
     */
    private boolean overwrite = false;
    private boolean deleteFlag = true;
    /**
     * Kept as a string property. It is set to "true" before the copy call, so it stays "true" even
     * if the copy throws.
     */
    private String newFileCreated = "false";

    public void install(ProductActionSupport productActionSupport)
    {
        // The resolved values overwrite the fields, so a later install or replace resolves names
        // that were already resolved.
        oldName = resolveString(oldName);
        newName = resolveString(newName);

        oldName = Util.convertPath(oldName);
        newName = Util.convertPath(newName);

        String xStringFileNameOld = this.resolveString( "$P(absoluteInstallLocation)" ) + File.separator + oldName;
        String xStringFileNameNew = this.resolveString( "$P(absoluteInstallLocation)" ) + File.separator + newName;

        try
        {
            File oldFile = new File(xStringFileNameOld);
            File newFile = new File(xStringFileNameNew);

            if(oldFile.exists())
            {
                if( !overwrite )
                {
                    if ( !newFile.exists() )
                    {
                        newFileCreated = "true";
                        Util.copyFile(getServices(), this, oldFile, newFile, true );
                    }
                }
                else
                {
                    newFileCreated = "true";
                    Util.copyFile(getServices(), this, oldFile, newFile, true );
                }

                // Runs whenever the old file exists, including when no copy was made because the
                // target already existed and overwrite was false. The result of delete is not
                // checked.
                if(deleteFlag)
                {
                    oldFile.delete();
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged and passed to Util.processException; install itself does not
            // rethrow.
            Util.logProductEvent(this, productActionSupport, "Error while trying to rename the file \"" + oldName + "\" into the file \"" + newName +"\".\n" + e.getMessage());
            Util.processException(getServices(), this, e, "err");
        }
    }

    /**
     * replace mode.
     * @param productAction com.installshield.product.ProductAction
     * @param productActionSupport com.installshield.product.ProductActionSupport
     */
    public void replace(ProductAction productAction, ProductActionSupport productActionSupport)
    {
        install(productActionSupport);
    }


    public void build(ProductBuilderSupport productBuilderSupport)
    {
        super.build(productBuilderSupport);
        productBuilderSupport.putRequiredService("fileService");
        Util.addRequiredClass(this, productBuilderSupport, Util.class.getName());
    }

    public String getOldName()
    {
        return oldName;
    }

    public void setOldName(String oldName)
    {
        this.oldName = oldName;
    }

    public String getNewName()
    {
        return newName;
    }

    public void setNewName(String newName)
    {
        this.newName = newName;
    }

    public void setOverwrite(boolean overwrite)
    {
        this.overwrite = overwrite;
    }

    public boolean isOverwrite()
    {
        return overwrite;
    }
    public boolean isDeleteFlag()
    {
        return deleteFlag;
    }

    public void setDeleteFlag(boolean deleteFlag)
    {
        this.deleteFlag = deleteFlag;
    }

    public String getNewFileCreated()
    {
        return newFileCreated;
    }

    public void setNewFileCreated(String newFileCreated)
    {
        this.newFileCreated = newFileCreated;
    }
}//RenameInstalledFile
