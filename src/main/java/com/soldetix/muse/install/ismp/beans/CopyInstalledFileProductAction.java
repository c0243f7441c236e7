/*
 * Copies a file within the install location from oldName to newName at install and replace, at
 * uninstall, or at both, as chosen by the operationTime bit mask. Both names are variable-resolved
 * and passed through Util.convertPath, then joined to absoluteInstallLocation. The copy happens
 * only when the source exists and the target is absent or overwrite is set. build declares
 * fileService and any extra classes the action needs.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

import java.io.File;

public class CopyInstalledFileProductAction extends ProductAction {

    private String oldName = "", newName = "";
    /**
     * Bit flags tested with &. INSTALL_AND_UNINSTALL_TIME is 0x01 | 0x02 = 3, so a value of 2
     * copies only during uninstall.
     */
    public static int INSTALL_TIME = 0x01;
    public static int UNINSTALL_TIME = 0x02;
    public static int INSTALL_AND_UNINSTALL_TIME = INSTALL_TIME | UNINSTALL_TIME;
    private int operationTime = INSTALL_TIME;
    /**
     * An empty default makes build's loop do nothing; setting null would make build throw.
     */
    private String[] requiredClassNames = new String[0];
    private boolean overwrite = false;

    /**
     * Bit 0x01 also governs replace.
     */
    public void install(ProductActionSupport support) {
        if((operationTime & INSTALL_TIME) != 0) {
            copyFile(support);
        }
    }

    public void replace(ProductAction oldAction, ProductActionSupport support) {
        if((operationTime & INSTALL_TIME) != 0) {
            copyFile(support);
        }
    }

    public void uninstall(ProductActionSupport support) {
        if((operationTime & UNINSTALL_TIME) != 0) {
            copyFile(support);
        }
    }

    private void copyFile(ProductActionSupport support) {
        // Resolution overwrites the fields, so the getters return resolved names afterwards and a
        // later call resolves the already-resolved strings again.
        oldName = resolveString(oldName);
        newName = resolveString(newName);

        oldName = Util.convertPath(oldName);
        newName = Util.convertPath(newName);

        String fileNameOld = resolveString("$P(absoluteInstallLocation)") + File.separator + oldName;
        String fileNameNew = resolveString("$P(absoluteInstallLocation)") + File.separator + newName;

        try {
            File oldFile = new File(fileNameOld);
            File newFile = new File(fileNameNew);
            // A missing source copies nothing. An existing target is kept unless overwrite is
            // true.
            if(oldFile.exists() && (overwrite || !newFile.exists())) {
                Util.copyFile(getServices(), this, oldFile, newFile, true);
            }
        } catch(Exception ex) {
            // The failure is logged with both full paths and handed to Util.processException.
            // Nothing is rethrown, so the install step carries on.
            Util.logProductEvent(this, support, "Error while trying to copy the file \"" + fileNameOld + "\" into the file \"" + fileNameNew + "\".\n" + ex.getMessage());
            Util.processException(getServices(), this, ex, "err");
        }
    }

    public void build(ProductBuilderSupport support) {
        super.build(support);
        // fileService is declared before the configured extra classes are added to the build.
        support.putRequiredService("fileService");
        for(int i=0; i<requiredClassNames.length;i++) {
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String newOldName) {
        oldName = newOldName;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newNewName) {
        newName = newNewName;
    }

    public String[] getRequiredClassNames() {
        return requiredClassNames;
    }

    public void setRequiredClassNames(String[] requiredClassNames) {
        this.requiredClassNames = requiredClassNames;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public int getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(int operationTime) {
        this.operationTime = operationTime;
    }
}
