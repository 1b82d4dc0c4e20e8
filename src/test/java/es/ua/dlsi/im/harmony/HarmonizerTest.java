/*
 * Melodic note tagging on a MIDI melody the test writes, with notes longer than a quarter:
 * Harmonizer by the position of each piece in the bar, MetricTreeHarmonizer on the metric tree.
 */
package es.ua.dlsi.im.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.SongTest;
import es.ua.dlsi.im.tree.MetricTree;
import es.ua.dlsi.im.tree.MetricTreeKey;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HarmonizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** E5 D5 (halves) | E5 (whole) | C6 (whole) | C6 D6 (halves), in 4/4 */
    private Song melody(String name) throws Exception {
        return SongTest.midiSong(tmp.newFile(name), 4, null, new int[][]{{76, 0, 960}, {74, 960, 960},
                {76, 1920, 1920}, {84, 3840, 1920}, {84, 5760, 960}, {86, 6720, 960}});
    }

    @Test
    public void harmonizerTagsThePiecesBetweenStrongBeats() throws Exception {
        Harmonizer harmonizer = new Harmonizer(melody("h.mid"));
        harmonizer.tagNotes();
        // the whole notes are split at the third beat
        String types = "";
        for (Object o : harmonizer.hnotes)
            types += ((HNote) o).getType();
        assertEquals("RSRRRRSR", types);
        assertEquals(0.8, ((HNote) harmonizer.hnotes.get(1)).getConfidence(), 1e-9);
        assertEquals(0.9, ((HNote) harmonizer.hnotes.get(6)).getConfidence(), 1e-9);
        assertTrue(((HNote) harmonizer.hnotes.get(3)).isContinuation());
    }

    private static void leaves(MetricTree tree, Vector<MetricTreeKey> leaves) {
        if (tree.isLeaf())
            leaves.add(tree.getMTKey());
        for (int i = 0; i < tree.getNumChildren(); i++)
            leaves((MetricTree) tree.getChild(i), leaves);
    }

    @Test
    public void metricTreeHarmonizerTagsTheLongNotes() throws Exception {
        MetricTreeHarmonizer harmonizer = new MetricTreeHarmonizer(melody("m.mid"));
        harmonizer.tagNotes();
        Vector<MetricTreeKey> leaves = new Vector<MetricTreeKey>();
        leaves(harmonizer.getMetricTree(), leaves);
        // quarters for the bars of halves, one leaf for each whole note
        assertEquals(10, leaves.size());
        int tagged = 0;
        for (MetricTreeKey leaf : leaves) {
            if (leaf.isTagged()) {
                tagged++;
                assertEquals(MetricTreeKey.NOTE_TYPE_REAL, leaf.getMelodicAnalisisNoteType());
            }
        }
        // the start of each half note and each whole note
        assertEquals(6, tagged);
        assertNotNull(leaves.get(4).getMelodicAnalisisRule());
    }

    @Test
    public void aHalfNoteOverTheLastBeatOfA34BarStaysInItsBar() throws Exception {
        // C (quarter) D (half), one 3/4 bar: D is split at the third beat
        Harmonizer harmonizer = new Harmonizer(SongTest.midiSong(tmp.newFile("t.mid"), 3, null,
                new int[][]{{60, 0, 480}, {62, 480, 960}}));
        HNote third = (HNote) harmonizer.hnotes.get(2);
        assertEquals(1, third.getBar().getNumber());
        assertEquals(960, third.getTimeInBar());
    }

    @Test
    public void aNoteOverTheBarlineOfA24BarIsSplitThere() throws Exception {
        // C (dotted half) D (quarter), in 2/4: C is split at the second beat and at the barline
        Harmonizer harmonizer = new Harmonizer(SongTest.midiSong(tmp.newFile("b.mid"), 2, null,
                new int[][]{{60, 0, 1440}, {62, 1440, 480}}));
        assertEquals(1, ((HNote) harmonizer.hnotes.get(1)).getBar().getNumber());
        HNote next = (HNote) harmonizer.hnotes.get(2);
        assertEquals(2, next.getBar().getNumber());
        assertEquals(960, next.getTime());
    }

    @Test
    public void theRestsGetBarsWhenTheBarsWereBuiltBefore() throws Exception {
        // C (quarter), a quarter's gap, D (half)
        Song song = SongTest.midiSong(tmp.newFile("r.mid"), 4, null, new int[][]{{60, 0, 480}, {62, 960, 960}});
        song.getBars();
        Harmonizer harmonizer = new Harmonizer(song);
        assertTrue(((HNote) harmonizer.hnotes.get(1)).isSilence());
    }

    @Test
    public void aQuarterNoteIsUntagged() throws Exception {
        Harmonizer harmonizer = new Harmonizer(SongTest.midiSong(tmp.newFile("q.mid"), 4, null,
                new int[][]{{60, 0, 480}, {62, 480, 1440}}));
        harmonizer.tagNotes();
        assertEquals(HNote.NOTE_TYPE_UNTAGGED, ((HNote) harmonizer.hnotes.get(0)).getType());
    }

    @Test
    public void metricTreeHarmonizerPutsTheNoteAfterARestInItsBar() throws Exception {
        // C (dotted half), a quarter's gap | D (whole) | E (whole): D fills bar 2
        MetricTreeHarmonizer harmonizer = new MetricTreeHarmonizer(SongTest.midiSong(tmp.newFile("g.mid"), 4, null,
                new int[][]{{60, 0, 1440}, {62, 1920, 1920}, {64, 3840, 1920}}));
        harmonizer.tagNotes();
        Vector<MetricTreeKey> leaves = new Vector<MetricTreeKey>();
        leaves(harmonizer.getMetricTree(), leaves);
        String rule = null;
        for (MetricTreeKey leaf : leaves)
            if (leaf.getNote() != null && !leaf.isContinuation() && leaf.getPitch() == 62) rule = leaf.getMelodicAnalisisRule();
        assertEquals("L0", rule);
    }
}
