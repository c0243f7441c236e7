/*
 * On Windows, deletes License Agreement.lnk from a product folder in the current user's Programs
 * menu. It does so only when that folder holds nothing besides this shortcut and the two proxy
 * entries named in the check. The Programs path comes from reg query on the user's Shell Folders
 * key, taking the trimmed text after REG_SZ. Other systems, or an empty path, skip the step.
 */
package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Upgrade2700_3 extends UpgradeBase{

	@Override
	public void upgradeStep() throws Exception { 
		try {
		        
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
			            while ((c = is.read()) != -1)
			            	sw.append((char)c); 
			        }catch (IOException e) {}
			        
					String result = sw.toString();
					
					if(result.indexOf(REGSTR_TOKEN) != -1){
						programsDirectoryPath = result.substring(result.indexOf(REGSTR_TOKEN) + REGSTR_TOKEN.length()).trim();
					}	
					//delete the link file ("Muse/License Agreement.lnk") if it exists
					if(programsDirectoryPath.length() > 0){
						
						String linkFileFilePath = programsDirectoryPath + "/Muse/License Agreement.lnk";
						String linkDirectoryPath = programsDirectoryPath + "/Muse";
						
						// Starts false, so a missing folder, or a path that is not a directory,
						// counts as nothing else installed, and the shortcut deletion still runs.
						boolean isMuseInstalled = false;
						File linkFileDirectory = new File(linkDirectoryPath);
						if(linkFileDirectory.exists() && linkFileDirectory.isDirectory()){
							
							File[] files = linkFileDirectory.listFiles();
							
							// One entry outside the three listed names sets the flag and stops the
							// scan. For example, a folder holding only the license shortcut and
							// the proxy entries keeps the flag false, so the shortcut is deleted;
							// one extra entry keeps it.
							for(File file: files){
								// Names are compared exactly and case-sensitively.
								if(!file.getName().equals("License Agreement.lnk") &&
										!file.getName().equals("Muse Proxy") && !file.getName().equals("Muse Proxy Service Setup.lnk") ){
									//Muse is installed
									isMuseInstalled = true;
									break;
								}
							}
						}
						
						if(!isMuseInstalled){
							//delete the license agreement of muse
							File linkFileFile = new File(linkFileFilePath);
							if(linkFileFile.exists()){
								
								// The result of delete is not checked, so a shortcut that can't be
								// removed stays without notice.
								linkFileFile.delete();
							}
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
			UpgradeBase up = new Upgrade2700_3();
			up.execute();
		} catch( Exception e ) {
			log(e.toString() + "|" + getStackTraceString(e) );
			throw e;
		}
	}
}
