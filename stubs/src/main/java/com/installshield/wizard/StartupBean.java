// Stand-in for the installer host's startup bean (com.installshield.wizard.StartupBean), extended by
// the installer's StartupInitializerBean and StartupEndBean; run by Wizard.run before the wizard tree.
package com.installshield.wizard;

public class StartupBean {

    /** Build-time hook. */
    public void build(WizardBuilderSupport support) {
    }

    /** Run-time hook, called before the first wizard bean. */
    public void execute(Wizard wizard) {
    }
}
