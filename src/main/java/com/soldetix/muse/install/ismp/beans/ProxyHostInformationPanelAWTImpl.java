/*
 * Graphical implementation of the panel. It maps property-change names sent by the panel to wizard
 * UI actions: busy state, wait or default cursor, enabling or disabling the Next button, and
 * revalidating the layout. Names it does not recognise are ignored.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;

import java.awt.Cursor;

public class ProxyHostInformationPanelAWTImpl extends DefaultAWTWizardPanelImpl {

	protected ProxyHostInformationPanel getProxyHostInformationPanel() {
		return (ProxyHostInformationPanel) getPanel();
	}


	public void initialize(WizardBeanEvent event) {
		super.initialize(event);
		jbInit();
	}

	private void jbInit() {
	}

  public void customEntered() {
    this.validate();
  }

  public void exiting( WizardBeanEvent event ) {
    super.exiting( event );

  }

  public void selectField( String propertyName ) {
		super.selectField( propertyName );
	}

  /**
   * Each name is compared exactly, and propertyName must be non-null because equals is called on
   * it.
   */
  public void propertyChanged(String propertyName){
    AWTWizardUI ui = (AWTWizardUI)getWizard().getUI();

		if ( propertyName.equals( "start_waiting" ) ) {
			ui.setBusy();
		} else if ( propertyName.equals( "finish_waiting" ) ) {
			ui.clearBusy();
		}  else if ( propertyName.equals( "start_busy_cursor" ) ) {
			ui.getFrame().setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
		} else if ( propertyName.equals( "finish_busy_cursor" ) ) {
			ui.getFrame().setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
		} else if ( propertyName.equals( "enable_next_button" ) ) {
			setNextButtonEnabled( true );
		} else if ( propertyName.equals( "disable_next_button" ) ) {
			setNextButtonEnabled( false );
		}
    else if(propertyName.equals("custom_entered")){
      customEntered();
    }

  }

	/**
	 * Turns the Next control of the wizard's navigation controller on or off.
	 */
	private void setNextButtonEnabled( boolean enabled ) {
		AWTWizardUI ui = (AWTWizardUI)getWizard().getUI();
		ui.getNavigationController().next().setEnabled( enabled );
	}


}
