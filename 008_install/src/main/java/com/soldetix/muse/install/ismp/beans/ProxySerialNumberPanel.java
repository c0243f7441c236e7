/*
 * Checks an entered serial number during an install wizard by loading a serial-number class from
 * bundled archives through a custom class loader and calling its isProductAvailable method by
 * reflection. initializeCustomClassLoader must run first, and the console, Swing and AWT views
 * shown call it in their initialize; it fills the class and method fields that customQueryExit and
 * execute then use. On leaving the panel, queryExit runs the check between requests to disable and
 * re-enable Next. execute repeats the check and exits the wizard on failure. build resolves and
 * bundles the archives and helper classes the check needs at run time.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.WizardServices;

import java.lang.reflect.Method;

public class ProxySerialNumberPanel extends WizardPanel  
{
  /**
   * Set once by initializeCustomClassLoader; while it is non-null, later calls to that method do
   * nothing.
   */
  private ClassLoader customClassLoader = null;
 
  private Class customICESerialNumberClass = null;
 
  private Object customICESerialNumber = null;
 
  /**
   * Looked up once with a single int parameter; both validation paths invoke it on a freshly built
   * instance.
   */
  private Method serialNumberIsProductAvailableMethod = null;
  
  /**
   * Name of a public static int field of the loaded serial-number class, whose value is the
   * product number that gets checked; a null or empty value fails validation before any
   * reflection.
   */
  private String productID = "";
         
  /**
   * Helper classes that build bundles so the loader code is available in the built installer.
   */
  private static String[] requiredClassNames = { Util.class.getName(), 
                                                 CustomURLClassLoader.class.getName() };
  
  /**
   * Public and mutable: build overwrites each entry with its resolved path, and
   * initializeCustomClassLoader later reduces each entry to a short path to fetch it as a wizard
   * resource.
   */
  public static String[] requiredArchiveNames = { "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar", 
                                                  "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
                                                  "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar" };

  private String serialNumber = "";
    
  public final static String SERIAL_NUMBER_LABEL = "Serial Number:";
  
  protected void initializeCustomClassLoader()
  {
    if (customClassLoader == null)
      {
        try 
        {          
          WizardServices ws = getWizard().getServices();
          // Each archive is added to the custom loader before the class is requested, so the class
          // and anything it needs from these jars can be found.
          for (int i=0;i<requiredArchiveNames.length;i++)
          {            
            Util.addURLToCustomClassLoader(ws.getResource(Util.getShortPath(requiredArchiveNames[i])));
          }
          customClassLoader = Util.getCustomClassLoader();          
          // Passing true runs the class's static initializers now, so a failure shows up here
          // rather than during validation.
          customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", 
                                                     true, 
                                                     customClassLoader);
          serialNumberIsProductAvailableMethod  = customICESerialNumberClass.getMethod("isProductAvailable", new Class[] { int.class });
        } catch (Exception ex)
          {
            // Failures are logged and passed to the shared exception handler instead of being
            // thrown to the view.
            Util.logWizardEvent(this, "A required class cannot be loaded.");
            Util.processException(getServices(), this, ex, "err" );
          }
      }
    
  }
  
  public boolean entered(WizardBeanEvent event) {
        propertyChanged("custom_entered");
    return true;
  }

  public boolean queryExit(WizardBeanEvent event) {    
    // Next is disabled while the check runs and re-enabled afterwards whatever the result, because
    // customQueryExit catches its own exceptions and always returns.
    propertyChanged("disable_next_button");    
    boolean value = customQueryExit(event);
    propertyChanged("enable_next_button");
    return value;
  }
  
  public boolean customQueryExit(WizardBeanEvent event) {
            
    try 
    {
      // An empty productID is treated the same as a serial without the product.
      if (( productID == null) || ( productID.isEmpty() ))
      {
        throw new Exception("The Serial Number you have typed does not have Muse Proxy Server enabled. "+
                            "Please check the Serial Number or contact your distributor for more details.");
      }
      
      // A new instance is built from the current serialNumber on every check, so an edited value
      // is checked afresh each time.
      customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[] { String.class , boolean.class } ).
                                                          newInstance(serialNumber, new Boolean(true));      
      // Reads the static field named by productID; a missing field throws and ends in the same
      // warning as an invalid serial.
      int productNumber = customICESerialNumberClass.getField(productID).getInt(null);
      Boolean productValid = (Boolean)serialNumberIsProductAvailableMethod.invoke(customICESerialNumber, new Object[] { new Integer(productNumber) });
      boolean ok = productValid.booleanValue();      
      
      if (!ok)
      {
        customICESerialNumber = null;
        throw new Exception("The Serial Number you have typed does not have Muse Proxy Server enabled. "+
                            "Please check the Serial Number or contact your distributor for more details.");
      }          
            
      return true;
    }    
    catch (Exception ex) {      
      // Every failure, from validation or from reflection, shows the same warning and asks the
      // view to focus the serial field; returning false keeps the wizard on this panel.
      showError(event);
      selectImplField("serialNumber");            
      return false;
    }    
  }

  private void showError(WizardBeanEvent event) 
  {    
    Util.showMessage(getServices(), "WARNING", "The Serial Number you have typed does not have Muse Proxy Server enabled. "+
                                               "Please check the Serial Number or contact your distributor for more details.");
  }

  public void build(WizardBuilderSupport support)
  { 
    super.build(support);              
    
    for (int i=0;i<requiredClassNames.length;i++)
    {
      Util.addRequiredClass(this, support, requiredClassNames[i]);
    }      
    
    // Resolving in place rewrites the shared array, so the $A(...) placeholders become resolved
    // paths for bundling here and for lookup in initializeCustomClassLoader.
    for (int i=0;i<requiredArchiveNames.length;i++)
    {
      requiredArchiveNames[i] = resolveString(requiredArchiveNames[i]);    
      Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
    }    
    
  }
  
  public void execute(WizardBeanEvent event)
  {    
    
    try
    {
      
      // Loads the classes itself instead of relying on a view to have done it; the call does
      // nothing if the loader is already set.
      initializeCustomClassLoader();
      
      customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[] { String.class , boolean.class } ).
                                                          newInstance(serialNumber, new Boolean(true));      
      if (( productID == null) || ( productID.isEmpty() ))
      {
        throw new Exception("The Serial Number you have typed does not have Muse Proxy Server enabled. "+
                            "Please check the Serial Number or contact your distributor for more details.");
      }
    
      int productNumber = customICESerialNumberClass.getField(productID).getInt(null);            
      Boolean productValid = (Boolean)serialNumberIsProductAvailableMethod.invoke(customICESerialNumber, new Object[] { new Integer(productNumber) });
      boolean ok = productValid.booleanValue();      
    
      if  (!ok ) 
      {
        customICESerialNumber = null;
        throw new Exception("The Serial Number you have typed does not have Muse Proxy Server enabled. "+
                            "Please check the Serial Number or contact your distributor for more details.");
      }    
      
    }
    catch(Exception ex)
    {    
      // Any failure is logged, handed to the shared handler, and then ends the wizard with
      // exit(0).
      Util.logWizardEvent(this, "The Serial Number you have typed does not have Muse Proxy Server enabled. "+
                                "Please check the Serial Number or contact your distributor for more details.");
      Util.processException(getServices(), this, ex, "err" );      
      this.getWizard().exit(0);    
    }    
    
  }
    
  public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType) 
  {    
    
    String title = "Serial Number";
    String documentation = "The Serial Number of the product.";       
      
    // Example: bean id sn and serial ABC, in the non-template form, give -W sn.serialNumber="ABC".
    String option = "-W " + getBeanId() + ".serialNumber=";
    // 1 selects the options file template form
    if (valueType == 1) 
    {      
      option += getOptionsFileTemplateValueStr();      
    } else 
      {
        option += "\"" + getSerialNumber() + "\"";         
      }    

    return new OptionsTemplateEntry[] { new OptionsTemplateEntry(title, documentation, option) };
  }  
  
  public String getSerialNumber() 
  {
    return serialNumber;
  }
  
  /**
   * Set the serialNumber property.
   *
   * @param value String
   */
  public void setSerialNumber(String value) 
  {
    serialNumber = value;
  }  
  
  public String getProductID()
  {
    return productID;
  }
  
  public void setProductID(String value)
  {
    productID = value;
  }
  
}
