/*
 * Builds the Swing form for the registration wizard bean, moving values between its text fields
 * and the RegistrationPanel bean returned by getPanel(). initialize must run first: it calls
 * initializeParameters on the bean and only then jbInit, which creates every widget and fills it
 * from the bean's getters. exiting copies the edited values back into the bean. propertyChanged
 * turns named property events into busy state, cursor, Next-button, refresh and IP-label updates.
 * The widget fields stay null until jbInit runs, so customEntered and exiting depend on initialize
 * having been called.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.FlowLabel;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.ScrollPane;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Implementation for the RegistrationPanel bean for use with the
 * com.installshield.wizard.swing user interface.
 */
public class RegistrationPanelSwingImpl extends SwingWizardPanelImpl {
    /**
     * Package-visible widget fields, all null until jbInit builds them; customEntered, exiting and
     * propertyChanged read them without null checks.
     */
    JLabel mxLabelFirstName = null;
    JTextField mxTextFieldFirstName = null;
    JLabel mxLabelLastName = null;
    JTextField mxTextFieldLastName = null;
    JLabel mxLabelCompanyName = null;
    JTextField mxTextFieldCompanyName = null;
    JLabel mxLabelAddress = null;
    JTextField mxTextFieldAddress = null;
    JLabel mxLabelPhone = null;
    JTextField mxTextFieldPhone = null;
    JLabel mxLabelEmail = null;
    JTextField mxTextFieldEmail = null;
    JLabel mxLabelIP = null;
    /**
     * Shows the IP value read-only; it is filled in jbInit and refreshed on the "IP" property
     * event, and exiting never copies it back to the bean.
     */
    JFlowLabel mxLabelIPValue = null;
    JLabel mxLabelSerialNumber = null;
    JTextField mxTextFieldSerialNumber = null;
    JCheckBox mxCheckboxReceiveInformation = null;
    FlowLabel mxFlowLabelPrivacyNotice = null;

    /**
     * Casts the framework's panel bean, so this implementation throws ClassCastException if it is
     * bound to any bean other than a RegistrationPanel.
     */
    protected RegistrationPanel getRegistrationPanel() {
        return (RegistrationPanel) getPanel();
    }

    /**
     * Called by the framework to initialize the wizard panel.
     */
    @Override
    public void initialize(WizardBeanEvent event) {
        // The superclass is initialized first so getPanel and the wizard context are ready before
        // the bean's parameters are prepared.
        super.initialize(event);
        // Must come before jbInit, because jbInit reads the bean's getters to fill the fields and
        // would show unprepared values otherwise.
        getRegistrationPanel().initializeParameters();
        jbInit(event);
    }

    /**
     * Builds the UI for the bean.
     */
    private void jbInit(WizardBeanEvent event) {
        // Inner AWT container holding the form; jbInit later wraps it in a ScrollPane so a small
        // wizard window scrolls instead of clipping fields.
        Panel mxInnerCenterContainer = new Panel();
		
		mxLabelFirstName = new JLabel(""); 
		mxTextFieldFirstName = new JTextField(); 
		mxLabelLastName = new JLabel("");
		mxTextFieldLastName = new JTextField();
		mxLabelCompanyName = new JLabel(""); 
		mxTextFieldCompanyName = new JTextField();
		mxLabelAddress = new JLabel("");
		mxTextFieldAddress = new JTextField(); 
		mxLabelPhone = new JLabel("");
		mxTextFieldPhone = new JTextField();
		mxLabelEmail = new JLabel("");
		mxTextFieldEmail = new JTextField();
		mxLabelIP = new JLabel("");
		mxLabelIPValue = new JFlowLabel("");
		mxLabelSerialNumber = new JLabel(""); 
		mxTextFieldSerialNumber = new JTextField();	
        mxCheckboxReceiveInformation = new JCheckBox(); 
		mxFlowLabelPrivacyNotice = new FlowLabel("");

        mxLabelFirstName.setText("First Name:"); 
        mxLabelLastName.setText("Last Name:");
		mxLabelCompanyName.setText("Company Name:");
        mxLabelAddress.setText("Address:");
		mxLabelPhone.setText("Phone:");
        mxLabelEmail.setText("E-mail:");
        mxLabelIP.setText("IP(s):");
        mxLabelSerialNumber.setText("Serial Number:");
        // Fields start with whatever the bean holds; a null from a getter leaves the field empty,
        // since JTextField.setText treats null as clearing the text.
        mxTextFieldFirstName.setText(getRegistrationPanel().getFirstName()); 
        mxTextFieldLastName.setText(getRegistrationPanel().getLastName()); 
        mxTextFieldCompanyName.setText(getRegistrationPanel().getCompanyName());
        mxTextFieldAddress.setText(getRegistrationPanel().getAddress());
        mxTextFieldPhone.setText(getRegistrationPanel().getPhone());
        mxTextFieldEmail.setText(getRegistrationPanel().getEmail());
        mxLabelIPValue.setText(getRegistrationPanel().getIP()); 
		mxTextFieldSerialNumber.setText(getRegistrationPanel().getSerialNumber());
        // The serial number field stays editable only when isRequireExit is true; when disabled,
        // exiting still writes back its text, which is then the value loaded here.
        if (!getRegistrationPanel().isRequireExit()) {
            mxTextFieldSerialNumber.setEnabled(false);
        }
        mxCheckboxReceiveInformation.setText(getRegistrationPanel().getReceiveInformationNotice());
        mxCheckboxReceiveInformation.setSelected(getRegistrationPanel().isReceiveInformation());
        mxFlowLabelPrivacyNotice.setText(getRegistrationPanel().getPrivacyNotice());
				
        // Column 0 holds the labels and column 1 the inputs; rows 1 to 10 are used, serial number
        // (row 7) sits above IP (row 8), and row 0 is left empty because the description goes in
        // the outer panel.
        mxInnerCenterContainer.setLayout(new GridBagLayout());

        // The first row gets a top inset of 20 instead of 5 to separate the form from the
        // description above.
        mxInnerCenterContainer.add(mxLabelFirstName, new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(20, 5, 5, 5), 0, 0));
        // Only this field has weightx 1.0, but GridBagLayout gives a column the largest weight of
        // its cells, so all of column 1 absorbs extra width and every HORIZONTAL field there
        // stretches with it.
        mxInnerCenterContainer.add(mxTextFieldFirstName, new GridBagConstraints(1, 1, 1, 1, 1.0d, 0.0d,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelLastName, new GridBagConstraints(0, 2, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldLastName, new GridBagConstraints(1, 2, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelCompanyName, new GridBagConstraints(0, 3, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldCompanyName, new GridBagConstraints(1, 3, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelAddress, new GridBagConstraints(0, 4, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldAddress, new GridBagConstraints(1, 4, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelPhone, new GridBagConstraints(0, 5, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldPhone, new GridBagConstraints(1, 5, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelEmail, new GridBagConstraints(0, 6, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldEmail, new GridBagConstraints(1, 6, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelSerialNumber, new GridBagConstraints(0, 7, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldSerialNumber, new GridBagConstraints(1, 7, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		mxInnerCenterContainer.add(mxLabelIP, new GridBagConstraints(0, 8, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		mxInnerCenterContainer.add(mxLabelIPValue, new GridBagConstraints(1, 8, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        // Spans both columns; its weighty of 1.0 is the only nonzero vertical weight, so extra
        // height in the inner container goes to this row and the privacy notice below it stays
        // compact.
        mxInnerCenterContainer.add(mxCheckboxReceiveInformation, new GridBagConstraints(0, 9, 2, 1, 0.0d, 1.0d,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        mxInnerCenterContainer.add(mxFlowLabelPrivacyNotice, new GridBagConstraints(0, 10, 2, 1, 0.0d, 0.0d,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // create a ScrollPane with the inner container in it.
        ScrollPane pane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        // The ScrollPane shows scrollbars only when the inner container is larger than the visible
        // area.
        pane.add(mxInnerCenterContainer);
        
        // add the pane to the center of the Panel
        setLayout(new GridBagLayout());
        // Row 0 of the outer layout holds the bean's description with zero weights, so it keeps
        // its preferred size.
        add(new JLabel(getRegistrationPanel().getDescription()), new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(20, 5, 5, 5), 0, 0));
        // With both weights at 1.0 and BOTH fill, the scroll pane takes all remaining space under
        // the description.
        add(pane, new GridBagConstraints(0, 1, 1, 1, 1.0d, 1.0d,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Refreshes the panel and focuses the first field once the panel has been entered.
     */
    public void customEntered() {
        // let's force the refresh of the window
        validate();

        // make the first field be at the focus
        mxTextFieldFirstName.requestFocus();
    }
    
    /**
     * Called by the framework when exiting the bean.  At this point it's possible
     * to pull information from the panel as necessary.
     */
    @Override
    public void exiting(WizardBeanEvent event) {
        // call the superclass as necessary
        super.exiting(event);

        // get information from the GUI
        getRegistrationPanel().setFirstName(mxTextFieldFirstName.getText());
        getRegistrationPanel().setLastName(mxTextFieldLastName.getText());
        getRegistrationPanel().setCompanyName(mxTextFieldCompanyName.getText());		
        getRegistrationPanel().setPhone(mxTextFieldPhone.getText());		
        getRegistrationPanel().setAddress(mxTextFieldAddress.getText());			
        getRegistrationPanel().setEmail(mxTextFieldEmail.getText());		
        // Copied even when the field is disabled, so the bean always receives the field's current
        // text.
        getRegistrationPanel().setSerialNumber(mxTextFieldSerialNumber.getText());        
        // The checkbox state becomes the bean's receive-information flag; the IP value is the one
        // displayed item not written back.
        getRegistrationPanel().setReceiveInformation(mxCheckboxReceiveInformation.isSelected());
    }

    /**
     * Called by the framework when property events have been fired.  This allows
     * a graphical UI to adjust to changes made by a property.
     */
    @Override
    public void propertyChanged(String propertyName) {
		// The cast runs before any name is checked, so every event, even an unknown one, needs the
		// wizard to use the Swing UI, or it throws ClassCastException.
		SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();

        // Names are compared with equals on the argument, so a null name throws
        // NullPointerException; names matching no branch are ignored.
        if (propertyName.equals("start_waiting")) {
            // allow the wizard UI to manage busy status 
            wizardUI.setBusy();
        } else if (propertyName.equals("finish_waiting")) {
            // allow the wizard UI to manage busy status 
            wizardUI.clearBusy();
        } else if (propertyName.equals("start_busy_cursor")) {
            // display the busy cursor
			wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else if (propertyName.equals("finish_busy_cursor")) {
            // clear the busy cursor
			wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (propertyName.equals("enable_next_button")) {
            // enable the Next button
            setNextButtonEnabled(true);
        } else if (propertyName.equals("disable_next_button")) {
            // disable the Next button
            setNextButtonEnabled(false);
        } else if (propertyName.equals("custom_entered")) {
            // the panel has been entered; let's refresh it
            customEntered();
        } else if (propertyName.equals("IP")) {
            // the information for IP has been changed; let's update the IP value of the GUI
            mxLabelIPValue.setText(getRegistrationPanel().getIP());
        }
    }

    /**
     * Sets the available enabled state of the Next navigation button.
     *
     * @param enabled boolean - if true, enable Next button, if false, disable Next button
     */
    private void setNextButtonEnabled(boolean enabled) {
		// Reaches the Next button through the Swing UI's navigation controller, so this also needs
		// the Swing UI.
		SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
		wizardUI.getNavigationController().next().setEnabled(enabled);			
    }	
}
