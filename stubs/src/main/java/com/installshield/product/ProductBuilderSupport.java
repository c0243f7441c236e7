// Stand-in for the installer host's product build support (com.installshield.product.ProductBuilderSupport),
// passed to the installer's product actions and conditions at build time.
package com.installshield.product;

import com.installshield.wizard.WizardBuilderSupport;

public interface ProductBuilderSupport extends WizardBuilderSupport {
}
