/*
 * Builds the AWT page of an install wizard panel. An administrator picks from checkboxes which
 * services to install; other users see instructions and warnings. initialize lays out a header
 * label plus either a checkbox panel or a read-only text area, chosen by admin rights, setup type
 * and whether an installed service was found. customEntered later fills the checkbox panel from
 * the panel bean's museServices array, and exiting writes the checked positions back into the
 * bean. The view and bean share installServerServicesMappings, selectedIndexes and
 * numberOfOptions, and propertyChanged turns named events into busy messages, cursor changes,
 * Next-button state and checkbox rebuilds.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.AWTWizardPanelImpl;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.FlowLabel;

import java.awt.Checkbox;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.util.ArrayList;
import java.util.Vector;

public class ProxyInstallServicePanelAWTImpl
       extends AWTWizardPanelImpl {

    private FlowLabel mxLabelHeader = null;
    /**
     * Stays null unless initializeLayout took the admin branch; customEntered does nothing while
     * it is null.
     */
    private Panel mxPanelInstallServerServices = null;
    /**
     * Checkboxes in display order; a checkbox's position here is the key stored in
     * installServerServicesMappings and the value exiting puts into selectedIndexes.
     */
    private Vector mxVectorCheckBoxChoices = new Vector();
    /**
     * Created for non-admin instructions or, near the end of initializeLayout, whenever warnings
     * produced text; null means no text area was added.
     */
    private TextArea installServicesUserInstructionsText = null;

    protected ProxyInstallServicePanel getProxyInstallServicePanel() {
        return (ProxyInstallServicePanel) getPanel();
    }

    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        initializeLayout();
    }

    /**
     * Grid rows: 0 holds the admin description, 1 the header label, 2 either the checkbox panel or
     * the text area. The header text and the text-area text are both collected first and set only
     * at the end.
     */
    private void initializeLayout() {
        setLayout(new GridBagLayout());
        ProxyInstallServicePanel proxyInstallServicePanel = getProxyInstallServicePanel();

        StringBuffer text = new StringBuffer();

        boolean foundInstalledMuseService = proxyInstallServicePanel.isFoundInstalledMuseService();
        ArrayList warnings = proxyInstallServicePanel.getWarnings();

        String labelText = null;

        mxLabelHeader = new FlowLabel();
        add(mxLabelHeader, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        // setup type 3 is "Preview Services"
        if (proxyInstallServicePanel.getIsAdmin() && (proxyInstallServicePanel.isFoundInstalledMuseService() || proxyInstallServicePanel.getSetupType() != 3)) {
            add(new FlowLabel(proxyInstallServicePanel.getDescription()), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 25, 5), 0, 0));
            labelText = proxyInstallServicePanel.getInstallServicesLabel(); 
            mxPanelInstallServerServices = new Panel();
            add(mxPanelInstallServerServices, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        }

        // Non-admin users under the same condition get instruction text and a read-only,
        // vertically scrolling text area instead of checkboxes.
        if (!proxyInstallServicePanel.getIsAdmin() && (foundInstalledMuseService || proxyInstallServicePanel.getSetupType() != 3)) {
            text.append(proxyInstallServicePanel.getNotAdminServicesInstructions());
            labelText = proxyInstallServicePanel.getNotAdminMessage();

            installServicesUserInstructionsText = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
            installServicesUserInstructionsText.setEditable(false);
            add(installServicesUserInstructionsText, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        }
        
        // Fallback header for a non-admin preview run that found an installed service, used only
        // when nothing above set a header.
        if (labelText == null && !proxyInstallServicePanel.getIsAdmin() && foundInstalledMuseService && proxyInstallServicePanel.getSetupType() == 3) {
            labelText = proxyInstallServicePanel.getIncorrectServicesInstallationMessage();
        }
 
        // Warnings go below any instructions, separated by a blank line, each on its own line.
        // Example: a non-admin run with warnings A and B gives instructions, a blank line, the
        // incorrect-installation message (if it differs from the header), then A and B.
        if (warnings != null) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
 
            if (labelText != null && proxyInstallServicePanel.getIncorrectServicesInstallationMessage() != null && !labelText.equals(proxyInstallServicePanel.getIncorrectServicesInstallationMessage())) {
                text.append(proxyInstallServicePanel.getIncorrectServicesInstallationMessage());
                text.append("\n");
            }
 
            for (int i = 0; i < warnings.size(); i++) {
                text.append((String) warnings.get(i));
                text.append("\n");
            }
        }
 
        if (labelText == null && warnings != null) {
            labelText = proxyInstallServicePanel.getIncorrectServicesInstallationMessage();
        }

        // Keeps setText from receiving null when no branch chose a header.
        if (labelText == null) {
            labelText = "";
        }
        mxLabelHeader.setText(labelText);
 
        // Covers the case where only warnings produced text, such as an admin run, where no text
        // area has been added yet.
        if (text.length() > 0 && installServicesUserInstructionsText == null) {
            installServicesUserInstructionsText = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
            installServicesUserInstructionsText.setEditable(false);
            add(installServicesUserInstructionsText, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        }
 
        if (installServicesUserInstructionsText != null) {
            installServicesUserInstructionsText.setText(text.toString());
        }
    }

    /**
     * Shows the bean's busyMessage while enteringVerification runs, then clears it, using the same
     * handling as the propertyChanged events.
     */
    public void entering(WizardBeanEvent event) {
        super.entering(event);
        propertyChanged("start_waiting");
        getProxyInstallServicePanel().enteringVerification();
        propertyChanged("finish_waiting");
    }

    /**
     * Rebuilds the checkboxes from scratch, one for each service whose isActiveForInstallSetup is
     * true, initially checked when that service's installing flag is set.
     */
    public void customEntered() {
        if (mxPanelInstallServerServices != null) {
            mxPanelInstallServerServices.removeAll();
            mxPanelInstallServerServices.setLayout(new ColumnLayout());

            // Clearing both collections keeps repeated calls from stacking duplicate checkboxes or
            // stale mappings.
            getProxyInstallServicePanel().installServerServicesMappings.clear();
            mxVectorCheckBoxChoices.clear();

            int currentIndex = 0;

            for (int i = 0; i < getProxyInstallServicePanel().museServices.length; i++) {

                if (getProxyInstallServicePanel().museServices[i].isActiveForInstallSetup()) {
                    // Maps checkbox position to array index. With services 0 and 2 active and 1
                    // inactive, the mappings become 0→0 and 1→2.
                    getProxyInstallServicePanel().installServerServicesMappings.put(new Integer(currentIndex++), new Integer(i));

                    Checkbox currentCheckbox = new Checkbox(getProxyInstallServicePanel().museServices[i].name, getProxyInstallServicePanel().museServices[i].installing);
                    mxVectorCheckBoxChoices.add(currentCheckbox);
                    mxPanelInstallServerServices.add(currentCheckbox, ColumnConstraints.createLeftAlign());
                }
            }
            mxPanelInstallServerServices.validate();
            validate();
        }
    }

    /**
     * Records checked checkbox positions, not museServices indexes. In the example above, checking
     * only the second box gives selectedIndexes {1} and numberOfOptions 2, and mapping key 1 leads
     * to service 2. With no checkbox panel, both become empty or zero.
     */
    public void exiting(WizardBeanEvent event) {
        super.exiting(event);

        Vector selectedIndexesVector = new Vector();

        for (int i = 0; i < mxVectorCheckBoxChoices.size(); i++) {
            Checkbox currentCheckbox = (Checkbox) mxVectorCheckBoxChoices.elementAt(i);

            if (currentCheckbox.getState()) {
                selectedIndexesVector.add(new Integer(i));
            }
        }

        getProxyInstallServicePanel().selectedIndexes = new int[selectedIndexesVector.size()];
        for (int i = 0; i < getProxyInstallServicePanel().selectedIndexes.length; i++) {
            getProxyInstallServicePanel().selectedIndexes[i] = ((Integer) selectedIndexesVector.elementAt(i)).intValue();            
        }

        getProxyInstallServicePanel().numberOfOptions = mxVectorCheckBoxChoices.size();

    }

    /**
     * Dispatches on exact event names, and names that match no branch are ignored. The name must
     * be non-null, since equals is called on it.
     */
    public void propertyChanged(String propertyName) {
        AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();
        if (propertyName.equals("start_waiting")) {
            wizardUI.setBusy(getProxyInstallServicePanel().busyMessage);
        } else if (propertyName.equals("start_uninstall_services_waiting")) {
            wizardUI.setBusy(getProxyInstallServicePanel().getCurrentServiceUninstallBusyMessage());    
        } else if (propertyName.equals("finish_waiting")) {
            wizardUI.clearBusy();
        } else if (propertyName.equals("start_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else if (propertyName.equals("finish_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (propertyName.equals("enable_next_button")) {
            setNextButtonEnabled(true);
        } else if (propertyName.equals("disable_next_button")) {
            setNextButtonEnabled(false);
        } else if (propertyName.equals("custom_entered")) {
            customEntered();    
        } else if (propertyName.equals("do_next")) {
            wizardUI.doNext();    
        }
    }

    private void setNextButtonEnabled(boolean enabled) {
        AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();
        wizardUI.getNavigationController().next().setEnabled(enabled);
    }
}
