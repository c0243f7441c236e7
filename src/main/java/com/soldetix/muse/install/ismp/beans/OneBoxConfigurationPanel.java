/*
 * Wizard bean for the One Box configuration. Its constructor sets the configuration name to
 * "Configure Muse One Box". getOneBoxConfigurator fetches the OneBoxConfigurator from the
 * configuration manager on first use and caches it, and getProductConfigurator returns that same
 * cached object. The remaining members are bean properties holding the description strings that
 * the console panel shows as help for the ICE host, port, provider, credentials, secure
 * connection, user and password settings. Each default string can be replaced through its setter.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.OneBoxConfigurator;
import com.soldetix.muse.install.configurations.ProductConfigurator;

/**
 * ConfigurationPanel bean define a root panel that implement
 * WizardMergeRight to offer a edition of the One Box configurator variable.
 */
public class OneBoxConfigurationPanel extends ConfigurationPanel
{
	/**
	 * @see com.installshield.wizard.WizardBean#WizardBean()
	 */
	public OneBoxConfigurationPanel()
	{
		super();
		// Set after super() so that this name is the one left in place.
		configurationName = "Configure Muse One Box";
	}	

   /*
    * Returns the Configuration of this panel 
    */
   public OneBoxConfigurator getOneBoxConfigurator()
   {
   	  // The configurator is looked up only while the cache is null, so later calls return the same
   	  // instance.
   	  if(oneBoxConfigurator == null)
   	  {
   	  	 // The configuration manager is asked for the product registered under
   	  	 // MUSE_PRODUCT_TO_CONFIGURE, and the result is cast to OneBoxConfigurator.
   	  	 oneBoxConfigurator = (OneBoxConfigurator)getCfgMng().getProductConfigurator(
																		   OneBoxConfigurator.MUSE_PRODUCT_TO_CONFIGURE
																		   );
   	  }
   	  return oneBoxConfigurator;
   }

	  private String iceServerHostDescr = "ICE Host";
	  public String getIceServerHostDescr()
	  {
		return iceServerHostDescr;
	  }
	  public void setIceServerHostDescr(String iceServerHostDescr)
	  {
		this.iceServerHostDescr = iceServerHostDescr;
	  }
	
	  private String icePortDescr = "ICE Port";
	  public String getIcePortDescr()
	  {
		return icePortDescr;
	  }
	  public void setIcePortDescr(String icePortDescr)
	  {
		this.icePortDescr = icePortDescr;
	  }

   /**
    * returns the ProductConfigurator object that this WizardMergeRight is customizing
    */
   public ProductConfigurator getProductConfigurator()
   {
      // Goes through the lazy getter, so calling this first also fills the cache.
      return getOneBoxConfigurator();
   }


   /**
    * Help text for the useCredentials editor in the console panel.
    */
   private String useCredentialsDescr = "If set to true then, in case of basic authentication, "+
                                        "the credentials sent by GSA are used for authentication instead of the default ones defined below";

   
   public void setUseCredentialsDescr(String useCredentialsDescr)
   {
	   this.useCredentialsDescr = useCredentialsDescr;
   }
   
   public String getUseCredentialsDescr()
   {
   		return useCredentialsDescr;
   }
   
   private String providerDescr = "The name of the external provider";
   
   public void setProviderDescr(String providerDescr)
   {
	   this.providerDescr = providerDescr;
   }
   
   public String getProviderDescr()
   {
   		return providerDescr;
   }
   
   /**
    * This description is also used as the help text of the console certificates editor.
    */
   private String useSecureConnectionDescr =  "Indicates that SSL is to be used for communication with ICE";    
      
   public void setUseSecureConnectionDescr(String useSecureConnectionDescr)
   {
       this.useSecureConnectionDescr = useSecureConnectionDescr;
   }
   
   public String getUseSecureConnectionDescr()
   {
        return useSecureConnectionDescr;
   }
   
   private String userDescr = "Username used for authentication";
   
   public void setUserDescr(String userDescr)
   {
   	   this.userDescr = userDescr;
   }
   
   public String getUserDescr()
   {
        return userDescr;
   }

   private String passwordDescr = "The password used for authentication";
   
   public void setPasswordDescr(String passwordDescr)
   {
   	   this.passwordDescr = passwordDescr;
   }
   
   public String getPasswordDescr()
   {
   	   return passwordDescr;
   }



    /**
     * Filled on the first call to getOneBoxConfigurator.
     */
    private OneBoxConfigurator oneBoxConfigurator = null;	


}
