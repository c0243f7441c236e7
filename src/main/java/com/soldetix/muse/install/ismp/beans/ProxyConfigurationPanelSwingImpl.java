/*
 * Swing editor for the proxy port. initialize fetches the panel and its ProxyConfigurator, then
 * builds a single labelled text field. commitChanges parses the field and passes the number to the
 * configurator, reporting the outcome in dialogs, and initializeValues reloads the field from the
 * configurator. The order in initialize matters: initializeLayout reads the port description from
 * cfgPanel, and the commit and reload methods use proxyConfigurator.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.ProxyConfigurator;
import com.soldetix.muse.install.ismp.NumberDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanEvent;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * This class is a Muse Proxy-specific implementation of {@link com.soldetix.muse.install.ismp.beans.ConfigurationPanelSwingImpl}.
 */
public class ProxyConfigurationPanelSwingImpl extends ConfigurationPanelSwingImpl
{

  public ProxyConfigurationPanelSwingImpl()
  {}
  
  public void initialize(WizardBeanEvent event)
  {
    super.initialize(event);    
            
    // Must be set before initializeLayout, which calls getProxyPortDescr on it.
    cfgPanel = getThisConfigurationPanel();
    proxyConfigurator = cfgPanel.getProxyConfigurator();



    initializeLayout();
  }
  
  protected ProxyConfigurationPanel getThisConfigurationPanel()
  {
    return (ProxyConfigurationPanel) getPanel();
  }
  


  ProxyConfigurationPanel cfgPanel = null;
  ProxyConfigurator proxyConfigurator = null;



  private  JTextField proxyPortBox = null;
 
  
  protected void initializeLayout()
  {
    super.initializeLayout();
    
    configsPanel.setLayout(new GridBagLayout());

    // create label and editor components
    Component[] labels = new Component[1];
    Component[] editors = new Component[1];

    labels[0] = new JLabel("Port:");
    // The chained assignment keeps a field reference so commitChanges and initializeValues can
    // reach the editor.
    editors[0] =	proxyPortBox = new JTextField();
    // The label and the editor share the same description text.
    componentDescriptions.put(labels[0],cfgPanel.getProxyPortDescr());
    componentDescriptions.put(editors[0],cfgPanel.getProxyPortDescr());

    // Restricts typed input to numbers between 1 and 65535, the TCP port range.
    proxyPortBox.setDocument(new NumberDocument(1, 65535));

    // deploy components to panel
    deployLayout(configsPanel, labels, editors);



  }
  
  protected void commitChanges()
  {
    int proxyPort;
    boolean commited;
    
    try
    {
      // An empty field throws here, so the user gets a prompt and the configurator is left
      // unchanged.
      proxyPort = Integer.parseInt(proxyPortBox.getText());
      commited = true;
    }
    catch (NumberFormatException e)
    {
		JOptionPane.showMessageDialog(this, "Please complete all necessary fields", "Error",
						  JOptionPane.ERROR_MESSAGE);
		return;		
    }
            
    try
    {      
      proxyConfigurator.setPort(proxyPort);
    } 
    catch (ConfigurationException e)
    {
        Util.processException(getWizard().getServices(), this, e, "err");
	  	JOptionPane.showMessageDialog(this, e.getMessage(), "Error",
							  JOptionPane.ERROR_MESSAGE);
      commited = false;      	
    }    
    // Runs even when setPort failed, so the field always shows what the configurator holds after
    // the attempt.
    initializeValues();
    
    if(commited)
    {
	JOptionPane.showMessageDialog(this, "Your changes were commited.", "Changes commited.",
								  JOptionPane.INFORMATION_MESSAGE);		
    }
  }
  
  public void initializeValues()
  {
    proxyPortBox.setText(""+proxyConfigurator.getPort());      
  }


  // test main
  public static void main(String[] args)
  {

    // Standalone harness: a 600x400 frame that ends the JVM when closed.
    JFrame myFrame= new JFrame();
    ProxyConfigurationPanelSwingImpl panel = new ProxyConfigurationPanelSwingImpl();
    
    myFrame.setContentPane(panel);
    panel.initialize(null);
    
    myFrame.setBounds(100,100,600,400);
    myFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    myFrame.setVisible(true);
  }

}
