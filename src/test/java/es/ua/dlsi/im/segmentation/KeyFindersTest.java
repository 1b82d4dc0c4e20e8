/*
 * J18 key finding: TreeKeyMelodySegmenter, KeyMelodySegmenter and ZhuKeyMelodySegmenter each find
 * D major in a D major melody that has no key of its own (TreeKeyFinder: harmony/TreeKeyFinderTest).
 */
package es.ua.dlsi.im.segmentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.NoteCalcBuilderTest;
import es.ua.dlsi.im.model.Song;
import org.junit.Test;

public class KeyFindersTest {
    private static final KeyChange D_MAJOR = new KeyChange(0, 2, 'M');

    @Test
    public void treeKeyMelodySegmenter() throws Exception {
        Song song = NoteCalcBuilderTest.melody(null, NoteCalcBuilderTest.D_MAJOR);
        assertEquals(D_MAJOR, new TreeKeyMelodySegmenter(song, null).segmentate()[0]);
    }

    @Test
    public void keyMelodySegmenterAnswersAndLeavesOnlyItsEstimate() throws Exception {
        Song song = NoteCalcBuilderTest.melody(null, NoteCalcBuilderTest.D_MAJOR);
        assertEquals(D_MAJOR, new KeyMelodySegmenter().segmentate(song));
        assertArrayEquals(new Object[] {D_MAJOR}, song.getMetaelements(KeyChange.class).toArray());
    }

    @Test
    public void zhuKeyMelodySegmenter() throws Exception {
        Song song = NoteCalcBuilderTest.melody(null, NoteCalcBuilderTest.D_MAJOR);
        Note[] starts = new ZhuKeyMelodySegmenter().segmentate(song.getVoice(0));
        assertArrayEquals(new Note[] {song.getVoice(0).getNote(0)}, starts);
        assertArrayEquals(new Object[] {D_MAJOR}, song.getMetaelements(KeyChange.class).toArray());
    }
}
