/*
 * Prints a traversal to standard output, one line each for '(' opening a subtree, the key's
 * toString, and ')' closing it; it collects no data.
 */
package es.ua.dlsi.tree;

public class SystemOutPrinterTraversalVisitor implements ITraversalVisitor{
    public void startTree() {
        System.out.println('(');
    }

    public void visitKey(IKey key) {
        System.out.println(key.toString());
    }

    public void endTree() {
        System.out.println(')');
    }

    public Object getCollectedData() {
        return null;
    }
}
