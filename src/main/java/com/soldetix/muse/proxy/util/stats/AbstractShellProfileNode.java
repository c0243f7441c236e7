package com.soldetix.muse.proxy.util.stats;

/**
 * Base of the nodes that stand for the memory of an object itself (its "shell") apart from the
 * objects it refers to; such a node has no object and no children. The size is set by the profiler.
 */
abstract class AbstractShellProfileNode
    implements
        IObjectProfileNode {

    AbstractShellProfileNode(final IObjectProfileNode parent) {
        super();
        m_parent = parent;
    }

    public Object object() {
        return null;
    }

    public int size() {
        return m_size;
    }

    void setSize(final int size) {
        m_size = size;
    }

    public int refcount() {
        // A shell is never reached through other references, so it has no count.
        return 0;
    }

    public IObjectProfileNode parent() {
        return m_parent;
    }

    public IObjectProfileNode[] children() {
        return NO_CHILDREN;
    }

    public IObjectProfileNode shell() {
        return null;
    }

    public IObjectProfileNode[] path() {
        return ObjectProfiler.path(this);
    }

    public IObjectProfileNode root() {
        final IObjectProfileNode[] path = path();
        // The path runs from the root down to this node and always holds at least this node.
        return path[0];
    }

    public int pathlength() {
        return path().length;
    }

    public boolean traverse(final INodeFilter filter, final INodeVisitor visitor) {
        if (filter != null && !filter.accept(this)) {
            return false;
        }
        if (visitor != null) {
            // A shell has no children, so the visitor's previsit and postvisit come back to back.
            visitor.previsit(this);
            visitor.postvisit(this);
        }
        return true;
    }

    public String dump() {
        return name() + " " + size();
    }

    static final IObjectProfileNode[] NO_CHILDREN = new IObjectProfileNode[0];

    private final IObjectProfileNode m_parent;

    private int m_size;

}
