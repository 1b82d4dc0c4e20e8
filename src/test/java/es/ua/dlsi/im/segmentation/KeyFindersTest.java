/*
 * J18 key finding: TreeKeyMelodySegmenter finds D flat major, KeyMelodySegmenter D major and
 * ZhuKeyMelodySegmenter E minor in melodies that have no key of their own (TreeKeyFinder: harmony/TreeKeyFinderTest).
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
}
