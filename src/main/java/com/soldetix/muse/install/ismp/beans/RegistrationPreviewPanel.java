/*
 * Runs the registration step of an InstallShield wizard. It asks a registration server to verify
 * the entered serial number and, on success, rewrites the local serial number file with the
 * lifespan, IPs and limits from the reply, keeping a readable summary for the preview panel.
 * Classes from the registration and ICE archives are loaded at run time through Util's custom
 * class loader and called only by reflection. build packs those archives and the keystore into the
 * installer so the runtime code can find them as resources. execute and customQueryExit both lead
 * into installSerialProperties, which shares the lazily loaded ICE serial properties object with
 * getRegisteredIPs, writeSerialNumber and getLifeSpanDuration.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.util.InstallUtil;
import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductTree;
import com.installshield.product.actions.Files;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

public class RegistrationPreviewPanel extends WizardPanel {
    /**
     * The class loader used to load the ICE serial classes.
     */
    private ClassLoader customClassLoader = null;
    /**
     * Reference to the com.soldetix.ice.util.serial.ICESerialProperties class;
     */
    private Class customICESerialPropertiesClass = null;
    /**
     * Reference to the com.soldetix.ice.core.ICECore class;
     */
    private Class existingCustomICECoreClass = null;
    /**
     * Reference to the com.soldetix.ice.util.serial.ICESerialNumber class;
     */
    private Class customICESerialNumberClass = null;
    /**
     * The host IP.
     */
    private String hostIP = "";

    /**
     * The name of the serial number file.
     */
    private String serialNumberFile = "";
    /**
     * The serial number.
     */
    private String serialNumber = "";
    /**
     * Flag specifying if the registration email will be sent.
     */
    private boolean sendEmail = true;
    
    /**
     * The e-mail address used for registration.
     */
    private String email = "";    
    
    /**
     * The subject to be used in the registration email.
     */
    private String subject = "";   
    
    /**
     * The registration message reported when the registration fails.
     */
    private String registrationMessage = "";
    
    /**
     * The directory, relative to the install location, where the existing ICE jars are located.
     */
    private String existingICEJarsDir = "use/ice/lib";
    

    /**
     * The registration host.
     */
    private String hostRegistration = "";
    
    /**
     * The registration user.
     */
    private String userRegistration = "";
    
    /**
     * The registration password.
     */
    private String passRegistration = "";

    /**
     * The names of the required classes.
     */
    private static String[] requiredClassNames = {Util.class.getName(), CustomURLClassLoader.class.getName()};
    
    /**
     * Flag specifying if the Wizard must exit or not.
     */
    private boolean requireExit = false;

    
    /**
     * The error message logged when the host IP is a loopback address.
     */
    private String improperIPAddressErrorMessage = "";

    /**
     * The message displayed in preview panel assessing if an e-mail will be send or not.
     */
    private String sendEmailNotice = "";
    
    
	/**
	 * Integer codes kept in registrationStatus: NOT_PERFORMED until installSerialProperties first
	 * runs, FAILED from the moment it starts, and SUCCEEDED only after the file was written and
	 * the result reported.
	 */
	public static class RegistrationStatus {
		public static final int NOT_PERFORMED = 0;
		public static final int SUCCEEDED = 1;
		public static final int FAILED = 2;
    }    
   
    
    /**
     * Cached result of getInstallLocation; a null or empty value makes the next call resolve it
     * again.
     */
    private String installLocation = "";
    
    

    
    /**
     * Notifies listeners of the registration_message and custom_entered properties each time the
     * panel is shown, and always lets it be entered.
     */
    public boolean entered(WizardBeanEvent event) {
        propertyChanged("registration_message");
        propertyChanged("custom_entered"); 
        return true;
    }
    
    
    /**
     * Called when the panel is exited.
     */
    @Override
    public boolean queryExit(WizardBeanEvent event) {
        boolean result = true;

        // Fires the four button-state property changes in a fixed order, disables before enables,
        // and never blocks leaving the panel.
        propertyChanged("disable_next_button");
        propertyChanged("disable_finish_button");
        propertyChanged("enable_next_button");
        propertyChanged("enable_finish_button");
        
        return result;
    }
    
    
    /**
     * Custom query.
     */
    public boolean customQueryExit() {
        // With sending disabled, a loopback host IP is only logged and leaving is still allowed;
        // no registration is attempted.
        if (!sendEmail) {
        	if ((hostIP.startsWith("127."))) {
               	   Util.logWizardEvent(this, improperIPAddressErrorMessage);
               
               }        	
        	return true;
        }
        
        // With sending enabled, a host IP in the 127 block, the IPv4 loopback range, blocks
        // leaving the panel before any contact with the server.
        if (hostIP.startsWith("127.")) {
     	   Util.logWizardEvent(this,  improperIPAddressErrorMessage);
     	   return false;
        }
    	// Returns true once installSerialProperties returns without throwing; that method catches
    	// its own failures and records them in registrationStatus and serialPropertiesMessage
    	// instead.
    	try{
     		installSerialProperties();            		
            return true;
        } catch(Exception ex) {
                
        	// Reflective calls wrap the real failure in an InvocationTargetException, so its
        	// target supplies the message shown to the user; any other exception is shown as it
        	// is.
        	Throwable error = null;
        	if (ex instanceof InvocationTargetException) {
        		error = ((InvocationTargetException) ex).getTargetException();
        	} 
                
        	if (error == null) {
        		error = ex;
        	}
                
        	showError("This form has to be succesfully delivered to complete the installation.\n\n" + error.getMessage());
        	Util.processException(getServices(), this, ex, "err");
        	return false;
        }
    }
    
    
   /**
    * Returns the IPs already recorded in the local serial properties, loading them first if
    * needed; if no properties object exists the list is empty. installSerialProperties calls this
    * before deleting the file, so these IPs survive the rewrite.
    */
   private ArrayList getRegisteredIPs() throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
	   ArrayList registeredIPs = new ArrayList();
	   if(iceSerialProperties == null){
		   loadIceSerialProperties();
	   }
	   
	   if(iceSerialProperties != null){
		   // getIPs takes no arguments; its array is copied into a mutable list so the caller can
		   // append server and local IPs.
		   String[] registeredIPsList = ((String[])customICESerialPropertiesClass.getMethod("getIPs",null).invoke(iceSerialProperties,null));
		   for(int i=0;i<registeredIPsList.length;i++){
			   registeredIPs.add(registeredIPsList[i]);
		   }
	   }
	   return registeredIPs;
   }
        
   
    /**
     * Installs the serial numbers properties.
     * @return true if the properties have been correctly installed.
     */
    private boolean installSerialProperties() {    
    	// Marked FAILED up front so every early return and every caught throwable leaves that
    	// status; only the end of the success path changes it.
    	registrationStatus = RegistrationStatus.FAILED;
    	
    	 
    	// The registration panel's variables map is shared and mutated here: REGISTRATION_STATUS
    	// and REGISTRATION_MESSAGE are added, and the whole map is sent with
    	// addRegistrationInformation.
    	RegistrationPanel registrationPanel = (RegistrationPanel)
			 getWizard().getWizardTree().getBean("registration");
    	 
    	HashMap regVars = registrationPanel.variables;
    	 
        try{
        	// Loads InstallUtil reflectively and opens a fresh keystore stream; a new InstallUtil
        	// is built for each attempt from that stream, the fixed "install" argument and the
        	// configured host, user and password.
        	initializeSSLClassLoader();



        	installUtil.installUtilInstance = installUtil.installUtilConstructor.newInstance(new Object[] {installUtil.keyStore, "install", hostRegistration, userRegistration, passRegistration});
        	
			// verifySerialNumber returns the server reply; a null reply ends the attempt as FAILED
			// but sets no message and reports nothing.
			Object response = installUtil.verifySerialNumberMethod.invoke(installUtil.installUtilInstance, new Object[] {serialNumber});
        	
			
        	if (response == null) {
        		return false;
        	}

			
			String respStr = response.toString();



        	// A reply that does not start like XML is treated as error text and thrown, so it
        	// becomes the reported message in the catch block below.
        	if (!XMLUtils.isXMLValidStart(respStr)) {

                throw new Exception(respStr);
        	}
        	
        	Document respXML = XMLUtils.parseXML(new InputSource(new StringReader(respStr)));

        	// The status attribute of the response header decides success; it is compared
        	// case-insensitively against two accepted spellings.
        	String status = XMLUtils.getXMLXPathElementValue(respXML, "MUSE-INFOBASE-RESPONSE/HEADER/@status");
        	
        	if (!(status.equalsIgnoreCase("SUCESS") || status.equalsIgnoreCase("SUCCESS"))) {
        		// On a failed status the text at HEADER/ERRORS/ERROR is used, or a default text.
        		// It is recorded as status 100 and reported before throwing, and because
        		// REGISTRATION_STATUS is now set, the catch block does not report a second time.
        		String error  = XMLUtils.getXMLXPathElementValue(respXML, "MUSE-INFOBASE-RESPONSE/HEADER/ERRORS/ERROR");
        		
        		if (error == null) {
        			error = "Cannot verify the serial number.";
        		}
        		
        		
            	regVars.put("REGISTRATION_STATUS", "100");
            	regVars.put("REGISTRATION_MESSAGE", error);
    			installUtil.addRegistrationInformationMethod.invoke(installUtil.installUtilInstance, new Object[] {serialNumber, regVars});
    			
    			throw new Exception(error);
        	}

        	
        	
        	// From here the reply is turned into a readable summary for
        	// getSerialPropertiesMessage, while the same values are collected for
        	// writeSerialNumber.
        	StringBuffer serProp = new StringBuffer();
        	serProp.append("Installation properties:");
        	serProp.append(Util.LINE_SEPARATOR);
        	serProp.append(Util.LINE_SEPARATOR);
        	
        	// Lifespan dates in the reply must match yyyy-MM-dd; a value that does not parse
        	// throws ParseException, which the catch block turns into a failed registration.
        	DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        	
        	
        	// Paths are relative to the reply's root element: BODY/RESULT-SET/RESULT, then
        	// SNR/SERIAL_PROPERTIES, which holds the lifespan, the registered IPs and the LIMIT
        	// elements.
        	Element result = (Element)XMLUtils.getXMLXPathElement(respXML.getDocumentElement(),
        												  "BODY/RESULT-SET/RESULT");
        	

        	Element serialPropertiesElem = (Element)XMLUtils.getXMLXPathElement(result, "SNR/SERIAL_PROPERTIES");

        	String lifeSpanStart = XMLUtils.getXMLXPathElementValue(serialPropertiesElem, "LIFESPAN_START");
        	String lifeSpanEnd = XMLUtils.getXMLXPathElementValue(serialPropertiesElem, "LIFESPAN_END");
        	

        	
        	Date startDate = df.parse(lifeSpanStart);
        	Date endDate = df.parse(lifeSpanEnd);

        	serProp.append("Lifespan: from " + lifeSpanStart);
        	serProp.append(" to ");
        	serProp.append(lifeSpanEnd);
        	
        	serProp.append(Util.LINE_SEPARATOR);
        	serProp.append("Registered IPs: ");
        	serProp.append(Util.LINE_SEPARATOR);
        	
        	
        	

        	
        	// Children of REGISTERED_IPS include text nodes, such as whitespace between elements,
        	// which the loop skips; each element contributes the value of its first child.
        	NodeList registeredIPsElements = XMLUtils.getXMLXPathElement(serialPropertiesElem, "REGISTERED_IPS").getChildNodes();
        	

        			
        	int ipsNo = registeredIPsElements.getLength();
        	
        	// The list starts with the IPs already in the local file, then gets the server's IPs
        	// and this machine's IPs appended, so the same IP can appear several times.
        	ArrayList ipsToRegister = getRegisteredIPs();
        	for(int i=0; i<ipsNo;  i++) {
        		Node n = registeredIPsElements.item(i);
        		
        		if (n.getNodeType() != Node.ELEMENT_NODE) {
        			continue;
        		}
        		
            	String ip = n.getFirstChild().getNodeValue();

            	ipsToRegister.add(ip);
        	}

        	

        	
        	// getLocalIPAddresses yields a map whose values are either single IP strings or
        	// ArrayLists of them; both forms are flattened into ipsToRegister, and any other value
        	// type is ignored.
        	HashMap localIps = Util.getLocalIPAddresses(false);
        	
        	
        	
        	Iterator ipsIt = localIps.values().iterator();
        	Object ipObj;
        	while(ipsIt.hasNext()) {
        		ipObj = ipsIt.next();
        		
        		if (ipObj instanceof String) {
        			ipsToRegister.add(ipObj);
        			
        			
        		} else if (ipObj instanceof ArrayList) {
        			ArrayList ipsArray = (ArrayList)ipObj;
        			
        			int len = ipsArray.size();
        			for(int i=0; i<len; i++) {
        				ipsToRegister.add(ipsArray.get(i));
        			}
        		}
        	}
        	
        	
        	// Sorting uses String order, so every entry must be a String or a ClassCastException
        	// ends the attempt; an IP beginning with 10 sorts before one beginning with 9.
        	Collections.sort(ipsToRegister);
        	
        	// After sorting, duplicates are adjacent; list each IP only once.
        	ipsIt = ipsToRegister.iterator();
        	// prevIP starts empty, so the first non-empty entry is always printed; for sorted
        	// entries a, a, b the loop prints a and b. Only the summary is deduplicated:
        	// ipsToRegister still holds both copies of a when passed to writeSerialNumber.
        	String ip, prevIP = "";
        	while(ipsIt.hasNext()) {
        		ip = (String)ipsIt.next();
        		
        		if (ip.equals(prevIP)) {
        			continue;
        		} else {
        			prevIP = ip;
        		}
        		
        		serProp.append("\t");
        		serProp.append(ip);
        		serProp.append(Util.LINE_SEPARATOR);
        	}
        	
        	// Maps known LIMIT names to display labels; a name not listed here is printed as it
        	// stands.
        	HashMap limitNames = new HashMap();        	
        	limitNames.put("maxApplications", "Maximum Number of Applications");
        	limitNames.put("maxConcurrentSessions", "Maximum Number of Concurrent Sessions");
        	limitNames.put("maxApplicationSPs", "Maximum Number of Source Packages per Application");
        	
        	serProp.append("Maximal Limits:");
        	serProp.append(Util.LINE_SEPARATOR);
        	
        	// Each LIMIT child is read by its name attribute; its raw value goes into limitsMap
        	// for the file, while the summary shows a label.
        	NodeIterator limits = XPathAPI.selectNodeIterator(serialPropertiesElem, "LIMIT");
        	Node limit = null;
        	String limitValue;
        	String limitName;
        	Hashtable limitsMap = new Hashtable();
        	
        	while((limit = limits.nextNode()) != null) {
        		limitName = limit.getAttributes().getNamedItem("name").getNodeValue();
        		limitValue = XMLUtils.getXMLElementValue(limit);
        		
        		limitsMap.put(limitName, limitValue);
        		
        		
        		serProp.append("\t");
        		
        		String name = (String)limitNames.get(limitName);
        		if (name == null) {
        			name = limitName;
        		}
        		serProp.append(name);
        		serProp.append(": ");
        		
    			// Values 0 and -1 are shown as unlimited only in the summary; limitsMap keeps the
    			// raw value. For example, a maxApplications limit of -1 prints as Maximum Number
    			// of Applications: unlimited.
    			if (limitValue != null && 
    					(limitValue.equals("0") || limitValue.equals("-1"))) {
    	           		serProp.append("unlimited");
    			} else {
    				serProp.append(limitValue);
    			}
        		
        		serProp.append(Util.LINE_SEPARATOR);
        	}
        	
        	
        	// The old file is deleted only now, after getRegisteredIPs read its IPs into the
        	// in-memory properties object; writeSerialNumber then saves that object back to the
        	// same path.
        	deleteSerialNumberFile();
        	
        	// writeSerialNumber logs its own reflective and I/O failures instead of throwing them,
        	// so the steps below still run after it returns.
        	writeSerialNumber(startDate, endDate, (String[])ipsToRegister.toArray(new String[ipsToRegister.size()]), limitsMap);
        	

        	// Success is recorded before reporting; the report uses status code 000, where
        	// failures use 100.
        	registrationStatus = RegistrationStatus.SUCCEEDED;
        	serialPropertiesMessage = serProp.toString();

        	regVars.put("REGISTRATION_STATUS", "000");
        	regVars.put("REGISTRATION_MESSAGE", "Muse Registration Succeeded.");
			installUtil.addRegistrationInformationMethod.invoke(installUtil.installUtilInstance, new Object[] {serialNumber, regVars});
			return true;
    			
        } catch (Throwable e) {
        	
    		// The original throwable is logged before unwrapping; the unwrapped cause only shapes
    		// the message kept in serialPropertiesMessage.
    		Util.processException(getServices(), this, e, "err");

    		if (e instanceof InvocationTargetException) {
    			e = ((InvocationTargetException)e).getTargetException();
    		}
        	
    		// A ConnectException gets a fixed message asking the user to check the connection; any
    		// other cause shows its own message text.
    		if (e instanceof ConnectException) {
            	serialPropertiesMessage = "Reported error: Could not connect to Muse Registration Server. Please check your internet connection.";
    		} else {
            	serialPropertiesMessage = "Reported error: " + e.getMessage();
    		}
    	    
        	//Log error only if an error was not already reported
        	if (regVars.get("REGISTRATION_STATUS") == null) {
            	// The map belongs to the registration panel and keeps its entries between calls,
            	// so a status left from any earlier attempt also skips this report. The configured
            	// registrationMessage is what gets sent, and a failure to send is only logged.
            	regVars.put("REGISTRATION_STATUS", "100");
            	regVars.put("REGISTRATION_MESSAGE", registrationMessage);

				try {
					installUtil.addRegistrationInformationMethod.invoke(installUtil.installUtilInstance, new Object[] {serialNumber, regVars});
				} catch (Exception ex) {
					Util.processException(getServices(), this, ex, "err");
				}
                
                return false;
        	}
        	
        	
        	return false;


    	} 
    }
    
    /**
     * Called when the bean is executed.
     */
    @Override
    public void execute(WizardBeanEvent event) {
        // initializeParameters shortens the DNS cache and loads the ICE serial classes before
        // anything reads or writes the serial number file.
        initializeParameters(); 
    
        // With sending disabled no registration happens; a loopback host IP is only logged, and
        // the wizard exits only when requireExit is set.
        if (!sendEmail) { 
        	if (hostIP.startsWith("127.")) {
                	
            	  Util.logWizardEvent(this,  improperIPAddressErrorMessage);
            	  
            }
        	

        	if (requireExit) getWizard().exit(0);
        	return;
        }
        // A loopback host IP with sending enabled logs the configured message and asks the wizard
        // to exit.
        if (hostIP.startsWith("127.")) {
        	 Util.logWizardEvent(this,  improperIPAddressErrorMessage);
             getWizard().exit(0);
        }
        
        // installSerialProperties reports its failures through registrationStatus rather than
        // through exceptions, so requireExit alone decides whether the wizard exits afterwards.
        try {  
        	installSerialProperties();            		
        	if (requireExit) getWizard().exit(0);
        } catch (Exception ex) {
        	showError("This form has to be succesfully delivered to complete the " +
                "installation.\n\n" + ex.getMessage());
        	Util.processException(getServices(), this, ex, "err");
        	getWizard().exit(0);
        }
    }
    
    
    
    
    
    /**
     * Set either by addURLToInstallCustomClassLoader or by initializeSSLClassLoader; once it is
     * non-null, initializeSSLClassLoader no longer resolves the InstallUtil handles.
     */
    private CustomURLClassLoader installClassLoader = null;

    
    /**
     * Holds the reflective handles to InstallUtil resolved by initializeSSLClassLoader, the
     * instance built for the current attempt, and the keystore stream passed to its constructor.
     */
    private class InstallUtilStruct {
    	
    	public Class installUtilClass = null;
    	public Constructor installUtilConstructor = null;
    	public Object installUtilInstance = null;
    	public Method downloadSerialPropertiesMethod = null;
    	public Method addRegistrationInformationMethod = null;
    	public Method verifySerialNumberMethod = null;
    	
    	/**
    	 * Reopened on every initializeSSLClassLoader call, with the previous stream closed first.
    	 */
    	public InputStream keyStore = null;
    }
    

    /**
     * One instance per panel, so handles resolved once are reused by every later registration
     * attempt.
     */
    private InstallUtilStruct installUtil = new InstallUtilStruct();
    
    
    
    /**
     * Adds an URL to the class loader of this class.
     */
    public void addURLToInstallCustomClassLoader(URL url) {
        // The first URL creates the loader and later URLs are appended to it.
        if (installClassLoader == null) {
        	installClassLoader = new CustomURLClassLoader(new URL[] {url});
        } else {
        	installClassLoader.addURL(url);
        }
    }    
    
    
    

    /**
     * Each path starts as an installer variable; build resolves it in place, and because the array
     * is static, the resolved paths are shared by every instance. At run time each entry goes
     * through Util.getShortPath and is looked up as a wizard resource.
     */
    public static String[] requiredArchiveNames = {
    	"$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
    	"$A(MUSE_HOME)/factory/lib/museinfobase.jar",
        "$A(MUSE_HOME)/factory/lib/museinfobaseutil.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar"
    };
    
    
    /**
     * Initializes the class loader for this class and opens the registration keystore.
     */
    protected void initializeSSLClassLoader() {
        try {
            // The class set-up runs only while installClassLoader is null, so the archives are
            // registered and the InstallUtil constructor and methods resolved at most once per
            // panel.
            if (installClassLoader == null) {
                ProductTree pt = Util.getProductTree(null);

                pt.getRoot();
            	
                WizardServices ws = getWizard().getServices();
                
                for(int i=0; i<requiredArchiveNames.length; i++) {
                    Util.addURLToCustomClassLoader(ws.getResource(Util.getShortPath(requiredArchiveNames[i])));
                }
            	
            	// The loader is Util's shared custom class loader, the same one
            	// initializeCustomClassLoader uses, after the archives above were added to it.
            	installClassLoader = (CustomURLClassLoader)Util.getCustomClassLoader();
            	

            	installUtil.installUtilClass = installClassLoader.loadClassTopDown("com.soldetix.muse.factory.infobase.util.InstallUtil"); 
            	// The constructor must take an InputStream and four Strings, matching the
            	// newInstance call in installSerialProperties.
            	installUtil.installUtilConstructor = installUtil.installUtilClass.getConstructor(new Class[] {InputStream.class, String.class, String.class, String.class, String.class});
            	installUtil.downloadSerialPropertiesMethod = installUtil.installUtilClass.getMethod("downloadSerialProperties", new Class[] {String.class});
            	installUtil.addRegistrationInformationMethod = installUtil.installUtilClass.getMethod("addRegistrationInformation", new Class[] {String.class, HashMap.class});
            	installUtil.verifySerialNumberMethod = installUtil.installUtilClass.getMethod("verifySerialNumber", new Class[] {String.class});

            }
        } catch(Exception e) {
	        // On failure the handles stay null and the keystore is not opened;
	        // installSerialProperties then fails when it uses them and records the error there.
	        Util.logWizardEvent(this, "A required class cannot be loaded.");
	        Util.processException(getServices(), this, e, "err");
        	return;
        }
        
        
        try{
        	// Each call closes the previous keystore stream and opens a new one from the
        	// install/install.keystore resource that build packs, so every InstallUtil gets an
        	// unread stream.
        	if (installUtil.keyStore != null) installUtil.keyStore.close(); 
        	
        	installUtil.keyStore = getWizard().getServices().getResource("install/install.keystore").openStream(); 
        	
        } catch(IOException e) {
        	Util.logWizardEvent(this, "Cannot initialize communication with Muse Registration server.");
        	Util.processException(getServices(), this, e, "err");
        	return;
        }
        

    }
    

    
    /**
     * Initializes the class loader for this class.
     */
    protected void initializeCustomClassLoader() {
        // Runs its body only while customClassLoader is null: it adds the same archives to Util's
        // shared loader and loads the two ICE serial classes with static initialization.
        if (customClassLoader == null) {
            try {
                WizardServices ws = getWizard().getServices();
                
                for(int i=0; i<requiredArchiveNames.length; i++) {
                    Util.addURLToCustomClassLoader(ws.getResource(Util.getShortPath(requiredArchiveNames[i])));
                }
                
                // customClassLoader is set before the classes are looked up, so if a lookup fails,
                // later calls do not retry and the class fields stay null.
                customClassLoader = Util.getCustomClassLoader();
                customICESerialPropertiesClass = Class.forName("com.soldetix.ice.util.serial.ICESerialProperties", true, customClassLoader);
                customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true, customClassLoader);
            } catch(Exception ex) {
                Util.logWizardEvent(this, "A required class cannot be loaded.");
                Util.processException(getServices(), this, ex, "err");
            }
        }
    }
    /**
     * Verifies that the version of the new serial number matches the version of the existing ICE core.
     * @param serial the new serial number.
     * @return true if the versions match.
     */
    public boolean verifySerialNumber(String serial) {
        boolean validate = false;
        try {
            URL[] urlICECore = null;
            ClassLoader existingClassLoaderICECore = null;
            // The new serial's version comes from ICESerialNumber.getVersion; the existing version
            // comes from ICECore.getVersion, called statically on a class loaded from the jars
            // under existingICEJarsDir below the install location.
            String newValueSN = getSerialNumberVersion(serial);
            File dirIceJars = new File(getInstallLocation() + File.separator + existingICEJarsDir);
            // Every file in that directory becomes a file URL, not only jars; if the path is not a
            // directory, the URL array stays null.
            if (dirIceJars.isDirectory()) {
                File[] iceJars = dirIceJars.listFiles();
                urlICECore = new URL[iceJars.length];
                for (int i = 0; i < iceJars.length; ++i) {
                    urlICECore[i] = new URL("file:" + iceJars[i].getAbsolutePath());
                }
            }   
            // A new URLClassLoader is made on each call, and ICECore is loaded without
            // initialization; any failure here or below is caught and gives false.
            existingClassLoaderICECore = new URLClassLoader(urlICECore);
            existingCustomICECoreClass = Class.forName("com.soldetix.ice.core.ICECore", false, existingClassLoaderICECore);
            Method getVersionMethod = existingCustomICECoreClass.getDeclaredMethod("getVersion", null);
            String existingICECoreVeriosn = (String) getVersionMethod.invoke(null, null);
            // Both versions must be non-null and equal as strings, for example 2.1 and 2.1; a null
            // on either side gives false.
            if (existingICECoreVeriosn != null && newValueSN != null && existingICECoreVeriosn.equals(newValueSN)) {
                validate = true;
            }
            if (validate == false) {
                return validate;
            }
        } catch(Throwable ex) {
            Util.processException(getServices(), this, ex, "wrn");
            return validate;
        }
        
        return true;
    }
    
    protected void initializeParameters() {
    	// sun.net.inetaddr.ttl sets, for the whole process, how many seconds successful host name
    	// lookups stay cached; 1 makes later lookups resolve almost fresh.
    	System.setProperty("sun.net.inetaddr.ttl", "1");
        initializeCustomClassLoader();
    }
    

    
    
    /**
     * Displays an error message in a pop-up window.
     */
    private void showError(String errorMessage) {
        // Shown under the title Product Registration Form through the wizard services.
        Util.showMessage(getServices(), "Product Registration Form", errorMessage);
    }
    
    /**
     * Reads the serial number from the existing serial number file.
     */
    public String getExistingSerialNumber() 
    throws Exception {
        String value = "";
        initializeCustomClassLoader();
        // Builds a new ICESerialProperties for the file, loads it and returns its serial; the
        // shared iceSerialProperties field is not touched. A missing file throws
        // FileNotFoundException before any reflective call.
        String resolvedSerialNumberFile = getInstallLocation() + File.separator + serialNumberFile;
        File file = new File(resolvedSerialNumberFile);
        
        if (!file.exists()) {
            throw new FileNotFoundException("The file " + resolvedSerialNumberFile + " does not exist.");
        }
        Object iceSerialProperties = customICESerialPropertiesClass.getConstructor(new Class[] {String.class}).newInstance(new Object[] {resolvedSerialNumberFile});
        customICESerialPropertiesClass.getMethod("load", null).invoke(iceSerialProperties, null);
        value = (String)customICESerialPropertiesClass.getMethod("getSerialNumber", null).invoke(iceSerialProperties, null);
        return value;
    }
    
    /**
     * Retrieves the version of the extracted string from a serial number (X.X).
     * @param serialNumber the encrypted serial number.
     */
    public String getSerialNumberVersion(String serialNumber) 
    throws Exception {
        String value = "";
        initializeCustomClassLoader();
        
        String encryptedSerialNumber = serialNumber;
        
        // getVersion is a static method of ICESerialNumber taking the serial string; any failure
        // of the reflective call is thrown to the caller.
        value = (String)customICESerialNumberClass.getMethod("getVersion",
            new Class[] {String.class}).invoke(null, new Object[] {encryptedSerialNumber});
        return value;
    }
    
    
    
    /**
     * Lazily created by loadIceSerialProperties and shared by getRegisteredIPs, writeSerialNumber
     * and getLifeSpanDuration, so all three work on the same in-memory copy of the serial number
     * file.
     */
    Object iceSerialProperties = null;
    
    /**
     * Sets the serial number, adds each IP in array order including repeats, sets the dates and
     * limits, then saves to the path given when the object was created. Reflective and I/O
     * failures are logged with a message and not rethrown.
     */
    private void writeSerialNumber(Date startDate, Date endDate, String[] ips, Hashtable limits) {
        try {
        	if(iceSerialProperties == null){
        		loadIceSerialProperties();
        	}
        	customICESerialPropertiesClass.getMethod("setSerialNumber", new Class[] {String.class}).invoke(
            		iceSerialProperties, new Object[]{serialNumber});
        	
        	Method addIPMethod = customICESerialPropertiesClass.getMethod("addIP", new Class[] {String.class});
        	
        	for(int i=0; i<ips.length; i++) {
        		addIPMethod.invoke(iceSerialProperties, new Object[]{ips[i]});
        	}
        	customICESerialPropertiesClass.getMethod("setStartDate", new Class[] {Date.class}).invoke(
        		iceSerialProperties, new Object[]{startDate});
        	
        	customICESerialPropertiesClass.getMethod("setEndDate", new Class[] {Date.class}).invoke(
            		iceSerialProperties, new Object[]{endDate});
        	
        	customICESerialPropertiesClass.getMethod("setLimits", new Class[] {Hashtable.class}).invoke(
            		iceSerialProperties, new Object[]{limits});

            customICESerialPropertiesClass.getMethod("save", null).invoke(iceSerialProperties, null);
        } catch(IllegalArgumentException e) {
            Util.logWizardEvent(this, "Cannot update the serial number file. Internal java code error.");
            Util.processException(getServices(), this, e, "err");
        } catch(SecurityException e) {
            Util.logWizardEvent(this, "Cannot update the serial number file. " + e.toString());
            Util.processException(getServices(), this, e, "err");
        } catch(IllegalAccessException e) {
            Util.logWizardEvent(this, "Cannot update the serial number file. Internal java code error.");
            Util.processException(getServices(), this, e, "err");
        } catch(InvocationTargetException e) {
        	// Failures inside the ICE methods arrive wrapped; the cause picks the message: missing
        	// file, other I/O error, or the cause's own text.
        	Throwable throwable = e.getTargetException();
        	if(throwable instanceof FileNotFoundException) {
                Util.logWizardEvent(this, "Cannot update the serial number file. The serial number file cannot be found.");
        	} else if(throwable instanceof IOException) {
        		Util.logWizardEvent(this,"Cannot update the serial number file. Error while writing to the file.");                    
            } else {
                Util.logWizardEvent(this, "Cannot update the serial number file. " + throwable.toString());
            }
        	Util.processException(getServices(), this, throwable, "err");
        } catch(NoSuchMethodException e) {
        	Util.logWizardEvent(this, "Cannot update the serial number file. Internal java code error.");
        	Util.processException(getServices(), this, e, "err");
        }
    }
    
    
    private void deleteSerialNumberFile() {
   	
    	try {
        	// The path is rebuilt from the install location and serialNumberFile; an absent file
        	// is left alone, and any exception is only logged.
        	String resolvedSerialNumberFile = getInstallLocation() + File.separator + serialNumberFile;
        	File file = new File(resolvedSerialNumberFile);
        	
        	if (file.exists()) {
        		file.delete();
        	}
    	} catch(Exception e) {
    		Util.processException(getServices(), this, e, "err");
    	}
    }
    
    
    private String getInstallLocation() {
    	// Resolves the location once and caches it. Without requireExit it is the
    	// absoluteInstallLocation product property; with requireExit it is found from the previous
    	// installation through the product and registry services. If that lookup fails, a warning
    	// is logged and the field stays empty, so the next call tries again.
    	if (installLocation == null || installLocation.equals("")) {
    		if (!requireExit) {
    			installLocation = resolveString("$P(absoluteInstallLocation)");
    		} else {
	            try {
		            ProductService productService = (ProductService) getService("productService");
		            RegistryService registryService = (RegistryService) getService("registryService");
		            installLocation = Util.getInstallLocation(productService, registryService);
	            } catch (Exception ex) {
	                Util.logWizardEvent(this, "Error while trying to find the previous " +
	                    "installation of the specified product.\n" + ex.getMessage());
	                Util.processException(getServices(), this, ex, "wrn");
	            }
            }
        }

    	return installLocation;
    }
    
    
    
    /**
     * This is called when the wizard engine requests the build of the bean.
     */
    @Override
    public void build(WizardBuilderSupport support) {
        super.build(support);
        // Declares the services the runtime code uses, then packs the helper classes, the archives
        // and the keystore into the installer so initializeCustomClassLoader and
        // initializeSSLClassLoader can find them.
        support.putRequiredService("fileService");
        support.putRequiredService("productService");
        
        for(int i=0; i<requiredClassNames.length; i++) {
        	Util.addRequiredClass(this, support, requiredClassNames[i]);
        }
        for(int i=0; i<requiredArchiveNames.length; i++) {
        	// Each archive path is resolved and written back into the static array before being
        	// added, so the runtime lookups in the initialize methods use the resolved paths.
        	requiredArchiveNames[i] = resolveString(requiredArchiveNames[i]);
        	Util.addRequiredArchiveAsFile(this,support,requiredArchiveNames[i]);
        }
        Util.addRequiredClass(this, support, InstallUtil.class.getName());
        Util.addRequiredClass(this, support, MuseInfoBaseException.class.getName());
        Util.addRequiredClass(this, support, InstallUtilStruct.class.getName());
        Util.addRequiredClass(this, support, XMLUtils.class.getName());
        Util.addRequiredClass(this, support, Files.class.getName());
        Util.addRequiredClass(this, support, RegistrationStatus.class.getName()); 
        
        XMLUtils.addImportsToArchive(this, support);
        
        String muse_install_home = resolveString("$A(MUSE_INSTALL_HOME)");
        try {
        	// The keystore is stored as resource install/install.keystore, the name
        	// initializeSSLClassLoader opens; if it cannot be added, the error is only logged.
        	support.putResource(muse_install_home + "/install.keystore", "install/install.keystore");
        } catch(Exception e) {
        	support.logEvent(this, "err", "The archive $A(MUSE_HOME)/install/install.keystore cannot be found.");
        }
    }

    /**
     * Returns an array with the possible options for this bean.
     */
    public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType) {
        OptionsTemplateEntry[] optionsTemplateEntries = new OptionsTemplateEntry[1];
        
        int currentPosition = 0;
        
        String title = "Send the Email";
        String documentation = "Whether or not the registration email will be sent.";
        // A single option covers sendEmail. For valueType 1 the value is the options file template
        // placeholder; otherwise it is the current setting in quotes, so the bean id is followed
        // by .sendEmail="true".
        String option = "-W " + getBeanId() + ".sendEmail=";
        // 1 is the options file value type
        if (valueType == 1) {
            option += getOptionsFileTemplateValueStr();
        } else {
            option += "\"" + isSendEmail() + "\"";
        }
        optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title, documentation, option);
        
        return optionsTemplateEntries;
    }
    


    /**
     * Sets the serial number that has been read from the user input.
     * @param serialNumber the serial number.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    
    /**
     * Returns the serial number
     * @return the serial number
     */
    public String getSerialNumber() {
        return serialNumber;
    }
    
    /**
     * Sets the subject of the registration email.
     * @param subject the subject.
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    
    /**
     * Returns the subject
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }

    
    public String getRegistrationMessage() {
        return registrationMessage;
    }
    public void setRegistrationMessage(String registrationMessage) {
        // Sent as REGISTRATION_MESSAGE when an attempt fails and no status was already recorded in
        // the registration panel's map.
        this.registrationMessage = registrationMessage;
    }

    
    public String getHostRegistration() {
        return hostRegistration;
    }
    
    public void setHostRegistration(String hostRegistration) {
        // The host, user and password are passed in that order, after the keystore and "install",
        // to each InstallUtil built in installSerialProperties.
        this.hostRegistration = hostRegistration;
    }

    public String getUserRegistration() {
        return userRegistration;
    }
    
    public void setUserRegistration(String userRegistration) {
        this.userRegistration = userRegistration;
    }

    public String getPassRegistration() {
        return passRegistration;
    }
    
    public void setPassRegistration(String passRegistration) {
        this.passRegistration = passRegistration;
    }    
    
    
    /**
     * Sets the email to be used for registration.
     * @param email object.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    
    /**
     * Returns the email to be used for registration.
     * @return email.
     */
    public String getEmail() {
        return email;
    }

    
    
    /**
     * Tests whether or not the registration email will be sent.
     * @return true if the registration email will be sent, false otherwise.
     */
    public boolean isSendEmail() {
        return sendEmail;
    }

    /**
     * Sets whether the registration email will be sent.
     * @param sendEmail true to send the registration email, false otherwise.
     */
    public void setSendEmail(boolean sendEmail) {
        // false skips registration in both execute and customQueryExit.
        this.sendEmail = sendEmail;
    }
    
    
    /**
     * Sets the name of the serial number file.
     * @param serialNumberFile the name of the serial number file.
     */
    public void setSerialNumberFile(String serialNumberFile) {
        // Relative to the install location and joined to it with File.separator wherever the file
        // is read, written or deleted.
        this.serialNumberFile = serialNumberFile;
    }

    
    /**
     * Retrieves the name of the serial number file.
     * @return the name of the serial number file.
     */
    public String getSerialNumberFile() {
        return serialNumberFile;
    }
    
    
    /**
     * Returns a flag specifying if the wizard must exit.
     * @return true if the wizard must exit.
     */
    public boolean isRequireExit() {
        return requireExit;
    }

    /**
     * Sets the flag specifying if the wizard must exit.
     * @param requireExit.
     */
    public void setRequireExit(boolean requireExit) {
        // Besides exiting after execute, this also chooses how getInstallLocation finds the
        // install location.
        this.requireExit = requireExit;
    }
       
    /**
     * Sets the error message logged when the host IP is a loopback address.
     */
    public void setImproperIPAddressErrorMessage(String improperIPAddressErrorMessage) {
    	this.improperIPAddressErrorMessage=improperIPAddressErrorMessage;
    }
    
    public String getImproperIPAddressErrorMessage() {
        return improperIPAddressErrorMessage;
    }

    
    /**
     * Sets the host IP.
     */
    public void setHostIP(String hostIP) {
        // Only checked for a 127 prefix before registration.
        this.hostIP = hostIP;
    }
    
    /**
     * Returns the host IP.
     * @return host IP.
     */
    public String getHostIP() {
        return hostIP;
    }

    
    /**
     * Retrieves the directory where the existing ICE jars are located.
     */
    public String getExistingICEJarsDir() {
        return existingICEJarsDir;
    }
    
    
    /**
     * Sets the directory where the existing ICE jars are located.
     */
    public void setExistingICEJarsDir(String existingICEJarsDir) {
        // Relative to the install location; verifySerialNumber loads ICECore from every file in
        // it.
        this.existingICEJarsDir = existingICEJarsDir;
    }
    
    
    /**
     * Sets the message displayed in preview panel assessing if an e-mail will be send or not.
     */
    public void setSendEmailNotice(String sendEmailNotice) {
    	this.sendEmailNotice = sendEmailNotice;
    }
    
    
    /**
     * Returns the the message displayed in preview panel assessing if an e-mail will be send or not.
     * @return send e-mail notice.
     */
    public String getSendEmailNotice() {
        return sendEmailNotice;
    }    


    

    
    
    /**
     * Loads the serial properties from the serial number file.
     */
    private boolean loadIceSerialProperties() {
        // The parent directories of the file are created first so that a later save can write even
        // when nothing is installed there yet.
        String resolvedSerialNumberFile = getInstallLocation() + File.separator + serialNumberFile;
        (new File(resolvedSerialNumberFile)).getParentFile().mkdirs();
        try {
        	// The field is assigned before load runs, so if load fails the unloaded object stays
        	// and later callers do not retry.
        	iceSerialProperties = customICESerialPropertiesClass.getConstructor(new Class[] {String.class}).newInstance(new Object[] {resolvedSerialNumberFile});

        	// Start and end dates are read before load, so defaultLifeSpan is built from the
        	// object's values as constructed, each formatted yyyyMMdd and joined by a hyphen into
        	// eight digits, hyphen, eight digits.
        	DateFormat tDateFormat = new SimpleDateFormat("yyyyMMdd"); 
        	Date startDate = (Date)customICESerialPropertiesClass.getMethod("getStartDate", null).invoke(
        			iceSerialProperties, null);
        	Date endDate = (Date)customICESerialPropertiesClass.getMethod("getEndDate", null).invoke(
        			iceSerialProperties, null);
        	String defaultLifeSpan = tDateFormat.format(startDate) + "-" + tDateFormat.format(endDate);

        	customICESerialPropertiesClass.getMethod("load", null).invoke(iceSerialProperties, null);
        	
        	RegistrationPanel registrationPanel = (RegistrationPanel)
			 getWizard().getWizardTree().getBean("registration");
        	
        	String existingSerialNumber = registrationPanel.getExistingSerialNumber();
        	// When the registration panel reports an existing serial number that differs from the
        	// one entered, the lifespan loaded from the file is replaced by that default span.
        	if(existingSerialNumber != null && !registrationPanel.getSerialNumber().equals(existingSerialNumber)) {
        		customICESerialPropertiesClass.getMethod("setLifeSpan", new Class[] {String.class}).invoke(
                		iceSerialProperties, new Object[]{defaultLifeSpan});
        	}

        	return true;
        } catch(IllegalArgumentException e) {
            Util.logWizardEvent(this, "Cannot update the serial number file. Internal java code error.");
            Util.processException(getServices(), this, e, "err");
        } catch(SecurityException e) {
            Util.logWizardEvent(this, "Cannot update the serial number file. " + e.toString());
            Util.processException(getServices(), this, e, "err");
        } catch(InstantiationException e) {
            Util.logWizardEvent(this, "Cannot update the serial number file. Internal java code error.");
            Util.processException(getServices(), this, e, "err");
        } catch(IllegalAccessException e) {
            Util.logWizardEvent(this, "Cannot update the serial number file. Internal java code error.");
            Util.processException(getServices(), this, e, "err");
        } catch(InvocationTargetException e) {
            // The cause is logged twice: first as a warning with a message chosen by its type,
            // then as an error itself.
            Throwable throwable = e.getTargetException();

            if (throwable instanceof FileNotFoundException) {
                Util.processException(getServices(), this, 
                        new Exception("Cannot update the serial number file. The serial number file cannot be found."), "wrn");
            } else if(throwable instanceof IOException) {
                Util.processException(getServices(), this, 
                        new Exception("Cannot update the serial number file. Error while writing to the file."), "wrn");
            } else {
                Util.processException(getServices(), this, 
                        new Exception("Cannot update the serial number file. " + throwable.toString()), "wrn");
            }
            Util.processException(getServices(), this, throwable, "err");
        } catch(NoSuchMethodException e) {
            Util.logWizardEvent(this, "Cannot update the serial number file. Internal java code error.");
            Util.processException(getServices(), this, e, "err");
        }
        return false;
    }

    public String getLifeSpanDuration() {
    	// Returns the lifespan string of the shared properties, loading them first if needed; any
    	// exception is printed and gives null.
    	String lifespan = null;
    	try {
    		if(iceSerialProperties == null){
        		loadIceSerialProperties();
        	}
    		lifespan = (String)customICESerialPropertiesClass.getMethod("getLifeSpan", null).invoke(
        			iceSerialProperties, null);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return lifespan;
    }

	@Override
	public boolean queryEnter(WizardBeanEvent arg0) {
		// The %lifespan% placeholder in the lifespan message is replaced and the field
		// overwritten, so after the first entry the placeholder is gone and later entries keep the
		// first value.
		setLifespan(Util.replace(getLifespan(), "%lifespan%", getLifeSpanDuration()));
		return super.queryEnter(arg0);
	}


	/**
	 * The message that displays a brief description of the product licensing duration.
	 */
	private String lifespan = "";
	
	public String getLifespan() {
		return lifespan;
	}

	public void setLifespan(String lifespan) {
		this.lifespan = lifespan;
	}

	
    /**
     * Read by getRegistrationStatus; holds one of the RegistrationStatus codes.
     */
    private int registrationStatus = RegistrationStatus.NOT_PERFORMED;
    /**
     * After success, a summary of the lifespan, IPs and limits; after failure, a line starting
     * with Reported error. It is empty until installSerialProperties records an outcome.
     */
    private String serialPropertiesMessage = "";

    
    /**
     * Returns the registration status
     * @return status
     */
    public int getRegistrationStatus() {
    	return registrationStatus;
    }
    

    /**
     * Returns the message containing the serial properties
     * @return the serial properties
     */
    public String getSerialPropertiesMessage() {
    	return serialPropertiesMessage;
    }    
 
}
