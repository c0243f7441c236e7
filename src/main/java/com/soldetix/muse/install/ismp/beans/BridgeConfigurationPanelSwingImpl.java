/*
 * Swing page of the installer wizard that edits a bridge's network settings through the
 * BridgeConfigurator held by the backing BridgeConfigurationPanel: the optional client host and
 * port, the ICE host and ports, the navigation manager host, port and mode, and the
 * secure-connection flag with its certificate panel. initialize fetches the panel and configurator
 * before building the layout. entering reloads the fields from the configurator each time the page
 * is shown. commitChanges parses the fields, pushes each value through the configurator and asks
 * the user about any change objections, then reloads the fields so they show what the configurator
 * holds. The client host and port fields exist only when the panel reports getImplementsClient, so
 * each use of them sits behind that same check.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.BridgeConfigurator;
import com.soldetix.muse.install.configurations.ChangeObjection;
import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.ismp.NumberDocument;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.CertificatesPanelSwingImpl;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.WizardServices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class BridgeConfigurationPanelSwingImpl extends com.soldetix.muse.install.ismp.beans.ConfigurationPanelSwingImpl
{
    public void initialize(WizardBeanEvent event)
    {
      super.initialize(event);
      
      // cfgPanel and bridgeConfigurator must be set before initializeLayout runs, because building
      // the fields reads their descriptions from cfgPanel and the certificate panel takes its
      // keystore from bridgeConfigurator.
      cfgPanel = getBridgeConfigurationPanel();
      bridgeConfigurator = cfgPanel.getBridgeConfigurator();
      initializeLayout();
    }

    /**
     * The host and port boxes stay null unless the panel implements the client; the other editors
     * are created in initializeLayout.
     */
    private JTextField bridgePortBox = null;
    private JTextField bridgeHostBox = null;
    private JTextField bridgeICEPortBox = null;
    private JTextField bridgeICEHostBox = null;
    
    private JTextField navigationManagerHostBox = null;
    private JTextField navigationManagerPortBox = null;
    private JTextField navigationManagerModeBox = null;
    
    private JCheckBox bridgeUseSecureConnectionCheckBox = null;
    private CertificatesPanelSwingImpl certPanel = null;
    

    /**
     * Casts the generic backing panel, so pairing this Swing page with any other panel type throws
     * ClassCastException.
     */
    protected BridgeConfigurationPanel getBridgeConfigurationPanel()
    {
        return (BridgeConfigurationPanel)getPanel();
    }

    BridgeConfigurationPanel cfgPanel = null;
    BridgeConfigurator bridgeConfigurator = null;
  
    /**
     * Builds one label/editor pair per setting, registers the help text of each component in
     * componentDescriptions, and hands the rows to deployLayout in the order they were filled.
     */
    protected void initializeLayout()
    {
       super.initializeLayout();
       
       configsPanel.setLayout(new GridBagLayout());
       
       // counter starts at -1 and is pre-incremented, so the first row lands at index 0. With the
       // client rows there are 9 rows (indices 0 to 8), which exactly fills both arrays. Without
       // them there are 7, and the last two slots stay null.
       int counter = -1;
       Component[] labels = new Component[9];
       Component[] editors = new Component[9];
      
	   if ( getBridgeConfigurationPanel().getImplementsClient() )
	   {
           counter++;
           labels[counter] = new JLabel("Host:");
           editors[counter] = bridgeHostBox = new JTextField();
           componentDescriptions.put(labels[counter], cfgPanel.getHostDescr());
           componentDescriptions.put(editors[counter], cfgPanel.getHostDescr());
           
           counter++;
           labels[counter] = new JLabel("Port:");
           editors[counter] = bridgePortBox = new JTextField();
           componentDescriptions.put(labels[counter], cfgPanel.getPortDescr());
           componentDescriptions.put(editors[counter], cfgPanel.getPortDescr());
       }
       
       counter++;
       labels[counter] = new JLabel("ICE Host:");
       editors[counter] = bridgeICEHostBox = new JTextField();
       componentDescriptions.put(labels[counter], cfgPanel.getICEHostDescr());
       componentDescriptions.put(editors[counter], cfgPanel.getICEHostDescr());
       
       counter++;
       labels[counter] = new JLabel("ICE Port:");
       editors[counter] = bridgeICEPortBox = new JTextField();
       componentDescriptions.put(labels[counter], cfgPanel.getICEPortDescr());
       componentDescriptions.put(editors[counter], cfgPanel.getICEPortDescr());
       
       counter++;
       labels[counter] = new JLabel("Navigation manager host:");
       editors[counter] = navigationManagerHostBox = new JTextField();
       componentDescriptions.put(labels[counter], cfgPanel.getNavigationManagerHostDescr());
       componentDescriptions.put(editors[counter], cfgPanel.getNavigationManagerHostDescr());

       counter++;
       labels[counter] = new JLabel("Navigation manager port:");
       editors[counter] = navigationManagerPortBox = new JTextField();
       componentDescriptions.put(labels[counter], cfgPanel.getNavigationManagerPortDescr());
       componentDescriptions.put(editors[counter], cfgPanel.getNavigationManagerPortDescr());
       
       counter++;
       labels[counter] = new JLabel("Navigation manager mode:");
       editors[counter] = navigationManagerModeBox = new JTextField();
       componentDescriptions.put(labels[counter], cfgPanel.getNavigationManagerModeDescr());
       componentDescriptions.put(editors[counter], cfgPanel.getNavigationManagerModeDescr());

       counter++;
       labels[counter] = new JLabel("Use Secure Connection:");
       editors[counter] = bridgeUseSecureConnectionCheckBox = new JCheckBox();
       componentDescriptions.put(labels[counter], cfgPanel.getUseSecureConnectionDescription());
       componentDescriptions.put(editors[counter], cfgPanel.getUseSecureConnectionDescription());
       
       // set listener for secure check box
       bridgeUseSecureConnectionCheckBox.addActionListener(this);

        // Only the bridge port box can be null here. All three port boxes are limited to 1 to
        // 65535, the TCP/UDP port range.
        if ( bridgePortBox != null )
            bridgePortBox.setDocument(new NumberDocument(1, 65535));
        bridgeICEPortBox.setDocument(new NumberDocument(1, 65535, true));
        navigationManagerPortBox.setDocument(new NumberDocument(1, 65535, true));


       // initialize and add the certificate panel
        WizardServices services = null;
        // Without a wizard the certificate panel receives null services.
        if ( getWizard() != null )
            services = getWizard().getServices();

       // The ICE configuration bean is looked up in the wizard and given to the certificate panel
       // together with the shared componentDescriptions map.
       ICEConfigurationPanel iceCfgPanel = (ICEConfigurationPanel)Util.getWizardBeanInstance(getWizard(), ICEConfigurationPanel.class);

       certPanel = new CertificatesPanelSwingImpl(bridgeConfigurator.getKeystore(), services, iceCfgPanel, componentDescriptions); 
       
       // The certificate panel takes a whole label slot with no editor beside it. It starts
       // enabled only if the configurator already uses a secure connection.
       counter++;
       labels[counter] = certPanel;
       certPanel.setEnabled(bridgeConfigurator.getUseSecureConnection());
       
       
       //deploy layout
       deployLayout(configsPanel, labels, editors);
      
       // The keystore is loaded only after the layout is deployed, once the certificate panel is
       // in place.
       certPanel.loadKeyStore();
    }

    /**
     * Works in two phases. First every field is parsed, so a bad number aborts before anything
     * reaches the configurator. Then the values are applied one setting at a time. A declined
     * objection does not stop the later settings from being applied, but it does suppress the
     * success dialog.
     */
    protected void commitChanges()
    {
       // These defaults only matter for skipped fields; bridgePort stays 0 when the panel has no
       // client fields.
       int bridgePort = 0;
       String bridgeHost = null;
       String bridgeICEPorts = null;
       String bridgeICEHost = null;
       String mnmHost = null;
       int mnmPort = -1;
       String mnmMode = null;


       boolean commited = true;


        try
        {
            if ( getBridgeConfigurationPanel().getImplementsClient() )
            {
               bridgeHost = bridgeHostBox.getText();
               // An empty or non-numeric port makes parseInt throw NumberFormatException, which is
               // handled below as an incomplete form.
               bridgePort = Integer.parseInt(bridgePortBox.getText());
            }

            bridgeICEHost = bridgeICEHostBox.getText();
            bridgeICEPorts = bridgeICEPortBox.getText();
            
           mnmHost = navigationManagerHostBox.getText();
           mnmPort = Integer.parseInt(navigationManagerPortBox.getText());
           mnmMode = navigationManagerModeBox.getText();

        }
        catch ( NumberFormatException e )
        {
            // Nothing has been written to the configurator yet, so returning here leaves both its
            // state and the typed fields as they are.
            JOptionPane.showMessageDialog(this, "Please complete all necessary fields", "Error", JOptionPane.ERROR_MESSAGE);
            return;  // exit abruptly
        }
        
        try
        {
            if ( getBridgeConfigurationPanel().getImplementsClient() )
            {
               // The host is set directly, without the objection check used for most other
               // settings.
               bridgeConfigurator.setHost(bridgeHost);

               boolean objectionsResolved = true;
               // The port is pushed only when it differs from the current one. Each guarded
               // setting follows the same pattern. The call with true returns the objections for
               // the new value, and the user is asked to resolve them. The call with false is made
               // only if there were none or they were resolved. If the user declines, that call is
               // skipped and commited becomes false.
               if ( bridgePort != bridgeConfigurator.getPort() )
               {
                   ChangeObjection[] cos = bridgeConfigurator.setPort(bridgePort, true);
                   if ( cos.length > 0 && !questionChangeObjections(cos) )
                   {
                       commited = false;
                       objectionsResolved = false;
                   }
                   if ( objectionsResolved )
                       cos = bridgeConfigurator.setPort(bridgePort, false);
               }
           }
           
           // objectionsResolved is reset to true before each setting, so a declined objection
           // affects only that one setting.
           boolean objectionsResolved = true;
           ChangeObjection[] cos = bridgeConfigurator.setIceHost(bridgeICEHost, true);
           if ( cos.length > 0 && !questionChangeObjections(cos) )
           {
               commited = false;
               objectionsResolved = false;
           }
           if ( objectionsResolved )
           {
               // Setting the ICE host can change the configurator's ICE port. The port is read
               // before and after the call, and when the check finds a difference the ICE port box
               // is updated to the new value.
               String oldIcePort =  bridgeConfigurator.getIcePort();
               cos = bridgeConfigurator.setIceHost(bridgeICEHost, false);
               String newIcePort =  bridgeConfigurator.getIcePort();
               
               if ( oldIcePort != newIcePort )
                   bridgeICEPortBox.setText(newIcePort);
           }
           
           objectionsResolved = true;
           
           // The ICE port is read again from the box instead of reusing bridgeICEPorts, so a port
           // moved by the ICE host step above is the one sent to setIcePort.
           bridgeICEPorts = bridgeICEPortBox.getText();
           
           cos = bridgeConfigurator.setIcePort(bridgeICEPorts, true);
           if ( cos.length > 0 && !questionChangeObjections(cos) )
           {
               commited = false;
               objectionsResolved = false;
           }
           if ( objectionsResolved )
               cos = bridgeConfigurator.setIcePort(bridgeICEPorts, false);

           objectionsResolved = true;
           
           cos = bridgeConfigurator.setProxyHost(mnmHost, true);
           if ( cos.length > 0 && !questionChangeObjections(cos) )
           {
               commited = false;
               objectionsResolved = false;
           }
           if ( objectionsResolved )
           {
               // Setting the navigation manager host can also move the proxy port. mnmPort is
               // updated together with the box so that setProxyPort below uses the moved port. For
               // example, an old port of 8080 and a new one of 9090 make setProxyPort receive 9090
               // instead of the typed value.
               int oldProxyPort = bridgeConfigurator.getProxyPort();
               cos = bridgeConfigurator.setProxyHost(mnmHost, false);
               int newProxyPort = bridgeConfigurator.getProxyPort();
               if ( oldProxyPort != newProxyPort )
               {
                   navigationManagerPortBox.setText(newProxyPort + "");
                   mnmPort  = newProxyPort;
               }
           }

           objectionsResolved = true;
           cos = bridgeConfigurator.setProxyPort(mnmPort, true);
           if ( cos.length > 0 && !questionChangeObjections(cos) )
           {
               commited = false;
               objectionsResolved = false;
           }
           if ( objectionsResolved )
               cos = bridgeConfigurator.setProxyPort(mnmPort, false);

           // The mode is set directly, without an objection check.
           bridgeConfigurator.setProxyMode(mnmMode);

           objectionsResolved = true;
           // The secure-connection flag goes through the same objection check. The certificate
           // panel was already enabled or disabled by the checkbox listener.
           boolean useSecureConnection = bridgeUseSecureConnectionCheckBox.isSelected();
           cos = bridgeConfigurator.setUseSecureConnection(useSecureConnection, true);
           if ( cos.length > 0 && !questionChangeObjections(cos) )
           {
               commited = false;
               objectionsResolved = false;
           }
           if ( objectionsResolved )
               cos = bridgeConfigurator.setUseSecureConnection(useSecureConnection, false);

           
           //keystore changes
           KeyStoreWraper keystore = bridgeConfigurator.getKeystore(); 
           // Keystore edits are written only when the configurator has a keystore. The password is
           // set on the configurator only when it differs, and then the keystore's pending changes
           // are committed.
           if ( keystore != null ) 
           {
               String keystorePass =  certPanel.getPass();
               if ( !keystorePass.equals(bridgeConfigurator.getKeystorePass()) )
                  bridgeConfigurator.setKeystorePass(keystorePass);
               keystore.commitChanges();
           }

        }
        catch ( ConfigurationException e )
        {
	       // A ConfigurationException from any setter skips the remaining settings. It is reported
	       // through Util.processException, shown to the user, and marks the commit as failed.
	       Util.processException(getWizard().getServices(), this, e, "err");
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error",  JOptionPane.ERROR_MESSAGE);
            commited = false;
        }

        // Reached both after success and after a ConfigurationException. Reloading from the
        // configurator makes values whose objections were declined or whose setter failed fall
        // back to what the configurator holds.
        initializeValues();

        if ( commited )
            JOptionPane.showMessageDialog(this, "Your changes were commited.", "Changes commited.",  JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Enables the certificate panel only while the secure-connection box is ticked, then passes
     * every event on to the superclass.
     */
    public void actionPerformed(ActionEvent e)
    {
       Object source = e.getSource();

       if ( source instanceof Component )
       {
          Component sourceComponent = (Component)source;
          if ( sourceComponent == bridgeUseSecureConnectionCheckBox )
          {
              certPanel.setEnabled(bridgeUseSecureConnectionCheckBox.isSelected());
          }
          
       }

       super.actionPerformed(e);
    }

    
    /**
     * Copies each configurator value into its editor; the client port and host boxes are filled
     * only when they exist. The enabled state and password of the certificate panel are also reset
     * to the configurator's.
     */
    public void initializeValues()
    {
       if ( getBridgeConfigurationPanel().getImplementsClient() )
       {
           bridgePortBox.setText(bridgeConfigurator.getPort()+"");
           bridgeHostBox.setText(bridgeConfigurator.getHost());
       }
        
       bridgeICEPortBox.setText(bridgeConfigurator.getIcePort());
       bridgeICEHostBox.setText(bridgeConfigurator.getIceHost());
       
       navigationManagerHostBox.setText(bridgeConfigurator.getProxyHost());
       navigationManagerPortBox.setText(bridgeConfigurator.getProxyPort()+"");
       navigationManagerModeBox.setText(bridgeConfigurator.getProxyMode());

       bridgeUseSecureConnectionCheckBox.setSelected(bridgeConfigurator.getUseSecureConnection());
       certPanel.setEnabled(bridgeConfigurator.getUseSecureConnection());
       certPanel.setPass(bridgeConfigurator.getKeystorePass());

    }

    /**
     * Reloads the fields on each entry to the page, so values changed elsewhere in the wizard show
     * up here.
     */
    public void entering(WizardBeanEvent event)
    {
        super.entering(event);
        initializeValues();
    }

}
