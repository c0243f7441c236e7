// Stand-in for the installer host's AWT wizard interface (com.installshield.wizard.awt.AWTWizardUI),
// which the installer's AWT views cast getWizard().getUI() to (navigation buttons, busy cursor, doNext).
package com.installshield.wizard.awt;

import com.installshield.wizard.FrameWizardUI;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardPanelImpl;
import com.installshield.wizardx.panels.TextDisplayPanel;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;

public class AWTWizardUI extends FrameWizardUI {

    public AWTWizardUI(String title) {
        this(new Frame(title), new Panel(new BorderLayout()));
    }

    private AWTWizardUI(Frame frame, Panel viewArea) {
        super(frame, viewArea);
        Button back = new Button("< Back");
        Button next = new Button("Next >");
        Button cancel = new Button("Cancel");
        back.addActionListener(e -> choose(BACK));
        next.addActionListener(e -> choose(NEXT));
        cancel.addActionListener(e -> choose(CANCEL));
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(next);
        buttons.add(cancel);
        frame.setLayout(new BorderLayout());
        frame.add(viewArea, BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);
        frame.setSize(640, 480);
        setNavigation(back, next, cancel);
    }

    protected String getViewSuffix() {
        return "AWTImpl";
    }

    protected Class<?> getViewBase() {
        return AWTWizardPanelImpl.class;
    }

    /** A panel without a view of its own shows its description (and the text of a text panel). */
    protected WizardPanelImpl createDefaultView(WizardPanel panel) {
        return new DefaultAWTWizardPanelImpl() {
            private final FlowLabel text = new FlowLabel();

            public void initialize(WizardBeanEvent event) {
                getContentPane().setLayout(new BorderLayout());
                getContentPane().add(text, BorderLayout.CENTER);
            }

            public void propertyChanged(String propertyName) {
                if (getPanel() instanceof TextDisplayPanel) {
                    text.setText(getPanel().resolveString(((TextDisplayPanel) getPanel()).getText()));
                }
            }

            public void entering(WizardBeanEvent event) {
                propertyChanged("text");
            }
        };
    }
}
