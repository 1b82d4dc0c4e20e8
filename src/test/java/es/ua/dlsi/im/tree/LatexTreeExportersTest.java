/*
 * The LaTeX tree exporters (qtree of a metric tree, of the measures of a binary measure
 * tree, a MusiXTeX score with its tree, TreeTeX), the written text read back.
 */
package es.ua.dlsi.im.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.tree.TreeTexExporter;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LatexTreeExportersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // 4/4 (the notated version reads 4/4 whatever the meter): G quarter, G eighth, F# eighth, G half | A whole
    private static final String BAR1 = "\\leaf{\\small $G5$}\n\\leaf{\\small $G5$}\n\\leaf{\\small $Fs5$}\n\\branch{2}{+}\n"
            + "\\branch{2}{+}\n\\leaf{\\small $G5$}\n\\branch{2}{+}\n";
    private static final String BAR2 = "\\leaf{\\small $A5$}\n";

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void exportersWriteEachBarTree() throws Exception {
        // qtree of the metric tree, one figure per bar
        File qtree = folder.newFile("qtree.tex");
        new QTreeExporter().exportTree(qtree, new MetricTree(MetricTreeTest.melody(), false));
        String text = read(qtree);
        assertTrue(text.startsWith("\\documentclass{article}") && text.contains("\\usepackage[noeepic]{qtree}"));
        assertTrue(text, text.contains("\\begin{center}\\leaf{\\small 67}\n\\leaf{\\small 67}\n\\leaf{\\small 66}\n\\branch{2}{-}\n"
                + "\\branch{2}{-}\n\\qobitree\\caption{Subtree 1}"));
        assertTrue(text, text.contains("\\begin{center}\\leaf{\\small 67}\n\\qobitree\\caption{Subtree 2}"));

        // the measures of the binary tree of the notated voice
        int q = MetricTreeTest.Q;
        Song song = MetricTreeTest.song(4, 4, 67, q, 67, q / 2, 66, q / 2, 67, 2 * q, 69, 4 * q);
        song.constructNotatedVersion(16);
        TreeSong treeSong = new TreeSong(null);
        treeSong.populate(song.getVoice(0), 1, 2);
        File measures = folder.newFile("measures.tex");
        new QTreeMeasuresExporter().exportVoiceMeasures(measures, treeSong, 1, 2, "Melody");
        text = read(measures);
        // one figure per measure, not nested in another
        assertTrue(text, text.contains("\\begin{document}\nMelody\n\\begin{figure}\n\\caption{ MEASURE no.1}\n"
                + BAR1 + "\\qobitree\n\\end{figure}\n\\begin{figure}\n\\caption{ MEASURE no.2}\n" + BAR2 + "\\qobitree\n\\end{figure}"));

        // the score and the tree of its first voice
        File score = folder.newFile("score.tex");
        new QTreeMusixTexExporter().exportSongAndTree(score, song, 1);
        text = read(score);
        assertTrue(text, text.contains("\\usepackage{musixtex}") && text.contains("\\hu{")
                && text.indexOf("\\wh{") < text.indexOf("\\end{music}\n\\begin{figure}"));
        assertTrue(text, text.contains(BAR1 + BAR2 + "\\branch{2}{+}\n\\qobitree"));

        // TreeTeX: root child i under caption i
        File treeTex = folder.newFile("treetex.tex");
        new TreeTexExporter().exportTree(treeTex, new MetricTree(MetricTreeTest.melody(), false));
        text = read(treeTex);
        assertTrue(text, text.contains("\\begin{Tree}\n\\node{\\external\\cntr{67}}\n\\node{\\external\\cntr{67}}\n"
                + "\\node{\\external\\cntr{66}}\n\\node{\\cntr{-}}\n\\node{\\cntr{-}}\n\n\\end{Tree}\n\\usebox{\\TeXTree}\n"
                + "\\caption{Child no.0}"));
        assertTrue(text, text.contains("\\begin{Tree}\n\\node{\\external\\cntr{67}}\n\n\\end{Tree}\n\\usebox{\\TeXTree}\n"
                + "\\caption{Child no.1}"));
    }
}
