// Stand-in for the installer host's default console panel view (com.installshield.wizard.console.DefaultConsoleWizardPanelImpl),
// extended by most of the installer's *ConsoleImpl views.
package com.installshield.wizard.console;

public class DefaultConsoleWizardPanelImpl extends ConsoleWizardPanelImpl {
}
