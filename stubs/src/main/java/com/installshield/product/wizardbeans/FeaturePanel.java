// Stand-in for the installer host's feature selection panel (com.installshield.product.wizardbeans.FeaturePanel),
// extended by the installer's CustomFeaturePanel; its console view (FeaturePanelConsoleImpl) lists the
// features isBeanVisible accepts and switches them on or off.
package com.installshield.product.wizardbeans;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;

public class FeaturePanel extends WizardPanel {

    /** Hook: drop what was read from the product tree, so it is read again. */
    protected void resetCachedValues() {
    }

    /** The product tree whose features the panel shows. */
    protected ProductTree getProductTree() throws ServiceException {
        return ((ProductService) getService("productService")).getSoftwareObjectTree("/product.xml");
    }

    /** Hook: whether the panel shows the bean; by default the visible features. */
    protected boolean isBeanVisible(String beanId) {
        try {
            ProductBean bean = getProductTree().getBean(beanId);
            return bean instanceof ProductFeature && bean.isVisible();
        } catch (ServiceException e) {
            return false;
        }
    }

    public boolean queryEnter(WizardBeanEvent event) {
        resetCachedValues();
        return super.queryEnter(event);
    }
}
