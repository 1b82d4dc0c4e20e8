/*
 * Writes trees as Graphviz DOT text. exportTree and exportTrees open the file and emit a digraph
 * with one cluster subgraph per tree, built by exportSubgraph. exportSubgraph calls exportSubTree,
 * which walks the tree recursively. Each node is written as its hashCode followed by the attribute
 * list from visit, then come parent-to-child edges and dashed propagation edges. visit defers to
 * the key visitor when one was given and otherwise formats by key type. Any exception during
 * writing reaches the caller as an ExportTreeException.
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.Logging;
import es.ua.dlsi.tree.ExportTreeException;
import es.ua.dlsi.tree.IKey;
import es.ua.dlsi.tree.ITree;
import es.ua.dlsi.tree.ITreeExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.logging.Logger;

public class GraphvizTreeExporter implements ITreeExporter {
	Logger logger = Logging.getLogger(GraphvizTreeExporter.class.getName()); 

	private static final String EMPTY_INTERNAL_NOTE_STRING = "+";
	/** Visitor to visit the node keys. If null, use default visitor. */
	private IGraphvizTreeExporterKeyVisitor keyVisitor = null;
	private static int subtreeNumber = 0;
	/**
	 * Indexed by a note's interval from the key in visit, so that interval must lie in 0..11.
	 */
	private static final String[] COLORS = {
		"coral1",
		"pink1",
		"orange1",
		"beige",
		"gold1",
		"yellow1",
		"green1",
		"cyan1",
		"blue1",
		"blueviolet",
		"violetred1",
		"gray"
	};

	public GraphvizTreeExporter() {
	}

	public GraphvizTreeExporter(IGraphvizTreeExporterKeyVisitor keyVisitor) {
		this.keyVisitor = keyVisitor;
	}

	@Override
	public void exportTree(File file, ITree tree) throws ExportTreeException {
		exportTree(file,tree,"");
	}

	public StringBuffer exportSubgraph(ITree tree, String label, int maxDepth, int subTreeNumber) throws Exception {
		// The "cluster" prefix makes Graphviz draw the subgraph inside a labelled box.
		StringBuffer sb = new StringBuffer("subgraph cluster"+subTreeNumber +" {");	// numbering should vary for each subgraph
		sb.append("label = \""+label+"\";");
		// Record shapes split a label into fields at each '|', which visit uses to lay out note
		// data.
		sb.append("node [shape = record,height=.1, fontname=\"helvetica\",style=filled, fillcolor=white];\n");
        sb.append("edge [dir = none];\n");
		sb.append(exportSubTree(tree,0,maxDepth));
		sb.append("}");
		return sb;
	}


	/**
	 * tree and label are paired by index, so label needs at least as many entries as tree;
	 * searchedParticle is copied as is, so it must already hold valid DOT statements.
	 */
	public void exportTrees(File file, ITree[] tree, String[] label, int maxDepth, String searchedParticle) throws ExportTreeException {
		try (PrintStream ps = new PrintStream(new FileOutputStream(file))) {
			
			ps.println("digraph g {");
			int subTreeNumber = 0;
			for (int i = 0; i < tree.length; i++) {
				ps.println(exportSubgraph(tree[i], label[i], maxDepth,subTreeNumber ));
				subTreeNumber ++;
			}
			ps.append(searchedParticle); // add the searched particle to the graph
			ps.println("}");
			ps.close();
		} catch (Exception e) {
			throw new  ExportTreeException(e);
		}
	}


	public void exportTree(File file, ITree tree, String label, int maxDepth) throws ExportTreeException {
		try (PrintStream ps = new PrintStream(new FileOutputStream(file))) {

			ps.println("digraph g {");
			ps.println(exportSubgraph(tree, label, maxDepth, 0));			
			ps.println("}");
			ps.close();
		} catch (Exception e) {
			throw new  ExportTreeException(e);
		}
	}
	public void exportTree(File file, ITree tree, String label) throws ExportTreeException {
		exportTree(file, tree, label, Integer.MAX_VALUE);
	}
	protected String visit(ITree tree, IKey key) throws Exception {
		if (keyVisitor != null) return keyVisitor.visitKey(tree, key);
		// Formats counts with at most two decimals, e.g. 0.3333 prints as 0.33, using the default
		// locale's separators.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);
		if (key == null) {
			return "[label=\"\"];\n";
		} else if (key instanceof MetricTreeKey) {
			MetricTreeKey mtKey = (MetricTreeKey) key;
			if (mtKey.getNote()==null) return "[label=\"+\"];\n";
			else {

				StringBuffer res = new StringBuffer();

				res.append('[');
				// Contraction: double circle
				if (mtKey.isContinuation()) {
					// Two peripheries draw a double outline around continuation nodes.
					res.append("peripheries=2, ");
				}

				// Internal note color
				int iColour;

				if (!mtKey.getNote().isSilence())
				{
					// Key
					try {
						iColour = mtKey.getNote().getIntervalFromKey();
					} catch (IMException e) {
						throw new ExportTreeException(e);
					}
					res.append("fillcolor=");
					res.append(COLORS[iColour]);
					res.append(", ");
					res.append("label = \"");

					// Note and key
					res.append(mtKey.getNote().getName());
					res.append('|');
					res.append(iColour);
					res.append('|');
					// Melodic analysis rule
					if (mtKey.getMelodicAnalisisRule()!=null) {
						res.append(mtKey.getMelodicAnalisisRule());
					}
				}
				else
					res.append("label = \"");
				res.append("\"");
				res.append("];\n");
				return res.toString();
			}
		}
		else if (key instanceof PolyphonicSongTreeKey){

			PolyphonicSongTreeKey psKey = (PolyphonicSongTreeKey) key;
			if (psKey.getData()==null) return "[label=\"+\"];\n";
			else {

				StringBuffer res = new StringBuffer();

				res.append('[');

				res.append("label = \"");

				// Interval from key, count and normalized count
				float values [] = psKey.getIntervalsFromKeyCountWithPropagationConstants();
				if (psKey.getIntervalsFromKeyCountWithPropagationConstants() != null) {
					float valuesNormalized[] = psKey.getNormalizedIntervalsFromKeyCount();

					if (values!=null) {
						boolean first = true;
						// Only non-zero counts appear. Each becomes one record field with index,
						// count and normalized count on separate lines through DOT's \n escape,
						// e.g. values[7] = 1.5 shows 7, then 1.5, then its normalized count.
						for (int i = 0; i < 12; i++) {
							if (values[i] > 0) {
								if (first) first = false;
								else  res.append('|');
								
								res.append(i);
								res.append("\\n");
								res.append(nf.format(values[i]));
								res.append("\\n");
								res.append(nf.format(valuesNormalized[i]));
							}
						}
					}
				}
				res.append("\"");
				res.append("];\n");
				return res.toString();
			}
		}
		else {

			String strKeyLabel = key.toString();
			// Blank labels are replaced by "+" so the node still shows text.
			if (strKeyLabel.trim().length() == 0) strKeyLabel = EMPTY_INTERNAL_NOTE_STRING;

			StringBuffer strKey = new StringBuffer();
			strKey.append("[label=\""+ strKeyLabel + "\"");
			
			String color = key.getColor(); 
			if (color != null) {
				strKey.append(", fillcolor="+color);
			}
			strKey.append("];\n");  
			return strKey.toString();
		}
	}
	/**
	 * Nodes deeper than maxDepth are still written but without their children, so output reaches
	 * depth maxDepth + 1; e.g. maxDepth 0 writes the root and its direct children only.
	 */
	public StringBuffer exportSubTree(ITree currentTree, int depth, int maxDepth) throws Exception {
		StringBuffer res = new StringBuffer();
		if (currentTree.isEmpty() || (depth>maxDepth)) {	// last child
			// The hashCode is the DOT node id, so two tree objects with equal hash codes would be
			// drawn as one node.
			res.append(currentTree.hashCode());
			res.append(visit(currentTree,currentTree.getKey()));
		}
		else if (currentTree.isLeaf()) {
			res.append(currentTree.hashCode());
			res.append(visit(currentTree,currentTree.getKey()));
		}
		else {							// root or internal node
			res.append(currentTree.hashCode());
			res.append(visit(currentTree,currentTree.getKey()));
			for (Iterator itChildren = currentTree.getChildrenIterator(); itChildren.hasNext();) {
				ITree currentBranch = (ITree) itChildren.next();
				res.append(exportSubTree(currentBranch,depth+1, maxDepth));
				// The edge follows the child's subtree text; weight=100 asks Graphviz to keep
				// parent-child edges short and straight.
				res.append(currentTree.hashCode()+" -> "+currentBranch.hashCode()+"[weight=100];\n");
			}
			if (currentTree.getPropagatedFrom() != null) {
				// If the source tree is not written elsewhere in the file, Graphviz creates a bare
				// node for its id.
				res.append(currentTree.getPropagatedFrom().hashCode()+" -> "+currentTree.hashCode()+"[style=dashed, color=red, arrowhead = vee];\n");
			}
		}
		return res;
	}
}
