/*
 * The Swing view of the service uninstall panel. The layout is built once, in initialize, and
 * depends on getIsAdmin. Administrators get a description, a header and a column panel listing
 * services. Other users get the not-admin message and a read-only, scrollable instructions area.
 * On entering, the panel's enteringVerification runs between "start_waiting" and "finish_waiting",
 * which set and clear the wizard's busy state. A later "custom_entered" event refills the service
 * list from the panel's museServices.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.FlowLabel;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ProxyUninstallServicePanelSwingImpl extends SwingWizardPanelImpl {

    private FlowLabel mxLabelHeader = null;
    /**
     * This is created only in the administrator layout, so it stays null for other users and
     * customEntered then does nothing.
     */
    private JPanel mxPanelInstallServerServices = null;
    
    /**
     * Holds the Label components currently shown, rebuilt on each customEntered.
     */
    private Vector mxVectorLabels = new Vector();

				    private JScrollPane installServicesUserInstructionsPanel  = null;
				    private JTextArea installServicesUserInstructionsText      = null;


    protected ProxyUninstallServicePanel getProxyUninstallServicePanel() {
        return( ( ProxyUninstallServicePanel ) getPanel() );
    }

    public void initialize( WizardBeanEvent event ) {
        super.initialize( event );
        jbInit();
    }

    private void jbInit() {

        setLayout(new GridBagLayout());
				
				// The administrator check runs once, when the panel is initialised, so the layout
				// chosen here is kept for the life of this view.
				if(getProxyUninstallServicePanel().getIsAdmin()) {

        mxPanelInstallServerServices = new JPanel();
        
				mxLabelHeader = new FlowLabel(getProxyUninstallServicePanel().getUninstallServicesLabel());
				
				int counter = 0;
        // counter++ places the description, header and service panel in rows 0, 1 and 2.
        add(new JFlowLabel(getProxyUninstallServicePanel().getDescription()), 	new GridBagConstraints(0, counter++, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(0, 5, 5, 5), 0, 0));
								

                add(mxLabelHeader, 
                    new GridBagConstraints(0, counter++, 1, 1, 0.0, 0.0, 
                    GridBagConstraints.NORTHWEST, 
                    GridBagConstraints.NONE, 
                    new Insets(20, 5, 0, 5), 0, 0));
                // Weights of 1.0 and BOTH fill let the service list take the panel's extra space.
                add(mxPanelInstallServerServices, 
                    new GridBagConstraints(0, counter++, 1, 1, 1.0, 1.0, 
                    GridBagConstraints.NORTHWEST, 
                    GridBagConstraints.BOTH, 
                    new Insets(5, 5, 5, 5), 0, 0));
					  } else { 
              // Non-admin layout: the message goes in row 1 and the instructions in row 2, with
              // row 0 left unused.
              mxLabelHeader = new FlowLabel(getProxyUninstallServicePanel().getNotAdminMessage());
                add(mxLabelHeader, 
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
                    GridBagConstraints.NORTHWEST, 
                    GridBagConstraints.NONE, 
                    new Insets(5, 5, 5, 5), 0, 0));
								
								installServicesUserInstructionsText = new JTextArea(getProxyUninstallServicePanel().getNotAdminServicesInstructions());
								installServicesUserInstructionsText.setEditable(false);
								installServicesUserInstructionsText.setWrapStyleWord(true);
								installServicesUserInstructionsText.setLineWrap(true);
								
								// The horizontal scrollbar is disabled and the text area wraps at
								// word boundaries, so long instructions scroll only vertically.
								installServicesUserInstructionsPanel = new JScrollPane(
								  installServicesUserInstructionsText,
										JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
										JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);  

                add(installServicesUserInstructionsPanel, 
                    new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, 
                    GridBagConstraints.NORTHWEST, 
                    GridBagConstraints.BOTH, 
                    new Insets(5, 5, 5, 5), 0, 0));								

					  }	
        
    }

    /**
     * The two property events set and clear the wizard's busy state around enteringVerification,
     * which can take a while.
     */
    public void entering( WizardBeanEvent event ) {
        super.entering( event );
        
        propertyChanged("start_waiting");
        getProxyUninstallServicePanel().enteringVerification();
        propertyChanged("finish_waiting");
    }

    public void customEntered() {
        if(mxPanelInstallServerServices != null) 
        {
            
            // Existing labels are removed first so that entering the panel again does not
            // duplicate the list.
            mxPanelInstallServerServices.removeAll();

            mxPanelInstallServerServices.setLayout(new ColumnLayout());
		
                mxVectorLabels.clear();

                for(int i = 0; i < getProxyUninstallServicePanel().museServices.length; ++i) {
                    if(getProxyUninstallServicePanel().museServices[i].isActiveForUninstallSetup()) {
                        // Each active service gets a left-aligned AWT Label, in the same "  -
                        // name" format that the console view uses.
                        Label currentLabel = new Label("  -  " + getProxyUninstallServicePanel().museServices[i].name);
                        mxVectorLabels.add(currentLabel);
                        mxPanelInstallServerServices.add(currentLabel, ColumnConstraints.createLeftAlign());
                    }				
                }
                
                // The container and this panel must be validated again after children change, or
                // the new labels are not laid out.
                mxPanelInstallServerServices.validate();
                validate();
        }
    }				
    
    public void propertyChanged(String propertyName) { 
        // Each recognised property name drives one action on the Swing wizard UI; unknown names do
        // nothing.
        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
        if (propertyName.equals("start_waiting")) {
            // The busy text is read directly from the panel's busyMessage field.
            wizardUI.setBusy(getProxyUninstallServicePanel().busyMessage);
        } else if (propertyName.equals("finish_waiting")) {
            wizardUI.clearBusy();
        } else if (propertyName.equals("start_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else if (propertyName.equals("finish_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (propertyName.equals("disable_next_button")) {
                setNextButtonEnabled(false);
        } else if (propertyName.equals("enable_next_button")) {
                setNextButtonEnabled(true);
        } else if (propertyName.equals("custom_entered")) {
	             customEntered();
        }
    } 
    
	private void setNextButtonEnabled(boolean enabled) {
		   SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
    	// The Next button is reached through the wizard's navigation controller.
    	wizardUI.getNavigationController().next().setEnabled(enabled);
	}
}
