/*
 * Decides, at install time, whether a configured partner skin path should be installed for the
 * customer whose serial number was entered on the serial number panel. At build time, build reads
 * every SKIN_PATH under each partner's SKIN elements in AdminResources.xml into three parallel
 * arrays, and registers the archives and helper classes needed later. At run time,
 * evaluateTrueCondition calls initializeCustomClassLoader, which loads a serial number class from
 * those archives through a custom class loader. It then reads the customer code and matches it
 * against the arrays, caching positive answers in the static flags map that every instance of this
 * class shares.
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
* Tests whether a partner skin should be installed for the customer of the entered serial number.
*/
public class IsSkinAvailableForPartnerProductBeanCondition extends ProductBeanCondition
{
        
    /**
     * Static, so the archives are added to it and the serial number class is loaded only once per
     * process for all instances.
     */
    private static ClassLoader customClassLoader = null;
	
    /**
     * Serial number class loaded by name through customClassLoader.
     */
    private static Class customICESerialNumberClass = null;
	
    /**
     * Built from the panel's serial number with true as the second constructor argument; rebuilt
     * when the serial differs from serialNumber.
     */
    private static Object customICESerialNumber = null;
    
    /**
     * Reflected getCustomerCode method that yields the partner id compared against partnerName.
     */
    static Method serialNumberGetCustomerCode = null;
    
    /**
     * Compared with the panel's serial to decide whether to clear flags and rebuild
     * customICESerialNumber.
     */
    private static String serialNumber = "";
    
    /**
     * Found through Util on first need and shared by all instances; a null result is retried on
     * the next call.
     */
    protected static SerialNumberPanel snp = null;
    
    private String muse_home = null;
    
    /**
     * partnerName, installType and partnerSkinsPath are parallel arrays: index i in each describes
     * the same SKIN_PATH element.
     */
    private String [] partnerName = null;
    
    private String [] partnerSkinsPath = null;
    
    private String [] installType = null;
    
    /**
     * Customer code fetched once per instance, then reused.
     */
    private String partner = null;
    
    private String skinPath = null;
    
    /**
     * Maps a customer code to the skin paths already found available for it.
     */
    static HashMap < String, List < String >> flags = new HashMap < String, List < String >> ();
    
    /**
    * Return the default name of this Product Bean.
    * Used in the Build Explorer.
    */ 
    public String defaultName()
    {
        return "isSkinAvailableForPartner";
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
        // An evaluate value of 1 gives the positive wording; any other value gives the negated
        // one.
        if( getEvaluate() == 1 )
        {
            s = "Test whether the skin should be installed";
        }
        else
        {
            s = "Test whether the skin should not be installed";
        }
        return s;
    }

    /**
     * Gives false only when no SerialNumberPanel is found. Load or construction failures are
     * reported through Util but still give true, which leaves the reflective fields possibly null
     * for the caller.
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
            // Archive loading and the first construction run only while the static loader is still
            // null.
            if (customClassLoader == null)
            {
                try
                {
                    WizardServices services = getProductBean().getServices();
                    for (int i = 0; i < requiredArchiveNames.length; i++)
                    {
                        // Each archive's short path is looked up as a wizard resource and its URL
                        // is added to the custom class loader.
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
            
            // When serialNumber is empty and the panel holds a non-empty serial, this also runs on
            // the first call: cached answers are dropped and the object is built again.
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
    * Evaluate the skin
    */

    protected boolean evaluateTrueCondition()
    {

        boolean flag = false;
     
        // Must run before the customer code is read, because it sets the reflective method and
        // target object used below.
        if (!this.initializeCustomClassLoader())
        {
            return false;
        }

     
        if (partner == null)
        {
            try
            {
                // Any failure here, including a null method or target left by a failed load, is
                // reported and makes the condition false.
                partner = ((String) serialNumberGetCustomerCode.invoke(customICESerialNumber)).toString();
            }
            catch (Exception ex)
            {
                Util.processException(getProductBean().getServices(), this, ex, "err");
                return false;
            }
        }
     
     
        // A cached hit answers true at once. A miss scans the arrays and stores only true results,
        // so false answers are recomputed each time.
        List < String > partnerSkins = getPartnerSkinsList(partner);
        if (partnerSkins.contains(skinPath))
        {
            flag = true;
        }
        else
        {
            flag = isSkinAvailable();
            if (flag)
            {
                partnerSkins.add(skinPath);
            }
        }
        
        return flag;
    }
    
    /**
     * Returns the list stored in flags itself, so the caller's add goes straight into the cache;
     * an empty list is created and stored on first use.
     */
    private List < String > getPartnerSkinsList(String partner)
    {
        List < String > skinsList = flags.get(partner);
        
        if (skinsList == null)
        {
            skinsList = new ArrayList < String > ();
            flags.put(partner, skinsList);
        }
        
        return skinsList;
    }
        
    /**
     * True when some entry's path equals skinPath and its partner id equals the customer code, or
     * its installTo is all. For example, (p1, all, skins/a) matches skins/a for every customer,
     * but (p1, empty, skins/a) matches only p1. Exceptions such as null arrays are reported and
     * give false.
     */
    private boolean isSkinAvailable()
    {
        boolean ok = false;
        
        try
        {
            for (int i = 0; i < partnerSkinsPath.length; i++)
            {
                if (partnerSkinsPath[i].equals(skinPath) &&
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
        // Default used if resolving MUSE_HOME throws; the Throwable is swallowed.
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
            // The count of non-empty SKIN_PATH elements nested under PARTNER, SKINS and SKIN sets
            // the size of the three arrays.
            NodeList skinPathsList = XPathAPI.selectNodeList(adminSkinsXML.getDocumentElement(), "/CUSTOM_RESOURCES/PARTNER/SKINS/SKIN/SKIN_PATH[node()]");
            int resourceNo = skinPathsList.getLength();
            partnerName = new String [resourceNo];
            partnerSkinsPath = new String [resourceNo];
            installType = new String [resourceNo];
            
            NodeList partnerNameList = XPathAPI.selectNodeList(adminSkinsXML.getDocumentElement(), "/CUSTOM_RESOURCES/PARTNER");
            // count is the index of the last filled slot, advanced only for non-null element
            // values so that all three arrays stay aligned.
            int count = -1;
            for (int i = 0; i < partnerNameList.getLength(); i++)
            {
                Node partnerNode = partnerNameList.item(i);
                String name = ((Element)partnerNode).getAttribute("id");
                String install = ((Element)partnerNode).getAttribute("installTo");
                // A null installTo becomes an empty string, which never matches all.
                if (install == null)
                {
                    install = "";
                }
                // SKIN elements are found at any depth inside this PARTNER, and SKIN_PATH at any
                // depth inside each SKIN.
                NodeList skinNodeList = ((Element)partnerNode).getElementsByTagName("SKIN");
                for (int k = 0; k < skinNodeList.getLength(); k++)
                {
                    Node skinNode = skinNodeList.item(k);
                    skinPathsList = ((Element)skinNode).getElementsByTagName("SKIN_PATH");
                    for (int j = 0; j < skinPathsList.getLength(); j++)
                    {
                        String partnerResource = XMLUtils.getXMLElementValue(skinPathsList.item(j));
                        if (partnerResource != null)
                        {
                            count ++;
                            partnerName[count] = name;
                            installType[count] = install;
                            partnerSkinsPath[count] = partnerResource;
                        }
                    }
                }
            }
            
        }
        catch (Exception e)
        {
            // A parse or XPath error is reported and build continues with the arrays unchanged.
            Util.processException(getProductBean().getServices(), this, e, "err");
        }
        
        super.build(support);
        WizardServices services = getProductBean().getServices();
        for (int i = 0; i < requiredArchiveNames.length; i++)
        {
            // Each entry of the static array is replaced by its resolved path, then added as a
            // required archive file.
            requiredArchiveNames[i] = services.resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
        }
        // Bundles the classes initializeCustomClassLoader relies on at install time.
        Util.addRequiredClass(this, support, Util.class.getName());
        Util.addRequiredClass(this, support, CustomURLClassLoader.class.getName());
    }

    public String getSkinPath()
    {
        return skinPath;
    }

    public void setSkinPath(String skinPath)
    {
        this.skinPath = skinPath;
    }

    public String[] getPartnerName()
    {
        return partnerName;
    }

    /**
     * The three parallel array setters must be given arrays of equal length and matching order,
     * since isSkinAvailable reads the same index from each.
     */
    public void setPartnerName(String[] partnerName)
    {
        this.partnerName = partnerName;
    }

    public String[] getPartnerSkinsPath()
    {
        return partnerSkinsPath;
    }

    public void setPartnerSkinsPath(String[] partnerSkinsPath)
    {
        this.partnerSkinsPath = partnerSkinsPath;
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
