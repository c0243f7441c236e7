package com.soldetix.muse.install.configurations;

/**
 * The base class for all the product configurations representants. A product configurations representant
 * class will responsible for the product's configuration related values. 
 * The following are multiple examples of possible representants:
 * - {@link com.soldetix.muse.install.configurations.ICEConfigurator ICEConfigurator} - the representant for the ICEService module;
 * - {@link com.soldetix.muse.install.configurations.ModulesConfigurator ModulesConfigurator} - the representant for the muse modules;
 * - {@link com.soldetix.muse.install.configurations.UrlManagerConfigurator UrlManagerConfigurator} - the representant for the 
 * remote system proxy bridge module
 *
 */
public  abstract class ProductConfigurator {
	
	/**
	 * This private field is never read here; subclasses supply their own public static field with
	 * the same name, which is what getField finds.
	 */
	private static int MUSE_PRODUCT_TO_CONFIGURE = -1;
	protected int muse_product_to_configure = -1;
	public String muse_home = null;
	
    /**
     * The product for which this products configurator is responsibly.
     * 
     * @return the product for which this products configurator is responsibly
     */
    public int getMuseProductToConfigure() {
		
    	// The value -1 means the id is not yet known, so the reflective lookup is tried again on
    	// each call until it succeeds.
    	if (muse_product_to_configure==-1) {
			try
			{
				// getField finds only public fields, the subclass's first, and getInt(null) needs
				// the field to be static; if either fails, the stack trace is printed and -1 is
				// kept.
				muse_product_to_configure = (getClass().getField("MUSE_PRODUCT_TO_CONFIGURE")).getInt(null);
			} catch (Exception e)
			{
				e.printStackTrace();
			}			
    	}
		
		return muse_product_to_configure;
	}

    /**
     * This method will be called on listeners upon a "configurationChanged" invocation. 
     * 
     * @param generator the configuration item owner
     * @param propertyName the property which has changed
     * @throws ConfigurationException if the change cannot be applied
     */
    public abstract void configurationChanged(int generator, String propertyName) throws ConfigurationException;
    
    /**
     * Gets an array of possible ChangeObjections for a specified product and configuration item.
     * The ChangeObjection instances returned are for the those products configurations which will
     * be affected by the configuration change it is to be made. 
     * 
     * For example, if ICE will change ICE_AUTH_SUPPORT to true on it's main Configuration Map,
     * to keep the same contexts for all the registered publishers and subscribers we have to consider
     * that all of them should support Auth. The invocation of this method will return a ChangeObjection(s)
     * in case that the ICE_AUTH_SUPPORT is being re-set to true.
     *
     * @param generator The id of the product who's properties we want to change  
     * @param propertyName the product key for which we can find an affection of other configuration items
     * @return an array of possible ChangeObjections
 	 * @throws ConfigurationException if the objections cannot be determined
     */
    public abstract ChangeObjection [] getChangeObjections	(int generator, String propertyName) throws ConfigurationException;
    
    /**
     * Resolves a ChangeObjection. It will be called on the ProductConfigurator 
     * which was configure for that specified ChangeObjection to be applied for
     * resolution.
     * 
     * @param co The ChangeObjection that has to be resolved 
     * @return false if the ChangeObjection can not be solved
	 * @throws ConfigurationException if the resolution fails
     */
    public abstract boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException;
    
    /**
     * Creates a ProductConfigurator representant instance for the given <code> muse_home </code>;
     * the product id is read from the subclass's public MUSE_PRODUCT_TO_CONFIGURE field.
     * @param muse_home
     */
    public ProductConfigurator(String muse_home) {
    	 this.muse_home = muse_home;
    	try
		{
			// Reflection runs in the base constructor, but it reads a static field, which is
			// already set before any subclass constructor body runs.
			muse_product_to_configure = (getClass().getField("MUSE_PRODUCT_TO_CONFIGURE")).getInt(null);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
    }
	
}
