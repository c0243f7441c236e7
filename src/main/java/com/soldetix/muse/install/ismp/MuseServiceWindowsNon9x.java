/*
 * Manages a Windows service on systems outside the 9x line. Detection looks for a key named by the
 * resolved identifier under SYSTEM\CurrentControlSet\Services, while install and uninstall run
 * configured shell commands. installService acts only when serverStatus is false and
 * uninstallService only when it is true, so detectServerStatus has to be called first to set that
 * flag. Both commands run with an environment built from the install location, and success is
 * judged by searching the command output for fixed phrases. Uninstall first retries net stop for
 * up to a minute before running the uninstall command.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.platform.win32.Win32RegistryService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class MuseServiceWindowsNon9x extends MuseService {
    /**
     * Service name: the registry key name for detection and the name given to net stop.
     */
    public String windowsNon9xIdentifier = "";
    /**
     * Shell command run through cmd /c to create the service; resolved at install time.
     */
    public String windowsNon9xInstallCommand = "";
    /**
     * Shell command run through cmd /c to remove the service, only after the service is stopped.
     */
    public String windowsNon9xUninstallCommand = "";

    /**
     * Sets the state of the data members of the MuseServiceWindowsNon9x Class.
     */
    public MuseServiceWindowsNon9x(WizardBean wizardBean, String name, String UID, int defaultStatus, String windowsNon9xIdentifier, String windowsNon9xInstallCommand, String windowsNon9xUninstallCommand) {
        super(wizardBean, name, UID, defaultStatus);

        this.windowsNon9xIdentifier = windowsNon9xIdentifier;
        this.windowsNon9xInstallCommand = windowsNon9xInstallCommand;
        this.windowsNon9xUninstallCommand = windowsNon9xUninstallCommand;
    }

    /**
     * Detects service status.
     *
     */
    public void detectServerStatus() {
        // Cleared first so a missing key or a thrown exception leaves the service reported as
        // absent.
        serverStatus = false;
        Win32RegistryService mxWin32RegistryService = null;

        try {
            //1. Open the registry
            mxWin32RegistryService = (Win32RegistryService) wizardBean.getServices().getService("win32RegistryService");

            //2. Parameters
            String keyName = "SYSTEM\\CurrentControlSet\\Services";
            String productIdentifier = wizardBean.getServices().resolveString(windowsNon9xIdentifier);

            //3. Check if the key is present (registry root 4)
            boolean ourKeyExists = mxWin32RegistryService.keyExists(4, keyName + "\\" + productIdentifier);

            // The key's presence alone decides; nothing inside the key is checked.
            if (ourKeyExists) {
                serverStatus = true;
            }
        }
        catch (Exception ex) {
            // A warning only, because failure here just leaves serverStatus false.
            Util.processException(wizardBean.getServices(), wizardBean, ex, "wrn");
        }
    }

    /**
     * Installs the service.
     *
     */
    protected void installService() {
        //1. Utility
        String installCommand = wizardBean.getServices().resolveString(windowsNon9xInstallCommand);
        // All other paths below are fixed subfolders of this converted install location.
        String MUSE_HOME = Util.convertPath(wizardBean.getServices().resolveString("$P(absoluteInstallLocation)"));
        String USE_HOME = MUSE_HOME + "\\use";
        String ICE_HOME = MUSE_HOME + "\\use\\ice";
        String MODULES_HOME = MUSE_HOME + "\\use\\modules";
        String CATALINA_HOME = MUSE_HOME + "\\tomcat";
        // The drive letter is the first character, e.g. a MUSE_HOME of "C:\Muse" gives "C"; this
        // runs before the try, so it needs a non-empty path.
        String MUSE_DRIVE = MUSE_HOME.substring(0, 1);

        // When envp is given, Runtime.exec gives the child process exactly these six variables
        // instead of the installer's own environment.
        try {
            //2. Parameters
            String[] envp = new String[]
                            {
                                "MUSE_HOME=" + MUSE_HOME + "",
                                "USE_HOME=" + USE_HOME + "",
                                "ICE_HOME=" + ICE_HOME + "",
                                "MODULES_HOME=" + MODULES_HOME + "",
                                "MUSE_DRIVE=" + MUSE_DRIVE + "",
                                "CATALINA_HOME=" + CATALINA_HOME + ""
                            };

            Process process = null;

            //3. Install the service if it is not present
            if (!serverStatus) {
                // Only when detection found no service; standard output is read below, standard
                // error is not.
                process = Runtime.getRuntime().exec("cmd /c " + installCommand + "", envp);

                BufferedReader reader = null;
                String line = null;

                //parse out stream
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                // Lines are joined without separators, so a phrase split across two output lines,
                // such as "successfully" then "installed", would not be found.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                reader.close();
                String bufferString = buffer.toString();

                // Either phrase means success; otherwise the whole output becomes the exception
                // message, which the catch reports and logs.
                if ((bufferString.indexOf("successfully installed") == -1) && (bufferString.indexOf("has been installed.") == -1)) {
                    throw new Exception(bufferString);
                }
            }
        }
        catch (Exception ex) {
            Util.processException(wizardBean.getServices(), wizardBean, ex, "err");
            Util.logEvent(wizardBean.getServices(), wizardBean, "err", "\"" + name + "\" service was not successfully installed", ex);
        }
    }

    /**
         * Uninstalls the service.
         *
         */
    protected void uninstallService() {
        //1. Utility
        String uninstallCommand = wizardBean.getServices().resolveString(windowsNon9xUninstallCommand);
        // Used as the service name for net stop, quoted so names with spaces stay one argument.
        String product = wizardBean.getServices().resolveString(windowsNon9xIdentifier);
        String MUSE_HOME = Util.convertPath(wizardBean.getServices().resolveString("$P(absoluteInstallLocation)"));
        String USE_HOME = MUSE_HOME + "\\use";
        String ICE_HOME = MUSE_HOME + "\\use\\ice";
        String MODULES_HOME = MUSE_HOME + "\\use\\modules";
        String CATALINA_HOME = MUSE_HOME + "\\tomcat";
        String MUSE_DRIVE = MUSE_HOME.substring(0, 1);

        try {
            //2. Parameters
            String[] envp = new String[]
                            {
                                "MUSE_HOME=" + MUSE_HOME + "",
                                "USE_HOME=" + USE_HOME + "",
                                "ICE_HOME=" + ICE_HOME + "",
                                "MODULES_HOME=" + MODULES_HOME + "",
                                "MUSE_DRIVE=" + MUSE_DRIVE + "",
                                "CATALINA_HOME=" + CATALINA_HOME + ""
                            };

            Process process = null;

            //3. Stop and remove the existing service
            if (serverStatus) {
                BufferedReader reader = null;
                BufferedReader readerErr = null;

                String line = null;

                // Assumed running until a net stop output says it stopped, was not started or does
                // not exist.
                boolean serviceStarted = true;
                // Start of the 60000 ms window in which net stop is retried.
                long startCommandTime = System.currentTimeMillis();
                StringBuffer buffer = new StringBuffer();

                do {
                    // net stop runs directly, not through cmd, and is started afresh on each pass.
                    process = Runtime.getRuntime().exec("net stop \"" + product + "\"", envp);

                    //parse out stream
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // Both output and error streams are read, since the phrases checked below may
                    // arrive on either.
                    readerErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                    // Cleared so text from an earlier pass cannot satisfy this pass's check.
                    buffer.delete(0, buffer.length());
                    boolean outActive = true, errActive = true;

                    // Runs until both streams reach end of stream, or breaks early when nothing is
                    // ready and the process has already exited.
                    while (outActive || errActive) {
                        // A finished stream counts as ready so that ready() is never called on a
                        // reader already closed, which would throw.
                        boolean outReady = (!outActive || reader.ready()), errReady = (!errActive || readerErr.ready());

                        if (((outReady) && (outActive)) || ((errReady) && (errActive))) {
                            // Standard output is read first when both streams have data.
                            if ((outReady) && (outActive)) {
                                line = reader.readLine();
                                if (line == null) {
                                    outActive = false;
                                    reader.close();
                                }
                            }
                            else {
                                line = readerErr.readLine();
                                if (line == null) {
                                    errActive = false;
                                    readerErr.close();
                                }
                            }
                            // At end of stream line is null and StringBuffer appends the text
                            // "null", which does not affect the phrase search.
                            buffer.append(line);
                        }
                        else {
                            // nothing to read: stop once the process has exited, otherwise wait a bit
                            try {
                                // exitValue throws IllegalThreadStateException while the process
                                // runs; returning normally means it has exited.
                                process.exitValue();
                                break;
                            }
                            catch (IllegalThreadStateException ex) {
                            }

                            // Short wait before polling the streams again.
                            Thread.sleep(10);
                        }
                    }

                    reader.close();

                    // Any of the three phrases ends the retry loop; "service is not started" and
                    // "service does not exist" count as already stopped, otherwise the loop waits
                    // 200 ms and runs net stop again.
                    if ((buffer.indexOf("service was stopped successfully") == -1) && (buffer.indexOf("service is not started") == -1) && (buffer.indexOf("service does not exist") == -1)) {
                        Thread.sleep(200);
                    }
                    else {
                        serviceStarted = false;
                    }
                }
                while ((serviceStarted) && (System.currentTimeMillis() - startCommandTime < 60000));

                // Still marked as started after the 60000 ms window, so the uninstall command is
                // not run.
                if (serviceStarted) {
                    throw(new Exception("\"" + name + "\" service could not be stopped."));
                }
                else {
                    // Runs only after net stop confirmed the service is not running; only standard
                    // output is read.
                    process = Runtime.getRuntime().exec("cmd /c " + uninstallCommand + "", envp);

                    //parse out stream
                    buffer = new StringBuffer();
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }

                    reader.close();

                    // The search text has no first letter so it matches both "Successfully
                    // uninstalled" and "successfully uninstalled"; a service that does not exist
                    // also counts as removed.
                    if ((buffer.indexOf("uccessfully uninstalled") == -1) && (buffer.indexOf("service does not exist") == -1) && (buffer.indexOf("has been removed") == -1)) {
                        throw new Exception(buffer.toString());
                    }
                }
            }
        }
        catch (Exception ex) {
            // Covers the timeout, a missing success phrase and any I/O failure alike.
            Util.processException(wizardBean.getServices(), wizardBean, ex, "err");
            Util.logEvent(wizardBean.getServices(), wizardBean, "err", "\"" + name + "\" service was not successfully uninstalled", ex);
        }
    }
}
