/*
 * String encodings: PitchDurationString.getRepresentation on a melody built in code.
 */
package es.ua.dlsi.im.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.NoteCalcBuilderTest;
import java.util.Vector;
import org.junit.Test;

/**
 * G major puts the tonic on pitch class 7, and the IOI values below show 480 ticks per quarter in
 * the built melody.
 */
public class PitchDurationStringTest {
    @Test
    public void representationsOfAMelodyInGMajor() throws Exception {
        // G4 q, B4 e, D5 e, F#4 h, a whole-note gap, G4 h
        PitchDurationString pds = new PitchDurationString(NoteCalcBuilderTest.melody(
                new KeyChange(0, 7, 'M'), 67, 2, 71, 1, 74, 1, 66, 4, -1, 8, 67, 4).getVoice(0));
        // Intervals are counted in semitones from the G tonic: B is 4, D 7, F# 11. The gap gets no
        // entry of its own, so six events give five strings and the last G is again 0.
        assertArrayEquals(new String[] {"0 f", "4 Z", "7 Y", "11 h", "0 00"}, pds.getRepresentation(
                PitchDurationString.PITCH_FORMAT_INTERVAL_FROM_TONIC, PitchDurationString.DURATION_FORMAT_DORAIOSAMY));
        // Each interval is taken from the previous sounding note (B-G=4, D-B=3, F#-D=-8, G-F#=1),
        // so the first note has none and shows 00; absolute durations are in quarters, an eighth
        // being 0.5.
        assertEquals("[00,1.0] [4,0.5] [3,0.5] [-8,2.0] [1,2.0] ", pds.getRepresentation(
                PitchDurationString.PITCH_FORMAT_INTERVAL, PitchDurationString.DURATION_FORMAT_ABSOLUTE, 1).toString());
        // F# lasts a half (960), and the whole-note gap (1920) is added to it, giving 2880 before
        // the last G; the last G reports 960, its own length.
        assertArrayEquals(new String[] {"480", "240", "240", "2880", "960"},
                pds.getRepresentation(PitchDurationString.PITCH_FORMAT_EMPTY, PitchDurationString.DURATION_FORMAT_IOI));
    }

    @Test
    public void leadingKeyChangeIsSkipped() throws Exception {
        Vector notes = new Vector();
        notes.add(new KeyChange(0, 0, 'M'));
        notes.addAll(NoteCalcBuilderTest.melody(new KeyChange(0, 0, 'M'), 60, 2, 64, 2).getVoice(0).getNotes());
        PitchDurationString pds = new PitchDurationString(notes);
        // The key change keeps its slot as null, so indexes still match the input vector; pitches
        // come out as MIDI numbers.
        assertArrayEquals(new String[] {null, "60", "64"}, pds.getPitchNames());
    }

    @Test
    public void everyFormatNameIsAccepted() throws Exception {
        // Each name must map back to its own index, so the name arrays have to stay in the order
        // of the numeric constants.
        for (int i = 0; i < PitchDurationString.PITCH_FORMAT_STRINGS.length; i++)
            assertEquals(i, PitchDurationString.getPitchFormatFromString(PitchDurationString.PITCH_FORMAT_STRINGS[i]));
        for (int i = 0; i < PitchDurationString.DURATION_FORMAT_STRINGS.length; i++)
            assertEquals(i, PitchDurationString.getDurationFormatFromString(PitchDurationString.DURATION_FORMAT_STRINGS[i]));
    }
}
