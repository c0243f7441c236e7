/*
 * Runs the proxy host editor as a text-console wizard panel. initialize loads the allowed entries
 * for the bean's user rule ID. consoleInteraction then lets the user add or delete entries until 0
 * is entered, asks for the HTTP and HTTPS ports, and writes the entries back to the bean, along
 * with both ports when the bean displays the port. The get methods expose these working values to
 * callers.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class ProxyHostEditorPanelConsoleImpl extends DefaultConsoleWizardPanelImpl implements ProxyHostEditorPanelCommonImpl
{

	/**
	 * Both stay -1 until consoleInteraction fills them from the bean or from the user.
	 */
	int portBoxValue = -1;
	int sslPortBoxValue = -1;

	Vector allowedList = null;

	protected ProxyHostEditorPanel getProxyHostEditorPanel(){
		return (ProxyHostEditorPanel)getPanel();
	}

	public void initialize(WizardBeanEvent event){
		super.initialize(event);
		allowedList = getProxyHostEditorPanel().getUserRuleEntries( getProxyHostEditorPanel().getUserRuleID() );
	}

	public int getPortBoxValue(){
		return portBoxValue;
	}

    public int getSSLPortBoxValue(){
        return sslPortBoxValue;
    }

	public Vector getHostEntries(){
		return allowedList;
	}


	protected void consoleInteraction(TTYDisplay tty){
		tty.setBaseIndent( 0 );

		ProxyHostEditorPanel hep = getProxyHostEditorPanel();

		// Threshold for leaving the loop; questionNo only grows, from 0 to 3 in one pass.
		int questions = 2;
        int questionAllowdIP = 0;
        int questionProxyIP = 1;
        int questionNo = 0;

		mainLoop:
		while( true ){
                tty.printLine("");
                tty.printLine( hep.getTitle() );
                tty.printLine("");
                tty.setBaseIndent( 1 );
                tty.printLine("");
                tty.printLine( hep.getDescription() );
                tty.printLine("");
                tty.printLine("");
                tty.setBaseIndent( 2 );
                for( int i=0; i<allowedList.size(); i++ ){
                    tty.print( "("+(i+1)+")" );
                    tty.printLine( (String)allowedList.get(i) );
                }
                tty.printLine("");

			if ( questionAllowdIP == questionNo ){
				String textIPBox= "Enter a new IP template to add, it's number to delete it or 0 when you are done: ";
				String localIP="", resp = "";
				try{
					localIP = InetAddress.getLocalHost().getHostAddress();
				}
				catch(UnknownHostException uhex){
					uhex.printStackTrace();
				}

				// Offers the local address as the default only when it resolved and is not already
				// listed.
				if( allowedList.contains( localIP ) || localIP.length()<=0 ){
					resp = tty.prompt( textIPBox );
				}
				else{
					resp = tty.prompt( textIPBox , localIP );
				}

				// Any answer containing '.' or ':' counts as an address, so "10.0.0.*" is added
				// trimmed; any other answer is read as a number.
				if ( resp.indexOf('.')!=-1 || resp.indexOf(':')!=-1 ) {
					allowedList.add( resp.trim() );
				}
				else{
					try{
						// 0 ends entry editing, and 1..size deletes the entry shown with that
						// number (index-1 in the Vector); other numbers or non-numeric text are
						// ignored, and the list is shown again.
						int index = Integer.parseInt(resp);
						if( index==0 ){
							questionNo ++;
						}
						else if ( index>0 && index<=allowedList.size() ){
							allowedList.remove ( index-1 );
						}
					}
					catch(NumberFormatException nfex){}
				}

				// keep asking for IP entries until 0 is entered
				if ( questionAllowdIP == questionNo )
					continue mainLoop;
			}

			// The bean's current port is the starting value, and an answer of 0 keeps it.
			portBoxValue = hep.getProxyPort();
			tty.setBaseIndent( 0 );
			tty.printLine("");
            tty.printLine("");
            int ret = tty.promptInt("Choose the HTTP port number for Muse Proxy to listen on: [" + portBoxValue + "], or 0 to finish", 0, 0, 65535);
			// Either answer advances questionNo, so each port prompt is asked once per pass.
			if( ret != 0 ){
				portBoxValue=ret;
				questionNo++;
			}
			else{
				questionNo++;
			}

            sslPortBoxValue = hep.getSSLProxyPort();
            tty.setBaseIndent( 0 );
            tty.printLine("");
            tty.printLine("");
            // This prompt is asked whatever isDisplayProxyPort returns; the ports reach the bean
            // only when it is true.
            int ret1 = tty.promptInt("Choose the HTTPS port number for Muse Proxy to listen on: [" + sslPortBoxValue + "], or 0 to finish", 0, 0, 65535);
            if( ret1 != 0 ){
                sslPortBoxValue=ret1;
                questionNo++;
            }
            else{
                questionNo++;
            }

			// After both port prompts questionNo is 3, which meets both conditions, so the loop
			// ends after a single pass through the port prompts; for example, entering 0 for the
			// entries makes it 1, and the two port prompts take it to 2 and 3.
			if(
					(( questionNo >= questions ) && hep.isDisplayProxyPort() ) ||
					(( questionNo >= questions -1 ) && !hep.isDisplayProxyPort() )
			  )
				break mainLoop;
		}

		hep.setUserRuleEntries(allowedList);
		if ( hep.isDisplayProxyPort())
		{
			hep.setProxyPort(portBoxValue);
            hep.setSSLProxyPort(sslPortBoxValue);
		}
	}

}
