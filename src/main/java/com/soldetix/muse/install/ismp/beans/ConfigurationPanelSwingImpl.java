/*
 * Base Swing view for a configuration page. initializeLayout stacks a header, a description, a
 * scrollable configsPanel for the page's own fields, a read-only help area and a Commit button.
 * Subclasses then fill configsPanel through deployLayout, passing matching label and editor
 * arrays. componentDescriptions maps components to help text, which deployLayout turns into
 * tooltips and hover listeners so that mouseEntered and mouseExited can swap the help area's text.
 * entering rewires the wizard's Next button so that it, like Commit, ends in the subclass's
 * commitChanges. initializeLayout has to run before deployLayout or any hover event, since those
 * use the help area, its scroll pane and the description map.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ChangeObjection;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.CertificatesPanelSwingImpl;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.FlowLabel;
import com.installshield.wizard.swing.SwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.MouseInputListener;

/**
 * Class used for swing implementation of ConfigurationPanel
 */

public abstract class ConfigurationPanelSwingImpl extends SwingWizardPanelImpl implements MouseInputListener, ActionListener {

    protected FlowLabel headerLabel = null;
    protected FlowLabel descriptionLabel = null;
    protected JPanel configsPanel = null;
    protected JTextArea configurationItemDescription = null;
    protected JButton commitChangesButton = null;

    /**
     * Help text keyed by component. Only entries present when deployLayout runs get a tooltip and
     * this panel as mouse listener, and mouseEntered looks up hover targets here by the component
     * object itself.
     */
    protected HashMap componentDescriptions = new HashMap();

    protected ConfigurationPanel getConfigurationPanel() {
        return (ConfigurationPanel)getPanel();
    }

    /**
     * Scroll pane around configurationItemDescription, laid out again after each text change in
     * mouseEntered.
     */
    JScrollPane pane = null;

    /**
     * Every row but the last ends with gridwidth REMAINDER. The help pane and the Commit button
     * share the last row: the pane stretches and the button keeps its own size at the right. Spare
     * height is split by weighty, 10 for the configuration scroll pane against 1 for the help
     * pane, so the fields get most of it.
     */
    protected void initializeLayout() {
        ConfigurationPanel cfgPanel = getConfigurationPanel();

            GridBagLayout gridBag = new GridBagLayout();
            setLayout(gridBag);

            // set up header label
            headerLabel = new FlowLabel(cfgPanel.getConfigurationName());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.insets = new Insets(2, 0, 0, 0);
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(headerLabel, c);

            // set up description label
            descriptionLabel = new FlowLabel(cfgPanel.getDescription());
            c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.insets = new Insets(8, 0, 8, 0);
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(descriptionLabel, c);

            // layout configuration items
            JScrollPane scrollPane = new JScrollPane();
            configsPanel = new JPanel();
            scrollPane.add(configsPanel);
            scrollPane.setViewportView(configsPanel);
            c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.weighty = 10;
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(scrollPane, c);

            configurationItemDescription = new JTextArea("Configuration item description");
            configurationItemDescription.setEditable(false);
            configurationItemDescription.setWrapStyleWord(true);
            configurationItemDescription.setLineWrap(true);
            pane = new JScrollPane(configurationItemDescription, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            // commitChangesButton
            c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(3, 0, 0, 3);
            c.weightx = 1;
            c.weighty = 1;
            commitChangesButton = new JButton("Commit");
            // Registered here so that deployLayout later gives the button a tooltip and hover
            // help, like the subclass's fields.
            componentDescriptions.put(commitChangesButton, "Commits your changes to the required configuration files. The configuration files will not be affected unless you commit your changes.");
            commitChangesButton.addActionListener(this);
            add(pane, c);

            c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.weighty = 0;
            c.insets = new Insets(6, 5, 0, 5);
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(commitChangesButton, c);
    }

    protected abstract void initializeValues();

    /**
     * labels and editors are read in step by index, so editors must be at least as long as labels,
     * and any entry may be null. initializeValues runs first so subclasses can set field values
     * before the components are placed. A label with an editor shares one row, with weightx 1
     * against 12 so the editor takes most of the width. A label alone or an editor alone fills its
     * row. Example: labels {L1, null} and editors {E1, C2} give row one L1 and E1, and row two C2
     * on its own.
     */
    protected void deployLayout(JPanel pane, Component[] labels, Component[] editors) {
        initializeValues();

        // Add the components to the pane using the GridBagConstraints even numbers
        // i.e. label, editor, label, editor...
        for (int i = 0; i < labels.length; i++) {
            // label component. Had to check if there was a label.
            // For a checkbox there will be no label...
            if (labels[i] != null) {

                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.EAST;
                c.weightx = 1;
                // Without an editor the label has to end its row itself; otherwise the next
                // index's component would continue that row.
                if (editors[i] == null) {
                    c.insets = new Insets(5, 5, 0, 5);
                    c.gridwidth = GridBagConstraints.REMAINDER;
                }

                if(labels[i] instanceof JLabel)
                    ((JLabel)labels[i]).setHorizontalAlignment(SwingConstants.RIGHT);

                // Certificates panel gets a titled border
                if (labels[i] instanceof CertificatesPanelSwingImpl) {
                    CertificatesPanelSwingImpl certPanel = (CertificatesPanelSwingImpl)labels[i];
                    UIDefaults uidefs = UIManager.getLookAndFeel().getDefaults();
                    Border b = (Border)uidefs.get("TextField.border");
                    TitledBorder tb = BorderFactory.createTitledBorder(b, "Security certificates");
                    certPanel.setBorder(tb);
                }
                pane.add(labels[i], c);
            }

            // editor component
            if (editors[i] != null) {

                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.weightx = 12;
                c.insets = new Insets(5, 5, 0, 5);
                c.gridwidth = GridBagConstraints.REMAINDER;
                pane.add(editors[i], c);
            }
        }

        // Add a filler panel to the last row of the pane to give
        // it a proper scaled look
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        pane.add(new JPanel(), c);

        // Only Swing components get tooltips, with the text passed through Util.justify at width
        // 80. Every registered component gets this panel as mouse listener, so its help appears in
        // the description area.
        Iterator keys = componentDescriptions.keySet().iterator();
        while(keys.hasNext()){
            Component compAWT = (Component)keys.next();
            if (compAWT instanceof JComponent) {
                JComponent comp = (JComponent)compAWT;
                comp.setToolTipText(Util.justify((String)componentDescriptions.get(comp), 80));
            }
            compAWT.addMouseListener(this);
        }

        // Runs after all components are added so the text fields placed above are reached. With a
        // preferred width of 1, a field's width comes from fill and weightx rather than from its
        // text or column count.
        fixJTextFieldBehaviour(this);
    }

    /**
     * Sets the preferred width of every nested JTextField to 1,
     * keeping its preferred height.
     */
    private void fixJTextFieldBehaviour(Container container){
      // Walks children from last to first. A JTextField is resized but not searched inside; any
      // other container is searched recursively.
      Component [] comps = container.getComponents();
      for(int i = comps.length - 1; i >= 0; i--){
          Component c = comps[i];
          if(c instanceof JTextField){
              Dimension dim = ((JTextField)c).getPreferredSize();
              ((JTextField)c).setPreferredSize(new Dimension(1, dim.height));
          }else
              if(c instanceof Container)
              fixJTextFieldBehaviour((Container)c);
      }
    }

    protected abstract void commitChanges();


    @Override
    public void mouseClicked(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // A component without a description leaves the current help text in place.
        String descr = (String)componentDescriptions.get(e.getComponent());
        if(descr != null){
            configurationItemDescription.setText(descr);
            // Putting the caret at the start keeps the scroll pane showing the beginning of a long
            // description.
            configurationItemDescription.select(0, 0);
            pane.doLayout();
        }
    }

    @Override
    public void mouseExited( MouseEvent e ) {
        // Clears the text on leaving any listened component, including one whose entry showed
        // nothing.
        configurationItemDescription.setText("");
    }

    @Override
    public void mousePressed( MouseEvent e ) {

    }

    @Override
    public void mouseReleased( MouseEvent e ) {

    }

    @Override
    public void mouseDragged( MouseEvent e ) {

    }

    @Override
    public void mouseMoved( MouseEvent e ) {

    }

    @Override
    public void actionPerformed(ActionEvent e){
        // The Commit button and the rewired Next button both end in commitChanges. jnext stays
        // null until entering runs, and after that Next reaches only this handler, not the
        // listeners it had before.
        Object source = e.getSource();
        if (source instanceof Component) {
            Component sourceComponent = (Component)source;
            if (sourceComponent == commitChangesButton){
                commitChanges();
            }else
                  if (sourceComponent == jnext){
                commitChanges();
            }
        }
    }




    public boolean questionChangeObjections(ChangeObjection [] cos) {
        // Climbs getParent to the outermost component and uses it as the dialog's owner Frame; a
        // top-level window that is not a Frame fails the cast. The resolution is read after
        // showCenteredOnParent returns.
        Component topParent = this;
        Component parent = this;
        while(parent != null){
            topParent = parent;
            parent = parent.getParent();
        }
        ChangeObjectionsSwingImpl questionWindow = new ChangeObjectionsSwingImpl(cos, getPanel(), (Frame)topParent);
        questionWindow.showCenteredOnParent(topParent);
        return questionWindow.getResolution();
    }



    JButton jback = null;
    JButton jnext = null;



	/**
	 * Replaces the next button's listeners so that it applies the changes.
	 */
	@Override
	public void entering( WizardBeanEvent arg0 ) { 
            // Runs on every entry. All current Next listeners are removed before this panel is
            // added, so Next ends with this single listener, labelled Apply and enabled.
            SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
            jnext = (JButton)(wizardUI.getNavigationController().next());
            jback = (JButton)(wizardUI.getNavigationController().back());
            ActionListener [] als = jnext.getActionListeners();
            for(int i = 0; i < als.length; i++){
                jnext.removeActionListener(als[i]);
            }
            jnext.addActionListener(this);
            jnext.setText("    Apply    ");
            jnext.setEnabled(true);
		super.entering( arg0 );
	}
}
