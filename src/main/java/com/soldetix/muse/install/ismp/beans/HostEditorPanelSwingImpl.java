/*
 * Swing form of the host editor wizard panel. initializeLayout, called from initialize, builds the
 * title, the description, an entry field with Add, a single-selection list with Remove and, when
 * the panel shows the proxy port, a numeric port field with a status label. actionPerformed keeps
 * the JList model and the allowedList Vector in step. The document listener parses the port again
 * on each edit and reports whether isPortFree accepts it. exiting writes the port and the list
 * back to HostEditorPanel.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.NumberDocument;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class HostEditorPanelSwingImpl extends DefaultSwingWizardPanelImpl implements ActionListener, DocumentListener, HostEditorPanelCommonImpl {
	
	private JList ipsList = null;
	private JTextField newIpBox = null;
	private JButton addButton = null;
	private JButton removeButton = null;
	private JTextField newPortBox = null;
	
	JLabel portStartLabel = null;
	JLabel portStatusLabel = null;
	
	/**
	 * -1 while the port field is empty or not shown; otherwise it holds the last value parsed from
	 * the field.
	 */
	int portBoxValue = -1;
	Vector allowedList = null;
	
	private void initializeLayout() {
		// Clears the panel first, so a second initialize rebuilds the layout instead of adding a
		// second copy of every component.
		Container container = (Container)this;
		container.removeAll();
		container.setLayout(new GridBagLayout());
		HostEditorPanel panel = getHostEditorPanel();
		JLabel titleLabel = new JLabel(panel.getTitle());
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		// REMAINDER ends the grid row, so each top-level component sits on its own row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		container.add(titleLabel, c);

		//description box
		
		JTextArea descriptionBox = new JTextArea(panel.getDescription());
		descriptionBox.setTabSize(2);
		descriptionBox.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(descriptionBox);
		c = new GridBagConstraints();
		c.insets = new Insets(5, 0, 0, 0);
		c.weightx = 1.0;
		// A weighty of 2.0 against 1.0 for the add/remove panel gives the description twice as
		// much of the spare height; the port row has no vertical weight and gets none.
		c.weighty = 2.0;
		c.fill = GridBagConstraints.BOTH;
		descriptionBox.setLineWrap(true);
		c.gridwidth = GridBagConstraints.REMAINDER;
		container.add(scrollPane, c);

		JPanel panelAddRem = new JPanel();
		panelAddRem.setLayout(new GridBagLayout());
		
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.insets = new Insets(5, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		container.add(panelAddRem, c);

		//IP box
		
		newIpBox = new JTextField();
		try {
			// Prefills the local host address as a suggested entry; if it cannot be resolved, the
			// field stays empty.
			newIpBox.setText(InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException e) {
		}
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		panelAddRem.add(newIpBox, c);
	
		addButton = new JButton("Add");
		c = new GridBagConstraints();
		c.insets = new Insets(0, 5, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		addButton.addActionListener(this);
		panelAddRem.add(addButton, c);

		//list
		allowedList = getHostEditorPanel().getUserRuleEntries();
		ipsList = new JList();
		ipsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		DefaultListModel dlm = new DefaultListModel();
		// Entries are copied into a separate list model, which is what the JList shows, so
		// actionPerformed must change the model and allowedList together.
		for (int i=0;i<allowedList.size();i++) {
			dlm.add(i, allowedList.get(i));
		}
		
		ipsList.setModel(dlm);
		scrollPane = new JScrollPane(ipsList);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.weightx = 1.0;
		panelAddRem.add(scrollPane, c);
		
		removeButton = new JButton("Remove");
		c = new GridBagConstraints();
		c.insets = new Insets(0, 5, 0, 0);
		// No fill is set here, so Remove keeps its preferred size, while Add is stretched
		// horizontally.
		c.gridwidth = GridBagConstraints.REMAINDER;

		removeButton.addActionListener(this);
		panelAddRem.add(removeButton, c);

		//Port number
		
		int proxyPort = getHostEditorPanel().getProxyPort();

		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(5, 0, 5, 0);
		c.weightx = 1.0;
		container.add(sep, c);
		
		JPanel panelPort = new JPanel();
		panelPort.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		container.add(panelPort, c);
		
		if (panel.isDisplayProxyPort()) {
			portStartLabel = new JLabel("Muse Proxy Server port ");
			c = new GridBagConstraints();
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 0.0;
			panelPort.add(portStartLabel, c);
			
			newPortBox = new JTextField(4);
			// Sets a 50 pixel minimum width so GridBagLayout does not shrink the 4-column field to
			// nothing when space is short.
			newPortBox.setMinimumSize(new java.awt.Dimension(50, (int)newPortBox.getMinimumSize().getHeight()));
			newPortBox.setDocument(new NumberDocument(1, 65535));
			// The text is set before the listener is added, so no document event fires for it; the
			// explicit portValChanged below fills in the status label.
			newPortBox.setText(proxyPort+"");
			newPortBox.getDocument().addDocumentListener(this);
			c = new GridBagConstraints();
			panelPort.add(newPortBox, c);

			portStatusLabel = new JLabel();
			c = new GridBagConstraints();
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			panelPort.add(portStatusLabel, c);
			
			portValChanged();
		}
	}
	
	@Override
	public void initialize(WizardBeanEvent event) {
		super.initialize(event);
		initializeLayout();
	}
	
	protected HostEditorPanel getHostEditorPanel() {
		return (HostEditorPanel)getPanel();
	}
	
	
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		
		if (src==removeButton) {
			// Selection is single, so only the first index matters; an empty selection or -1 means
			// there is nothing to remove.
			int [] indeces = ipsList.getSelectedIndices();
			if (indeces.length<=0 || indeces[0]<0) return;
			
			DefaultListModel dlm = (DefaultListModel)ipsList.getModel();
			dlm.remove(indeces[0]);
			
			allowedList.remove(indeces[0]);
			
			ipsList.repaint();
			// Keeps the selection at the same row, or on the row above when the last row was
			// removed. With 3 rows and index 2 removed, size 2 is not above 2, so row 1 is
			// selected. Removing the only row selects -1, which clears the selection.
			if (ipsList.getModel().getSize()>indeces[0]) {
				ipsList.setSelectedIndex(indeces[0]);
			}
			if (ipsList.getModel().getSize()<=indeces[0]) {
				ipsList.setSelectedIndex(indeces[0]-1);
			}
		} else if (src==addButton) {
			
			String newIp = newIpBox.getText();
			// The field is cleared before the check, so an empty field just returns. Unlike the
			// console form, the text is not checked for a dot.
			newIpBox.setText("");
			if (newIp.length()<=0) return;
			
			DefaultListModel dlm = (DefaultListModel)ipsList.getModel();
			dlm.add(dlm.getSize(), newIp);
			allowedList.add(newIp);
			
			// Scrolls to the new last row and selects it.
			ipsList.ensureIndexIsVisible(dlm.getSize()-1);
			ipsList.setSelectedIndex(dlm.getSize()-1);
		}
	}
	
	private void portValChanged() {
		// newPortBox is null when the port is hidden; portBoxValue then keeps its value.
		if (newPortBox!=null) {
			String newPort = newPortBox.getText();
			// Reset first so that an empty field reports -1 and does not keep the previous port.
			portBoxValue = -1;
			if (newPort.length()>0) {
				portBoxValue = Integer.parseInt(newPort);
				if (!getHostEditorPanel().isPortFree(portBoxValue)) {
					portStatusLabel.setText(" is occupied. Please choose another.");
				} else {
					portStatusLabel.setText(" is available.");
				}
			}
		}		
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
	    portValChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
	    portValChanged();
	}

	@Override
	public int getPortBoxValue() {
	    return portBoxValue;
	}

	@Override
	public Vector getHostEntries() {
	    return allowedList;
	}
	
	@Override
	public void exiting(WizardBeanEvent arg0) {
		super.exiting(arg0);
		
		HostEditorPanel hep = getHostEditorPanel();
		if (hep.isDisplayProxyPort()) {
			// Reads the text again instead of using portBoxValue; an empty field keeps the stored
			// port.
			String portText = newPortBox.getText();
			if (portText.length()>0) {
				int proxyPort = Integer.parseInt(portText);
				hep.setProxyPort(proxyPort);
			}
		}
		// The list goes back to the panel whether or not the port is shown.
		hep.setUserRuleEntries(allowedList);
	}
}
