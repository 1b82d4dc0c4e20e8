/*
 * Checked exception carrying only a message, declared by the TreeTraversal walks.
 */
package es.ua.dlsi.tree;

public class TreeException extends Exception {
    public TreeException(String message) {
        super(message);
    }
}
