/*
 * Console implementation of the panel that prints information and reads no input. It shows the
 * title and description, then the HTTP and HTTPS ports from the proxy configuration and whether
 * each is free on the matching bind addresses. Next it lists the IP rules the user added since the
 * build-time baseline. Last, it prints the plain-text warning when areAllUserAddedIPsAmongLocalIPs
 * returns false.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

import java.util.Vector;

public class ProxyHostInformationPanelConsoleImpl extends DefaultConsoleWizardPanelImpl
                                                  implements ProxyHostEditorPanelCommonImpl {

  protected ProxyHostInformationPanel getProxyHostInformationPanel() {
    return (ProxyHostInformationPanel) getPanel();
  }


  public void initialize(WizardBeanEvent event) {
    super.initialize(event);
  }

  public ProxyHostInformationPanelConsoleImpl() {

  }
  // methods required by ProxyHostEditorPanelCommonImpl
  int portBoxValue = -1;
  /**
   * portBoxValue is never assigned in this class, so it stays -1.
   */
  public int getPortBoxValue(){
    return portBoxValue;
  }


  /**
   * Never assigned in this class, so getHostEntries returns null.
   */
  Vector allowedList = null;

  public Vector getHostEntries(){
    return allowedList;
  }

  protected void consoleInteraction(TTYDisplay tty){

        tty.setBaseIndent( 0 );


        ProxyHostInformationPanel hep = getProxyHostInformationPanel();

        int questions = 2;
        int questionAllowdIP = 0;
        int questionProxyIP = 1;
        int questionNo = 0;


        StringBuilder builder;
        String portDescriptionLabel1;
        String sslPortDescription;
        String panelDescriptionLabel;

        Vector<String> ipsAdded;


          //beginning of consoleInteraction:
          tty.printLine( "" );
          tty.printLine( hep.getTitle() );
          tty.printLine( "" );
          tty.setBaseIndent( 1 );
          tty.printLine( "" );
          tty.printLine( hep.getDescription() );
          tty.printLine( "" );
          tty.printLine( "" );
          tty.setBaseIndent( 2 );



          // Each call re-reads the proxy XML. A failed read yields the value of the shared
          // proxyPort field, or -1 if nothing was read.
          int portNo = getProxyHostInformationPanel().getProxyPort();
          int sslPortNo = getProxyHostInformationPanel().getSSLProxyPort();

          //generate the HTTP port label:
          portDescriptionLabel1 = "";
          builder = new StringBuilder();
          portDescriptionLabel1 = builder.append(hep.PORT_LABEL).append(" ").append(portNo).append(". This port is ").toString();
          // The check covers every local IPv4 address that matches BINDADDRESS, or all interfaces
          // when BINDADDRESS is not set.
          if(getProxyHostInformationPanel().isPortFreeMultipleIPs(portNo)){
            // The trailing newline puts the HTTPS sentence on its own line, since the two texts
            // are printed together.
            portDescriptionLabel1 += "available for use at this time.\n";
          }else{
            portDescriptionLabel1 += "not available for use at this time. Make sure this port will be free when starting Muse Proxy or go back and choose another one.\n";
          }

          sslPortDescription = "";
          builder = new StringBuilder();
          sslPortDescription = builder.append(hep.SSL_PORT_LABEL).append(" ").append(sslPortNo).append(". This port is ").toString();
          if(getProxyHostInformationPanel().isPortFreeMultipleIPs(sslPortNo)){
            sslPortDescription += "available for use at this time.";
          }else{
            sslPortDescription += "not available for use at this time. Make sure this port will be free when starting Muse Proxy or go back and choose another one.\n";
          }


          panelDescriptionLabel = portDescriptionLabel1 + sslPortDescription;

          tty.printLine("");
          tty.print(panelDescriptionLabel);
          tty.printLine("");
          tty.printLine("");

           //print IPs added

          tty.print(hep.ADD_IPs_LABEL);
          tty.printLine("");
          ipsAdded = new Vector<String>();
           // Added rules are current ALLOW values missing from the build-time baseline; an empty
           // result prints only the heading.
           ipsAdded = getProxyHostInformationPanel().getIPIntersection();
          for (String ipAdded : ipsAdded) {
            tty.print(ipAdded);
            tty.printLine("");
          }
          // The warning is printed only when the check returns false. The check also returns true
          // on errors, so a failure shows no warning.
          if(!getProxyHostInformationPanel().areAllUserAddedIPsAmongLocalIPs()){
            tty.printLine("");
            tty.print(hep.WARNINGIPsCONSOLEMODE);
          }
  }
}
