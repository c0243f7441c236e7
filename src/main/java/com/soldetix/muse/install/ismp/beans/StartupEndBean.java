/*
 * Ends the wizard with exit code 1 when no graphical mode is available and neither -console nor
 * -silent was passed; otherwise, unless the wizard is named Uninstall, it registers a
 * MuseWizardListener.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.MuseWizardListener;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.StartupBean;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBuilderSupport;

public class StartupEndBean extends StartupBean {

    /* (non-Javadoc)
     * @see com.installshield.wizard.StartupBean#execute(com.installshield.wizard.Wizard)
     */
    public void execute(Wizard wizard) {
        
        String[] argss = wizard.getCommandLineArgs ();
        boolean testConsole = false;
        // Matching ignores case, and the scan stops at the first -console or -silent found from
        // the end.
        for(int i=argss.length-1; i>=0; i--)
        {
          if("-console".equalsIgnoreCase(argss[i]) || "-silent".equalsIgnoreCase(argss[i]))
          { testConsole = true;
            break;
          }
        }
        if (!testConsole && !Util.hasGraphicalMode())
        {
          // Only the Uninstall wizard prints a hint before exiting.
          if (wizard.getName().equals ("Uninstall"))
          {
            System.out.println("Cannot start graphical mode installation. Most probably you are not inside a graphical user interface in the system. Please run the setup with the additional -console parameter to start in console mode.");
          }

          wizard.exit(1);
        }
        boolean uninstalling = false;

        if (wizard.getName().equals("Uninstall"))
          uninstalling = true;

        if (!uninstalling)
          wizard.addWizardListener(new MuseWizardListener ());
    }

    /**
     * Packs the listener class into the installer so that execute can create it.
     */
    public void build(WizardBuilderSupport support) {
        Util.addRequiredClass(this, support, com.soldetix.muse.install.ismp.MuseWizardListener.class.getName());
    }

}
