package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.FlowLabel;
import com.installshield.wizard.swing.SwingWizardPanelImpl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 *	This is the ProxyUpgrades panel implemention.
 *	The ProxyUpgradesPanel is gathers all the new features that has been implemented for this version
 *	as well as all the upgrades.
 */
public class ProxyUpgradesPanelSwingImpl extends SwingWizardPanelImpl {

	private FlowLabel upgradesLabelHeader = null;
	private JTextArea upgradesTextArea = null;
	
	/**
	 *	Returns the panel bean this implementation belongs to.
	 */
	protected ProxyUpgradesPanel getUpgradesPanel() {
		return (ProxyUpgradesPanel)getPanel();
	}
	
	/**
	 * 	Called to set up the bean implementation.
	 * 
	 * 	@param event Information about the bean.
	 */
	public void initialize(WizardBeanEvent event) {
		super.initialize(event);

		jbInit();
	}
	
	private void jbInit()
	{
		upgradesLabelHeader = new FlowLabel("aaaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaaaa");
		upgradesTextArea = new JTextArea("sssssssssss ssssssssssssssssssss sssssssssssssssssss sssssssssssssssssss  sssssssssssssssssssssssssssssssss sssssssssssss ssssssssssssssssssssssss sssssssssssssssssssss\nssssssssssssssss ssssssssssssssss ssssssssss sssssssssssssssssssssss sssssssssssssss ssssssssssssssssssss sssssssssssssss ssssssssss ssssssssssss sssssssssssssss ssssssssssssssss sssssssssssss sssssssssssssssssss");

		// These replace the placeholder components built just above, so the header and text shown
		// always come from the panel bean; the placeholders only size or preview the layout.
		upgradesLabelHeader = new FlowLabel(getUpgradesPanel().getUpgradesInfo());
		upgradesTextArea = new JTextArea(getUpgradesPanel().getUpgradeText());
		
		// Horizontal scrolling is disabled because the text area wraps lines itself, so long lines
		// break at word boundaries instead of widening the view.
		JScrollPane panel = new JScrollPane(upgradesTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		GridBagLayout gridBag = new GridBagLayout();
		setLayout(gridBag);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
	    c.weightx = 1.0;
	    c.weighty = 1.0;

		// REMAINDER ends the row after each component, stacking the header above the scroll pane
		// in one column.
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(upgradesLabelHeader,c);
		add(upgradesLabelHeader);

		upgradesTextArea.setWrapStyleWord(true);
		upgradesTextArea.setLineWrap(true);	

		// With both rows weighted, extra height is split 1 to 15, so the text area takes almost
		// all of it, e.g. 160 spare pixels give 10 to the header and 150 to the text.
		c.weighty = 15.0;
		gridBag.setConstraints(panel, c);
		add(panel);
	}
	
	// Use this method if you want to test the panel
	public static void main(String[] args) {
		
	    JFrame myFrame = new JFrame();
	    
	    ProxyUpgradesPanelSwingImpl upgradePanel = new ProxyUpgradesPanelSwingImpl();	    
	    myFrame.setContentPane(upgradePanel);
	    // Called directly because initialize is never invoked outside the wizard; getPanel must
	    // still return a ProxyUpgradesPanel here or the cast fails.
	    upgradePanel.jbInit();
	    
	    myFrame.setBounds(100, 100, 600, 400);
	    myFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    myFrame.setVisible(true);
	}
	
}
