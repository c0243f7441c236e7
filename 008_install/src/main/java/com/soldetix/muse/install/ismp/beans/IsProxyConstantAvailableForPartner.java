/*
 * Decides whether a given proxy constants file should be installed for the partner named in the
 * serial number typed into the ProxySerialNumberPanel. At build time, build parses
 * PartnersCustomConstants.xml under MUSE_HOME into two parallel arrays of partner ids and constant
 * paths, and registers the jars and helper classes the condition needs. At evaluation time,
 * evaluateTrueCondition adds those jars to the custom class loader and builds an ICESerialNumber
 * by reflection from the panel's serial. It reads the customer code as the partner and answers
 * from the per-partner cache in flags, or else by scanning the arrays. currentProxyConstantPath
 * must be set before evaluation, since every lookup compares against it.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductBeanCondition;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Condition to detect if proxy constants for the partner's specific implementation
 * already exist in the system. Queries the partner id from the serial number provided
 * by the partner
 */
public class IsProxyConstantAvailableForPartner extends ProductBeanCondition {

	/**
	 * Created once, on the first initializeNewSerialNumber call, from Util.getCustomClassLoader.
	 * The class, method and serial object below are loaded through it and shared by every instance
	 * of this condition.
	 */
	private static java.lang.ClassLoader customClassLoader = null;
	private static java.lang.Class customICESerialNumberClass = null;
	private static java.lang.Object customICESerialNumber = null;
	static java.lang.reflect.Method serialNumberGetCustomerCode = null;
	/**
	 * Compared with the panel's serial to decide whether the cached results in flags still apply.
	 */
	private static String serialNumber = "";

	/**
	 * Found through Util.getWizardBeanInstance on first use and then shared; its serial is read
	 * again on every evaluation.
	 */
	protected static ProxySerialNumberPanel snp = null;

	private String muse_home = null;
	private String[] partnerName = null;
	private String[] proxyConstantsPath = null;
	private String partner = null;
	private String currentProxyConstantPath = null;
	private static final String MUSE_PROXY_CONSTANTS_PATH="/proxy/MuseProxyConstants.xml";

	/**
	 * Cache keyed by partner code. Each list holds the constant paths already found available for
	 * that partner, so repeat evaluations skip the array scan.
	 */
	static HashMap <String, List <String>> flags = new HashMap <String, List <String>> ();

    public String defaultName()
    {
        return "isProxyConstantAvailableForPartner";
    }

    /**
     * build resolves these wizard variables in place, so afterwards the entries hold concrete
     * paths; initializeClassLoader adds the same jars to the custom loader at run time.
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
     * Returns false only when no ProxySerialNumberPanel instance can be found. Reflection failures
     * are logged, and the method still returns true with the shared fields left as they were.
     */
    protected boolean initializeNewSerialNumber()
    {

		if(snp == null)
			snp = (ProxySerialNumberPanel)Util.getWizardBeanInstance(null, ProxySerialNumberPanel.class);
		String  newSerial = "";
		if(snp != null)
			newSerial= snp.getSerialNumber();
		else
			return false;

		if(customClassLoader == null)
		{
			try
			{
				customClassLoader = Util.getCustomClassLoader();
				customICESerialNumberClass = java.lang.Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true, customClassLoader);
				serialNumberGetCustomerCode = customICESerialNumberClass.getMethod("getCustomerCode");
			}
			catch (Exception ex)
			{
				String message = "A required class cannot be loaded.";
	         	Util.processException(getProductBean().getServices(),this, ex,"err");
	         	Util.logEvent(getProductBean().getServices(), this, "err", message);
			}

			try
			{
				customICESerialNumber = customICESerialNumberClass.getConstructor(new java.lang.Class[] {java.lang.String.class, java.lang.Boolean.TYPE}).newInstance(new java.lang.Object[] {newSerial, new java.lang.Boolean(true)});
			}  catch (Exception ex)
			{
				Util.processException(getProductBean().getServices(),this, ex,"err");
			}
		}

		// A changed serial can name a different partner, so the cached lists are dropped and the
		// serial object is rebuilt from the new value.
		if (!serialNumber.equals(newSerial))
		{
			flags.clear();
			try
			{
				customICESerialNumber = customICESerialNumberClass.getConstructor(new java.lang.Class[] {java.lang.String.class, java.lang.Boolean.TYPE}).newInstance(new java.lang.Object[] {newSerial, new java.lang.Boolean(true)});
			}  catch (Exception ex)
			{
				Util.processException(getProductBean().getServices(),this, ex,"err");
			}
		}


    	return true;

    }

    /**
     * Exceptions are swallowed, so evaluation goes on even if a jar cannot be added.
     */
    private void initializeClassLoader()
    {
		try
		{	// add the required jars to the custom class loader
			WizardServices services = (WizardServices)getProductBean().getServices();
			for(int i=0;i < requiredArchiveNames.length; i++)
			{
				Util.addURLToCustomClassLoader(services.getResource(Util.getShortPath(requiredArchiveNames[i])));
			}
		} catch (Exception ex) { }
    }


    /**
     * The order matters: the jars must be on the loader before the serial class is loaded, and the
     * serial object must exist before the partner code can be read. Only true results are cached;
     * a false result is worked out again on the next call.
     */
    protected boolean evaluateTrueCondition()
    {
		boolean flag = false;
    	initializeClassLoader();
		if(!initializeNewSerialNumber())
			return false;

		// get the partner
        if(partner == null)
        {
			try
			{
	  	      partner = ((String) serialNumberGetCustomerCode.invoke(customICESerialNumber)).toString();
	   		}  catch (Exception ex){
				Util.processException(getProductBean().getServices(),this, ex,"err");
				return false;
	    	}
    	}


    	List <String> partnerProxyConstants = getPartnerProxyConstantsList(partner);

		// Example: if flags maps partner P to a list holding "/a.xml", a later evaluation of
		// "/a.xml" for P returns true without scanning the arrays.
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
			// paths {/a,/b,/c}, partner P, current /b: at i=0 the partner matches but the path
			// does not, and at i=1 both match, so the loop stops with true.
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
			// A partner with no entries falls back to the default constants file, but only when
			// MuseProxyConstants.xml already exists under the install location. A listed partner
			// whose paths do not match never reaches this branch and gets false.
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

    	   // Starts at -1 so that the first kept path lands at index 0. Paths whose value is null
    	   // are skipped and take no slot.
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

        // The builder registrations below run even when the XML parse failed above.
        super.build(b);
        WizardServices services = (WizardServices)getProductBean().getServices();
        for (int i =0; i <requiredArchiveNames.length; i++)
        {
        	// Overwrites the static entry with its resolved path, which is then added to the build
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
