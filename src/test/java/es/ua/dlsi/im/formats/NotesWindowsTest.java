/*
 * Time windows: NotesWindows.getWindows groups the notes of a melody by onset.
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
        // G4 q, B4 e, D5 e, F#4 h, a whole-note gap, G4 h; windows of one 4/4 measure
        Voice voice = NoteCalcBuilderTest.melody(null, 67, 2, 71, 1, 74, 1, 66, 4, -1, 8, 67, 4).getVoice(0);
        Vector[] windows = NotesWindows.getWindows(voice.getNotes(), 1);
        assertEquals(3, windows.length);
        int[] sizes = {4, 0, 1};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], windows[i].size());
        }
        assertEquals(voice.getNote(4), windows[2].get(0));
    }
}
