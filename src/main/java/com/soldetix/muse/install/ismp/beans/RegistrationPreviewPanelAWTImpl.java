package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.AWTWizardPanelImpl;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.awt.FlowLabel;

import java.awt.Checkbox;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;

/**
 * Implementation for the RegistrationPreviewPanel bean for use with the
 * com.installshield.wizard.awt user interface.
 */
public class RegistrationPreviewPanelAWTImpl extends AWTWizardPanelImpl {
    /**
     * Both components stay null until initialize() has run jbInit.
     */
    Checkbox mxCheckboxSendEmail = null;
    TextArea mxComponentRegistrationMessage = null;

    protected RegistrationPreviewPanel getRegistrationPreviewPanel() {
        return (RegistrationPreviewPanel) getPanel();
    }

    /**
     * Called by the framework to initialize the wizard panel.
     */
    @Override
    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        // Parameters are initialized before jbInit because jbInit reads the notice, state and
        // message from the bean.
        getRegistrationPreviewPanel().initializeParameters();
        jbInit(event);
    }

    /**
     * Builds the UI for the bean.
     */
    private void jbInit(WizardBeanEvent event) {
        mxCheckboxSendEmail = new Checkbox();
        mxComponentRegistrationMessage = new TextArea("");
        mxComponentRegistrationMessage.setEditable(false);

        mxCheckboxSendEmail.setLabel(getRegistrationPreviewPanel().getSendEmailNotice());
        mxCheckboxSendEmail.setState(getRegistrationPreviewPanel().isSendEmail());
        mxComponentRegistrationMessage.setText(getRegistrationPreviewPanel().getRegistrationMessage());

        Panel mxInnerCenterContainer = new Panel();
        // currentLine++ gives each added component the next grid row: 0 description, 1 lifespan, 2
        // checkbox, 3 message.
        int currentLine = 0;
        mxInnerCenterContainer.setLayout(new GridBagLayout());

        mxInnerCenterContainer.add(new FlowLabel(getRegistrationPreviewPanel().getDescription()),
		new GridBagConstraints(0, currentLine ++, 1, 1, 1.0d, 0.0d,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        FlowLabel descrLabel = new FlowLabel(getRegistrationPreviewPanel().getLifespan());
		Font descrFont = descrLabel.getFont();
		// The lifespan text is derived into bold from the label's current font so it stands out
		// from the plain description.
		descrFont = descrFont.deriveFont(Font.BOLD);
        descrLabel.setFont(descrFont);

        mxInnerCenterContainer.add(descrLabel,
		new GridBagConstraints(0, currentLine ++, 1, 1, 1.0d, 0.0d,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        mxInnerCenterContainer.add(mxCheckboxSendEmail,
		new GridBagConstraints(0, currentLine ++, 1, 1, 1.0d, 0.0d,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // The message uses NONE fill, so it keeps its preferred size, with 20-pixel insets above
        // and below it.
        mxInnerCenterContainer.add(mxComponentRegistrationMessage,
		new GridBagConstraints(0, currentLine ++, 1, 1, 1.0d, 0.0d,
		GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(20, 5, 20, 5), 0, 0));

        // create a ScrollPane with the inner container in it.
        ScrollPane pane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        pane.add(mxInnerCenterContainer);

        // add the pane to the center of the Panel
        setLayout(new GridBagLayout());
        add(pane,
		new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.0d,
		GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Refreshes the panel and focuses the checkbox once the panel has been entered.
     */
    public void customEntered() {
        // let's force the refresh of the window
        validate();

        // make the checkbox be at the focus
        mxCheckboxSendEmail.requestFocus();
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
        getRegistrationPreviewPanel().setSendEmail(mxCheckboxSendEmail.getState());
    }

    
    /**
     * Unlike the Swing variant, this casts the UI to AWTWizardUI, so it breaks if a non-AWT UI is
     * in use.
     */
    public void propertyChanged(String propertyName) {
		AWTWizardUI wizardUI = (AWTWizardUI)getWizard().getUI();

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
        } else if (propertyName.equals("registration_message")) {
            // the registration message has been changed; let's update the message
            mxComponentRegistrationMessage.setText(getRegistrationPreviewPanel().getRegistrationMessage());
        }
    }

    /**
     * Sets the available enabled state of the Next navigation button.
     *
     * @param enabled boolean - if true, enable Next button, if false, disable Next button
     */
    private void setNextButtonEnabled(boolean enabled) {
		AWTWizardUI wizardUI = (AWTWizardUI)getWizard().getUI();
		wizardUI.getNavigationController().next().setEnabled(enabled);			
    }	
}
