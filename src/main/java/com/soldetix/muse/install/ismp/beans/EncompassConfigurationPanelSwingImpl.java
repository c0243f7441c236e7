package com.soldetix.muse.install.ismp.beans;

import javax.swing.JFrame;

/**
 * Implementation of a SwingWizardPanel.
 *
 * @see com.installshield.wizard.swing.SwingWizardPanel
**/
public class EncompassConfigurationPanelSwingImpl
  extends BridgeConfigurationPanelSwingImpl
{

  /**
   * Shows the panel in a standalone frame outside the wizard; initialize receives a null event, so
   * code reached from it must tolerate that.
   */
  public static void main( String[] args )
  {
      //Construct a frame to hold the panel
      JFrame myFrame = new JFrame();
      EncompassConfigurationPanelSwingImpl panel = new EncompassConfigurationPanelSwingImpl();
      myFrame.setContentPane( panel );
      panel.initialize( null );
      //Size the frame
      myFrame.setBounds( 100, 100, 600,400 );
      //Make sure our close button terminates the session
      myFrame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
      //Show the frame
      myFrame.setVisible( true );
  }

} // end class
