/*
 * Wizard panel holding one choice: whether to delete the installed directory. The console and
 * Swing views set deleteFlag. When the panel is left with the flag set, queryExit resolves the
 * install location and schedules it for deletion on exit through the system utility service. The
 * location is resolved from $P(absoluteInstallLocation) only on first use and then cached.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

/**
 * click panel.
 *
 *
 * @see com.installshield.wizard.WizardBeanEvent
 */
public class DeleteDirPanel extends WizardPanel {

    /**
     * Cached install path; empty until getInstallLocation first resolves it.
     */
    private String installLocation = "";
    /**
     * False by default, so nothing is scheduled for deletion unless a view sets the flag.
     */
    private boolean deleteFlag = false;
    /**
     * Public so the console view can read it directly; the Swing view uses it as the checkbox
     * label.
     */
    public String deleteAllMessage = "Delete all Muse related files";

    /** Implementation of entered(). */
    public boolean entered(WizardBeanEvent evt) {
        return true;
    }

    /** Implementation of queryExit(). */
    public boolean queryExit(WizardBeanEvent evt) {
        // Exit is always allowed. A ServiceException from the service lookup or the delete call is
        // caught, and outBool stays true.
        boolean outBool = true;
        try {
            if (deleteFlag) {
                String location = getInstallLocation();
                SystemUtilService systemUtilService = (SystemUtilService) getService("systemUtilService");
                systemUtilService.deleteDirectoryOnExit(location, true);
            }
        } catch (ServiceException ex) {
        }
        return outBool;
    }

    public boolean customQueryExit() {
        return true;
    } // end customQueryExit

    /**
     * Implementation of execute().
     */
    public void execute(WizardBeanEvent evt) {
    }

    private String getInstallLocation() {
        // Null and empty both trigger resolution. After that, the non-empty value is reused on
        // later exits.
        if (installLocation == null || installLocation.equals("")) {
            installLocation = resolveString("$P(absoluteInstallLocation)");
        }
        return installLocation;
    }

    // override the build(..) method
    public void build(WizardBuilderSupport builder) {
        super.build(builder);
        builder.putRequiredService("fileService");
        builder.putRequiredService("productService");
        Util.addRequiredClass(this, builder, DeleteDirPanel.class.getName());
    } // end of build(WizardBuilderSupport support)

    public boolean queryEnter(WizardBeanEvent evt) {
        return super.queryEnter(evt);
    } // end queryEnter

    public String getDeleteAllMessage() {
        return deleteAllMessage;
    }

    public void setDeleteAllMessage(String deleteAllMessage) {
        this.deleteAllMessage = deleteAllMessage;
    }

    public boolean isDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }
}
