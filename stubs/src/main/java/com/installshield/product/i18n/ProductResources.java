// Stand-in for the installer host's product message bundle (com.installshield.product.i18n.ProductResources),
// looked up by name by the installer's CustomFeaturePanel through LocalizedStringResolver.
package com.installshield.product.i18n;

import java.util.ListResourceBundle;

public class ProductResources extends ListResourceBundle {

    protected Object[][] getContents() {
        return new Object[][] {
            {"FeaturePanel.oteTitle", "\"{0}\" feature"},
            {"FeaturePanel.oteDoc", "Selection state of the \"{0}\" feature (bean id {1}): true to install it, false not to."},
        };
    }
}
