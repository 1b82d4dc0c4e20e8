/*
 * Builds a GraphViz record label for a metric tree node. The fields, joined by '|', are the note
 * name, its melodic analysis, the propagated chord's key and the chord text. The chord's tonal
 * function picks the fill colour, and continuation notes are drawn dashed. Optional attributes are
 * appended after the closing quote of the label, so absent ones leave no trace.
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.model.ChordChange;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.tree.ExportTreeException;
import es.ua.dlsi.tree.IKey;
import es.ua.dlsi.tree.ITree;

/**
 * Exports key to GraphViz with note names, melodic analysis and propagated chords in the nodes
 */
public class MetricTreeKeyTonalAnalysisNoPropagationGraphVizExporter implements IGraphvizTreeExporterKeyVisitor {
    /**
     * Constructor
     */
    public MetricTreeKeyTonalAnalysisNoPropagationGraphVizExporter() {
    }


    /**
     * For example, a note with an analysis under a tonic chord yields [label =
     * "{name|analysis|key|chord}", fillcolor=green1]; followed by a newline.
     */
    public String visitKey(ITree n, IKey key) throws ExportTreeException {
        StringBuffer output = new StringBuffer();
        boolean dashed = false;
        String fillColor = null;
        output.append('[');
        // The braces make GraphViz treat the '|'-separated parts as record fields.
        output.append("label = \"{");
        MetricTreeKey keyValue = (MetricTreeKey) key;
        if (keyValue.getNote() != null) {
            Note note = keyValue.getNote();
            // Continuation is only checked when a note is present.
            if (keyValue.isContinuation())
                dashed = true;
            if (!note.isSilence()) {
                output.append(note.getNoteName());
                if (note.getMelodicAnalysis() != null) {
                    output.append('|');
                    output.append(note.getMelodicAnalysis());

                }
            }
        }
        ChordChange propagatedChord = keyValue.getPropagatedChord();
        if (propagatedChord != null) {
            // When the note is silent or absent, this leading separator leaves the first record
            // field empty.
            output.append('|');
            output.append(propagatedChord.getKeyChange().toString());
            output.append('|');
            output.append(propagatedChord.toStringWithoutTime());
            // Functions other than 'T', 'S' or 'D' leave fillColor null, so no fill attribute is
            // written.
            switch (propagatedChord.getTonalFunction()) {
                case 'T': fillColor = "green1"; break;
                case 'S': fillColor = "yellow1"; break;
                case 'D': fillColor = "red1"; break;
            }
        }

        output.append("}\"");
        if (fillColor != null) {
            output.append(", fillcolor=");
            output.append(fillColor);
        }
        if (dashed) {
            output.append(", style=dashed");
        }
        output.append("];\n");

        return output.toString();
    }
}
