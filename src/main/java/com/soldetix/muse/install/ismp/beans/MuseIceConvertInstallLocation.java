package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

import java.io.File;

/**
 * Builds the ICE, modules and use install paths from the Muse install location and the three
 * subdirectory properties each time install or replace runs.
 */
public class MuseIceConvertInstallLocation extends ProductAction {
    private String museInstallLocation="";
    private String defaultIceSubdirectory= "";     	
    private String defaultModulesSubdirectory= "";     	
    private String defaultUseSubdirectory= "";     	
    private String iceInstallLocation            ="";
    private String useInstallLocation            ="";
    private String modulesInstallLocation    	 ="";

   /**
    * This string array specifies java class names that are required and,
    * if they do not already exist on the target system, they are extracted
    * and deployed there.
    */
   private String[] requiredClassNames = new String[0];


    /**
     * Each value is resolved and then path-converted before it is joined, so the derived paths use
     * the converted forms.
     */
    public void install(ProductActionSupport service ) {

		museInstallLocation = resolveString(museInstallLocation); 
		museInstallLocation = Util.convertPath(museInstallLocation);

		defaultIceSubdirectory = resolveString(defaultIceSubdirectory); 
		defaultIceSubdirectory = Util.convertPath(defaultIceSubdirectory);

		defaultModulesSubdirectory = resolveString(defaultModulesSubdirectory); 
		defaultModulesSubdirectory = Util.convertPath(defaultModulesSubdirectory);

		defaultUseSubdirectory = resolveString(defaultUseSubdirectory); 
		defaultUseSubdirectory = Util.convertPath(defaultUseSubdirectory);

        // With a location of "/opt/muse" and a subdirectory of "ice", the ICE path becomes
        // "/opt/muse/ice" when the separator is '/'.
        iceInstallLocation = museInstallLocation + File.separatorChar + defaultIceSubdirectory;    
        modulesInstallLocation    = museInstallLocation + File.separatorChar + defaultModulesSubdirectory;    
        // defaultUseSubdirectory is joined after resolveString and convertPath, like the others.
        useInstallLocation = museInstallLocation + File.separatorChar + defaultUseSubdirectory;    
    }

    /**
     * A replace recomputes every path exactly as a fresh install does.
     */
    public void replace(ProductAction oldAction, ProductActionSupport service) {
        install(service);
    }

   /**
    * This method allows the Builder wizard ensure that required classes
    * will be installed.
    **/
    public void build(ProductBuilderSupport support) {
        super.build(support);
        
        // Every listed class is registered with the builder; the empty default array adds none.
        for (int i=0; i<requiredClassNames.length; i++){
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }
    }


    public String getMuseInstallLocation() {
        return museInstallLocation;
    }
    public void setMuseInstallLocation(String newMuseInstallLocation) {
        museInstallLocation = newMuseInstallLocation;
    }
    /**
     * Empty until install or replace has run.
     */
    public String getIceInstallLocation() {
        return iceInstallLocation;
    }

	public void setDefaultIceSubdirectory(String newDefaultIceSubdirectory) {
	    defaultIceSubdirectory= newDefaultIceSubdirectory;
	}   
	public String getDefaultIceSubdirectory() {
	        return defaultIceSubdirectory;
	}

	public String getUseInstallLocation() {
		return useInstallLocation;
	}
	
	public void setDefaultModulesSubdirectory(String newDefaultModulesSubdirectory) {
		defaultModulesSubdirectory = newDefaultModulesSubdirectory;
	}
	public String getDefaultModulesSubdirectory() {
				return defaultModulesSubdirectory;
	}
	
	/**
	 * Empty until install or replace has run.
	 */
	public String getModulesInstallLocation() {
			return modulesInstallLocation;
	}

	public void setDefaultUseSubdirectory(String newDefaultUseSubdirectory) {
		defaultUseSubdirectory = newDefaultUseSubdirectory;
	}
	public String getDefaultUseSubdirectory() {
				return defaultUseSubdirectory;
	}
	

    /**
    * This method gets the class names that are required, and,
    * if they do not already exist on the target system, they are extracted
    * and deployed there.
    *
    * @return String[]
    */
    public String[] getRequiredClassNames(){
        return requiredClassNames;
    }

    /**
    * This method sets the class names that are required, and,
    * if they do not already exist on the target system, they are extracted
    * and deployed there.
    *
    * @param java.lang.String[] requiredClassNames
    */
    public void setRequiredClassNames(String[] requiredClassNames){
        // The array is stored as given; a null array would make build throw at the loop.
        this.requiredClassNames = requiredClassNames;
    }

}
