/*
 * Shows upgrade information in a Swing wizard panel: a header label above a scrolling,
 * word-wrapped text area, both filled from the UpgradesPanel bean this implementation renders.
 * initialize calls jbInit, which builds the components and lays them out in a single-column
 * GridBagLayout. main builds the same layout in a bare JFrame by calling jbInit directly.
 */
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
 * This class shows the upgrade information.
 */

public class UpgradesPanelSwingImpl extends SwingWizardPanelImpl{

	private FlowLabel upgradesLabelHeader=null;
	private JTextArea upgradesTextArea=null;

	
	/**
	 * getPanel() must return an UpgradesPanel, otherwise this cast throws ClassCastException.
	 */
	protected UpgradesPanel getUpgradesPanel(){
		return(UpgradesPanel) getPanel();
	}
	
	public void initialize( WizardBeanEvent event ){
	    super.initialize( event );
	    jbInit();
	}
	
	/**
	 * build the interface 
	 */
	private void jbInit(){
		  
	    upgradesLabelHeader = new FlowLabel("aaaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaa\naaaaaaaaaaaaaa\naaaaaaaaaaaaaaa"); 	upgradesTextArea = new JTextArea("sssssssssss ssssssssssssssssssss sssssssssssssssssss sssssssssssssssssss  sssssssssssssssssssssssssssssssss sssssssssssss ssssssssssssssssssssssss sssssssssssssssssssss\n"
	    		+ "ssssssssssssssss ssssssssssssssss ssssssssss sssssssssssssssssssssss sssssssssssssss ssssssssssssssssssss sssssssssssssss ssssssssss ssssssssssss sssssssssssssss ssssssssssssssss sssssssssssss sssssssssssssssssss");
		// These assignments replace the components built on the line above, so only the bean's
		// upgrade info and upgrade text reach the screen.
		upgradesLabelHeader = new FlowLabel(getUpgradesPanel().getUpgradesInfo());
		upgradesTextArea = new JTextArea(getUpgradesPanel().getUpgradeText());		
		
		// Only a vertical scrollbar is offered; long lines stay visible because the text area
		// wraps at word boundaries (see setLineWrap and setWrapStyleWord below).
		JScrollPane panel = new JScrollPane(upgradesTextArea,
		JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		//GridBagLayout helps us to organize the interface		
	    GridBagLayout gridBag = new GridBagLayout();		
	    this.setLayout(gridBag);
	    GridBagConstraints c = new GridBagConstraints();
	        
	    // BOTH with REMAINDER makes each component fill a full-width row of its own.
	    c.fill = GridBagConstraints.BOTH;
	    c.weightx = 1.0;
	    c.weighty = 1  ;
	    c.gridwidth = GridBagConstraints.REMAINDER; //end row	    
	    gridBag.setConstraints(upgradesLabelHeader, c);
	    add(upgradesLabelHeader);
	    upgradesTextArea.setWrapStyleWord(true);
	    upgradesTextArea.setLineWrap(true);
	    // The header has weighty 1 and the scroll pane 15, so extra height is split 1:15; in a
	    // 400-pixel frame most of the spare space goes to the text.
	    c.weighty = 15 ; 
	    gridBag.setConstraints(panel, c);
	    add(panel);
	      	      	    	   	      
	}
	
	//for testing
	public static void main (String args[])
	{
	    JFrame myFrame= new JFrame ();
	    UpgradesPanelSwingImpl upgradePanel=new UpgradesPanelSwingImpl();
	    
	    
	    myFrame.setContentPane(upgradePanel);
	    upgradePanel.jbInit();
	    myFrame.setBounds(100,100,600,400);
	    myFrame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
	    myFrame.setVisible(true);	    
	}	

}
