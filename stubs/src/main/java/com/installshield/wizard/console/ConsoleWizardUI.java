// Stand-in for the installer host's console wizard interface (com.installshield.wizard.console.ConsoleWizardUI),
// which the installer's InstallXmlTextPanel casts the UI to for doNext; it runs each panel's
// *ConsoleImpl view on a TTYDisplay and then asks where to go.
package com.installshield.wizard.console;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.AbstractWizardUI;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardPanelImpl;
import com.installshield.wizardx.panels.TextDisplayPanel;

public class ConsoleWizardUI extends AbstractWizardUI {

    private final TTYDisplay tty;
    private volatile boolean nextRequested;

    public ConsoleWizardUI() {
        this(new TTYDisplay());
    }

    public ConsoleWizardUI(TTYDisplay tty) {
        this.tty = tty;
    }

    public TTYDisplay getTTY() {
        return tty;
    }

    /** Leaves the current panel forward without asking. */
    public void doNext() {
        nextRequested = true;
    }

    protected String getViewSuffix() {
        return "ConsoleImpl";
    }

    protected Class<?> getViewBase() {
        return ConsoleWizardPanelImpl.class;
    }

    /** A panel without a view of its own shows its description (and the text of a text panel). */
    protected WizardPanelImpl createDefaultView(WizardPanel panel) {
        return new DefaultConsoleWizardPanelImpl() {
            protected void consoleInteraction(TTYDisplay display) {
                if (getPanel() instanceof TextDisplayPanel) {
                    display.printPage(getPanel().resolveString(((TextDisplayPanel) getPanel()).getText()));
                }
            }
        };
    }

    public int showPanel(WizardPanel panel, WizardBeanEvent event) {
        ConsoleWizardPanelImpl view = (ConsoleWizardPanelImpl) viewFor(panel, event);
        while (true) {
            nextRequested = false;
            view.entering(event);
            tty.printLine();
            String description = panel.resolveString(panel.getDescription());
            if (description != null && description.length() > 0) {
                tty.printLine(description);
                tty.printLine();
            }
            panel.entered(event);
            view.entered(event);
            view.interact(tty);
            if (isStopped()) {
                return CANCEL;
            }
            int choice = nextRequested ? NEXT
                    : tty.promptInt("Press 1 for Next, 2 for Previous, 3 to Cancel or 4 to Redisplay", 1, 1, 4);
            if (choice == 4) {
                continue;
            }
            if (choice != NEXT) {
                return choice;
            }
            view.exiting(event);
            if (panel.queryExit(event)) {
                return NEXT;
            }
        }
    }

    public Object getUserInput(String title, String message, String[] options, String defaultOption) {
        tty.printLine();
        tty.printLine(title);
        if (message != null && !message.equals(title)) {
            tty.printLine(message);
        }
        int def = 1;
        for (int i = 0; i < options.length; i++) {
            tty.printLine((i + 1) + ". " + options[i]);
            if (options[i].equals(defaultOption)) {
                def = i + 1;
            }
        }
        return options.length == 0 ? defaultOption : options[tty.promptInt("Choose an option", def, 1, options.length) - 1];
    }

    public void dispose() {
    }
}
