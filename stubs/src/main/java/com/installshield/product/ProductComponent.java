// Stand-in for the installer host's product component (com.installshield.product.ProductComponent),
// the part of the product tree that holds product actions (their getParentComponent()).
package com.installshield.product;

public class ProductComponent extends GenericSoftwareObject {
}
