// Stand-in for the installer host's product service (com.installshield.product.service.product.ProductService),
// the "productService" the installer's beans use to read and change the product tree.
package com.installshield.product.service.product;

import com.installshield.product.ProductTree;
import com.installshield.wizard.service.Service;
import com.installshield.wizard.service.ServiceException;

import java.util.Properties;

public interface ProductService extends Service {

    ProductTree getSoftwareObjectTree(String productFile) throws ServiceException;

    /** The tree, for callers that only read the named properties. */
    ProductTree getSoftwareObjectTree(String productFile, String[] properties) throws ServiceException;

    /** The bean id of the tree's root. */
    String getProductTreeRoot(String productFile) throws ServiceException;

    Object getProductBeanProperty(String productFile, String beanId, String property) throws ServiceException;

    void setProductBeanProperty(String productFile, String beanId, String property, String value) throws ServiceException;

    /** One Properties (with "beanId") per feature that requires the bean, i.e. that holds it. */
    Properties[] getRequiredByFeatures(String productFile, String beanId, boolean recurse) throws ServiceException;

    /** A "summary.msg" text of what is to be installed, in format "text" or "html". */
    Properties getProductSummary(String productFile, int summaryType, String format) throws ServiceException;
}
