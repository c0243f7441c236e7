package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.MusePlatform;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;

/**
 * Last panel of the Muse Proxy setup: when the user checked the option (state "true"), the
 * installed Muse Proxy service is started as the panel is left.
 */
public class ProxyStartMuseProxy extends WizardPanel
{
    /**
     * "true" when Muse Proxy is to be started, "false" otherwise.
     */
    private String state = "false";

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    /**
     * Does nothing unless state is exactly "true". A null state or a value such as "TRUE" skips
     * the start, because equals is called on the literal.
     */
    public void exited(WizardBeanEvent event)
    {
        if (!"true".equals(state))
            return;
        try
        {
            // The service names are the ones the service panel of this setup installed.
            ProxyInstallServicePanel servicePanel = (ProxyInstallServicePanel) Util.getWizardBeanInstance(getWizard(), ProxyInstallServicePanel.class);
            if (servicePanel == null)
                throw new Exception("The Muse Proxy service panel is not in this setup.");
            String[] command;
            // On non-Windows, the service script the service panel installed is run with "start".
            // Elsewhere, "net start" is run with the service identifier.
            if (MusePlatform.detectPlatform(this) == MusePlatform.NON_WINDOWS_PLATFORM)
            {
                command = new String[] { resolveString(servicePanel.getNonWindowsServicesFileNameNew()), "start" };
            }
            else
            {
                command = new String[] { "net", "start", resolveString(servicePanel.getProxyServiceWindowsIdentifier()) };
            }
            // The output is dropped so a service that keeps writing cannot block on a full pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // waitFor blocks the wizard until the command ends. A nonzero exit code is reported
            // the same way as a failed launch.
            int exitCode = process.waitFor();
            if (exitCode != 0)
                throw new Exception("Muse Proxy could not be started (exit code " + exitCode + ").");
        }
        catch (Exception ex)
        {
            // The failure is only logged and reported. Leaving the panel is not held up, since
            // exited cannot refuse.
            Util.logWizardEvent(this, "Muse Proxy could not be started.");
            Util.processException(getServices(), this, ex, "err");
        }
    }
}
