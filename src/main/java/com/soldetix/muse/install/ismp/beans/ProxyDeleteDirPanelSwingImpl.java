/*
 * Swing view of a wizard panel that asks whether to delete everything, showing an extra notice to
 * users who are not administrators. initialize builds the widgets from texts supplied by the panel
 * bean, customEntered focuses the checkbox when the page is shown, and exiting copies the checkbox
 * state back to the bean as its delete flag.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardPanelImpl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ProxyDeleteDirPanelSwingImpl extends SwingWizardPanelImpl
{

    JCheckBox mxCheckboxSendEmail = null;
    JFlowLabel isnotAdminMsg = null;   
    File nonWindowsServicesFileName = null;

    protected ProxyDeleteDirPanel getProxyDeleteDirPanel()
    {
        // The cast holds only when this view is bound to a ProxyDeleteDirPanel; any other panel
        // type throws ClassCastException.
        return ( ProxyDeleteDirPanel )getPanel();
    }

	 public void initialize( WizardBeanEvent event )
	 {
	  	super.initialize(event); 
	  	jbInit(event);
    }

    private void jbInit(WizardBeanEvent event)
    {
       	mxCheckboxSendEmail = new JCheckBox();
       	mxCheckboxSendEmail.setText(getProxyDeleteDirPanel().getDeleteAllMessage());
    	// Unchecked by default, so leaving the page without ticking it stores false as the delete
    	// flag.
    	mxCheckboxSendEmail.setSelected(false);
        isnotAdminMsg = new JFlowLabel(getProxyDeleteDirPanel().getNotAdminMessage());        
                
        JPanel mxInnerCenterContainer = new JPanel();
        mxInnerCenterContainer.setLayout(new GridBagLayout());

        // Both branches leave counterline at 1, so the checkbox always lands on grid row 2; the
        // notice, when shown, takes row 0.
        int counterline =0; 
        if(!getProxyDeleteDirPanel().getIsAdmin()){
            mxInnerCenterContainer.add(isnotAdminMsg,     new GridBagConstraints(0, counterline, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            counterline++;                                                                                                                                                
        } else
            counterline++;          
        mxInnerCenterContainer.add(mxCheckboxSendEmail,   new GridBagConstraints(0, counterline+1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(35, 5, 5, 5), 0, 0));
        if(!getProxyDeleteDirPanel().getIsAdmin()){
            // For non-administrators a blank filler with weighty 1.0 on row 3 takes the spare
            // height, keeping the notice and checkbox at the top.
            mxInnerCenterContainer.add(new JPanel(),    new GridBagConstraints(0, counterline+2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }               
        
        this.setLayout(new GridBagLayout());
        this.add(mxInnerCenterContainer,          new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        nonWindowsServicesFileName = new File(getProxyDeleteDirPanel().getNonWindowsServicesFileNameNew());
    }

    public void customEntered()
    {
        validate();
        mxCheckboxSendEmail.requestFocus();
    }     

    public void exiting(WizardBeanEvent event) {
      super.exiting(event);     
      // super.exiting runs first, then the checkbox value is handed to the bean.
      getProxyDeleteDirPanel().setDeleteFlag(mxCheckboxSendEmail.isSelected());
    }

    public void propertyChanged(String propertyName) {
    }

}
