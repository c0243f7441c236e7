/*
 * Product action with empty install and replace, used as a no-op placeholder in the product tree.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;

public class DoNothingProductAction extends ProductAction {
    
	public void install(ProductActionSupport arg0) {
	}

	public void replace(ProductAction arg0, ProductActionSupport arg1) {
		
	}
}
