/*
 * Comparing two MIDI files written here, through FileComparerFactory as a caller outside the
 * package reaches it; then the rules of the distance: note counts per channel and the notes themselves.
 */
package es.ua.dlsi.im.comparison;

import static es.ua.dlsi.im.io.MidiSongImportExportTest.note;
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MidiFileComparerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A track per channel, none named; channel c plays counts[c] quarters of pitch pitches[c], from tick 0 */
    private File file(int[] counts, int[] pitches) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        for (int c = 0; c < counts.length; c++) {
            Track track = sequence.createTrack();
            for (int i = 0; i < counts[c]; i++)
                note(track, c, pitches[c], 80, 4 * i, 4 * i + 4);
        }
        File file = folder.newFile();
        MidiSystem.write(sequence, 1, file);
        return file;
    }

    private float distance(File a, File b) throws Exception {
        // getMethod sees public members only, as callers in other packages do
        IFileComparer comparer = (IFileComparer) FileComparerFactory.class.getMethod("createFileComparer", int.class)
                .invoke(new FileComparerFactory(), 1);
        return comparer.distance(a, b);
    }

    @Test
    public void sameFileIsZeroOtherNotesAreFarther() throws Exception {
        File a = file(new int[] {10}, new int[] {60});
        assertEquals(0f, distance(a, a), 0);
        assertEquals(0.5f, distance(a, file(new int[] {10}, new int[] {62})), 1e-6); // same counts, no note in common
        assertEquals(1f, distance(a, file(new int[] {0, 20}, new int[] {0, 62})), 1e-6);
    }

    @Test
    public void everyChannelCountAndEveryNoteCounts() throws Exception {
        File a = file(new int[] {10, 20}, new int[] {60, 64});
        assertEquals(0f, distance(a, a), 0);
        // counts {10,20} against {10,30}: 2 of 4 inserted/deleted; 10 notes of 70 unmatched
        assertEquals((0.5f + 10f / 70) / 2, distance(a, file(new int[] {10, 30}, new int[] {60, 64})), 1e-6);
        File b = file(new int[] {10, 10}, new int[] {60, 64});
        assertEquals(0f, distance(b, b), 0);
        // counts {10,10} against {10}: 1 of 3; 10 notes of 30 unmatched
        assertEquals(1f / 3, distance(b, file(new int[] {10}, new int[] {60})), 1e-6);
        // the chords 60+64 against 64+67 share the 64s: 20 notes of 40 unmatched (unnamed tracks are one)
        assertEquals(0.25f, distance(b, file(new int[] {10, 10}, new int[] {64, 67})), 1e-6);
    }
}
