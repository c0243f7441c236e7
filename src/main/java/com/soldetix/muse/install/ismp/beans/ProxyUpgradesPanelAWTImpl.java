/*
 * The AWT view of the upgrades panel. jbInit puts the panel's upgradesInfo in a header label and
 * its upgradeText in a vertically scrolling text area inside a ScrollPane. Both are stacked in a
 * GridBagLayout in which the text area receives most of the height. main shows the view in a
 * standalone frame.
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

public class ProxyUpgradesPanelAWTImpl extends AWTWizardPanelImpl {
    private FlowLabel upgradesLabelHeader = null;
    
    private TextArea upgradesTextArea   = null;
							  

    protected ProxyUpgradesPanel getUpgradesPanel() {
        return( ( ProxyUpgradesPanel ) getPanel() );
    }
    
    public void initialize( WizardBeanEvent event ) {
            super.initialize( event );
            jbInit();
    }    
    
    private void jbInit() {
        upgradesLabelHeader = new FlowLabel("aaaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaaaa");
        upgradesTextArea   = new TextArea("sssssssssss ssssssssssssssssssss sssssssssssssssssss sssssssssssssssssss  sssssssssssssssssssssssssssssssss sssssssssssss ssssssssssssssssssssssss sssssssssssssssssss\nssssssssssssssss ssssssssssssssss ssssssssss sssssssssssssssssssssss sssssssssssssss ssssssssssssssssssss sssssssssssssss ssssssssss ssssssssssss sssssssssssssss ssssssssssssssss sssssssssssss sssssssssssssssssss", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);


        // The label and the text area are built from the panel's current upgradesInfo and
        // upgradeText, and these objects are the ones added to the layout below.
        upgradesLabelHeader = new FlowLabel(getUpgradesPanel().getUpgradesInfo());
        upgradesTextArea   = new TextArea(getUpgradesPanel().getUpgradeText(), 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);


		ScrollPane panel = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
		panel.add(upgradesTextArea);


				GridBagLayout gridBag = new GridBagLayout();

				this.setLayout(gridBag);

				GridBagConstraints c = new GridBagConstraints();
				// The same constraints object is reused for both components. Each fills its cell
				// and, with REMAINDER, takes its whole row.
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				c.weighty = 1.0;
				c.gridwidth = GridBagConstraints.REMAINDER;
				gridBag.setConstraints(upgradesLabelHeader, c);
				this.add(upgradesLabelHeader);
				
				// The label row has weighty 1.0 and the scroll pane's rows share 15.0, so most
				// extra vertical space goes to the text.
				c.weighty = 15.0;
				c.gridheight = 5;

				gridBag.setConstraints(panel, c);
				this.add(panel);

    }

				/**
				 * Puts the view in a 600x400 frame at (100,100), calling jbInit directly rather
				 * than going through initialize.
				 */
				public static void main(String[] args) {
						Frame myFrame = new Frame();

						ProxyUpgradesPanelAWTImpl upgradePanel = new ProxyUpgradesPanelAWTImpl();
						myFrame.add( upgradePanel);						
            upgradePanel.jbInit();

                        myFrame.setBounds(100, 100, 600, 400);                        
                        myFrame.setVisible(true);
				}
}
