/*
 * On Windows, removes a product shortcut subfolder from the current user's Programs menu, together
 * with the files directly inside it. The Programs path comes from reg query on the user's Shell
 * Folders key, taking the trimmed text after REG_SZ. On any other OS, or when that text is absent,
 * the step does nothing.
 */
package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Upgrade2700_2 extends UpgradeBase{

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
						// With no REG_SZ in the output the path stays empty and the deletion block
						// below is skipped.
						programsDirectoryPath = result.substring(result.indexOf(REGSTR_TOKEN) + REGSTR_TOKEN.length()).trim();
					}	
					//delete the link files directory if it exists
					if(programsDirectoryPath.length() > 0){
						
						String linkFileDirectoryPath = programsDirectoryPath + "/Muse/Muse Proxy Server";
						
						File linkFileDirectory = new File(linkFileDirectoryPath);
						if(linkFileDirectory.exists() && linkFileDirectory.isDirectory()){
							
							// Only direct entries are deleted, and File.delete does not remove a
							// non-empty subdirectory.
							File[] files = linkFileDirectory.listFiles();
							// listFiles returns null on an I/O error; the directory delete is
							// still attempted then.
							if(files != null){
								for(File file: files){
									file.delete();
								}
							}
							 
							//delete the directory
							linkFileDirectory.delete();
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
			UpgradeBase up = new Upgrade2700_2();
			up.execute();
		} catch( Exception e ) {
			log(e.toString() + "|" + getStackTraceString(e) );
			throw e;
		}
	}
}
