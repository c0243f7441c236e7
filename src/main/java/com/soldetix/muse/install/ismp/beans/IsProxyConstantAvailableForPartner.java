package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductBeanCondition;
import com.installshield.product.ProductBuilderSupport;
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

/**
 * Install condition that is true when currentProxyConstantPath may be installed for the partner.
 * The partner is the customer code read from the entered serial number. Only positive results are
 * cached, in the static flags map, so a false result is worked out again on every evaluation.
 */
public class IsProxyConstantAvailableForPartner extends ProductBeanCondition
{

	/**
	 * These statics are shared by every instance of this condition. The serial number class is
	 * loaded through the custom class loader because its jars are added to the class path only at
	 * run time.
	 */
	private static ClassLoader customClassLoader = null;
    private static Class customICESerialNumberClass = null;
    private static Object customICESerialNumber = null;
    static Method serialNumberGetCustomerCode = null;

    private static String serialNumber = "";
    protected static ProxySerialNumberPanel snp = null;
    
	private String muse_home = null;
	private String[] partnerName = null;
	private String[] proxyConstantsPath = null;
	private String[] proxyContactsPath = null;    
	private String[] proxyEULAPath = null;    
	private String partner = null;
	private String currentProxyConstantPath = null;

	private static final String MUSE_PROXY_CONSTANTS_PATH = "/proxy/MuseProxyConstants.xml";
	
	/**
	 * Maps a partner to the constant paths already found available for it. It is cleared whenever
	 * the serial number changes, so cached answers never outlive the serial they were computed
	 * for.
	 */
	static HashMap<String, List<String>> flags = new HashMap<String, List<String>>();


	/**
	 * Method defaultName.
	 * @return String
	 */
	public String defaultName() {
		return "isProxyConstantAvailableForPartner";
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
		if (getEvaluate() == 1) 
		{
			s =
			  "Test whether the proxy constant should be installed";
		} else {
			s =
			  "Test whether the proxy constant should not be installed";
		}
		return s;
	}

	
    /**
     * Initializes the new serial number.
     * @return boolean
     */
    protected boolean initializeNewSerialNumber()
    {
        // The panel is looked up once and then kept in a static field for later evaluations.
        if(snp == null)
        {
            snp = (ProxySerialNumberPanel) Util.getWizardBeanInstance(null, ProxySerialNumberPanel.class);
        }
        String newSerial = "";
        if(snp != null)
        {
            newSerial = snp.getSerialNumber();
        }
        else
        {
            // Without the serial number panel there is no customer code, so the condition
            // evaluates to false.
            return false;
        }

        // customClassLoader is set before the class is resolved, so this block runs at most once
        // even when loading fails.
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
                // Builds the serial number object from the first serial seen. The constructor
                // takes the serial string and a boolean, and true is passed here.
                customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{newSerial, new Boolean(true)});
            }
            catch(Exception ex)
            {
                Util.processException(getProductBean().getServices(), this, ex, "err");
            }
        }
        // serialNumber starts as "", so the first non-empty serial always takes this branch and
        // rebuilds the object. An unchanged serial keeps both the object and the flags cache.
        if(!IsProxyConstantAvailableForPartner.serialNumber.equals(newSerial))
        {
            IsProxyConstantAvailableForPartner.flags.clear();
            try
            {
                customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{newSerial, new Boolean(true)});
                // remember the serial number so the cached flags are kept while it does not change
                IsProxyConstantAvailableForPartner.serialNumber = (newSerial != null) ? newSerial : "";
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
		// Failures are ignored so that evaluation can go on and report the problem later, when
		// loading the class fails.
		try
		{
			WizardServices services = getProductBean().getServices();
			for(int i = 0; i < IsProxyConstantAvailableForPartner.requiredArchiveNames.length; i++)
			{
				// Run-time lookup of the archives that build() resolved and packaged into the
				// setup.
				Util.addURLToCustomClassLoader(services.getResource(Util.getShortPath(IsProxyConstantAvailableForPartner.requiredArchiveNames[i])));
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
                // The partner is worked out once per instance and kept while it is non-null.
                this.partner = ((String) IsProxyConstantAvailableForPartner.serialNumberGetCustomerCode.invoke(IsProxyConstantAvailableForPartner.customICESerialNumber)).toString();
            }
            catch(Exception ex)
            {
                Util.processException( getProductBean().getServices(), this, ex, "err" );
                return false;
            }
        }

        // The list returned is the one stored in flags, so adding to it updates the cache
        // directly.
        List<String> partnerProxyConstants = getPartnerProxyConstantsList(this.partner);
        // A hit skips the checks against the partner list and the file system.
        if(partnerProxyConstants.contains(this.currentProxyConstantPath))
        {
        	// already found as available for this partner
        	flag = true;
        }
        else
        {
        	//3. check for the partner if this specific proxy constant is available
        	flag = isProxyConstantAvailable();
        	if(flag)
        	{
        		partnerProxyConstants.add(currentProxyConstantPath);
        	}
        }
		return flag;
	}
	
	/**
	 * Get a list of the existing strings containing the current partner or create a new one
	 * @param partner - the name of the partner
	 */
	private List<String> getPartnerProxyConstantsList(String partner)
	{
    	List<String> proxyConstantsList = IsProxyConstantAvailableForPartner.flags.get(partner);
        if(proxyConstantsList == null)
        {
        	proxyConstantsList = new ArrayList<String>();
        	IsProxyConstantAvailableForPartner.flags.put(partner, proxyConstantsList);
        }
        return proxyConstantsList;
	}

	/**
	 * Returns true if the current proxy constant path is listed for the partner,
	 * or if the partner is not listed and the default constants file already
	 * exists in the install location; false otherwise or on error.
	 */
	private boolean isProxyConstantAvailable() 
	{
		boolean ok = false;
		boolean partnerInList = false;
		try
		{
			//check if the partner is in the list and if the value is the default or personalized one
			for(int i = 0 ; i < proxyConstantsPath.length ; i ++) 
	        {
				// partnerName and proxyConstantsPath are parallel arrays filled by build(), so
				// index i pairs a partner with one of its constant paths. A partner can appear at
				// several indexes, one for each CONSTANTS_PATH.
				if(partnerName[i].equals(partner)) 
				{
					partnerInList = true;
					if(proxyConstantsPath[i].equals(currentProxyConstantPath))
					{
						ok = true;
						break;
					}
				}
			}
			
			// The default constants file counts as available only for partners that are absent
			// from the list, and only if that file already exists under the install location.
			if(!partnerInList && currentProxyConstantPath.equals(MUSE_PROXY_CONSTANTS_PATH))
			{
				try
				{
					// Resolved at install time. If resolving fails, the value set during build()
					// is used.
					muse_home = getProductBean().getServices().resolveString("$P(absoluteInstallLocation)");
				}
				catch (Throwable t)
				{
					//do nothing. The previous value of muse_home is kept.
				}
				File proxyConstantFile = new File(muse_home + MUSE_PROXY_CONSTANTS_PATH);
				if(proxyConstantFile.exists())
				{
					ok = true;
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
	 * Method build.
	 * @param support
	 */
	@Override
	public void build(ProductBuilderSupport support) {
		// Fallback for when MUSE_HOME cannot be resolved at build time.
		muse_home = "c:\\tmp\\muse";
		try
		{
			muse_home = getProductBean().getServices().resolveString("$A(MUSE_HOME)");
		}
		catch (Throwable t)
		{
			//do nothing. The default MUSE_HOME is the set.
		}

        // read all the names of the partners and of their constants
        try
        {
        	Document proxyCustomConstantsXML = XMLUtils.parseXML(muse_home + "/proxy/PartnersCustomConstants.xml");
            NodeList proxyConstantsPathList = XPathAPI.selectNodeList(proxyCustomConstantsXML.getDocumentElement(), "/PARTNERS/PARTNER/CONSTANTS_PATH");
            int constantsNo = proxyConstantsPathList.getLength();
            // Both arrays are sized by the total number of CONSTANTS_PATH elements across all
            // partners, for example 2 partners with 3 paths each give 6 slots. Entries whose value
            // is null do not advance count, so their trailing slots stay null.
            partnerName = new String[constantsNo];
            proxyConstantsPath = new String[constantsNo];
            
	        NodeList partnerNameList = XPathAPI.selectNodeList(proxyCustomConstantsXML.getDocumentElement(), "/PARTNERS/PARTNER");
	        int count = -1 ;
	        for(int i = 0 ; i < partnerNameList.getLength() ; i++) 
	        {
	            Node partnerNode = partnerNameList.item(i);
	            
	            String name = ((Element)partnerNode).getAttribute("id");
	            NodeList proxyConstantsNodeList = ((Element)partnerNode).getElementsByTagName("CONSTANTS_PATH");
	            
	            for(int k = 0 ; k < proxyConstantsNodeList.getLength() ; k++) 
	            {
	                Node proxyConstantNode = proxyConstantsNodeList.item(k);
	                String proxyConstantPath = XMLUtils.getXMLElementValue(proxyConstantNode);
	                if(proxyConstantPath != null) 
	                {
	                    count++;
	                    // Each partner id is repeated once for every one of its constant paths,
	                    // which keeps the two arrays aligned by index.
	                    partnerName[count] = name;
	                    proxyConstantsPath[count] = proxyConstantPath;
	                } 
	            }
	        }
        }
        catch(Exception e) 
        {
            Util.processException( getProductBean().getServices(), this, e, "err" );
        }

		super.build(support);

		// try to add the path to the class and jar
		// get the service to resolve the path for the jar
		WizardServices services = getProductBean().getServices();
        for(int i = 0; i < IsProxyConstantAvailableForPartner.requiredArchiveNames.length; i++)
        {
			//resolve the path for jar
			IsProxyConstantAvailableForPartner.requiredArchiveNames[i] = services.resolveString(IsProxyConstantAvailableForPartner.requiredArchiveNames[i]);
			//add the path to the jar in the setup
			Util.addRequiredArchiveAsFile(this, support, IsProxyConstantAvailableForPartner.requiredArchiveNames[i]);
        }
		// These helper classes must be packaged so that the condition can run inside the
		// installer.
		Util.addRequiredClass(this, support, Util.class.getName());
		Util.addRequiredClass(this, support, CustomURLClassLoader.class.getName());
	}


	public String getCurrentProxyConstantPath()
	{
		return currentProxyConstantPath;
	}


	public void setCurrentProxyConstantPath(String currentProxyConstantPath)
	{
		this.currentProxyConstantPath = currentProxyConstantPath;
	}


	public String[] getPartnerName() {
		return partnerName;
	}


	public void setPartnerName(String[] partnerName) {
		this.partnerName = partnerName;
	}


	public String[] getProxyConstantsPath() {
		return proxyConstantsPath;
	}


	public void setProxyConstantsPath(String[] partnerProxyConstantsPath) {
		this.proxyConstantsPath = partnerProxyConstantsPath;
	}

}
