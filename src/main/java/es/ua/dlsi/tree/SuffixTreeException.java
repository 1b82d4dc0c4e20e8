/*
 * Raised when a suffix tree cannot be built.
 */
package es.ua.dlsi.tree;

public class SuffixTreeException extends Exception {
    public SuffixTreeException(String message) {
        super(message);
    }
}
