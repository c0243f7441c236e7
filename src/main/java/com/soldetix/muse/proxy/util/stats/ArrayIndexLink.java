/*
 * Link naming an array element by its index under a container link; name walks nested index links
 * outward, e.g. field f then indices 2 and 3 gives f[2][3], and a null container gives
 * <INPUT>[2][3].
 */
package com.soldetix.muse.proxy.util.stats;

final class ArrayIndexLink
    implements
        ILink {

    public String name() {
        final StringBuffer s = new StringBuffer();
        ILink l = this;
        // prepend "[index]" for each nested array link, then the outermost link's name
        while (l instanceof ArrayIndexLink) {
            final ArrayIndexLink asl = (ArrayIndexLink) l;
            s.insert(0, ']');
            s.insert(0, asl.m_index);
            s.insert(0, '[');
            l = asl.m_container;
        }
        s.insert(0, l != null ? l.name() : "<INPUT>");
        return s.toString();
    }

    ArrayIndexLink(final ILink container, final int index) {
        super();
        m_container = container;
        m_index = index;
    }

    private final ILink m_container;

    private final int m_index;

}
