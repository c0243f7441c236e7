// Stand-in for the installer host's wizard tree (com.installshield.wizard.WizardTree): the beans and
// panels of a wizard in run order, edited at run time by the installer's ConfigurationsPanel.
package com.installshield.wizard;

import com.installshield.util.OperationRejectedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WizardTree {

    private final Wizard wizard;
    private WizardBean root;
    private final Map<WizardBean, List<WizardBean>> children = new HashMap<>();
    private final Map<WizardBean, WizardBean> parents = new HashMap<>();

    public WizardTree(Wizard wizard) {
        this.wizard = wizard;
        setRoot(new WizardBean());
    }

    public WizardBean getRoot() {
        return root;
    }

    public void setRoot(WizardBean root) {
        this.root = root;
        children.clear();
        parents.clear();
        children.put(root, new ArrayList<>());
        root.setWizard(wizard);
    }

    /** Appends child under parent. */
    public void add(WizardBean parent, WizardBean child) {
        List<WizardBean> list = children.get(parent);
        if (list == null) {
            throw new IllegalArgumentException("parent is not in the tree");
        }
        attach(parent, list.size(), child);
    }

    /** Appends child under the root. */
    public void add(WizardBean child) {
        add(root, child);
    }

    public void insert(Object parent, int index, WizardBean child) throws OperationRejectedException {
        List<WizardBean> list = children.get(parent);
        if (list == null || index < 0 || index > list.size()) {
            throw new OperationRejectedException("cannot insert at " + index);
        }
        if (parents.containsKey(child) || child == root) {
            throw new OperationRejectedException("bean is already in the tree");
        }
        attach((WizardBean) parent, index, child);
    }

    private void attach(WizardBean parent, int index, WizardBean child) {
        children.get(parent).add(index, child);
        parents.put(child, parent);
        children.putIfAbsent(child, new ArrayList<>());
        child.setWizard(wizard);
    }

    /** Removes bean and the beans under it. */
    public void remove(WizardBean bean) throws OperationRejectedException {
        WizardBean parent = parents.get(bean);
        if (parent == null) {
            throw new OperationRejectedException("bean is not a removable member of the tree");
        }
        children.get(parent).remove(bean);
        forget(bean);
    }

    private void forget(WizardBean bean) {
        for (WizardBean child : children.getOrDefault(bean, Collections.emptyList())) {
            forget(child);
        }
        children.remove(bean);
        parents.remove(bean);
    }

    public boolean contains(WizardBean bean) {
        return bean == root || parents.containsKey(bean);
    }

    public WizardBean getParent(WizardBean bean) {
        return parents.get(bean);
    }

    public int getChildIndex(WizardBean bean) {
        WizardBean parent = parents.get(bean);
        return parent == null ? -1 : children.get(parent).indexOf(bean);
    }

    public List<WizardBean> getChildren(WizardBean bean) {
        return Collections.unmodifiableList(children.getOrDefault(bean, Collections.emptyList()));
    }

    public WizardBean getFirstChild(WizardBean bean) {
        List<WizardBean> list = children.get(bean);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public WizardBean getNextSibling(WizardBean bean) {
        WizardBean parent = parents.get(bean);
        if (parent == null) {
            return null;
        }
        List<WizardBean> list = children.get(parent);
        int i = list.indexOf(bean);
        return i + 1 < list.size() ? list.get(i + 1) : null;
    }

    /** The bean with the given id, or null. */
    public WizardBean getBean(String beanId) {
        return find(root, beanId);
    }

    public WizardBean findWizardBean(String beanId) {
        return getBean(beanId);
    }

    private WizardBean find(WizardBean bean, String beanId) {
        if (beanId != null && beanId.equals(bean.getBeanId())) {
            return bean;
        }
        for (WizardBean child : children.getOrDefault(bean, Collections.emptyList())) {
            WizardBean found = find(child, beanId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
