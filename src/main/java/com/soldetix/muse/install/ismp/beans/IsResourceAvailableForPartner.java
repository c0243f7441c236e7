/*
 * Decides, as an installer condition, whether one partner-specific proxy resource (an EULA,
 * contact or constants path) applies to the current install. At build time it reads a partners XML
 * file into parallel arrays of partner ids and resource paths. At run time it reads the serial
 * number from a serial-number wizard panel, loads an ICE serial number class through a custom
 * class loader and asks it for the customer code, which becomes the partner. The answer is then
 * looked up in, or added to, a static cache keyed by partner, and the cache is cleared when the
 * serial number changes.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductBeanCondition;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IsResourceAvailableForPartner extends ProductBeanCondition {

    /**
     * These static fields are shared by every instance of this condition in the wizard, so the
     * class loader, the reflected class and method, and the serial number object are set up once
     * and reused by all of them.
     */
    private static ClassLoader customClassLoader = null;
    private static Class customICESerialNumberClass = null;
    private static Object customICESerialNumber = null;
    static Method serialNumberGetCustomerCode = null;

    /**
     * Last serial number accepted; compared with each new reading to decide whether the cached
     * flags are still valid.
     */
    private static String serialNumber = "";
    protected static ProxySerialNumberPanel snp = null;
    protected static SerialNumberPanel sn = null;
    
	private String muse_home = null;
	private String[] partnerName = null; 
	/**
	 * Starts empty so the equals tests in evaluateTrueCondition cannot fail on null; only "eula",
	 * "contact" and "constant" select a resource array.
	 */
	private String resourceName = "";
	private String[] proxyContactsPath = null;  
	private String[] proxyConstantsPath = null; 
	private String[] proxyEULAPath = null;    
	private String partner = null;
	private String currentProxyResourcePath = null;
	/**
	 * Bean property that the resolved partner must equal for any resource to be reported as
	 * available.
	 */
	private String partnerCode = null;
	
	/**
	 * Install variable expression, resolved during build and read relative to muse_home.
	 */
	private String resourcesFile = null;

	
	/**
	 * Maps each partner code to the resource paths already found available for it, so a repeated
	 * evaluation can answer without scanning the arrays again.
	 */
	static HashMap<String, List<String>> flags = new HashMap<String, List<String>>();


	/**
	 * Method defaultName.
	 * @return String
	 */
	public String defaultName() {
		return "isResourceAvailableForPartner";
	}
	
	/** An array of jar files to append to the ClassPath */
    private static String[] requiredArchiveNames = {
        "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar",
    };

	/**
	 * Method describe.
	 * @return String
	 */
	public String describe() {
		String s = new String();
		// An evaluate setting of 1 selects the positive wording; any other value selects the
		// negated wording.
		if (getEvaluate() == 1) 
		{
			s =
			  "Test whether the proxy resource should be installed";
		} else {
			s =
			  "Test whether the proxy resource should not be installed";
		}
		return s;
	}


    /**
     * Initializes the new serial number.
     * @return boolean
     */
    protected boolean initializeNewSerialNumber()
    {
        Class serialNumberPanelClass = null;
        Class proxySerialNumberPanelClass = null;

        try 
        {
        	// The panel classes are looked up by name so a missing class just leaves that source
        	// unused instead of failing.
        	serialNumberPanelClass = Class.forName("com.soldetix.muse.install.ismp.beans.SerialNumberPanel");	
        }
        catch (ClassNotFoundException ex) {}
        
        try 
        {
        	proxySerialNumberPanelClass = Class.forName("com.soldetix.muse.install.ismp.beans.ProxySerialNumberPanel");	
        }
        catch (ClassNotFoundException ex) {}

        String newSerial = "";
        WizardBean wb = null;
        
        if(serialNumberPanelClass != null)
        {
            wb = Util.getWizardBeanInstance(null, serialNumberPanelClass);
            if(wb != null && wb instanceof SerialNumberAbstractPanel)
            {
                newSerial = ((SerialNumberAbstractPanel)wb).getSerialNumber();
            }
        }
        
        // The proxy panel is consulted only when the standard panel gave no usable serial number.
        if(proxySerialNumberPanelClass != null && (newSerial == null || newSerial.trim().length() == 0))
        {
            wb = Util.getWizardBeanInstance(null, proxySerialNumberPanelClass);
            if(wb != null && wb instanceof SerialNumberAbstractPanel)
            {
                newSerial = ((SerialNumberAbstractPanel)wb).getSerialNumber();
            }
        }

        // A blank or absent serial number makes the whole condition evaluate to false.
        if(newSerial == null || newSerial.trim().length() == 0)
        {
        	return false;
        }
        
        // The ICE class and its getCustomerCode method are loaded only once, on the first call
        // that reaches this point.
        if(customClassLoader == null)
        {
            try
            {
                customClassLoader = Util.getCustomClassLoader();
                customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true, customClassLoader);
                serialNumberGetCustomerCode = customICESerialNumberClass.getMethod("getCustomerCode");
            }
            catch(Exception ex)
            {
                String message = "A required class cannot be loaded." ;
                Util.processException(getProductBean().getServices(), this, ex, "err");
                Util.logEvent(getProductBean().getServices(), this, "err", message);
            }

            try
            {
                customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{newSerial, new Boolean(true)});
            }
            catch(Exception ex)
            {
                Util.processException(getProductBean().getServices(), this, ex, "err");
            }
        }
        
        // On the first successful call the stored value is empty and newSerial is not blank, so
        // this branch runs and builds the instance again. Later it runs only when the serial
        // changes, and it drops every cached partner entry first.
        if(!IsResourceAvailableForPartner.serialNumber.equals(newSerial))
        {
            IsResourceAvailableForPartner.flags.clear();
            try
            {
                customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{newSerial, new Boolean(true)});
                // remember the serial number so the cached flags are kept while it does not change
                IsResourceAvailableForPartner.serialNumber = newSerial;
            }
            catch(Exception ex)
            {
                Util.processException(getProductBean().getServices(), this, ex, "err");
            }
        }
        return true;
    }

    /**
	 * Append the required jar to the ClassPath
	 */
	private void initializeClassLoader()
	{
		// Re-adds the three jars to the custom class loader on every evaluation; any failure here
		// is ignored and shows up later when the ICE class is loaded.
		try
		{
			WizardServices services = getProductBean().getServices();
			for(int i = 0; i < IsResourceAvailableForPartner.requiredArchiveNames.length; i++)
			{
				Util.addURLToCustomClassLoader(services.getResource(Util.getShortPath(IsResourceAvailableForPartner.requiredArchiveNames[i])));
			}
		}
		catch(Exception ex){}
	}


	/**
	 * @see com.installshield.product.ProductBeanCondition#evaluateTrueCondition()
	 */
	protected boolean evaluateTrueCondition() {
		boolean flag = false;
		//0. initialize the class loader
		this.initializeClassLoader();

		//1. get serial number and see if it is new
        if(!this.initializeNewSerialNumber())
        {
            return false;
        }

		//2. determine the partner
        if(this.partner == null)
        {
            try
            {
                // The partner is read only once per instance, so a serial number entered later
                // clears the shared cache but does not change this instance's partner.
                this.partner = ((String) IsResourceAvailableForPartner.serialNumberGetCustomerCode.invoke(IsResourceAvailableForPartner.customICESerialNumber)).toString();
            }
            catch(Exception ex)
            {
                Util.processException( getProductBean().getServices(), this, ex, "err" );
                return false;
            }
        }

        // Gets or creates the cached list for this partner; a path added below is visible to every
        // instance that checks the same partner.
        List<String> partnerProxyResources = getPartnerProxyResurcesList(this.partner);
        // A cache hit answers true without checking the partner code again.
        if(partnerProxyResources.contains(this.currentProxyResourcePath))
        {
        	// already found as available for this partner
        	flag = true;
        }
        else
        {
        	//3. check for the partner if this specific resource is available
        	if(resourceName.equals("eula"))
        		flag = isProxyResourceAvailable(proxyEULAPath);
        	else if(resourceName.equals("contact"))
        		flag = isProxyResourceAvailable(proxyContactsPath);
        	else if(resourceName.equals("constant"))
        		flag = isProxyResourceAvailable(proxyConstantsPath);
        	// If resourceName matches none of the three values, flag stays false and nothing is
        	// cached.
        	if(flag)
        	{
        		partnerProxyResources.add(currentProxyResourcePath);
        	}
        }
		return flag;
	}
	
	/**
	 * Get a list of the existing strings containing the current partner or create a new one
	 * @param partner - the name of the partner
	 */
	private List<String> getPartnerProxyResurcesList(String partner)
	{
    	List<String> proxyResourceList = IsResourceAvailableForPartner.flags.get(partner);
        if(proxyResourceList == null)
        {
        	proxyResourceList = new ArrayList<String>();
        	IsResourceAvailableForPartner.flags.put(partner, proxyResourceList);
        }
        return proxyResourceList;
	}

	/**
	 * Returns true if the partner is listed, matches the configured partner code
	 * and the current resource path is among the given resource names;
	 * false otherwise or on error.
	 */
	private boolean isProxyResourceAvailable(String[] resourceNames) 
	{
		boolean ok = false;
		boolean partnerInList = false;
		boolean installDefaultResource = false;
		boolean notFound = false;
		try
		{
			//check if the partner is in the list and if the value is the default or personalized one
			for(int i = 0 ; i < partnerName.length ; i ++) 
	        {
				// Partner ids come from build; a null slot is skipped rather than compared.
				if(partnerName[i] != null && partnerName[i].equals(partner)) 
				{
					partnerInList = true;
					
					for(int k = 0 ; k < resourceNames.length ; k++)
					{
						// resourceNames holds every path of that kind in the file, not only this
						// partner's. Example: partnerName {"A","B"}, partner and partnerCode "B",
						// EULA paths {"e/a.txt","e/b.txt"}, current path "e/b.txt": i=1 matches,
						// then k=1 matches, so the result is true. Any exception, such as a null
						// entry, is reported and yields false.
						if(resourceNames[k].equals(currentProxyResourcePath) && partner.equals(partnerCode))
						{
							ok = true;
							break;
						}
					}
					
					if(ok)
					{
						break;
					}
				}
			}
		}
		catch(Exception ex) 
		{
		    Util.processException( getProductBean().getServices(), this, ex, "err" );
		    return false;
		}
		return ok;
	}	
	
	/**
	 * Collects the text of every element with the given tag anywhere under the document element,
	 * in document order.
	 */
	public String[] extractResources(Document doc, String resourceName)
	{
        NodeList proxyResourcesNodeList = doc.getDocumentElement().getElementsByTagName(resourceName);
        int count = proxyResourcesNodeList.getLength(); 
        // The array is sized to the number of matching elements, so an element whose value is null
        // leaves its slot null.
        String[] resourcesCondition = new String[count];
        for(int i = 0 ; i < proxyResourcesNodeList.getLength() ; i++) 
        {
            Node proxyResourceNode = proxyResourcesNodeList.item(i);
            String proxyResourcePath = XMLUtils.getXMLElementValue(proxyResourceNode);
            if(proxyResourcePath != null) 
            {
                resourcesCondition[i] = proxyResourcePath;
            } 
        }
        return resourcesCondition;
	}
	
	/**
	 * Method build.
	 * @param support
	 */
	@Override
	public void build(ProductBuilderSupport support) {
		// Fallback used when MUSE_HOME cannot be resolved at build time.
		muse_home = "c:\\tmp\\muse";
		try
		{
			muse_home = getProductBean().getServices().resolveString("$A(MUSE_HOME)");
		}
		catch (Throwable t)
		{
			//do nothing. The default MUSE_HOME is the set.
		}

        // read all the names of the partners and of their resources
        try
        {
        	// Any failure while parsing or reading the file is reported below, and the partner and
        	// resource arrays keep their previous values.
        	Document proxyCustomConstantsXML = XMLUtils.parseXML(muse_home + File.separator + getProductBean().getServices().resolveString(resourcesFile));
            NodeList proxyContactPathList = XPathAPI.selectNodeList(proxyCustomConstantsXML.getDocumentElement(), "/PARTNERS/PARTNER");
            int constantsNo = proxyContactPathList.getLength();
            partnerName = new String[constantsNo];
            // The three resource arrays are collected independently of partnerName, so their
            // indexes do not line up with partner ids.
            proxyContactsPath = extractResources(proxyCustomConstantsXML, "CONTACT_PATH");
            proxyEULAPath = extractResources(proxyCustomConstantsXML, "EULA_PATH");
            proxyConstantsPath = extractResources(proxyCustomConstantsXML, "CONSTANTS_PATH");
            
	        NodeList partnerNameList = XPathAPI.selectNodeList(proxyCustomConstantsXML.getDocumentElement(), "/PARTNERS/PARTNER");
	        int count = -1 ;
	        for(int i = 0 ; i < partnerNameList.getLength() ; i++) 
	        {
	            Node partnerNode = partnerNameList.item(i);
	            
	            // Each PARTNER element contributes its id attribute, and count moves in step with
	            // i.
	            String name = ((Element)partnerNode).getAttribute("id");
	            
	            if(name != null)
	            {
	            	count++;
	                partnerName[count] = name;
	            }
	        }
        }
        catch(Exception e) 
        {
            Util.processException( getProductBean().getServices(), this, e, "err" );
        }

		// Runs the parent build after the partner data has been read, and before the jars are
		// added to the setup.
		super.build(support);

		// try to add the path to the class and jar
		// get the service to resolve the path for the jar
		WizardServices services = getProductBean().getServices();
        // Each entry is replaced in the shared static array by its resolved path, which is the
        // form initializeClassLoader later shortens and loads.
        for(int i = 0; i < IsResourceAvailableForPartner.requiredArchiveNames.length; i++)
        {
			//resolve the path for jar
			IsResourceAvailableForPartner.requiredArchiveNames[i] = services.resolveString(IsResourceAvailableForPartner.requiredArchiveNames[i]);
			//add the path to the jar in the setup
			Util.addRequiredArchiveAsFile(this, support, IsResourceAvailableForPartner.requiredArchiveNames[i]);
        }
		// Util and the custom class loader are used at install time, so they are added to the
		// setup with the jars.
		Util.addRequiredClass(this, support, Util.class.getName());
		Util.addRequiredClass(this, support, CustomURLClassLoader.class.getName());
	}


	public String getCurrentProxyResourcePath() {
		return currentProxyResourcePath;
	}

	public void setCurrentProxyResourcePath(String currentProxyResourcePath) {
		this.currentProxyResourcePath = currentProxyResourcePath;
	}


	public String[] getPartnerName() {
		return partnerName;
	}


	public void setPartnerName(String[] partnerName) {
		this.partnerName = partnerName;
	}


	public String[] getProxyContactsPath() {
		return proxyContactsPath;
	}


	public void setProxyContactsPath(String[] proxyContactsPath) {
		this.proxyContactsPath = proxyContactsPath;
	}


	public String[] getProxyConstantsPath() {
		return proxyConstantsPath;
	}


	public void setProxyConstantsPath(String[] proxyConstantsPath) {
		this.proxyConstantsPath = proxyConstantsPath;
	}


	public String[] getProxyEULAPath() {
		return proxyEULAPath;
	}


	public void setProxyEULAPath(String[] proxyEULAPath) {
		this.proxyEULAPath = proxyEULAPath;
	}

	public String getResourceName() {
		return resourceName;
	}

	/**
	 * Chooses which resource array evaluateTrueCondition tests; the value is compared
	 * case-sensitively.
	 */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;		
	}

	public String getPartnerCode() {
		return partnerCode;
	}

	/**
	 * Must equal the customer code read from the serial number for isProxyResourceAvailable to
	 * return true.
	 */
	public void setPartnerCode(String partnerCode) {
		this.partnerCode = partnerCode;
	}

	public String getResourcesFile() {
		return resourcesFile;
	}

	/**
	 * Set before build, which resolves this value and reads the partners file from it.
	 */
	public void setResourcesFile(String resourcesFile) {
		this.resourcesFile = resourcesFile;
	}

}
