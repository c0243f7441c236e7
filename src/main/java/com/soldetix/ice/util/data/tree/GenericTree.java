package com.soldetix.ice.util.data.tree;

/**
 * A tree of {@link GenericTreeNode}s under one root.
 */
public class GenericTree<T> {

    /**
     * A null root means an empty tree; both getNumberOfNodes and find check for it.
     */
    private GenericTreeNode<T> root = null;

    public GenericTreeNode<T> getRoot() {
        return root;
    }

    public void setRoot(GenericTreeNode<T> root) {
        this.root = root;
    }

    /**
     * Returns the number of nodes in the tree, the root included; 0 for an empty tree.
     */
    public int getNumberOfNodes() {
        return (root == null) ? 0 : count(root);
    }

    /**
     * Recursion depth equals the depth of the tree; a node added under two parents is counted once
     * per parent.
     */
    private int count(GenericTreeNode<T> node) {
        int n = 1;
        for (GenericTreeNode<T> child : node.getChildren()) {
            n += count(child);
        }
        return n;
    }

    /**
     * Returns the first node, in depth-first order from the root, whose data equals the given
     * data; null if there is none.
     */
    public GenericTreeNode<T> find(T data) {
        return (root == null) ? null : find(root, data);
    }

    /**
     * Children are searched in list order, so the earliest match along that order wins.
     */
    private GenericTreeNode<T> find(GenericTreeNode<T> node, T data) {
        // A null search value matches a node whose data is null.
        if (data == null ? node.getData() == null : data.equals(node.getData())) {
            return node;
        }
        for (GenericTreeNode<T> child : node.getChildren()) {
            GenericTreeNode<T> found = find(child, data);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
