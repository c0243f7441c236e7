/*
 * Swing view of the serial-number panel: a label and a text field in a two-column layout, filled
 * from and written back to the panel's serialNumber. It loads the checker classes when
 * initialized, copies the field into the panel in exiting, and answers the panel's string requests
 * in propertyChanged. These requests toggle Next around the exit check and focus the field on
 * entry or after a failed check.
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

public class ProxySerialNumberPanelSwingImpl extends DefaultSwingWizardPanelImpl
{
  private JLabel mxLabelSerialNumber = null;
  private JTextField mxTextFieldSerialNumber = null;

  protected ProxySerialNumberPanel getSerialNumberPanel() {
    return (ProxySerialNumberPanel)getPanel();
  }

  public void initialize(WizardBeanEvent event) {
    super.initialize(event);

    // Must run before the panel's exit check, which uses the loaded class and method but never
    // loads them.
    getSerialNumberPanel().initializeCustomClassLoader();

    jbInit();
  }

  private void jbInit()
  {
    mxLabelSerialNumber = new JLabel(getSerialNumberPanel().SERIAL_NUMBER_LABEL);
    mxTextFieldSerialNumber = new JTextField();
    // Only a non-empty stored value is shown; otherwise the field starts blank.
    if( ( getSerialNumberPanel().getSerialNumber() != null) &&
        ( getSerialNumberPanel().getSerialNumber().length() > 0))
    {
      mxTextFieldSerialNumber.setText(getSerialNumberPanel().getSerialNumber());
    }

    Container mxCenterContainer = getContentPane();

    mxCenterContainer.setLayout(new ColumnLayout(2));

    mxCenterContainer.add(mxLabelSerialNumber, ColumnConstraints.createLeftAlign());
    mxCenterContainer.add(mxTextFieldSerialNumber, ColumnConstraints.createHorizontalFill());

  }

  public void customEntered() {
    // Lays out the content again, then focuses the field; this runs when the panel sends
    // custom_entered on entry.
    validate();

    mxTextFieldSerialNumber.requestFocus();
  }

  public void exiting(WizardBeanEvent event)
  {
    super.exiting(event);

    getSerialNumberPanel().setSerialNumber(mxTextFieldSerialNumber.getText());

  }

  public void selectField(String propertyName) {
    super.selectField(propertyName);
    // serialNumber is the name the panel passes after a failed check, so the user lands back in
    // the field.
    if( propertyName.equals("serialNumber")) {
      mxTextFieldSerialNumber.requestFocus();
    }
  }

  public void propertyChanged(String propertyName) {
    SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
    // Names that match no branch are ignored.
    if( propertyName.equals("start_waiting")) {
      wizardUI.setBusy();
    } else if( propertyName.equals("finish_waiting")) {
      wizardUI.clearBusy();
    } else if( propertyName.equals("start_busy_cursor")) {
      wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR) );
    } else if( propertyName.equals("finish_busy_cursor")) {
      wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    } else if( propertyName.equals("enable_next_button")) {
      setNextButtonEnabled(true);
    } else if( propertyName.equals("disable_next_button")) {
      setNextButtonEnabled(false);
    } else if( propertyName.equals("custom_entered")) {
      customEntered();
    }
  }

  private void setNextButtonEnabled(boolean enabled) {
    SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
    // Acts on the wizard's shared Next control, not on a button inside this panel.
    wizardUI.getNavigationController().next().setEnabled(enabled);
  }

}
