/*
 * Builds the GraphViz attribute list for one node of a metric tree. Continuation notes get a gray
 * fill, and sounding notes show their note name. Silences and keys without a note show an empty
 * label. When showNodeNumber is set, every label starts with the node number in parentheses.
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.tree.ExportTreeException;
import es.ua.dlsi.tree.IKey;
import es.ua.dlsi.tree.ITree;

/**
 * Exports key to GraphViz with note names in the nodes and without propagation
 */
public class MetricTreeKeyNoteNamesNoPropagationGraphVizExporter implements IGraphvizTreeExporterKeyVisitor {
    private boolean showNodeNumber;

    /**
     * Constructor
     * @param showNodeNumber Whether the node number is shown in the label
     */
    public MetricTreeKeyNoteNamesNoPropagationGraphVizExporter(boolean showNodeNumber) {
        this.showNodeNumber = showNodeNumber;
        if (this.showNodeNumber) {
        }
    }

    /**
     * For example, with numbering on, node 7 holding a continued note named C gives
     * [fillcolor=gray,label="(7)C"]; followed by a newline.
     */
    public String visitKey(ITree node, IKey key) throws ExportTreeException {
        MetricTreeKey treeKey = (MetricTreeKey) key;
        if (treeKey != null && treeKey.getNote() != null) {
            StringBuffer output = new StringBuffer();
            output.append('[');
            // The trailing comma lets the label attribute follow directly in the same attribute
            // list.
            if (treeKey.isContinuation()) {
                output.append("fillcolor=gray,");
            }
            if (!treeKey.getNote().isSilence()) {
                if (showNodeNumber) output.append("label=\"("+node.getNodeNumber()+")");
                else output.append("label=\"");
                output.append(treeKey.getNote().getNoteName());
            } else {
                if (showNodeNumber) output.append("label=\"("+node.getNodeNumber()+")");
                else output.append("label=\"");
            }
            output.append("\"");
            output.append("];\n");
            return output.toString();
        } else {
            // A null key or a key without a note still gets a label, so the node is drawn without
            // text.
            if (showNodeNumber) return "[label=\"("+node.getNodeNumber()+")\"];\n";
            else return "[label=\"\"];\n";
        }
    }
}
