// Stand-in for the installer host's wrapping Swing label (com.installshield.wizard.swing.JFlowLabel),
// used by the installer's Swing views for multi-line text.
package com.installshield.wizard.swing;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class JFlowLabel extends JTextArea {

    public JFlowLabel() {
        this("");
    }

    public JFlowLabel(String text) {
        super(text);
        setEditable(false);
        setFocusable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(false);
        setFont(UIManager.getFont("Label.font"));
    }
}
