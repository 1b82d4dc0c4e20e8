/*
 * Writes a tree to a file in some output format.
 */
package es.ua.dlsi.tree;

import java.io.File;

public interface ITreeExporter {
    void exportTree(File file, ITree tree) throws ExportTreeException;
}
