package com.soldetix.muse.install.ismp.beans;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;

/**
 * Class DoNothingProductAction is a product action which does nothing. It is used mainly
 * when another product action can't be added for one reason or another.

 */

public class DoNothingProductAction extends ProductAction
{
    /**
     * installation mode.
     * @param productActionSupport com.installshield.product.ProductActionSupport
     */
    public void install(com.installshield.product.ProductActionSupport productActionSupport)
    {
    }

    /**
     * replace mode.
     * @param productAction com.installshield.product.ProductAction
     * @param productActionSupport com.installshield.product.ProductActionSupport
     */
    public void replace(ProductAction productAction, ProductActionSupport productActionSupport)
    {
    }
} // DoNothingProductAction
