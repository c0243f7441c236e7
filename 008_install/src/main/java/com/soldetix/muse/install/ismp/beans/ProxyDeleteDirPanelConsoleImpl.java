package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

/**
 * This class is part of the Muse ISMP wizard.
 * It is based on {@link com.installshield.wizard.console.DefaultConsoleWizardPanelImpl}.
 * It implements the console panel for deleting the Muse Proxy files associated with
 * the {@link ProxyDeleteDirPanel}
 *
 */
public class ProxyDeleteDirPanelConsoleImpl extends DefaultConsoleWizardPanelImpl
{

  protected ProxyDeleteDirPanel getProxyDeleteDirPanel()
  {
    return (ProxyDeleteDirPanel)getPanel();
  }

  protected void consoleInteraction(TTYDisplay tty)
  {
    tty.setBaseIndent(0);
    super.consoleInteraction(tty);
    // Each pass redraws the checkbox line. Entering 1 toggles the flag and entering 0 leaves the
    // loop; promptInt limits input to 0..1.
    while(true){
      tty.printLine("");   
      tty.setBaseIndent(2);

      if (getProxyDeleteDirPanel().isDeleteFlag())
      {
        tty.print ("[X]   - 1. ");
      }
      else
      {
        tty.print ("[ ]   - 1. ");
      }
      tty.setBaseIndent(0);
      tty.printLine(getProxyDeleteDirPanel().deleteAllMessage);

      tty.printLine("");   

      tty.setBaseIndent(4);     
      int index = tty.promptInt("To select an item enter its number, or 0 when you are finished:", 0, 0, 1);
      if(index==0){
        break;
      }
      getProxyDeleteDirPanel().setDeleteFlag(!getProxyDeleteDirPanel().isDeleteFlag()); 
    }  
    tty.printLine("");   
    tty.setBaseIndent(0);


  }

}
