/*
 * The polyphonic trees of a song (PolyphonicSongTree with its interval profiles, and
 * PolyphonicTreeSong); then the cells of a start measure after 1 and the merging propagation;
 * then a 3/4 song with a silent beat.
 */
package es.ua.dlsi.im.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.tree.TreeTraversal;
import java.util.Vector;
import org.junit.Test;

public class PolyphonicTreesTest {
    /**
     * Two 4/4 bars in G major at 480 ticks per quarter. Melody: G4 half, B4 quarter, eighth rest, D5
     * eighth | C5 half, B4 half. Bass: G2 whole | G3 whole.
     */
    static Song song() throws Exception {
        Song song = new Song();
        song.setResolution(480);
        song.addMetaelement(new Meter(480, 0, 4, 4));
        song.addMetaelement(new KeyChange(0, 7, 'M'));
        Voice melody = song.addVoice();
        int[][] notes = {{0, 67, 960}, {960, 71, 480}, {1440, -1, 240}, {1680, 74, 240}, {1920, 72, 960}, {2880, 71, 960}};
        for (int[] n : notes)
            melody.addNote(new Note(melody, n[0], n[1], n[2]));
        Voice bass = song.addVoice();
        bass.addNote(new Note(bass, 0, 43, 1920));
        bass.addNote(new Note(bass, 1920, 55, 1920));
        song.calculateNotesIntervalFromKey();
        return song;
    }

    /** The intervals from the key whose weight is not 0 */
    private static String intervalsOf(Multiset profile) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 12; i++)
            if (profile.getElements()[i] != 0)
                text.append(text.length() > 0 ? "," : "").append(i);
        return text.toString();
    }

    /** The MIDI keys of a PolyphonicSongTreeKey, repeated notes once */
    private static String keysOf(Object key) {
        Vector keys = new Vector();
        for (Object note : ((PolyphonicSongTreeKey) key).getData())
            if (!keys.contains(((Note) note).getMidiNote()))
                keys.add(((Note) note).getMidiNote());
        return keys.toString();
    }

    @Test
    public void songTreeProfilesAndTreeSong() throws Exception {
        Song song = song();
        // as TreeKeyFinder builds it: eighth-note leaves, propagated
        PolyphonicSongTree tree = new PolyphonicSongTree(null);
        tree.populateWithMeters(song, 1, 0, 8, true);
        assertEquals(2, tree.getNumChildren());
        assertEquals(4, tree.getChild(1).getNumChildren()); // a child per quarter
        PolyphonicSongTreeKey.setPropagationConstants(1, 1, 1, 1, 0, 2, 0);
        tree.propagateIntervalFromKeyCountsWithPropagationConstants(0, 'M');
        tree.fillMultisetsWithPropagationConstants();
        Vector<Multiset> bars = tree.getContentAtLevel(1);
        assertEquals(2, bars.size());
        assertEquals("0,4,7", intervalsOf(bars.get(0))); // G B D, the rest not counted
        assertEquals("0,4,5", intervalsOf(bars.get(1))); // G B C
        assertEquals(1f, bars.get(0).getElements()[0], 0f);

        // pitch indices octave * 12 + interval from the key, eighth-note cells
        PolyphonicTreeSong treeSong = new PolyphonicTreeSong(null);
        treeSong.populate(song, 1, 2, 8);
        assertEquals("[36,60]", treeSong.getChild(0).getKey().toString()); // G2 G4
        assertEquals("[48,77]", treeSong.getChild(1).getKey().toString()); // G3 C5
        assertEquals("[36]", treeSong.getChild(0).getChild(1).getChild(1).getChild(0).getKey().toString()); // the rest cell
    }

    @Test
    public void startMeasureAfterOneAndMergingPropagation() throws Exception {
        Song song = song();
        PolyphonicSongTree whole = new PolyphonicSongTree(null);
        whole.populateWithMeters(song, 1, 0, 8, true);
        PolyphonicSongTree second = new PolyphonicSongTree(null);
        second.populateWithMeters(song, 2, 2, 8, true);
        assertEquals(1, second.getNumChildren());
        assertEquals(whole.getChild(1).getKey(), second.getChild(0).getKey());
        assertEquals("[72, 55, 71]", keysOf(second.getChild(0).getKey()));
        // nothing counted yet: exported with empty labels
        assertTrue(new GraphvizTreeExporter().exportSubTree(second, 0, 9).toString().contains("[label = \"\"];"));

        PolyphonicTreeSong secondSong = new PolyphonicTreeSong(null);
        secondSong.populate(song, 2, 2, 8);
        assertEquals("[48,77]", secondSong.getChild(0).getKey().toString());

        // merging: each inner node whose children differ takes all their notes, each once
        PolyphonicSongTree merged = new PolyphonicSongTree(null);
        merged.populateWithMeters(song, 1, 0, 8, false);
        merged.propagate(true);
        assertEquals(5, ((PolyphonicSongTreeKey) merged.getChild(0).getKey()).getData().size());
        assertEquals("[67, 43, 71, -1, 74]", keysOf(merged.getChild(0).getKey()));
        assertEquals("[-1, 43, 74]", keysOf(merged.getChild(0).getChild(3).getKey()));
        assertEquals("[72, 55, 71]", keysOf(merged.getChild(1).getKey()));
    }

    @Test
    public void threeFourMeterAndASilentBeat() throws Exception {
        // 3/4 in G major: G4 half, quarter rest | C5 dotted half
        Song song = new Song();
        song.setResolution(480);
        song.addMetaelement(new Meter(480, 0, 3, 4));
        song.addMetaelement(new KeyChange(0, 7, 'M'));
        Voice voice = song.addVoice();
        voice.addNote(new Note(voice, 0, 67, 960));
        voice.addNote(new Note(voice, 960, -1, 480));
        voice.addNote(new Note(voice, 1440, 72, 1440));
        song.calculateNotesIntervalFromKey();
        PolyphonicTreeSong treeSong = new PolyphonicTreeSong(null);
        treeSong.populate(song, 1, 2, 8);
        assertEquals("[]", treeSong.getChild(0).getChild(1).getChild(1).getKey().toString()); // the rest
        assertEquals("[77]", treeSong.getChild(1).getKey().toString()); // C5

        // normalised by the total: the silent beat gives zeros
        PolyphonicSongTree tree = new PolyphonicSongTree(null);
        tree.populateWithMeters(song, 1, 0, 8, true);
        PolyphonicSongTreeKey.setPropagationConstants(1, 1, 1, 1, 0, 1, 0);
        tree.propagateIntervalFromKeyCountsWithPropagationConstants(0, 'M');
        PolyphonicSongTreeTraversalVisitor visitor = new PolyphonicSongTreeTraversalVisitor();
        TreeTraversal.leavesTraversal(tree, visitor);
        assertEquals("0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0", ((Vector) visitor.getCollectedData()).get(2));
    }
}
