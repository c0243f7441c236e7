/*
 * Console wizard step that edits the bridge configurator's connection settings: ICE host and port,
 * navigation manager host, port and mode, the secure connection flag, and the security
 * certificates, plus host and port when the configurator reports that it implements a client.
 * initialize builds one console editor per setting and must run before commitChanges, which reads
 * the edited values and pushes them into the configurator. Most settings are first applied as a
 * trial that returns change objections; the user is questioned about them, and the value is
 * applied for real only when there were none or they were resolved. An unresolved objection makes
 * commitChanges return false but does not stop the remaining settings.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.BridgeConfigurator;
import com.soldetix.muse.install.configurations.ChangeObjection;
import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.CertificatesPanelConsoleImpl;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;

/**
 *  Console ISMP wizard panel. <br>
 *  Edits bridge configuration.<br>
 */
public class BridgeConfigurationPanelConsoleImpl extends ConfigurationPanelConsoleImpl {
    
    
    
    
    
    public BridgeConfigurationPanelConsoleImpl() {
    }
    
    
    
    
    
    
    // Process bean's init - creates the property editors
    public void initialize( WizardBeanEvent evt ) {
        super.initialize(evt);
        bridgeCfgPanel   = getBridgeConfigurationPanel();
        // The configurator is kept in a field because commitChanges writes every value through it.
        bridgeConfigurator = bridgeCfgPanel.getBridgeConfigurator();
        // The certificates description comes from the wizard's ICE configuration bean rather than
        // from this panel.
        ICEConfigurationPanel iceCfgPanel = (ICEConfigurationPanel)Util.getWizardBeanInstance(getWizard(),ICEConfigurationPanel.class);
        TTYDisplay tty = getTTY();
        
        
        // Each editor is bound to a configurator property by name and shows the description text
        // the panel holds for it.
        ICEPortEditor = new PropertyEditorConsoleImpl( bridgeConfigurator, "icePort",  "ICE Port", bridgeCfgPanel.getICEPortDescr(), tty );
        ICEHostEditor = new PropertyEditorConsoleImpl( bridgeConfigurator, "iceHost",  "ICE Host", bridgeCfgPanel.getICEHostDescr(), tty );
        mnmHostEditor = new PropertyEditorConsoleImpl( bridgeConfigurator, "proxyHost",  "Navigation manager host", bridgeCfgPanel.getNavigationManagerHostDescr(), tty );
        mnmPortEditor = new PropertyEditorConsoleImpl( bridgeConfigurator, "proxyPort",  "Navigation manager port", bridgeCfgPanel.getNavigationManagerPortDescr(), tty );
        mnmModeEditor = new PropertyEditorConsoleImpl( bridgeConfigurator, "proxyMode",  "Navigation manager mode", bridgeCfgPanel.getNavigationManagerModeDescr(), tty );
        
        useSecureConnectionEditor = new PropertyEditorConsoleImpl( bridgeConfigurator, "useSecureConnection",  "Use Secure Connection", 
                                                                   bridgeCfgPanel.getUseSecureConnectionDescription(), tty );
        certPanel = new CertificatesPanelConsoleImpl( bridgeConfigurator,
                                                      "", 
                                                      "Security Certificates",
                                                      iceCfgPanel.getSecurityCertificatesDescr(),
                                                      tty,bridgeConfigurator.getKeystore(),bridgeConfigurator.getKeystorePass() );

        certPanel.addDependant(useSecureConnectionEditor);
        
        
        
        // Host and port editors are created only in the client case; commitChanges checks the same
        // flag before reading them, since they stay null otherwise.
        if (this.getBridgeConfigurationPanel().getImplementsClient()) {
            portEditor    = new PropertyEditorConsoleImpl( bridgeConfigurator, "port",  "Port", bridgeCfgPanel.getPortDescr(), tty );
            hostEditor    = new PropertyEditorConsoleImpl( bridgeConfigurator, "host",  "Host", bridgeCfgPanel.getHostDescr(), tty );
            portEditor.setRestriction(1);
            
            // The client layout puts host and port ahead of the same seven entries used in the
            // other branch.
            properties = new PropertyEditorConsoleImpl[]{  hostEditor, portEditor, ICEHostEditor , ICEPortEditor, mnmHostEditor, mnmPortEditor, mnmModeEditor , useSecureConnectionEditor ,  certPanel  };
        } else {
            properties = new PropertyEditorConsoleImpl[]{  ICEHostEditor , ICEPortEditor, mnmHostEditor, mnmPortEditor, mnmModeEditor , useSecureConnectionEditor ,  certPanel  };
        }
        
        // These restrictions are set after the branch, so they apply to both layouts.
        ICEPortEditor.setRestriction(2);
        mnmPortEditor.setRestriction(1);
        
    } // end initialize
    
    
    
    private PropertyEditorConsoleImpl portEditor = null; // edits port
    private PropertyEditorConsoleImpl hostEditor = null; // edits host
    private PropertyEditorConsoleImpl ICEPortEditor = null; // edits port
    private PropertyEditorConsoleImpl ICEHostEditor = null; // edits host  
    private PropertyEditorConsoleImpl mnmHostEditor = null; // edits host  
    private PropertyEditorConsoleImpl mnmPortEditor = null; // edits port  
    private PropertyEditorConsoleImpl mnmModeEditor = null; // edits mode  
    
    private PropertyEditorConsoleImpl useSecureConnectionEditor = null;
    private CertificatesPanelConsoleImpl certPanel = null; 
    
    /**
     * Set in initialize and used by commitChanges.
     */
    BridgeConfigurationPanel bridgeCfgPanel = null;
    BridgeConfigurator bridgeConfigurator = null;
    
    
    
    
    
    /**
     * Returns the configuration panel handled by this GUI bean. 
     * @return the configuration panel handled by this GUI bean
     */
    protected BridgeConfigurationPanel getBridgeConfigurationPanel()  {
        // The cast requires that the wizard pairs this console view with a
        // BridgeConfigurationPanel.
        return (BridgeConfigurationPanel)getPanel();
    } // end getBridgeConfigurationPanel()
    
    
    
    /**
     *  The changes are commited only if there are no objections to do that, or the objections
     *  are resolved.<br>
     * @return boolean true if the changes to the product configurator were successfuly commited<br>
     * @throws ConfigurationException if some error
     */
    protected boolean commitChanges() throws ConfigurationException {
        
        // Starts true and is cleared by any setting whose objections stay unresolved; later
        // settings are still processed.
        boolean commited = true;
        
        // retrieve new property values
        String bridgeICEHost = ICEHostEditor.getString();
        // All values are read before the configurator changes, so when the ICE port editor is
        // refreshed further down, bridgeICEPort still carries the user's entry into setIcePort.
        String bridgeICEPort = ICEPortEditor.getString();
        String mnmHost = mnmHostEditor.getString();
        int    mnmPort = mnmPortEditor.getInt();
        String mnmMode = mnmModeEditor.getString();
        
        if ( getBridgeConfigurationPanel().getImplementsClient()){
            
            boolean objectionsResolved = true;
            
            // Host is applied directly, with no objection check.
            String bridgeHost = hostEditor.getString();          
            bridgeConfigurator.setHost(bridgeHost);
            
            
           
            
            objectionsResolved = true;
            //get values proposed by the user in the container
            int bridgePort = portEditor.getInt();
            
            ChangeObjection cos[];
            
            // A true second argument asks only for the objections the change would raise; the same
            // call with false applies it.
            cos = bridgeConfigurator.setPort(bridgePort, true);            
            // Example: if one objection comes back and the user does not resolve it, commited
            // becomes false and the port is not applied.
            if ( cos.length > 0 )
                if ( !questionChangeObjections(cos)) // if objections unresolved
                {
                    commited = false;
                    objectionsResolved = false;
                }
            
            if ( objectionsResolved ) {
                bridgeConfigurator.setPort(bridgePort, false);

            }
        }
        boolean objectionsResolved = true;        
        ChangeObjection cos[];
        cos = bridgeConfigurator.setIceHost(bridgeICEHost, true);  

        
        if ( cos.length > 0 ) {
            if ( !questionChangeObjections(cos)) {// if objections unresolved
                commited = false;
                objectionsResolved = false;
            }
        }
          
        if ( objectionsResolved ){
            // The ICE port is read before and after the final host change; when the two results
            // differ, the editor reloads its value from the configurator.
            String v1 = bridgeConfigurator.getIcePort();

            bridgeConfigurator.setIceHost(bridgeICEHost, false); // give final user decision
            String v2 = bridgeConfigurator.getIcePort();
                if (  v1 != v2 ){
                     ICEPortEditor.readValueFromCotainer();
                } 
        }
      
        
    
       

        
        
        objectionsResolved = true;    
        cos = bridgeConfigurator.setIcePort(bridgeICEPort, true);            
        if ( cos.length > 0 )
            if ( !questionChangeObjections(cos)) {// if objections unresolved
                commited = false;
                objectionsResolved = false;
            }
        
        if ( objectionsResolved ){ 
            bridgeConfigurator.setIcePort(bridgeICEPort, false); // commit final change
        }
        
        
        
        objectionsResolved = true;    
        cos = bridgeConfigurator.setProxyHost(mnmHost, true);            
        if ( cos.length > 0 )
            if ( !questionChangeObjections(cos)) {// if objections unresolved
                commited = false;
                objectionsResolved = false;
            }
        
        if ( objectionsResolved ) {  
            bridgeConfigurator.getProxyPort();
            
            bridgeConfigurator.setProxyHost(mnmHost, false); // commit final change
            bridgeConfigurator.getProxyPort();
        }
        
        
        
        objectionsResolved = true;
        cos = bridgeConfigurator.setProxyPort(mnmPort, true);
        
            
        if ( cos.length > 0 ) {
            if ( !questionChangeObjections(cos)) {// if objections unresolved
                commited = false;
                objectionsResolved = false;
                
            }
        }  
        if ( objectionsResolved ) {
            
            bridgeConfigurator.setProxyPort(mnmPort,false); // commit final change
        }
        
        
        // Mode is applied directly, with no objection check.
        bridgeConfigurator.setProxyMode(mnmMode);

        
        objectionsResolved = true;       
        boolean useSecureConnection = useSecureConnectionEditor.getBoolean();
        
        // Same two-step pattern: the trial call collects objections, and the flag is applied only
        // if they are absent or resolved.
        cos = bridgeConfigurator.setUseSecureConnection(useSecureConnection,true);

        if ( cos.length > 0 ){
            if ( !questionChangeObjections(cos)) { // if objections unresolved
                commited = false;
                objectionsResolved = false;
            }
        }    
        
        if ( objectionsResolved ) { // commit if no objections or objections resolved
            bridgeConfigurator.setUseSecureConnection(useSecureConnection, false);
        }
        
        
        
        KeyStoreWraper keystore = bridgeConfigurator.getKeystore();

        // Certificate changes are handled only when the configurator has a keystore; a password
        // that differs from the stored one is written first, then the keystore commits its own
        // changes.
        if ( keystore != null ) {                   
            
            String keystorePass = certPanel.getPass();            
            if ( !keystorePass.equals(bridgeConfigurator.getKeystorePass()) )
                bridgeConfigurator.setKeystorePass(keystorePass);
            keystore.commitChanges();
        }
        
        
        
        
        // False if any setting was left with unresolved objections; a ConfigurationException from
        // the configurator propagates to the caller.
        return commited;
    } // end commitChanges
    
    
    
} // end BridgeConfigurationPanelConsoleImpl
