/*
 * Stores String-keyed values in a binary search tree ordered by case-insensitive key comparison,
 * and iterates over the values in that order through its own Iterator methods. Each node records
 * the depth of its left and right subtrees; put links the new leaf, refreshes those depths up the
 * ancestor chain, then climbs from the new node's parent applying single rotations wherever the
 * two depths differ by two or more, and finally resets top to the node without a parent. hasNext
 * and next share the iterator field, the node last returned, and walk the tree through nextNode
 * using the parent links that put maintains.
 */
package com.soldetix.ice.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This is a not complete implementation of an Balanced Binary Tree. A balanced binary tree is a tree where for each
 * parent there is a specific order relation between parent and childs (e.g. left child < parent < right child) and the
 * depth of the sub tree of a node differs with not more then one from the depth of the sub tree of the other child
 *
 * @see java.util.Hashtable
 */
public class ICEBalancedTree implements Iterator {

    // inner class
    class Node {

        private Node left = null;
        private Node right = null;
        private Node parent;

        /**
         * Number of edges from this node down to the deepest node on its left (or right) side, 0
         * when that child is missing; a leaf has both at 0.
         */
        private int leftDepth;
        private int rightDepth;

        private String key;
        private Object value;

        /**
         * This constructor creates a new tree node
         *
         * @param parent father of the added element
         * @param key key of the new element
         * @param value value of the new element
         */
        public Node(Node parent, String key, Object value) {
            this.parent = parent;
            this.key = key;
            this.value = value;

            leftDepth = 0;
            rightDepth = 0;
        }

        /**
         * Returns the maximum depth of this node
         */
        public int getMaxDepth() {
            // Height of the subtree rooted here, used by a parent to refresh the depth of the side
            // this node hangs on.
            if (leftDepth > rightDepth)
                return leftDepth;
            else
                return rightDepth;
        }
    }

    // data fields
    private Node top = null;
    /**
     * Node last returned by next; null before the first call.
     */
    private Node iterator = null;
    /**
     * Tells next whether to start from the smallest key or advance from iterator.
     */
    private boolean iterationStarted = false;

    /**
     * This method inserts in the binary tree a pair <key, value>
     *
     * @param key key of the element
     * @param value value of the element
     */
    public void put(String key, Object value) {

        // if still the tree is empty
        if (top == null) {
            top = new Node(null, key, value);
            return;
        }

        Node addedElement = null;
        // fatherOfForeFather and foreFatherOfElement form a parent and child pair moved up the
        // tree together while depths are refreshed.
        Node fatherOfForeFather = null;
        Node foreFatherOfElement = null;
        int depth = 0;
        int depth2 = 0;
        int corrections = 0;
        boolean fatherFound = true;
        Node fatherOfElement = top;

        // adds the new element in the binary tree
        while (fatherFound) {

            // A key not greater than the current one ignoring case goes left, so a key equal to an
            // existing one is placed in its left subtree.
            if (fatherOfElement.key.compareToIgnoreCase(key) >= 0) {

                if (fatherOfElement.left != null) {

                    fatherOfElement = fatherOfElement.left;
                }
                else {

                    fatherFound = false;
                    addedElement = new Node(fatherOfElement, key,
                                            value);
                    fatherOfElement.left = addedElement;
                }
            }
            else {

                if (fatherOfElement.right != null) {

                    fatherOfElement = fatherOfElement.right;
                }
                else {

                    fatherFound = false;
                    addedElement = new Node(fatherOfElement, key,
                                            value);
                    fatherOfElement.right = addedElement;

                }
            }
        }

        // Refreshes depths bottom-up: the parent's depth on the new node's side becomes 1 plus the
        // child's maximum depth, and the walk stops once an ancestor's depth is unchanged, since
        // nothing above can change, or after the top is updated. Example: adding c below b in the
        // chain a, b gives b.rightDepth 1 and then a.rightDepth 2.
        fatherOfForeFather = fatherOfElement;
        foreFatherOfElement = addedElement;

        // updates the depth for the tree that is balanced
        do {

            if (fatherOfForeFather.left == foreFatherOfElement) {

                // if it is a left tree
                depth = fatherOfForeFather.leftDepth;
                fatherOfForeFather.leftDepth = 1 +
                                               foreFatherOfElement.
                                               getMaxDepth();
                depth2 = fatherOfForeFather.leftDepth;
            }
            else {

                // if it is a right tree
                depth = fatherOfForeFather.rightDepth;
                fatherOfForeFather.rightDepth = 1 +
                                                foreFatherOfElement.
                                                getMaxDepth();
                depth2 = fatherOfForeFather.rightDepth;
            }

            foreFatherOfElement = fatherOfForeFather;
            fatherOfForeFather = fatherOfForeFather.parent;
        }
        while (depth != depth2 && fatherOfForeFather != null);

        // balances the binary tree
        boolean topFound = true;
        // Climbs from the new node's parent while nodes are balanced; an imbalanced node is
        // rotated and checked again, because the rotation leaves fatherOfElement pointing at the
        // same node, now one level lower.
        corrections = 0;
        while (topFound) {
            // At most seven rotations are done per put; the special cases below set this limit so
            // the loop ends after their rotation.
            if (corrections >= 7) {
                break;
            }
            if (Math.abs(fatherOfElement.leftDepth -
                         fatherOfElement.rightDepth) < 2) {

                if (fatherOfElement.parent != null) {

                    fatherOfElement = fatherOfElement.parent;
                }
                else
                    topFound = false;
                continue;
            }

            corrections++;

            // When the node has no left child and its right child has only a left child that is a
            // leaf, corrections is set to the limit so this rotation is the last one.
            if (fatherOfElement.left == null &&
                fatherOfElement.right.right == null &&
                fatherOfElement.right.left.left == null &&
                fatherOfElement.right.left.right == null) {

                corrections = 7; // no other corrections accepted
            }

            // Mirror case: no right child, and the left child has only a right child that is a
            // leaf.
            if (fatherOfElement.right == null &&
                fatherOfElement.left.left == null &&
                fatherOfElement.left.right.right == null &&
                fatherOfElement.left.right.left == null) {

                corrections = 7; // no other corrections accepted
            }

            // Left side deeper: rotate right, the left child (addedElement) taking this node's
            // place and this node becoming its right child, receiving the left child's former
            // right subtree as its new left.
            if (fatherOfElement.leftDepth > fatherOfElement.rightDepth) {

                // if we have to replace in the left branch
                addedElement = fatherOfElement.left;
                // Depths are fixed before relinking: this node's new left subtree is the pivot's
                // old right one, whose depth seen from here equals pivot.rightDepth, and the
                // pivot's right side is then this node's new height plus one.
                fatherOfElement.leftDepth = addedElement.rightDepth;
                addedElement.rightDepth = 1 + fatherOfElement.getMaxDepth();
                // At the top no ancestor depths need updating; the pivot just loses its parent and
                // top is set from it after the loop.
                if (fatherOfElement.parent == null) {

                    addedElement.parent = null;

                    fatherOfElement.left = addedElement.right;
                    addedElement.right = fatherOfElement;

                }
                else {

                    // Propagates the height change to the ancestors before the links change: the
                    // first step gives the side of the parent holding this node the depth of the
                    // pivot, which is about to take its place, and later steps use the node on the
                    // path one level up; the walk stops when a depth is unchanged or the top is
                    // passed.
                    boolean firstTime = true;
                    fatherOfForeFather = fatherOfElement.parent;
                    foreFatherOfElement = addedElement;
                    do {

                        // foreFatherOfElement.parent is the child on the path under
                        // fatherOfForeFather, because the pivot's parent link still points at this
                        // node on the first step.
                        if (fatherOfForeFather.left ==
                            foreFatherOfElement.parent) {

                            // if it is a left tree
                            depth = fatherOfForeFather.leftDepth;
                            if (firstTime) {
                                fatherOfForeFather.leftDepth =
                                        1 +
                                        foreFatherOfElement.
                                        getMaxDepth();
                                firstTime = false;
                            }
                            else {
                                fatherOfForeFather.leftDepth =
                                        1 +
                                        foreFatherOfElement.parent.
                                        getMaxDepth();
                            }
                            depth2 = fatherOfForeFather.leftDepth;
                        }
                        else {

                            // if it is a right tree
                            depth = fatherOfForeFather.rightDepth;
                            if (firstTime) {
                                fatherOfForeFather.rightDepth =
                                        1 +
                                        foreFatherOfElement.
                                        getMaxDepth();
                                firstTime = false;
                            }
                            else {
                                fatherOfForeFather.rightDepth =
                                        1 +
                                        foreFatherOfElement.parent.
                                        getMaxDepth();
                            }
                            depth2 = fatherOfForeFather.rightDepth;
                        }

                        foreFatherOfElement = foreFatherOfElement.
                                              parent;
                        fatherOfForeFather = fatherOfForeFather.parent;
                    }
                    while (depth != depth2 && fatherOfForeFather != null);

                    // Only now is the pivot hung on the side of the grandparent that held this
                    // node, with this node moved under the pivot.
                    fatherOfForeFather = fatherOfElement.parent;

                    if (fatherOfForeFather.left == fatherOfElement) {

                        // if it is a left tree
                        fatherOfForeFather.left = addedElement;
                        fatherOfElement.left = addedElement.right;
                        addedElement.right = fatherOfElement;
                    }

                    if (fatherOfForeFather.right == fatherOfElement) {

                        // if it is a right tree
                        fatherOfForeFather.right = addedElement;
                        fatherOfElement.left = addedElement.right;
                        addedElement.right = fatherOfElement;
                    }

                    addedElement.parent = fatherOfForeFather;
                }

                // Completes the parent links: this node now hangs under the pivot, and the subtree
                // it received from the pivot must point back at it.
                fatherOfElement.parent = addedElement;
                if (fatherOfElement.left != null) {

                    fatherOfElement.left.parent = fatherOfElement;
                }
            }
            else {

                // if we have to replace in the right branch
                addedElement = fatherOfElement.right;
                // Right side deeper: the mirror rotation to the left. Example after adding a, b,
                // c: a has depths 0 and 2, so b becomes the pivot, a.rightDepth becomes
                // b.leftDepth 0, b.leftDepth becomes 1, and b ends as top with a and c as
                // children.
                fatherOfElement.rightDepth = addedElement.leftDepth;
                addedElement.leftDepth = 1 + fatherOfElement.getMaxDepth();
                if (fatherOfElement.parent == null) {

                    addedElement.parent = null;

                    fatherOfElement.right = addedElement.left;
                    addedElement.left = fatherOfElement;

                }
                else {

                    boolean firstTime = true;
                    fatherOfForeFather = fatherOfElement.parent;
                    foreFatherOfElement = addedElement;
                    do {

                        if (fatherOfForeFather.left ==
                            foreFatherOfElement.parent) {

                            // if it is a left tree
                            depth = fatherOfForeFather.leftDepth;
                            if (firstTime) {
                                fatherOfForeFather.leftDepth =
                                        1 +
                                        foreFatherOfElement.
                                        getMaxDepth();
                                firstTime = false;
                            }
                            else {
                                fatherOfForeFather.leftDepth =
                                        1 +
                                        foreFatherOfElement.parent.
                                        getMaxDepth();
                            }
                            depth2 = fatherOfForeFather.leftDepth;
                        }
                        else {

                            // if it is a right tree
                            depth = fatherOfForeFather.rightDepth;
                            if (firstTime) {
                                fatherOfForeFather.rightDepth =
                                        1 +
                                        foreFatherOfElement.
                                        getMaxDepth();
                                firstTime = false;
                            }
                            else {
                                fatherOfForeFather.rightDepth =
                                        1 +
                                        foreFatherOfElement.parent.
                                        getMaxDepth();
                            }
                            depth2 = fatherOfForeFather.rightDepth;
                        }

                        fatherOfForeFather = fatherOfForeFather.
                                             parent;
                        foreFatherOfElement = foreFatherOfElement.
                                              parent;
                    }
                    while (depth != depth2 && fatherOfForeFather != null);

                    fatherOfForeFather = fatherOfElement.parent;

                    if (fatherOfForeFather.left == fatherOfElement) {

                        // if it is a left tree
                        fatherOfForeFather.left = addedElement;
                        fatherOfElement.right = addedElement.left;
                        addedElement.left = fatherOfElement;
                    }

                    if (fatherOfForeFather.right == fatherOfElement) {

                        // if it is a right tree
                        fatherOfForeFather.right = addedElement;
                        fatherOfElement.right = addedElement.left;
                        addedElement.left = fatherOfElement;
                    }

                    addedElement.parent = fatherOfForeFather;
                }

                fatherOfElement.parent = addedElement;
                if (fatherOfElement.right != null) {

                    fatherOfElement.right.parent = fatherOfElement;
                }
            }
        }

        // Rotations at the top give the tree a new root, so top is found again by climbing the
        // parent links.
        while (fatherOfElement.parent != null) {

            fatherOfElement = fatherOfElement.parent;
        }

        top = fatherOfElement;
    }
    //--------------------------------------------------------------------------

    /* (non-Javadoc)
    * @see java.util.Iterator#hasNext()
    */
    public boolean hasNext() {

        // Asks for the successor of the last returned node without moving the cursor; before the
        // first next, iterator is null and this checks whether the tree has any node.
        return nextNode(iterator) != null;
    }

    /* (non-Javadoc)
    * @see java.util.Iterator#next()
    */
    public Object next() throws NoSuchElementException {

        // The first call starts from the leftmost node; later calls advance from the node last
        // returned.
        if (!this.iterationStarted) {

            this.iterationStarted = true;
            this.iterator = nextNode(null);
        }
        else {

            this.iterator = nextNode(this.iterator);
        }

        if (this.iterator == null) {

            throw new NoSuchElementException("No more elements.");
        }

        return this.iterator.value;
    }
    //--------------------------------------------------------------------------

    /* (non-Javadoc)
    * @see java.util.Iterator#remove()
    */
    public void remove() throws UnsupportedOperationException {

        throw new UnsupportedOperationException(
                "The remove operation is not supported.");
    }
    //--------------------------------------------------------------------------

    // ################################### Private methods #####################
    /**
     * Method that returns the next Node of the given node.
     *
     * @param element The current element to advance from.
     * @return The next Node.
     */
    private Node nextNode(Node element) {

        // In-order successor through parent links: null gives the leftmost node of the tree (null
        // if empty), a node with a right child gives the leftmost node of that subtree, and
        // otherwise the walk climbs while coming from a right child and returns the first ancestor
        // reached from its left, or null at the end.
        Node foreFatherOfElement = null;

        if (element == null) {

            // the currentNode was never set.
            foreFatherOfElement = top;

            if (foreFatherOfElement != null) {

                while (foreFatherOfElement.left != null) {

                    foreFatherOfElement = foreFatherOfElement.left;
                }
            }

            return foreFatherOfElement;
        }

        foreFatherOfElement = element;
        if (foreFatherOfElement.right != null) {

            // if it has a right child
            foreFatherOfElement = foreFatherOfElement.right;
            while (foreFatherOfElement.left != null) {

                foreFatherOfElement = foreFatherOfElement.left;
            }

            return foreFatherOfElement;
        }

        Node fatherOfForeFather = foreFatherOfElement.parent;
        while (fatherOfForeFather != null) {

            if (fatherOfForeFather.right != foreFatherOfElement) {

                // if you've came from left
                break;
            }
            else {

                // you came from right
                foreFatherOfElement = fatherOfForeFather;
                fatherOfForeFather = foreFatherOfElement.
                                     parent;
            }
        }

        return fatherOfForeFather;
    }
}
