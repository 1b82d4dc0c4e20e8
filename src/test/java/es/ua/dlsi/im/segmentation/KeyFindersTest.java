/*
 * Key finding: TreeKeyMelodySegmenter finds D flat major, KeyMelodySegmenter D major and
 * ZhuKeyMelodySegmenter E minor in melodies that have no key of their own (TreeKeyFinder: harmony/TreeKeyFinderTest).
 */
package es.ua.dlsi.im.segmentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.NoteCalcBuilderTest;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.im.tree.PolyphonicSongTree;
import es.ua.dlsi.im.tree.PolyphonicSongTreeKey;
import es.ua.dlsi.im.tree.TonalityTreeKey;
import java.lang.reflect.Field;
import org.junit.Test;

public class KeyFindersTest {
    private static final KeyChange D_MAJOR = new KeyChange(0, 2, 'M');

    @Test
    public void treeKeyMelodySegmenter() throws Exception { // five flats: D flat major, not C sharp's seven sharps
        Song song = NoteCalcBuilderTest.melody(null, 61, 2, 65, 2, 68, 2, 73, 2, 72, 2, 70, 2, 68, 2, 66, 2, 65, 2, 63, 2, 61, 4);
        assertEquals(new KeyChange(0, 1, 'M'), new TreeKeyMelodySegmenter(song, null).segmentate()[0]);
    }

    @Test
    public void keyMelodySegmenterAnswersAndLeavesOnlyItsEstimate() throws Exception {
        Song song = NoteCalcBuilderTest.melody(null, NoteCalcBuilderTest.D_MAJOR);
        assertEquals(D_MAJOR, new KeyMelodySegmenter().segmentate(song));
        assertArrayEquals(new Object[] {D_MAJOR}, song.getMetaelements(KeyChange.class).toArray());
    }

    @Test
    public void zhuKeyMelodySegmenter() throws Exception {
        Song song = NoteCalcBuilderTest.melody(null, 64, 2, 67, 2, 71, 2, 72, 2, 71, 2, 67, 2, 66, 2, 64, 4); // E natural minor
        Note[] starts = new ZhuKeyMelodySegmenter().segmentate(song.getVoice(0));
        assertArrayEquals(new Note[] {song.getVoice(0).getNote(0)}, starts);
        assertArrayEquals(new Object[] {new KeyChange(0, 4, 'm')}, song.getMetaelements(KeyChange.class).toArray());
    }

    @Test
    public void zhuKeepsTheOtherKeysRegionWhenJoiningTwoOfOneKey() throws Exception {
        // C C G# E A C G# C (A harmonic minor): joining two F minor regions removed the A minor one of the same bounds
        Song song = NoteCalcBuilderTest.melody(null, 72, 2, 60, 2, 68, 2, 64, 2, 57, 2, 72, 2, 68, 2, 72, 2);
        new ZhuKeyMelodySegmenter().segmentate(song.getVoice(0));
        assertArrayEquals(new Object[] {new KeyChange(0, 9, 'm')}, song.getMetaelements(KeyChange.class).toArray());
    }

    @Test
    public void zhuSegmentsALoneNoteThatFitsNoMode() throws Exception {
        Song song = NoteCalcBuilderTest.melody(null, 61, 4); // C#, an accidental in the region found (no alterations)
        assertArrayEquals(new Note[] {song.getVoice(0).getNote(0)}, new ZhuKeyMelodySegmenter().segmentate(song.getVoice(0)));
    }

    @Test
    public void treeScoresTwoNotesOfASupertonicOrSubmediantTriad() throws Exception {
        Song song = new Song(); // D, E and A sounding together for a bar: in C major, D-A of II and A-E of VI
        song.setResolution(480);
        song.addMetaelement(new Meter(480, 0, 4, 4));
        for (int pitch : new int[] {62, 64, 69}) {
            Voice voice = song.addVoice();
            voice.addNote(new Note(voice, 0, pitch, 1920));
        }
        TreeKeyMelodySegmenter segmenter = new TreeKeyMelodySegmenter(song, null);
        segmenter.segmentate();
        Field tree = TreeKeyMelodySegmenter.class.getDeclaredField("tree");
        tree.setAccessible(true);
        TonalityTreeKey bar = (TonalityTreeKey) ((PolyphonicSongTreeKey) ((PolyphonicSongTree) tree.get(segmenter)).getChild(0).getKey()).getDecorator();
        // ranked as E minor (A-E of IV), above C minor (no two notes of a triad)
        assertEquals(bar.getTonalityWheight(new KeyChange(0, 4, 'm')), bar.getTonalityWheight(new KeyChange(0, 0, 'M')), 0);
        assertTrue(bar.getTonalityWheight(new KeyChange(0, 0, 'M')) < bar.getTonalityWheight(new KeyChange(0, 0, 'm')));
    }
}
