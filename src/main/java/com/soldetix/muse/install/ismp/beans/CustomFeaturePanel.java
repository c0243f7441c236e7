package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.ProductTreeIterator;
import com.installshield.product.ProductTreeIteratorFactory;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.wizardbeans.FeaturePanel;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.service.ServiceException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Class assuring a specific customizability of the standard FeaturePanel wizard panel.
 */

public class CustomFeaturePanel extends FeaturePanel
{
    /**
     * Cached tree returned by getProductTree; cleared by resetCachedValues so the next call
     * fetches it again.
     */
    private ProductTree customCachedProductTree = null;

    //holds all the beans accessed
    // so we find the Product only once
    HashMap beans = new HashMap();

    /**
     * Instance beans will be visible if they are one of the following:
     * 1. ProductFeatures that are not a Product bean and are visible and have their condition set true.
     * 2. The Product bean, except when the Product is the root of the product tree.
     * If a bean is a non-ProductFeature, then it will not be visible.
     *
     * @param beanId The bean ID of the bean to determine if the bean should be visible.
     * @return        Whether the bean should be visible.
     */
    protected boolean isBeanVisible(String beanId)
    {
        try
        {
            ProductBean bean = (ProductBean) beans.get(beanId);
            if (bean == null)
            {
                bean = getProductTree().getBean(beanId);
                beans.put(beanId, bean);
            }

            //ProductFeature is a container for other ProductFeatures
            // but ProductFeature is not Product
            if (bean instanceof Product)
                return (bean != getProductTree().getRoot());
            else if (!(bean instanceof ProductFeature))
                return false;
            else
            {
                ProductFeature feature = (ProductFeature) bean;
                return (feature.isVisible() && feature.conditionsMet());
            }
        }//try
        catch (ServiceException e)
        {
            Util.processException(getServices(), this, e, "err");
            return false;
        }
    }


    protected ProductTree getProductTree() throws ServiceException
    {
        if (customCachedProductTree == null)
        {
            ProductService ps = (ProductService) this.getService("productService");
            customCachedProductTree = Util.getProductTree(ps);
        }

        return customCachedProductTree;
    }

    protected void resetCachedValues()
    {
        // The parent cache, the shared Util tree and the local caches are all reset, so neither
        // copy outlives the other.
        super.resetCachedValues();
        Util.resetProductTree();
        customCachedProductTree = null;
        beans = new HashMap();
    }

    /*
     * Determine whether the feature may be visible.
     * If it isn't visible, then that ends it.
     * If it's a non-ProductFeature, or there is no ShouldInstallProductProductBeanCondition,
     * then its parent is checked the same way; if no bean decides, the feature is displayed.
     * If there is a ShouldInstallProductProductBeanCondition, then that condition decides whether the
     * feature will be visible or not.
     */
    public static boolean getShouldDisplay(ProductBean currentBean, ProductService ps)
    {
    	do 
    	{
	    	try 
	    	{
		        // The bean is swapped for its instance in the current tree. If that fails, the
		        // bean that was passed in is used.
		        ProductTree pt = Util.getProductTree(ps);
	    		currentBean = pt.getBean(currentBean.getBeanId());
            }//try
	    	catch (ServiceException e)
	    	{ /* not critical, continue */ }
	    	
		    if (currentBean instanceof ProductFeature)
		    {
		        ProductFeature f = (ProductFeature) currentBean;
		        if (!f.isVisible())
		            return false;
	
		        //if there is no should install condition, then use the default of
		        // returning true because of the above rules
		        // iterate through the list of conditions and look for a should install condition.
		        Enumeration conditions = f.getConditionSet().conditions();
		        while (conditions.hasMoreElements())
		        {
		            Object cond = conditions.nextElement();
		            if (cond instanceof ShouldInstallProductProductBeanCondition)
		            {
		                ShouldInstallProductProductBeanCondition c = (ShouldInstallProductProductBeanCondition) cond;
		                return c.evaluateTrueCondition();
		            }
		        }
		    }
		    
			// The loop ends when the root's parent is null.
			currentBean = currentBean.getProductTree().getParent(currentBean);
		} while (currentBean != null);
        //if the above two conditions didn't fail, then return the default
        return true;
    }

    /**
     * Builds one "-P <beanId>.active=" entry per displayed feature. For a feature with id featureA
     * at runtime, the entry is "-P featureA.active=true".
     */
    public OptionsTemplateEntry[] getOptionsTemplateEntries(int optionsFileType)
    {
        ProductService productService;
        ProductTree pt;

        try
        {
            productService =  (ProductService) this.getService("productService");
            // Separate tree loaded with only the three properties read below. The iterator walks
            // this tree, not the cached one.
            pt =  productService.getSoftwareObjectTree("/product.xml",
                    new String[]{"active", "displayName", "visible"});

        } catch (ServiceException se)
        {
            logEvent(this, "err", se);
            // Without the product service, no feature entries are written.
            return new OptionsTemplateEntry[0];
        }

        Vector options = new Vector();
        // the object beans to be added belong to the tree obtained above
        ProductTreeIterator iterator = ProductTreeIteratorFactory.createFeatureIterator(pt.getRoot());
        // skip the first item, the container bean (the root bean)
        ProductBean b = iterator.getNext(iterator.begin());
        while (b != iterator.end())
        {
            if (CustomFeaturePanel.getShouldDisplay(b, productService))
            {
                ProductFeature feature = (ProductFeature) b;

                String displayName = this.resolveString("$P("+feature.getBeanId()+".displayName)");

                //get the title, doc and option values from the localization file
                String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources",
                        "FeaturePanel.oteTitle", new String[]{displayName});
                String doc = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources",
                        "FeaturePanel.oteDoc", new String[]{displayName, feature.getBeanId()});
                String opt = "-P " + feature.getBeanId() + ".active=";
                // 1 is the options file template type
                if (optionsFileType == 1)
                {
                    opt += this.getOptionsFileTemplateValueStr();
                }
                else
                {
                    opt += "" + feature.isActive();
                }
                OptionsTemplateEntry ote = new OptionsTemplateEntry(title, doc, opt);
                options.addElement(ote);
            }

            b = iterator.getNext(b);
        }

        OptionsTemplateEntry[] ote = new OptionsTemplateEntry[options.size()];
        options.copyInto(ote);
        return ote;
    }
}
