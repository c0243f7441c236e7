/*
 * AWT version of the panel that blocks uninstall while the proxy runs. When initialized, it asks
 * the panel bean for the in-use ports and shows one label naming them. The label then lists steps:
 * cancel, stop the proxy as described in the install guide under the install location, and run the
 * uninstaller again. Property-change keys from the panel drive the wizard's busy state, the frame
 * cursor and the Next button.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.awt.AWTWizardUI;

import java.awt.Container;
import java.io.File;

public class ProxyStopAtUninstallPanelAWTImpl extends DefaultAWTWizardPanelImpl
{

    private JFlowLabel mxDescription = null;


    protected ProxyStopAtUninstallPanel getProxyStopAtUninstallPanel()
    {
        return (ProxyStopAtUninstallPanel) getPanel();
    }

    public void initialize(WizardBeanEvent evt)
    {
        super.initialize(evt);
        jbInit();
    }


    private void jbInit()
    {
        String textDescription = "Muse Proxy is running on: ";

        // The guide path is the resolved absoluteInstallLocation property followed by proxy and
        // doc, joined with the platform file separator.
        String textStopMP = "You cannot continue the uninstall process. " +
                "Follow the instructions below to uninstall Muse Proxy: \n\n" +
                "1. Click Cancel button to exit Muse Proxy Uninstaller.\n\n" +
                "2. Stop Muse Proxy as instructed in " +
                resolveString("$P(absoluteInstallLocation)") + File.separator + "proxy" + File.separator +
                "doc" + File.separator + "Muse Proxy Install.pdf document.\n\n" +
                "3. Start again Muse Proxy Uninstaller to continue the uninstall process.";
        
        String textPorts = "";
        // The array length selects the wording: 2 gives "A and B ports.", 1 gives "A port.", and
        // any other length adds no port text. For example, [8080, 8443] yields "Muse Proxy is
        // running on: 8080 and 8443 ports."
        int portsNo = getProxyStopAtUninstallPanel().getPortsOnWhichProxyRuns().length;
        int [] ports = new int[2];
        ports = getProxyStopAtUninstallPanel().getPortsOnWhichProxyRuns();

        if (portsNo == 2)
        {
           textPorts = ports[0] + " and " + ports[1] + " ports.";
        }
        else if (portsNo == 1)
        {
           textPorts = ports[0] + " port.";
        }

        // The final text is the running-on line, a blank line, then the numbered instructions.
        textDescription = textDescription + textPorts + "\n\n" + textStopMP;

        mxDescription = new JFlowLabel(textDescription);

        Container mxRootContainer = getContentPane();
        mxRootContainer.setLayout(new ColumnLayout(1));
        mxRootContainer.add(mxDescription);
    }

    public void exiting(WizardBeanEvent evt)
    {
        super.exiting(evt);

    }

    public void selectField(String name)
    {
        super.selectField(name);
    }


    /**
     * Same key-to-action mapping as the other wizard panels. Unknown keys are ignored, and a
     * non-AWT wizard UI makes the cast throw.
     */
    public void propertyChanged(String key)
    {
        AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();

        if (key.equals("start_waiting"))
        {
            wizardUI.setBusy();
        }
        else if (key.equals("finish_waiting"))
        {
            wizardUI.clearBusy();
        }
        else if (key.equals("start_busy_cursor"))
        {
            wizardUI.getFrame().setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
        }
        else if (key.equals("finish_busy_cursor"))
        {
            wizardUI.getFrame().setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
        else if (key.equals("enable_next_button"))
        {
            setNextButtonEnabled(true);
        }
        else if (key.equals("disable_next_button"))
        {
            setNextButtonEnabled(false);
        }
    }

    /**
     * Reaches the Next button through the wizard UI's navigation controller.
     */
    private void setNextButtonEnabled(boolean enabled)
    {
        AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();
        wizardUI.getNavigationController().next().setEnabled(enabled);
    }
}
