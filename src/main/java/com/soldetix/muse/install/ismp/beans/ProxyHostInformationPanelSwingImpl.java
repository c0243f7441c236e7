/*
 * Shows a read-only wizard summary with four parts: the HTTP and HTTPS ports the proxy will listen
 * on and whether each is free now, the IP rules in effect, the IP rules removed, and a warning
 * when some user-added IP is not among the machine's local IPs. initialize builds the Swing
 * components once through jbInit, which lays them out and calls filltheComponents to read ports,
 * rule lists and the local-IP check from the ProxyHostInformationPanel bean. Later updates arrive
 * as string properties from the bean. "filltheLists" refills texts, visibility and sizes from
 * current bean data, and "custom_entered" revalidates and focuses the scroll pane.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** The panel where the user is notified on which port the proxy will listen and is given the list of hosts (IPs) that can "speak" with the Proxy.
 *  The hosts (IPs) are set by default to the IPs associated with this machine. The viewer can go back to previous panel and modify this information.
 */
public class ProxyHostInformationPanelSwingImpl extends DefaultSwingWizardPanelImpl
{
    private JLabel mxAddIPLabel = null;
    private JLabel mxRemoveIPLabel = null;
    private JScrollPane mxAddIPScrollPane = null;
    private JTextArea mxIPRulesAdded = null;
    private JTextArea mxIPRulesRemoved = null;
    private JScrollPane mxRemoveIPScrollPane = null;
    private JLabel mxWarning = null;
 
    private JScrollPane mxScrollPane = null;
    private JLabel mxTitle = null;
    private JLabel mxFlowLabelPanelDescription = null;
    private JPanel  mxWholeJPanel = null;
    
    /**
     * Replaced by the vectors the bean returns each time filltheComponents runs.
     */
    private Vector<String> ipsAdded = new Vector<String>();
    private Vector<String> ipsRemoved = new Vector<String>();

    /**
     * Both stay -1 until filltheComponents reads the port numbers from the bean.
     */
    int portNo = -1;
    int sslPortNo = -1;
    
    /**
     * Starts empty, so the description label is created blank until filltheComponents sets the
     * combined port text.
     */
    String panelDescriptionLabel = "";

    /**
     * Get the associated panel.
     * @return Panel.
     */
    protected ProxyHostInformationPanel getProxyHostInformationPanel() {
	// The cast holds only while this implementation is attached to a ProxyHostInformationPanel;
	// any other bean type throws ClassCastException.
	return (ProxyHostInformationPanel)getPanel();
    }
    
    /**
     * Initialization.
     * @param evt Event parameters.
     */
    public void initialize(WizardBeanEvent evt) {
	super.initialize(evt);
	// jbInit reads the bean's title and port data through getPanel, so it runs after the
	// superclass initialization.
	jbInit();
    }


    /**
     * Initialize the panel.
     */
    private void jbInit() {	
	mxWholeJPanel = new JPanel(new GridBagLayout());
	mxFlowLabelPanelDescription = new JLabel(panelDescriptionLabel);
	mxFlowLabelPanelDescription.setFont(new Font("Arial", Font.PLAIN, 12));

	
	mxAddIPLabel = new JLabel("The following IP rules were set:");
	mxRemoveIPLabel  = new JLabel("The following IP rules were removed:");	
	mxWarning = new JLabel("<html>Note that the IP(s) added are a subset of the IPs of the computer where <br>Muse Proxy is installed. This means you can only access Muse Proxy <br> Administrator Console and Muse Proxy Welcome page from this computer.<br>Add the set of IP(s) of all the computers from where you want to connect to <br>Muse Proxy.</html>");
	mxWarning.setFont(new Font("Arial", Font.BOLD, 12));
	// Stays hidden until filltheComponents finds a user-added IP that is not a local IP.
	mxWarning.setVisible(false);
	
	mxTitle = new JLabel(this.getProxyHostInformationPanel().getTitle());		
		
	// used to store the set of rules inserted by user
    mxIPRulesAdded = new JTextArea();
    mxIPRulesAdded.setRows(4);
    mxIPRulesAdded.setEditable(false);

    // stores all rules inserted by viewer
    mxAddIPScrollPane = new JScrollPane(mxIPRulesAdded, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    // A height of 60 px matches the 4-row default; filltheComponents enlarges the area to 8 rows
    // and 100 px when no warning is shown.
    mxAddIPScrollPane.setPreferredSize(new Dimension(300, 60));

    // used to store the set of rules removed by the viewer
    mxIPRulesRemoved = new JTextArea();
    mxIPRulesRemoved.setRows(4);
    mxIPRulesRemoved.setEditable(false);

    // stores all rules removed by viewer
    mxRemoveIPScrollPane = new JScrollPane(mxIPRulesRemoved, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    mxRemoveIPScrollPane.setPreferredSize(new Dimension(300, 60));
    
	// The removed-rules label and area start hidden; filltheComponents shows them once the bean
	// reports at least one removed IP.
	mxRemoveIPLabel.setVisible(false);
	mxRemoveIPScrollPane.setVisible(false);	
	
	   /**********************************
	    *  GUI Layout                    *
	    **********************************/
        Container mxRootContainer = getContentPane(); 

        mxRootContainer.setLayout(new GridBagLayout());
        mxScrollPane = new JScrollPane();
                
        
        mxWholeJPanel.add(mxTitle, new GridBagConstraints(0, 0, 1, 1, 1, 0
                    ,GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        // Row 1 has no components, so GridBagLayout gives it no height; the description starts at
        // row 2 and each later component takes the next row.
        int row = 2;
        mxWholeJPanel.add(mxFlowLabelPanelDescription, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 5), 0, 0));      
        row++;

        mxWholeJPanel.add(mxAddIPLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0
   	       	,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
              
        row++;
        // Vertical fill leaves the scroll pane at its preferred width of 300 instead of stretching
        // across the panel.
        mxWholeJPanel.add(mxAddIPScrollPane, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0
  	       	,GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(5,15,0,0), 0, 0));
        row++;
        mxWholeJPanel.add(mxRemoveIPLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        row++;
        mxWholeJPanel.add(mxRemoveIPScrollPane, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(5,15,0,0), 0, 0));
        row++;
        mxWholeJPanel.add(mxWarning,  new GridBagConstraints(0, row, 2, 1, 1.0, 0.0
    	       	,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 5), 0, 0));
       row++;
        
        // Runs before the layout is finished, so texts, visibility and the added-area size are set
        // before the first display; row now points one past the warning.
        filltheComponents();
        
        // An empty filler panel with vertical weight 1 takes all spare height, keeping the
        // components above packed at the top.
        mxWholeJPanel.add(new JPanel(), new GridBagConstraints(0, row, 2, 1, 0.0, 1.0
               ,GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
         
        // The whole content panel goes into a scroll pane that fills the root container, so long
        // labels or lists scroll rather than being cut off.
        mxScrollPane = new JScrollPane(mxWholeJPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        mxRootContainer.add(mxScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    /**
     * Executed when the user enter the panel.
     */
    public void customEntered() {
        this.validate();
        mxScrollPane.requestFocus();
    }

    /**
     * Fill the lists with the values received from the bean.
     */
    public void filltheComponents(){	
    	
    	// Ports are reread from the bean on every call, so a changed port shows up after a
    	// "filltheLists" refresh.
    	portNo = this.getProxyHostInformationPanel().getProxyPort();
    	sslPortNo =  this.getProxyHostInformationPanel().getSSLProxyPort();
    	
    	// The HTTP part opens the html tag and the HTTPS part closes it, so the text is valid HTML
    	// only once both are joined. For a free port 8080 this part reads "...listen is: 8080.
    	// This port is <br>available for use at this time.<br>".
    	String portDescriptionLabel = "<html>"+"The HTTP port number on which Muse Proxy will listen is:"+" "+portNo+". This port is ";
    	if(this.getProxyHostInformationPanel().isPortFreeMultipleIPs(portNo))
    		portDescriptionLabel += "<br>available for use at this time.<br>";
    	else
    		portDescriptionLabel += "<br>not available for use at this time. Make sure this port will be free when <br>starting Muse Proxy or go back and choose another one.<br>";
    	
    	String sslPortDescription = "";
    	sslPortDescription += "The HTTPS port number on which Muse Proxy will listen is:"+" "+sslPortNo+". This port is ";
    	if(this.getProxyHostInformationPanel().isPortFreeMultipleIPs(sslPortNo))
    		sslPortDescription += "<br>available for use at this time.</html>";
    	else
    		sslPortDescription += "<br>not available for use at this time. Make sure this port will be free when <br>starting Muse Proxy or go back and choose another one.</html>";
    	
    	 panelDescriptionLabel = portDescriptionLabel + sslPortDescription;
 		 mxFlowLabelPanelDescription.setText(panelDescriptionLabel);
   	
    	// Cleared first because append would otherwise add to the entries from an earlier fill.
    	this.mxIPRulesAdded.setText("");
    	// list the allowed hosts (IPs), most recent first
    	ipsAdded = ((ProxyHostInformationPanel)getPanel()).getAllowAllEntries();
    	int n = ipsAdded.size();
        // Walks the vector from its end, so entries [a, b, c] appear as c, b, a, one per line.
        for(int i = n-1; i >= 0; i--){
            String statusLogEntry = ipsAdded.get(i);
            this.mxIPRulesAdded.append(statusLogEntry+"\n");
    	}
    	
    	// Trimming drops the newline left by the last append, so the area has no empty last line.
    	this.mxIPRulesAdded.setText(this.mxIPRulesAdded.getText().trim());
    	
    	// display (RemoveRule panel) the list of hosts (IP) removed by the user
    	ipsRemoved = ((ProxyHostInformationPanel)getPanel()).getIPRemoved();
    	if(ipsRemoved.size() > 0)
    	{
    		this.mxRemoveIPLabel.setVisible(true);
    		this.mxRemoveIPScrollPane.setVisible(true);
    	}
    	this.mxIPRulesRemoved.setText("");
    	// Removed IPs are listed in the bean's order, unlike the reversed added list.
    	for( String statusLogEntry : ipsRemoved )
			this.mxIPRulesRemoved.append(statusLogEntry+"\n");
		this.mxIPRulesRemoved.setText(this.mxIPRulesRemoved.getText().trim());	
    	
		// If some user-added IP is not local, the warning shows and the added area stays at 4 rows
		// and 60 px. Otherwise the warning is hidden and the area grows to 8 rows and 100 px.
		if(!((ProxyHostInformationPanel)getPanel()).areAllUserAddedIPsAmongLocalIPs())
		{	mxWarning.setVisible(true);
			mxIPRulesAdded.setRows(4);
			mxAddIPScrollPane.setPreferredSize(new Dimension(300, 60));
		}
		else
		{
			mxWarning.setVisible(false);
			mxIPRulesAdded.setRows(8);
			mxAddIPScrollPane.setPreferredSize(new Dimension(300, 100));
			
		}
    }
    
    /**
     * Executed when the user exit this panel.
     * @param evt Event parameters.
     */
    public void exiting(WizardBeanEvent evt) {
	   super.exiting(evt);   
    }
    
    /**
     * Executed when select a field.
     * @param param Parameters.
     */
    public void selectField(String param) {
	super.selectField(param);
    }
    
    /**
     * Executed when a property change.
     * @param property Parameters.
     */
    public void propertyChanged(String property) {
        // Property names that match no branch fall through and do nothing.
        SwingWizardUI ui = (SwingWizardUI)getWizard().getUI();
        if (property.equals("start_waiting")) {
	    ui.setBusy();
        }
        else if (property.equals("finish_waiting")) {
	    ui.clearBusy();
        }

        else if (property.equals("start_busy_cursor")) {
	    ui.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        }

        else if (property.equals("finish_busy_cursor")) {
	    ui.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

        else if (property.equals("enable_next_button")) {
	   setNextButtonEnabled(true);
        }

        else if (property.equals("disable_next_button")) {
	   setNextButtonEnabled(false);
        }

        else if (property.equals("custom_entered")) {
	    customEntered();
        } 
        else if (property.equals("filltheLists")) {
        	// Re-reads ports, rule lists and the local-IP check, updating the components built in
        	// jbInit.
        	filltheComponents();
        }
    }


    /**
     * Set the state of the Next button.
     * @param b If b then the next button is enabled.
     */
    private void setNextButtonEnabled(boolean b) {
    	SwingWizardUI ui = (SwingWizardUI)getWizard().getUI();
    	// Acts on the wizard's shared Next button, not on a component of this panel.
    	ui.getNavigationController().next().setEnabled(b);
    }
    
}
