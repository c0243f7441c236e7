package com.soldetix.ice.util.data.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link GenericTree}: some data and the ordered list of child nodes.
 */
public class GenericTreeNode<T> {

    private T data;
    /**
     * Never null; starts empty and only grows through addChild or the list from getChildren.
     */
    private List<GenericTreeNode<T>> children = new ArrayList<GenericTreeNode<T>>();

    /**
     * Data may be null; it is fixed here and has no setter.
     */
    public GenericTreeNode(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * Returns the live list of children, in the order they were added.
     */
    public List<GenericTreeNode<T>> getChildren() {
        return children;
    }

    /**
     * Neither null nor duplicate children are rejected; a null child makes the tree's count and
     * find fail on it.
     */
    public void addChild(GenericTreeNode<T> child) {
        children.add(child);
    }
}
