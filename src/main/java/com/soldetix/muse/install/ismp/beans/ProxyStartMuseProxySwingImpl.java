/*
 * Swing version of the start-proxy panel. When initialized, it builds a scrollable form holding
 * the install message and a "Start Muse Proxy" checkbox. On exit it copies the checkbox selection
 * into the panel bean's state as "true" or "false". Only exiting writes the state, and the
 * checkbox is not preset from it, so the box starts unselected on each build. Property-change keys
 * sent to propertyChanged drive the wizard's busy state, the frame cursor and the Next button.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ProxyStartMuseProxySwingImpl extends DefaultSwingWizardPanelImpl
{

    /**
     * Widgets are created in jbInit and stay null until initialize has run.
     */
    private JFlowLabel mxDescription = null;
    private JScrollPane mxScrollPane = null;
    private JPanel mxpanel = null;
    private JCheckBox mxCheckBox = null;
    boolean startMuseProxyFlag = true;
    protected ProxyStartMuseProxy getProxyStartMuseProxy()
    {
        return (ProxyStartMuseProxy) getPanel();
    }

    public void initialize(WizardBeanEvent evt)
    {
        super.initialize(evt);
        jbInit();
    }


    private void jbInit()
    {
        String textDescription = "Muse Proxy was successfully installed. \n\n" +
                "If you want Muse Proxy to be started now, before you exit Muse Proxy Setup, check the option from below:";

        mxDescription = new JFlowLabel(textDescription);
        mxCheckBox = new JCheckBox("Start Muse Proxy");

        // The panel is laid out with a GridBagLayout in one column and three rows, and is wrapped
        // in the scroll pane.
        mxpanel = new JPanel(new GridBagLayout());
        mxScrollPane = new JScrollPane();

        // Row 0: the description takes all extra width (weightx 1) and fills its cell.
        mxpanel.add(mxDescription, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                                                          GridBagConstraints.BOTH,
                                                          new Insets(0, 0, 0, 0), 0, 0));

        // Row 1: the checkbox keeps its preferred size and sits 70 pixels below the text.
        mxpanel.add(mxCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                                                       GridBagConstraints.NONE,
                                                       new Insets(70, 0, 0, 0), 0, 0));

                                                       


        // Row 2: an empty panel with weighty 1 absorbs the remaining height, which keeps both rows
        // pinned to the top.
        mxpanel.add(new JPanel(), new GridBagConstraints(0, 2, 1, 1, 0, 1,
                                                         GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.VERTICAL,
                                                         new Insets(0, 0, 0, 0), 0, 0)
        );

        // There is never horizontal scrolling. A vertical bar appears only when the form is taller
        // than the viewport.
        mxScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mxScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);


        mxScrollPane.getViewport().add(mxpanel);

        Container mxRootContainer = getContentPane();
        mxRootContainer.setLayout(new GridBagLayout());
        // Weights of 1 in both directions let the scroll pane fill the whole content pane.
        mxRootContainer.add(mxScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1,
                                                                 GridBagConstraints.NORTHWEST,
                                                                 GridBagConstraints.BOTH,
                                                                 new Insets(0, 0, 0, 0), 0, 0));
    }

    public void exiting(WizardBeanEvent evt)
    {
        super.exiting(evt);
        // Concatenating the boolean with an empty string yields "true" or "false", the same
        // strings the console version writes. This needs mxCheckBox, so initialize must have run
        // before exiting.
        getProxyStartMuseProxy().setState(mxCheckBox.isSelected()+"");
    }

    public void selectField(String name)
    {
        super.selectField(name);
    }


    /**
     * Same key-to-action mapping as the AWT version, but the cast is to SwingWizardUI. Unknown
     * keys are ignored.
     */
    public void propertyChanged(String key)
    {
        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();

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
     * Reaches the Next button through the Swing wizard UI's navigation controller.
     */
    private void setNextButtonEnabled(boolean enabled)
    {
        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
        wizardUI.getNavigationController().next().setEnabled(enabled);
    }
}
