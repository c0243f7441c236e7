package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.MusePlatform;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.security.SecurityService;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Uninstall panel that removes the Muse Proxy files: the proxy entries of the
 * administrator products and, when the delete flag is set, the proxy directory,
 * the log files and the non-Windows service script.
 */
public class ProxyDeleteDirPanel extends WizardPanel {

	private String installLocation = "";
	private boolean deleteFlag = false;
	/**
	 * Default location of the service script; only deleted on non-Windows platforms by an
	 * administrator.
	 */
	private String nonWindowsServicesFileNameNew = "/etc/init.d/museproxy";
	private String notAdminMessage = "";
	private MusePlatform musePlatform = null;
	public ProxyDeleteDirPanel() {
	}

	public boolean entered(WizardBeanEvent event) {
		return true;
	}

	public String deleteAllMessage = "Delete all Muse Proxy related files";

	@Override
	public boolean queryExit(WizardBeanEvent event) {
		// Always true: failures here never keep the user on the panel.
		boolean result = true;

		try {
			String location = getInstallLocation();
			String proxyLocation = location + File.separator + "proxy";
					
			// Mixes File.separator with forward slashes; Java's File accepts both on Windows.
			String guruProxyFilesLocation = location + File.separator + "admin/www/mcaa/products";
			String guruProxyStylesheetsLocation = guruProxyFilesLocation + File.separator + "proxy";
			String guruProxyEntryProductsDbLocation = guruProxyFilesLocation + File.separator + "products.db";
			
			File guruProxyFiles = new File(guruProxyFilesLocation);
			
			SystemUtilService systemutilservice = (SystemUtilService) getService("systemUtilService");
									
			if (guruProxyFiles.exists()) {				
		        File guruProxyStylesheets = new File(guruProxyStylesheetsLocation);
				
				if (guruProxyStylesheets.exists() && guruProxyStylesheets.isDirectory()) {
			        // Deletion is deferred to wizard exit, so files still in use are not removed
			        // now.
			        systemutilservice.deleteDirectoryOnExit(guruProxyStylesheetsLocation, true);
			    }
				
				File guruProxyEntryProductsDb = new File(guruProxyEntryProductsDbLocation);
				 
				if (guruProxyEntryProductsDb.exists()) {
					try {						
						
						BufferedReader in = new BufferedReader(new FileReader(guruProxyEntryProductsDb));

				        String nextLine = "";
				        String nextLine2 = "";
				    
				        // copy every line except the proxy include
				        while ((nextLine = in.readLine()) != null) {
				        	// Only an exact line match is dropped; extra spaces or different
				        	// quoting keep the line.
				        	if (nextLine.equals("<include \"products/proxy/proxy.db\">")) {
				        		continue;
				        	}
				        	
		                	// Lines are rejoined with the platform separator, so the rewritten
		                	// file may change line endings; an empty file is rewritten empty.
		                	nextLine2 += nextLine + System.getProperty("line.separator");
				        }
				        
				        in.close();

				        // FileWriter truncates the file before writing, so the contents must have
				        // been fully read and the reader closed first.
				        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(guruProxyEntryProductsDb)));
				        
		                out.write(nextLine2);
		                 	        		          		
				        out.close();				
					} catch(Exception e) {						
					}									
				}
			}			
			
			if(deleteFlag) {
								
				File proxy = new File(proxyLocation);
				File museLocation = new File(location);
				
				File upgradesLog = new File(location, "upgrades.log");
				File wizardLog = new File(location, "wizard.log");
								
				// list() returns null if the location is not a readable directory, which makes the
				// loop throw.
				String[] museLocationChildren = museLocation.list();
				
				boolean status  = false;
									
				// status is set when the install location holds anything besides the log files and the proxy directory
				for (String child: museLocationChildren) {
					File childFile = new File(museLocation, child);
					
					if ((!childFile.getName().equals("upgrades.log")) &&
						(!childFile.getName().equals("wizard.log")) || 
						(childFile.isFile() == false)) {
						if (!childFile.getName().equals("proxy") || !childFile.isDirectory()) {							
							status = true;									
							break;
						}												
					}
				}
				
				// Logs are removed only when other content remains in the install location;
				// otherwise they stay.
				if (status) {
					if ((upgradesLog != null) && (upgradesLog.exists())) {
						systemutilservice.deleteFileOnExit(location + File.separator + "upgrades.log");
					}
					if ((wizardLog != null) && (wizardLog.exists())) {
						systemutilservice.deleteFileOnExit(location + File.separator + "wizard.log");
					}
				}
			
				// The proxy directory is always scheduled for deletion when the flag is set,
				// regardless of status.
				systemutilservice.deleteDirectoryOnExit(proxyLocation, true);
				
				// Only an administrator can remove the system service script.
				if (getIsAdmin()) {
					deleteMuseProxyFileNameNew(systemutilservice);								
				}
			}						
		} catch (ServiceException e) {
		}

		return result;
	}

	public void deleteMuseProxyFileNameNew(SystemUtilService systemutilservice) {
		// Platform detection is cached in the field after the first call.
		if (musePlatform == null) {
			musePlatform = MusePlatform.detectPlatform(this);
		}
		
		File nonWindowsServicesFileName = new File(nonWindowsServicesFileNameNew);
		
		if ((musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) && 
			nonWindowsServicesFileName != null &&	
			nonWindowsServicesFileName.exists()) {			
			
			try {
				systemutilservice.deleteFileOnExit(nonWindowsServicesFileNameNew);
			} catch (ServiceException e) {
				Util.processException(getServices(), this, e, "err");
			}	
		}
	}
		
	public boolean customQueryExit() {
		return true;
	}

	@Override
	public void execute(WizardBeanEvent event) {
	}

	private String getInstallLocation() {

		// Resolved once from the wizard variable and cached; an empty value is resolved again next
		// time.
		if (installLocation == null || installLocation.equals("")) {
			installLocation = resolveString("$P(absoluteInstallLocation)");
		}

		return installLocation;
	}
	
	public String getNonWindowsServicesFileNameNew() {
		return nonWindowsServicesFileNameNew;
	}

	public void setNonWindowsServicesFileNameNew(
			String nonWindowsServicesFileNameNew) {
		this.nonWindowsServicesFileNameNew = nonWindowsServicesFileNameNew;
	}

	/**
	 * -1 means unknown, 1 administrator, 0 not; a failed lookup stays -1 and is retried on the
	 * next call.
	 */
	private int isAdmin = -1;
	
	//requires that securityService is used by InstallShield Wizard, but is not declared in Service Dependencies
	/**
	 * Checks if the current user is member of Admin group.
	 * 
	 * @return Returns true if the user is member in an Administrator group.
	 */
	public boolean getIsAdmin() {
		if (isAdmin == -1) {
			try {
				SecurityService securityService = (SecurityService) getService("securityService");
				boolean isAdministrator = securityService.isCurrentUserAdmin();

				if (isAdministrator) {
					isAdmin = 1;
				} else {
					isAdmin = 0;
				}
			} catch (ServiceException e) {
				Util.processException(getServices(), this, e, "wrn");
			}
		}
		// Any state other than 1, including a failed lookup, counts as not administrator.
		return isAdmin == 1;
	}	
		
	/**
	 * Declares the services and classes this panel needs in the built wizard.
	 */
	public void build(WizardBuilderSupport support) {
		super.build(support);
		// securityService is used by getIsAdmin but not declared here.
		support.putRequiredService("fileService");
		support.putRequiredService("productService");
		Util.addRequiredClass(this, support, ProxyDeleteDirPanel.class.getName());
	}

	@Override
	public boolean queryEnter(WizardBeanEvent arg0) {
		return super.queryEnter(arg0);
	}

	/**
	 * returns the message that apears when the flag is set
	 * 
	 * @return message
	 * 
	 */
	public String getDeleteAllMessage() {
		return deleteAllMessage;
	}

	/**
	 * sets the message that apears when the flag is set
	 * 
	 * @param mesaj message
	 * 
	 */
	public void setDeleteAllMessage(String mesaj) {
		this.deleteAllMessage = mesaj;
	}
	
	/**
	 * Getter for notAdminMessage property.
	 * 
	 * @return notAdminMessage property.
	 * @see #notAdminMessage
	 */
	public String getNotAdminMessage() {
		return notAdminMessage;
	}

	/**
	 * Sets the notAdminMessage property.
	 * 
	 * @see #notAdminMessage
	 * @param notAdminMessage new value for the property.
	 */
	public void setNotAdminMessage(String notAdminMessage) {
		this.notAdminMessage = notAdminMessage;
	}

	/**
	 * getter for deleteFlag
	 * 
	 * 
	 */
	public boolean isDeleteFlag() {
		return deleteFlag;
	}

	/**
	 * setter for deleteFlag
	 * 
	 * @param flag
	 *            flag
	 * 
	 */
	public void setDeleteFlag(boolean flag) {
		this.deleteFlag = flag;
	}
}
