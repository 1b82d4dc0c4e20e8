package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.tree.ExportTreeException;
import es.ua.dlsi.tree.IKey;
import es.ua.dlsi.tree.ITree;

/**
 * An implementation for visualizing to a file a metric tree using GraphViz.
 * The representation comprises:
 * <ul>
 * <li>If the node contracts a previous node, it is colored in gray</li>
 * <li>The label of the node is only the semitone from tonic interval per node
 * </ul>
 * Usage: 
 * GraphvizTreeExporter exporter = new GraphvizTreeExporter(new MetricTreeKeyIntervalFromTonicGraphVizExporter());
 * exporter.exportTree(file, tree, label, 1000);
 */
public class MetricTreeKeyIntervalFromTonicGraphVizExporter implements IGraphvizTreeExporterKeyVisitor {
	/**
	 *  Generate the GraphVizTree representation of the specific {@link MetricTreeKey}.
	 *  @return the value of the {@link MetricTreeKey}
	 */
	@Override
	public String visitKey(ITree tree, IKey key) throws ExportTreeException{
		MetricTreeKey metricTreeKey = (MetricTreeKey) key;
		if (metricTreeKey == null || metricTreeKey.getNote()==null) {
			return "[label=\"\"];\n";
		}
		else {
			StringBuffer res = new StringBuffer();
			res.append('[');
			if (metricTreeKey.isContinuation()) {
				res.append("fillcolor=gray,");
			}
			res.append("label=\"");
			if (!metricTreeKey.getNote().isSilence())
				try {
					res.append(metricTreeKey.getNote().getIntervalFromKey());
				} catch (IMException e) {
					throw new ExportTreeException(e);
				}
			res.append("\"];\n");
			return res.toString();
		}
	}
}
