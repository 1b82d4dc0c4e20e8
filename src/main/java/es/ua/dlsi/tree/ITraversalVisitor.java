/*
 * Receives the keys of a tree from TreeTraversal, with the start and end of each subtree, and
 * gives back what it collected.
 */
package es.ua.dlsi.tree;

public interface ITraversalVisitor {
    void startTree();
    void visitKey(IKey key) throws TreeException;
    void endTree();
    /** @return The result of the traversal */
    Object getCollectedData();
}
