/*
 * Supplies the DOT attribute text that GraphvizTreeExporter writes after each node id.
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.tree.ExportTreeException;
import es.ua.dlsi.tree.IKey;
import es.ua.dlsi.tree.ITree;

public interface IGraphvizTreeExporterKeyVisitor {
	public abstract String visitKey(ITree tree, IKey key)
			throws ExportTreeException;
}
