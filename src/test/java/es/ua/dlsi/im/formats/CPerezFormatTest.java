/*
 * String encodings: CPerezFormat.encode on a melody built in code.
 */
package es.ua.dlsi.im.formats;

import static org.junit.Assert.assertArrayEquals;

import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.NoteCalcBuilderTest;
import es.ua.dlsi.im.model.Voice;
import org.junit.Test;

public class CPerezFormatTest {
    // G4 q, B4 e, D5 e, F#4 h, a whole-note gap, G4 h
    private static final int[] MELODY = {67, 2, 71, 1, 74, 1, 66, 4, -1, 8, 67, 4};
    private static final String[][] CODES = {{"D", "C", "h", "--", ""}, {"f", "Z", "Y", "--", ""}};

    @Test
    public void intervalsAndOnsetRatiosOfEachPairOfNotes() throws Exception {
        Voice voice = NoteCalcBuilderTest.melody(new KeyChange(0, 7, 'M'), MELODY).getVoice(0);
        assertArrayEquals(CODES, new CPerezFormat().encode(voice.getNotes()));
    }

    @Test
    public void aRestNoteIsLeftOut() throws Exception {
        Voice voice = NoteCalcBuilderTest.melody(new KeyChange(0, 7, 'M'), MELODY).getVoice(0);
        voice.addNote(new Note(voice, 1920, -1, 1920)); // as an importer of written rests adds it
        assertArrayEquals(CODES, new CPerezFormat().encode(voice.getNotes()));
    }

    @Test
    public void aVoiceOfRestsOnlyHasNoCodes() throws Exception {
        Voice voice = NoteCalcBuilderTest.melody(null).getVoice(0);
        voice.addNote(new Note(voice, 0, -1, 1920));
        assertArrayEquals(new String[2][0], new CPerezFormat().encode(voice.getNotes()));
    }
}
