/*
 * AWT view of the serial-number panel, the counterpart of the Swing view with Label and TextField
 * widgets. On initialize it loads the checker classes and builds the two-column form, prefilled
 * from the panel's serialNumber. exiting writes the typed text back into the panel.
 * propertyChanged maps the panel's request strings to busy state, cursor, Next-button and focus
 * actions.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Label;
import java.awt.TextField;

public class ProxySerialNumberPanelAWTImpl extends DefaultAWTWizardPanelImpl 
{
  private Label mxLabelSerialNumber = null;
  private TextField mxTextFieldSerialNumber = null;
  
  protected ProxySerialNumberPanel getSerialNumberPanel() {
    return (ProxySerialNumberPanel)getPanel();
  }

  public void initialize(WizardBeanEvent event) {
    super.initialize(event);
    
    // Must run before the panel's exit check, which reads the class and method fields this sets.
    getSerialNumberPanel().initializeCustomClassLoader();
    
    jbInit();
    
  }

  private void jbInit()  
  {
    mxLabelSerialNumber = new Label(getSerialNumberPanel().SERIAL_NUMBER_LABEL);
    mxTextFieldSerialNumber = new TextField();
    // A null or empty stored serial leaves the field blank.
    if ( ( getSerialNumberPanel().getSerialNumber() != null) &&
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
    // Lays out the content again, then focuses the field; reached through the custom_entered
    // request that the panel sends in entered.
    validate();
    
    mxTextFieldSerialNumber.requestFocus();
  }
 
  public void exiting(WizardBeanEvent event) 
  {
    super.exiting(event);
    
    // Copies the typed text into the panel so that its serialNumber holds what the user entered.
    getSerialNumberPanel().setSerialNumber(mxTextFieldSerialNumber.getText());
    
  } 
 
  public void selectField(String propertyName) {
    super.selectField(propertyName);
    // The panel asks for serialNumber after a failed check, which returns focus to the field.
    if ( propertyName.equals("serialNumber")) {
      mxTextFieldSerialNumber.requestFocus();
    }
  }
  
  public void propertyChanged(String propertyName) {
    AWTWizardUI wizardUI = (AWTWizardUI)getWizard().getUI();
    // Each recognised name maps to one UI action; any other name is ignored.
    if ( propertyName.equals("start_waiting")) {
      wizardUI.setBusy();
    } else if ( propertyName.equals("finish_waiting")) {
      wizardUI.clearBusy();
    } else if ( propertyName.equals("start_busy_cursor")) {
      wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR) );
    } else if ( propertyName.equals("finish_busy_cursor")) {
      wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    } else if ( propertyName.equals("enable_next_button")) {
      setNextButtonEnabled(true);
    } else if ( propertyName.equals("disable_next_button")) {
      setNextButtonEnabled(false);
    } else if ( propertyName.equals("custom_entered")) {
      customEntered();
    }
  }
  
  private void setNextButtonEnabled(boolean enabled) {    
    AWTWizardUI wizardUI = (AWTWizardUI)getWizard().getUI();
    // Changes the wizard frame's Next control, so it stays disabled until an enable_next_button
    // request arrives.
    wizardUI.getNavigationController().next().setEnabled(enabled);
  }
  
}
