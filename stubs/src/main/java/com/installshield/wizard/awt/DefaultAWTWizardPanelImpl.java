// Stand-in for the installer host's default AWT panel view (com.installshield.wizard.awt.DefaultAWTWizardPanelImpl):
// the panel's description above a content pane that the installer's *AWTImpl views fill.
package com.installshield.wizard.awt;

import com.installshield.wizard.WizardPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Panel;

public class DefaultAWTWizardPanelImpl extends AWTWizardPanelImpl {

    private final FlowLabel description = new FlowLabel();
    private final Panel contentPane = new Panel();

    public DefaultAWTWizardPanelImpl() {
        super.setLayout(new BorderLayout(0, 10));
        super.add(description, BorderLayout.NORTH);
        super.add(contentPane, BorderLayout.CENTER);
    }

    public void setPanel(WizardPanel panel) {
        super.setPanel(panel);
        String text = panel == null ? "" : panel.resolveString(panel.getDescription());
        description.setText(text);
        description.setVisible(text != null && text.length() > 0);
    }

    public Container getContentPane() {
        return contentPane;
    }
}
