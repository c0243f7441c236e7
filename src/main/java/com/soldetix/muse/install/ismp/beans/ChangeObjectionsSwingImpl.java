/*
 * A modal Swing dialog that lists change objections in a three-column grid of feature, problem and
 * solution, and lets the user try to resolve them. The constructor stores the objections, the
 * wizard panel and the parent frame, then builds the whole layout once in initialize.
 * showCenteredOnParent positions the dialog and shows it; because the dialog is modal, that call
 * blocks until dispose runs. The Resolve button is enabled only when at least one objection
 * carries a solution description. After the dialog closes, the caller reads getResolution, which
 * is true only if every objection was resolved.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.configurations.ChangeObjection;
import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ChangeObjectionsSwingImpl extends JDialog implements ActionListener {

    private JLabel titleLabel = null;
    private JLabel descriptionLabel = null;
    private JButton resolveObjectionsButton = null;
    ChangeObjection[] cos;
    WizardPanel panel;
    Frame parent;
    /**
     * Set to true in initialize as soon as any objection has a non-null solution description; it
     * alone decides whether Resolve starts enabled.
     */
    boolean partialSolvable = false;

    public ChangeObjectionsSwingImpl(ChangeObjection[] cos, WizardPanel panel, Frame parent) {
        // Passing true makes the dialog modal, so the setVisible call in showCenteredOnParent does
        // not return until the dialog is disposed.
        super(parent, true);
        this.cos = cos;
        this.panel = panel;
        this.parent = parent;
        // initialize reads cos at once, so the array must be non-null; an empty array yields only
        // the header row and a disabled Resolve button.
        initialize();
    }

    public void initialize() {

        setSize(500, 300);
        setTitle("Change Objections");
        Container pane = this.getContentPane();

        pane.setLayout(new GridBagLayout());

        // titlul
        this.titleLabel = new JLabel(
                "Change Objections");
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;

        pane.add(titleLabel, c);

        // descrierea
        descriptionLabel = new JLabel("The following problems appeared when trying to commit your changes:");
        c = new GridBagConstraints();

        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;

        pane.add(descriptionLabel, c);

        JScrollPane scrollPane = new JScrollPane();

        JPanel objectionsPane = new JPanel();

        scrollPane.add(objectionsPane);
        scrollPane.setViewportView(objectionsPane);

        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        // Vertical spare space is shared in proportion to the weights of the title (1), the
        // description (1), the scroll pane (10) and the buttons (0), so the list gets 10 of every
        // 12 extra pixels.
        c.weighty = 10.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(0, 3, 4, 3);

        pane.add(scrollPane, c);

        objectionsPane.setLayout(new GridBagLayout());
        // One Insets instance is shared by every cell of the grid, giving the same spacing to the
        // header and to each row.
        Insets insets = new Insets(5, 2, 0, 3);

        JLabel label = new JLabel("Feature");
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.insets = insets;
        c.weightx = 0.0;
        objectionsPane.add(label, c);

        label = new JLabel("Problem");
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = insets;
        c.weightx = 1.0;
        objectionsPane.add(label, c);

        label = new JLabel("Solution");
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = insets;
        // REMAINDER on the third cell ends the row, so the header and each objection row hold
        // exactly three cells.
        c.gridwidth = GridBagConstraints.REMAINDER;
        objectionsPane.add(label, c);

        for (int i = 0; i < cos.length; i++) {

            if (cos[i].getSolutionDescr() != null) {
                partialSolvable = true;
            }

            // The first column shows the name of the feature that the serial-number feature table
            // returns for the objection's product.
            label = new JLabel(ICESerialNumber.getFeature(cos[i].getMuseProductToConfigure()).getName());
            c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.insets = insets;
            c.weightx = 1.0;
            objectionsPane.add(label, c);

            label = new JLabel(cos[i].getProblemDescr());
            c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = insets;
            c.weightx = 1.0;
            objectionsPane.add(label, c);

            label = new JLabel(cos[i].getSolutionDescr());

            // A null solution leaves the label empty, so it is replaced with a red "No solution"
            // marker; such objections are skipped when resolving.
            if (cos[i].getSolutionDescr() == null) {
                label.setText("No solution");
                label.setForeground(new Color(0xFF0000));
            }

            c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = insets;
            c.weightx = 1.0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            objectionsPane.add(label, c);
        }

        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // An empty filler with weighty 1 takes up the leftover height, keeping the rows packed at
        // the top of the scroll view.
        objectionsPane.add(new JPanel(), c);

        // buton de Resolve Objections
        resolveObjectionsButton = new JButton("Resolve");
        resolveObjectionsButton.addActionListener(this);
        if (!partialSolvable) {
            resolveObjectionsButton.setEnabled(false);
        }

        c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1.0;
        c.weighty = 0.0;
        // Resolve has no REMAINDER, so Cancel shares its row; with equal weightx, Resolve anchored
        // east and Cancel anchored west, the two meet near the middle.
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 5, 5, 5);

        pane.add(resolveObjectionsButton, c);

        // buton de Cancel
        JButton cancelButton = new JButton("Cancel");

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel only closes the dialog, so resolution keeps its initial false value.
                dispose();
            }
        });

        c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.insets = new Insets(0, 5, 5, 5);
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;

        pane.add(cancelButton, c);
    }

    /**
     * Read by the caller after the dialog closes; it becomes true only when every objection
     * resolves.
     */
    private boolean resolution = false;

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source instanceof Component) {
            Component sourceComponent = (Component) source;

            // Only the Resolve button is handled here, because Cancel has its own listener.
            if (sourceComponent == resolveObjectionsButton) {
                int solved = 0;
                resolution = true;

                for (int i = 0; i < cos.length; i++) {
                    try {
                        // An objection without a solution is not counted, so it alone forces
                        // failure. For example, with 3 objections of which 2 resolve and 1 has no
                        // solution, solved is 2, not 3, and resolution ends false. A
                        // ConfigurationException is shown, logged, and the loop goes on to the
                        // next objection.
                        if (cos[i].getSolutionDescr() != null && cos[i].resolve()) {
                            solved++;
                        }
                    } catch (ConfigurationException ex) {
                        JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        Util.processException(panel.getWizard().getServices(), this, ex, "err");
                    }
                }

                if (solved == cos.length) {
                    JOptionPane.showMessageDialog(this, "All change objections were resolved", "Change objections solved", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    // resolution was set to true up front, so it is cleared here whenever any
                    // objection remains unresolved.
                    resolution = false;
                    JOptionPane.showMessageDialog(this,
                            "Not all change objections could be resolved.\nThe required change could not be commited.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                }

                // The dialog is disposed in both outcomes, which releases the caller blocked in
                // showCenteredOnParent.
                dispose();
            }
        }

    }

    public void showCenteredOnParent(Component parent) {
        // getLocationOnScreen needs the parent to be showing on screen. Example: a parent at
        // (100,50) of size 800x600 and this 500x300 dialog give the location (100+150, 50+150) =
        // (250,200).
        Point wpos = parent.getLocationOnScreen();
        Dimension wdim = parent.getSize();
        Dimension abounds = this.getSize();

        setLocation(wpos.x + (wdim.width - abounds.width) / 2,
                wpos.y + (wdim.height - abounds.height) / 2);

        super.setVisible(true);
    }

    public boolean getResolution() {
        return resolution;
    }
}
