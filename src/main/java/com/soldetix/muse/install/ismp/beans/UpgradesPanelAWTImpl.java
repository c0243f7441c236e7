/*
 * Desktop view of the upgrade panel: when the wizard initialises it, it shows the bean's
 * upgradesInfo as a header label and its upgradeText in a vertically scrolling text area below.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.AWTWizardPanelImpl;
import com.installshield.wizard.awt.FlowLabel;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ScrollPane;
import java.awt.TextArea;

public class UpgradesPanelAWTImpl extends AWTWizardPanelImpl {

    private FlowLabel upgradesLabelHeader = null;
    private TextArea upgradesTextArea = null;

    protected UpgradesPanel getUpgradesPanel(){
        return (UpgradesPanel)getPanel();
    }

    /**
     * Both texts are read from the UpgradesPanel once, here, so the view shows what the bean holds
     * at initialisation.
     */
    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        jbInit();
    }

    private void jbInit(){
        upgradesLabelHeader = new FlowLabel("aaaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaaaa");
        this.upgradesTextArea = new TextArea("sssssssssss ssssssssssssssssssss sssssssssssssssssss sssssssssssssssssss  sssssssssssssssssssssssssssssssss sssssssssssss ssssssssssssssssssssssss sssssssssssssssssssss\nssssssssssssssss ssssssssssssssss ssssssssss sssssssssssssssssssssss sssssssssssssss ssssssssssssssssssss sssssssssssssss ssssssssss ssssssssssss sssssssssssssss ssssssssssssssss sssssssssssss sssssssssssssssssss",0,0,TextArea.SCROLLBARS_VERTICAL_ONLY);

        upgradesLabelHeader = new FlowLabel(getUpgradesPanel().getUpgradesInfo());
            
        upgradesTextArea = new TextArea(getUpgradesPanel().getUpgradeText(),0,0,TextArea.SCROLLBARS_VERTICAL_ONLY);

        // The text area sits inside a ScrollPane that adds scroll bars only when needed.
        ScrollPane panel = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        panel.add(upgradesTextArea);

        GridBagLayout gridBag = new GridBagLayout();

        setLayout(gridBag);
        GridBagConstraints c = new GridBagConstraints();

        c.fill=GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;

        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        gridBag.setConstraints(upgradesLabelHeader, c);
        add(upgradesLabelHeader);

        // A weight of 15 against the label's 1 gives the text area most of the extra vertical
        // space; gridwidth is still REMAINDER, so each component takes a full row.
        c.weighty = 15;
        c.gridheight = 5;

        gridBag.setConstraints(panel, c);
        add(panel);
    }

    /**
     * Opens the panel in a 600 by 400 frame, calling jbInit directly rather than through
     * initialize.
     */
    public static void main (String [] args){
        Frame myFrame = new Frame ();
        UpgradesPanelAWTImpl upgradePanel = new UpgradesPanelAWTImpl ();

        myFrame.add(upgradePanel);
        upgradePanel.jbInit();

        myFrame.setBounds(100,100,600,400);
        myFrame.setVisible(true);
    }
}
