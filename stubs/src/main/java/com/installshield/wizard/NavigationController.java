// Stand-in for the installer host's navigation controller (reached through SwingWizardUI/AWTWizardUI
// getNavigationController by the installer's panel views): the Back, Next and Cancel buttons.
package com.installshield.wizard;

import java.awt.Component;

public class NavigationController {

    private final Component back;
    private final Component next;
    private final Component cancel;

    public NavigationController(Component back, Component next, Component cancel) {
        this.back = back;
        this.next = next;
        this.cancel = cancel;
    }

    public Component back() {
        return back;
    }

    public Component next() {
        return next;
    }

    public Component cancel() {
        return cancel;
    }
}
