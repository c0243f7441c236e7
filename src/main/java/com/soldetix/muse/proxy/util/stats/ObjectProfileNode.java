package com.soldetix.muse.proxy.util.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an object graph profile: one object, the link it was reached by from its parent, the
 * objects first reached through it (its children) and its size, which is the memory of the object
 * itself plus the sizes of its children. An object reached again through another reference is not
 * counted twice: its reference count grows instead.
 */
public class ObjectProfileNode
    implements
        IObjectProfileNode {

    public ObjectProfileNode(final IObjectProfileNode parent, final Object object, final ILink link) {
        super();
        m_parent = parent;
        m_object = object;
        m_link = link;
        // Counts the reference the object was first reached by.
        m_refcount = 1;
    }

    public Object object() {
        return m_object;
    }

    /**
     * The link name (field, array index...) followed by the object's type; the starting object
     * shows as &lt;INPUT&gt;.
     */
    public String name() {
        // Only the root can hold null: profile(null) returns it, and null values never become
        // children.
        final String type = m_object == null ? "null" : ObjectProfiler.typeName(m_object.getClass(), true);
        return (m_link == null ? "<INPUT>" : m_link.name()) + " : " + type;
    }

    public int size() {
        return m_size;
    }

    public int refcount() {
        return m_refcount;
    }

    public IObjectProfileNode parent() {
        return m_parent;
    }

    public IObjectProfileNode[] children() {
        // A copy, so callers cannot change the children list.
        return m_children.toArray(new IObjectProfileNode[m_children.size()]);
    }

    public IObjectProfileNode shell() {
        return m_shell;
    }

    public IObjectProfileNode[] path() {
        return ObjectProfiler.path(this);
    }

    public IObjectProfileNode root() {
        return path()[0];
    }

    public int pathlength() {
        return path().length;
    }

    /**
     * Visits this node, its shell and its children (depth first) when the filter accepts them; a
     * node the filter refuses is skipped together with the nodes below it.
     */
    public boolean traverse(final INodeFilter filter, final INodeVisitor visitor) {
        if (filter != null && !filter.accept(this)) {
            // False only when this node is refused; the results from the shell and children are
            // not used.
            return false;
        }
        if (visitor != null) {
            // Order: previsit, shell, children, postvisit.
            visitor.previsit(this);
        }
        if (m_shell != null) {
            m_shell.traverse(filter, visitor);
        }
        for (IObjectProfileNode child : m_children) {
            child.traverse(filter, visitor);
        }
        if (visitor != null) {
            visitor.postvisit(this);
        }
        return true;
    }

    /**
     * One line per node, indented by depth: name, size in bytes and, when above one, the
     * reference count.
     */
    public String dump() {
        final StringBuilder buffer = new StringBuilder();
        dump(buffer, 0);
        return buffer.toString();
    }

    private void dump(final StringBuilder buffer, final int depth) {
        for (int i = 0; i < depth; i++) {
            buffer.append("  ");
        }
        buffer.append(name()).append(" ").append(m_size).append(" bytes");
        if (m_refcount > 1) {
            buffer.append(" (").append(m_refcount).append(" references)");
        }
        buffer.append('\n');
        if (m_shell != null) {
            // The shell line is indented one level deeper than its node.
            for (int i = 0; i <= depth; i++) {
                buffer.append("  ");
            }
            buffer.append(m_shell.dump()).append('\n');
        }
        // Children are only added through addChild(ObjectProfileNode), so the cast holds.
        for (IObjectProfileNode child : m_children) {
            ((ObjectProfileNode) child).dump(buffer, depth + 1);
        }
    }

    ILink link() {
        return m_link;
    }

    void addChild(final ObjectProfileNode child) {
        m_children.add(child);
    }

    void addReference() {
        m_refcount++;
    }

    void setShell(final AbstractShellProfileNode shell) {
        m_shell = shell;
    }

    /**
     * Sets the memory of the object itself; the sizes of the shell and children are added by the
     * profiler with addSize.
     */
    void setOwnSize(final int ownSize) {
        // Replaces any size added before, so it must be called before addSize.
        m_size = ownSize;
    }

    void addSize(final int size) {
        m_size += size;
    }

    private final IObjectProfileNode m_parent;

    private final Object m_object;

    private final ILink m_link;

    private final List<IObjectProfileNode> m_children = new ArrayList<IObjectProfileNode>();

    private AbstractShellProfileNode m_shell;

    private int m_refcount;

    private int m_size;

}
