// Stand-in for the installer host's com.installshield.product.ProductTreeIteratorFactory, used by the
// installer's CustomFeaturePanel to walk the features of the product tree.
package com.installshield.product;

public class ProductTreeIteratorFactory {

    public static ProductTreeIterator createFeatureIterator(ProductBean start) {
        return new ProductTreeIterator(start.getProductTree(), start, ProductFeature.class);
    }
}
