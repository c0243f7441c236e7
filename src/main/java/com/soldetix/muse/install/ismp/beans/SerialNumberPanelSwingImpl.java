/*
 * Shows the serial-number panel in the Swing wizard UI, mirroring the AWT view with Swing
 * components. On initialize it calls the panel's initializeCustomClassLoader, then lays out a
 * label and a text field prefilled with the panel's serial. On exiting, the typed text is copied
 * back to the panel for the install condition to read. propertyChanged maps fixed property names
 * to busy state, cursor, Next-button state and focus on the Swing frame.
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

        getSerialNumberPanel().initializeCustomClassLoader();
        jbInit();


    }

    private void jbInit() {
        this.mxLabelSerialNumber = new JLabel("Serial Number:");
        this.mxTextFieldSerialNumber = new JTextField();

        // The field is prefilled only with a non-null, non-empty serial; otherwise it starts
        // blank.
        if (getSerialNumberPanel().getSerialNumber()!=null && getSerialNumberPanel().getSerialNumber().length()>0) {
            mxTextFieldSerialNumber.setText(getSerialNumberPanel().getSerialNumber());
        }

        Container mxCenterContainer = this.getContentPane();
        // Two columns: the label is left-aligned and the field fills the rest of the row
        // horizontally.
        mxCenterContainer.setLayout(new ColumnLayout(2));
        mxCenterContainer.add(mxLabelSerialNumber, ColumnConstraints.createLeftAlign());
        mxCenterContainer.add(mxTextFieldSerialNumber, ColumnConstraints.createHorizontalFill());


    }


    public void customEntered() {
        // Lays out the content again, then gives the serial field the focus.
        validate();
        mxTextFieldSerialNumber.requestFocus();
    }

    public void exiting(WizardBeanEvent evt) {
        super.exiting(evt);
        // The text is copied unchanged, so a blank field stores an empty serial.
        getSerialNumberPanel().setSerialNumber(mxTextFieldSerialNumber.getText());
    }

    public void selectField(String fieldName) {
        super.selectField(fieldName);

        // override base class behaviour
        if (fieldName.equals("serialNumber")) {
            // Only the exact name "serialNumber" moves the focus to the field.
            mxTextFieldSerialNumber.requestFocus();
        }
    }

    public void propertyChanged(String propertyName) {
        // Although named awtUI, this holds the SwingWizardUI; names that match none of the
        // branches are ignored.
        SwingWizardUI awtUI = (SwingWizardUI)getWizard().getUI();

        if (propertyName.equals("start_waiting")) {
            awtUI.setBusy();
        } else
            if (propertyName.equals("finish_waiting")) {
                awtUI.clearBusy();
            } else
                if (propertyName.equals("start_busy_cursor")) {
                    awtUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
                } else
                    if (propertyName.equals("finish_busy_cursor")) {
                        awtUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    } else
                        if (propertyName.equals("enable_next_button")) {
                            setNextButtonEnabled(true);
                        } else
                            if (propertyName.equals("disable_next_button")) {
                                setNextButtonEnabled(false);
                            } else
                                if (propertyName.equals("custom_entered")) {
                                    customEntered();
                                }
    }

    private void setNextButtonEnabled(boolean enabled) {
        SwingWizardUI awtUI = (SwingWizardUI)getWizard().getUI();
        // Toggles the Next button through the Swing UI's navigation controller.
        awtUI.getNavigationController().next().setEnabled(enabled);
    }

}
