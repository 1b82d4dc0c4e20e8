/*
 * Phrase segmentation: LBDM through Voice.segmentate on melodies built in code.
 */
package es.ua.dlsi.im.segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.NoteCalcBuilderTest;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import org.junit.Test;

public class LBDMTest {
    /** Segments the melody (G major) and gives the indexes of the notes marked as phrase begins. */
    private static String phraseBegins(LBDM lbdm, int... melody) throws Exception {
        Song song = NoteCalcBuilderTest.melody(new KeyChange(0, 7, 'M'), melody);
        song.calculateNotesIntervalFromKey();
        Voice voice = song.getVoice(0);
        voice.segmentate(lbdm);
        StringBuilder begins = new StringBuilder();
        for (int i = 0; i < voice.getNumNotes(); i++) {
            if (voice.getNote(i).getNoteCalcFields().isPhraseBegin()) begins.append(i).append(' ');
        }
        return begins.toString();
    }

    @Test
    public void theNoteAfterARestStartsAPhrase() throws Exception {
        // D F# A F# | G (half), rest | B A G F# | G (half)
        assertEquals("5 ", phraseBegins(new LBDM(0.5, 0.25, 0.5, 0.25),
                62, 2, 66, 2, 69, 2, 66, 2, 67, 4, -1, 2, 71, 2, 69, 2, 67, 2, 66, 2, 67, 4));
    }

    @Test
    public void inALegatoMelodyTheOctaveLeapStartsAPhrase() throws Exception {
        // steps, a fourth, then the octave leap into note 5: no rests, so the rest profile is flat
        assertEquals("5 ", phraseBegins(new LBDM(0.5, 1, 0, 0), 60, 2, 62, 2, 64, 2, 66, 2, 71, 2, 83, 2, 85, 2, 87, 2));
    }

    @Test
    public void aStepwiseScaleBreaksAtItsGapsOnly() throws Exception {
        // G A B C, a quarter's gap, D E F# G, a quarter's gap, A B
        // no boundary at note 1: the first note has no interval before it
        assertEquals("4 8 ", phraseBegins(new LBDM(0.5, 0.25, 0.5, 0.25),
                67, 2, 69, 2, 71, 2, 72, 2, -1, 2, 74, 2, 76, 2, 78, 2, 79, 2, -1, 2, 81, 2, 83, 2));
    }

    @Test
    public void aPhraseEndsOnTheNoteBeforeTheNextBoundary() throws Exception {
        Song song = NoteCalcBuilderTest.melody(new KeyChange(0, 2, 'M'), NoteCalcBuilderTest.D_MAJOR);
        song.calculateNotesIntervalFromKey();
        Voice voice = song.getVoice(0);
        voice.generateNotesCalculatedFields();
        voice.segmentate(v -> new Note[] {v.getNote(1), v.getNote(5)});
        assertTrue(voice.getNote(4).getNoteCalcFields().isPhraseEnd());
        assertFalse(voice.getNote(1).getNoteCalcFields().isPhraseEnd());
    }
}
