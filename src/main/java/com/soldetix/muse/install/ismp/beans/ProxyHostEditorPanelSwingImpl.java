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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implementation of the ProxyHostEditorPanel custom wizard panel in a Swing environment
 * 
 * @see com.soldetix.muse.install.ismp.beans.ProxyHostEditorPanelCommonImpl
 */
public class ProxyHostEditorPanelSwingImpl extends DefaultSwingWizardPanelImpl
        implements ActionListener, DocumentListener, ProxyHostEditorPanelCommonImpl
{

    /**
     * List used to show currently defined hosts
     */
    private JList ipsList = null;

    
    /**
     * Textbox used to input a new host name/ip
     */
    private JTextField newIpBox = null;
    
    
    /**
     * The "Add new host" button
     */
    private JButton addButton = null;
    
    /**
     * The "Remove a host" button
     */
    private JButton removeButton = null;
    
    /**
     * The PORT number textBox
     */
    private JTextField newPortBox = null;

    /**
     * The SSL port number textBox
     */
    private JTextField newSSLPortBox = null;
    
    /**
     * The label next to the PORT number
     */
    JLabel portStartLabel = null;

    
    /**
     * The label next to the SSL PORT number
     */
    JLabel portSSLStartLabel = null;

    /**
     * The PORT number status label 
     */
    JLabel portStatusLabel = null;

    /**
     * The SSL PORT number status label 
     */
    JLabel sslPortStatusLabel = null;

    /**
     * The PORT number selected by the user 
     */
    int portBoxValue = -1;

    /**
     * The SSL PORT number selected by the user 
     */
    int sslPortBoxValue = -1;

    /**
     * The hosts that are allowed to make requests through the proxy
     */
    Vector allowedList = null;
    
    
    
    /**
     * Initializes the panel's layout
     */
    private void initializeLayout() {
        Container container = this;
        removeAll();
        container.setLayout(new GridBagLayout());

        ProxyHostEditorPanel panel = getProxyHostEditorPanel();
        
        JLabel titleLabel = new JLabel(panel.getTitle());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        container.add(titleLabel, c);

        JTextArea descriptionBox =
            new JTextArea(panel.getDescription());
        descriptionBox.setTabSize(2);
        descriptionBox.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(descriptionBox);
        c = new GridBagConstraints();
        c.insets = new Insets(5, 0, 0, 0);
        c.weightx = 1.0;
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

        newIpBox = new JTextField();
        //set the localhost (by address) as default if it is not already listed
        try{
            // Suggests this machine's address in the input box only when the current rule list
            // does not already contain it. If the local host cannot be resolved, the box stays
            // empty.
            if (!getProxyHostEditorPanel().getUserRuleEntries(getProxyHostEditorPanel().getUserRuleID()).contains(InetAddress.getLocalHost().getHostAddress())){
                newIpBox.setText(InetAddress.getLocalHost().getHostAddress());
            }
        }catch(UnknownHostException uhe){
            // do nothing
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

        // allowedList is the same Vector used in the localhost check above, and it is handed back
        // to the panel on exit. Add and Remove change it directly, so both must keep it and the
        // list model holding the same entries.
        allowedList = getProxyHostEditorPanel().getUserRuleEntries(getProxyHostEditorPanel().getUserRuleID());

        ipsList = new JList();
        ipsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        DefaultListModel dlm = new DefaultListModel();
        // the entries are shown in reverse order
        int n=allowedList.size();
        for (int i = n-1; i >= 0; i--){
            // Fills the model back to front: with n=3, allowedList[2] goes to row 0 and
            // allowedList[0] to row 2, so the list shows the newest entry first. The model and
            // allowedList therefore hold the same values in opposite order, and rows map back to
            // allowedList by value, not by index.
            dlm.add(n-(i+1), allowedList.get(i));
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
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.NORTHWEST;
        removeButton.addActionListener(this);
        panelAddRem.add(removeButton, c);        
        
        int proxyPort = getProxyHostEditorPanel().getProxyPort();

        //------------------------------
        JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(5, 0, 5, 0);
        c.weightx = 1.0;
        container.add(sep, c);
        
        JPanel      panelPort   = new JPanel();
        JScrollPane mxPortJScrollPane  = new JScrollPane(panelPort
                                                        , JScrollPane.VERTICAL_SCROLLBAR_NEVER
                                                        , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panelPort.setLayout(new GridBagLayout());
        
        c = new GridBagConstraints();
        c.weightx = 1.0;
        c.weighty = 2.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 18;
        container.add(mxPortJScrollPane, c);

        // add the label for PORT number
        portStartLabel = new JLabel("Choose the HTTP port number for Muse Proxy to listen on: ");
        c           = new GridBagConstraints();
        c.anchor    = GridBagConstraints.WEST;
        c.weightx   = 0.0;
        panelPort.add(portStartLabel,c);

        // add the textbox for PORT number
        newPortBox = new JTextField(4);
        newPortBox.setMinimumSize(new Dimension(50, (int)newPortBox.getMinimumSize().getHeight()));
        // NumberDocument keeps the field to numbers from 1 to 65535. It is set before setText, so
        // the initial port goes through the same limits.
        newPortBox.setDocument(new NumberDocument(1, 65535));
        newPortBox.setText(proxyPort + "");
        // The listener is attached after setText, so loading the initial value fires no event.
        // portValChanged is called once by hand below for that reason.
        newPortBox.getDocument().addDocumentListener(this);
        c   = new GridBagConstraints();
        panelPort.add(newPortBox,c);
    
        // add the status label of the PORT number
        portStatusLabel = new JLabel();
        c           = new GridBagConstraints();
        c.anchor    = GridBagConstraints.WEST;
        c.weightx   = 1.0;
        c.fill      = GridBagConstraints.HORIZONTAL;
        panelPort.add(portStatusLabel, c);
        
        // check the PORT number selected by the user
        portValChanged();

        // add the label for SSL PORT number
        portSSLStartLabel = new JLabel("Choose the HTTPS port number for Muse Proxy to listen on: ");
        c           = new GridBagConstraints();
        c.anchor    = GridBagConstraints.WEST;
        c.weightx   = 0.0;
        c.gridy     = 1;
        panelPort.add(portSSLStartLabel,c);

        // add the textbox for SSL PORT number
        newSSLPortBox = new JTextField(4);
        // The height comes from newPortBox, so both port fields get the same minimum size.
        newSSLPortBox.setMinimumSize(new Dimension(50, (int)newPortBox.getMinimumSize().getHeight()));
        newSSLPortBox.setDocument(new NumberDocument(1, 65535));
        newSSLPortBox.setText(getProxyHostEditorPanel().getSSLProxyPort() + "");
        // The SSL field uses this same listener. insertUpdate and removeUpdate only call
        // portValChanged, so edits here never refresh sslPortBoxValue after the one call during
        // layout.
        newSSLPortBox.getDocument().addDocumentListener(this);
        c           = new GridBagConstraints();
        c.gridy     = 1;
        c.insets    = new Insets(5, 0, 5, 0);
        panelPort.add(newSSLPortBox,c);
    
        // add the status label of the SSL PORT number
        sslPortStatusLabel = new JLabel();
        c           = new GridBagConstraints();
        c.anchor    = GridBagConstraints.WEST;
        c.weightx   = 1.0;
        c.fill      = GridBagConstraints.HORIZONTAL;
        panelPort.add(sslPortStatusLabel, c);

        // check the SSL PORT number selected by the user
        sslPortValChanged();
    }
    
    /** this method is called when the wizard panel is about to initialize
     *  and display itself. 
     */
    public void initialize (WizardBeanEvent evt)
    {
        // The layout is rebuilt on each initialize, since removeAll clears earlier components. The
        // list is reloaded from the panel's stored rule entries every time.
        super.initialize(evt);
        
        initializeLayout();
    }
    
    /** the panel that this class implements for this wizard.
     */
    protected ProxyHostEditorPanel getProxyHostEditorPanel() {
        return ((ProxyHostEditorPanel) getPanel());
    }

    /**
     * Handles the "Add" and "Remove" buttons
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == removeButton ) {
            int[] indeces = ipsList.getSelectedIndices();
            // A click with nothing selected gives an empty array or a negative index, and the
            // click is ignored. Only the first selected index is used, since the list allows
            // single selection.
            if (indeces.length <= 0 || indeces[0] < 0) {
                return;
            }
            DefaultListModel dlm =(DefaultListModel)ipsList.getModel();
            Object removed = dlm.remove(indeces[0]);
            
            // Removes by value, not by index, because the model's row order is the reverse of
            // allowedList. With duplicate entries, Vector.remove drops the first equal element,
            // which need not be the one chosen in the list.
            allowedList.remove(removed);
            ipsList.repaint();
            // Moves the selection to the row that took the removed row's place. If the last row
            // was removed, the next check selects the row above it. When the list becomes empty
            // this is index -1, which clears the selection.
            if (ipsList.getModel().getSize() > indeces[0]) {
                ipsList.setSelectedIndex(indeces[0]);
            }
            if (ipsList.getModel().getSize() <= indeces[0]) {
                ipsList.setSelectedIndex(indeces[0] -1);
            }
        } else if(src == addButton) {

            String newIp = newIpBox.getText();
            // The box is cleared before the length check, so an empty entry is simply dropped. The
            // text is added as typed, with no trimming, format check or duplicate check.
            newIpBox.setText("");
            if (newIp.length() <= 0) {
                return;
            }
            DefaultListModel dlm =(DefaultListModel)ipsList.getModel();
            
            // New hosts go to the end of the model and also the end of allowedList. Entries added
            // here sit at the bottom, while the loaded entries are shown in reverse.
            dlm.add(dlm.getSize(), newIp);
            allowedList.add(newIp);
            ipsList.ensureIndexIsVisible(dlm.getSize()-1);
            ipsList.setSelectedIndex(dlm.getSize()-1);
            
        } 
    }
    
    /**
     * 
     * Check user choice of the port number
     */
    private void portValChanged() {
        // Returns early when called before initializeLayout has created the field.
        if (newPortBox == null) return;
    
        String newPort = newPortBox.getText();
        // An empty field gives -1. The status label is cleared only when the field has text.
        portBoxValue = -1;
        if (newPort.length() > 0) {
            portBoxValue = Integer.parseInt(newPort);
            portStatusLabel.setText("");
        }
    }

    /**
     * 
     * Check user choice of the SSL port number
     */
    private void sslPortValChanged() {
        if (newSSLPortBox == null) return;
    
        String newPort = newSSLPortBox.getText();
        sslPortBoxValue = -1;
        if (newPort.length() > 0) {
            sslPortBoxValue = Integer.parseInt(newPort);
            sslPortStatusLabel.setText("");
        }
    }

    /**
     * Attribute changes do not alter the text, so no port check is needed.
     */
    public void changedUpdate(DocumentEvent e) {
        
    }

    public void insertUpdate(DocumentEvent e) {
        portValChanged();            
    }

    public void removeUpdate(DocumentEvent e) {
        portValChanged();
    }

    /**
     * Returns -1 when the HTTP port field is empty.
     */
    public int getPortBoxValue() {
        return portBoxValue;
    }

    
    public java.util.Vector getHostEntries(){
        return allowedList;
    }

    
    /**
     * called to save the values set when the panel is exited
     */
    public void exiting(WizardBeanEvent arg0) {
        super.exiting(arg0);
        
        ProxyHostEditorPanel hep = getProxyHostEditorPanel();
        if (hep.isDisplayProxyPort()){
            // store the PORT number
            if (newPortBox.getText().length() > 0) {
                int proxyPort = Integer.parseInt(newPortBox.getText());
                hep.setProxyPort(proxyPort);
            }
            
            // store the SSL PORT number
            if (newSSLPortBox.getText().length() > 0) {
                int sslProxyPort = Integer.parseInt(newSSLPortBox.getText());
                hep.setSSLProxyPort(sslProxyPort);
            }
        }
        hep.setUserRuleEntries( allowedList );
    }
}
