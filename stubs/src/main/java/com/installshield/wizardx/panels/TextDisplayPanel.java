// Stand-in for the installer host's text panel (com.installshield.wizardx.panels.TextDisplayPanel),
// extended by the installer's InstallXmlTextPanel; the UIs' default views show its text.
package com.installshield.wizardx.panels;

import com.installshield.wizard.WizardPanel;

public class TextDisplayPanel extends WizardPanel {

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        propertyChanged("text");
    }
}
