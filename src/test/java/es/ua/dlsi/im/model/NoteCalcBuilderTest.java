/*
 * Note features: Voice.generateNotesCalculatedFields and NoteCalcBuilder on a melody built in
 * code; also the melody builder the key-finder, format and segmentation tests use.
 */
package es.ua.dlsi.im.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoteCalcBuilderTest {
    /** D4 F#4 A4 D5 | C#5 B4 A4 G4 | F#4 E4 D4 (half): D major, one note a quarter. */
    public static final int[] D_MAJOR = {62, 2, 66, 2, 69, 2, 74, 2, 73, 2, 71, 2, 69, 2, 67, 2, 66, 2, 64, 2, 62, 4};

    /**
     * A one-voice 4/4 song at 480 ticks a quarter, as an importer builds it: meter, key (when not
     * null), then the notes spelled in that key (C major when null). The notes are pairs {MIDI pitch,
     * or -1 for a gap as in a MIDI file; length in eighths}, one after the other.
     */
    public static Song melody(KeyChange key, int... pitchAndEighths) throws Exception {
        Song song = new Song();
        song.setResolution(480);
        song.addMetaelement(new Meter(480, 0, 4, 4));
        if (key != null) song.addMetaelement(key);
        Voice voice = song.addVoice();
        long time = 0;
        for (int i = 0; i < pitchAndEighths.length; i += 2) {
            long duration = pitchAndEighths[i + 1] * 240L;
            if (pitchAndEighths[i] >= 0) {
                Note note = new Note(voice, time, pitchAndEighths[i], duration);
                int[] spelling = (key == null ? Song.CMAJOR : key).getPitchSpelling(pitchAndEighths[i] % 12);
                note.setBase7Name(spelling[0]);
                note.setAccidental(Note.ACCIDENTALS[spelling[1] + 2]);
                voice.addNote(note);
            }
            time += duration;
        }
        return song;
    }

    @Test
    public void featuresOfAMelodyInDMajor() throws Exception {
        // D4 q, F#4 e, E4 e, C#4 h, a quarter's gap, D5 q
        Song song = melody(new KeyChange(0, 2, 'M'), 62, 2, 66, 1, 64, 1, 61, 4, -1, 2, 74, 2);
        song.calculateNotesIntervalFromKey();
        Voice voice = song.getVoice(0);
        voice.generateNotesCalculatedFields();
        NoteCalcFields cs = voice.getNote(3).getNoteCalcFields();
        assertEquals(-3, cs.getInterval());
        assertEquals(-1, cs.getHdContour());
        assertEquals(11, cs.getIntervalFromTonic());
        assertEquals(7, cs.getDegree());
        assertEquals(240f, cs.getIoi(), 0);
        assertEquals(6f, cs.getIor(), 0);
        NoteCalcFields d5 = voice.getNote(4).getNoteCalcFields();
        assertEquals(480L, d5.getRest());
        assertEquals(2, d5.getHdContour());

        new NoteCalcBuilder(voice, false);
        int intTonic = NoteCalcBuilder.getPitchFormatFromString("INT_TONIC");
        int ioi = NoteCalcBuilder.getDurationFormatFromString("IOI");
        assertEquals(4, voice.getNote(1).getNoteCalcFields().getPitchRepresentation(intTonic));
        assertEquals(0.5f, voice.getNote(1).getNoteCalcFields().getDurationRepresentation(ioi), 0);
        assertEquals(3f, voice.getNote(3).getNoteCalcFields().getDurationRepresentation(ioi), 0);
        assertTrue(voice.getNote(0).getNoteCalcFields().isStrong());
    }

    @Test
    public void aLeapDownIsMinusTwoInTheHighDefinitionContour() throws Exception {
        Song song = melody(new KeyChange(0, 2, 'M'), 62, 2, 69, 2, 62, 2, 61, 2);
        song.calculateNotesIntervalFromKey();
        Voice voice = song.getVoice(0);
        voice.generateNotesCalculatedFields();
        assertEquals(-2, voice.getNote(2).getNoteCalcFields().getHdContour());
        assertEquals(-1, voice.getNote(3).getNoteCalcFields().getHdContour());
    }

    @Test
    public void restsAreSkippedInTheNoteFields() throws Exception {
        // C4 q, a quarter's rest, D4 q
        Voice voice = melody(null, 60, 2, -1, 2, 62, 2).getVoice(0);
        voice.fillUpWithRests();
        voice.getSong().calculateNotesIntervalFromKey();
        voice.generateNotesCalculatedFields();
        assertEquals(0, voice.getNote(1).getNoteCalcFields().getInterval());
        assertEquals(0f, voice.getNote(1).getNoteCalcFields().getIor(), 0);
        NoteCalcFields d = voice.getNote(2).getNoteCalcFields();
        assertEquals(2, d.getInterval());
        assertEquals(960f, d.getIoi(), 0);
        assertEquals(480L, d.getRest());
    }

    @Test
    public void aFinalRestTakesItsDurationAsIOIWhenRestsAreIncluded() throws Exception {
        // C4 q, D4 q, then a quarter's rest
        Voice voice = melody(null, 60, 2, 62, 2).getVoice(0);
        voice.addNote(new Note(voice, 960, -1, 480));
        new NoteCalcBuilder(voice, true);
        assertEquals(1f, voice.getNote(2).getNoteCalcFields().getIoi(), 0);
        assertEquals(1f, voice.getNote(1).getNoteCalcFields().getIor(), 0);
    }

    @Test
    public void formatNamesAndTheCentralNote() throws Exception {
        Voice voice = melody(new KeyChange(0, 2, 'M'), D_MAJOR).getVoice(0);
        new NoteCalcBuilder(voice, false);
        assertEquals(NoteCalcBuilder.PITCH_FORMAT_DORAISAMY, NoteCalcBuilder.getPitchFormatFromString("DORAISAMY"));
        int central = NoteCalcBuilder.getPitchFormatFromString("INT_CENTRAL_NOTE");
        assertEquals(NoteCalcBuilder.PITCH_FORMAT_INTERVAL_FROM_CENTRAL_NOTE, central);
        // the median octave is MIDI 60-71, so the central note is D4
        assertEquals(0, voice.getNote(0).getNoteCalcFields().getPitchRepresentation(central));
        assertEquals(12, voice.getNote(3).getNoteCalcFields().getPitchRepresentation(central));
    }

    @Test
    public void everyDurationFormatStaysInItsAlphabet() throws Exception {
        Voice voice = melody(new KeyChange(0, 7, 'M'), 67, 2, 71, 1, 74, 1, 72, 3, 71, 1, 69, 6, -1, 2, 66, 4, 67, 4).getVoice(0);
        new NoteCalcBuilder(voice, false);
        for (int format = 1; format <= NoteCalcBuilder.MAX_DURATION_FORMAT; format++) {
            int min = NoteCalcBuilder.DURATION_MIN_VALUES[format];
            int size = NoteCalcBuilder.DURATION_ALPHABET_SIZES[format];
            for (int i = 0; i < voice.getNumNotes(); i++) {
                float value = voice.getNote(i).getNoteCalcFields().getDurationRepresentation(format);
                assertTrue(NoteCalcBuilder.DURATION_FORMAT_STRINGS[format] + " " + value,
                        value >= min && (size == Integer.MAX_VALUE || value < min + size));
            }
        }
    }

    @Test
    public void theDoraisamyPitchIsTheCodeOfTheIntervalToTheNextNote() throws Exception {
        Voice voice = melody(new KeyChange(0, 2, 'M'), D_MAJOR).getVoice(0);
        new NoteCalcBuilder(voice, false);
        int doraisamy = NoteCalcBuilder.getPitchFormatFromString("DORAISAMY");
        // D4 F#4 is up 4 semitones, C#5 B4 down 2, as PitchDurationString codes them
        assertEquals('D', voice.getNote(0).getNoteCalcFields().getPitchRepresentation(doraisamy));
        assertEquals("b", voice.getNote(4).getNoteCalcFields().getPitchString(doraisamy));
    }

    @Test
    public void everyPitchFormatStaysInItsAlphabet() throws Exception {
        // D major around D4, the central note: A3 is 5 semitones below it
        Voice voice = melody(new KeyChange(0, 2, 'M'), 62, 2, 57, 2, 66, 2, 69, 2, 62, 4).getVoice(0);
        new NoteCalcBuilder(voice, false);
        assertEquals(-5, voice.getNote(1).getNoteCalcFields().getPitchRepresentation(NoteCalcBuilder.PITCH_FORMAT_INTERVAL_FROM_CENTRAL_NOTE));
        for (int format = 1; format <= NoteCalcBuilder.MAX_PITCH_FORMAT; format++) {
            int min = NoteCalcBuilder.PITCH_MIN_VALUES[format];
            for (int i = 0; i < voice.getNumNotes(); i++) {
                int value = voice.getNote(i).getNoteCalcFields().getPitchRepresentation(format);
                assertTrue(NoteCalcBuilder.PITCH_FORMAT_STRINGS[format] + " " + value,
                        value >= min && value < min + NoteCalcBuilder.PITCH_ALPHABET_SIZES[format]);
            }
        }
    }
}
