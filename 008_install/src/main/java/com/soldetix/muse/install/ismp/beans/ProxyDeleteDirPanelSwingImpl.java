/*
 * Swing view of the delete-files option: it shows one checkbox labelled with the panel's message
 * and, when the wizard leaves the page, copies the checkbox state into the panel's delete flag.
 * The panel's queryExit later reads that flag to decide whether to schedule deletion of the
 * install location or its proxy subfolder. initialize must run before customEntered or exiting,
 * because both use the checkbox it creates.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.SwingWizardPanelImpl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * This class is part of the Muse ISMP wizard.
 * It is based on {@link com.installshield.wizard.swing.SwingWizardPanelImpl}.
 * It implements the Swing panel for deleting the Muse Proxy files associated with
 * the {@link ProxyDeleteDirPanel}
 *
 */
public class ProxyDeleteDirPanelSwingImpl extends SwingWizardPanelImpl
{
  /**
   * Holds the delete-all choice; created in jbInit and read back in exiting.
   */
  JCheckBox mxCheckboxSendEmail = null;

  protected ProxyDeleteDirPanel getProxyDeleteDirPanel()
  {
    return (ProxyDeleteDirPanel)getPanel();
  }

  public void initialize(WizardBeanEvent event)
  {
    super.initialize(event);
    jbInit(event);
  }

  private void jbInit(WizardBeanEvent event)
  {


    mxCheckboxSendEmail = new JCheckBox();
    mxCheckboxSendEmail.setText(getProxyDeleteDirPanel().getDeleteAllMessage());
    // Starts unchecked whatever the panel's flag already holds, so exiting writes false unless the
    // user ticks it.
    mxCheckboxSendEmail.setSelected(false);

    JPanel mxInnerCenterContainer = new JPanel();
    {
      int currentLine = 0;
      mxInnerCenterContainer.setLayout(new GridBagLayout());
      mxInnerCenterContainer.add(mxCheckboxSendEmail,
                                 new GridBagConstraints(0,
                                                        currentLine++,
                                                        1, 1, 1.0, 0.0,
                                                        GridBagConstraints.
                                                        NORTHWEST,
                                                        GridBagConstraints.
                                                        HORIZONTAL,
                                                        new Insets(5, 5, 5, 5),
                                                        0, 0));
    }

   // Weights of 1.0 with BOTH fill let the inner container take all free space while staying
   // anchored top-left.
   this.setLayout(new GridBagLayout());
   this.add(mxInnerCenterContainer,
   new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                          GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                          0, 0));

  }

  //call validate and move focus
  public void customEntered()
  {
    validate();
    mxCheckboxSendEmail.requestFocus();
  }

   public void exiting(WizardBeanEvent event)
   {
     super.exiting(event);
     // Overwrites the flag on every exit, so the last state of the checkbox wins.
     getProxyDeleteDirPanel().setDeleteFlag(mxCheckboxSendEmail.isSelected());
   }

  public void propertyChanged(String propertyName)
  {
  }

}
