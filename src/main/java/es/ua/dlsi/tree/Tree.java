/*
 * A general tree node: a key, an ordered list of children, the parent and the previous sibling.
 * Nodes are compared by identity. It is the base of the metric, song, polyphonic and trie trees.
 */
package es.ua.dlsi.tree;

import java.util.Iterator;
import java.util.Vector;

public class Tree implements ITree {
    /** Counts the nodes created, to number them */
    private static int createdNodes = 0;

    /** The previous sibling, set by addChild */
    protected Tree leftSibling;
    /** The child whose key was promoted to this node */
    protected Tree propagatedFrom;

    private Tree parent;
    private IKey key;
    private Vector children = new Vector();
    private int nodeNumber;

    /**
     * Creates a node without key nor children
     * @param pParent The parent node, or null for a root
     */
    public Tree(Tree pParent) {
        parent = pParent;
        nodeNumber = createdNodes++;
    }

    public IKey getKey() {
        return key;
    }

    public void setKey(IKey pKey) {
        key = pKey;
    }

    public Tree getParent() {
        return parent;
    }

    public Tree getChild(int i) {
        return (Tree) children.get(i);
    }

    public int getNumChildren() {
        return children.size();
    }

    public Iterator getChildrenIterator() {
        return children.iterator();
    }

    /**
     * Appends a child, which gets this node as its parent and the former last child as its left sibling
     */
    public void addChild(Tree child) throws TreeException {
        child.parent = this;
        child.leftSibling = children.isEmpty() ? null : getChild(children.size() - 1);
        children.add(child);
    }

    public void removeChild(int i) {
        children.remove(i);
    }

    /** Removes all the children; the node keeps its key */
    public void removeChildren() {
        children.clear();
    }

    /** Removes the key and all the children */
    public void clear() {
        key = null;
        children.clear();
    }

    public boolean isEmpty() {
        return key == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    /** @return The distance to the root (0 for the root) */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    /** @return The height of the subtree below this node (0 for a leaf) */
    public int getDepth() {
        int depth = 0;
        for (int i = 0; i < children.size(); i++) {
            depth = Math.max(depth, getChild(i).getDepth() + 1);
        }
        return depth;
    }

    public ITree getPropagatedFrom() {
        return propagatedFrom;
    }

    public int getNodeNumber() {
        return nodeNumber;
    }

    /** Drops the links to other nodes */
    public void destroy() {
        parent = null;
        leftSibling = null;
        propagatedFrom = null;
        children.clear();
    }
}
