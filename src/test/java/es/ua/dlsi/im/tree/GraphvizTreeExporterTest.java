/*
 * Graphviz export of a metric tree with each key visitor, the dot text read back.
 */
package es.ua.dlsi.im.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.ua.dlsi.im.model.Song;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphvizTreeExporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A value is either a quoted string with no quote inside it or a bare run of word characters
     * and dots.
     */
    private static final String VALUE = "(\"[^\"]*\"|[\\w.]+)";
    /**
     * The whole bracket content must be comma-separated name = value pairs, with an optional
     * trailing comma, so a stray quote or bracket inside a label makes the node line fail to
     * match.
     */
    private static final Pattern ATTRIBUTES = Pattern.compile("\\s*\\w+\\s*=\\s*" + VALUE + "(\\s*,\\s*\\w+\\s*=\\s*" + VALUE + ")*\\s*,?\\s*");
    /**
     * A node statement looks like 3[label = "x"]; the id may be negative.
     */
    private static final Pattern NODE = Pattern.compile("(-?\\d+)\\[(.*)\\];");
    private static final Pattern EDGE = Pattern.compile("(-?\\d+) -> (-?\\d+)\\[(.*)\\];");
    private static final Pattern LABEL = Pattern.compile("label\\s*=\\s*\"([^\"]*)\"");

    /** Reads a written dot file back: every statement must parse; returns "label" or "label fillcolor" per node, in order */
    private List<String> readBack(File file, int nodes, int edges, int propagations) throws Exception {
        List<String> labels = new ArrayList<String>();
        Set<String> ids = new HashSet<String>();
        int treeEdges = 0, dashed = 0;
        for (String line : Files.readAllLines(file.toPath())) {
            Matcher node = NODE.matcher(line), edge = EDGE.matcher(line);
            if (edge.matches()) {
                // Both ends of an edge must already have been declared by earlier node lines, so
                // the exporter must write each node before any edge that uses it.
                assertTrue(line, ids.contains(edge.group(1)) && ids.contains(edge.group(2)));
                // Edges whose attributes mention dashed are counted as propagation links, and all
                // other edges as tree edges.
                if (edge.group(3).contains("dashed")) dashed++; else treeEdges++;
            } else if (node.matches()) {
                assertTrue(line, ATTRIBUTES.matcher(node.group(2)).matches());
                ids.add(node.group(1));
                Matcher label = LABEL.matcher(node.group(2));
                assertTrue(line, label.find());
                // Only an unquoted fillcolor word is captured and appended to the label after a
                // space.
                Matcher fill = Pattern.compile("fillcolor=(\\w+)").matcher(node.group(2));
                labels.add(label.group(1) + (fill.find() ? " " + fill.group(1) : ""));
            } else {
                // Any line that is neither a node nor an edge must be one of the fixed framing
                // statements, so unexpected output fails the test.
                assertTrue(line, line.equals("}") || line.startsWith("digraph g {") || line.startsWith("subgraph cluster0 {label = \"")
                        || line.equals("edge [dir = none];"));
            }
        }
        assertEquals(nodes, labels.size());
        assertEquals(edges, treeEdges);
        assertEquals(propagations, dashed);
        return labels;
    }

    @Test
    public void eachKeyVisitorWritesDotThatReadsBack() throws Exception {
        Song song = MetricTreeTest.melody();
        song.calculateNotesIntervalFromKey();
        MetricTree tree = new MetricTree(song, false);
        tree.bottomUpPropagation(MetricTree.PROPAGATION_CHORD_CHANGES);
        // Both propagations run on the same tree, so every exporter below sees the chords and the
        // propagated notes together.
        tree.bottomUpPropagation(MetricTree.ALWAYS_LEFT);
        // preorder: root, bar 1, G, beat 2, G, F#, bar 2
        IGraphvizTreeExporterKeyVisitor[] visitors = {null, new MetricTreeKeyIntervalFromTonicGraphVizExporter(),
            new MetricTreeKeyNoteNameGraphVizExporter(), new MetricTreeKeyNoteNamesNoPropagationGraphVizExporter(false),
            new MetricTreeKeyTonalAnalysisNoPropagationGraphVizExporter()};
        String[] labels = {
            "|0| coral1,|0| coral1,|0| coral1,|0| coral1,|0| coral1,|11| gray,|0| coral1",
            "0,0,0,0,0,11,0",
            "G5,G5,G5,G5,G5,F#5,G5",
            "G5,G5,G5,G5,G5,F#5,G5",
            "{G5},{G5|GM|I,T} green1,{G5|GM|I,T} green1,{G5|GM|I,T} green1,{G5|GM|I,T} green1,{F#5|GM|I,T} green1,{G5|GM|V,D} red1"};
        for (int i = 0; i < visitors.length; i++) {
            File file = folder.newFile("tree" + i + ".dot");
            // A null entry tests the exporter's default constructor.
            GraphvizTreeExporter exporter = visitors[i] == null ? new GraphvizTreeExporter() : new GraphvizTreeExporter(visitors[i]);
            exporter.exportTree(file, tree, "melody");
            // Every export must give 7 nodes, 6 tree edges and 3 dashed propagation edges; only
            // the labels change with the visitor.
            assertEquals(labels[i], String.join(",", readBack(file, 7, 6, 3)));
        }
    }

    @Test
    public void nodeNumbersKeepTheLabelsValid() throws Exception {
        // In 2/4, a G quarter followed by a quarter rest gives a root, one bar and two leaves, so
        // 4 nodes and 3 edges; no propagation is run, so no dashed edges appear.
        MetricTree tree = new MetricTree(MetricTreeTest.song(2, 4, 67, MetricTreeTest.Q, -1, MetricTreeTest.Q), false);
        File file = folder.newFile("numbers.dot");
        new GraphvizTreeExporter(new MetricTreeKeyNoteNamesNoPropagationGraphVizExporter(true)).exportTree(file, tree);
        es.ua.dlsi.tree.Tree bar = tree.getChild(0);
        // With true, each label is prefixed by its node number in parentheses; the rest leaf adds
        // nothing after its number.
        String expected = "(" + tree.getNodeNumber() + "),(" + bar.getNodeNumber() + "),(" + bar.getChild(0).getNodeNumber()
                + ")G5,(" + bar.getChild(1).getNodeNumber() + ")";
        assertEquals(expected, String.join(",", readBack(file, 4, 3, 0)));
    }
}
