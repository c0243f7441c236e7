/*
 * Builds the upgrade notes that an installer wizard panel shows when Muse is installed over an
 * earlier release. On entry, queryEnter finds the existing install location and puts it, with the
 * current and installed ICE versions, into the upgradesInfo template. It then calls
 * parseUpgradesFile to cut from the install location's Upgrades.txt the sections between the
 * installed and current versions, and writes contentForUpgradeTxtFile back to Upgrades.txt. The
 * install location and each version are looked up lazily from other wizard beans and cached in
 * fields, so later calls reuse the first answer. The installed version comes first from the
 * registration serial file through reflection, then from ICECore.getVersion, and otherwise from a
 * presumed default that marks a clean install.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.ice.util.mbeans.ICECoreMBean;
import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.WizardServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

public class UpgradesPanel extends WizardPanel {

    /**
     * Header template set as a bean property. The placeholders $(MUSE_HOME), $(currentICEVersion)
     * and $(installedICEVersion) are replaced in queryEnter, and the result is shown above the
     * upgrade text.
     */
    private String upgradesInfo = null;

    /**
     * Appended to the install location to find the notes file that parseUpgradesFile reads, so it
     * needs its leading slash.
     */
    private String upgradesFile = "/Upgrades.txt";
    /**
     * Prefix that starts each version section in the notes file. parseUpgradesFile finds section
     * bounds by searching for it, and the version named after it on the header line decides where
     * the range starts and stops.
     */
    private String upgradeVersionIdentifier = "* Upgrading from Muse ";

    /**
     * Appended to the install location to build the file: URLs for the fallback class loader in
     * getInstalledICEVersion.
     */
    private String iceJarFile = "/use/ice/lib/ice.jar";
    private String iceUtilJarFile = "/use/ice/lib/iceutil.jar";

    /**
     * Result of parseUpgradesFile; a non-null value also marks that parsing has already run.
     */
    private String upgradeText = null;
    /**
     * Written verbatim to Upgrades.txt in the install location by queryEnter; it is only set from
     * outside, through its setter.
     */
    private String contentForUpgradeTxtFile = null;

    private String museInstallLocation = null;

    /**
     * Version strings with everything after the first space removed; their getters fill them
     * lazily.
     */
    private String majorInstalledICEVersion = null;
    private String majorCurrentICEVersion = null;

    /* An array of astring containing the archives required
     * for retrieving the registration code (for getting the ICE version).
     */
    public static String requiredArchiveNames[] = new String[] {
        "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar"
    };

    /* The current ICE version is retrieved from
     * GetVersionWizardBean.
     */

    private String currentICEVersion = null;
    /**
     * Cached once found: getInstalledICEVersion returns early whenever this is non-null, including
     * when it holds the presumed default.
     */
    private String installedICEVersion = null;

    /**
     * Set only when no installed version could be found and the default was used.
     */
    private boolean cleanInstall = false;

    /**
     * Runs when the installer is built. It resolves each archive path in place and registers it
     * and the ICECoreMBean class with the builder through Util; getInstalledICEVersion later
     * fetches these archives back as wizard resources by their short paths.
     */
    public void build(WizardBuilderSupport support) {
        super.build (support);

        for (int i=0; i<requiredArchiveNames.length; i++) {

            // The array is static and overwritten in place, so every instance sees the resolved
            // paths.
            requiredArchiveNames[i] = resolveString( requiredArchiveNames[i]);

            Util.addRequiredArchiveAsFile( this, support,
                                       requiredArchiveNames[i]);
        }

        Util.addRequiredClass( this, support,
                           ICECoreMBean.class.getName());

    }
    

    /**
     * Always returns true, so the panel is entered; the substitutions, the parsing and the file
     * write are all side effects done before display.
     */
    public boolean queryEnter (WizardBeanEvent event){

        // Gives the replaceAll calls below a string to work on when no template was configured.
        if (upgradesInfo == null) {
            upgradesInfo = "";
        }

         // May be null when the registry lookup failed; nothing is substituted or written then.
         String museInstallLocation = getMuseInstallLocation ();
         if (museInstallLocation == null) {
             return true;
         }
        // correct the paths - replace '\' with '/'
        museInstallLocation = museInstallLocation.replace( '\\', '/');

        // replaceAll treats backslashes and dollar signs in the replacement as special, so the
        // slash conversion above keeps a path such as C:\Muse from turning into C:Muse.
        upgradesInfo = upgradesInfo.replaceAll( "\\$\\(MUSE_HOME\\)",
                                                museInstallLocation);
        upgradesInfo = upgradesInfo.replaceAll( "\\$\\(currentICEVersion\\)",
                                                getCurrentICEVersion ());
        upgradesInfo = upgradesInfo.replaceAll( "\\$\\(installedICEVersion\\)",
                                                getInstalledICEVersion ());

        // Must run after the location is known, because it reads Upgrades.txt from there. The
        // result lands in upgradeText rather than being returned.
        parseUpgradesFile ();

        // write the Upgrades.txt file inside the install location:

        try {
        	// With the default upgradesFile this is the same Upgrades.txt that parseUpgradesFile
        	// has just read, so the parse has to come before this write.
        	File currentFile = new File(museInstallLocation+"/Upgrades.txt");
            // RandomAccessFile in rw mode does not shorten an existing file, so the old
            // Upgrades.txt is emptied first; otherwise a shorter new text would leave the tail of
            // the old one behind.
            if(currentFile.exists()){
                
                FileOutputStream fos = new FileOutputStream(currentFile);
                fos.write(new byte [] {});
                fos.close();
            }
            // The write starts at offset zero, and writeBytes keeps only the low byte of each
            // char. If contentForUpgradeTxtFile is null the call throws, and the catch below
            // leaves the emptied file in place.
            RandomAccessFile upgradeFile = new RandomAccessFile(museInstallLocation+
                                                                "/Upgrades.txt",
                                                                "rw");
            upgradeFile.writeBytes( contentForUpgradeTxtFile);
            upgradeFile.close ();
            
        } catch (Exception e) {
            // write failures are ignored
        }

    	return true;
    }


    /**
     * Fills upgradeText with the Upgrades.txt sections from the installed version's section up to
     * the current version's, in reverse file order, so a file that lists newer versions first
     * comes out oldest first. It first finds lowVersionPos, the header after the installed
     * version's section. It then walks headers backwards with lastIndexOf, adding each section,
     * until it adds the one whose header names the current major version.
     */
    public void parseUpgradesFile () {

        if (upgradeText != null) {
            // already parsed
            return;
        }

        // Set before reading, so a missing or unreadable file leaves this default, and the guard
        // above stops any retry.
        upgradeText = "- No installation required changes.";
        try {
             // If the install location is null, the path becomes "null" plus upgradesFile, and the
             // failed read leaves the default text.
             File tempFile = new File(getMuseInstallLocation()+	upgradesFile);
            BufferedReader reader = new BufferedReader(
                    new FileReader(tempFile));

            StringBuffer upgrades = new StringBuffer();

            String line;
            while ((line = reader.readLine()) != null) {
                upgrades.append( line);
                // Rejoining lines with Util.LINE_SEPARATOR replaces the file's own line endings,
                // and the header-end and section-end checks below rely on that.
                upgrades.append( Util.LINE_SEPARATOR);
            }

            // initialize the variables to keep the info needed from upgrades.txt:

            getMajorCurrentICEVersion ();
            // Both calls fill the major-version fields read below; their return values are not
            // needed.
            getMajorInstalledICEVersion ();

            // pull the change information from upgrades file:
            // lowVersionPos is the last index in upgrades buffer that will be
            // be used for showing the needed upgrade information

            int lowVersionPos = upgrades.indexOf( upgradeVersionIdentifier + majorInstalledICEVersion);

            // Example: with headers for 3.0, 2.5 and 2.0 in that order and 2.5 installed, the
            // result is the start of the 2.0 header. With 2.0 installed there is no later header,
            // so the end of the buffer is used, as it also is when the installed version has no
            // header at all.
            if (lowVersionPos == -1) {
                // use all the information inside the file 
                lowVersionPos = upgrades.length ();
            } else {
                lowVersionPos = upgrades.indexOf( upgradeVersionIdentifier,
                                                  lowVersionPos + 1);
                if (lowVersionPos == -1) {
                     // use all the information inside the file 
                    lowVersionPos = upgrades.length ();
                }
            }

            // the substring retrieved is up to one position to the left of lowVersionPos:
            int highVersionPos = lowVersionPos - 1;
            // lastHighVersionPos trails one step behind highVersionPos, so each substring runs
            // from a header to just before the previously found one; the first section ends one
            // character before lowVersionPos.
            int lastHighVersionPos = lowVersionPos - 1;

            int foundHighVersionPos = -1;
            ArrayList upgradeSections = new ArrayList ();
            // Each pass moves to the nearest header above the last one and records its section.
            // Continuing the example with 2.0 installed and 3.0 current, the passes add the 2.0,
            // 2.5 and 3.0 sections and then stop.
            do {

                lastHighVersionPos = highVersionPos;

                // update when the next higher version is
                // found

                highVersionPos = upgrades.lastIndexOf( upgradeVersionIdentifier,
                                                       highVersionPos - 1);
                
                if (highVersionPos != -1) {
                    upgradeSections.add(upgrades.substring( highVersionPos,
                                                        lastHighVersionPos));

                    int enterPos = upgrades.indexOf( "\r", highVersionPos);
                    int enterPos2 = upgrades.indexOf( "\n", highVersionPos);
                    if (enterPos < 0) {
                        enterPos = enterPos2;
                    }

                    // Takes the smaller of the \r and \n positions after the header, falling back
                    // to \n when there is no \r. A result of -1 means the header line has no end.
                    if (enterPos > enterPos2) {
                        enterPos = enterPos2;
                    }

                    if (enterPos < 0) {
                        // the line with the new higher version is not
                        // of the correct format:
                        // abort the search
                        highVersionPos = -1;
                        break;
                    }

                    // Set one pass earlier when the current version carries a suffix; the section
                    // just above it has now been added, so the walk ends.
                    if (foundHighVersionPos != -1) {
                        // if the mayor version is found, go up from the found
                        // version one position up and add
                        break;
                    }

                    // Only the header line is searched for the current major version. If the
                    // current version has nothing after a space, its own section is the last one
                    // taken. A version such as 3.0 SP1 instead records the header above it, so one
                    // more, newer section is taken on the next pass.
                    if (upgrades.substring( highVersionPos, enterPos).indexOf(
                            majorCurrentICEVersion) != -1) {
                    /* check if we are installing the majour version released.
                     * if so, add changes only for this version.
                     */
                        if (majorCurrentICEVersion.equals (currentICEVersion)) {
                            break;
                        }

                        // look for one lower position and increment the
                        // version found

                        int prevPos = upgrades.lastIndexOf( upgradeVersionIdentifier,
                                                            highVersionPos -1);
                        if (prevPos != -1) {
                            foundHighVersionPos = prevPos;
                            // continue the loop and reach at new line in the file
                        }
                    }
                }
            } while (highVersionPos != -1);

            // Reached when the walk ran out of headers or met a header line with no end. The text
            // from the first header up to the last section start is added as well, which is empty
            // when the walk already reached the first header. Example: an empty file gives a
            // lastHighVersionPos of -1, so substring throws and the catch keeps the default text.
            if (highVersionPos == -1) {

                // either the new version's format was not good
                // or the line of the new upgrade was not found.
                highVersionPos = upgrades.indexOf( upgradeVersionIdentifier);
                // With no header anywhere, the buffer is used from its start up to one character
                // before its end.
                if (highVersionPos == -1) {
                    // if really this happens, upgrades.txt has
                    // a wrong format. use it all.
                    highVersionPos = 0;

                }
                // get the text between upgradeVersionIdentifier and lowVersionPos:
                upgradeSections.add(upgrades.substring( highVersionPos,
                                                        lastHighVersionPos));
            }

            StringBuffer upgradeTextBuf = new StringBuffer ();

            for (int i=0; i<upgradeSections.size(); i++) {

                upgradeTextBuf.append( (String)upgradeSections.get( i));
                // Only the first section, the installed version's, gets its ending padded, so that
                // one blank line separates it from the next; later sections already end just
                // before the following header.
                if (i == 0) {
                    // check the end of upgradeSections.get( 0)
                    // and adjust the newline characters

                    String strEnd = (String)upgradeSections.get( i);
                    // Looks at the last two separator lengths of text: if no separator is there,
                    // two are added; if exactly one is there, one is added. Sections no longer
                    // than that are left as they are.
                    if (strEnd.length () > Util.LINE_SEPARATOR.length ()*2) {
                        strEnd = strEnd.substring( strEnd.length () -
                                                   Util.LINE_SEPARATOR.length() * 2);
                        if (strEnd.indexOf( Util.LINE_SEPARATOR) == -1) {
                            // no newline at the end - add two so that an
                            // empty line separates the sections.
                            upgradeTextBuf.append( Util.LINE_SEPARATOR);
                            upgradeTextBuf.append( Util.LINE_SEPARATOR);
                        } else if (strEnd.indexOf( Util.LINE_SEPARATOR) == strEnd.lastIndexOf( Util.LINE_SEPARATOR)) {
                            // only one newline is available - add a newline
                            // such as one empty line would be present between sections.
                            upgradeTextBuf.append( Util.LINE_SEPARATOR);
                        }
                    }
                }
            }

            upgradeText = upgradeTextBuf.toString ();

        } catch (Exception e) {
            // Any failure, a missing file included, is logged as a warning and leaves the default
            // text.
            Util.processException(getServices (),
                                  this,
                                  e,
                                  "wrn");
        }
    }

    public String getUpgradesInfo() {
        return upgradesInfo;
    }
    public void setUpgradesInfo(String upgradesInfo) {
        this.upgradesInfo = upgradesInfo;
    }
    public String getUpgradeText() {
        return upgradeText;
    }

    public String getUpgradesFile() {
        return upgradesFile;
    }
    public void setUpgradesFile(String upgradesFile) {
        this.upgradesFile = upgradesFile;
    }
    public String getIceJarFile() {
        return iceJarFile;
    }
    public void setIceJarFile(String iceJarFile) {
        this.iceJarFile = iceJarFile;
    }
    public String getIceUtilJarFile() {
        return iceUtilJarFile;
    }
    public void setIceUtilJarFile(String iceUtilJarFile) {
        this.iceUtilJarFile = iceUtilJarFile;
    }
    public String getUpgradeVersionIdentifier() {
        return upgradeVersionIdentifier;
    }
    public void setUpgradeVersionIdentifier(String upgradeVersionIdentifier) {
        this.upgradeVersionIdentifier = upgradeVersionIdentifier;
    }

    /**
     * Asks the InstallLocationFromVPDRegistry bean once and caches its answer; a failure leaves
     * null, and the lookup is retried on the next call.
     */
    public String getMuseInstallLocation () {

        try {
            if (museInstallLocation == null) {
                InstallLocationFromVPDRegistry installLocationFromVPDRegistry
                    = (InstallLocationFromVPDRegistry)Util.
                      getWizardBeanInstance(getWizard (), InstallLocationFromVPDRegistry.class);
                museInstallLocation = installLocationFromVPDRegistry.getInstallLocation();
            }
        } catch (Exception e) {
            //nothing do do
        }
               
    return museInstallLocation;
    
    }

    /**
     * Cuts the current version at its first space, e.g. 3.0 SP1 becomes 3.0; a version that begins
     * with a space is kept whole.
     */
    public String getMajorCurrentICEVersion () {

        if (getWizard ().getCurrentBean () == null) {

            return majorInstalledICEVersion;
        }
        if (majorCurrentICEVersion == null) {
            if (currentICEVersion == null) {
                getCurrentICEVersion ();
            }
            majorCurrentICEVersion = currentICEVersion;
            int spacePos = currentICEVersion.indexOf( ' ');
            if (spacePos > 0) {
                majorCurrentICEVersion = currentICEVersion.substring( 0, spacePos);
            }
        }

        return majorCurrentICEVersion;
    }

    public void setMajorCurrentICEVersion (String majorCurrentICEVersion) {
        // NOT USED!
    }

    /**
     * Makes the same cut for the installed version, which getInstalledICEVersion fills with a
     * default rather than leaving null.
     */
    public String getMajorInstalledICEVersion () {

        if (getWizard ().getCurrentBean () == null) {
            return majorInstalledICEVersion;
        }

        if (majorInstalledICEVersion == null) {
            if (installedICEVersion == null) {
                getInstalledICEVersion ();
            }
            majorInstalledICEVersion = installedICEVersion;
            int spacePos = installedICEVersion.indexOf( ' ');
            if (spacePos > 0) {
                majorInstalledICEVersion = installedICEVersion.substring( 0, spacePos);
            }
        }

        return majorInstalledICEVersion;
    }

    public void setMajorInstalledICEVersion (String majorInstalledICEVersion) {
        // NOT USED!
    }


    /**
     * Taken from GetVersionWizardBean the first time and cached after that.
     */
    public String getCurrentICEVersion () {

        if (getWizard ().getCurrentBean () == null) {
            return majorInstalledICEVersion;
        }

        if (currentICEVersion == null) {
            GetVersionWizardBean versionWizardBean = (GetVersionWizardBean)Util.
                                                     getWizardBeanInstance(getWizard (),
                                                     GetVersionWizardBean.class);
            currentICEVersion = versionWizardBean.getICEVersion ();
        }
        return currentICEVersion;
    }
    public void setCurrentICEVersion (String currentICEVersion) {
        // NOT USED!
    }

    /**
     * Tries the registration serial file first, then ICECore.getVersion from the installed jars,
     * then a presumed default. The first value found is cached, so these steps run once per panel.
     */
    public String getInstalledICEVersion () {

        if (installedICEVersion != null) {
            return installedICEVersion;
        }

        // the installed version is read from the registration code;
        // the serial classes are loaded from the
        // com.soldetix.ice.util.serial package
        try {
            
            InstallLocationFromVPDRegistry installLocationPanel = (InstallLocationFromVPDRegistry) Util.
                getWizardBeanInstance(getWizard(), InstallLocationFromVPDRegistry.class);
            // The serial file name comes from the registrationPreviewPanel bean; without it the
            // path is just the install directory plus a separator.
            RegistrationPreviewPanel regPanel = (RegistrationPreviewPanel) getWizard ().getWizardTree().getBean("registrationPreviewPanel");
            
            String serialNumberFile = null;
            
            if(regPanel!=null){
            	serialNumberFile = regPanel.getSerialNumberFile();
            }
            
            String resolvedSerialNumberFile = installLocationPanel.getInstallLocation() +
			                File.separator;

            if (serialNumberFile!=null){
                resolvedSerialNumberFile = installLocationPanel.getInstallLocation() +
			                File.separator + serialNumberFile;
            }
            
            // Thrown so the catch can tell a missing file from other failures: a missing file goes
            // straight to the fallback without a warning.
            if (!new File(resolvedSerialNumberFile).exists()) {
                // trigger FileNotFoundException
                throw new FileNotFoundException ("File not found:"+
                                                 resolvedSerialNumberFile);
            }
            
            WizardServices ws = getWizard ().getServices();
            // Adds the archives registered in build to Util's custom class loader, so the serial
            // classes below can be found through it.
            for (int i=0; i<requiredArchiveNames.length; i++) {
                Util.addURLToCustomClassLoader( ws.getResource (Util.
                        getShortPath (requiredArchiveNames[i])));
            }

            ClassLoader customClassLoader = Util.getCustomClassLoader ();
            
            Class ICESerialPropertiesClass = Class.forName( "com.soldetix.ice.util.serial.ICESerialProperties",
					true,
                                        customClassLoader);

            Class ICESerialNumberClass = Class.forName( "com.soldetix.ice.util.serial.ICESerialNumber",
					true,
					customClassLoader);

            Method serialLoad = ICESerialPropertiesClass.getMethod( "load",
                                                            (Class[])null);

            Method serialGetSerialNumber = ICESerialPropertiesClass.getMethod(
					"getSerialNumber",
					(Class[])null);
	    Method serialNumberGetVersion = ICESerialNumberClass.getMethod("getVersion",
									   (Class[])null);


            Constructor serialPropertiesConstructor = ICESerialPropertiesClass.getConstructor(new Class[]{String.class});
            Constructor serialNumberConstructor = ICESerialNumberClass.getConstructor(new Class[] {String.class,
												   boolean.class});

            // The properties object is built on the serial file path, and load is invoked before
            // getSerialNumber is read. The number is then passed with true to an ICESerialNumber,
            // whose getVersion gives the installed version.
            Object serialProperties = serialPropertiesConstructor.newInstance (
                                         new String[] {resolvedSerialNumberFile});
	    
	    /* load the iceSerialProperties  */
            serialLoad.invoke (serialProperties, (Object[])null);

            /* Get the serial number for this configuration */

            String serialNumber = (String)serialGetSerialNumber.invoke( serialProperties,
                                                               (Object[])null);

            
            Object iceSerialNumber = serialNumberConstructor.newInstance (
                    new Object[] {serialNumber, new Boolean(true)});
            
            installedICEVersion = (String)
                          serialNumberGetVersion.invoke (iceSerialNumber,
                                                         (Object[])null);

        } catch (Exception e) {
            // A FileNotFoundException is expected when there is no serial file, so only other
            // failures are logged.
            if (!(e instanceof FileNotFoundException)) {
                Util.processException(getServices (),
                                      this,
                                      e,
                                      "wrn");
            }


            // try ICECore.getVersion

            // Some old versions of ice.jar don't have
            // com.soldetix.ice.util.serial package!

            try {               
                /* Use the reflection only when the majorInstalledICEVersion
                 * is null or empty string!
                 */            	
                if (majorInstalledICEVersion == null ||
                    majorInstalledICEVersion.length() == 0) {

                    //use a custom class loader
            		
                    
                    CustomURLClassLoader classLoader = new CustomURLClassLoader(new URL [] {
						    new URL ("file:" + getMuseInstallLocation () +
                                                     iceJarFile),
						    new URL ("file:" + getMuseInstallLocation () +
                                                     iceUtilJarFile)
                        });

                    // Loading this class first through the same loader makes a jar without it fail
                    // with ClassNotFoundException, which ends the fallback without a warning.
                    Class.forName( "com.soldetix.ice.util.serial.ICECoreMBean",
                                   true,
                                   classLoader);
                    Class iceCoreClass = classLoader.loadClass( "com.soldetix.ice.core.ICECore");

                    Method iceGetVersionMethod = iceCoreClass.getMethod("getVersion", (Class[])null);
                    // getVersion is static, so it is invoked with a null target.
                    installedICEVersion = (String)iceGetVersionMethod.invoke(null, (Object[])null);
                }
                
            } catch (ClassNotFoundException c) {
                // classes not available - the version stays unknown

            } catch (Exception ex) {
                Util.processException(getServices (),
                                      this,
                                      ex,
                                      "wrn");
            } catch (Error err) {
                Util.processException(getServices (),
                                      this,
                                      err,
                                      "wrn");
            }
        }

        // Reached when both lookups failed or the fallback was skipped. The default is cached like
        // a real value, and cleanInstall records that it was presumed.
        if (installedICEVersion == null) {
            // this is a clean install
            // take this version as presumed installed version
            installedICEVersion ="1.1.2.0";
            cleanInstall = true;
        }
        return installedICEVersion;
    }

    public void setInstalledICEVersion (String installedICEVersion) {
        // NOT USED!
    }

    /**
     * True only after getInstalledICEVersion has fallen back to the default, so it means something
     * only once that method has run.
     */
    public boolean isCleanInstall() {
        return cleanInstall;
    }

    public void setCleanInstall(boolean cleanInstall) {
        this.cleanInstall = cleanInstall;
    }

    public void setUpgradeText(String upgradeText) {
        this.upgradeText = upgradeText;
    }

    public String getContentForUpgradeTxtFile() {
        return contentForUpgradeTxtFile;
    }

    public void setContentForUpgradeTxtFile(String contentForUpgradeTxtFile) {
        this.contentForUpgradeTxtFile = contentForUpgradeTxtFile;
    }
}
