/*
 * Decides whether a given proxy constants file should be installed for the partner recorded in an
 * existing installation's serial properties, not one typed into a panel. build parses
 * PartnersCustomConstants.xml under MUSE_HOME into parallel arrays of partner ids and constant
 * paths, and registers the required jars and helper classes. At evaluation,
 * getPartnerFromInstalledSerialNumber finds the install location from a wizard variable and loads
 * the serial classes from that installation's jars through its own URLClassLoader. It reads the
 * stored serial and takes its customer code as the partner. evaluateTrueCondition then answers
 * from the per-partner cache in flags, or else by scanning the arrays, always against
 * currentProxyConstantPath.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductBeanCondition;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Condition to detect if proxy constants for the partner's specific implementation
 * already exist in the system. Queries the partner ID from the installed serial number.
 */
public class IsProxyConstantAvailableForInstalledPartner extends ProductBeanCondition {

	/**
	 * Set by getPartnerFromInstalledSerialNumber and shared by every instance;
	 * evaluateTrueCondition uses them again when no partner was found.
	 */
	private static java.lang.Class customICESerialNumberClass = null;
	private static java.lang.Object customICESerialNumber = null;
	static java.lang.reflect.Method serialNumberGetCustomerCode = null;
	protected static SerialNumberPanel snp = null;
	/**
	 * Relative to the install location; together they form the path handed to the
	 * ICESerialProperties constructor.
	 */
	private static final String ICE_SERIAL_NUMBER = "/use/ice/serial.properties";

	private String muse_home = null;
	private String[] partnerName = null;
	private String[] proxyConstantsPath = null;
	private String partner = null;
	private String currentProxyConstantPath = null;
	private static final String MUSE_PROXY_CONSTANTS_PATH="/proxy/MuseProxyConstants.xml";

	/**
	 * Cache keyed by partner code; each list holds the constant paths already found available for
	 * that partner.
	 */
	static HashMap <String, List <String>> flags = new HashMap <String, List <String>> ();

    public String defaultName()
    {
        return "isProxyConstantAvailableForInstalledPartner";
    }

    /**
     * build resolves these wizard variables in place, so afterwards the entries hold concrete
     * paths.
     */
    private static String[] requiredArchiveNames = new String[]{
 		"$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
 		"$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
 		"$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar"
    };

    public String describe()
    {
        String s = new String();
        if (getEvaluate() == 1)
        {
            s = "Test whether the proxy constant should be installed";
        }
        else
        {
            s = "Test whether the proxy constant should not be installed";
        }

        return s;
     }

    /**
     * Exceptions are swallowed; the loader filled here is separate from the one
     * getPartnerFromInstalledSerialNumber builds.
     */
    private void initializeClassLoader()
    {
		try
		{	// add the required jars to the custom class loader
			WizardServices services = getProductBean().getServices();
			for(int i=0;i < requiredArchiveNames.length; i++)
			{
				Util.addURLToCustomClassLoader(services.getResource(Util.getShortPath(requiredArchiveNames[i])));
			}
		} catch (Exception ex) { }
    }

    /**
     * Returns the cached partner if one exists. Otherwise it runs the whole reflective chain, and
     * any exception leaves partner null without logging.
     */
    public String getPartnerFromInstalledSerialNumber()
    {
		if (partner != null) return partner;
		try
		{
			// Reads the install location recorded by the installLocationFromVPDRegistry bean;
			// every path below is built from it.
			String installLocation = getProductBean().getServices().resolveString("$W(installLocationFromVPDRegistry.installLocation)");
			String ICE_SERIAL_NUMBER_FILE_PATH = installLocation + ICE_SERIAL_NUMBER;
			File jarFile = new File(installLocation + "/use/ice/lib/ice.jar");
			File jarFile2 = new File(installLocation + "/use/ice/lib/iceutil.jar");
			File jarFile3 = new File(installLocation + "/use/ice/lib/commons-cli-1.0.jar");
			// Loads the serial classes from the installed product's own jars, so the partner comes
			// from that installation's code and data.
			java.lang.ClassLoader customClassLoader = new URLClassLoader(new URL[] {jarFile.toURI().toURL(), jarFile2.toURI().toURL(), jarFile3.toURI().toURL()});

			customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true, customClassLoader);
			serialNumberGetCustomerCode = customICESerialNumberClass.getMethod("getCustomerCode");

			java.lang.Class iceSerialPropertiesClass = java.lang.Class.forName("com.soldetix.ice.util.serial.ICESerialProperties", true, customClassLoader);
			java.lang.Object iceSerialProperties = iceSerialPropertiesClass.getConstructor(new java.lang.Class[] {java.lang.String.class}).newInstance(new java.lang.Object[] {ICE_SERIAL_NUMBER_FILE_PATH});
			java.lang.reflect.Method loadMethod = iceSerialPropertiesClass.getMethod("load");
			// load must run before getSerialNumber can return the stored value.
			loadMethod.invoke(iceSerialProperties);

			java.lang.reflect.Method getSerialNumberMethod = iceSerialPropertiesClass.getMethod("getSerialNumber");
			String  newSerial = ((String)getSerialNumberMethod.invoke(iceSerialProperties)).toString();

			customICESerialNumber = customICESerialNumberClass.getConstructor(new java.lang.Class[] {java.lang.String.class, java.lang.Boolean.TYPE}).newInstance(new java.lang.Object[] {newSerial, new java.lang.Boolean(true)});

			// Only a fully successful chain sets partner; a failure at any earlier step leaves it
			// as it was.
			partner = ((String) serialNumberGetCustomerCode.invoke(customICESerialNumber)).toString();
		} catch (Exception ex)
		{
			// do not process	
		}
		return partner;
    }

    /**
     * Calls getPartnerFromInstalledSerialNumber for its side effect on partner. If that left
     * partner null, this method tries the shared method and serial object once more and gives
     * false on failure.
     */
    protected boolean evaluateTrueCondition()
    {
    	boolean flag = false;
		initializeClassLoader();


		getPartnerFromInstalledSerialNumber();
		// get the partner
        if (partner == null)
        {
			try
			{
	  	      partner = ((String) serialNumberGetCustomerCode.invoke(customICESerialNumber)).toString();
	   		}  catch (Exception ex){
				Util.processException(getProductBean().getServices(),this, ex,"err");
				return false;
	    	}
    	}

    	// Only true results are added to this list; a false result is worked out again on the next
    	// call.
    	List <String> partnerProxyConstants = getPartnerProxyConstantsList(partner);

		// Example: if flags maps partner P to a list holding "/a.xml", a second evaluation of
		// "/a.xml" returns true without scanning.
		if(partnerProxyConstants.contains(currentProxyConstantPath))
		{
			flag = true;
		}
		else
		{
			flag = isProxyConstantAvailable();
			if(flag)
        	{
				partnerProxyConstants.add(currentProxyConstantPath);
			}
		}
    	return flag;
    }

    private List <String> getPartnerProxyConstantsList(String partner) {
		List <String> proxyConstantsList = flags.get(partner);
		if(proxyConstantsList == null)
		{
			proxyConstantsList = new ArrayList <String> ();
			flags.put(partner, proxyConstantsList);
		}
		return proxyConstantsList;
	}


    /**
     *	If proxyConstantsPath[i] = currentProxyConstantsPath it means that the current file must be installed
     * @return true - if for the current partner there is specific implementation available
     *		   false - if there is not specific implementation for the current partner
     */
	private boolean isProxyConstantAvailable()
	{
		boolean ok = false;
		boolean partnerInList = false;
		try
		{
			// Index i pairs partnerName[i] with proxyConstantsPath[i]. Example: names {P,P,Q},
			// paths {/a,/b,/c}, partner P, current /c: P matches at i=0 and i=1 with no path
			// match, and Q does not match at i=2, so the result is false.
			for (int i=0;i<proxyConstantsPath.length;i++)
			{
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
			// A partner with no entries falls back to the default constants file, but only if
			// MuseProxyConstants.xml already exists under the install location.
			if (!partnerInList && currentProxyConstantPath.equals(MUSE_PROXY_CONSTANTS_PATH))
        	{
				try
				{
					// If resolving fails, muse_home keeps its earlier value, set by build or by a
					// previous call.
					muse_home = getProductBean().getServices().resolveString("$P(absoluteInstallLocation)");
				}
				catch(Throwable t){};				
				File proxyConstantFile = new File(muse_home + MUSE_PROXY_CONSTANTS_PATH);
				if (proxyConstantFile.exists())
				{
					ok = true;
				}
			}
		}
		catch(Exception ex)
        {
        	Util.processException(getProductBean().getServices(),this, ex,"err");
        	return false;
        }
		return ok;
    }

    @Override
    public void build(ProductBuilderSupport b)
    {
	   // Used only when the MUSE_HOME variable cannot be resolved.
	   muse_home = "c:\\tmp\\muse"; // default installation folder;
	   try
	   {
		  muse_home = getProductBean().getServices().resolveString("$A(MUSE_HOME)");
	   }
	   catch(Throwable t){};
       try
       {
    	   Document proxyCustomConstantsXML = XMLUtils.parseXML(muse_home+"/proxy/PartnersCustomConstants.xml");

    	   NodeList proxyConstantsPathList = XPathAPI.selectNodeList(proxyCustomConstantsXML.getDocumentElement(), "/PARTNERS/PARTNER/CONSTANTS_PATH");
           // The arrays get one slot for each CONSTANTS_PATH node across all partners.
           int constantsNo = proxyConstantsPathList.getLength();

    	   partnerName = new String[constantsNo];
    	   proxyConstantsPath = new String[constantsNo];


    	   NodeList partnerNameList = XPathAPI.selectNodeList(proxyCustomConstantsXML.getDocumentElement(), "/PARTNERS/PARTNER");

    	   // Starts at -1 so the first kept path lands at index 0; paths whose value is null take
    	   // no slot.
    	   int count=-1;
    	   for(int i=0; i<partnerNameList.getLength(); i++)
    	   {
    		   Node partnerNode= partnerNameList.item(i);
    		   String name = ((org.w3c.dom.Element)partnerNode).getAttribute("id");

    		   NodeList proxyConstantsNodeList = ((org.w3c.dom.Element)partnerNode).getElementsByTagName("CONSTANTS_PATH");
    		   for(int k=0;k<proxyConstantsNodeList.getLength();k++)
    		   {
    			   Node proxyConstantNode = proxyConstantsNodeList.item(k);
    			   String proxyConstantPath = XMLUtils.getXMLElementValue(proxyConstantNode);
    			   if(proxyConstantPath != null)
    			   {
    				   count++;
    				   partnerName[count] = name;
    				   proxyConstantsPath[count] = proxyConstantPath;
    			   }
    		   }
    	   }
    	} catch(Exception e)
        {
           Util.processException(getProductBean().getServices(),this, e,"err");
        }

        // The builder registrations below run even when the XML parse failed.
        super.build(b);
        WizardServices services = getProductBean().getServices();
        for (int i =0; i <requiredArchiveNames.length; i++)
        {
        	// Overwrites the static entry with its resolved path before it is added to the build
        	// as a file.
        	requiredArchiveNames[i] = services.resolveString(requiredArchiveNames[i]);
        	Util.addRequiredArchiveAsFile(this, b ,requiredArchiveNames[i]);
        }
        Util.addRequiredClass(this, b, Util.class.getName());	
        Util.addRequiredClass(this, b, CustomURLClassLoader.class.getName());

    }

    public String getCurrentProxyConstantPath() {
		return currentProxyConstantPath;
	}


	/**
	 * Names the constant file being tested; evaluateTrueCondition compares it with the partner's
	 * cached and configured paths.
	 */
	public void setCurrentProxyConstantPath(String proxyConstantPath) {
		this.currentProxyConstantPath = proxyConstantPath;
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
