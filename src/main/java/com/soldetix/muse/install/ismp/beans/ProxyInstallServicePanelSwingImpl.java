/*
 * Builds the wizard page where the user picks which services to install; for a migration, the
 * services are listed without a choice. initialize lays out the description, header, instructions
 * and platform notes once. It places them in grid rows chosen from the bean's admin flag, setup
 * type, whether an installed service was found, and any warnings. customEntered, called on the
 * "custom_entered" property, rebuilds one checkbox or label per service active for the setup and
 * refills the bean's map from display position to service index. exiting writes the checked
 * display positions and the option count back into the bean. entering runs the bean's verification
 * under a busy indicator, and propertyChanged maps string properties from the bean to UI actions.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.MusePlatform;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.SwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *  This class is the swing implementation of the Proxy Server
 *  install service panel panel used to choose what parts of the Proxy
 *  system should be installed. (user selects the services that he wants to install / start)
 */

public class ProxyInstallServicePanelSwingImpl extends SwingWizardPanelImpl {

    private JLabel mxLabelHeader = null;

    /**
     * Created only in the admin branch of initializeLayout; while it is null, customEntered does
     * nothing and exiting finds no choices.
     */
    private JPanel mxPanelInstallServerServices = null;

    /**
     * One JCheckBox per active service, in display order. It is filled even for a migration, where
     * the boxes are not shown, so each position matches a key of the bean's mapping.
     */
    private Vector mxVectorCheckBoxChoices = new Vector();
    
    private JScrollPane installServicesUserInstructionsPanel = null;
    
    /**
     * Created at most once: in row 2 by the non-admin branch, or later when warning text exists;
     * stays null when there is no instruction or warning text.
     */
    private JLabel installServicesUserInstructionsText = null;
    
    JPanel mxContentPanel = null;
    
    JScrollPane pane = null;
    
    /**
     * Get the associated panel and set it up as proxy panel.
     */
    protected ProxyInstallServicePanel getProxyInstallServicePanel() {
        // The cast holds only while this implementation is attached to a ProxyInstallServicePanel.
        return (ProxyInstallServicePanel)getPanel();
	}

	/**
	 * This is the main initialization method for this <code>WizardPanelImpl</code>.
	 */    
	public void initialize(WizardBeanEvent evt) 
    {
		super.initialize(evt);    
		// initializeLayout reads the bean's flags, texts and warnings through getPanel, so it runs
		// after the superclass initialization.
		initializeLayout();
    }


    /**
     * Initialize the graphics layout.
     */
    private void initializeLayout() 
    {
        mxContentPanel = new JPanel();
        mxContentPanel.setLayout(new GridBagLayout());

        pane = new JScrollPane();
        // All content sits in this scroll pane, so long texts scroll inside the page.
        pane.getViewport().add(mxContentPanel);

        ProxyInstallServicePanel installServicePanel = getProxyInstallServicePanel();

        // Collects instruction and warning text for the instructions label; stays empty when there
        // are neither non-admin instructions nor warnings.
        StringBuffer text = new StringBuffer();
        boolean foundInstalledMuseService = installServicePanel.isFoundInstalledMuseService();
        ArrayList warnings = installServicePanel.getWarnings();
        String labelText = null; 

        mxLabelHeader = new JLabel();
        // The header sits in row 1, under the description in row 0; its text is set only after
        // every branch below has had a chance to pick labelText.
        mxContentPanel.add(mxLabelHeader, new GridBagConstraints(0, 1, 1, 1, 0.2, 0.2, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        // setup type 3 is a migration, setup type 1 is a modification
        if (installServicePanel.getIsAdmin() && (installServicePanel.isFoundInstalledMuseService() || installServicePanel.getSetupType() != 3)) 
        {
        	// The regex \\n matches a backslash followed by n, so this turns that two-character
        	// sequence in the bean's text into HTML line breaks; real newline characters are left
        	// as they are.
        	String result = installServicePanel.getDescription().replaceAll("\\\\n", "<br>");
            JLabel resultLabel = new JLabel("<html>"+result);
            // add title
            mxContentPanel.add(resultLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

            // header label text
            labelText = "<html>"+installServicePanel.getInstallServicesLabel().replaceAll("\\\\n", "<br>");
            mxPanelInstallServerServices = new JPanel();
            // add selection panel
            mxContentPanel.add(mxPanelInstallServerServices, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        }
        
        // Non-admin counterpart of the branch above. The header shows the not-admin message, and
        // the instructions go through the text buffer into a label in row 2, where an admin gets
        // the checkbox panel.
        if (!installServicePanel.getIsAdmin() && (foundInstalledMuseService || installServicePanel.getSetupType() != 3 )) 
        {
            String isp = "<html>"+installServicePanel.getNotAdminServicesInstructions();
            isp=isp.replaceAll("\\\\n", "<br>");
            text.append(isp);
            labelText = installServicePanel.getNotAdminMessage();
            labelText="<html>"+labelText.replaceAll("\\\\n","<br>");
            
            installServicesUserInstructionsText = new JLabel();
            mxContentPanel.add(installServicesUserInstructionsText, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            	    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            
        }

        if (labelText == null && !installServicePanel.getIsAdmin() && foundInstalledMuseService && installServicePanel.getSetupType() == 3) {
            labelText = installServicePanel.getIncorrectServicesInstallationMessage();
        }

        // Row 3 holds this bottom label; here the pattern is a real newline character, unlike the
        // escaped sequence handled above.
        if(installServicePanel.getSetupType() == 3)
        {
        	mxContentPanel.add(new JLabel("<html>"+installServicePanel.getInstallServicesBottomLabel().replaceAll("\n", "<br>")), 
			            new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST
			            		, GridBagConstraints.BOTH, new Insets(0, 5, 25, 5), 0, 0));
        }
        
        if(installServicePanel.getSetupType() == 1)
        {
        	// resolveString expands the wizard-variable expression naming the
        	// findJvmDllWizardBean's jvmDllFilePath property into its current value.
        	String path = resolveString("$W(findJvmDllWizardBean.jvmDllFilePath)");
        	MusePlatform musePlatform = MusePlatform.detectPlatform();
        	// Windows gets the JVM path in row 3 and the Services Panel note in row 4; any other
        	// platform gets only the init-script note, in row 3.
        	if(musePlatform != MusePlatform.NON_WINDOWS_PLATFORM)
        	{
        		JLabel jvmPath = new JLabel("<html>Java Virtual Machine DLL file path: <br>"+path);
        		
        		mxContentPanel.add(jvmPath, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST
		                            		, GridBagConstraints.BOTH, new Insets(0, 5, 25, 5), 0, 0));
        		String alertText = "";
        		alertText = ("<html>After the install completes, you can manually start the service without \n" +
    				     "rebooting the machine by using the Services Panel in your system, which can\n" +
    				     " be found by going to Settings -> Control Panel -> Administrative Tools -> \n" +
    				     "Services from the Start menu. In the Services Panel you will get the list of\n" +
    				     " all services installed on the machine including Muse Proxy service. \n" +
    				     "(You can select it from the list and start it using the start button from the \n" +
    				     "toolbar or right clicking on it and choosing Start.)").replaceAll("\n", "<br>");
				mxContentPanel.add(new JLabel(alertText), 
				        new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST
                        		, GridBagConstraints.BOTH, new Insets(0, 5, 25, 5), 0, 0));
        	}
        	else
        	{
        		String	alertText = ("<html>After the install completes, you can manually start the service without \n" +
        				 "rebooting the machine by opening a new console using the root user then \n" + 
        				 "launching the provided /etc/init.d/museproxy script. Launch the script\n " +
        				 "and the installed service will be launched in the background using the \n" +
        				 "credentials (user id) of the user that installed Muse Proxy Server.").replaceAll("\n", "<br>");
        		
				mxContentPanel.add(new JLabel(alertText), 
				        new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST
                        		, GridBagConstraints.BOTH, new Insets(0, 5, 25, 5), 0, 0));
        	}
        }
        

        // With warnings, the buffer first gets a blank line after any instructions already there.
        // Next comes the incorrect-services message, unless it is already the header text, then
        // one warning per line. Example: a non-admin with warnings [w1, w2] gets the instructions,
        // two newlines, the incorrect-services message, w1 and w2.
        if (warnings != null) {
            if (text.length() > 0) {
                text.append("\n\n");
            }

            if (labelText != null && installServicePanel.getIncorrectServicesInstallationMessage() != null && !labelText.equals(installServicePanel.getIncorrectServicesInstallationMessage())) {
                text.append(installServicePanel.getIncorrectServicesInstallationMessage());
                text.append("\n");
            }

            for (int i = 0; i < warnings.size(); i++) {
                text.append((String)warnings.get(i));
                text.append("\n");
            }
        }

        // If no branch above set a header, the presence of warnings alone makes the
        // incorrect-services message the header.
        if (labelText == null && warnings != null) {
            labelText = installServicePanel.getIncorrectServicesInstallationMessage();
        }

        // The empty default keeps setText from receiving null when no branch applies, as in a
        // migration with no installed service found and no warnings.
        if (labelText == null) {
            labelText = "";
        }

        mxLabelHeader.setText(labelText);

        // The instructions label is created in row 2 only if no branch above made one. When the
        // checkbox panel already uses row 2, the label goes below all other rows instead.
        if (text.length() > 0 && installServicesUserInstructionsText == null) {
            installServicesUserInstructionsText = new JLabel();

            mxContentPanel.add(installServicesUserInstructionsText, new GridBagConstraints(0, mxPanelInstallServerServices == null ? 2 : 5, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST
                        , GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        }

        // Set only here, after all text is collected, whichever place created the label.
        if (installServicesUserInstructionsText != null) {
            installServicesUserInstructionsText.setText(text.toString());
        }

        this.setBackground(Color.BLUE);
        setLayout(new GridBagLayout());
        // The scroll pane takes the whole panel, with weight 1 in both directions.
        add(pane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }



    /**
     * Executed when the user enter the panel.
     * @param evt Event parameters.
     */
    public void entering(WizardBeanEvent evt) {
        super.entering(evt);
        // The busy indicator wraps enteringVerification, so the wizard shows it is waiting while
        // verification runs; Next is enabled afterwards.
        propertyChanged("start_waiting");
        getProxyInstallServicePanel().enteringVerification();
        propertyChanged("finish_waiting");
        propertyChanged("enable_next_button");
    }

    /**
     * Rebuilds the list of services shown in the panel.
     */
    public void customEntered() {
        if (mxPanelInstallServerServices != null) {
            // Clearing the panel, the bean's mapping and the choice vector first keeps repeated
            // entries from stacking duplicate components or stale mappings.
            mxPanelInstallServerServices.removeAll();

            mxPanelInstallServerServices.setLayout(new GridBagLayout());

            getProxyInstallServicePanel().installServerServicesMappings.clear();

            mxVectorCheckBoxChoices.clear();

            // used for the mapping between the position stored in the mxVectorCheckBoxChoices
            // vector (or in other words the position displayed in the visual panel) and the
            // position in getProxyInstallServicePanel().museServices array
            int currentIndex = 0;

            for (int i = 0; i < getProxyInstallServicePanel().museServices.length; i++) {
                if (getProxyInstallServicePanel().museServices[i].isActiveForInstallSetup()) {
                   
                    // currentIndex++ stores the old value as the key and leaves the incremented
                    // value for the grid row. Example: services [A inactive, B active, C active]
                    // give mappings 0 to 1 and 1 to 2, with B in grid row 1 and C in row 2.
                    getProxyInstallServicePanel().installServerServicesMappings.put(new Integer(currentIndex++), new Integer(i));

                    // The checkbox starts checked when the service's installing flag is set.
                    JCheckBox currentCheckbox = new JCheckBox(getProxyInstallServicePanel().museServices[i].name, getProxyInstallServicePanel().museServices[i].installing);

                    // For a migration, services are listed as plain labels. Each component gets
                    // its own row, given by its display position.
                    if (getProxyInstallServicePanel().getSetupType() == 3 ) {
                        JLabel currentLabel = new JLabel(getProxyInstallServicePanel().museServices[i].name);
                        
                        mxPanelInstallServerServices.add(currentLabel, new GridBagConstraints(0, currentIndex, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    } else {
                        mxPanelInstallServerServices.add(currentCheckbox, new GridBagConstraints(0, currentIndex, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    }

                    // Added in both branches, so that a vector position always equals its mapping
                    // key.
                    mxVectorCheckBoxChoices.add(currentCheckbox);
                }
            }

            // Validating after the component set changes makes the layouts recompute so the new
            // rows show.
            mxPanelInstallServerServices.validate();

            mxContentPanel.validate();
            this.validate();
        }
    }


    /**
     * Executed when the user exit the panel.
     */
    public void exiting(WizardBeanEvent evt) 
    {
    	super.exiting(evt);
        // Collects display positions, which are the mapping keys, not museServices indexes; for a
        // migration none are collected, so the selection is empty.
        Vector selectedIndexesVector = new Vector();

        for (int i = 0; i < mxVectorCheckBoxChoices.size(); i++) 
        {
            JCheckBox currentCheckbox = (JCheckBox)mxVectorCheckBoxChoices.elementAt(i);

            if (currentCheckbox.isSelected() && getProxyInstallServicePanel().getSetupType() != 3 ) {
                selectedIndexesVector.add(new Integer(i));
            }
        }

        // The bean receives a new int array each time, sized to the number of checked boxes.
        getProxyInstallServicePanel().selectedIndexes = new int[selectedIndexesVector.size()];

        for (int i = 0; i < getProxyInstallServicePanel().selectedIndexes.length; i++) {
            getProxyInstallServicePanel().selectedIndexes[i] = ((Integer)selectedIndexesVector.elementAt(i)).intValue();
        }

        // Counts every active service listed, whether checked or not; it is zero if customEntered
        // never built the list.
        getProxyInstallServicePanel().numberOfOptions = mxVectorCheckBoxChoices.size();
    }

    /**
     * Executed when a property change.
     * @param property Property name.
     */
    public void propertyChanged(String property) {
        SwingWizardUI ui = (SwingWizardUI)getWizard().getUI();

        if (property.equals("start_waiting")) 
        {
        // Uses the busy text held in the bean's busyMessage field.
        ui.setBusy(((ProxyInstallServicePanel)getPanel()).busyMessage);
        } 
        else if (property.equals("start_uninstall_services_waiting")) 
        {
            // The busy text comes from the bean for the service currently being uninstalled.
            ui.setBusy(((ProxyInstallServicePanel)getPanel()).getCurrentServiceUninstallBusyMessage());
        } 
        else if (property.equals("finish_waiting")) 
        {
        	ui.clearBusy();
        } 
        else if (property.equals("start_busy_cursor")) 
        {
        	ui.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } 
        else if (property.equals("finish_busy_cursor")) 
        {
        	ui.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } 
        else if (property.equals("enable_next_button")) 
        {
        	setNextButtonEnabled(true);
        } 
        else if (property.equals("disable_next_button")) 
        {
    	   setNextButtonEnabled(false);
        } 
        else if (property.equals("custom_entered")) 
        {
            customEntered();
        } 
        else if (property.equals("do_next")) 
        {
        	// Moves the wizard on, as pressing Next would.
        	ui.doNext();
        }
    }

    /**
     * Set the state of the Next button.
     * @param b If b then the next button is enabled.
     */
    private void setNextButtonEnabled(boolean b) {
        SwingWizardUI ui = (SwingWizardUI)getWizard().getUI();
        ui.getNavigationController().next().setEnabled(b);
    }

}
