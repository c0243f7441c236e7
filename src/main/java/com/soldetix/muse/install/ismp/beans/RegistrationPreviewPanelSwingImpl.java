/*
 * Builds the Swing view for the registration preview panel: a description, a send-email checkbox
 * and a scrollable registration message, all filled from the RegistrationPreviewPanel bean.
 * initialize has the bean prepare its parameters before the components read from it, and exiting
 * writes the checkbox choice back to the bean. propertyChanged turns named string events into UI
 * actions such as the busy state, the busy cursor, the Next button, the entered hook and
 * refreshing the message text.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.SwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This implements the Swing UI for RegistrationPreviewPanel.
 * <br>
 * <br>
 */
public class RegistrationPreviewPanelSwingImpl extends SwingWizardPanelImpl {

 /**
  * Selection mirrors the bean's send-email flag: it is loaded from isSendEmail in jbInit and
  * stored back with setSendEmail in exiting.
  */
 JCheckBox mxCheckboxSendEmail = null;

 /**
  * Read-only message area; its whole text is replaced when the "registration_message" event
  * arrives.
  */
 JTextArea mxComponentRegistrationMessage = null;
 /**
  * Description text, shown in a disabled text area rather than a label so that it wraps.
  */
 JTextArea mxComponentDescription = null;

 protected RegistrationPreviewPanel getRegistrationPreviewPanel() {

  return (RegistrationPreviewPanel) getPanel();
 }

 /**
  * jbInit reads the description, notice, flag and message from the bean, so initializeParameters
  * is called before it.
  */
 public void initialize( WizardBeanEvent evt ) {

  super.initialize( evt );
  this.getRegistrationPreviewPanel().initializeParameters();
  this.jbInit( evt );
 }

 private void jbInit( WizardBeanEvent evt ) {

  mxCheckboxSendEmail = new JCheckBox();
  mxComponentDescription = new JTextArea( "" );
  // Disabled, so the user cannot edit or focus it; the disabled text colour is set to the
  // foreground so it does not look greyed out.
  mxComponentDescription.setEnabled( false );
  mxComponentDescription.setDisabledTextColor( this.getForeground() );
  mxComponentDescription.setForeground( this.getForeground() );
  mxComponentDescription.setBackground( this.getBackground() );
  mxComponentDescription.setLineWrap( true );
  mxComponentDescription.setWrapStyleWord( true );

  mxComponentRegistrationMessage = new JTextArea( "" );
  // Tabs in the message take two columns.
  mxComponentRegistrationMessage.setTabSize( 2 );
  mxComponentRegistrationMessage.setEditable( false );
  mxComponentRegistrationMessage.setLineWrap( true );
  mxComponentRegistrationMessage.setWrapStyleWord( true );
  mxComponentRegistrationMessage.setForeground( this.getForeground() );
  mxComponentRegistrationMessage.setBackground( this.getBackground() );

  mxComponentDescription.setText( this.getRegistrationPreviewPanel().getDescription() );
  mxCheckboxSendEmail.setText( this.getRegistrationPreviewPanel().getSendEmailNotice() );
  mxCheckboxSendEmail.setSelected( this.getRegistrationPreviewPanel().isSendEmail() );

  mxComponentRegistrationMessage.setText( this.getRegistrationPreviewPanel().getRegistrationMessage() );
  
  // The horizontal bar is never shown, and with line wrap on, long message lines wrap instead of
  // scrolling sideways.
  JScrollPane mxScrollPaneRegistrationMessage = new JScrollPane();
  mxScrollPaneRegistrationMessage.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
  mxScrollPaneRegistrationMessage.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
  mxScrollPaneRegistrationMessage.getViewport().add( mxComponentRegistrationMessage );
  
  JPanel mxInnerCenterContainer = new JPanel();

  // Row counter: description is row 0, checkbox row 1, message row 2.
  int currentLine = 0;
  
  mxInnerCenterContainer.setLayout( new GridBagLayout() );

  mxInnerCenterContainer.add( mxComponentDescription,          new GridBagConstraints( 0, currentLine++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
  mxInnerCenterContainer.add( mxCheckboxSendEmail,             new GridBagConstraints( 0, currentLine++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
  // Only this row has weighty 1.0, so spare vertical space goes to the message row.
  mxInnerCenterContainer.add( mxScrollPaneRegistrationMessage, new GridBagConstraints( 0, currentLine++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 20, 5, 20, 5 ), 0, 0 ) );

  // The outer scroll pane lets the whole content scroll vertically when the wizard panel is too
  // small.
  JScrollPane pane = new JScrollPane();
  pane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
  pane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
  pane.getViewport().add( mxInnerCenterContainer );

  this.setLayout( new GridBagLayout() );
  this.add( pane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
 }

 /**
  * Called when this panel has been entered; validates the layout and
  * gives the focus to the send e-mail checkbox.
  */
 public void customEntered() {

  this.validate();
  // Focus goes to the checkbox, the only input on this panel.
  mxCheckboxSendEmail.requestFocus();
 }

 /**
  * Notification that this panel will be exiting.
  * <br><br>
  * Stores the state of the send e-mail checkbox in the panel.
  */
 public void exiting( WizardBeanEvent evt ) {

  super.exiting( evt );

  // The checkbox state reaches the bean only here, when the panel is left.
  this.getRegistrationPreviewPanel().setSendEmail( mxCheckboxSendEmail.isSelected() );
 }

 /**
  * The customized property change mechanism that allows us to muck with the UI
  */
 public void propertyChanged( String name ) {

  // Names that match no branch are ignored.
  SwingWizardUI g = (SwingWizardUI) this.getWizard().getUI();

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
  } else if( name.equals( "registration_message" ) ) {
  
   // Re-reads the message from the bean, so the bean can change the preview after the panel is
   // built.
   mxComponentRegistrationMessage.setText( this.getRegistrationPreviewPanel().getRegistrationMessage() );
  }
 }

 /**
  * Enables or disables the next navigation button
  * <br><br>
  * @param value - true to enable the button, false to disable it
  */
 private void setNextButtonEnabled( boolean value ) {

  SwingWizardUI g = (SwingWizardUI) this.getWizard().getUI();
  // Only Next is changed here; Back is left as it is.
  g.getNavigationController().next().setEnabled( value );
 }
}
