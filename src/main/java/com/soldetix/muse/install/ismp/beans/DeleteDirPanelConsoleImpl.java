/*
 * Console view of DeleteDirPanel. It prints the delete option as one checkbox-style line and
 * loops, toggling the panel's deleteFlag each time the user picks item 1, until the user enters 0.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class DeleteDirPanelConsoleImpl
  extends DefaultConsoleWizardPanelImpl {

  protected DeleteDirPanel getDeleteDirPanel() {
    return (DeleteDirPanel)getPanel();
  }

  protected void consoleInteraction(TTYDisplay display) {

    display.setBaseIndent(0);
    super.consoleInteraction(display);

    while (true) {
      display.printLine("");
      display.setBaseIndent(2);

      if ( getDeleteDirPanel().isDeleteFlag() )
        display.print("[X]   - 1. ");
      else
        display.print("[ ]   - 1. ");

      display.setBaseIndent(0);
      display.printLine(getDeleteDirPanel().deleteAllMessage);
      display.printLine("");
      display.setBaseIndent( 4 );

      // Only 0 returns. Any other accepted value falls through to the toggle, so entering 1 twice
      // restores the original state.
      int choice = display.promptInt("To select an item enter its number, or 0 when you are finished:", 0, 0, 1);
      if (choice == 0){
          display.printLine("");
          display.setBaseIndent(0);
          return;
      }

      getDeleteDirPanel().setDeleteFlag( !getDeleteDirPanel().isDeleteFlag() ) ;
    }
  }
}
