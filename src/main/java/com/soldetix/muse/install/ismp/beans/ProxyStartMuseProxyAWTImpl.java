/*
 * AWT version of the start-proxy wizard panel. When initialized, it fills the content pane with a
 * single JFlowLabel that announces the install and asks whether the proxy should be started. It
 * has no control of its own and leaves the panel bean's state untouched when the user exits.
 * Property-change keys sent by the panel drive the wizard's busy state, the frame cursor and the
 * Next button.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.awt.AWTWizardUI;

import java.awt.Container;

public class ProxyStartMuseProxyAWTImpl extends DefaultAWTWizardPanelImpl
{

    private JFlowLabel mxDescription = null;


    protected ProxyStartMuseProxy getProxyStartMuseProxy()
    {
        // The cast holds only while the wizard pairs this implementation with a
        // ProxyStartMuseProxy bean.
        return (ProxyStartMuseProxy) getPanel();
    }

    public void initialize(WizardBeanEvent evt)
    {
        super.initialize(evt);
        jbInit();
    }


    /**
     * Builds the layout only after the default initialization has run. A one-column ColumnLayout
     * stacks the label alone in the content pane.
     */
    private void jbInit()
    {
        String textDescription = "Muse Proxy was successfully installed. \n\n" +
                "If you want Muse Proxy to be started after you exit Muse Proxy Setup, check the option from below:";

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
     * Maps each key to a UI action. start_waiting and finish_waiting set and clear the busy state,
     * the cursor keys switch the frame cursor between wait and default, and the button keys enable
     * or disable Next. Any other key is ignored. The cast fails with ClassCastException if the
     * wizard UI is not AWT.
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
