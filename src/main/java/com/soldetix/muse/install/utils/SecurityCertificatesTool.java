/*
 * Swing panel that lets the user pick a keystore path from an editable combo box of locations
 * under the muse home directory, and shows that keystore's certificates in a certificates panel
 * backed by a KeyStoreWraper. initialize must run before the panel is shown: it resolves the home
 * directory, builds the wrapper for the default keystore, and then lays out the combo and the
 * panel. Choosing another path first commits the current wrapper's pending changes and only then
 * puts a new wrapper into the panel. Closing the window commits them as well.
 */
package com.soldetix.muse.install.utils;

import com.soldetix.muse.install.configurations.ConfigurationException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Security Certificates Tool application.  
 *
 */
public class SecurityCertificatesTool extends JPanel implements ActionListener{

  private static final long serialVersionUID = 1L;

  /**
   * Keystore selection.
   */
  JComboBox keystoresCombo = null;
  
  /**
   * Cerificates main panel.
   */
  CertificatesPanelSwingImpl cp = null;
  
  /**
   * The Keystore Wraper that operates on a keystore.
   */
  KeyStoreWraper ksw = null;
  
  /**
   * Muse home directory, read from the MUSE_HOME system property.
   */
  String muse_home = System.getProperty("MUSE_HOME");
  
  /**
   * Path to the default keystore: jssecacerts
   */
  String defaultKeyStore = "/use/modules/jssecacerts";
  
  /**
   * Common keystore locations, relative to the muse home directory.
   */
  String[] keystores = {
    "/use/modules/jssecacerts",
    "/brodart/brodart.keystore",
    "/center/center.keystore",
    "/encompass/encompass.keystore",
    "/grokker/grokker.keystore",
    "/mandarin/mandarin.keystore",
    "/soap/soap.keystore",
    "/use/ice/ice.keystore",
    "/web/web.keystore",
    "/web/webBridge.keystore",
    "/web2/web2.keystore",
    "/z3950/z3950.keystore",
  };

  /**
   * Initialize the keystore selection and the certificates panel.
   */
  public void initializeLayout(){
    setLayout(new GridBagLayout());
    
    keystoresCombo = new JComboBox();
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 12.0;
    c.insets = new Insets(6, 6, 0, 0);
    c.gridwidth = GridBagConstraints.REMAINDER; 
    keystoresCombo.setEditable(true);
    // Each entry is the home directory joined to a relative path. For example, with MUSE_HOME
    // unset, c:\muse plus /web/web.keystore gives c:\muse/web/web.keystore.
    for (int i=0; i<keystores.length; i++){
      keystoresCombo.addItem(muse_home + keystores[i]);
    }
    keystoresCombo.addActionListener(this);
    add(keystoresCombo, c);
    
    // The panel starts on the wrapper that initialize built, so ksw must already be set when this
    // runs.
    cp = new CertificatesPanelSwingImpl(ksw, null, null, null);
    cp.loadKeyStore();
    
    c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 12.0;
    c.weighty = 1.0;
    c.insets = new Insets(0, 4, 0, 0);
    c.gridwidth = GridBagConstraints.REMAINDER; 
    keystoresCombo.setEditable(true);
    add(cp, c);
   
  }
  
  /**
   * Initialize the tool.
   */
  public void initialize() {
    // This fallback is applied before initializeLayout runs, so the combo entries are built from
    // it too when the property is missing.
    if (muse_home == null){
      muse_home = "c:\\muse";
    }
    // The home directory is prefixed here exactly once, so a second call to initialize would
    // prefix it twice.
    defaultKeyStore = muse_home + defaultKeyStore;
    ksw = new KeyStoreWraper(defaultKeyStore);
    initializeLayout();
  }  
  
  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source instanceof Component) {
      Component sourceComponent = (Component)source;
      if(sourceComponent == keystoresCombo){
        // Reads the editor text rather than the selected item, so a path the user typed into the
        // editable combo is used as well.
        String keystorePath =keystoresCombo.getEditor().getItem().toString();  
        // Runs on the outgoing wrapper before it is replaced, so its temp-file changes are moved
        // into its own keystore file.
        commitChanges();
        ksw = new KeyStoreWraper(keystorePath);
        cp.setKeyStoreWrapper(ksw);
      }
    }
  }
  
  /**
   * Moves the imports and removals, kept in the keystore's temp file, into the keystore itself.
   */
  void commitChanges() {
    try {
      ksw.commitChanges();
    } catch (ConfigurationException e) {
      // Failures are reported to the user in a dialog instead of being propagated, so switching
      // keystores or closing still goes ahead.
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  public static void main(String[] args) {
    final JFrame myFrame = new JFrame("Certificates Tool");
    final SecurityCertificatesTool sct = new SecurityCertificatesTool();
    myFrame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Window listeners are notified before the frame's exit-on-close handling, so pending
        // changes are committed before the process ends.
        sct.commitChanges();
      }
    });
    myFrame.setContentPane(sct);
    sct.initialize();
    myFrame.setBounds(300, 200, 460, 250);
    myFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    myFrame.setVisible(true);
  }
}
