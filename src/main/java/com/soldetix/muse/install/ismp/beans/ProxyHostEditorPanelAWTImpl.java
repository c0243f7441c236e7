/*
 * Builds and runs the AWT form of the proxy host editor wizard panel. initialize rebuilds the
 * layout from the ProxyHostEditorPanel bean: a title, a description, a text box prefilled with the
 * local address, a list of allowed entries and, when the bean asks for it, a port box. Add and
 * Remove clicks change the shared allowedList Vector and the on-screen List in step, and edits to
 * the port text keep portBoxValue current. exiting writes the port (when shown) and the edited
 * entries back to the bean, so initialize has to run before exiting.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.NumberTextValue;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;

import java.awt.Button;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 *  Customized panel to edit the allowed host entries and the proxy port.
 */

public class ProxyHostEditorPanelAWTImpl
	extends DefaultAWTWizardPanelImpl
	implements ActionListener,HostEditorPanelCommonImpl,
TextListener
{

	/**
	 * Mirrors allowedList entry by entry; both are changed together, so a selected index in this
	 * list addresses the same entry in the Vector.
	 */
	private List ipsList = null;
	private TextField newIpBox = null;
	private Button addButton = null;
	private Button removeButton = null;
	private TextField newPortBox = null;

	Label portStartLabel = null;
	Label portStatusLabel = null;
	/**
	 * Last port parsed from newPortBox; it stays -1 when the port box is not displayed.
	 */
	int portBoxValue = -1;

	private void initializeLayout()
	{
		Container pane = this;
		// Clearing first lets initialize run more than once without stacking duplicate components;
		// every component field is replaced by the rebuild.
		pane.removeAll();

		pane.setLayout(new GridBagLayout());

		ProxyHostEditorPanel panel = getProxyHostEditorPanel();

		//add the title
		Label titleLabel = new Label(panel.getTitle());
		GridBagConstraints c = new GridBagConstraints();
		c.fill =  GridBagConstraints.HORIZONTAL;
		c.gridwidth =GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		pane.add(titleLabel,c);

		//add the description string
		TextArea descriptionBox= new TextArea(panel.getDescription(),0,0,TextArea.SCROLLBARS_VERTICAL_ONLY);
		c = new GridBagConstraints();
		c.insets = new Insets(5,0,0,0);
		c.weightx = 1.0;
		c.weighty = 2.0;
		c.fill =  GridBagConstraints.BOTH;
		c.gridwidth =GridBagConstraints.REMAINDER;
		pane.add(descriptionBox,c);

		//add a panel for the add and remove rows
		Panel panelAddRem = new Panel();
		panelAddRem.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.fill =  GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.insets = new Insets(5,0,0,0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		pane.add(panelAddRem,c);


		//and the components for the add row
		newIpBox = new TextField();
		// Prefills the box with the local host's address; if that cannot be resolved the box is
		// left empty.
		try{
			newIpBox.setText(InetAddress.getLocalHost().getHostAddress());
		}
		catch(UnknownHostException uhex){}

		c = new GridBagConstraints();
		c.fill =  GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		panelAddRem.add(newIpBox,c);


		addButton = new Button("Add");
		c = new GridBagConstraints();
		c.insets = new Insets(0,5,0,0);
		addButton.addActionListener(this);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill =  GridBagConstraints.HORIZONTAL;
		panelAddRem.add(addButton,c);

		//and a list for the ips
		allowedList = getProxyHostEditorPanel().getUserRuleEntries("administrator");
		ipsList = new List();
		for(int i=0;i<allowedList.size();i++)
			ipsList.add((String)allowedList.get(i));

		c = new GridBagConstraints();
		c.fill =  GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.weightx = 1.0;
		panelAddRem.add(ipsList,c);

		removeButton = new Button("Remove");
		c = new GridBagConstraints();
		c.insets = new Insets(0,5,0,0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		removeButton.addActionListener(this);
		panelAddRem.add(removeButton,c);

		//add the port number entry
		int proxyPort = getProxyHostEditorPanel().getProxyPort();

		Panel panelPort = new Panel();
		panelPort.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.weightx = 1.0;
		c.fill =  GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		pane.add(panelPort,c);

		if ( panel.isDisplayProxyPort())
		{
			portStartLabel = new Label("Muse Proxy port ");
			c = new GridBagConstraints();
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 0.0;
			panelPort.add(portStartLabel,c);

			newPortBox = new TextField();
			// Constructed with the port field and the bounds 1 and 65535; the instance itself is
			// not stored.
			new NumberTextValue(newPortBox,1,65535);
			newPortBox.addTextListener(this);
			newPortBox.setText(proxyPort+"");

			c = new GridBagConstraints();
			panelPort.add(newPortBox,c);

			portStatusLabel = new Label();

			c = new GridBagConstraints();
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1.0;
			c.fill = c.HORIZONTAL;
			panelPort.add(portStatusLabel,c);
			// Parses the initial port right away so portBoxValue is set before any text event
			// arrives; for example, a bean port of 8080 gives portBoxValue 8080.
			portValChanged();
		}

	}

	public void initialize(WizardBeanEvent event)
	{
		super.initialize(event);
		initializeLayout();
	}


	protected ProxyHostEditorPanel getProxyHostEditorPanel()
	{
		return (ProxyHostEditorPanel) getPanel();
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if ( src == removeButton)
		{
			// Only the first selected index is removed; with no selection the array is empty and
			// nothing changes.
			int[] indeces = ipsList.getSelectedIndexes();
			if (indeces.length<=0 || indeces[0]<0)
				return ;
			allowedList.remove(indeces[0]);
			ipsList.remove(indeces[0]);
		}
		else if ( src == addButton)
		{
			String newIp = newIpBox.getText();
			// The box is cleared before the empty check, and the text is added as typed, with no
			// trimming, format or duplicate check.
			newIpBox.setText("");
			if ( newIp.length()<=0)
				return;
			allowedList.add(newIp);
			ipsList.add(newIp);
			// Selects the new last item so the added entry shows as the current selection.
			ipsList.select( ipsList.getItemCount()-1);
		}
	}

	private void portValChanged()
	{
		if ( newPortBox != null)
		{
			String newPort = newPortBox.getText();
			// Empty text leaves the previous value in place; for example, clearing "8080" and then
			// typing "9" moves portBoxValue from 8080 to 8080 to 9.
			if ( newPort.length() > 0)
			{
				portBoxValue = Integer.parseInt(newPort);
			}

		}
	}

	public void textValueChanged(TextEvent e)
	{
		portValChanged();
	}

	public int getPortBoxValue()
	{
		return portBoxValue;
	}

	Vector allowedList = null;

	/**
	 * Returns the live Vector the panel edits, not a copy, and null before initialize.
	 */
	public Vector getHostEntries() {
		return allowedList;
	}

	public void exiting(WizardBeanEvent arg0)
	{
		super.exiting(arg0);
		ProxyHostEditorPanel hep = getProxyHostEditorPanel();
		// The port is written only when the port box was built, so in the other case the -1
		// default never reaches the bean.
		if ( hep.isDisplayProxyPort())
		{
			// Uses the last parsed port, so an emptied port box keeps the previous value.
			int proxyPort = portBoxValue;
			hep.setProxyPort( proxyPort);
		}


		hep.setUserRuleEntries(allowedList);
	}


}
