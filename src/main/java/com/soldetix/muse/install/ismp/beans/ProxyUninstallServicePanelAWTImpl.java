/*
 * Shows the proxy uninstall panel in AWT. jbInit builds one of two layouts, decided once by the
 * panel's cached admin check. An administrator sees the description, a header and an initially
 * empty services panel. Anyone else sees the not-admin message and read-only instructions.
 * entering() wraps service detection in the wizard's busy message, and propertyChanged turns the
 * panel's named events into UI actions, including listing the services found.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.AWTWizardPanelImpl;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.FlowLabel;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.util.Vector;

/**
 * AWT UI panel implementation for ProxyUninstallServicePanel Setup Wizard.
 */
public class ProxyUninstallServicePanelAWTImpl extends AWTWizardPanelImpl {

  // AWT

  private FlowLabel mxLabelHeader = null;
  /**
   * Stays null in the non-admin layout; customEntered uses this to skip listing.
   */
  private Panel mxPanelInstallServerServices = null;
  /**
   * Labels currently shown in the services panel; emptied on each refresh.
   */
  private Vector mxVectorLabels = new Vector();
  private TextArea installServicesUserInstructionsText = null;

  protected ProxyUninstallServicePanel getProxyUninstallServicePanel() {
    // Assumes the bean behind this view is a ProxyUninstallServicePanel; any other bean type fails
    // the cast.
    return (ProxyUninstallServicePanel) getPanel();
  }

  public void initialize(WizardBeanEvent event) {
    super.initialize(event);
    jbInit();
  }

  private void jbInit() {

    setLayout(new GridBagLayout());

    if (getProxyUninstallServicePanel().getIsAdmin()) {
      mxPanelInstallServerServices = new Panel();

      mxLabelHeader = new FlowLabel(getProxyUninstallServicePanel().getUninstallServicesLabel());

      // Gives the three admin components rows 0, 1 and 2. Only the services panel takes extra
      // space, through weight 1.0 and fill BOTH.
      int counter = 0;

      this.add(new FlowLabel(this.getProxyUninstallServicePanel().getDescription()),
               new GridBagConstraints(0, counter++, 1, 1,
                                      0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                      new Insets(0, 5, 5, 5), 0, 0));

      this.add(mxLabelHeader, new GridBagConstraints(0, counter++, 1, 1,
          0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
          new Insets(20, 5, 0, 5), 0, 0));

      this.add(mxPanelInstallServerServices, new GridBagConstraints(0, counter++, 1, 1,
          1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
          new Insets(5, 5, 5, 5), 0, 0));
    } else {

      mxLabelHeader = new FlowLabel(getProxyUninstallServicePanel().getNotAdminMessage());
      // The non-admin layout uses fixed rows 1 and 2 with no component in row 0.
      this.add(mxLabelHeader, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
          new Insets(5, 5, 5, 5), 0, 0));

      // Zero rows and columns leave the size to the GridBag constraints, which stretch the area in
      // both directions.
      installServicesUserInstructionsText = new TextArea(getProxyUninstallServicePanel().getNotAdminServicesInstructions(),
          0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);

      installServicesUserInstructionsText.setEditable(false);
      this.add(installServicesUserInstructionsText, new GridBagConstraints(0, 2, 1, 1, 1.0,
          1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
          new Insets(5, 5, 5, 5), 0, 0));
    }
  }

  public void entering(WizardBeanEvent event) {
    super.entering(event);

    // Detection can be slow, so it runs between start_waiting and finish_waiting, which show and
    // clear the busy message.
    propertyChanged("start_waiting");
    getProxyUninstallServicePanel().enteringVerification();
    propertyChanged("finish_waiting");
  }

  public void customEntered() {

    if (mxPanelInstallServerServices != null) {

      // Clearing first keeps a repeated entry into the panel from adding duplicate labels.
      mxPanelInstallServerServices.removeAll();
      mxPanelInstallServerServices.setLayout(new ColumnLayout());
      mxVectorLabels.clear();
      for (int i = 0; i < getProxyUninstallServicePanel().museServices.length; i++) {
        if (getProxyUninstallServicePanel().museServices[i].isActiveForUninstallSetup()) {
          Label currentLabel = new Label("  -  " + getProxyUninstallServicePanel().museServices[i].name);

          mxVectorLabels.add(currentLabel);
          mxPanelInstallServerServices.add(currentLabel, ColumnConstraints.createLeftAlign());
        }
      }

      // The components were added after layout, so both containers are validated to lay them out
      // and show them.
      mxPanelInstallServerServices.validate();
      this.validate();
    }
  }

  /**
   * Maps event names sent by the panel and by entering() to UI actions; any unrecognized name is
   * ignored.
   */
  public void propertyChanged(String propertyName) {

    AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();

    if (propertyName.equals("start_waiting")) {
      // show the busy message while the services are detected
      wizardUI.setBusy(getProxyUninstallServicePanel().busyMessage);
    } else if (propertyName.equals("finish_waiting")) {
      wizardUI.clearBusy();
    } else if (propertyName.equals("start_busy_cursor")) {
      wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
    } else if (propertyName.equals("finish_busy_cursor")) {
      wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    } else if (propertyName.equals("disable_next_button")) {
      setNextButtonEnabled(false);
    } else if (propertyName.equals("enable_next_button")) {
      setNextButtonEnabled(true);
    } else if (propertyName.equals("custom_entered")) {
      customEntered();
    }
  }

  private void setNextButtonEnabled(boolean enabled) {
    AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();
    // Enables or disables the wizard frame's Next button; the panel disables it around the
    // uninstall in queryExit.
    wizardUI.getNavigationController().next().setEnabled(enabled);
  }
}
