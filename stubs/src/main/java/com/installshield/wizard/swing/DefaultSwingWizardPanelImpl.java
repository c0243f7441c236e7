// Stand-in for the installer host's default Swing panel view (com.installshield.wizard.swing.DefaultSwingWizardPanelImpl):
// the panel's description above a content pane that the installer's *SwingImpl views fill.
package com.installshield.wizard.swing;

import com.installshield.wizard.WizardPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class DefaultSwingWizardPanelImpl extends SwingWizardPanelImpl {

    private final JFlowLabel description = new JFlowLabel();
    private final JPanel contentPane = new JPanel();

    public DefaultSwingWizardPanelImpl() {
        super.setLayout(new BorderLayout(0, 10));
        description.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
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
