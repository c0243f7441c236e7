/*
 * On Windows, deletes three old shortcut files from a product subfolder of the current user's
 * Programs menu. The Programs path is found by running reg query on the user's Shell Folders key
 * and taking the text after REG_SZ in its output. On any other OS, or when no path is found,
 * nothing is done.
 */
package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Upgrade2610_9 extends UpgradeBase{

	@Override
	public void upgradeStep() throws Exception { 
		try {
		        
		        // Any os.name containing win, in any letter case, counts as Windows.
		        if(System.getProperty("os.name").toLowerCase().indexOf("win") != -1){
					final String REGSTR_TOKEN = "REG_SZ";
					//reg query HKCU\Software\Microsoft\Windows\CurrentVersion\Explorer\Shell Folders /v Programs
					String linkLocation = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
					String keyReg = "Programs";
					String programsDirectoryPath = "";
					Process process = Runtime.getRuntime().exec("reg query \"" + linkLocation + "\" /v " + keyReg);
					InputStream is = process.getInputStream();
					StringBuilder sw = new StringBuilder();
					int c;
			        try {
			            // Each byte read is appended as one char; a read error just ends the loop
			            // with what has been collected so far.
			            while ((c = is.read()) != -1)
			            	sw.append((char)c); 
			        }catch (IOException e) {}
			        
					String result = sw.toString();
					
					// reg prints a line like Programs, REG_SZ, then the folder path; everything
					// after the first REG_SZ, trimmed, becomes the path.
					if(result.indexOf(REGSTR_TOKEN) != -1){
						programsDirectoryPath = result.substring(result.indexOf(REGSTR_TOKEN) + REGSTR_TOKEN.length()).trim();
					}	
					
					//delete the old link files
					if(programsDirectoryPath.length() > 0){
						
						String linkFileDirectoryPath = programsDirectoryPath + "/Muse/Muse Proxy Server";
						
						// Each shortcut is deleted only if it exists; delete's result is not
						// checked, so a file that can't be removed is left without notice.
						File linkFileProxyStartPage = new File(linkFileDirectoryPath + "/Proxy Server Start Page.lnk");
						if(linkFileProxyStartPage.exists()){
							linkFileProxyStartPage.delete();
						}
						
						File linkFileProxyShutDown = new File(linkFileDirectoryPath + "/Shut Down Proxy Server.lnk");
						if(linkFileProxyShutDown.exists()){
							linkFileProxyShutDown.delete();
						}
						
						File linkFileProxyShartUp = new File(linkFileDirectoryPath + "/Start Up Proxy Server.lnk");
						if(linkFileProxyShartUp.exists()){
							linkFileProxyShartUp.delete();
						}
					}
		        }
	
		} catch( Exception e ) {
			log(e.toString() + "|" + getStackTraceString(e) );
			throw e;
		}
	}
	
	public static void main( String[] args ) throws Exception {

		try {
			UpgradeBase up = new Upgrade2610_9();
			up.execute();
		} catch( Exception e ) {
			log(e.toString() + "|" + getStackTraceString(e) );
			throw e;
		}
	}
}
