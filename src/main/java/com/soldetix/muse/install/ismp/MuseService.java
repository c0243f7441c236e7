package com.soldetix.muse.install.ismp;

import com.installshield.product.GenericSoftwareObject;
import com.installshield.product.LegacySoftwareObject;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.legacyregistry.LegacyRegistryService;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.service.ServiceException;

import java.util.HashMap;
import java.util.Properties;

/**
 Minimal control for a muse service
 This class should be overwritten by all the services that the user would like to install, uninstall, update.
 */
public abstract class MuseService
{
  //---------------------------------------------------------------------------
  // Muse services status
  //---------------------------------------------------------------------------
  /**
   Default muse service status if it's not modified. (it's provided by the programmer)
   */
  public final static int MUSE_SERVICE_STATUS_DEFAULT = 0;
  
  /**
   Status of a muse service that is set.
   */
  public final static int MUSE_SERVICE_STATUS_SET = 1;
  
  /**
   Status of a muse service that is not set.
   */
  public final static int MUSE_SERVICE_STATUS_NOT_SET = 2;
  
  /**
   Stores the default status for the current muse service
   */
  public int defaultStatus = MUSE_SERVICE_STATUS_DEFAULT;
  
  
  //---------------------------------------------------------------------------

  /**
   Used to sign that the service was selected or not. Each service should set the value of this variable according
   to his selection or not for install.<BR>
   The choosable services should set the value of this variable in the services panel
   */
  public boolean currentTreeActiveStatus = false;
  
  /**
   Used to sign that the service was selected or not for uninstall.<BR>
   Each service should set the value of this variable in the engine before to load the services.<BR>
   First, all the services are set to false and then each service should set it's status.
   */
  public boolean currentUninstallTreeActiveStatus = false;
  
  /**
   * Used to sign if service is installed or not.
   */
  public boolean installedTreeActiveStatus = false;

  /**
   Store the UID for the current service (it's provided by the programmer)
   */
  public String UID = "";

  /**
   Used to sign that the service can or not be selected.<br>
   Can be true or false
   */
  public boolean serverStatus = false;

  /**
   Used to identify the current action of the wizard.<BR>
   If this field is true then the wizard is installing. 
   */
  public boolean installing = true;

  /**
   The name for the service.
   */
  public String name = "";
  
  /**
   Stores the current wizard bean instance.
   */
  protected WizardBean wizardBean = null;

  /**
   If not null, a warning will be displayed in services panel.
   */
  protected String warning = null;

  /**
   Constructor for this service.
     
   @param wizardBean the wizardBean to use
   @param name the name of the service to be updated
   @param UID the UID of the service to be updated
   @param defaultStatus the default status of the service
   */
  public MuseService(WizardBean wizardBean,String name,String UID,int defaultStatus) {
    this.wizardBean = wizardBean;
    this.name = name;
    this.UID = UID;
    this.defaultStatus = defaultStatus;
  }

  /**
   Abstract method which should be overwritten to implement the method for detecting the server status.
   @see MuseService#serverStatus
   */
  public abstract void detectServerStatus();

  /**
   Abstract method which should be overwritten to implement the service install.<BR>
   This method is overwritten in the individual service
   @see MuseService#update()
   */
  protected abstract void installService();

  /**
   Abstract method which should be overwritten to implement the service uninstall.<BR>
   This method is overwritten in the individual service
   @see MuseService#update()
   */
  protected abstract void uninstallService();

  /**
   Common method for the current services status.
   This method based on the currentTreeActiveStatus variable provides the final
   status for the specific service.
   @see MuseService#currentTreeActiveStatus
   @return this method applied is used to see the current selection of the service
   */
  public boolean isActiveForInstallSetup() {
    if(currentTreeActiveStatus)
      return true;
    else
      return false;
  }

  /**
   Common method for the current services status.
   @see MuseService#currentUninstallTreeActiveStatus
   @see MuseService#serverStatus
   @see MuseService#installedTreeActiveStatus
   @return this method applied is used to see the current selection of the service for uninstall
   */
  public boolean isActiveForUninstallSetup() {
    // Requires all three flags: the service can be selected, it is marked for uninstall and it is
    // found as installed.
    if(serverStatus && currentUninstallTreeActiveStatus && installedTreeActiveStatus)
      return true;
    else
      return false;
  }

  /**
   * This method set installedTreeActiveStatus.
   */
  public void detectInstalledTreeActiveStatus() {
    try {
      // Cleared first so a failed lookup leaves it false.
      installedTreeActiveStatus = false;

      SoftwareObject so = null;
      LegacySoftwareObject lso = null;
      SoftwareObjectKey sok = new SoftwareObjectKey();
      sok.setUID(UID);
      // Only instance 1 of the UID is checked.
      sok.setInstance(1);

      RegistryService registryService = (RegistryService) wizardBean.getServices().getService("registryService");
      so = registryService.getSoftwareObject(sok);
      if (so != null) {installedTreeActiveStatus = true;}

      // Falls back to the legacy registry only when the current registry has no entry; errors
      // there are ignored and the status stays false.
      if (so == null) {
        try {
          // retrieve a reference to the legacy registry service...
          LegacyRegistryService legacyregistryservice = (LegacyRegistryService) wizardBean.getService("legacyregistryService");
          legacyregistryservice.initializeRegistry();
          lso = legacyregistryservice.getSoftwareObject(sok);
          if (lso != null) {installedTreeActiveStatus = true;}
        } catch (Exception ex) {
        }
      }
    } catch (Exception ex) {
      Util.processException(wizardBean.getServices(), wizardBean, ex, "dbg");
    }
  }

  //---------------------------------------------------------------------------
  /**
   This method set the currentTreeActiveStatus field. If this variable is false it means that this
   MuseService wasn't selected at all. If it's true it means that the service was selected.
   This variable is value according to the check box for the current service.<BR>
   It checks if the service was selected in the services panel.
   */
  public void detectCurrentTreeActiveStatus(boolean onlyProdFromSN)
  {
    try
    {
      currentTreeActiveStatus = false;
      ProductService productService = (ProductService) wizardBean.getServices().getService( "productService" );
      ProductTree productTree = Util.getProductTree(productService);

      GenericSoftwareObject genericSoftwareObject = null;
      SoftwareObject so = null;
      SoftwareObjectKey sok = new SoftwareObjectKey();
      sok.setUID(UID);
      sok.setInstance(1);
      so = productTree.resolveKey(sok);
      if (so != null && so instanceof GenericSoftwareObject)
      {
        genericSoftwareObject = (GenericSoftwareObject) so;
        // With onlyProdFromSN the bean's conditions must also be met; in either case an inactive
        // object still counts if an active feature requires it.
        if (onlyProdFromSN){
          if (genericSoftwareObject.conditionsMet() && (so.isActive() || isSoftwareObjectRequiredByActiveFeatures(productService, genericSoftwareObject.getBeanId())))
            currentTreeActiveStatus = true;    
        } else if (so.isActive() || isSoftwareObjectRequiredByActiveFeatures(productService, genericSoftwareObject.getBeanId()))
          currentTreeActiveStatus = true;    
      }
    } catch (Exception ex) {
      Util.processException(wizardBean.getServices(), wizardBean, ex, "dbg");
    }
  }

  /**
   This method set the currentUninstallTreeActiveStatus field. If this variable is false it means that this
   MuseService wasn't selected at all for uninstall. If it's true it means that the service was selected for uninstall.
   This variable is value according to the check box for the current service.<BR>
   It checks if the service was selected for uninstall in the services panel (otherwise it means that it will keep it installed).
   */
  public void detectCurrentUninstallTreeActiveStatus() {
    try {
      currentUninstallTreeActiveStatus = false;
      GenericSoftwareObject genericSoftwareObject = null;
      SoftwareObject so = null;
      ProductService productService = (ProductService) wizardBean.getServices().getService( "productService" );
      ProductTree productTree = Util.getProductTree(productService);
      SoftwareObjectKey sok = new SoftwareObjectKey();
      sok.setUID(UID);
      sok.setInstance(1);
      so = productTree.resolveKey(sok);
      if (so != null && so instanceof GenericSoftwareObject) {
        if (so.isActiveForUninstall()) {
          currentUninstallTreeActiveStatus = true;
        }
      }
    } catch (Exception ex) {
      Util.processException(wizardBean.getServices(), wizardBean, ex, "dbg");
    }
  }

  /**
   This method is call only by the engine and installService or uninstallService is call
   */
  public void update() {
    if (installing)
      installService();
    else
      uninstallService();
  }

  /**
   * Starts the recursive search with an empty visited map.
   */
  protected static boolean isSoftwareObjectRequiredByActiveFeatures(ProductService productService, String beanId) throws ServiceException {
    HashMap hash = new HashMap();
    return isSoftwareObjectRequiredByActiveFeatures(productService, beanId, hash);
  }

  /**
   Checks recursively whether an active feature requires the given bean.
   Bean ids present in hash are skipped.
   */
  protected static boolean isSoftwareObjectRequiredByActiveFeatures(ProductService productService, String beanId, HashMap hash) throws ServiceException {
    Properties[] properties = productService.getRequiredByFeatures("/product.xml", beanId, false);
    String tempBeanId = null;
    Boolean tempActive = null;
    if(properties != null && properties.length > 0) {
      int propLen = properties.length;
      for(int i = 0; i < propLen; i++) {
        tempBeanId = properties[i].getProperty("beanId");
        // Each visited bean id is put into hash, so features that require each other in a
        // cycle are not visited again.
        if(hash.get(tempBeanId) == null) {
          hash.put(tempBeanId, Boolean.TRUE);
          tempActive = (Boolean) productService.getProductBeanProperty("/product.xml", tempBeanId, "active");
          // Auto-unboxing throws NullPointerException if the "active" property is missing.
          if(tempActive)
            return true;
          else if(isSoftwareObjectRequiredByActiveFeatures(productService, tempBeanId, hash))
            return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Returns the warning which will be displayed in services panel, or null.
   */
  public String getWarning(){
    return warning;
  }

}
