/*
 * Swing view of the uninstall-services wizard panel, reading its text and service list from the
 * UninstallServicesPanel bean. initialize builds one of two layouts depending on getIsAdmin:
 * admins get a description, a header and an empty services panel, and other users get a message
 * and read-only, scrollable instructions. entering wraps the bean's enteringVerification in a busy
 * indicator. customEntered, also reached through propertyChanged("custom_entered"), refills the
 * services panel. propertyChanged turns string commands into busy-state, cursor and Next-button
 * changes on the Swing wizard UI.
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

public class UninstallServicesPanelSwingImpl extends SwingWizardPanelImpl
{


  /**
   * Holds the uninstall-services label in the admin layout and the not-admin message otherwise.
   */
  private FlowLabel        mxLabelHeader   = null;

  /**
   * Created only in the admin branch and stays null for non-admins, which is how customEntered
   * knows whether there is a list to rebuild.
   */
  private JPanel           mxPanelInstallServerServices 	= null;

  /**
   * Mirrors the labels currently in the services panel; customEntered clears it before each
   * rebuild so entries don't pile up.
   */
  private Vector           mxVectorLabels = new Vector();
  
  /**
   * Set only in the non-admin layout, together with the text area it wraps.
   */
  private JScrollPane						installServicesUserInstructionsPanel 	= null;
  
  private JTextArea							installServicesUserInstructionsText	= null;


  /**
   * The cast throws ClassCastException if this view is attached to a bean of another type.
   */
  protected UninstallServicesPanel getUninstallServicesPanel()
  {
    return (UninstallServicesPanel)getPanel();
  }

  public void initialize( WizardBeanEvent event )
  {
    // Runs before jbInit, which reads the bean's properties to build the layout.
    super.initialize( event );
    jbInit();
  }


  private void jbInit()
  {
    // A single GridBag column, with rows stacked by gridy.
    setLayout( new GridBagLayout());

		if (((UninstallServicesPanel)getPanel()).getIsAdmin()) {
			mxPanelInstallServerServices = new JPanel();

			mxLabelHeader       = new FlowLabel( ((UninstallServicesPanel)getPanel()).getUninstallServicesLabel() );

			// Post-increment hands out gridy 0, 1 and 2 in turn: description, header, services
			// panel.
			int counter = 0;

			add( new JFlowLabel( ((UninstallServicesPanel)getPanel()).getDescription()),              			new GridBagConstraints
								( 0 //column
								, counter ++ // line
								, 1 // nr columns
								, 1 // nr rows
								, 0.0 // weightx
								, 0.0 // weighty
								, GridBagConstraints.NORTHWEST // anchor
								, GridBagConstraints.NONE // fill
								, new Insets( 0, 5, 5, 5 ) // insets ( top, left, bottom, right)
								, 0 // ipadx
								, 0 // ipady
								));

			add( mxLabelHeader,                             			new GridBagConstraints
								( 0 //column
								, counter ++ // line
								, 1 // nr columns
								, 1 // nr rows
								, 0.0 // weightx
								, 0.0 // weighty
								, GridBagConstraints.NORTHWEST // anchor
								, GridBagConstraints.NONE // fill
								, new Insets( 20, 5, 0, 5 ) // insets ( top, left, bottom, right)
								, 0 // ipadx
								, 0 // ipady
								));

			// The only admin row with weights 1.0 and fill BOTH, so it takes all spare space while
			// the rows above keep their natural size.
			add( mxPanelInstallServerServices,                            new GridBagConstraints
								( 0 //column
								, counter ++ // line
								, 1 // nr columns
								, 1 // nr rows
								, 1.0 // weightx
								, 1.0 // weighty
								, GridBagConstraints.NORTHWEST // anchor
								, GridBagConstraints.BOTH // fill
								, new Insets( 5, 5, 5, 5 ) // insets ( top, left, bottom, right)
								, 0 // ipadx
								, 0 // ipady
								));
			} 
		else {
			// The non-admin layout uses rows 1 and 2 and leaves row 0 empty.
			mxLabelHeader       = new FlowLabel( ((UninstallServicesPanel)getPanel()).getNotAdminMessage() );
      add( mxLabelHeader, new GridBagConstraints( 0 //column
                                                 ,  1 // line
                                                 , 1 // nr columns
                                                 , 1 // nr rows
                                                 , 0.0 // weightx
                                                 , 0.0 // weighty
                                                 , GridBagConstraints.NORTHWEST // anchor
                                                 , GridBagConstraints.NONE // fill
                                                 , new Insets( 5, 5, 5, 5 ) // insets ( top, left, bottom, right)
                                                 , 0 // ipadx
                                                 , 0 // ipady
                                                 )
          );
			
			installServicesUserInstructionsText= new JTextArea((((UninstallServicesPanel)getPanel()).getNotAdminServicesInstructions()));

			// Read-only, wrapping at word boundaries so long instructions stay inside the visible
			// width.
			installServicesUserInstructionsText.setEditable(false);
			installServicesUserInstructionsText.setWrapStyleWord(true);
			installServicesUserInstructionsText.setLineWrap(true);
			
			// No horizontal scrollbar is needed because line wrapping keeps the text within the
			// width; the vertical one appears only when the text overflows.
			installServicesUserInstructionsPanel = new JScrollPane(installServicesUserInstructionsText,
                            											  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                            											  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			add(installServicesUserInstructionsPanel, 							 new GridBagConstraints( 0 //column
								 					, 2 // line
								 					, 1 // nr columns
								 					, 1 // nr rows
								 					, 1.0 // weightx
								 					, 1.0 // weighty
								 					, GridBagConstraints.NORTHWEST // anchor
								 					, GridBagConstraints.BOTH // fill
								 					, new Insets( 5, 5, 5, 5 ) // insets ( top, left, bottom, right)
								 					, 0 // ipadx
								 					, 0 // ipady
								 					));

			}
		}

  /**
   * Called automatically by the wizard framework when the panel
   * is entered via "back" or "next" navigation.
   */

  public void entering( WizardBeanEvent wizardbeanevent )
  {
    // The busy state is set before enteringVerification runs and cleared after it returns, both
    // through propertyChanged.
    super.entering( wizardbeanevent );

    // display busy cursor
    propertyChanged( "start_waiting" );

    // prepare display data, enable / disable controls
    getUninstallServicesPanel().enteringVerification();

    // clear busy cursor
    propertyChanged( "finish_waiting" );
  }

  public void customEntered()
  {
    // Nothing happens in the non-admin layout.
    if( mxPanelInstallServerServices != null )
    {
      // Removing the old children first keeps a second visit from listing the services twice.
      mxPanelInstallServerServices.removeAll();
      mxPanelInstallServerServices.setLayout( new ColumnLayout() );

      mxVectorLabels.clear();
			for (int i=0; i<getUninstallServicesPanel().museServices.length; i++) {
				// Only services active for uninstall are listed; with three services of which only
				// the second is active, one label "  -  " plus its name is added.
				if (getUninstallServicesPanel().museServices[i].isActiveForUninstallSetup()) {
          Label currentLabel = new Label( "  -  " + getUninstallServicesPanel().museServices[i].name );
          mxVectorLabels.add(currentLabel);
          mxPanelInstallServerServices.add( currentLabel, ColumnConstraints.createLeftAlign());
        }
      }

      // Lays out the panel again after its children change, then this view, so the new labels
      // show.
      mxPanelInstallServerServices.validate();
      validate();
    }
  }

  public void propertyChanged( String propertyName )
  {
    // Assumes the wizard runs with a SwingWizardUI; any other UI throws ClassCastException here.
    SwingWizardUI swingwizardui = (SwingWizardUI) getWizard().getUI();

    // Names not matched below are ignored; a null name throws NullPointerException at this equals
    // call.
    if( propertyName.equals( "start_waiting" ))
    {
        // Shows the bean's busyMessage while the wizard is busy.
        swingwizardui.setBusy( getUninstallServicesPanel().busyMessage );
    }
    else if( propertyName.equals( "finish_waiting" ))
    {
        swingwizardui.clearBusy();
    }
    else if( propertyName.equals( "start_busy_cursor" ))
    {
        swingwizardui.getFrame().setCursor( new Cursor( Cursor.WAIT_CURSOR ));
    }
    else if( propertyName.equals( "finish_busy_cursor" ))
    {
        swingwizardui.getFrame().setCursor( new Cursor( Cursor.DEFAULT_CURSOR ));
    }
    else if( propertyName.equals( "disable_next_button" ))
    {
        setNextButtonEnabled( false );
    }
    else if( propertyName.equals( "enable_next_button" ))
    {
        setNextButtonEnabled( true );
    }
    else if( propertyName.equals( "custom_entered" ))
    {
        customEntered();
    }
  }

  private void setNextButtonEnabled( boolean flag )
  {
    SwingWizardUI swingwizardui = (SwingWizardUI) getWizard().getUI();
    // Changes only the Next button, through the UI's navigation controller.
    swingwizardui.getNavigationController().next().setEnabled( flag );
  }

}
