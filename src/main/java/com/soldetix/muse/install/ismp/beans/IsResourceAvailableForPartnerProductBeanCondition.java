/*
 * Decides, at install time, whether a configured partner resource path should be installed for the
 * customer whose serial number was entered on the serial number panel. At build time, build reads
 * AdminResources.xml from the admin folder under MUSE_HOME into three parallel arrays, and
 * registers the archives and helper classes needed later. At run time, evaluateTrueCondition first
 * calls initializeCustomClassLoader, which loads a serial number class from those archives through
 * a custom class loader. It then reads the customer code from that class and matches it against
 * the arrays, caching positive answers in the static flags map that every instance of this class
 * shares.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductBeanCondition;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Tests whether a partner resource should be installed for the customer of the entered serial number.
*/
public class IsResourceAvailableForPartnerProductBeanCondition extends ProductBeanCondition
{
        
    /**
     * Built from requiredArchiveNames on the first successful initialization; static, so it is set
     * once for all instances of this class.
     */
    private static ClassLoader customClassLoader = null;
	
    /**
     * Serial number class loaded reflectively through customClassLoader, so the installer needs no
     * compile-time link to it.
     */
    private static Class customICESerialNumberClass = null;
	
    /**
     * Object built from the panel's serial number with true as the second constructor argument;
     * rebuilt when the panel's serial differs from serialNumber.
     */
    private static Object customICESerialNumber = null;
    
    /**
     * Reflected getCustomerCode method; evaluateTrueCondition invokes it on customICESerialNumber
     * to get the partner id.
     */
    static Method serialNumberGetCustomerCode = null;
    
    /**
     * Compared with the panel's current serial to decide whether flags must be cleared and the
     * serial number object rebuilt.
     */
    private static String serialNumber = "";
    
    /**
     * Panel looked up through Util on first need; while the lookup returns null it is retried on
     * every call.
     */
    protected static SerialNumberPanel snp = null;
    
    private String muse_home = null;
    
    /**
     * partnerName, installType and partnerResourcePath are parallel arrays: index i in each
     * describes the same ROOT_RESOURCES_PATH element.
     */
    private String [] partnerName = null;
    
    private String [] partnerResourcePath = null;
    
    private String [] installType = null;
    
    /**
     * Customer code read once per instance and reused on later evaluations.
     */
    private String partner = null;
    
    private String resourcePath = null;
    
    /**
     * Maps a customer code to the resource paths already found available for it.
     */
    static HashMap < String, List < String >> flags = new HashMap < String, List < String >> ();
    
    /**
    * Return the default name of this Product Bean.
    * Used in the Build Explorer.
    */
    public String defaultName()
    {
        return "isResourceAvailableForPartner";
    }
    
    /**
    * Archives needed to load the serial number class
    */
    private static String[] requiredArchiveNames = { "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar", "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar", "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar" };

    /**
    * Return a short description of this Product Bean.
    * Displayed in the Panel Flow Builder under Properties.
    */
    public String describe()
    {
        String s = new String();
        // An evaluate value of 1 selects the wording for the positive test; any other value
        // describes the negated test.
        if( getEvaluate() == 1 )
        {
            s = "Test whether the resource should be installed";
        }
        else
        {
            s = "Test whether the resource should not be installed";
        }
        return s;
    }

    /**
     * Returns false only when no SerialNumberPanel is found; otherwise it returns true, even when
     * loading or constructing the serial number class fails and the error is only reported through
     * Util.
     */
    protected boolean initializeCustomClassLoader()
    {
        if (snp == null)
        {
            snp = (SerialNumberPanel) Util.getWizardBeanInstance(null, SerialNumberPanel.class);
        }
     
        String newSerial = "";
        if (snp != null)
        {
            newSerial = snp.getSerialNumber();
            // Because customClassLoader is static, the archives are added and the class is loaded
            // only once per process.
            if (customClassLoader == null)
            {
                try
                {
                    WizardServices services = getProductBean().getServices();
                    for (int i = 0; i < requiredArchiveNames.length; i++)
                    {
                        // Each archive is fetched as a wizard resource under its short path and
                        // added to the custom class loader before Util.getCustomClassLoader
                        // returns that loader.
                        Util.addURLToCustomClassLoader(services.getResource(Util.getShortPath(requiredArchiveNames[i])));
                    }
                    customClassLoader = Util.getCustomClassLoader();
                    customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true, customClassLoader);
                    serialNumberGetCustomerCode = customICESerialNumberClass.getMethod("getCustomerCode");
                }
                catch (Exception ex)
                {
                    String message = "A required class cannot be loaded.";
                    Util.processException(getProductBean().getServices(), this, ex, "err");
                    Util.logEvent(getProductBean().getServices(), this, "err", message);
                }
            
                try
                {
                    // First construction, for the serial just read from the panel.
                    customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{newSerial, new Boolean(true)});
                }
                catch (Exception ex)
                {
                    Util.processException(getProductBean().getServices(), this, ex, "err");
                }
            }
            
            // With serialNumber empty and a non-empty serial on the panel, this branch runs as
            // well, so on the first call the object is built twice and flags is emptied.
            if (!serialNumber.equals(newSerial))
            {
                flags.clear();
                try
                {
                    customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{newSerial, new Boolean(true)});
                }
                catch (Exception ex)
                {
                    Util.processException(getProductBean().getServices(), this, ex, "err");
                }
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
    * Evaluate the resource
    */

    protected boolean evaluateTrueCondition()
    {

        boolean flag = false;
     
        // Initialization must come first, so that serialNumberGetCustomerCode and
        // customICESerialNumber are set before the reflective call below.
        if (!this.initializeCustomClassLoader())
        {
            return false;
        }

     
        if (partner == null)
        {
            try
            {
                // Any exception from the reflective call, including one caused by a method or
                // object that failed to load, is reported and makes the condition false.
                partner = ((String) serialNumberGetCustomerCode.invoke(customICESerialNumber)).toString();
            }
            catch (Exception ex)
            {
                Util.processException(getProductBean().getServices(), this, ex, "err");
                return false;
            }
        }
     
     
        // A cache hit answers true without scanning the arrays. A miss scans them and records only
        // positive results, so a false answer is worked out again on each evaluation.
        List < String > partnerResources = getPartnerResourcesList(partner);
        if (partnerResources.contains(resourcePath))
        {
            flag = true;
        }
        else
        {
            flag = isResourceAvailable();
            if (flag)
            {
                partnerResources.add(resourcePath);
            }
        }
        
        return flag;
    }
    
    /**
     * Returns the list held in flags itself, creating and storing an empty one on first use, so an
     * add by the caller updates the cache.
     */
    private List < String > getPartnerResourcesList(String partner)
    {
        List < String > resourcesList = flags.get(partner);
        
        if (resourcesList == null)
        {
            resourcesList = new ArrayList < String > ();
            flags.put(partner, resourcesList);
        }
        
        return resourcesList;
    }
        
    /**
     * Matches an entry whose path equals resourcePath and whose partner id equals the customer
     * code, or whose installTo value is all. For example, the entry (p1, all, res/x) matches res/x
     * for any customer, while (p1, empty, res/x) matches only customer p1. An exception, such as
     * one from null arrays, is reported and gives false.
     */
    private boolean isResourceAvailable()
    {
        boolean ok = false;
        
        try
        {
            for (int i = 0; i < partnerResourcePath.length; i++)
            {
                if (partnerResourcePath[i].equals(resourcePath) &&
                    (partnerName[i].equals(partner) || "all".equals(installType[i])))
                {   
                    ok = true;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Util.processException(getProductBean().getServices(), this, ex, "err");
            return false;
        }
        
        return ok;
    }
    
    /**
    * This method is run at build-time.
    * It is where you check for the existence of any
    * required files or classes.
    */
    public void build(ProductBuilderSupport support)
    {
        // Fallback used when resolving MUSE_HOME throws; any Throwable from the resolution is
        // ignored.
        muse_home = "c:\\tmp\\muse";
        try
        {
            muse_home = getProductBean().getServices().resolveString("$A(MUSE_HOME)");
        }
        catch (Throwable sub)
        {}
        
        try
        {
            Document adminSkinsXML = XMLUtils.parseXML(muse_home + "/admin/AdminResources.xml");
            // The number of non-empty ROOT_RESOURCES_PATH elements under PARTNER sets the size of
            // all three arrays.
            NodeList resourcesPathsList = XPathAPI.selectNodeList(adminSkinsXML.getDocumentElement(), "/CUSTOM_RESOURCES/PARTNER/ROOT_RESOURCES_PATH[node()]");
            int resourceNo = resourcesPathsList.getLength();
            partnerName = new String [resourceNo];
            partnerResourcePath = new String [resourceNo];
            installType = new String [resourceNo];
            
            NodeList partnerNameList = XPathAPI.selectNodeList(adminSkinsXML.getDocumentElement(), "/CUSTOM_RESOURCES/PARTNER");
            // count holds the last filled index. It advances only for non-null element values,
            // which keeps the three arrays aligned.
            int count = -1;
            for (int i = 0; i < partnerNameList.getLength(); i++)
            {
                Node partnerNode = partnerNameList.item(i);
                String name = ((Element)partnerNode).getAttribute("id");
                String install = ((Element)partnerNode).getAttribute("installTo");
                // A null installTo is stored as an empty string, which never equals all.
                if (install == null)
                {
                    install = "";
                }
                // getElementsByTagName searches every descendant of this PARTNER element, not only
                // its direct children.
                resourcesPathsList = ((Element)partnerNode).getElementsByTagName("ROOT_RESOURCES_PATH");
                for (int j = 0; j < resourcesPathsList.getLength(); j++)
                {
                    String partnerPath = XMLUtils.getXMLElementValue(resourcesPathsList.item(j));
                    if (partnerPath != null)
                    {
                        count ++;
                        partnerName[count] = name;
                        installType[count] = install;
                        partnerResourcePath[count] = partnerPath;
                    }
                }
            }
            
        }
        catch (Exception e)
        {
            // A parse or XPath failure is reported and build goes on, leaving the arrays as they
            // were.
            Util.processException(getProductBean().getServices(), this, e, "err");
        }
        
        super.build(support);
        WizardServices services = getProductBean().getServices();
        for (int i = 0; i < requiredArchiveNames.length; i++)
        {
            // Each entry is replaced in place by its resolved path before it is added as a
            // required archive file.
            requiredArchiveNames[i] = services.resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
        }
        // Util and CustomURLClassLoader are bundled because initializeCustomClassLoader uses them
        // at install time.
        Util.addRequiredClass(this, support, Util.class.getName());
        Util.addRequiredClass(this, support, CustomURLClassLoader.class.getName());
    }

    public String getResourcePath()
    {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath)
    {
        this.resourcePath = resourcePath;
    }

    public String[] getPartnerName()
    {
        return partnerName;
    }

    /**
     * Setting one of the parallel arrays without the others breaks the index alignment that
     * isResourceAvailable relies on.
     */
    public void setPartnerName(String[] partnerName)
    {
        this.partnerName = partnerName;
    }

    public String[] getPartnerResourcePath()
    {
        return partnerResourcePath;
    }

    public void setPartnerResourcePath(String[] partnerResourcePath)
    {
        this.partnerResourcePath = partnerResourcePath;
    }

    public String[] getInstallType()
    {
        return installType;
    }

    public void setInstallType(String[] installType)
    {
        this.installType = installType;
    }
}
