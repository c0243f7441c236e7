package com.soldetix.muse.proxy.util.stats;

/**
 * The link between two nodes.
 */
interface ILink {

    /**
     * The displayable "name" of the link.
     * <p>
     * The field name for object's field nodes, the array index for object's
     * array element, etc.
     * 
     * @return The symbolic link name.
     */
    String name();

}
