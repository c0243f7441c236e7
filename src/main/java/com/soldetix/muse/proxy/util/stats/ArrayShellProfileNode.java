package com.soldetix.muse.proxy.util.stats;

/**
 * A special node which represents the empty shell of an array; it records the
 * array's type and its length.
 */
final class ArrayShellProfileNode
    extends
        AbstractShellProfileNode {

    /**
     * Built on each call from the stored type and length. This class keeps only those two values,
     * not the array itself.
     */
    public String name() {
        return "<shell: " + ObjectProfiler.typeName(m_type, false)
                + ", length=" + m_length + ">";
    }

    /**
     * Return a new shell node.
     * 
     * @param parent The array node which will use it.
     * @param type The array's object type.
     * @param length The length of the array.
     */
    ArrayShellProfileNode(final IObjectProfileNode parent,
            final Class type,
            final int length) {
        super(parent);
        m_type = type;
        m_length = length;
    }

    private final Class m_type;

    private final int m_length;

}
