/*
 * Wizard panel bean that validates a license key file: it loads license classes at run time
 * through a custom class loader, reads a serial number from the file, checks that the serial
 * enables the product named by productID, and writes a temporary copy of the file with the
 * machine's local IP addresses added. The reflective Class and Method fields are filled by
 * initializeCustomClassLoader and must be set before getSNFromSerialProperties, customQueryExit or
 * execute can work. The Swing and console implementations call the loader setup on initialize, and
 * execute calls it as well. customQueryExit checks the file when the user leaves the panel, and
 * execute repeats the check before installation and exits the wizard on failure. Results are held
 * in serialNumber, partnerCode and tempFile, which are exposed as bean properties.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class ProxySerialNumberPanel extends SerialNumberAbstractPanel {

    /**
     * ClassLoader for the ICESerialProperties class.
     */
    private ClassLoader customClassLoader = null;
    /**
     * Resolved by name through customClassLoader; these stay null until
     * initializeCustomClassLoader gets that far without an exception.
     */
    private Class customICESerialNumberClass = null;
    private Class customICESerialPropertiesClass = null;
    /**
     * customICESerialNumber is rebuilt on each check and reset to null when the file is rejected;
     * customICESerialProperties is replaced only when initializeSerialPropoertiesLoader finds an
     * existing file.
     */
    private Object customICESerialNumber = null;
    private Object customICESerialProperties = null;

    /**
     * Looked up once by initializeCustomClassLoader; if a lookup throws they stay null, and a
     * later invoke on them then throws inside the callers' catch blocks.
     */
    private Method serialNumberIsProductAvailableMethod = null;
    private Method getSerialNumberFromSerialPropertiesMethod = null;
    private Method loadSerialPropertiesMethod = null;
    private Method addLocalIPsToSerialPropertiesMethod = null;
    private Method saveSerialPropertiesMethod = null;
    private Method serialNumberGetCustomerCodeMethod = null;
    /**
     * Names a public static int field of the serial number class; that field's value is the
     * product number checked by customQueryExit and execute, and an empty value makes both checks
     * fail.
     */
    private String productID = "";
    private String partnerCode = "";
    public File serialPropertiesFile = null;

    /**
     * Helper classes that build registers so they are available to the panel at install time.
     */
    private static String[] requiredClassNames = { Util.class.getName(), CustomURLClassLoader.class.getName() };

    /**
     * build resolves the $A(...) variable in place, overwriting these shared static entries;
     * initializeCustomClassLoader later maps each entry to a wizard resource through
     * Util.getShortPath.
     */
    public static String[] requiredArchiveNames = { 
    	"$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar"
    };

    private String serialNumber = "";
    /**
     * Path of the user's license key file, set by the UI implementations on exit or by the -W
     * option described in getOptionsTemplateEntries.
     */
    private String serialPropertiesPath = "";

    public static final String SERIAL_NUMBER_LABEL = "Serial Number:";

    public static final String SERIAL_PROPERTIES = "License Key File:";

    /**
     * Absolute path of the temporary copy made by createTempSerialProperties; empty until a copy
     * has been made.
     */
    public String tempFile = "";

    /**
     * Initializes the CustomClassLoader using a class in a jar,
     * the required jars for the CustomClassLoader
     */
    protected void initializeCustomClassLoader() {

        // If loading fails before the loader is obtained, customClassLoader stays null and the
        // next call tries again; a failure after that point leaves some Method fields null with no
        // retry.
        if (customClassLoader == null) {

            try {
                WizardServices ws = getWizard().getServices();

                // Each archive is added to the shared loader before Class.forName runs, otherwise
                // the license classes could not be resolved.
                for (int i = 0; i < requiredArchiveNames.length; i++) {
                    Util.addURLToCustomClassLoader(ws.getResource(Util.getShortPath(requiredArchiveNames[i])));
                }

                customClassLoader = Util.getCustomClassLoader();
                customICESerialPropertiesClass = Class.forName("com.soldetix.ice.util.serial.ICESerialProperties", true, customClassLoader);

                // A null parameter array selects the no-argument method.
                getSerialNumberFromSerialPropertiesMethod = customICESerialPropertiesClass.getMethod("getSerialNumber", null); 

                loadSerialPropertiesMethod = customICESerialPropertiesClass.getMethod("load", null);
                addLocalIPsToSerialPropertiesMethod = customICESerialPropertiesClass.getMethod("addIP", new Class[] {String.class});
                saveSerialPropertiesMethod = customICESerialPropertiesClass.getMethod("save", null);

                customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true, customClassLoader);
                serialNumberIsProductAvailableMethod = customICESerialNumberClass.getMethod("isProductAvailable", new Class[] { Integer.TYPE });
                serialNumberGetCustomerCodeMethod = customICESerialNumberClass.getMethod("getCustomerCode");


            } catch (Exception ex) {
                // The exception is reported but not rethrown, so callers go on with whatever
                // handles were set.
                Util.logWizardEvent(this, "A required class cannot be loaded.");
                Util.processException(getServices(), this, ex, "err");
            }

			}
    }

	/**
	 * Called when the user first arrives at this wizard page.
	 *
	 * @param event com.installshield.wizard.WizardBeanEvent
	 */
	public boolean entered(WizardBeanEvent event) {
		// The Swing implementation answers this name by revalidating its layout and focusing the
		// serial field.
		propertyChanged("custom_entered");
		return true;
	}

	/**
	 * Validates this wizard panel in response to a request to exit to the next panel.
	 *
	 * @param event com.installshield.wizard.WizardBeanEvent
	 */
	public boolean queryExit(WizardBeanEvent event) {
        // Next stays disabled while the file is checked and is enabled again afterwards whether or
        // not the check passed.
        propertyChanged("disable_next_button");
        boolean value = customQueryExit(event);
        propertyChanged("enable_next_button");
		return value;
	}

	/**
	 * Creates a properties object for the file through its String constructor and calls load; if
	 * the file does not exist only a log entry is written and the previous
	 * customICESerialProperties, possibly null, stays in place.
	 */
	public void initializeSerialPropoertiesLoader (String path) {
		try {

			if (new File (path).exists()) {
				Class[] intArgsClass = new Class[] { String.class };

				Object[] initHandlerParameters = new Object[] { path };
				
				Constructor intArgsConstructor = customICESerialPropertiesClass.getConstructor(intArgsClass);
				
				customICESerialProperties = intArgsConstructor.newInstance(initHandlerParameters);

				loadSerialPropertiesMethod.invoke (customICESerialProperties);
				
			} else
				Util.logWizardEvent(this, "Cannot find the License Key File path.");

			
		} catch (Exception e) {
			Util.logWizardEvent(this, "ICESerialProperties classloader could not be initialized:" + e.toString()); 
		}
	}


	/**
	 * Loads the file at path, collects the local IP addresses, sorts them, passes each to addIP
	 * and then calls save; map values may be a single String or an ArrayList of them, and other
	 * values are skipped.
	 */
	public void addLocalIPsToSerialProperties (String path) {
		try {

			byte[] contentTempFile = null;

			ArrayList registeredIPs = new ArrayList();

			// An empty path does nothing.
			if (path.length() > 0) {
				initializeSerialPropoertiesLoader (path);
				HashMap localIps = Util.getLocalIPAddresses(true);

				Iterator ipsIt = localIps.values().iterator();

				for(; ipsIt.hasNext(); ) {
					Object ipObj = ipsIt.next();

					if (ipObj instanceof String) {
						registeredIPs.add(ipObj);
					} else if (ipObj instanceof ArrayList) {
						ArrayList ipsArray = (ArrayList)ipObj;
						int len = ipsArray.size();
						for (int i = 0; i < len; i++) {
							registeredIPs.add(ipsArray.get(i));
						}
					}
				}

				Collections.sort(registeredIPs);

				for(ipsIt = registeredIPs.iterator(); ipsIt.hasNext(); ) {
					String ip = (String)ipsIt.next();
					addLocalIPsToSerialPropertiesMethod.invoke(customICESerialProperties, new Object [] {ip});
				}

				saveSerialPropertiesMethod.invoke (customICESerialProperties); 
			}
		} catch (Exception e) {
			Util.logWizardEvent(this, "Could not write Ips:" + e.toString()); 
		}
	}


	/**
	 * Returns the file's serial, the error text below when the file yields none, or an empty
	 * string when path is empty or a reflective call throws; the UI implementations display
	 * whatever comes back.
	 */
	public String getSNFromSerialProperties(String path) {

	    String serial = "";
	    String errMessage = "Serial Number could not be detected. The License Key File is not valid.\nMake sure the License Key File is the one you received or contact your distributor for more details.";

	    try {
		if (path.length() > 0) {

			initializeSerialPropoertiesLoader (path);
			serial = (String)getSerialNumberFromSerialPropertiesMethod.invoke(customICESerialProperties, (Object[])null);

			if (serial == null || serial.length() <= 0) {
			    serial = errMessage;
			}
		}
	    } catch (Exception e) {

	    }

	    return serial;
	}

	public byte[] getFileContent(File file) throws IOException { 
		
		// The buffer is sized from file.length(), cast to int.
		byte[] result = new byte[(int)file.length()];

		try {
			InputStream input = null;
				try {
			int totalBytesRead = 0;

			input = new BufferedInputStream(new FileInputStream(file));
			// read may return fewer bytes than asked, so the loop continues from the current
			// offset until the buffer is full.
			while(totalBytesRead < result.length){
			  int bytesRemaining = result.length - totalBytesRead;
			  int bytesRead = input.read(result, totalBytesRead, bytesRemaining); 
			  if (bytesRead > 0){
			    totalBytesRead = totalBytesRead + bytesRead;	    
			  }
			}	    
				}
				finally {
			input.close();
				}
		} catch (FileNotFoundException e) {
			Util.logWizardEvent(this, "No file found :" + e.toString());
		}

		return result; 
	}

	/**
	 * Creates or overwrites newFile with the given bytes; failures are logged rather than thrown.
	 */
	public void writeFileContent(byte[] contentOldFile, String newFile) {

		try {
			OutputStream output = null;
			try {
				output = new BufferedOutputStream(new FileOutputStream(newFile));
				output.write(contentOldFile);
			}
			finally {
			output.close();

			}
		} catch (Exception e) {
			Util.logWizardEvent(this, "File could not be written:" + e.toString());
		}
	}

	/**
	 * Copies the user's license key file to a new temp file, records its absolute path in
	 * tempFile, then adds the local IPs through that path; nothing happens for an empty path, and
	 * each call makes a new temp file.
	 */
	public void createTempSerialProperties () {
		try {

			if (serialPropertiesPath != null && serialPropertiesPath.length() > 0) {
				File userSerialPropertiesFile = new File(serialPropertiesPath);
				// Creates a file in the system temp directory with a name starting
				// serial.properties and ending .tmp.
				File tempSerialPropertiesFile = File.createTempFile ("serial.properties", ".tmp");

				byte[] tempSerialPropertiesFileContent = getFileContent (userSerialPropertiesFile);
				writeFileContent (tempSerialPropertiesFileContent, tempSerialPropertiesFile.getAbsolutePath());

				this.tempFile = tempSerialPropertiesFile.getAbsolutePath();

				addLocalIPsToSerialProperties (this.tempFile);
			}
		} catch (Exception ex) {
			Util.processException(getServices(), this, ex, "err");
		}
	}


	/**
	 * Validates the License Key File selected in this panel and
	 * checks that it enables the configured product.
	 *
	 * @param event com.installshield.wizard.WizardBeanEvent
	 */
	public boolean customQueryExit(WizardBeanEvent event) {

        String errMessage = "";

        try {
            String serial = "";
            // An empty result, from an empty path or a reflective failure, is rejected below.
            serial = getSNFromSerialProperties(serialPropertiesPath);

            if (serial == null || serial.length() <= 0) {

                customICESerialNumber = null;
                errMessage = "The License Key File is not valid. Make sure the License Key File is the one you received or contact your distributor for more details .";
                throw new Exception(errMessage);
            } else {
                serialNumber = serial;
            
                if (productID == null || productID.isEmpty()) {
                    throw new Exception(errMessage);
                } else {
                    customICESerialNumber = customICESerialNumberClass.getConstructor(
                                                    new Class[] { String.class, Boolean.TYPE } ).newInstance(
                                                        new Object[] { serialNumber, new Boolean(true) });

                    // getField throws when productID names no public field, which ends in the
                    // catch block and keeps the user on the panel.
                    int productNumber = customICESerialNumberClass.getField(productID).getInt(null);

                    boolean ok = ((Boolean)serialNumberIsProductAvailableMethod.invoke(customICESerialNumber, new Object[] { new Integer(productNumber) })).booleanValue();
                
                    // The partner code is stored before the availability check, so it is set even
                    // when the file is then rejected.
                    partnerCode = ((String)serialNumberGetCustomerCodeMethod.invoke(customICESerialNumber)).toString();
                    
                    // The temp copy is also made before the check, so it exists for a rejected
                    // file as well.
                    createTempSerialProperties();

                    if (!ok) {
                        customICESerialNumber = null;

                        if (errMessage == null || errMessage.length() > 0) 
                            errMessage = "The License Key File does not have Muse Proxy enabled. Make sure the License Key File is the one you received or contact your distributor for more details.";
                        throw new Exception(errMessage);
                    }

                    return true;
                }
            }
        } catch (Exception ex) {
            // Any failure, reflective ones included, shows the warning and asks for focus on the
            // serial field, keeping the user on this panel.
            showError(event, errMessage);
            selectImplField("serialNumber");
            return false;
        }
	}

    private void showError(WizardBeanEvent event, String message) {
        Util.showMessage(getServices(), "WARNING", "The License Key File does not have Muse Proxy enabled. Make sure the License Key File is the one you received or contact your distributor for more details.");
    }


    /**
     * Enables the custom panel to add items to the
     * build-time model.  InstallShield calls this method immediately
     * before the build operation occurs.
     *
     * @param support com.installshield.wizard.WizardBuilderSupport
     */
    public void build(WizardBuilderSupport support) {
		
		// Packages the helper classes and the resolved archive paths with the installer.
		super.build(support);
		
		for (int i=0; i<requiredClassNames.length; i++)
			Util.addRequiredClass(this, support, requiredClassNames[i]);

		for (int i=0; i<requiredArchiveNames.length; i++) {
			requiredArchiveNames[i] = resolveString(requiredArchiveNames[i]);
			Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
		}
	}

	/**
	 * Executed prior to the installation.
	 *
	 * @param event com.installshield.wizard.WizardBeanEvent
	 */
	public void execute(WizardBeanEvent event) {

        try {
            // A no-op when a UI implementation has already loaded the classes, because of the null
            // guard in initializeCustomClassLoader.
            initializeCustomClassLoader();

            String serial = "";
            serial = getSNFromSerialProperties(serialPropertiesPath);

            // A previously set serialNumber is kept when the file yields none.
            if (serial != null && serial.length() > 0) {
		serialNumber = serial;
            }

            customICESerialNumber = customICESerialNumberClass.getConstructor(
                                            		new Class[] { String.class, Boolean.TYPE } ).newInstance(
                                                    new Object[] { serialNumber, new Boolean(true) });

	    if (productID == null || productID.isEmpty()) {
				throw new Exception("The License Key File does not have Muse Proxy enabled. Make sure the License Key File is the one you received or contact your distributor for more details.");
	    } else {
		int productNumber = customICESerialNumberClass.getField(productID).getInt(null);

		boolean ok = ((Boolean)serialNumberIsProductAvailableMethod.invoke(customICESerialNumber, new Object[] { new Integer(productNumber) })).booleanValue();

		// As in customQueryExit, the temp copy is made before the availability result is acted on.
		createTempSerialProperties();
	    
		if (!ok) {
		    customICESerialNumber = null;
		    throw new Exception("The License Key File does not have Muse Proxy enabled. Make sure the License Key File is the one you received or contact your distributor for more details.");
		}
	    }
        } catch (Exception ex) {
            Util.logWizardEvent(this, "The License Key File does not have Muse Proxy enabled. Make sure the License Key File is the one you received or contact your distributor for more details.");
            Util.processException(getServices(), this, ex, "err");
            // Any failure ends the wizard after the exception is reported.
            getWizard().exit(0);
        }
	}      

	/**
	 * Allows this bean to provide options template definitions.
	 * <p>
	 *
	 * @param valueType int as defined in WizardBean
	 * @see com.installshield.wizard.WizardBean#getOptionsTemplateEntries(int)
	 */
	public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType) {

		String title = "Product License";
		String documentation = "The License Key File of the product.";
		// Builds a -W option for an options file: valueType 1 appends the template placeholder,
		// any other value appends the current path in quotes, for example -W
		// beanId.serialPropertiesPath="/opt/key.lic".
		String option = "-W " + getBeanId() + ".serialPropertiesPath=";

		if (valueType == 1)
			option += getOptionsFileTemplateValueStr();
		else
			option += "\"" + getSerialPropertiesPath() + "\"";

		return new OptionsTemplateEntry[] { new OptionsTemplateEntry(title, documentation, option) };
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSerialPropertiesPath() {
		return this.serialPropertiesPath;
	}

	public void setSerialPropertiesPath(String serialPropertiesPath) {
		this.serialPropertiesPath = serialPropertiesPath;
	}

   public String getProductID() { return this.productID; }
   public void setProductID(String productID) { this.productID = productID; }

   public String getPartnerCode() { return this.partnerCode; }
   public void setPartnerCode(String partnerCode) { this.partnerCode = partnerCode; }

	public String getTempFile() {
		return this.tempFile;
	}

	public void setTempFile(String tempFile) {
		this.tempFile = tempFile;
	}
}
