/*
 * AWT view for InstallServicesPanel that shows a header, an optional checkbox list of services and
 * an optional read-only text area for instructions and warnings. initializeLayout picks which
 * parts to build from the panel's admin flag, setup type, found-service flag and warnings.
 * entering runs the panel's verification inside a busy state, customEntered fills the checkbox
 * list from the services active for the setup, and exiting writes the checked positions and
 * Tomcat/HTTP flags back to the panel. propertyChanged turns string commands into busy, cursor,
 * navigation and refresh actions.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.AWTWizardPanelImpl;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.FlowLabel;

import java.awt.Checkbox;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.util.ArrayList;
import java.util.Vector;

/**
 * AWT wizard panel implementation for InstallServicesPanel.
 */
public class InstallServicesPanelAWTImpl extends AWTWizardPanelImpl
{
  // UI components.
  private FlowLabel mxLabelHeader = null;
  private Panel mxPanelInstallServerServices = null;
  private Vector mxVectorCheckBoxChoices = new Vector();

  private TextArea installServicesUserInstructionsText = null;

  /**
   * Returns the panel bean this implementation belongs to.
   */
  protected InstallServicesPanel getInstallServicesPanel()
  {
    return( ( InstallServicesPanel ) getPanel() );
  }

  /**
   * Initializes this instance.
   */
  public void initialize( WizardBeanEvent event )
  {
    super.initialize( event );
    initializeLayout();
  }

  /**
   * Initializes the layout.
   */
  private void initializeLayout()
  {
    setLayout(new GridBagLayout());

    InstallServicesPanel installServicesPanel = getInstallServicesPanel();
    StringBuffer text = new StringBuffer ();

    // add the label at top
    boolean foundInstalledMuseService = installServicesPanel.isFoundInstalledMuseService();
    ArrayList warnings = installServicesPanel.getWarnings();
    String labelText = null;

    mxLabelHeader = new FlowLabel();
    add(mxLabelHeader,new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, new Insets( 0, 5, 0, 5), 0, 0 ));

      // check if is admin
      if ((installServicesPanel.getIsAdmin()) && ((installServicesPanel.isFoundInstalledMuseService()) || (installServicesPanel.getSetupType() != 3)))
      {
        // Admin case: the description goes in row 0 above the header, and an empty panel is placed
        // in row 2 for customEntered to fill with checkboxes.
        add(new FlowLabel(installServicesPanel.getDescription()),new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, new Insets( 0, 5, 25, 5), 0, 0 ));

        labelText = installServicesPanel.getInstallServicesLabel();
        mxPanelInstallServerServices = new Panel();
        add(mxPanelInstallServerServices,new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
      }

      // check if not admin
      if ((!installServicesPanel.getIsAdmin()) && ((foundInstalledMuseService) || (installServicesPanel.getSetupType() != 3)))
      {
        // Non-admin case: instructions go into a read-only text area in row 2 instead of
        // checkboxes, and the header switches to the not-admin message.
        text.append ( installServicesPanel.getNotAdminServicesInstructions() );

        labelText = installServicesPanel.getNotAdminMessage();

        // add the instructions text area
        installServicesUserInstructionsText =  new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
        installServicesUserInstructionsText.setEditable(false);
        add(installServicesUserInstructionsText, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
      }

    // The non-admin branch above already matches this case, so this only changes the header when
    // getNotAdminMessage returned null.
    if ((labelText == null) && (!installServicesPanel.getIsAdmin()) && (foundInstalledMuseService) && (installServicesPanel.getSetupType() == 3))
    {
      labelText = installServicesPanel.getIncorrectServicesInstallationMessage();
    }

    if (warnings != null)
    {
      if (text.length() > 0) text.append ( "\n\n" );
      // The incorrect-installation message is put before the warnings only when it isn't already
      // the header, so it is never shown twice.
      if ((labelText != null) && (installServicesPanel.getIncorrectServicesInstallationMessage() != null) && (!labelText.equals(installServicesPanel.getIncorrectServicesInstallationMessage())))
      {
        text.append (installServicesPanel.getIncorrectServicesInstallationMessage());
        text.append ("\n");
      }

      for (int i=0; i<warnings.size(); i++)
      {
        text.append ((String)warnings.get(i));
        text.append ("\n");
      }
    }

    // Warnings with no header chosen yet, such as an admin with setup type 3 and no found service,
    // fall back to the incorrect-installation message.
    if ((labelText == null) && (warnings != null))
    {
      labelText = installServicesPanel.getIncorrectServicesInstallationMessage();
    }

    if (labelText == null)
    {
      labelText = "";
    }

    mxLabelHeader.setText( labelText );

    // if there were warnings then add the intructions/warnings text area
    if ((text.length() > 0) && (installServicesUserInstructionsText == null))
    {
      installServicesUserInstructionsText = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
      installServicesUserInstructionsText.setEditable(false);
      add(installServicesUserInstructionsText, new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    if (installServicesUserInstructionsText != null)
      installServicesUserInstructionsText.setText(text.toString());
  }

  /**
   * Processes an event that occurs when this panel is entered moving forwards.
   */
  public void entering( WizardBeanEvent event )
  {
    super.entering( event );

      // The start and finish calls go through propertyChanged, which shows and then clears the
      // panel's busy message around the verification.
      propertyChanged( "start_waiting" );
      getInstallServicesPanel().enteringVerification();
      propertyChanged( "finish_waiting" );
  }

  /**
   * Processes an event that occurs when this panel has just been displayed.
   */
  public void customEntered()
  {
    // Does nothing for non-admin layouts, where the checkbox panel was never created; otherwise
    // the list is rebuilt from scratch on each entry.
    if( mxPanelInstallServerServices != null )
    {
      mxPanelInstallServerServices.removeAll();
      mxPanelInstallServerServices.setLayout( new ColumnLayout() );
      // The mapping and the checkbox vector are cleared together so that checkbox positions and
      // mapping keys stay aligned.
      getInstallServicesPanel().installServerServicesMappings.clear();
      mxVectorCheckBoxChoices.clear();

      int currentIndex = 0;

      for( int i = 0; i < getInstallServicesPanel().museServices.length; i++ )
      {
        if( getInstallServicesPanel().museServices[ i ].isActiveForInstallSetup() )
        {
          // Maps checkbox position to museServices index; for example, if only services 0 and 2
          // are active, the map is {0→0, 1→2}.
          getInstallServicesPanel().installServerServicesMappings.put( new Integer( currentIndex++ ), new Integer( i ) );
          Checkbox currentCheckbox = new Checkbox( getInstallServicesPanel().museServices[i].name, getInstallServicesPanel().museServices[i].installing );
          mxVectorCheckBoxChoices.add( currentCheckbox );
          mxPanelInstallServerServices.add( currentCheckbox, ColumnConstraints.createLeftAlign() );
        }
      }

      mxPanelInstallServerServices.validate();
      validate();
    }
  }

  /**
   * Processes an event that occurs when this panel is exited moving forwards.
   */
  public void exiting( WizardBeanEvent event )
  {
    super.exiting( event );

      Vector selectedIndexesVector = new Vector();

      // selectedIndexes stores checkbox positions, not museServices indices, so callers translate
      // them through installServerServicesMappings; for example, three boxes with the first and
      // third checked give {0, 2} and numberOfOptions 3.
      getInstallServicesPanel().resetServicesSelection();

      for( int i = 0; i < mxVectorCheckBoxChoices.size(); i++ )
      {
        Checkbox currentCheckbox = (Checkbox)mxVectorCheckBoxChoices.elementAt( i );
        if( currentCheckbox.getState() )
        {
          selectedIndexesVector.add( new Integer( i ) );

          // Labels are matched case-insensitively, and these flags are only ever set to true here.
          if( currentCheckbox.getLabel().equalsIgnoreCase("Embedded Apache Tomcat") )
          {
            getInstallServicesPanel().tomcatServiceSelected = true;
          }
          else
          {
            if( currentCheckbox.getLabel().equalsIgnoreCase("HTTP Server") )
            {
              getInstallServicesPanel().httpServiceSelected = true;
            }
          }
        }
      }

      getInstallServicesPanel().selectedIndexes = new int[ selectedIndexesVector.size() ];

      for( int i = 0; i < getInstallServicesPanel().selectedIndexes.length; i++ )
      {
        getInstallServicesPanel().selectedIndexes[ i ] = ( ( Integer ) selectedIndexesVector.elementAt( i ) ).intValue();
      }

      // When no checkbox panel exists the vector is empty, so this records zero options and an
      // empty selection.
      getInstallServicesPanel().numberOfOptions = mxVectorCheckBoxChoices.size();
  }

  /**
   * Processes wizard property changes.
   */
  public void propertyChanged( String propertyName )
  {
    // Each recognised command maps to one UI action; any name not listed below is ignored.
    AWTWizardUI wizardUI = ( AWTWizardUI ) getWizard().getUI();

    if( propertyName.equals( "start_waiting" ) )
    {
      wizardUI.setBusy( getInstallServicesPanel().busyMessage );
    }
    else
    {
      if( propertyName.equals( "start_uninstall_services_waiting" ) )
      {
        // Uses the panel's message for the service currently being uninstalled rather than the
        // general busy message.
        wizardUI.setBusy( getInstallServicesPanel().getCurrentServiceUninstallBusyMessage() );
      }
      else
      {
        if( propertyName.equals( "finish_waiting" ) )
        {
          wizardUI.clearBusy();
        }
        else
        {
          if( propertyName.equals( "start_busy_cursor" ) )
          {
            wizardUI.getFrame().setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
          }
          else
          {
            if( propertyName.equals( "finish_busy_cursor" ) )
            {
              wizardUI.getFrame().setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
            }
            else
            {
              if( propertyName.equals( "enable_next_button" ) )
              {
                setNextButtonEnabled( true );
              }
              else
              {
                if( propertyName.equals( "disable_next_button" ) )
                {
                  setNextButtonEnabled( false );
                }
                else
                {
                  if( propertyName.equals( "custom_entered" ) )
                  {
                    customEntered();
                  }
                  else
                  {
                    if( propertyName.equals( "do_next" ) )
                    {
                      wizardUI.doNext();
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Sets the state of the next button on this wizard.
   */
  private void setNextButtonEnabled( boolean enabled )
  {
    AWTWizardUI wizardUI = ( AWTWizardUI ) getWizard().getUI();
    // Toggles the wizard's shared Next button through the navigation controller, so the change
    // applies while this panel is shown.
    wizardUI.getNavigationController().next().setEnabled( enabled );
  }
}
