/*
 * Builds and drives the AWT form for the administrator wizard panel. The panel's data lives in the
 * AdministratorPanel bean that getPanel returns. initialize runs the parent setup and then jbInit,
 * which creates a password field, a confirmation field and a host field, prefilled from the bean's
 * resolved values. While the panel is shown, the bean talks back through selectField and
 * propertyChanged: these move focus, toggle the busy state or wait cursor, enable or disable Next,
 * and push a new host name into the form. exiting copies the three text values back into the bean,
 * so the bean sees the user's edits only when the panel is left.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;
import com.installshield.wizard.awt.FlowLabel;
import com.installshield.wizard.awt.Spacing;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

/**
 *  this is a AWT wizard page panel custom bean.
 */
public class AdministratorPanelAWTImpl extends DefaultAWTWizardPanelImpl {

    //declare ui elements:
    FlowLabel mxFlowLabelPasswordPanelDescription = null;
    /**
     * Each UI field stays null until jbInit runs from initialize. customEntered, exiting,
     * selectField and propertyChanged all dereference these fields, so they depend on initialize
     * having been called first.
     */
    Label mxLabelPassword = null;
    TextField mxTextFieldPassword = null;
    Label mxLabelConfirmPassword = null;
    TextField mxTextFieldConfirmPassword = null;
    FlowLabel mxFlowLabelHostPanelDescription = null;
    Label mxLabelHostName = null;
    TextField mxTextFieldHostName = null;

    /**
     * Casts the framework's panel object to AdministratorPanel. Attaching this implementation to
     * any other panel type makes every call here fail with a ClassCastException.
     */
    protected AdministratorPanel getAdministratorPanel() {
        return (AdministratorPanel) getPanel();
    }

    /**
     * initialization method
     */
    public void initialize(WizardBeanEvent evt) {
        // The parent initialization runs before jbInit, which reads the bean through getPanel and
        // adds every widget to getContentPane.
        super.initialize(evt);
        jbInit();
    }

    /**
     * ui init.
     */
    private void jbInit() {
        // The password group and the host group each get their own GridBagLayout panel, so each
        // group's label column is sized only by its own labels.
        Panel passwordPanel, hostPanel;

        //create the root container:
        Container mxRootContainer = getContentPane();

        //create the ui elements:
        mxFlowLabelPasswordPanelDescription = new FlowLabel(getAdministratorPanel().getPasswordPanelDescription());
        // These label captions are fixed text; only the two description labels take their text
        // from bean properties.
        mxLabelPassword = new Label("Muse administrator password:");
        mxTextFieldPassword = new TextField();
        mxLabelConfirmPassword = new Label("Confirm password:");
        mxTextFieldConfirmPassword = new TextField();
        mxFlowLabelHostPanelDescription = new FlowLabel(getAdministratorPanel().getHostPanelDescription());
        mxLabelHostName = new Label("IP access allowed:");
        mxTextFieldHostName = new TextField();

        //resolve the default values:
        getAdministratorPanel().setPassword(resolveString(getAdministratorPanel().getPassword()));
        getAdministratorPanel().setHostName(resolveString(getAdministratorPanel().getHostName()));

        //init the settings from the administrator panel:
        mxTextFieldPassword.setEchoChar('*');
        mxTextFieldConfirmPassword.setEchoChar('*');
        // Both password fields receive the same stored value, so they match when the panel opens.
        // A null or zero-length password leaves both fields empty.
        if (getAdministratorPanel().getPassword()!=null && getAdministratorPanel().getPassword().length()>0) {
            mxTextFieldPassword.setText(getAdministratorPanel().getPassword());
            mxTextFieldConfirmPassword.setText(getAdministratorPanel().getPassword());
        }
        // The host field is filled only when the resolved host name is non-null and non-empty;
        // otherwise it starts blank.
        if (getAdministratorPanel().getHostName()!=null && getAdministratorPanel().getHostName().length()>0) {
            mxTextFieldHostName.setText(getAdministratorPanel().getHostName());
        }

        //create the layout for the password part:
        passwordPanel = new Panel();
        passwordPanel.setLayout(new GridBagLayout());
        passwordPanel.add(mxLabelPassword,
                          new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 5), 0, 0));
        passwordPanel.add(mxTextFieldPassword,
                          new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 5, 5), 0, 0));
        passwordPanel.add(mxLabelConfirmPassword,
                          new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 5), 0, 0));
        passwordPanel.add(mxTextFieldConfirmPassword,
                          new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 5, 5), 0, 0));

        //create the layout for the host name part:
        hostPanel = new Panel();
        hostPanel.setLayout(new GridBagLayout());
        hostPanel.add(mxLabelHostName,
                      new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 5, 5), 0, 0));
        hostPanel.add(mxTextFieldHostName,
                      new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 0, 5, 5), 0, 0));

        //add the components to the root container:
        int nr = 0;
        mxRootContainer.setLayout(new GridBagLayout());
        // The description labels get a bottom inset of 10 instead of 5, which separates each
        // description from the group beneath it.
        mxRootContainer.add(mxFlowLabelPasswordPanelDescription,
                            new GridBagConstraints(0, nr++, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.NORTHWEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 10, 5), 0, 0));
        mxRootContainer.add(passwordPanel,
                            new GridBagConstraints(0, nr++, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.NORTHWEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 5, 5), 0, 0));
        mxRootContainer.add(Spacing.createVerticalSpacing(15),
                            new GridBagConstraints(0, nr++, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.NORTHWEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 5, 5), 0, 0));
        mxRootContainer.add(mxFlowLabelHostPanelDescription,
                            new GridBagConstraints(0, nr++, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.NORTHWEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 10, 5), 0, 0));
        mxRootContainer.add(hostPanel,
                            new GridBagConstraints(0, nr++, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.NORTHWEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 5, 5), 0, 0));
    }

    /**
     * Re-runs validate and then gives keyboard focus to the first password field. It is reached
     * through propertyChanged with "custom_entered".
     */
    public void customEntered() {
        validate();
        mxTextFieldPassword.requestFocus();
    }

    /**
     * this method gets invoked when the panel is about to be left.
     */
    public void exiting(WizardBeanEvent evt) {
        //call parent method:
        super.exiting(evt);

        //save data in panel:
        getAdministratorPanel().setPassword(mxTextFieldPassword.getText());
        // Password and confirmation are stored separately and no comparison between them is made
        // here. Text is copied exactly as typed, including empty strings.
        getAdministratorPanel().setConfirmPassword(mxTextFieldConfirmPassword.getText());
        getAdministratorPanel().setHostName(mxTextFieldHostName.getText());
    }

    /**
     * Maps the bean property names "password", "confirmPassword" and "hostName" to their fields.
     * Any other name is only passed to super.selectField.
     */
    public void selectField(String property) {
        super.selectField(property);
        if (property.equals("password")) {
            mxTextFieldPassword.requestFocus();
        } else if (property.equals("confirmPassword")) {
            mxTextFieldConfirmPassword.requestFocus();
        } else if (property.equals("hostName")) {
            mxTextFieldHostName.requestFocus();
        }
    }

    /**
     * this method gets invoked by the panel when a property is changed to
     * trigger some updates from the ui.
     */
    public void propertyChanged(String property) {
        // get reference to the wizard ui:
        AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();

        // do something based on property:
        if (property.equals("start_waiting")) {
            // use setBusy() to disable the wizard buttons, this will put the
            // wizard into a "wait" mode.
            wizardUI.setBusy();
        } else if (property.equals("finish_waiting")) {
            // an acknowledgment that the busy code has finished, clear busy
            wizardUI.clearBusy();
        } else if (property.equals("start_busy_cursor")) {
            // watch cursor, changed back to a normal cursor by
            // "finish_busy_cursor" (below).
            wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else if (property.equals("finish_busy_cursor")) {
            // normal cursor again
            wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (property.equals("enable_next_button")) {
            // enable the next button
            setNextButtonEnabled(true);
        } else if (property.equals("disable_next_button")) {
            // disable the next button
            setNextButtonEnabled(false);
        } else if (property.equals("custom_entered")) {
            // Lets the bean trigger the same validate-and-focus step that customEntered performs.
            customEntered();
        } else if (property.equals("host_name")) {
            // Copies the bean's current host name into the field, the opposite direction from
            // exiting, so a host value changed in the bean shows up while the panel is displayed.
            mxTextFieldHostName.setText(getAdministratorPanel().getHostName());
        }
    }

    /**
     * Casts the wizard UI to AWTWizardUI, so this works only when the wizard runs with the AWT
     * interface. It then enables or disables the Next control of the navigation controller.
     */
    private void setNextButtonEnabled(boolean b) {
        AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();
        wizardUI.getNavigationController().next().setEnabled(b);
    }


}
