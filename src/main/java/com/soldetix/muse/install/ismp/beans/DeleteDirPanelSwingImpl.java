/*
 * Swing view of DeleteDirPanel. initialize builds a single checkbox labelled with the panel's
 * delete message. exiting copies the checkbox state into the panel's deleteFlag, which the panel
 * acts on in queryExit.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.SwingWizardPanelImpl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DeleteDirPanelSwingImpl
  extends SwingWizardPanelImpl {

  // checkbox for selecting the delete operation
  JCheckBox mxCheckboxSendEmail = null;

  protected DeleteDirPanel getDeleteDirPanel() {
    return (DeleteDirPanel)getPanel();
  }

  public void initialize(WizardBeanEvent evt) {
    super.initialize(evt);
    jbInit(evt);
  } // end

  private void jbInit(WizardBeanEvent evt) {
    // section1
    mxCheckboxSendEmail = new JCheckBox();
    mxCheckboxSendEmail.setText( getDeleteDirPanel().getDeleteAllMessage() );
    // The checkbox always starts unchecked, whatever the panel's deleteFlag holds, so leaving
    // without ticking it stores false.
    mxCheckboxSendEmail.setSelected(false);

    // contents
    JPanel mxInnerCenterContainer = new JPanel();
    // Row counter for the GridBag layout; only one row is used.
    int currentLine = 0;
    mxInnerCenterContainer.setLayout(new GridBagLayout());

    mxInnerCenterContainer.add(mxCheckboxSendEmail,
          new GridBagConstraints(0, currentLine++, 1, 1, 1.0, 0.0,
              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
              new Insets(5, 5, 5, 5), 0, 0));

    // bean's content
    this.setLayout(new GridBagLayout());
    // Weight 1.0 with BOTH makes the inner panel fill the view, while the checkbox keeps weighty
    // 0.0 and sits at the top left.
    this.add(mxInnerCenterContainer, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  } // end jbInit

  public void customEntered() {
    validate();
    mxCheckboxSendEmail.requestFocus(); // set the focus
  }

  public void exiting(WizardBeanEvent evt) {
     super.exiting(evt);

     // Runs on every exit, so the flag mirrors the last checkbox state.
     getDeleteDirPanel().setDeleteFlag( mxCheckboxSendEmail.isSelected() );
  } // end

  public void propertyChanged(String key) {
  } // end

}   // end class
