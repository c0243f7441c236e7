package com.soldetix.ice.util.data;

/********************************************************************/
/*             Interface for manipulating an object with 
 *             an internal structure composed of a 
 *             number of Selection Sets.
 ********************************************************************/

public interface ICETermsExtracted {

    /**
     * Each call adds one selection set, described by the given terms string.
     */
    public void addSelection(String terms);

    public void updateSelection(int index, String terms);

    public int getSelectionsSetsCount();

    public String getSelection(int index);

    /**
     * The name form and the index form both remove a single selection set.
     */
    public void removeSelection(String name);
    
    public void removeSelection(int n);

}
