/*
 * A node of a tree as traversals and exporters see it: its key, its children and the child whose
 * key was promoted to it. Implemented by Tree and by SuffixTreeUkkonen.
 */
package es.ua.dlsi.tree;

import java.util.Iterator;

public interface ITree {
    /** @return true when the node holds no key */
    boolean isEmpty();
    /** @return true when the node has no children */
    boolean isLeaf();
    IKey getKey();
    /** @return The children, each an ITree */
    Iterator getChildrenIterator();
    int getNumChildren();
    /** @return The child whose key was propagated to this node, or null */
    ITree getPropagatedFrom();
    /** @return A number that identifies the node in exports */
    int getNodeNumber();
}
