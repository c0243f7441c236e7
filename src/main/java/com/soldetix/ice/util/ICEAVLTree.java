/*
 * Keeps String-keyed values in a self-balancing binary search tree ordered by case-insensitive key
 * comparison, and serves as a single-pass Iterator over the values in that order. put descends to
 * a free leaf position, walks back up adjusting each ancestor's balance, and hands the first node
 * whose balance reaches 2 or -2 to doBalance, which picks one of four rotations that relink child
 * and parent pointers and may replace root. hasNext and next share the iterator and nextNode
 * fields: hasNext computes and caches the in-order successor, and next consumes that cache.
 */
package com.soldetix.ice.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class implements an AVL tree that iterates over its values in key order.
 */

public class ICEAVLTree implements Iterator {
    // inner class

    /**
     * Class used to hold the tree nodes
     */
    public class AVLNode {
        private String key;

        public Object getValue() {
            return value;
        }

        private Object value;
        AVLNode parent = null;
        AVLNode left = null;
        AVLNode right = null;
        /**
         * Height of the right subtree minus height of the left; once put returns it is between -1
         * and 1, and 2 or -2 exists only while a rotation is pending.
         */
        int balance = 0;

        AVLNode(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String toString() {
            String value = "(";
            if (left != null)
                value += left.toString();
            else
                value += "[null]";
            value += " [" + key + "{" + balance + "}] ";
            if (right != null)
                value += right.toString();
            else
                value += "[null]";
            value += ")";
            return value;

        }
    }

    // internal Class ends

    private AVLNode root = null;

    private static final int LEFT = 1;

    private static final int RIGHT = 2;

    /**
     * Insert the key and the value in the Tree
     *
     * @param key
     * @param value
     */
    public void put(String key, Object value) {
        if (root == null) {
            root = new AVLNode(key, value);
            return;
        }
        AVLNode node = new AVLNode(key, value);
        AVLNode current = root;
        int balance = 0;
        while (node.parent == null) {
            // Goes left when the current key is empty, or when the new key is non-empty and not
            // greater than the current one ignoring case; so a key equal to an existing one is
            // placed in its left subtree, and an empty key is ordered after every non-empty key.
            if ("".equals(current.key) || !"".equals(key) && current.key.compareToIgnoreCase(key) >= 0) {
                if (current.left == null) {
                    current.left = node;
                    node.parent = current;
                    balance = -1;
                } else {
                    current = current.left;
                }
            } else {
                if (current.right == null) {
                    current.right = node;
                    node.parent = current;
                    balance = 1;
                } else {
                    current = current.right;
                }
            }
        }
        // check if the tree is balanced;
        while (true) {
            current.balance += balance;
            // At 0 the subtree height did not change, so no ancestor is affected; at 2 or -2 this
            // node must be rotated; otherwise the height grew and the change passes to the parent.
            if (current.balance == 0 || current.balance == 2 || current.balance == -2) {
                break;
            }
            if (current.parent == null) {
                break;
            }
            if (current.parent.left == current) {
                balance = -1;
            } else {
                balance = 1;
            }
            current = current.parent;
        }
        // At most one rotation is done per put; afterwards the rotated subtree has its height from
        // before the insert, so no ancestor needs updating.
        if (current.balance == 2 || current.balance == -2) {
            doBalance(current);
        }
    }

    /**
     * A left-heavy node whose left child also leans left needs a single rotation, and one whose
     * left child leans right needs a double one; the right side mirrors this. Example from main:
     * inserting x, m, d leaves x at -2 with m at -1, so rotateLeftLeft makes m the root over d and
     * x.
     */
    private void doBalance(AVLNode unbalanced) {
        AVLNode b = null;
        AVLNode c = null;
        if (unbalanced.balance == -2) {
            b = unbalanced.left;
            if (b.balance == -1) {
                c = b.left;
                rotateLeftLeft(unbalanced, b, c);
            } else {
                c = b.right;
                rotateLeftRight(unbalanced, b, c);
            }
        } else {
            b = unbalanced.right;
            if (b.balance == -1) {
                c = b.left;
                rotateRightLeft(unbalanced, b, c);
            } else {
                c = b.right;
                rotateRightRight(unbalanced, b, c);
            }
        }
    }

    /**
     * Single right rotation: b, the left child of a, takes a's place and a becomes b's right
     * child, taking b's former right subtree y as its left; both end balanced.
     */
    private void rotateLeftLeft(AVLNode a, AVLNode b, AVLNode c) {
        AVLNode p = a.parent;
        int direction = RIGHT; // equivalent with IF ROOT
        if (p != null)
            if (p.left == a) {
                direction = LEFT;
            }
        AVLNode x = a.right;
        AVLNode y = b.right;

        a.left = y;
        a.right = x;

        b.left = c;
        b.right = a;

        a.balance = 0;
        b.balance = 0;

        b.parent = a.parent;
        c.parent = b;
        a.parent = b;

        if (x != null)
            x.parent = a;
        if (y != null)
            y.parent = a;
        if (p == null)
            root = b;
        else if (direction == LEFT)
            p.left = b;
        else p.right = b;

    }

    /**
     * Double rotation: b's right child c rises to a's place with b on its left and a on its right,
     * and c's left and right subtrees go to b's right and a's left.
     */
    private void rotateLeftRight(AVLNode a, AVLNode b, AVLNode c) {
        AVLNode p = a.parent;
        int direction = RIGHT; // equivalent with IF ROOT
        if (p != null)
            if (p.left == a) {
                direction = LEFT;
            }

        AVLNode x = c.left;
        AVLNode y = c.right;

        c.left = b;
        c.right = a;

        b.right = x;
        a.left = y;

        // New balances follow which side of c was taller: c at 1 leaves b at -1 and a at 0, c at
        // -1 leaves a at 1 and b at 0, and c at 0 (c is the new leaf) leaves both at 0.
        b.balance = c.balance == 1 ? -1 : 0;
        a.balance = c.balance == -1 ? 1 : 0;
        c.balance = 0;

        c.parent = a.parent;
        b.parent = c;
        a.parent = c;

        if (x != null)
            x.parent = b;
        if (y != null)
            y.parent = a;

        if (p == null)
            root = c;
        else if (direction == LEFT)
            p.left = c;
        else p.right = c;
    }

    /**
     * Mirror of rotateLeftRight: b is a's right child leaning left, and its left child c rises
     * with a on its left and b on its right.
     */
    private void rotateRightLeft(AVLNode a, AVLNode b, AVLNode c) {
        AVLNode p = a.parent;
        int direction = RIGHT; // equivalent with IF ROOT
        if (p != null)
            if (p.left == a) {
                direction = LEFT;
            }

        AVLNode x = c.left;
        AVLNode y = c.right;

        c.right = b;
        c.left = a;

        a.right = x;
        b.left = y;

        b.balance = c.balance == -1 ? 1 : 0;
        a.balance = c.balance == 1 ? -1 : 0;
        c.balance = 0;

        c.parent = a.parent;
        b.parent = c;
        a.parent = c;

        if (x != null)
            x.parent = a;
        if (y != null)
            y.parent = b;

        if (p == null)
            root = c;
        else if (direction == LEFT)
            p.left = c;
        else p.right = c;
    }

    /**
     * Mirror of rotateLeftLeft: b, the right child of a, takes a's place and a becomes b's left
     * child, taking b's former left subtree y.
     */
    private void rotateRightRight(AVLNode a, AVLNode b, AVLNode c) {
        AVLNode p = a.parent;
        int direction = RIGHT; // equivalent with IF ROOT
        if (p != null)
            if (p.left == a) {
                direction = LEFT;
            }

        AVLNode x = a.left;
        AVLNode y = b.left;

        a.right = y;
        a.left = x;

        b.right = c;
        b.left = a;

        a.balance = 0;
        b.balance = 0;

        b.parent = a.parent;
        c.parent = b;
        a.parent = b;

        if (x != null)
            x.parent = a;
        if (y != null)
            y.parent = a;
        if (p == null)
            root = b;
        else if (direction == LEFT)
            p.left = b;
        else p.right = b;
    }

    public String toString() {
        if (root == null) {
            return "Empty tree";
        }
        return root.toString();
    }

    /**
     * The main test method
     *
     * @param args
     */
    public static void main(String args[]) {
        System.out.println("Check the AVLTree implementation: ");
        ICEAVLTree tree = new ICEAVLTree();
        System.out.println(tree.toString());
        tree.put("x", "x");
        System.out.println(tree.toString());
        tree.put("m", "m");
        System.out.println(tree.toString());
        tree.put("d", "d");
        System.out.println(tree.toString());
        tree.put("g", "g");
        System.out.println(tree.toString());
        tree.put("n", "n");
        System.out.println(tree.toString());
        tree.put("p", "p");
        System.out.println(tree.toString());
        tree.put("h", "h");
        System.out.println(tree.toString());
        System.out.print("Final result:");
        while (tree.hasNext()) {
            System.out.print(tree.next().toString());
        }
    }

    /**
     * iterator is the node last returned by next (null before the first call), and nextNode caches
     * its successor so repeated hasNext calls do not advance.
     */
    AVLNode iterator = null;
    AVLNode nextNode = null;

    /**
     * Before any next call the successor is the leftmost node; otherwise it is the leftmost node
     * of the right subtree, or else the first ancestor reached from a left child. Throws
     * NoSuchElementException when none exists, leaving nextNode null.
     */
    private void setNextNode() {
        //in case of hasNext called multiple times before next
        if (nextNode != null)
            return;
        //in case next is called first
        if (iterator == null) {
            nextNode = root;
            AVLNode current = root;
            while (current != null) {
                nextNode = current;
                current = current.left;
            }
        } else {
            nextNode = iterator;
            //check if the node has a right child
            if (nextNode.right == null) {
                while (nextNode.parent != null && nextNode.parent.right == nextNode) {
                    nextNode = nextNode.parent;
                }
                nextNode = nextNode.parent;
            } else {
                nextNode = nextNode.right;
                while (nextNode.left != null) {
                    nextNode = nextNode.left;
                }
            }
        }
        if (nextNode == null)
            throw new NoSuchElementException();
    }

    public boolean hasNext() {
        try {
            setNextNode();
        } catch (NoSuchElementException e) {
        }     // we intercept this situation to provide functionality for 'hasNext' invocation.
        return nextNode != null;
    }

    /**
     * Uses the successor cached by hasNext if present, else computes it, which throws
     * NoSuchElementException past the end; clearing the cache makes the following call advance
     * from the node just returned.
     */
    public Object next() {
        if (nextNode == null)
            setNextNode();
        iterator = nextNode;
        nextNode = null;
        return iterator.getValue();
    }

    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("The remove operation is not supported.");
    }
}
