/*
 * Swing front end for the allowed-IP panel: a title, the description, a text field with Add, and a
 * single-selection list with Remove. initialize rebuilds the layout from scratch and copies the
 * panel's ipAllowedList into the list model. It keeps a reference to that same ArrayList. Add and
 * Remove change the model and that list together so they stay in step by index, and exiting hands
 * the list back through setIpAllowedList.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public class AllowedIpPanelSwingImpl extends DefaultSwingWizardPanelImpl implements ActionListener
{
	private JList ipsList = null;
	private JTextField newIpBox = null;
	private JButton addButton = null;
	private JButton removeButton = null;
	private JTextField newPortBox = null;
	
  private void initializeLayout()
  {
    //first we remove any other components that may be inside this panel
    Container mainPanel = this;
    // Clearing first lets initialize run again without stacking duplicate components.
    mainPanel.removeAll();

    //set the layout for the panel: GridBagLayout
    mainPanel.setLayout(new GridBagLayout());

    //get the panel impl instance
    AllowedIpPanel hep = getMainPanel();

    //constraints holder
    GridBagConstraints gbc = null;

    JLabel title = new JLabel(getMainPanel().getTitle());
    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1.0D;

    mainPanel.add(title, gbc);

    // The description may contain <br> tags, which become line breaks in the text area.
    JTextArea spd = new JTextArea(getMainPanel().getDescription().replace("<br>", "\n"));
    spd.setTabSize(2);
    spd.setWrapStyleWord(true);
    spd.setLineWrap(true);
    spd.setFocusable(false);
    spd.setEditable(false);

    gbc = new GridBagConstraints();
    gbc.insets = new Insets(5,0,0,0);
    gbc.weightx = 1.0D;
    // Weight 1 here and 2 on the add/remove panel below splits extra vertical space one third to
    // two thirds.
    gbc.weighty = 1.0D;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = GridBagConstraints.REMAINDER;

    mainPanel.add(spd, gbc);

    JPanel panelAddRem = new JPanel();
    panelAddRem.setLayout(new GridBagLayout());
	
    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weighty = 2.0;
    gbc.insets = new Insets(5,0,0,0);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    mainPanel.add(panelAddRem, gbc);
	    
    newIpBox = new JTextField();
    newIpBox.setText("");
    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0D;
    panelAddRem.add(newIpBox, gbc);
	    
    addButton = new JButton("Add");
    gbc = new GridBagConstraints();
    gbc.insets = new Insets(0,5,0,0);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // This object listens to both buttons; actionPerformed tells them apart by event source.
    addButton.addActionListener(this);
    panelAddRem.add(addButton, gbc);

    // This is the panel's own list object, so Add and Remove change the panel's data directly,
    // even before exiting.
    allowedList = getMainPanel().getIpAllowedList();
	    
    ipsList = new JList();
    ipsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    DefaultListModel dlm = new DefaultListModel();
    for(int i=0;i<allowedList.size();i++){dlm.add(i,allowedList.get(i));}
    ipsList.setModel(dlm);
    ipsList.setVisibleRowCount(10);
    JScrollPane listScrollPane = new JScrollPane(ipsList);
    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weighty = 1.0;
    gbc.weightx = 1.0D;
    panelAddRem.add(listScrollPane, gbc);
	    
    removeButton = new JButton("Remove");
    gbc = new GridBagConstraints();
    gbc.insets = new Insets(0,5,0,0);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    removeButton.addActionListener(this);
    panelAddRem.add(removeButton, gbc);
    
    JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(5,0,5,0);
    gbc.weightx = 1.0D;

    JPanel panelPort = new JPanel();
    panelPort.setLayout(new GridBagLayout());
    
    gbc = new GridBagConstraints();
    gbc.weightx = 1.0D;	    
    gbc.fill = GridBagConstraints.BOTH;	    
    gbc.gridwidth = GridBagConstraints.REMAINDER;

    portStartLabel = new JLabel("Muse Proxy Server port ");
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 0.0D;
  
  }

  JLabel portStartLabel = null;
  JLabel portStatusLabel = null;
  int portBoxValue = -1;
  
  /**
   * Initializes the panel layout
   *
   * @param event event object was fired for the initialization process
   */
  public void initialize(WizardBeanEvent event)
  {
    super.initialize(event);
    initializeLayout();
  }

  protected AllowedIpPanel getMainPanel()
  {
    return (AllowedIpPanel)getPanel();
  }
  
	/**
	 * Remove deletes the first selected index from both model and list, then selects the item now
	 * at that index, or the previous one when the last item went. Removing index 2 of three items
	 * leaves two, so index 1 is selected. Add ignores an empty field and appends the text
	 * unchecked to both. It clears the field, then scrolls to and selects the new last item.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if(source == removeButton){
	        int[] sel = ipsList.getSelectedIndices();
	        if (sel.length <= 0 || sel[0]<0) return;
	
			DefaultListModel dlm = (DefaultListModel)ipsList.getModel();
		    dlm.remove(sel[0]);
		    // Both are removed at the same index, which only matches while they hold the same
		    // items in the same order.
		    allowedList.remove(sel[0]);
		    ipsList.repaint();
	
		    if(ipsList.getModel().getSize()>sel[0]) ipsList.setSelectedIndex(sel[0]);
		    if(ipsList.getModel().getSize()<=sel[0]) ipsList.setSelectedIndex(sel[0]-1);
		}else if(source == addButton){
	        String newItem = newIpBox.getText();
	        newIpBox.setText("");
	        if (newItem.length() <= 0)
	            return;
			
	        DefaultListModel dlm = (DefaultListModel)ipsList.getModel();
			dlm.add(dlm.getSize(),newItem);
			allowedList.add(newItem);
			ipsList.ensureIndexIsVisible(dlm.getSize()-1);
	        ipsList.setSelectedIndex(dlm.getSize()-1);
	    }
	}
  
  ArrayList allowedList = null;
  public ArrayList getHostEntries(){
  	return allowedList;
  }
  

  /**
   * The wizard calls exiting() to warn the current panel that it is
   * about to hide.
   *
   * @param be event object was fired when the customer hit the "next"
   * button or hit the "previous" button.
   */
  public void exiting(WizardBeanEvent be)
  {
    super.exiting(be);
    //get the panel impl instance
    AllowedIpPanel hep = getMainPanel();

	// Stores the edited list on the panel, where customQueryExit reads it when writing the hosts
	// files.
	hep.setIpAllowedList(allowedList);
  }
	
	
}
