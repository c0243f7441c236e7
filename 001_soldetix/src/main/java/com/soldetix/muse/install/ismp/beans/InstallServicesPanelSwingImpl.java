/*
 * Builds and drives a Swing wizard page that shows the server services to install, lets an
 * administrator tick them, and passes the choices back to its InstallServicesPanel model.
 * initialize lays out the page once, using the model's admin flag, setup type, messages and
 * warnings. entering runs the model's verification behind a busy message. A "custom_entered"
 * property change then fills the service list, and exiting writes the ticked services back to the
 * model. Model and UI talk through getPanel() and string keys routed by propertyChanged. They
 * share the model's museServices array and installServerServicesMappings map, which customEntered
 * must fill before exiting reads the checkbox list.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.MusePlatform;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.swing.SwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class InstallServicesPanelSwingImpl extends SwingWizardPanelImpl
{
    /**
     * Header label at grid row 1; its text is set near the end of initializeLayout, after every
     * branch has had its chance to choose labelText.
     */
    private JLabel                     mxLabelHeader                          = null;

    /**
     * Created only on the administrator path of initializeLayout. When it is non-null,
     * customEntered fills it with one entry per active service, and a late-created instructions
     * label goes to row 5 instead of row 2.
     */
    private JPanel                     mxPanelInstallServerServices           = null;

    /**
     * One AWT Checkbox per active service, in display order, so position i here matches key i in
     * the model's installServerServicesMappings; exiting reads their states. Filled even for setup
     * type 3, where only labels are shown on screen.
     */
    private Vector                     mxVectorCheckBoxChoices                = new Vector();

    private JScrollPane                installServicesUserInstructionsPanel   = null;

    /**
     * Holds the instructions and warnings text; it is made either on the non-admin path or later
     * when there is text and it does not exist yet, so at most one instance is ever added.
     */
    private JLabel                     installServicesUserInstructionsText    = null;

    /**
     * Grid container for every row of the page; the scroll pane below wraps it and is the only
     * child added to this panel.
     */
    JPanel                             mxPanelContent                         = null;

    JScrollPane                        mxScrollPane                           = null;

    /**
     * Return the current panel
     * 
     * @return - the current visible panel
     */
    protected InstallServicesPanel getInstallServicesPanel()
    {
        // The cast works only when the framework pairs this UI with an InstallServicesPanel bean;
        // any other bean type throws ClassCastException.
        return(InstallServicesPanel) getPanel();
    }

    /**
     * The method initialize is a callback method that is called after the Wizard
     * begins, but before any panel is presented to the user. It provides an
     * early chance for panel UI implementations to perform first-time functions
     * before the panels are displayed.
     * 
     * @param evt -
     *            The WizardBeanEvent containing information about the event.
     */
    public void initialize(final WizardBeanEvent evt)
    {
        super.initialize(evt);
        // The page is built once, from model values read at this moment; later only the service
        // list is rebuilt, by customEntered.
        initializeLayout();
    }
    
    /**
     * Initialize the layout 
     */
    private void initializeLayout()
    {
        // Rows used: 0 description, 1 header, 2 service panel or instructions, 3 bottom note or
        // JVM path or Unix note, 4 Windows note, 5 instructions when the service panel holds row
        // 2.
        mxPanelContent = new JPanel();
        mxPanelContent.setLayout(new GridBagLayout());
        
        mxScrollPane = new JScrollPane();
        mxScrollPane.getViewport().add(mxPanelContent);
        
        final InstallServicesPanel installServicesPanel = getInstallServicesPanel();
        final StringBuffer text = new StringBuffer();
        final boolean foundInstalledMuseService = installServicesPanel.isFoundInstalledMuseService();
        // Null means there is no warnings section. A non-null list, even an empty one, brings in
        // the incorrect-installation message, as body text or as the header.
        ArrayList warnings = installServicesPanel.getWarnings();
        // Stays null unless a branch below sets it; if it is still null at the end, the header
        // gets an empty string.
        String labelText = null;
        mxLabelHeader = new JLabel();
        
        mxPanelContent.add(mxLabelHeader, new GridBagConstraints(0, 
                                                                 1, // row
                                                                 1, 
                                                                 1, 
                                                                 0.2, 
                                                                 0.2, 
                                                                 GridBagConstraints.NORTHWEST, 
                                                                 GridBagConstraints.BOTH, 
                                                                 new Insets(0, 5, 0, 5), 0, 0));
                                                                 
        // Administrator path, taken when a Muse service was already found or the setup type is not
        // 3. With type 3 and no service found, neither this block nor the non-admin block runs.
        if(installServicesPanel.getIsAdmin() && (installServicesPanel.isFoundInstalledMuseService() || installServicesPanel.getSetupType() != 3))
        {
            // The regex "\\\\n" matches a backslash followed by n written in the message text, not
            // a newline character, so typed "a\nb" becomes "a<br>b" in the HTML label.
            final String result = installServicesPanel.getDescription().replaceAll("\\\\n", "<br>");
            JLabel resultLabel = new JLabel("<html>" + result);
    
            mxPanelContent.add(resultLabel, new GridBagConstraints(0, 
                                                                   0, // row
                                                                   1, 
                                                                   1, 
                                                                   0.0, 
                                                                   0.0, 
                                                                   GridBagConstraints.NORTHWEST, 
                                                                   GridBagConstraints.NONE, 
                                                                   new Insets(0, 5, 0, 5), 0, 0));
            
            // Admin header text, with the same backslash-n to <br> conversion as the description.
            labelText = ("<html>" + installServicesPanel.getInstallServicesLabel()).replaceAll("\\\\n", "<br>");
            
            // Left empty here and filled by customEntered; it sits at row 2 with full weight so
            // the service list takes the spare space.
            mxPanelInstallServerServices = new JPanel();
                                    
            mxPanelContent.add(mxPanelInstallServerServices, new GridBagConstraints(0, 
                                                                                    2, // row
                                                                                    1, 
                                                                                    1, 
                                                                                    1.0, 
                                                                                    1.0, 
                                                                                    GridBagConstraints.NORTHWEST, 
                                                                                    GridBagConstraints.BOTH, 
                                                                                    new Insets(0, 5, 5, 5), 0, 0)); 
        }                                 
        
        // Non-admin path, under the same found-or-not-type-3 condition as the admin block, so at
        // most one of the two runs.
        if(!installServicesPanel.getIsAdmin() && (foundInstalledMuseService || installServicesPanel.getSetupType() != 3))
        {
            // the user is not an administrator
            String isp = ("<html>" + installServicesPanel.getNotAdminServicesInstructions());
            isp = isp.replaceAll("\\\\n", "<br>");
            
            text.append(isp);                   
    
            labelText = installServicesPanel.getNotAdminMessage();
            labelText = ("<html>" + labelText).replaceAll("\\\\n", "<br>");
            
            // Added now at row 2 with no text; its text is set only after all warnings have been
            // appended to the buffer.
            installServicesUserInstructionsText = new JLabel();
            
            mxPanelContent.add(installServicesUserInstructionsText, new GridBagConstraints(0, 
                                                                                           2, // row                                                                    
                                                                                           1, 
                                                                                           1, 
                                                                                           1.0, 
                                                                                           1.0, 
                                                                                           GridBagConstraints.NORTHWEST, 
                                                                                           GridBagConstraints.BOTH, 
                                                                                           new Insets(5, 5, 5, 5), 0, 0));                                        
        }
    
        if(labelText == null)
        {
            if(!installServicesPanel.getIsAdmin() && foundInstalledMuseService && installServicesPanel.getSetupType() == 3)
            {
                labelText = installServicesPanel.getIncorrectServicesInstallationMessage();
            }
        }
    
        // Setup type 3 adds a bottom note at row 3. Here replaceAll targets real newline
        // characters, unlike the backslash-n handling above.
        if(installServicesPanel.getSetupType() == 3)
        {
            mxPanelContent.add(new JLabel("<html>" + (installServicesPanel.getInstallServicesBottomLabel()).replaceAll("\n", "<br>")), new GridBagConstraints(0, 
                                                                                                                                                               3, // row
                                                                                                                                                               1, 
                                                                                                                                                               1, 
                                                                                                                                                               0.0, 
                                                                                                                                                               0.0, 
                                                                                                                                                               GridBagConstraints.NORTHWEST, 
                                                                                                                                                               GridBagConstraints.BOTH, 
                                                                                                                                                               new Insets(0, 5, 25, 5), 0, 0)); 
        }
        
        // Setup type 1 adds restart guidance. Its rows 3 and 4 cannot clash with the type-3 bottom
        // note, because a setup type cannot be both 1 and 3.
        if(installServicesPanel.getSetupType() == 1)
        {
            // Resolved through the wizard's string resolver from the jvmDllFilePath property of
            // the findJvmDllWizardBean bean.
            final String path = resolveString("$W(findJvmDllWizardBean.jvmDllFilePath)");                    
            final MusePlatform musePlatform = MusePlatform.detectPlatform();
           
            // The Windows branch shows the JVM path at row 3 and the Services Panel note at row 4.
            // Any other platform shows only the init-script note, at row 3.
            if(musePlatform != MusePlatform.NON_WINDOWS_PLATFORM)
            {
                JLabel jvmPath = new JLabel("<html>Java Virtual Machine DLL file path: <br>" + path);                
                mxPanelContent.add(jvmPath, new GridBagConstraints(0, 
                                                                   3, // row
                                                                   1, 
                                                                   1, 
                                                                   0.0, 
                                                                   0.0, 
                                                                   GridBagConstraints.NORTHWEST, 
                                                                   GridBagConstraints.BOTH, 
                                                                   new Insets(0, 5, 25, 5), 0, 0));
                    
                String alertText = "";
                // The real newlines in the literal become <br>, so the HTML label breaks its lines
                // at these points.
                alertText = ("<html>After the install completes, you can manually start the services without \n" +
                             "rebooting the machine by using the Services Panel in your system, which can\n" +
                             " be found by going to Settings -> Control Panel -> Administrative Tools -> \n" + 
                             "Services from the Start menu. In the Services Panel you will get the list of\n" +
                             " all services installed on the machine including Muse ones (these are \n" +
                             "prefixed with Muse). (You can select them from the list and start them using \n" +
                             "the start button from the toolbar or right clicking on them and choosing \n" +
                             "Start.)").replaceAll("\n", "<br>");
                
                mxPanelContent.add(new JLabel(alertText), new GridBagConstraints(0, 
                                                                                 4,  // row
                                                                                 1, 
                                                                                 1, 
                                                                                 0.0, 
                                                                                 0.0, 
                                                                                 GridBagConstraints.NORTHWEST, 
                                                                                 GridBagConstraints.BOTH, 
                                                                                 new Insets(0, 5, 25, 5), 0, 0));
            }
            else
            {
                String alertText = "";
                alertText = ("<html>After the install completes, you can manually start the services without \n" +
                             "rebooting the machine by opening a new console using the root user then \n" +
                             "launching the provided /etc/init.d/muse script. Launch the script\n and the installed services will be launched in the background using the \n" +
                             "credentials (user id) of the user that installed Muse.").replaceAll("\n", "<br>");
                
                mxPanelContent.add(new JLabel(alertText), new GridBagConstraints(0, 
                                                                                 3,  // row
                                                                                 1, 
                                                                                 1, 
                                                                                 0.0, 
                                                                                 0.0, 
                                                                                 GridBagConstraints.NORTHWEST, 
                                                                                 GridBagConstraints.BOTH, 
                                                                                 new Insets(0, 5, 25, 5), 0, 0));
            }
                            
        }                    
        
        if(warnings != null)
        {                    
            // Adds a blank-line separator only when non-admin instructions are already in the
            // buffer, so the warnings never start with empty lines.
            if(text.length() > 0)
            {
                text.append("\n\n");
            }
    
            if(labelText != null && installServicesPanel.getIncorrectServicesInstallationMessage() != null)
            {
                // The incorrect-installation message is added to the body only when it differs
                // from the header. For example, when the header came from the not-admin message,
                // both texts appear.
                if(!labelText.equals(installServicesPanel.getIncorrectServicesInstallationMessage()))
                {
                    // do not show the incorrect installation message to the user twice
                    text.append(installServicesPanel.getIncorrectServicesInstallationMessage());
                    text.append("\n");
                }
            }
            
            // Each warning goes on its own line; elements are cast to String, so a non-String
            // entry throws ClassCastException.
            for(int i = 0; i < warnings.size(); i++)
            {
                text.append((String) warnings.get(i));
                text.append("\n");
            }
        }
            
        // No branch set a header but warnings exist, so the incorrect-installation message becomes
        // the header; if that is also null, the next check turns it into an empty string.
        if(labelText == null && warnings != null)
        {
            // warnings must be shown to the user
            labelText = installServicesPanel.getIncorrectServicesInstallationMessage();
        }            

        if(labelText == null)
        {
            labelText = "";
        }    

        mxLabelHeader.setText(labelText);            
    
        // The admin path and the no-branch case reach here with no instructions label. It goes to
        // row 5, below the Windows note, when the service panel holds row 2, otherwise to row 2.
        // For example, an administrator with warnings gets the label at row 5.
        if(text.length() > 0 && installServicesUserInstructionsText == null)
        {
            installServicesUserInstructionsText = new JLabel();
            
            mxPanelContent.add(installServicesUserInstructionsText, new GridBagConstraints(0, 
                                                                                           mxPanelInstallServerServices != null ? 5 : 2, // row                                                                    
                                                                                           1, 
                                                                                           1, 
                                                                                           1.0, 
                                                                                           1.0, 
                                                                                           GridBagConstraints.NORTHWEST, 
                                                                                           GridBagConstraints.BOTH, 
                                                                                           new Insets(5, 5, 5, 5), 0, 0));                        
        }
                                                         
        if(installServicesUserInstructionsText != null)
        {
            // Non-admin instructions, the separator, the extra message and the warnings, all
            // joined in the order they were appended.
            installServicesUserInstructionsText.setText(text.toString());
        }
        
        setBackground(Color.BLUE);
            
        // This panel holds only the scroll pane, stretched by weight 1.0 in both directions.
        setLayout(new GridBagLayout());
        
        add(mxScrollPane, new GridBagConstraints(0, 
                                                 0, // row
                                                 1, 
                                                 1,
                1.0,
                1.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, 
                new Insets(0, 0, 0, 0), 0, 0));      
    }                

    /**
     * The method entering is a callback method that is called just before the
     * Wizard Framework presents the panel to the user. This WizardBeanEvent
     * contains information about the entering event, including the direction
     * that the Wizard Framework is traveling, either Forward, Backward, or
     * Other (perhaps to a screen in the middle of the panel set).
     * 
     * @param evt -
     *            The WizardBeanEvent containing information about the event.
     */
    public void entering(WizardBeanEvent evt)
    {
        super.entering(evt);
        // The model's busyMessage is shown while its verification runs and is cleared afterwards;
        // Next is enabled only after that.
        propertyChanged("start_waiting");
        
        getInstallServicesPanel().enteringVerification();

        propertyChanged("finish_waiting");
        propertyChanged("enable_next_button");
    }

    /**
     * custom method to initialize the UI parts that require panel values
     */
    public void customEntered()
    {
        // Only the admin path created this panel. Otherwise the checkbox list stays empty, and
        // exiting records no choices and zero options.
        if(mxPanelInstallServerServices != null)
        {
            // The panel, the map and the vector are all cleared first, so re-entering the page
            // rebuilds the list instead of adding duplicates.
            mxPanelInstallServerServices.removeAll();
            mxPanelInstallServerServices.setLayout(new ColumnLayout());
    
            getInstallServicesPanel().installServerServicesMappings.clear();
    
            mxVectorCheckBoxChoices.clear();
    
            // currentIndex counts only active services, so it is the display position. For
            // example, if services 0 and 2 are active, the mappings become 0 to 0 and 1 to 2.
            int currentIndex = 0;
    
            for(int i = 0; i < getInstallServicesPanel().museServices.length; i++)
            {
                if(getInstallServicesPanel().museServices[i].isActiveForInstallSetup())
                {
                    getInstallServicesPanel().installServerServicesMappings.put(new Integer(currentIndex++), new Integer(i));
    
                    // The initial tick comes from the model's installing flag for that service,
                    // and the service name doubles as the label that exiting matches.
                    Checkbox currentCheckbox = new Checkbox(getInstallServicesPanel().museServices[i].name, getInstallServicesPanel().museServices[i].installing);
                    
                    // Setup type 3 shows a plain label, so the user cannot change the choice.
                    if(getInstallServicesPanel().getSetupType() == 3)
                    {
                        JLabel currentLabel = new JLabel(getInstallServicesPanel().museServices[i].name);
                        
                        mxPanelInstallServerServices.add(currentLabel, ColumnConstraints.createLeftAlign());
                    }
                    else
                    {
                        mxPanelInstallServerServices.add(currentCheckbox, ColumnConstraints.createLeftAlign());
                    }
                    
                    // The checkbox is stored even when only a label is shown, so exiting still
                    // reads its initial state for the Tomcat and HTTP flags.
                    mxVectorCheckBoxChoices.add(currentCheckbox);
                }
            }                                
            
            // Validating the inner panel, the content panel and this panel lays out the newly
            // added children.
            mxPanelInstallServerServices.validate();
            mxPanelContent.validate();
            validate();        
        }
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
        super.exiting(evt);

        final Vector selectedIndexesVector = new Vector();
        
        // The reset runs before the loop, because the loop only ever sets the Tomcat and HTTP
        // flags to true and never clears them.
        getInstallServicesPanel().resetServicesSelection();

        for(int i = 0; i < this.mxVectorCheckBoxChoices.size(); i++)
        {
            Checkbox currentCheckbox = (Checkbox) this.mxVectorCheckBoxChoices.elementAt(i);
            
            if(currentCheckbox.getState())
            {
                 // With setup type 3 no indexes are recorded, so selectedIndexes ends up empty,
                 // but the flags below are still set.
                 if(getInstallServicesPanel().getSetupType() != 3)
                 {                
                     // i is the display position; the model's installServerServicesMappings turns
                     // it into an index into museServices.
                     selectedIndexesVector.add(new Integer(i));
                 }
                 
                 // Matched on the service name shown as the checkbox label, ignoring case.
                 if(currentCheckbox.getLabel().equalsIgnoreCase("Embedded Apache Tomcat"))
                 {
                     getInstallServicesPanel().tomcatServiceSelected = true;
                 }
                 else if(currentCheckbox.getLabel().equalsIgnoreCase("HTTP Server"))
                 {
                     getInstallServicesPanel().httpServiceSelected = true;                     
                 }
            }
        }

        // Copies the Integer vector into a plain int array in the same order.
        getInstallServicesPanel().selectedIndexes = new int[selectedIndexesVector.size()];
        
        for(int i = 0; i < getInstallServicesPanel().selectedIndexes.length; i++)
        {
            getInstallServicesPanel().selectedIndexes[i] = ((Integer) selectedIndexesVector.elementAt(i)).intValue();
        }

        // Total number of listed services, ticked or not; it is zero when the service panel was
        // never built.
        getInstallServicesPanel().numberOfOptions = this.mxVectorCheckBoxChoices.size();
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
        // Keys come from the model through property changes, and an unknown key matches no branch
        // and does nothing. The cast needs the wizard to be running a Swing UI.
        SwingWizardUI wizardUI = ((SwingWizardUI) getWizard().getUI());

        if(key.equals("start_waiting"))
        {
            wizardUI.setBusy(getInstallServicesPanel().busyMessage);
        }
        else if(key.equals("start_uninstall_services_waiting"))
        {
            // Same busy overlay as start_waiting, but the message comes from the model for the
            // service currently being uninstalled.
            wizardUI.setBusy(getInstallServicesPanel().getCurrentServiceUninstallBusyMessage());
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
            // Builds the service list from the model's current museServices; this is the only call
            // path to customEntered shown here.
            customEntered();
        }
        else if(key.equals("do_next"))
        {
            // Advances the wizard as though the user had pressed Next.
            wizardUI.doNext();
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
        // Reaches the Next button through the Swing UI's navigation controller; this is shared by
        // the enable and disable keys.
        myUI.getNavigationController().next().setEnabled(status);
    }
}
