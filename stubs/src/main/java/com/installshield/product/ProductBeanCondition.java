// Stand-in for the installer host's product bean condition (com.installshield.product.ProductBeanCondition),
// extended by the installer's Is*ProductBeanCondition / ShouldInstallProductProductBeanCondition classes.
package com.installshield.product;

import com.installshield.util.Condition;

public class ProductBeanCondition extends Condition {

    private ProductBean productBean;

    public ProductBean getProductBean() {
        return productBean;
    }

    public void setProductBean(ProductBean productBean) {
        this.productBean = productBean;
    }

    /** Build-time hook. */
    public void build(ProductBuilderSupport support) {
    }
}
