/*
 * A product bean condition that is true when adminUserPath belongs to the partner named by the
 * installer's serial number. At build time, build reads MUSE_HOME/admin/AdminResources.xml into
 * three parallel arrays (partner id, installTo, user path) and bundles three jars. At evaluation,
 * the ICESerialNumber class is loaded from those jars through a custom class loader and built from
 * the SerialNumberPanel's serial. Its customer code becomes the partner, and the arrays are
 * searched for a matching entry. Positive results are cached per partner in a static map that is
 * cleared when the serial differs from serialNumber.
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

/**
 * this class is used to test whether the admin user is available for a certain partner from a list of users
 */
public class IsAdminUserAvailableForPartnerProductBeanCondition extends ProductBeanCondition
{
    /**
     * These static fields are shared by every instance, so the class loader and the reflected
     * method are set up at most once per JVM.
     */
    private static ClassLoader customClassLoader = null;

    private static Class  customICESerialNumberClass = null;
    private static Object customICESerialNumber      = null;

    static Method serialNumberGetCustomerCode         = null;

    /**
     * The serial to compare against; a different panel serial clears flags and rebuilds
     * customICESerialNumber.
     */
    private static String serialNumber = "";

    protected static SerialNumberPanel snp = null;

    private String muse_home        = null;

    private String[] partnerName     = null;
    private String[] partnerUsersPath= null;
    private String[] installType     = null;
    /**
     * Once resolved from the customer code, it is reused by this instance on later evaluations.
     */
    private String   partner         = null;
    private String   adminUserPath   = null;

    /**
     * Maps a partner (customer code) to admin user paths already found available; only positive
     * results are stored.
     */
    static HashMap<String, List<String>> flags = new HashMap<String, List<String>>();

    public IsAdminUserAvailableForPartnerProductBeanCondition()
    {
    }

    public String defaultName()
    {
       return "isAdminUserAvailableForPartner";
    }

    /**
     * build overwrites each element with its resolved path, so later lookups pass resolved paths
     * to Util.getShortPath.
     */
    private static String[] requiredArchiveNames = new String[] {"$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar", "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar", "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar"};

    /** Returns a description of this bean, useful when adding beans to the
     * tree via a UI in order to explain the purpose of the beans to the end
     * user.
     */
    public String describe()
    {
        String s = new String();
        if (this.getEvaluate() == 1) {
            s = "Test whether the admin user should be installed";
        } else {
            s = "Test whether the admin user should not be installed";
        }
        return s;
    }

    protected boolean initializeCustomClassLoader()
    {
      // The panel is looked up once and kept in the static snp.
      if (snp == null)
        snp = (SerialNumberPanel) Util.getWizardBeanInstance(null, SerialNumberPanel.class);

      String newSerial = "";

      // Without a panel the method returns false, and evaluateTrueCondition then returns false.
      if (snp != null) {
        newSerial = snp.getSerialNumber();

        // The three jars are added to the custom loader, and ICESerialNumber and its
        // getCustomerCode method are resolved by reflection.
        if (customClassLoader == null) {
          try {
            WizardServices services = getProductBean().getServices();

            for (int i=0;i< requiredArchiveNames.length; i++)
              Util.addURLToCustomClassLoader(services.getResource(Util.getShortPath(requiredArchiveNames[i])));

            customClassLoader = Util.getCustomClassLoader();

            customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true, customClassLoader);
            serialNumberGetCustomerCode= customICESerialNumberClass.getMethod("getCustomerCode", (Class[])null);

          } catch (Exception ex) {
            String message = "A required class cannot be loaded.";
            Util.processException(getProductBean().getServices(), this, ex, "err");
            Util.logEvent(getProductBean().getServices(), this, "err", message);
          }

          try {
            // If the class failed to load above, customICESerialNumberClass is still null; the
            // resulting exception is caught here and reported.
            customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{newSerial, new Boolean(true)});

          } catch (Exception ex) {

            Util.processException(getProductBean().getServices(), this, ex, "err");
          }

        }

        if (!serialNumber.equals(newSerial)) {

          /*clear cache / flags */
          flags.clear();

          /* overwrite old objects */
          try {
            customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{newSerial, new Boolean(true)});

          } catch (Exception ex) {

            Util.processException(getProductBean().getServices(), this, ex, "err");
          }

        }

        // Returns true whenever a panel exists, even if loading or construction failed; such
        // failures surface later when invoke throws.
        return true;

      } else {

        return false;
      }

    }

    protected boolean evaluateTrueCondition() {
      boolean flag = false;

      if (!initializeCustomClassLoader()) {
        return false;
      }

      if (partner == null) {
         try {
            // getCustomerCode takes no arguments; its result is cast to String and used as the
            // partner key for flags.
            partner = (((String) serialNumberGetCustomerCode.invoke(customICESerialNumber, (Object[])null)).toString());

          } catch (Exception ex) {

             Util.processException(getProductBean().getServices(), this, ex, "err");
             return false;
         }
      }

      List<String> partnerAdminUsers = getPartnerAdminUsersList(partner);

      // For example, with partner "P1" and adminUserPath "/a", the first call finds no cached
      // entry and scans the arrays. If the scan succeeds, "/a" is added, and later calls return
      // true from the cache. A negative result is not cached, so the scan repeats each time.
      if (partnerAdminUsers.contains(adminUserPath)) {
        flag = true;

      } else {

        flag = isAdminUserAvailable();
        if (flag) {
          partnerAdminUsers.add(adminUserPath);
        }
      }

      return flag;
    }

    private List<String> getPartnerAdminUsersList(String partner)
    {
      List<String> adminUsersList = flags.get(partner);

      if (adminUsersList == null) {
        adminUsersList =  new ArrayList<String>();
        flags.put(partner, adminUsersList);
      }

      return adminUsersList;
    }

    private boolean isAdminUserAvailable()
    {
        boolean ok = false;
        int i;
        try
        {
            for (i=0; i< partnerUsersPath.length; i++)
            {
                // Matches when index i has the same user path and either belongs to this partner
                // or has installTo "all". For example, with partnerName {"X"}, installType {"all"}
                // and partnerUsersPath {"/a"}, path "/a" matches for any partner.
                if ( (partnerUsersPath[i].equals(adminUserPath)) && ( (partnerName[i].equals(partner)) || ("all".equals(installType[i]))) )
                {
                    ok = true;
                    break;

                }

            }
        }
        catch (Exception ex)
        {
            // Before build fills the arrays they are null, so the loop throws; the error is
            // reported here and the result stays false.
            Util.processException(getProductBean().getServices(), this, ex, "err");
        }

        return ok;
    }

    public void build(ProductBuilderSupport support)
    {
          // Used as the fallback if MUSE_HOME cannot be resolved; the Throwable is swallowed.
          this.muse_home = "c:\\tmp\\muse";

          try
          {
              this.muse_home = getProductBean().getServices().resolveString("$A(MUSE_HOME)");
          }catch(Throwable e){}

          try
          {
              Document adminSkinsXML = XMLUtils.parseXML(this.muse_home + "/admin/AdminResources.xml");
              NodeList adminUsersPathList = null;

              //extract USER_PATH from XML
              adminUsersPathList = XPathAPI.selectNodeList(adminSkinsXML.getDocumentElement(), "/CUSTOM_RESOURCES/PARTNER/USERS/USER/USER_PATH" + "[node()]");

              // The arrays are sized by the number of USER_PATH elements that have at least one
              // child node.
              int resourceNo = adminUsersPathList.getLength();

              this.partnerName    = new String[resourceNo];
              this.partnerUsersPath = new String[resourceNo];
              this.installType    = new String[resourceNo];

              //filling the partner, install type and user path arrays
              NodeList partnerNameList = XPathAPI.selectNodeList(adminSkinsXML.getDocumentElement(), "/CUSTOM_RESOURCES/PARTNER");
              int     count = -1;

              for (int i = 0; i < partnerNameList.getLength(); i++)
              {
                  Node partnerNode = partnerNameList.item(i);
                  String name = ( (Element) partnerNode).getAttribute("id");
                  String install = ( (Element) partnerNode).getAttribute("installTo");
                  // Keeps install non-null so the "all".equals check in isAdminUserAvailable works
                  // on a string.
                  if (install == null)
                  {
                      install = "";
                  }
                  NodeList adminUsersNodeList = ( (Element) partnerNode).getElementsByTagName("USER");

                  for (int k = 0; k < adminUsersNodeList.getLength(); k++)
                  {
                      Node adminUserNode = adminUsersNodeList.item(k);
                      adminUsersPathList = ( (Element) adminUserNode).getElementsByTagName("USER_PATH");

                      for (int j = 0; j < adminUsersPathList.getLength(); j++)
                      {
                          String partnerPath = XMLUtils.getXMLElementValue(adminUsersPathList.item(j));
                          if (partnerPath != null)
                          {
                              // count starts at -1, so the first stored entry lands at index 0;
                              // the same index in the three arrays describes one user path.
                              count++;
                              this.partnerName[count]     = name;
                              this.installType[count]     = install;
                              this.partnerUsersPath[count]= partnerPath;
                          }
                      }
                  }
              }
          }catch(Exception e)
          {
              Util.processException(getProductBean().getServices(), this, e, "err");
          }

          // Parse errors are reported but do not stop the rest of the build.
          super.build(support);
          WizardServices services = getProductBean().getServices();

          for (int i=0; i< requiredArchiveNames.length; i++) {
            // Resolves each $A(...) path in place and bundles the jar, so
            // initializeCustomClassLoader can fetch it as a resource at install time.
            requiredArchiveNames[i] = services.resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
          }

          Util.addRequiredClass(this, support, Util.class.getName());
          Util.addRequiredClass(this, support, CustomURLClassLoader.class.getName());
    }

    public String getAdminUserPath() {
        return adminUserPath;
    }

    public void setAdminUserPath(String adminUserPath) {
        this.adminUserPath = adminUserPath;
    }

    public String[] getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String[] partnerName) {
        this.partnerName = partnerName;
    }

    public String[] getPartnerUsersPath() {
        return partnerUsersPath;
    }

    public void setPartnerUsersPath(String[] partnerUsersPath) {
        this.partnerUsersPath = partnerUsersPath;
    }

    public String[] getInstallType() {
        return installType;
    }

    public void setInstallType(String[] installType) {
        this.installType = installType;
    }
}
