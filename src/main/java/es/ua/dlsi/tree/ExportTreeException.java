/*
 * Raised when a tree cannot be exported.
 */
package es.ua.dlsi.tree;

public class ExportTreeException extends Exception {
    public ExportTreeException(Exception cause) {
        super(cause);
    }
}
