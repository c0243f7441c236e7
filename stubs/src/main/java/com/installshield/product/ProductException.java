// Stand-in for the installer host's com.installshield.product.ProductException, thrown by the
// installer's product actions from install/uninstall/replace.
package com.installshield.product;

public class ProductException extends Exception {

    public ProductException() {
    }

    public ProductException(String message) {
        super(message);
    }

    public ProductException(Throwable cause) {
        super(cause);
    }
}
