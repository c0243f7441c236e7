/*
 * Finds where a previous installation lives and records whether that location came from the legacy
 * registry. execute runs its lookup once per bean instance: it reads a location from the legacy
 * registry's newest software object and another through Util.getInstallLocation, then prefers the
 * latter unless it is empty, setting Util's upgrade-from-legacy flag to match. build registers the
 * registry and product services and any configured extra classes. getInstallLocation and
 * isMuseInstalled expose the result after execute has run.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.LegacySoftwareObject;
import com.installshield.product.service.legacyregistry.LegacyRegistryService;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

public class InstallLocationFromVPDRegistry extends WizardBean{
 private String installLocation = "";
 private String[] requiredClassNames = new String[] { };
 /**
  * Guards execute so repeated calls keep the first result instead of repeating the registry
  * lookups.
  */
 boolean executedExecuteFunction = false;


 public void execute(WizardBeanEvent event){

   if(executedExecuteFunction)
     return;

   executedExecuteFunction = true;

   // Cleared before the lookup so that, if anything below throws, the location stays empty and
   // isMuseInstalled returns false.
   installLocation = "";

   try
   {
     ProductService productService  = (ProductService)getService("productService");
     RegistryService registryService = (RegistryService)getService("registryService");



     String locationFromVPD = "";
     // Any failure in the legacy lookup is swallowed, including a null software object, leaving
     // locationFromVPD as the empty string.
     try
     {
       ProductService productservice;

       productservice = (ProductService) getServices().getService( "productService" );

       LegacyRegistryService legacyregistryservice = (LegacyRegistryService) getService( "legacyregistryService" );

       legacyregistryservice.initializeRegistry();

       LegacySoftwareObject legacysoftwareobject = legacyregistryservice.getNewestSoftwareObject(Util.getUID(productService, registryService));

       locationFromVPD = legacysoftwareobject.getInstallLocation();
     }
     catch(Exception e)
     {}

     installLocation = Util.getInstallLocation(productService, registryService);

     // Falls back to the legacy location and marks the upgrade as legacy-based; the flag is set to
     // true even when the legacy location is empty as well.
     if("".equals(installLocation))
     {
       installLocation = locationFromVPD;
       Util.setUpgradeBasedOnLegacy( true );
     }
     else
       Util.setUpgradeBasedOnLegacy( false );
   }
   catch(Exception ex)
   {
     Util.logWizardEvent(this,"Error while trying to find the previous installation of the specified product.\n"+ex.getMessage());
     Util.processException(getServices(),this,ex,"err");
   }
 }

 public void build(WizardBuilderSupport support){
   super.build(support);
   support.putRequiredService("registryService");
   support.putRequiredService("productService");
   for(int i = 0 ; i< requiredClassNames.length ; i++)
     Util.addRequiredClass(this,support,requiredClassNames[i]);
 }

 public String getInstallLocation(){
   return installLocation;
 }

 public String[] getRequiredClassNames(){
   return requiredClassNames;
 }


 public void setRequiredClassNames(String[] requiredClassNames){
   this.requiredClassNames = requiredClassNames;
 }

 /**
  * True exactly when execute stored a non-empty location; setMuseInstalled ignores its argument,
  * so this value cannot be overridden.
  */
 public boolean isMuseInstalled(){ return installLocation.length() >0;
 }

 public void setMuseInstalled(boolean installed){}

}
