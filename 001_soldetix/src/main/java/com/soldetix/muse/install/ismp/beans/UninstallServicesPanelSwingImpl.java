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

/**
 * This provide the swing components for the UI showing the services that
 * will be uninstalled.
 *
 * <br><br>
 */
public class UninstallServicesPanelSwingImpl extends SwingWizardPanelImpl {
    
    /**
     * The header label.
     */
    private FlowLabel mxLabelHeader = null;
    
  /**
   * The panel containing the labels of the services that will be uninstalled.
   */
  private JPanel mxPanelInstallServerServices = null;

  /**
   * Holds the labels currently shown; it is cleared on every rebuild so entries from an earlier
   * visit do not pile up.
   */
  private Vector mxVectorLabels=new Vector();

    private JScrollPane installServicesUserInstructionsPanel = null;
    
    /**
     * The TextArea that will hold the instructions that the user will see when
     * he has no administration rights.
     */
    private JTextArea installServicesUserInstructionsText = null;
    
    /**
   * Gets the panel bean this UI belongs to.
   *
   * @return UninstallServicesPanel the panel bean of this UI.
   */
    protected UninstallServicesPanel getUninstallServicesPanel() {
        
        return (UninstallServicesPanel) getPanel();
    }
    
    /**
      * Standard initialization for swing wizard beans.
      *
      * @param evt the wizard event
      */
    public void initialize( WizardBeanEvent evt ) {
        
        super.initialize( evt );
        jbInit();
    }
    
    /**
      * Initializes all swing components and positions them on the canevas.
      *
      */
    private void jbInit() {
        
        this.setLayout( new GridBagLayout() );

        // Admin users see the list of services to uninstall. Other users see a message and
        // instructions, and the services panel stays null.
        if(getUninstallServicesPanel().getIsAdmin()){

            mxPanelInstallServerServices = new JPanel();
         //creates the header label
         mxLabelHeader = new FlowLabel(getUninstallServicesPanel().getUninstallServicesLabel());
         int counter = 0;

         // counter gives rows 0, 1 and 2 in the order the components are added.
         this.add( new JFlowLabel(getUninstallServicesPanel().getDescription()), new GridBagConstraints( 0, counter++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

         this.add( mxLabelHeader, new GridBagConstraints( 0, counter++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 20, 5, 0, 5 ), 0, 0 ) );

         // Only the services panel has weight 1.0 in both directions and fills both ways, so it
         // takes all the spare space.
         this.add( this.mxPanelInstallServerServices, new GridBagConstraints( 0, counter++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
     }else{

         mxLabelHeader = new FlowLabel(getUninstallServicesPanel().getNotAdminMessage());

         // The non-admin branch uses fixed rows 1 and 2, so row 0 stays empty.
         this.add( mxLabelHeader, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

         this.installServicesUserInstructionsText = new JTextArea( getUninstallServicesPanel().getNotAdminServicesInstructions() );

         this.installServicesUserInstructionsText.setEditable( false );
         this.installServicesUserInstructionsText.setWrapStyleWord( true );
         this.installServicesUserInstructionsText.setLineWrap( true );

         this.installServicesUserInstructionsPanel = new JScrollPane( this.installServicesUserInstructionsText, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
         
         this.add( this.installServicesUserInstructionsPanel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
     }

    }
    
    /**
      * Runs the panel's entering verification while the wizard shows the busy state.
      */
    public void entering( WizardBeanEvent evt ) {
        
        super.entering( evt );
        // The busy state wraps enteringVerification, so the wizard shows the busy message while
        // the check runs, and the check finishes before the panel is shown.
        propertyChanged( "start_waiting" );
        
        getUninstallServicesPanel().enteringVerification();
        
        propertyChanged( "finish_waiting" );
    }
    
    /**
      * Rebuilds the list of services that are active for the uninstall setup.
      */
    public void customEntered() {
    
      // Null when the user is not an admin; then there is no list to rebuild.
      if(this.mxPanelInstallServerServices != null){

          this.mxPanelInstallServerServices.removeAll();
          // The layout is set again after removeAll, and the list is rebuilt on every entry so it
          // follows the current service states.
          this.mxPanelInstallServerServices.setLayout( new ColumnLayout() );

          this.mxVectorLabels.clear();

          //adds a label for every service active for the uninstall setup
          for(int i = 0; i < getUninstallServicesPanel().museServices.length; i ++){

              // Only services active for the uninstall setup are listed. If none are, the panel is
              // left empty.
              if(getUninstallServicesPanel().museServices[i].isActiveForUninstallSetup()){

                  Label currentLabel =new Label( "  -  "+getUninstallServicesPanel().museServices[i].name);

                  this.mxVectorLabels.add( currentLabel );

                  //adds the label to the panel
                  this.mxPanelInstallServerServices.add( currentLabel, ColumnConstraints.createLeftAlign() );
              }
          }
          // Validation is needed because the children changed after the panel had already been
          // laid out.
          this.mxPanelInstallServerServices.validate();
          this.validate();
      }
    }
    
    /**
      * The customized property change mechanism that allows us to control UI.
      */
    public void propertyChanged( String name ) {
        
        SwingWizardUI g = (SwingWizardUI) this.getWizard().getUI();
        
        if( name.equals( "start_waiting" ) ) {
            // Unlike the other panels, the busy state shows the bean's busyMessage.
            g.setBusy( getUninstallServicesPanel().busyMessage );
        } else if( name.equals( "finish_waiting" ) ) {
            g.clearBusy();
        } else if( name.equals( "start_busy_cursor" ) ) {
            g.getFrame().setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
        } else if( name.equals( "finish_busy_cursor" ) ) {
            g.getFrame().setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
        } 
        else if( name.equals( "disable_next_button") ) {
            
            setNextButtonEnabled( false );
        } else if( name.equals( "enable_next_button" ) ) {
            
            setNextButtonEnabled( true );
        }else if( name.equals( "custom_entered" ) ) {
            this.customEntered();
        }
    }
    
    /**
      * Turns on or off the next button.
      * <br><br>
      *  @param value true/false actives or deactivate the button
      */
    private void setNextButtonEnabled( boolean value ) {
        
        SwingWizardUI g = (SwingWizardUI) this.getWizard().getUI();
        g.getNavigationController().next().setEnabled( value );
    }
}
