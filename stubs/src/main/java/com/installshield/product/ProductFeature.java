// Stand-in for the installer host's product feature (com.installshield.product.ProductFeature), a
// user-selectable part of the product tree, read by the installer's CustomFeaturePanel and product actions.
package com.installshield.product;

public class ProductFeature extends GenericSoftwareObject {
}
