// Stand-in for the installer host's wrapping AWT label (com.installshield.wizard.awt.FlowLabel),
// used by the installer's AWT (and some Swing) views for multi-line text.
package com.installshield.wizard.awt;

import java.awt.TextArea;

public class FlowLabel extends TextArea {

    public FlowLabel() {
        this("");
    }

    public FlowLabel(String text) {
        super(text, 0, 0, TextArea.SCROLLBARS_NONE);
        setEditable(false);
        setFocusable(false);
    }
}
