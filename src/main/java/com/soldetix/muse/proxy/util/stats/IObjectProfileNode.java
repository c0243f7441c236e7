package com.soldetix.muse.proxy.util.stats;

/**
 * An object node in a JVM profile.
 */
public interface IObjectProfileNode {
    
    public Object object();

    /**
     * Return the node's name.
     * 
     * @return The object node's name.
     */
    public String name();

    /**
     * Return the node's size.
     * 
     * @return The node's size.
     */
    public int size();

    /**
     * Return the node's reference count.
     * 
     * @return The reference count.
     */
    public int refcount();

    /**
     * Return the node's parent.
     * 
     * @return The node's parent.
     */
    public IObjectProfileNode parent();

    /**
     * Return the node's children.
     * 
     * @return The node's children.
     */
    public IObjectProfileNode[] children();

    /**
     * Return the node for an array shell associated with the instance, if any,
     * or <code>null</code>.
     * 
     * @return The node's shell.
     */
    public IObjectProfileNode shell();

    /**
     * Return the node's path.
     * 
     * @return The node's path.
     */
    public IObjectProfileNode[] path();

    /**
     * Return the path's initial element.
     * 
     * @return The path root element.
     */
    public IObjectProfileNode root();

    /**
     * Return the node's path length.
     * 
     * @return The path length.
     */
    public int pathlength();

    /**
     * Walks this node and the nodes below it, handing nodes the filter accepts to the visitor.
     */
    public boolean traverse(INodeFilter filter,
            INodeVisitor visitor);

    /**
     * Dump the profile node.
     * 
     * @return A string representation of the node.
     */
    public String dump();

    /**
     * previsit and postvisit bracket each visited node. Any per-node state opened in one should be
     * closed in the other.
     */
    public static interface INodeVisitor {
        void previsit(IObjectProfileNode node);

        void postvisit(IObjectProfileNode node);
    }

    public static interface INodeFilter {
        boolean accept(IObjectProfileNode node);
    }

}
