/*
 * J18 key finding with TreeKeyFinder: D major in a D major melody; the song keeps its own key.
 */
package es.ua.dlsi.im.harmony;

import static org.junit.Assert.assertArrayEquals;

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
}
