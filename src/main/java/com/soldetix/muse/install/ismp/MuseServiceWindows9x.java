/*
 * Manages a program as a named value under the registry's CurrentVersion\Run key, reached through
 * the installer's win32RegistryService. detectServerStatus sets the inherited serverStatus flag
 * from whether that value exists, installService writes the resolved command under the resolved
 * identifier, and uninstallService deletes the value again. Both strings are passed through
 * resolveString at each use, so they may hold installer variables. Exceptions are caught and
 * handed to Util, never thrown to the caller.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.platform.win32.Win32RegistryService;

public class MuseServiceWindows9x extends MuseService {
    /**
     * Name of the registry value under the Run key; it is resolved before each use and must match
     * between install and uninstall.
     */
    public String windows9xIdentifier = "";
    /**
     * Command line stored as the value's data, resolved at install time.
     */
    public String windows9xCommand = "";

    /**
     * Sets the state of the data members of the MuseServiceWindows9x Class.
     */
    public MuseServiceWindows9x(WizardBean wizardBean, String name, String UID, int defaultStatus, String windows9xIdentifier, String windows9xCommand) {
        super(wizardBean, name, UID, defaultStatus);

        this.windows9xIdentifier = windows9xIdentifier;
        this.windows9xCommand = windows9xCommand;
    }

    /**
     * Detects service status.
     *
     */
    public void detectServerStatus() {
        // Cleared first so that a missing value or a thrown exception both leave the service
        // reported as absent.
        serverStatus = false;
        Win32RegistryService mxWin32RegistryService = null;

        try {
            //1. Open the registry
            mxWin32RegistryService = (Win32RegistryService) wizardBean.getServices().getService("win32RegistryService");

            //2. Parameters
            String keyName = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
            String productIdentifier = wizardBean.getServices().resolveString(windows9xIdentifier);

            //3. Check if the value is present (registry root 4)
            boolean ourKeyExists = mxWin32RegistryService.valueExists(4, keyName, productIdentifier);

            // Only the value's presence counts; its data is not compared with windows9xCommand.
            if (ourKeyExists) {
                serverStatus = true;
            }
        }
        catch (Exception ex) {
            // Reported as a warning, since a failed detection only leaves serverStatus false.
            Util.processException(wizardBean.getServices(), wizardBean, ex, "wrn");
        }
    }

    /**
     * Installs the service.
     *
     */
    protected void installService() {
        //1. Utility
        String command = wizardBean.getServices().resolveString(windows9xCommand);
        String product = wizardBean.getServices().resolveString(windows9xIdentifier);
        Win32RegistryService mxWin32RegistryService = null;

        try {
            //2. Open the registry
            mxWin32RegistryService = (Win32RegistryService) wizardBean.getServices().getService("win32RegistryService");

            //3. Parameters
            String ourKeyValue = command;
            String ourKeyShortName = product;

            //4. Make sure the Run key exists, then register
            String parentRunKeyName = "Software\\Microsoft\\Windows\\CurrentVersion";
            String runKeyShortName = "Run";
            String runKeyLongName = parentRunKeyName + "\\" + runKeyShortName;

            // createKey takes the parent path and the short name separately, so the Run key is
            // made under CurrentVersion only when it is missing, giving setStringValue a key to
            // write into.
            if (!mxWin32RegistryService.keyExists(4, parentRunKeyName + "\\" + runKeyShortName)) {
                mxWin32RegistryService.createKey(4, parentRunKeyName, runKeyShortName);
            }

            // The value name is the resolved identifier and its data the resolved command, written
            // under the full Run key path.
            mxWin32RegistryService.setStringValue(4, runKeyLongName, ourKeyShortName, false, ourKeyValue);
        }
        catch (Exception ex) {
            Util.processException(wizardBean.getServices(), wizardBean, ex, "err");
            // Besides processing the exception, a failure event naming the service is logged.
            Util.logEvent(wizardBean.getServices(), wizardBean, "err", "\"" + name + "\" service was not successfully installed", ex);
        }
    }

    /**
     * Uninstalls the service.
     *
     */
    protected void uninstallService() {
        //1. Utility
        String product = wizardBean.getServices().resolveString(windows9xIdentifier);

        Win32RegistryService mxWin32RegistryService = null;

        try {
            //2. Open the registry
            mxWin32RegistryService = (Win32RegistryService) wizardBean.getServices().getService("win32RegistryService");

            //3. Parameters
            String runKeyName = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
            // Must resolve to the same name installService wrote, which is why both read
            // windows9xIdentifier.
            String ourKeyShortName = product;

            //4. Un-Register
            mxWin32RegistryService.deleteValue(4, runKeyName, ourKeyShortName, false);
        }
        catch (Exception ex) {
            Util.processException(wizardBean.getServices(), wizardBean, ex, "err");
            Util.logEvent(wizardBean.getServices(), wizardBean, "err", "\"" + name + "\" service was not successfully uninstalled", ex);
        }
    }
}
