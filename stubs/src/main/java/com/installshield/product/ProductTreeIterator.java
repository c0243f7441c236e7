// Stand-in for the installer host's product tree iterator (com.installshield.product.ProductTreeIterator),
// used by the installer's CustomFeaturePanel: begin() is the start bean, getNext walks the beans of
// one kind after it in tree order, and end() (null) marks the end.
package com.installshield.product;

import java.util.List;

public class ProductTreeIterator {

    private final List<ProductBean> order;
    private final ProductBean start;
    private final Class<? extends ProductBean> kind;

    public ProductTreeIterator(ProductTree tree, ProductBean start, Class<? extends ProductBean> kind) {
        this.order = tree.preOrder();
        this.start = start;
        this.kind = kind;
    }

    public ProductBean begin() {
        return start;
    }

    public ProductBean end() {
        return null;
    }

    public ProductBean getNext(ProductBean bean) {
        for (int i = order.indexOf(bean) + 1; i > 0 && i < order.size(); i++) {
            if (kind.isInstance(order.get(i))) {
                return order.get(i);
            }
        }
        return end();
    }
}
