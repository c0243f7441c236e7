/*
 * Shows the configuration pages of the owning ConfigurationsPanel in a single-selection list, with
 * a read-only description of the selected entry, and opens the selected page on a double-click or
 * a click on the wizard's Next button, which is relabelled "Details". initialize builds the layout
 * once. entering takes over the Next and Cancel buttons by moving their action listeners to this
 * object. entered then pins the Next button's size. The list, the captured buttons and the saved
 * Cancel listeners are shared between these calls and the event handlers. Cancel runs its original
 * listeners only after queryExit agrees.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//-------------------------------------------------------------------------------------

/**
 * A swing implementation of a Configurations panel.  <p>
 *
 */

public class ConfigurationsPanelSwingImpl
extends SwingWizardPanelImpl
implements ListSelectionListener, ActionListener, MouseListener {

    private JFlowLabel panelDescriptionLabel = null;
    private JLabel listDescriptionLabel = null;
    private JTextArea descriptionTextArea = null;

    /**
     * Stays null when there are no configuration pages, which is why actionPerformed and entering
     * check it before reading a selection.
     */
    private JList configurations = null;

    /**
     * Created disabled; valueChanged enables it on a selection but disables it again when the
     * chosen page has no product configurator.
     */
    private JButton configureButton = null;

    /**
     * The panel bean must be a ConfigurationsPanel, otherwise this cast throws ClassCastException.
     */
    protected ConfigurationsPanel getConfigurationsPanel() {
        return (ConfigurationsPanel)getPanel();
    }

    /**
     * Runs the superclass initialization first, then builds the layout, which reads its captions
     * and pages through getConfigurationsPanel().
     */
    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        initializeLayout();
    }

    /**
     * Each component ends its own GridBag row through REMAINDER. The rows are the panel caption,
     * then the list caption, then either the list with its description area or a single message
     * when there are no pages.
     */
    private void initializeLayout() {
        GridBagLayout gridBag = new GridBagLayout();
        setLayout(gridBag);
        GridBagConstraints c = new GridBagConstraints();

        panelDescriptionLabel = new JFlowLabel();
        panelDescriptionLabel.setText(getConfigurationsPanel().getPanelCaption());

        // The constraints object is reused for both caption labels, so both fill horizontally with
        // a 10-pixel bottom gap.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.insets = new Insets(0, 0, 10, 0);

        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        add(panelDescriptionLabel, c);

        listDescriptionLabel = new JLabel(getConfigurationsPanel().getListCaption());
        // A vertical weight of 0 keeps the captions from taking spare height.
        c.weighty = 0;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        add(listDescriptionLabel, c);
        // Fresh constraints drop the caption insets. A vertical weight of 2 here against 1 on the
        // description area gives the list two thirds of any spare height.
        c = new GridBagConstraints();
        c.weighty = 2;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        c.fill = GridBagConstraints.BOTH;

        // An empty vector takes the else branch, and a null one would throw here. The handlers
        // later index this same vector with the list's selected index, so the list order must
        // match it.
        Vector configPages = getConfigurationsPanel().getConfigPages();
        if(configPages.size() > 0) {
            configurations = new JList(configPages);
            configurations.addMouseListener(this);

            JScrollPane pane = new JScrollPane(configurations);

            // Single selection means only indeces[0] is ever read by the handlers.
            configurations.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            configurations.addListSelectionListener(this);

            add(pane, c);

            descriptionTextArea = new JTextArea();
            descriptionTextArea.setLineWrap(true);
            descriptionTextArea.setWrapStyleWord(true);

            descriptionTextArea.setEditable(false);
            descriptionTextArea.setRows(5);
            c = new GridBagConstraints();
            // Text shown until the first selection replaces it in valueChanged.
            descriptionTextArea.setText(getConfigurationsPanel().getInitialDescriptionCaption());
            descriptionTextArea.setTabSize(3);
            //textArea
            c.weightx = 1;
            c.weighty = 1;
            c.gridheight = 1;
            c.insets = new Insets(2, 0, 0, 0);
            c.fill = GridBagConstraints.BOTH;
            c.anchor = GridBagConstraints.LINE_START;

            // The pane variable is reused for the description area, and its background is matched
            // to the panel.
            pane = new JScrollPane(descriptionTextArea);
            pane.setBackground(getBackground());

            c.gridwidth = GridBagConstraints.REMAINDER;

            add(pane, c);

            // buttons
            c = new GridBagConstraints();
            c.weightx = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.LINE_END;
            configureButton = new JButton("Details ...");
            configureButton.addActionListener(this);
            configureButton.setEnabled(false);
        }
        else {
            // No pages: a centred message fills the row, and configurations and
            // descriptionTextArea stay null.
            c.anchor = GridBagConstraints.CENTER;
            c.insets = new Insets(20,15,0,0);
            JFlowLabel noCfgPages = new JFlowLabel("No installed products that can be configured have been found.");

            c.fill = GridBagConstraints.BOTH;
            add(noCfgPages, c);
        }
    }

    /**
     * The "do_next" property lets the panel bean advance the wizard directly. This path is needed
     * because entering strips the Next button's own listeners.
     */
    public void propertyChanged (String propertyName) {
        super.propertyChanged(propertyName);
        SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
        if(propertyName.equals("do_next")) {
            wizardUI.doNext();
        }
    }

    /**
     * Skips intermediate events while the selection is still being adjusted. It relies on entering
     * having already set jnext. On a final selection it enables both buttons and shows the chosen
     * page's description.
     */
    public void valueChanged(ListSelectionEvent event) {
        if (event.getValueIsAdjusting()) {
            return;
        }
        int[] indeces = configurations.getSelectedIndices();
        // A cleared selection yields an empty index array, so nothing changes.
        if ((indeces.length <= 0) || (indeces[0] < 0)) {
            return;
        }

        configureButton.setEnabled(true);
        jnext.setEnabled(true);

        // Picking the third row gives index 2, so the item is getConfigPages().get(2).
        ConfigurationPanelItem cfgItem = (ConfigurationPanelItem)getConfigurationsPanel().getConfigPages().get(indeces[0]);

        ConfigurationPanel cfgPanel = cfgItem.getConfigurationPanel();
        String descr = cfgPanel.getConfigurationDescription();
        // Without a product configurator the description gets a warning prefix and the details
        // button is disabled, while Next stays enabled.
        if(cfgPanel.getProductConfigurator() == null) {
            descr = "Cannot configure product. Please see log for more details.\n" + descr;
            configureButton.setEnabled(false);
        }

        descriptionTextArea.setText(descr);
        // Collapses the text selection to the start of the new description.
        descriptionTextArea.setSelectionStart(0);
        descriptionTextArea.setSelectionEnd(0);
    }

    /**
     * Handles Cancel, Next and the details button. Cancel replays the saved original listeners in
     * their order with the same event, but only when queryExit(null) returns true.
     */
    public void actionPerformed(ActionEvent event) {
        if ((event.getSource() == jcancel) && getConfigurationsPanel().queryExit(null)) {
            for(int i=0; i<jcancelActionListeners.length;i++) {
                jcancelActionListeners[i].actionPerformed(event);
            }
        }

        // Next and details both open the selected item's page through the item's own panel; with
        // no list, or no selection, they do nothing.
        if (((event.getSource() == configureButton) ||(event.getSource() == jnext)) && (configurations != null)) {
            int[] indeces = configurations.getSelectedIndices();
            if ((indeces.length <= 0) || (indeces[0] < 0)) {
                return;
            }

            ConfigurationPanelItem cfgItem = (ConfigurationPanelItem)getConfigurationsPanel().getConfigPages().get(indeces[0]);
            cfgItem.getConfigurationsPanel().showConfigPage(cfgItem);
        }
    }

    /**
     * A double-click (click count 2 or more) opens the page just as Next does; the first click of
     * the pair has already selected the row.
     */
    public void mouseClicked(MouseEvent event) {
        if ((event.getSource() == configurations) && (event.getClickCount() >= 2)) {
            int[] indeces = configurations.getSelectedIndices();
            if ((indeces.length <= 0) || (indeces[0] < 0)) {
                return;
            }

            ConfigurationPanelItem cfgItem = (ConfigurationPanelItem)getConfigurationsPanel().getConfigPages().get(indeces[0]);

            cfgItem.getConfigurationsPanel().showConfigPage(cfgItem);
        }
    }

    /**
     * The remaining MouseListener methods are required by the interface and do nothing.
     */
    public void mouseEntered(MouseEvent e) {

    }
    public void mouseExited(MouseEvent e) {
    }
    public void mousePressed(MouseEvent e) {
    }
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * jnext and jcancel are the wizard's navigation buttons. jcancelActionListeners holds Cancel's
     * original listeners, and a non-null value marks Cancel as already taken over.
     */
    JButton jnext = null;
    JButton jcancel = null;
    ActionListener [] jcancelActionListeners = null;

    /**
     * Takes over the navigation buttons before the panel shows. jnext must end up as a JButton
     * here, since later lines call it unconditionally.
     */
    public void entering(WizardBeanEvent event) {
        SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();

        Component next = wizardUI.getNavigationController().next();

        // Saving Cancel's listeners only once matters on re-entry. A second pass would save this
        // object as Cancel's only listener, and the replay would then call straight back into
        // actionPerformed.
        if(next instanceof JButton && jcancelActionListeners == null) {

            jnext = (JButton)next;

            jcancel = (JButton)wizardUI.getNavigationController().cancel();
            // REMOVE cancel listeners ====================
            jcancelActionListeners = jcancel.getActionListeners();
            for(int i=0; i<jcancelActionListeners.length;i++) {
                jcancel.removeActionListener(jcancelActionListeners[i]);
            }
            // ADD class listener ====================
            jcancel.addActionListener(this);
        }
        // REMOVE  next listeners ====================
        ActionListener [] als = jnext.getActionListeners();
        // Every Next listener is removed on each entry, including this object's from an earlier
        // entry, and this object is then added back once. As a result Next fires only
        // actionPerformed.
        for(int i=0; i<als.length;i++) {
            jnext.removeActionListener(als[i]);
        }
        // ADD  class listener ====================
        jnext.addActionListener(this);
        // set  next text ====================
        jnext.setText("    Details    ");
        // Next is re-enabled only when a row is already selected, such as when returning to this
        // panel. With no selection the early return also skips super.entering.
        if(configurations != null) {
            int[] indeces = configurations.getSelectedIndices();
            if ((indeces.length <= 0) || (indeces[0] < 0)) {
                return;
            }
            jnext.setEnabled(true);
        }

        super.entering(event);
    }

    /**
     * Reads the Next button again and fixes its current size as its preferred, minimum and maximum
     * size, so later layout passes keep it at that size.
     */
    public void entered(WizardBeanEvent event) {
        SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
        jnext = (JButton)wizardUI.getNavigationController().next();

        Dimension dim = jnext.getSize();
        jnext.setPreferredSize(dim);
        jnext.setMinimumSize(dim);
        jnext.setMaximumSize(dim);

        super.entered(event);
    }

}
