// Stand-in for the installer host's product bean base class (com.installshield.product.ProductBean),
// the parent of the product tree's products, features, components and the installer's product actions.
package com.installshield.product;

import com.installshield.util.ConditionSet;
import com.installshield.wizard.service.WizardServices;

public class ProductBean {

    private String beanId;
    private boolean active = true;
    private boolean visible = true;
    private String displayName = "";
    private ProductTree productTree;
    private WizardServices services;
    private final ConditionSet conditionSet = new ConditionSet();

    public String getBeanId() {
        return beanId;
    }

    public void setBeanId(String beanId) {
        this.beanId = beanId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ProductTree getProductTree() {
        return productTree;
    }

    /** Called by ProductTree when the bean is put into it. */
    public void setProductTree(ProductTree productTree) {
        this.productTree = productTree;
    }

    /** Gives the bean its services when it is not (yet) in a tree that has them. */
    public void initialize(WizardServices services) {
        this.services = services;
    }

    public WizardServices getServices() {
        if (services == null && productTree != null) {
            return productTree.getServices();
        }
        return services;
    }

    public String resolveString(String text) {
        WizardServices s = getServices();
        return s == null ? text : s.resolveString(text);
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.logEvent(getServices(), source, type, message);
    }

    public ConditionSet getConditionSet() {
        return conditionSet;
    }

    public void addCondition(ProductBeanCondition condition) {
        condition.setProductBean(this);
        conditionSet.add(condition);
    }

    public boolean conditionsMet() {
        return conditionSet.isMet();
    }
}
