/*
 * Decides, as a wizard bean condition, whether a product should be installed, based on the serial
 * number entered in the SerialNumberPanel. On first use it adds the listed archives to a shared
 * custom class loader, loads the serial number class by reflection and looks up its two
 * availability methods. Later calls reuse these static handles. Each result is cached per
 * productID in the static flags map, which is cleared whenever the entered serial differs from the
 * serialNumber field. A numeric productID is checked as an application index; any other is looked
 * up as a static int field of the serial number class and checked as a product.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.util.HashMap;

public class ShouldInstallProductWizardBeanCondition extends WizardBeanCondition {

  /**
   * Shared by all instances and set once by initializeCustomClassLoader; while it is non-null, the
   * archives are not added again and the class is not reloaded.
   */
  private static ClassLoader customClassLoader = null;
  private static Class customICESerialNumberClass = null;
  /**
   * The reflectively built serial number object that both availability methods are invoked on; it
   * is rebuilt when the entered serial differs from serialNumber.
   */
  private static Object customICESerialNumber = null;
  private com.installshield.wizard.service.WizardServices localServices = null;
  /**
   * Both handles take a single int argument and are looked up once, together with the class.
   */
  static java.lang.reflect.Method serialNumberIsProductAvailableMethod = null;
  static java.lang.reflect.Method serialNumberIsApplicationAvailableMethod = null;

  /**
   * Compared with the panel's serial on every evaluation; any difference clears the cached flags.
   */
  private static String serialNumber = "";

  /**
   * Either a decimal number, read as a one-based application index, or the name of a static int
   * field of the serial number class; build logs an error when it is empty.
   */
  private String productID = "";

  public String defaultName()
  {
    return "shouldInstallProduct";
  }

  // Archives that hold the serial number classes, loaded through the custom class loader
  private static String[] requiredArchiveNames = new String[] 
  {
      "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar" ,
      "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar" ,
      "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar"
  };

  public String describe()
  {
    // return description to be shown in the GUI
    String s = new String();
    // An evaluate value of 1 selects the wording for the positive test; any other value gives the
    // negated wording.
    if (getEvaluate() == 1)
      s = "Test whether the product with the id \"" + getProductID() + "\" should be installed";
    else
      s = "Test whether the product with the id \"" + getProductID() + "\" should not be installed";
    return s;
  }

  /**
   * Shared panel instance, looked up on first need and then reused by every condition.
   */
  protected static SerialNumberPanel snp = null;
  
  /**
   * Returns false only when no SerialNumberPanel instance can be found. Otherwise it makes sure
   * the loader, class, method handles and serial number object exist and returns true, even if
   * loading failed and was only logged.
   */
  protected boolean initializeCustomClassLoader() 
  {
    if(snp == null)  
    {
      snp = (SerialNumberPanel)Util.getWizardBeanInstance(null, SerialNumberPanel.class);
    }

    String newSerial = "" ;
    if(snp != null)
    {
      newSerial = snp.getSerialNumber();
      
      if(customClassLoader == null)
      {
        try
        {
  
          // here we suppose that a java.lang.Exception is thrown when we cannot
          // get a handler for a service
          com.installshield.wizard.service.WizardServices services = null;
          // Falls back to the localServices property when the wizard bean's services cannot be
          // obtained.
          try
          {
            services = getWizardBean().getServices();
          }
          catch(Exception ex)
          {
            services = this.localServices;
          }

          // Each archive path is shortened and resolved as a wizard resource before it is added to
          // the shared loader, so the class lookup below can find the serial number class there.
          for (int i = 0; i < requiredArchiveNames.length; i++) 
            Util.addURLToCustomClassLoader(services.getResource(Util.getShortPath(requiredArchiveNames[i])));

          customClassLoader = Util.getCustomClassLoader();
          // The class is defined through the custom loader rather than this bean's own loader, and
          // the true argument runs its static initialization immediately.
          customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true, customClassLoader);
          
          serialNumberIsProductAvailableMethod = customICESerialNumberClass.getMethod("isProductAvailable", new Class[]{int.class});
          serialNumberIsApplicationAvailableMethod = customICESerialNumberClass.getMethod("isApplicationAvailable", new Class[]{int.class});

        }
        catch(Exception ex)
        {
          String errorMessage = "A required class cannot be loaded.";
          Util.processException(getWizardBean().getServices(), this, ex, "err");
          Util.logEvent(getWizardBean().getServices(), this, "err", errorMessage);
        }
  
        try
        {
            // Built from the entered serial and true; this branch runs only on the call that sets
            // up the loader.
            customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{newSerial, new Boolean(true)});
        }
        catch(Exception ex)
        {
          Util.processException(getWizardBean().getServices(), this, ex, "err");
        }
      }
      
      // A serial that differs from serialNumber drops every cached result, so flags computed for
      // one serial are never returned for another.
      if(!serialNumber.equals(newSerial))
      {
        ShouldInstallProductWizardBeanCondition.flags.clear();
        try
        {
          customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{newSerial, new Boolean(true)});
        }
        catch(Exception ex)
        {
          Util.processException(getWizardBean().getServices(), this, ex, "err");
        }
      }

      return true;
    }
    else
      return false;
  }
  
  /**
   * Cache of evaluation results keyed by the productID string and shared across all condition
   * instances.
   */
  static HashMap flags = new HashMap();
  
  /**
   * Returns true when no panel exists or when any step throws, so a failure leads to installing.
   */
  protected boolean evaluateTrueCondition()
  {
    boolean flag = false;

    try
    {
      if(!initializeCustomClassLoader()) return true;
      
      int productNumber = 0;
      try
      {
        // A cached Boolean is returned without calling the serial number object again.
        Boolean oldFlag = (Boolean)flags.get(this.productID);
        if(oldFlag != null)
          flag = oldFlag.booleanValue();
        else
        {
          // Example: productID "3" parses to 3 and is checked as application index 2. A
          // non-numeric ID throws NumberFormatException and falls to the catch below.
          productNumber = Integer.parseInt(productID);
          flag = isApplicationAvailable(productNumber-1);
          flags.put(this.productID, new Boolean(flag));
        }
      }
      catch (Exception e)
      {
        // A non-numeric productID names a public static int field whose value is the product
        // number. If no such field exists, the exception reaches the outer catch and the result is
        // true; an empty productID also ends there.
        productNumber = customICESerialNumberClass.getField(this.productID).getInt(null);
        flag = isProductAvailable(productNumber);
        flags.put(this.productID, new Boolean(flag));
      }
    }
    catch(Exception e)
    {
      Util.processException(getWizardBean().getServices(), this, e, "err");
      flag = true;
    }

    return flag;
  }

  /**
   * Both helpers invoke their method on the shared serial number object and, if the call throws,
   * log the error and return false.
   */
  private boolean isProductAvailable(int productNumber) 
  {
    try
    {
      boolean ok = ((Boolean)serialNumberIsProductAvailableMethod.invoke(customICESerialNumber, new Object[]{new Integer(productNumber)})).booleanValue();
      return ok;
    }
    catch (Exception ex)
    {
      Util.processException(getWizardBean().getServices(), this, ex, "err");
    }
    return false;
  }
  
  private boolean isApplicationAvailable(int productNumber) 
  {
    try
    {
      return ((Boolean)serialNumberIsApplicationAvailableMethod.invoke(customICESerialNumber, new Object[]{new Integer(productNumber)})).booleanValue();
    }
    catch (Exception ex)
    {
      Util.processException(getWizardBean().getServices(), this, ex, "err");
    }
    return false;
  }
	
  /**
   * Resolves each archive path in place, so the static array holds resolved paths afterwards. It
   * then packs those archives plus the Util and CustomURLClassLoader classes into the installer.
   */
  public void build(WizardBuilderSupport support)
  {
    super.build(support);

    // add any required classes to the build
    WizardServices services = getWizardBean().getServices();
    for (int i = 0; i < requiredArchiveNames.length; i++) 
    {
      requiredArchiveNames[i] = services.resolveString(requiredArchiveNames[i]);
      Util.addRequiredArchiveAsFile(this, support, (String)requiredArchiveNames[i]);
    }
    Util.addRequiredClass(this, support, Util.class.getName());
    Util.addRequiredClass(this, support, CustomURLClassLoader.class.getName());

    // An empty productID is only logged here, and the build continues.
    if(this.productID == null || this.productID.equals(""))
    {
      String errorMessage = "Internal Project Fatal Error. The parameter productID for the ShouldInstallProductWizardBeanCondition class cannot be void.";
      support.logEvent(this, "err", errorMessage);
    }
  }

  // Bean Property Accessors
  public String getProductID() {
    return productID;
  }

  public void setProductID(String productID) {
    this.productID = productID;
  }

  // Bean Property Accessors
  public WizardServices getLocalServices() {
    return localServices;
  }

  public void setLocalServices(WizardServices localServices) {
    this.localServices = localServices;
  }

}
