/*
 * Swing view for the serial number wizard panel. On initialize it prepares the panel's class
 * loader and builds a label and text field, prefilled with the panel's stored serial number. When
 * the page is left, the typed text is written back to the panel. Named property events from the
 * panel drive the wizard's busy state, the cursor and the Next button. The text field exists only
 * after initialize, so the other handlers depend on that call having happened first.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Container;
import java.awt.Cursor;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class SerialNumberPanelSwingImpl extends DefaultSwingWizardPanelImpl {

    private JLabel mxLabelSerialNumber = null;
    private JTextField mxTextFieldSerialNumber = null;

    protected SerialNumberPanel getSerialNumberPanel() {
        return (SerialNumberPanel) getPanel();
    }

    public void initialize(WizardBeanEvent evt) {
        super.initialize(evt);
        // The panel's loader is set up before jbInit reads the panel's serial number.
        getSerialNumberPanel().initializeCustomClassLoader();
        jbInit();
    }

    private void jbInit() {
        mxLabelSerialNumber = new JLabel("Serial Number:");
        mxTextFieldSerialNumber = new JTextField();
        // A null or empty stored serial number leaves the field blank.
        if (getSerialNumberPanel().getSerialNumber() != null && getSerialNumberPanel().getSerialNumber().length() > 0) {
            mxTextFieldSerialNumber.setText(getSerialNumberPanel().getSerialNumber());
        }

        Container mxCenterContainer = getContentPane();
        mxCenterContainer.setLayout(new ColumnLayout(2));
        // The label is added first and left-aligned, then the field is added and stretched
        // horizontally.
        mxCenterContainer.add(mxLabelSerialNumber, ColumnConstraints.createLeftAlign());
        mxCenterContainer.add(mxTextFieldSerialNumber, ColumnConstraints.createHorizontalFill());

    }

    public void customEntered() {
        validate();
        mxTextFieldSerialNumber.requestFocus();
    }

    public void exiting(WizardBeanEvent evt) {
        super.exiting(evt);
        // The field text is copied back as it is, even when empty, so the panel holds whatever was
        // on screen when the page was left.
        getSerialNumberPanel().setSerialNumber(mxTextFieldSerialNumber.getText());
    }

    public void selectField(String field) {
        super.selectField(field);
        // Only the "serialNumber" field name moves the focus; a null field would throw here.
        if (field.equals("serialNumber")) {
            mxTextFieldSerialNumber.requestFocus();
        }
    }

    /**
     * Matches the name against fixed event strings and ignores names it does not know. A null name
     * would throw, because equals is called on it.
     */
    public void propertyChanged(String name) {
        SwingWizardUI ui = (SwingWizardUI) getWizard().getUI();
        if (name.equals("start_waiting")) {
            ui.setBusy();
        }
        else if (name.equals("finish_waiting")) {
            ui.clearBusy();
        }
        else if (name.equals("start_busy_cursor")) {
            ui.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        }
        else if (name.equals("finish_busy_cursor")) {
            ui.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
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
    }

    private void setNextButtonEnabled(boolean value) {
        SwingWizardUI ui = (SwingWizardUI) getWizard().getUI();
        // The Next button is reached through the navigation controller of the Swing UI, so this
        // depends on the wizard running with that UI.
        ui.getNavigationController().next().setEnabled(value);
    }

}
