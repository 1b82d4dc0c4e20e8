/*
 * Key finding with TreeKeyFinder: D major in a D major melody; the song keeps its own key;
 * the dominant rule scores a measure's notes.
 */
package es.ua.dlsi.im.harmony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.NoteCalcBuilderTest;
import es.ua.dlsi.im.model.Song;
import org.junit.Test;

public class TreeKeyFinderTest {
    @Test
    public void findsDMajorAndKeepsTheSongsKey() throws Exception {
        KeyChange written = new KeyChange(0, 9, 'm');
        Song song = NoteCalcBuilderTest.melody(written, NoteCalcBuilderTest.D_MAJOR);
        assertArrayEquals(new KeyChange[] {new KeyChange(0, 2, 'M')}, new TreeKeyFinder(song, null).segmentate());
        assertArrayEquals(new Object[] {written}, song.getMetaelements(KeyChange.class).toArray());
    }

    @Test
    public void theDominantRuleScoresFullWhenItsFifthSounds() throws Exception {
        TreeKeyFinder finder = new TreeKeyFinder(NoteCalcBuilderTest.melody(null, NoteCalcBuilderTest.D_MAJOR), null);
        int[] dominant = {0, 0, 2, 0, 0, 1, 0, 1, 0, 0, 0, 1};
        // in C major: G B D F is the whole dominant seventh, G B F lacks D
        assertEquals(1.0, finder.belongsToChord(dominant, new int[] {0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1}), 1e-9);
        assertEquals(0.5, finder.belongsToChord(dominant, new int[] {0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1}), 1e-9);
    }
}
