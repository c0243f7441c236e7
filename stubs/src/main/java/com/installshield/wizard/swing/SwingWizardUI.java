// Stand-in for the installer host's Swing wizard interface (com.installshield.wizard.swing.SwingWizardUI),
// which the installer's Swing views cast getWizard().getUI() to (navigation buttons, busy cursor, doNext).
package com.installshield.wizard.swing;

import com.installshield.wizard.FrameWizardUI;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardPanelImpl;
import com.installshield.wizardx.panels.TextDisplayPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class SwingWizardUI extends FrameWizardUI {

    public SwingWizardUI(String title) {
        this(new JFrame(title), new JPanel(new BorderLayout()));
    }

    private SwingWizardUI(JFrame frame, JPanel viewArea) {
        super(frame, viewArea);
        JButton back = new JButton("< Back");
        JButton next = new JButton("Next >");
        JButton cancel = new JButton("Cancel");
        back.addActionListener(e -> choose(BACK));
        next.addActionListener(e -> choose(NEXT));
        cancel.addActionListener(e -> choose(CANCEL));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(next);
        buttons.add(cancel);
        viewArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        frame.getContentPane().add(viewArea, BorderLayout.CENTER);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.setSize(640, 480);
        setNavigation(back, next, cancel);
    }

    protected String getViewSuffix() {
        return "SwingImpl";
    }

    protected Class<?> getViewBase() {
        return SwingWizardPanelImpl.class;
    }

    /** A panel without a view of its own shows its description (and the text of a text panel). */
    protected WizardPanelImpl createDefaultView(WizardPanel panel) {
        return new DefaultSwingWizardPanelImpl() {
            private final JFlowLabel text = new JFlowLabel();

            public void initialize(com.installshield.wizard.WizardBeanEvent event) {
                getContentPane().setLayout(new BorderLayout());
                getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
            }

            public void propertyChanged(String propertyName) {
                if (getPanel() instanceof TextDisplayPanel) {
                    text.setText(getPanel().resolveString(((TextDisplayPanel) getPanel()).getText()));
                }
            }

            public void entering(com.installshield.wizard.WizardBeanEvent event) {
                propertyChanged("text");
            }
        };
    }
}
