/*
 * The content of a tree node, as exporters print it.
 */
package es.ua.dlsi.tree;

public interface IKey {
    /** @return The text shown for the node */
    String getStringLabel();
    /** @return The fill colour of the node, or null for none */
    String getColor();
    /** @return true when the node has nothing to show */
    boolean isEmptyLabel();
}
