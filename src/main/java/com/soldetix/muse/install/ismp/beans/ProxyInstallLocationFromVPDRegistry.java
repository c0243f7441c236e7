package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.LegacySoftwareObject;
import com.installshield.product.service.legacyregistry.LegacyRegistryService;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

/**
 * A class to find the previous installation location path, from the ISMP
 * registry or, failing that, from the VPD registry, so that
 * an upgrade uses the same location as the previous installation
 */
public class ProxyInstallLocationFromVPDRegistry extends WizardBean
{

    private String installLocation = "";  
    private String [] requiredClassNames = new String [0];

    boolean executedExecuteFunction = false;
    
    //execute runs only once, even if it gets called again
    public void execute(WizardBeanEvent event)
    {
        // The guard keeps a second call from redoing the lookups and overwriting the location and
        // the legacy flag.
        if(executedExecuteFunction == true)
        {
          return;
        }
        executedExecuteFunction = true;
        installLocation = "";
        try
		{
            ProductService productService = (ProductService)getService("productService");
            RegistryService registryService = (RegistryService)getService("registryService");


            String locationFromVPD = "";
            // Any failure in the VPD lookup leaves locationFromVPD empty, so the code falls back
            // to the registry results.
            try
            {
    			ProductService productservice = (ProductService)getServices().getService("productService");

    			LegacyRegistryService legacyregistryservice = (LegacyRegistryService)getService("legacyregistryService");
    			legacyregistryservice.initializeRegistry();
    			LegacySoftwareObject legacysoftwareobject = legacyregistryservice.getNewestSoftwareObject(Util.getUID(productService, registryService));          
    	        // If no legacy software object is found, this throws NullPointerException, which
    	        // the catch below absorbs.
    	        locationFromVPD = legacysoftwareobject.getInstallLocation();
            }
            catch(Exception e)
            {
                //something went wrong, probably there was no previous product installation, so we do nothing
            }
    	    


    	    
            installLocation = Util.getInstallLocation(productService, registryService);
            
            //if the location was not found in the ismp registry, look it up by the product uid
            if("".equals(installLocation))
            {
            	// The second lookup uses a fixed product UID and runs only when the first lookup
            	// returns an empty location.
            	installLocation = Util.getInstallLocation(registryService, "42c7210a076f75ea96427c4835d98fb9");
            }
    
            //if the location is still empty, get it from the VPD registry
            if("".equals(installLocation))
            {
              // The VPD value is used only as a last resort; the legacy-upgrade flag records that
              // this source was used.
              installLocation = locationFromVPD;
              Util.setUpgradeBasedOnLegacy(true);
            }
            else
            {
            	Util.setUpgradeBasedOnLegacy(false);
            }
            
        }
		catch (Exception ex)
		{
			// An error here leaves installLocation as it was when the error occurred, often empty,
			// so isMuseInstalled reports false.
			Util.logWizardEvent(this, "Error while trying to find the previous installation of the specified product."+"\n" + 
								ex.getMessage());
			Util.processException(getServices(), this, ex, "err");
		}
    }



  public void build(WizardBuilderSupport support)
  {
    super.build(support);
    support.putRequiredService("registryService");
    support.putRequiredService("productService");
    
    for (int i = 0; i < requiredClassNames.length; i++)
    {
        Util.addRequiredClass(this, support, requiredClassNames[i]);
    }

  }



    /**
     * @return the previous installation location, or an empty string if none was found
     */
    public String getInstallLocation() {
        return installLocation;
    }

    /**
     * @return the requiredClassNames
     */
    public String[] getRequiredClassNames() {
        return requiredClassNames;
    }

    /**
     * @param requiredClassNames the requiredClassNames to set
     */
    public void setRequiredClassNames(String[] requiredClassNames) {
        this.requiredClassNames = requiredClassNames;
    }
    
    public boolean isMuseInstalled()
    {
    	// This is true only when a location was found; an empty string means no earlier
    	// installation.
    	return installLocation.length() > 0;
    }
    
    /**
     * The method ignores its argument; the installed state comes only from installLocation.
     */
    public void setMuseInstalled(boolean installed)
    {
    	
    }

}
