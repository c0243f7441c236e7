/*
 * Creates a directory under the install location at install or replace time. At uninstall it
 * deletes that directory only if this action created it and it is empty.
 * directoryCreatedAtInstallTime records whether install created it and is exposed as a hidden bean
 * property. build adds any configured extra classes.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.util.FileUtils;

import java.io.File;

public class CreateDirectory extends ProductAction {

    private String directoryPath = "";
    private boolean directoryCreatedAtInstallTime = false;
    private String[] requiredClassNames = new String[0];

    public void install(ProductActionSupport support) {
        // Resolving in place means uninstall, which does not resolve, uses the already-resolved
        // path.
        directoryPath = resolveString(directoryPath);

        directoryPath = Util.convertPath(directoryPath);

        String directoryName = resolveString("$P(absoluteInstallLocation)") + File.separator + directoryPath;
        // Reset on each run, so a replace that finds the directory already present leaves the flag
        // false and uninstall keeps the directory.
        directoryCreatedAtInstallTime = false;
        try {
            File directoryFile = new File(directoryName);
            if(!directoryFile.exists()) {
                FileUtils.createDirs(directoryFile);
                directoryCreatedAtInstallTime = true;
            }
        } catch(Exception ex) {
            // Errors are logged and processed but not rethrown, and the flag stays false unless
            // creation returned normally.
            Util.logProductEvent(this, support, "Error while trying to create the directory \"" + directoryPath + "\".\n" + ex.getMessage());
            Util.processException(getServices(), this, ex, "err");
        }
    }

    /**
     * Replace repeats install, so the flag reflects the latest run.
     */
    public void replace(ProductAction oldAction, ProductActionSupport support) {
        install(support);
    }

    public void uninstall(ProductActionSupport support) {
        String directoryName = resolveString("$P(absoluteInstallLocation)") + File.separator + directoryPath;
        try {
            File directoryFile = new File(directoryName);
            // All four conditions must hold. For example, a directory this action created that now
            // holds one file is kept; isDirectory is checked before listFiles is read.
            if(directoryFile.exists() && directoryFile.isDirectory() && (directoryFile.listFiles().length == 0) && directoryCreatedAtInstallTime) {
                directoryFile.delete();
            }
        } catch(Exception ex) {
            Util.logProductEvent(this, support, "Error while trying to delete the directory \"" + directoryPath + "\".\n" + ex.getMessage());
            Util.processException(getServices(), this, ex, "err");
        }
    }
    
    
    /**
     * Each name in requiredClassNames is added after the superclass build; an empty array adds
     * nothing.
     */
    public void build(ProductBuilderSupport support) {
        super.build(support);
        for(int i=0; i<requiredClassNames.length;i++) {
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }
    }
    
    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String newDirectoryPath) {
        directoryPath = newDirectoryPath;
    }
    
    public String[] getRequiredClassNames() {
        return requiredClassNames;
    }

    public void setRequiredClassNames(String[] requiredClassNames) {
        this.requiredClassNames = requiredClassNames;
    }
    
    public void setDirectoryCreatedAtInstallTime(boolean directoryCreatedAtInstallTime) {
        this.directoryCreatedAtInstallTime = directoryCreatedAtInstallTime;
    }

    public boolean isDirectoryCreatedAtInstallTime() {
        return directoryCreatedAtInstallTime;
    }

}
