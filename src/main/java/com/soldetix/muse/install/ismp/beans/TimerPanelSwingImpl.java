/*
 * Shows the TimerPanel bean's wait message in a single label and lets named property events drive
 * the wizard UI. Besides the busy state, busy cursor and button events, "gotoPanel" moves the
 * wizard forward and "doPrevious" moves it back, but only when the RegistrationStatusPanel bean's
 * back flag is set. Button changes through setNextButtonEnabled apply to both Next and Back.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.SwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * This implements the Swing UI for TimerPanel.
 * <br>
 * <br>
 */
public class TimerPanelSwingImpl extends SwingWizardPanelImpl {

 
 JLabel mxLabelFirstName = null;
 JTextField mxTextFieldFirstName = null;
 JLabel mxLabelwaitMessage= null;
 protected TimerPanel getTimerPanel() {

  return (TimerPanel) getPanel();
 }

 public void initialize( WizardBeanEvent evt ) {

  super.initialize( evt );
  this.jbInit( evt );
 }

 private void jbInit( WizardBeanEvent evt ) {

  Panel mxInnerCenterContainer = new Panel();

  mxLabelFirstName = new JLabel( "" );
  mxTextFieldFirstName = new JTextField();
  mxLabelFirstName.setText( "First Name:" );
  mxTextFieldFirstName.setText( "getRegistrationPanel().getFirstName()" );

  mxInnerCenterContainer = new Panel();
  mxInnerCenterContainer.setLayout( new GridBagLayout() );
  mxInnerCenterContainer.add( mxLabelFirstName, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 20, 5, 5, 5 ), 0, 0 ) );
  mxInnerCenterContainer.add( mxTextFieldFirstName, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 20, 5, 5, 5 ), 0, 0 ) );

  // The panel's own grid holds one item: the wait message in row 0.
  this.setLayout( new GridBagLayout() );

    // The label text is taken from waitMessage once here; nothing in this class updates it
    // afterwards.
    mxLabelwaitMessage= new JLabel( this.getTimerPanel().waitMessage );
  this.add( mxLabelwaitMessage, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 20, 5, 5, 5 ), 0, 0 ) );
 }

 /**
  * Called when this panel has been entered; validates the layout.
  */
 public void customEntered() {

  // Only re-lays out the panel; it also runs for the "custom_entered" event.
  this.validate();
  
 }

 
 public void exiting( WizardBeanEvent evt ) {

  super.exiting( evt );
 
 }

 /**
  * The customized property change mechanism that allows us to muck with the UI
  */
 public void propertyChanged( String name ) {

  SwingWizardUI g = (SwingWizardUI) this.getWizard().getUI();

  // Names that match no branch are ignored.
  if( name.equals( "start_waiting" ) ) {

   g.setBusy();
  } else if( name.equals( "finish_waiting" ) ) {

   g.clearBusy();
  } else if( name.equals( "start_busy_cursor" ) ) {

   g.getFrame().setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
  } else if( name.equals( "finish_busy_cursor" ) ) {

   g.getFrame().setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
  } else if( name.equals( "enable_next_button" ) ) {

   setNextButtonEnabled( true );
  } else if( name.equals( "disable_next_button") ) {

   setNextButtonEnabled( false );
  } else if( name.equals( "custom_entered" ) ) {

   this.customEntered();
  }
  else if( name.equals( "gotoPanel" ) ) {
  
    // Advances the wizard as if Next were pressed.
    g = (SwingWizardUI) this.getWizard().getUI();
    g.doNext();
    
  }
    else if(name.equals("doPrevious")){
        // Finds the wizard's RegistrationStatusPanel bean; the cast below assumes the returned
        // bean is of that class.
        WizardBean rightBean=Util.getWizardBeanInstance(getWizard(),
                                                RegistrationStatusPanel.class);
        
        RegistrationStatusPanel rp=(RegistrationStatusPanel)rightBean;
        // Stepping back happens only while the back flag is set, and the flag is cleared first, so
        // each time the flag is set, at most one "doPrevious" event leads to a doPrevious call.
        if(rp.back){
            rp.back=false;
            g = (SwingWizardUI) this.getWizard().getUI();
            g.doPrevious();
        }
    }
 }

 /**
  * Enables or disables the next and back navigation buttons
  * <br><br>
  * @param value - true to enable the buttons, false to disable them
  */
 private void setNextButtonEnabled( boolean value ) {

  SwingWizardUI g = (SwingWizardUI) this.getWizard().getUI();
  g.getNavigationController().next().setEnabled( value );
  // Back is switched together with Next, so disabling them keeps the user from leaving the panel
  // either way.
  g.getNavigationController().back().setEnabled( value );
  
 }
}
