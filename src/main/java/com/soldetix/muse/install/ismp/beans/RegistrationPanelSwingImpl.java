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
 * Class implementation of a panel in a wizard that is used to gather information
 * about user, contact details, Muse serial number, ip.
 */
public class RegistrationPanelSwingImpl extends SwingWizardPanelImpl
{
    /**
     * Registration page fields. Each text field is read back to the panel in exiting. The IP value
     * is shown read-only.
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

    JFlowLabel mxLabelIPValue = null;

    JLabel mxLabelSerialNumber = null;

    JTextField mxTextFieldSerialNumber = null;

    JCheckBox mxCheckboxReceiveInformation = null;

    FlowLabel mxFlowLabelPrivacyNotice = null;

    /**
     * Return the current panel
     *
     * @return - the current visible panel
     */
    protected RegistrationPanel getRegistrationPanel()
    {
        // The cast assumes this UI is always bound to a RegistrationPanel.
        return(RegistrationPanel) getPanel();
    }

    /**
     * The method initialize is a callback method that is called after the Wizard
     * begins, but before any panel is presented to the user. It provides an
     * early chance for panel UI implementations to perform first-time functions
     * before the panels are displayed.
     *
     * @param evt
     *            - The WizardBeanEvent containing information about the event.
     */
    public void initialize(final WizardBeanEvent evt)
    {
        super.initialize(evt);
        // Parameters must be loaded before jbInit, which copies the panel values into the fields.
        getRegistrationPanel().initializeParameters();
        jbInit(evt);
    }

    /**
     * custom method to initialize UI panel parts
     *
     */
    private void jbInit(WizardBeanEvent ev)
    {
        Panel mxPanelButtons = new Panel();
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
        mxTextFieldFirstName.setText(getRegistrationPanel().getFirstName());
        mxTextFieldLastName.setText(getRegistrationPanel().getLastName());
        mxTextFieldCompanyName.setText(getRegistrationPanel().getCompanyName());
        mxTextFieldAddress.setText(getRegistrationPanel().getAddress());
        mxTextFieldPhone.setText(getRegistrationPanel().getPhone());
        mxTextFieldEmail.setText(getRegistrationPanel().getEmail());
        mxLabelIPValue.setText(getRegistrationPanel().getIP());
        mxTextFieldSerialNumber.setText(getRegistrationPanel().getSerialNumber());

        // The serial number can only be edited when isRequireExit is true. Otherwise it is shown
        // disabled, but exiting still writes its current text back.
        if(!getRegistrationPanel().isRequireExit())
        {
            mxTextFieldSerialNumber.setEnabled(false);
        }

        mxCheckboxReceiveInformation.setText(getRegistrationPanel().getReceiveInformationNotice());
        mxCheckboxReceiveInformation.setSelected(getRegistrationPanel().isReceiveInformation());

        mxFlowLabelPrivacyNotice.setText(getRegistrationPanel().getPrivacyNotice());

        Panel mxInnerCenterContainer = new Panel();
        mxInnerCenterContainer.setLayout(new GridBagLayout());
        // Grid rows start at 1, so row 0 stays empty. The first row gets a top inset of 20 to set
        // it apart from the description.
        mxInnerCenterContainer.add(mxLabelFirstName, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(20, 5, 5, 5), 0, 0));
        // Only this field has weightx 1.0. That gives column 1 all the extra width, and the other
        // fields stretch with it through HORIZONTAL fill.
        mxInnerCenterContainer.add(mxTextFieldFirstName, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelLastName, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldLastName, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelCompanyName, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldCompanyName, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelAddress, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldAddress, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelPhone, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldPhone, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelEmail, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldEmail, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelSerialNumber, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxTextFieldSerialNumber, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        // The IP row follows the serial number. It is a flow label, not a field, so the user
        // cannot edit it.
        mxInnerCenterContainer.add(mxLabelIP, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxLabelIPValue, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        // Spans both columns. Its weighty of 1.0 takes the spare vertical space, pushing the
        // privacy notice to the bottom.
        mxInnerCenterContainer.add(mxCheckboxReceiveInformation, new GridBagConstraints(0, 9, 2, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        mxInnerCenterContainer.add(mxFlowLabelPrivacyNotice, new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // The form scrolls when the window is shorter than the rows.
        ScrollPane pane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        pane.add(mxInnerCenterContainer);

        setLayout(new GridBagLayout());
        // The description sits above the scroll pane and does not scroll with the form.
        add(new JLabel(getRegistrationPanel().getDescription()), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(20, 5, 5, 5), 0, 0));
        add(pane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * custom method to initialize the UI parts that require panel values
     *
     */
    public void customEntered()
    {
        validate();
        // Focus goes to the first field each time the panel sends "custom_entered".
        mxTextFieldFirstName.requestFocus();
    }

    /**
     * The method exiting is a callback method that is called just before the
     * Wizard Framework moves off the current panel to the next panel in the
     * sequence. This WizardBeanEvent contains information about the exiting
     * event, including the direction that the Wizard Framework is traveling,
     * either Forward, Backward, or Other (perhaps to a screen in the middle of
     * the panel set).
     *
     * @param evt -
     *            The WizardBeanEvent containing information about the event.
     */
    public void exiting(WizardBeanEvent evt)
    {
        // Every editable value is written back on each exit, whichever direction the wizard moves.
        // The IP is not written, since the user cannot edit it.
        super.exiting(evt);
        getRegistrationPanel().setFirstName(mxTextFieldFirstName.getText());
        getRegistrationPanel().setLastName(mxTextFieldLastName.getText());
        getRegistrationPanel().setCompanyName(mxTextFieldCompanyName.getText());
        getRegistrationPanel().setPhone(mxTextFieldPhone.getText());
        getRegistrationPanel().setAddress(mxTextFieldAddress.getText());
        getRegistrationPanel().setEmail(mxTextFieldEmail.getText());
        getRegistrationPanel().setSerialNumber(mxTextFieldSerialNumber.getText());
        getRegistrationPanel().setReceiveInformation(mxCheckboxReceiveInformation.isSelected());
    }

    /**
     * The method propertyChanged is a callback method that panel UI
     * implementations must use to respond to property changes made in the panel
     * object. If a panel action requires any particular UI response, the action
     * must call sendPropertyChanged, which will cause this method to be called.
     *
     * @param key
     */
    public void propertyChanged(String key)
    {
        SwingWizardUI wizardUI = ((SwingWizardUI) getWizard().getUI());

        if(key.equals("start_waiting"))
        {
            // Unlike the services page, no message is passed here.
            wizardUI.setBusy();
        }
        else if(key.equals("finish_waiting"))
        {
            wizardUI.clearBusy();
        }
        else if(key.equals("start_busy_cursor"))
        {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        }
        else if(key.equals("finish_busy_cursor"))
        {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        else if(key.equals("enable_next_button"))
        {
            setNextButtonEnabled(true);
        }
        else if(key.equals("disable_next_button"))
        {
            setNextButtonEnabled(false);
        }
        else if(key.equals("custom_entered"))
        {
            customEntered();
        }
        else if(key.equals("IP"))
        {
            mxLabelIPValue.setText(getRegistrationPanel().getIP());
        }
    }

    /**
     * makes the next button enabled/disabled
     *
     * @param status -
     *            enabled if true; disabled if false
     */
    private void setNextButtonEnabled(boolean status)
    {
        SwingWizardUI myUI = ((SwingWizardUI) getWizard().getUI());
        myUI.getNavigationController().next().setEnabled(status);
    }
}
