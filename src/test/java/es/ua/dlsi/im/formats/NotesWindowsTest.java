/*
 * J17 time windows: NotesWindows.getWindows groups the notes of a melody by onset.
 */
package es.ua.dlsi.im.formats;

import static org.junit.Assert.assertEquals;

import es.ua.dlsi.im.model.NoteCalcBuilderTest;
import es.ua.dlsi.im.model.Voice;
import java.util.Vector;
import org.junit.Test;

public class NotesWindowsTest {
    @Test
    public void notesFallInTheWindowOfTheirOnset() throws Exception {
        // G4 q, B4 e, D5 e, F#4 h, a whole-note gap, G4 h; windows of 2 x 480 ticks
        Voice voice = NoteCalcBuilderTest.melody(null, 67, 2, 71, 1, 74, 1, 66, 4, -1, 8, 67, 4).getVoice(0);
        Vector[] windows = NotesWindows.getWindows(voice.getNotes(), 2);
        assertEquals(6, windows.length);
        int[] sizes = {3, 1, 0, 0, 1, 0};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], windows[i].size());
        }
        assertEquals(voice.getNote(3), windows[1].get(0));
        assertEquals(voice.getNote(4), windows[4].get(0));
    }
}
