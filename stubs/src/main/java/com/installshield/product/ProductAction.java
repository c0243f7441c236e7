// Stand-in for the installer host's product action (com.installshield.product.ProductAction),
// extended by the installer's product actions; InstallAction calls install/uninstall on them.
package com.installshield.product;

public class ProductAction extends ProductBean {

    /** Build-time hook. */
    public void build(ProductBuilderSupport support) {
    }

    /** Install-time hook. */
    public void install(ProductActionSupport support) throws ProductException {
    }

    /** Uninstall-time hook. */
    public void uninstall(ProductActionSupport support) throws ProductException {
    }

    /** Hook for reinstalling over oldAction, an earlier install of the same action. */
    public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
    }

    /** The nearest component above this action in the product tree, or null. */
    public ProductComponent getParentComponent() {
        ProductTree tree = getProductTree();
        for (ProductBean b = tree == null ? null : tree.getParent(this); b != null; b = tree.getParent(b)) {
            if (b instanceof ProductComponent) {
                return (ProductComponent) b;
            }
        }
        return null;
    }
}
