// Part of the installer-host stand-in: the "productService" of WizardServices, serving the wizard's
// product tree (Wizard.getProductTree) whatever product file name is asked for.
package com.installshield.product.service.product;

import com.installshield.product.GenericSoftwareObject;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.util.BeanProperties;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.service.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PureJavaProductServiceImpl implements ProductService {

    private final Wizard wizard;

    public PureJavaProductServiceImpl(Wizard wizard) {
        this.wizard = wizard;
    }

    public ProductTree getSoftwareObjectTree(String productFile) throws ServiceException {
        ProductTree tree = wizard == null ? null : wizard.getProductTree();
        if (tree == null || tree.getRoot() == null) {
            throw new ServiceException("no product tree for " + productFile);
        }
        return tree;
    }

    public ProductTree getSoftwareObjectTree(String productFile, String[] properties) throws ServiceException {
        return getSoftwareObjectTree(productFile);
    }

    public String getProductTreeRoot(String productFile) throws ServiceException {
        return getSoftwareObjectTree(productFile).getRoot().getBeanId();
    }

    public Object getProductBeanProperty(String productFile, String beanId, String property) throws ServiceException {
        return BeanProperties.getProperty(bean(productFile, beanId), property);
    }

    public void setProductBeanProperty(String productFile, String beanId, String property, String value) throws ServiceException {
        try {
            BeanProperties.setProperty(bean(productFile, beanId), property, value);
        } catch (IllegalArgumentException e) {
            throw new ServiceException(e);
        }
    }

    public Properties[] getRequiredByFeatures(String productFile, String beanId, boolean recurse) throws ServiceException {
        ProductTree tree = getSoftwareObjectTree(productFile);
        List<Properties> list = new ArrayList<>();
        for (ProductBean b = tree.getParent(bean(productFile, beanId)); b != null; b = tree.getParent(b)) {
            if (b instanceof ProductFeature) {
                Properties p = new Properties();
                p.setProperty("beanId", b.getBeanId());
                list.add(p);
                if (!recurse) {
                    break;
                }
            }
        }
        return list.toArray(new Properties[0]);
    }

    public Properties getProductSummary(String productFile, int summaryType, String format) throws ServiceException {
        ProductTree tree = getSoftwareObjectTree(productFile);
        String nl = "html".equalsIgnoreCase(format) ? "<br>\n" : "\n";
        StringBuilder sb = new StringBuilder();
        ProductBean root = tree.getRoot();
        sb.append(root.getDisplayName());
        if (root instanceof GenericSoftwareObject) {
            sb.append(" will be installed in ").append(((GenericSoftwareObject) root).getAbsoluteInstallLocation());
        }
        sb.append(nl).append("Features:").append(nl);
        for (ProductBean b : tree.preOrder()) {
            if (b instanceof ProductFeature && b.isActive() && b.conditionsMet()) {
                sb.append("  ").append(b.getDisplayName()).append(nl);
            }
        }
        Properties p = new Properties();
        p.setProperty("summary.msg", sb.toString());
        return p;
    }

    private ProductBean bean(String productFile, String beanId) throws ServiceException {
        ProductBean bean = getSoftwareObjectTree(productFile).getBean(beanId);
        if (bean == null) {
            throw new ServiceException("no product bean " + beanId);
        }
        return bean;
    }
}
