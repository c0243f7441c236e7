// Stand-in for the installer host's product tree (com.installshield.product.ProductTree): the product,
// its features, components and actions, as the installer's beans read and edit it through
// ProductService.getSoftwareObjectTree and ProductBean.getProductTree.
package com.installshield.product;

import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductTree {

    private ProductBean root;
    private final Map<ProductBean, List<ProductBean>> children = new HashMap<>();
    private final Map<ProductBean, ProductBean> parents = new HashMap<>();
    private String logFile = new File(System.getProperty("java.io.tmpdir"), "product.log").getPath();
    private WizardServices services;

    public ProductTree() {
    }

    public ProductTree(ProductBean root) {
        setRoot(root);
    }

    public ProductBean getRoot() {
        return root;
    }

    public void setRoot(ProductBean root) {
        this.root = root;
        children.clear();
        parents.clear();
        children.put(root, new ArrayList<>());
        root.setProductTree(this);
    }

    public WizardServices getServices() {
        return services;
    }

    public void setServices(WizardServices services) {
        this.services = services;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    /** Appends child (and the beans under nothing yet) under parent. */
    public void add(ProductBean parent, ProductBean child) {
        List<ProductBean> list = children.get(parent);
        if (list == null) {
            throw new IllegalArgumentException("parent is not in the product tree");
        }
        list.add(child);
        parents.put(child, parent);
        children.putIfAbsent(child, new ArrayList<>());
        child.setProductTree(this);
    }

    /** Removes bean and the beans under it; the root and beans not in the tree are left alone. */
    public void remove(Object bean) {
        ProductBean parent = parents.get(bean);
        if (parent != null) {
            children.get(parent).remove(bean);
            forget((ProductBean) bean);
        }
    }

    private void forget(ProductBean bean) {
        for (ProductBean child : children.getOrDefault(bean, Collections.emptyList())) {
            forget(child);
        }
        children.remove(bean);
        parents.remove(bean);
    }

    public ProductBean getParent(ProductBean bean) {
        return parents.get(bean);
    }

    public List<ProductBean> getChildren(ProductBean bean) {
        return Collections.unmodifiableList(children.getOrDefault(bean, Collections.emptyList()));
    }

    public ProductBean getNextSibling(ProductBean bean) {
        ProductBean parent = parents.get(bean);
        if (parent == null) {
            return null;
        }
        List<ProductBean> list = children.get(parent);
        int i = list.indexOf(bean);
        return i + 1 < list.size() ? list.get(i + 1) : null;
    }

    /** The bean with the given id, or null. */
    public ProductBean getBean(String beanId) {
        for (ProductBean b : preOrder()) {
            if (beanId != null && beanId.equals(b.getBeanId())) {
                return b;
            }
        }
        return null;
    }

    /** The software object of the tree with the key's UID, or null. */
    public SoftwareObject resolveKey(SoftwareObjectKey key) {
        for (ProductBean b : preOrder()) {
            if (b instanceof SoftwareObject && key.getUID() != null
                    && key.getUID().equals(((SoftwareObject) b).getKey().getUID())) {
                return (SoftwareObject) b;
            }
        }
        return null;
    }

    /** Every bean of the tree, parents before children. */
    public List<ProductBean> preOrder() {
        List<ProductBean> list = new ArrayList<>();
        if (root != null) {
            collect(root, list);
        }
        return list;
    }

    private void collect(ProductBean bean, List<ProductBean> list) {
        list.add(bean);
        for (ProductBean child : children.getOrDefault(bean, Collections.emptyList())) {
            collect(child, list);
        }
    }
}
