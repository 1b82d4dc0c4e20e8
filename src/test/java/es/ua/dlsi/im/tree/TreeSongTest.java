/*
 * The binary measure tree of a voice (TreeSong.populate/propagate) and the reduced voice that
 * TreeSong2Song writes from it; then the propagation rules the reduction rests on.
 */
package es.ua.dlsi.im.tree;

import static org.junit.Assert.assertEquals;

import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import org.junit.Test;

public class TreeSongTest {
    /** A notated 4/4 voice at 480 ticks per quarter from {onset, MIDI key, duration} notes */
    static Voice notatedVoice(int[][] notes) throws Exception {
        Song song = new Song();
        song.setResolution(480);
        song.addMetaelement(new Meter(480, 0, 4, 4));
        Voice voice = song.addVoice();
        for (int[] n : notes)
            voice.addNote(new Note(voice, n[0], n[1], n[2]));
        song.constructNotatedVersion(16);
        return voice;
    }

    /** Builds the tree of the voice, propagates it pruned below maxIterations and gives "key/figure" per reduced note */
    private static String reduce(Voice voice, int measures, int maxIterations) throws Exception {
        TreeSong tree = new TreeSong(null);
        tree.populate(voice, 1, measures);
        tree.propagate(new PitchOctavePropagateVisitor(), maxIterations, true);
        Song target = new Song();
        target.setResolution(480);
        target.addMetaelement(new Meter(480, 0, 4, 4));
        Voice reduced = (Voice) new TreeSong2Song().convertTree2Voice(tree, target);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < reduced.getNumNotatedNotes(); i++) {
            NotatedNote note = reduced.getNotatedNote(i);
            text.append(i > 0 ? " " : "").append(note.getOctave() * 12 + note.getFoldedPitch()).append('/').append(note.getFigure());
        }
        return text.toString();
    }

    @Test
    public void reducesAVoiceLevelByLevel() throws Exception {
        // G4 half, B4 and D5 quarters | G4 whole
        int[][] notes = {{0, 67, 960}, {960, 71, 480}, {1440, 74, 480}, {1920, 67, 1920}};
        assertEquals("67/2 71/4 74/4 67/1", reduce(notatedVoice(notes), 2, 10));
        // the second half takes its first note (rule 4), the halves stay
        assertEquals("67/2 71/2 67/1", reduce(notatedVoice(notes), 2, 2));
        // the first bar takes the note that differs from the next bar (rule 1.3)
        assertEquals("71/1 67/1", reduce(notatedVoice(notes), 2, 1));
    }

    @Test
    public void propagationRules() throws Exception {
        // equal halves give their note (rule 2); a rest gives way to the note beside it (rule 5)
        int[][] notes = {{0, 67, 960}, {960, 67, 960}, {2880, 74, 960}, {3840, 71, 1920}};
        assertEquals("67/1 74/1 71/1", reduce(notatedVoice(notes), 3, 1));
        // a measure without a brother measure takes its first child (rule 4)
        int[][] oneBar = {{0, 67, 960}, {960, 71, 480}, {1440, 74, 480}};
        assertEquals("67/1", reduce(notatedVoice(oneBar), 1, 1));
    }

    @Test
    public void aNotatedNoteKeyIsLabelledByItsNote() throws Exception {
        Voice voice = notatedVoice(new int[][] {{0, 67, 1920}});
        assertEquals("$G_5$", new NotatedNoteKey(voice.getNotatedNote(0)).getStringLabel());
    }
}
