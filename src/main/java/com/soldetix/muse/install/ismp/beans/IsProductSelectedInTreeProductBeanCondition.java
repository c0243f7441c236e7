package com.soldetix.muse.install.ismp.beans;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductBeanCondition;
import com.installshield.product.ProductComponent;
import com.installshield.product.ProductFeature;

/**
 * this class is used to test whether the product with a given id is selected in the product tree to be installed
 */
public class IsProductSelectedInTreeProductBeanCondition extends ProductBeanCondition
{
    /**
     * Id of the bean looked up in the product tree. If it is empty or names no bean, evaluation is
     * false.
     */
    private String productTreeID = "";

    public IsProductSelectedInTreeProductBeanCondition()
    {
    }

    public String defaultName()
    {
       return "isProductSelectedInTree";
    }

    /** Returns a description of this bean, useful when adding beans to the
     * tree via a UI in order to explain the purpose of the beans to the end
     * user.
     */
    public String describe()
    {
        String s = new String();
        if (this.getEvaluate() == 1) {
            s = "Test if the product with the id \"" + this.getProductTreeID() + "\" is selected in the product tree to be installed";
        } else {
            s = "Test if the product with the id \"" + this.getProductTreeID() + "\" is not selected in the product tree to be installed";
        }
        return s;
    }

    protected boolean evaluateTrueCondition() {
      return isProductSelectedInTree(productTreeID);
    }

    private boolean isProductSelectedInTree(String name) {
        ProductBean currentProductBean = this.getProductBean();
        if (currentProductBean != null) {
            ProductBean productbean = currentProductBean.getProductTree().getBean(name);

            if (productbean != null) {
               // Only features and components are checked, and both must be active and have their
               // own conditions met. Any other bean type, or a missing tree bean, yields false.
               if  ((Object) productbean instanceof ProductFeature) {
                   ProductFeature productFeature = (ProductFeature) (Object) productbean;
                   return productFeature.isActive() && productFeature.conditionsMet();

               } else if (productbean instanceof ProductComponent) {
                   ProductComponent productComponent = (ProductComponent) productbean;
                   return productComponent.isActive() && productComponent.conditionsMet();
               }
            }

            return false;

        } else {
            return false;
        }
    }

    public String getProductTreeID() {
        return productTreeID;
    }

    public void setProductTreeID(String productTreeID) {
        this.productTreeID = productTreeID;
    }
}
