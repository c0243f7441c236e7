/*
 * AWT user interface for HostEditorPanel. It shows a title, the panel description, an entry field
 * with add and remove buttons beside a list of allowed entries, and, when the panel displays the
 * port, a port field with a status label. The list is filled from the panel's getUserRuleEntries,
 * and allowedList holds that same vector. Add and remove therefore change the vector and the AWT
 * list together and keep their indexes aligned. Each change to the port text rechecks whether the
 * port can be bound. On exiting, the port and the list are handed back to the panel, whose
 * queryExit writes them.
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

public class HostEditorPanelAWTImpl extends DefaultAWTWizardPanelImpl implements ActionListener,
                        HostEditorPanelCommonImpl, TextListener {
    
    /**
     * List box.
     */
    private List ipsList = null;
    
    /**
     * Text box for ip/name input.
     */
    private TextField newIpBox = null;
    
    /**
     * The add button.
     */
    private Button addButton = null;
    
    /**
     * The remove button.
     */
    private Button removeButton = null;
    
    
    /**
     * Text box for port number input.
     */
    private TextField newPortBox = null;
    
    /**
     * The 'Muse Proxy Server port' label.
     */
    Label portStartLabel = null;
    
    /**
     * Status label at the right of the port box.
     */
    Label portStatusLabel = null;
    
    /**
     * The value <code>int</code> of the proxy port.
     * You can call isPortFree() method on this value, to know wether the port is free or not.
     */
    int portBoxValue = -1;
    
    
    /**
     * Clears the container before adding components, so a second call rebuilds the layout instead
     * of adding a second copy.
     */
    private void initializeLayout() {
  
        Container container = this;
        container.removeAll();
        container.setLayout(new GridBagLayout());
        
        HostEditorPanel panel = getHostEditorPanel();
        
        Label titleLabel = new Label(panel.getTitle());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        container.add(titleLabel, c);
        
        TextArea descriptionBox = new TextArea(panel.getDescription(),0,0,TextArea.SCROLLBARS_VERTICAL_ONLY);
        c = new GridBagConstraints();
        c.insets = new Insets(5,0,0,0);
        c.weightx = 1;
        c.weighty = 2;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        container.add(descriptionBox, c);
        
        Panel panelAddRem = new Panel();
        panelAddRem.setLayout(new GridBagLayout());
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.insets = new Insets(5,0,0,0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        container.add(panelAddRem, c);
        
        newIpBox = new TextField();
        try{
            // Prefills the entry field with this machine's IP address. If the host cannot be
            // resolved, the field starts empty.
            newIpBox.setText(InetAddress.getLocalHost().getHostAddress());
        }
        catch(UnknownHostException e){}
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panelAddRem.add(newIpBox, c);
        
        addButton = new Button("Add");
        c = new GridBagConstraints();
        c.insets = new Insets(0,5,0,0);
        addButton.addActionListener(this);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        panelAddRem.add(addButton, c);
        // allowedList is the panel's own vector, not a copy, so edits made here reach the panel
        // even before exiting passes it back.
        allowedList = getHostEditorPanel().getUserRuleEntries();
        ipsList = new List();
        for(int i = 0; i < allowedList.size(); i++) {
            ipsList.add((String)allowedList.get(i));
        }
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx = 1;
        panelAddRem.add(ipsList, c);
        
        removeButton = new Button("Remove");
        c = new GridBagConstraints();
        c.insets = new Insets(0,5,0,0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        removeButton.addActionListener(this);
        panelAddRem.add(removeButton, c);
      
        // This may read the proxy file when no port is known yet, and it runs even when the port
        // field is hidden.
        int proxyPort = getHostEditorPanel().getProxyPort();
        Panel panelPort = new Panel();
        panelPort.setLayout(new GridBagLayout());
        c = new GridBagConstraints();
        c.weightx = 1;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        container.add(panelPort, c);
        
        if(panel.isDisplayProxyPort()) {
        
            portStartLabel = new Label("Muse Proxy Server port ");
            c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 0;
            panelPort.add(portStartLabel, c);
        
            newPortBox = new TextField();
            // Attaches NumberTextValue with bounds 1 and 65535 to the port field.
            new NumberTextValue(newPortBox,1,65535);
            newPortBox.addTextListener(this);
            newPortBox.setText(proxyPort+"");
            c = new GridBagConstraints();
            panelPort.add(newPortBox, c);
    
            portStatusLabel = new Label();
            c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            panelPort.add(portStatusLabel, c);
            // Sets the status label for the initial port value.
            portValChanged();
        }
    }
    
    /**
     * Initialize me.
     */
    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        initializeLayout();
    }
    
    protected HostEditorPanel getHostEditorPanel() {
        return (HostEditorPanel)getPanel();
    }
    
    /**
     * Button manipulator.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if(src == removeButton) {
            // Only the first selected index is removed. The same index serves both the vector and
            // the AWT list because both were filled in the same order.
            int[] indeces = ipsList.getSelectedIndexes();
            if(indeces.length <= 0) { return; }
            if(indeces[0] < 0) { return; }
            allowedList.remove(indeces[0]); ipsList.remove(indeces[0]);
        }
        else if(src == addButton) {
            String newIp = newIpBox.getText();
            // The field is cleared before the check, so empty input does nothing else. Duplicates
            // are not filtered here.
            newIpBox.setText("");
            if(newIp.length() <= 0) { return; }
            allowedList.add(newIp); ipsList.add(newIp);
            ipsList.select(ipsList.getItemCount() - 1);
        }
    }
    
    /**
     * Parses the port text and shows whether isPortFree can bind it. Empty text leaves
     * portBoxValue at its previous value. Example: the text 8080 with that port unbound sets
     * portBoxValue to 8080 and the label to " is available."
     */
    private void portValChanged() {
        if(newPortBox != null) {
            String newPort = newPortBox.getText();
            if(newPort.length() > 0) {
                portBoxValue = Integer.parseInt(newPort);
            
                if(!getHostEditorPanel().isPortFree(portBoxValue))
                    portStatusLabel.setText(" is occupied. Please choose another.");
                else
                    portStatusLabel.setText(" is available.");
            }
        }
    }
    
    public void textValueChanged(TextEvent e) {
        portValChanged();
    }
    
    /**
     * Returns the value of the proxy port<br>
     * You can call isPortFree() method on this value to know wether the port is free or not.
     */
    public int getPortBoxValue() {
        return portBoxValue;
    }
    
    /**
     * Shared with the panel; it is set in initializeLayout and returned by getHostEntries.
     */
    Vector allowedList = null;
    public Vector getHostEntries() {
        return allowedList;
    }
    
    /**
     * Exit me. Pass the entered port and the allowed list to the panel.
     */
    public void exiting(WizardBeanEvent arg0) {
        // The port is passed to the panel only when its field is shown and not empty. The entry
        // list is always passed.
        super.exiting(arg0);
        HostEditorPanel hep = getHostEditorPanel();
        // isDisplayProxyPort is checked first because newPortBox exists only when the port field
        // was built.
        if(hep.isDisplayProxyPort() && newPortBox.getText().length() > 0) {
            int proxyPort = Integer.parseInt(newPortBox.getText());
            hep.setProxyPort(proxyPort);
        }
        hep.setUserRuleEntries(allowedList);
    }
}
