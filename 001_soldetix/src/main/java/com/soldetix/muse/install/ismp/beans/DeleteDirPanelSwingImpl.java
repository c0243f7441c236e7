/*
 * Swing view of the DeleteDirPanel wizard panel: one checkbox, labelled with the panel's
 * delete-all message and unchecked by default. initialize runs the superclass setup and then
 * builds the components. customEntered gives the checkbox focus. exiting copies the checkbox state
 * into the panel's delete flag, so the panel only learns the user's choice when the page is left.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.SwingWizardPanelImpl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DeleteDirPanelSwingImpl extends SwingWizardPanelImpl {

    JCheckBox mxCheckboxSendEmail = null;

    protected DeleteDirPanel getDeleteDirPanel() {
        return (DeleteDirPanel) getPanel();
    }

    public void initialize(WizardBeanEvent event) {

        super.initialize(event);
        jbInit(event);
    }

    private void jbInit(WizardBeanEvent event) {

        mxCheckboxSendEmail = new JCheckBox();
        mxCheckboxSendEmail.setText(getDeleteDirPanel().getDeleteAllMessage());
        mxCheckboxSendEmail.setSelected(false);

        JPanel mxInnerCenterContainer = new JPanel();
        int currentLine = 0;
        mxInnerCenterContainer.setLayout(new GridBagLayout());
        // Weight y is 0, so the checkbox keeps its natural height at the top. The outer constraint
        // below has weights 1,1 and fill BOTH, so the inner container stretches over the whole
        // page.
        mxInnerCenterContainer.add(mxCheckboxSendEmail, new GridBagConstraints(0, currentLine++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        setLayout(new GridBagLayout());
        add(mxInnerCenterContainer, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void customEntered() {

        validate();
        mxCheckboxSendEmail.requestFocus();
    }

    public void propertyChanged(String propertyName) {

    }

    public void exiting(WizardBeanEvent event) {

        super.exiting(event);
        getDeleteDirPanel().setDeleteFlag(mxCheckboxSendEmail.isSelected());
    }
}
