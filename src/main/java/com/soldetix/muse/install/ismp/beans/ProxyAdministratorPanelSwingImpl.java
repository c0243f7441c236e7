/*
 * Builds and drives the Swing view of an installer wizard panel that asks for an administrator
 * password twice. On initialize it lets the owning ProxyAdministratorPanel set up its class
 * loader, then builds a scrollable grid of a description, two masked fields and a filler. The
 * description combines the panel's own text with an admin address built from the panel's proxy
 * port. When the user leaves the panel both field values are copied to the panel as strings, and
 * named property events toggle the busy state, the cursor and the Next button.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

/**
 * This class is responsible to implement the administrator setup panel.
 */
public class ProxyAdministratorPanelSwingImpl extends DefaultSwingWizardPanelImpl {
    private JLabel mxLabelPassword = null;
    private JLabel mxLabelConfirm = null;
    private JPasswordField mxTextFieldPassword = null;
    private JPasswordField mxTextFieldConfirm = null;
    private JScrollPane mxScrollPane = null;
    private JPanel passwords = null;
    private JFlowLabel mxFlowLabelPasswordPanelDescription = null;

    /**
     * Casts the generic wizard panel, so this view must be attached to a ProxyAdministratorPanel
     * or the cast throws ClassCastException.
     */
    protected ProxyAdministratorPanel getProxyAdministratorPanel() {
        return (ProxyAdministratorPanel) getPanel();
    }

    /**
     * Initialize this GUI part
     */
    public void initialize(WizardBeanEvent ev) {
        // The fields exist only after jbInit runs here, so customEntered, exiting and selectField
        // need initialize to have run first.
        super.initialize(ev);
        this.getProxyAdministratorPanel().initializeCustomClassLoader();
        jbInit();
    }

    /**
     * Sets the layout of this container.
     */
    private void jbInit() {
        mxLabelPassword = new JLabel("Password:");
        mxLabelConfirm = new JLabel("Confirm:");

        mxTextFieldPassword = new JPasswordField();
        mxTextFieldConfirm = new JPasswordField();

        // Joins the panel's description with an admin address, user name and password hint; with
        // proxy port 8080 the address line ends in port 8080 followed by /admin/ and a line break.
        String panelDescriptionLabel = this.getProxyAdministratorPanel().getPasswordPanelDescription() + "URL: http://localhost:" + this.getProxyAdministratorPanel().getProxyPort() + "/admin/\n" + "User: administrator\n" + "Password: the password you set here.\n\n";
        mxFlowLabelPasswordPanelDescription = new JFlowLabel(panelDescriptionLabel);

        // Echo chars mask typed characters, and the 200x22 preferred size keeps both fields the
        // same width under GridBagLayout.
        mxTextFieldPassword.setEchoChar('*');
        mxTextFieldConfirm.setEchoChar('*');
        mxTextFieldPassword.setPreferredSize(new Dimension(200, 22));
        mxTextFieldConfirm.setPreferredSize(new Dimension(200, 22));

        // The content pane holds only the scroll pane, with full weight so it fills the panel.
        Container mxRootContainer = getContentPane();
        mxRootContainer.setLayout(new GridBagLayout());

        mxScrollPane = new JScrollPane();

        passwords = new JPanel(new GridBagLayout());

        // Row 0 spans all three columns; rows 1 and 2 put a label in column 0, an empty spacer
        // label in column 1 and a field in column 2.
        passwords.add(mxFlowLabelPasswordPanelDescription, new GridBagConstraints(
                0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        passwords.add(mxLabelPassword, new GridBagConstraints(0, 1,
                1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        passwords.add(new JLabel(""), new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
        // The 15-pixel left inset separates the field from its label.
        passwords.add(mxTextFieldPassword, new GridBagConstraints(2,
                1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));
        passwords.add(mxLabelConfirm, new GridBagConstraints(0, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(
                5, 0, 0, 0), 0, 0));
        passwords.add(new JLabel(""), new GridBagConstraints(1, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
        passwords.add(mxTextFieldConfirm,
                new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(5, 15, 0, 0), 0, 0));
        // The filler in row 3 takes both weights of 1.0, absorbing spare space so the rows above
        // stay packed at the top left.
        passwords.add(new JPanel(), new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                          GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Replaces the empty scroll pane created earlier; scrollbars appear only when the panel is
        // smaller than the grid.
        mxScrollPane = new JScrollPane(passwords, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        mxRootContainer.add(mxScrollPane,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
    }


    /**
     * validate re-lays out the panel before focus goes to the first password field.
     */
    public void customEntered() {
        validate();
        mxTextFieldPassword.requestFocus();
    }

    /**
     * Both values are handed to the panel as plain strings; this view does not compare them.
     */
    public void exiting(WizardBeanEvent evt) {
        super.exiting(evt);
        this.getProxyAdministratorPanel().setPassword(new String(mxTextFieldPassword.getPassword()));
        this.getProxyAdministratorPanel().setConfirmPassword(new String(mxTextFieldConfirm.getPassword()));
    }


    /**
     * Only the name "password" moves focus; a null name throws NullPointerException from equals.
     */
    public void selectField(String name) {
        super.selectField(name);
        if (name.equals("password")) {
            mxTextFieldPassword.requestFocus();
        }
    }

    /**
     * Maps event names to UI actions: busy state, wait or default cursor, Next button on or off,
     * or re-entry; any other name has no effect.
     */
    public void propertyChanged(String name) {
        final SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
        if (name.equals("start_waiting")) {
            wizardUI.setBusy();
        }
        else if (name.equals("finish_waiting")) {
            wizardUI.clearBusy();
        }
        else if (name.equals("start_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        }
        else if (name.equals("finish_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        else if (name.equals("enable_next_button")) {
            setNextButtonEnabled(true);
        }
        else if (name.equals("disable_next_button")) {
            setNextButtonEnabled(false);
        }
        else if (name.equals("custom_entered")) {
            customEntered();
        }
        else if (name.equals("host_name"));

    }


    /**
     * Enables or disables the <code>Next</code> button.
     */
    private void setNextButtonEnabled(boolean enabled) {
        // Reaches the Next button through the wizard UI's navigation controller.
        final SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
        wizardUI.getNavigationController().next().setEnabled(enabled);
    }

}
