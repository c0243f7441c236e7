// Stand-in for the installer host's product (com.installshield.product.Product): the root of a product tree.
package com.installshield.product;

public class Product extends GenericSoftwareObject {
}
