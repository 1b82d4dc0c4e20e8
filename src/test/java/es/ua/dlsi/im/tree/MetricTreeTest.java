/*
 * The metric tree of a song, and the tree rules it rests on: leaf links, metric strengths,
 * the resolution of the exported notes.
 */
package es.ua.dlsi.im.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.ua.dlsi.im.harmony.MetricTreeHarmonizer;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import java.util.Vector;
import org.junit.Test;

public class MetricTreeTest {
    /**
     * Ticks per quarter, used both as the song resolution and as the unit for the note durations
     * below.
     */
    static final int Q = 480;

    /** A one-voice song in G major built as the importers build it; notes are {midi, ticks} pairs in a row */
    public static Song song(int numerator, int denominator, int... notes) throws Exception {
        Song song = new Song();
        song.setResolution(Q);
        Voice voice = song.addVoice();
        song.addMetaelement(new Meter(Q, 0, numerator, denominator));
        song.addMetaelement(new KeyChange(0, 7, 'M'));
        long time = 0;
        // Notes are laid end to end: each onset is the sum of the earlier durations, so song(2, 4,
        // 67, Q, 62, Q) puts 62 at tick 480.
        for (int i = 0; i < notes.length; i += 2) {
            voice.addNote(new Note(voice, time, notes[i], notes[i + 1], 0));
            time += notes[i + 1];
        }
        return song;
    }

    /** 2/4, G major: G quarter, G eighth, F# eighth | G half; chords I,T and then V,D from the lyrics */
    public static Song melody() throws Exception {
        // The onsets are 0, 480, 720 and 960; a 2/4 bar is 960 ticks, so the G half starts bar 2.
        Song song = song(2, 4, 67, Q, 67, Q / 2, 66, Q / 2, 67, 2 * Q);
        Voice voice = song.getVoice(0);
        // The first note carries the key and the chord I,T, and the last note the chord V,D;
        // lyricsToTonalAnalysis reads these lyrics into the analysis.
        for (String lyric : new String[] {"GM", "I", "T"}) voice.getNote(0).addLyric(lyric);
        voice.getNote(3).addLyric("V");
        voice.getNote(3).addLyric("D");
        song.lyricsToTonalAnalysis();
        return song;
    }

    static String chord(MetricTree node) {
        // Gives null when no chord has been propagated into the node.
        return node.getMTKey().getPropagatedChord() == null ? null : node.getMTKey().getPropagatedChord().toStringWithoutTime();
    }

    @Test
    public void buildPropagateNotateAndExport() throws Exception {
        // _ marks an inner node that has no propagated note: the root, then bar 1 (G quarter plus
        // a beat split into G and F#), then bar 2.
        String built = "_(_(67,_(67,66)),67)";
        assertEquals(built, new MetricTree(melody(), false).toFunctionalString(1).toString());
        String[] expected = {
            "_(66(67,66(67,66)),67)",  // adhoc: rule 1.3 promotes the note that differs from the uncle
            "67(67(67,67(67,66)),67)", // melodic
            "67(67(67,67(67,66)),67)", // current
            "67(67(67,67(67,66)),67)", // left
            "67(66(67,66(67,66)),67)", // right
            built,                     // none
            "_(67(67,67(67,66)),67)",  // current, partial: two harmonic children propagate nothing
            built};                    // chord changes
        // Each method index is a position in PROPAGATION_NAMES; a fresh tree per method keeps one
        // propagation from feeding the next.
        for (int method = 0; method < expected.length; method++) {
            MetricTree tree = new MetricTree(melody(), false);
            tree.bottomUpPropagation(method);
            assertEquals(MetricTree.PROPAGATION_NAMES[method], expected[method], tree.toFunctionalString(1).toString());
            if (method == MetricTree.PROPAGATION_CHORD_CHANGES) {
                MetricTree bar1 = (MetricTree) tree.getChild(0);
                assertEquals("I,T", chord(bar1));
                assertEquals("V,D", chord((MetricTree) tree.getChild(1)));
                // The two bars hold different chords, so none is propagated to the root.
                assertNull(chord(tree));
            }
        }

        Song song = melody();
        MetricTree tree = new MetricTree(song, false);
        // Exporting the leaves gives back the four played notes with their song ticks, as the
        // table below checks.
        Vector<Note> exported = tree.exportNotes();
        assertEquals(4, exported.size());
        long[][] timeDurationPitch = {{0, Q, 67}, {Q, Q / 2, 67}, {3 * Q / 2, Q / 2, 66}, {2 * Q, 2 * Q, 67}};
        for (int i = 0; i < 4; i++) {
            assertEquals(timeDurationPitch[i][0], exported.get(i).getTime());
            assertEquals(timeDurationPitch[i][1], exported.get(i).getDuration());
            assertEquals(timeDurationPitch[i][2], exported.get(i).getMidiNote());
        }

        // createSongNotatedNotes writes notated notes into the song's voice; figures 4, 8 and 2
        // are the quarter, the eighths and the half.
        tree.createSongNotatedNotes();
        Voice voice = song.getVoice(0);
        assertEquals(2, voice.getNumNotatedMeasures());
        int[] figures = {4, 8, 8, 2};
        for (int i = 0; i < 4; i++) {
            NotatedNote notated = voice.getNotatedNote(i);
            assertEquals(figures[i], notated.getFigure());
            assertSame(voice.getNote(i), notated.getPlayedNote());
            assertEquals(i < 3 ? 1 : 2, notated.getMeasure().getNumber());
        }
        // The notated half starts at 2 * Q, the downbeat of bar 2.
        assertEquals(timeDurationPitch[3][0], voice.getNotatedNote(3).getTime());
    }

    @Test
    public void aNoteAcrossBeatsIsTiedInExportAndNotation() throws Exception {
        // 4/4: D half split into two beats, E half
        Song song = song(4, 4, 62, 2 * Q, 64, 2 * Q);
        MetricTree tree = new MetricTree(song, false);
        Vector<Note> exported = tree.exportNotes();
        // The half notes are split at the beat, so four notes are exported, and only the second
        // piece of each is tied to the previous one.
        assertEquals(4, exported.size());
        assertTrue(exported.get(1).isTiedToPrevious() && exported.get(3).isTiedToPrevious());
        assertFalse(exported.get(0).isTiedToPrevious() || exported.get(2).isTiedToPrevious());
        tree.createSongNotatedNotes();
        Voice voice = song.getVoice(0);
        assertEquals(4, voice.getNumNotatedNotes());
        assertTrue(voice.getNotatedNote(0).isStartingTie() && voice.getNotatedNote(2).isStartingTie());
        assertFalse(voice.getNotatedNote(1).isStartingTie() || voice.getNotatedNote(3).isStartingTie());
        // Splitting at the beat changes only the exported and notated copies, not the played note.
        assertEquals(2 * Q, voice.getNote(0).getDuration()); // the played D keeps both its pieces
    }

    @Test
    public void unknownPropagationMethodIsRefused() throws Exception {
        try {
            // PROPAGATION_NAMES.length is one past the last valid index (0 to 7), so 8 is rejected
            // and reported in the message.
            new MetricTree(melody(), false).bottomUpPropagation(MetricTree.PROPAGATION_NAMES.length);
            fail();
        } catch (Exception e) {
            assertEquals("Invalid propagation method: 8", e.getMessage());
        }
    }

    static MetricTree firstLeaf(MetricTree node) {
        return node.isLeaf() ? node : firstLeaf((MetricTree) node.getChild(0));
    }

    @Test
    public void leavesAreLinkedWithinTheirOwnTreeOnly() throws Exception {
        // A first tree is built and dropped so that its leaf links cannot leak into the leaves of
        // the second tree.
        new MetricTree(melody(), false);
        MetricTree tree = new MetricTree(song(2, 4, 60, 2 * Q, 62, Q, 64, Q), false);
        MetricTree leaf = firstLeaf(tree);
        assertNull(leaf.getPreviousLeaf());
        StringBuffer pitches = new StringBuffer();
        // Walking the next links from the first leaf, each leaf's previous link must point to the
        // leaf just visited; the walk ends at null after the three notes.
        for (MetricTree last = null; leaf != null; last = leaf, leaf = leaf.getNextLeaf()) {
            assertSame(last, leaf.getPreviousLeaf());
            pitches.append(leaf.getMTKey().getNote().getMidiNote()).append(' ');
        }
        assertEquals("60 62 64 ", pitches.toString());
    }

    static void strengths(MetricTree node, StringBuffer text) {
        text.append(node.getMTKey().getStrength());
        // Leaves are printed without brackets; inner nodes print their children in order inside
        // parentheses.
        if (!node.isLeaf()) {
            text.append('(');
            for (int i = 0; i < node.getNumChildren(); i++) strengths((MetricTree) node.getChild(i), text);
            text.append(')');
        }
    }

    @Test
    public void rootAndBarsAreEmptyFirstChildrenStrongOthersWeak() throws Exception {
        // 2/4: a quarter and a triplet of eighths | 4 sixteenths and a quarter
        MetricTree tree = new MetricTree(song(2, 4, 60, Q, 62, Q / 3, 64, Q / 3, 65, Q / 3,
                67, Q / 4, 65, Q / 4, 64, Q / 4, 62, Q / 4, 60, Q), false);
        StringBuffer text = new StringBuffer();
        strengths(tree, text);
        // The root and the bars read -; bar 1 is a strong quarter and a weak triplet (s w w); bar
        // 2 is a strong group of sixteenths, split into two strong-weak pairs, and a weak quarter.
        assertEquals("-(-(sw(sww))-(s(s(sw)w(sw))w))", text.toString());
    }

    static String rules(MetricTree node) {
        if (node.isLeaf()) return node.getMTKey().getMelodicAnalisisRule() + " ";
        String text = "";
        for (int i = 0; i < node.getNumChildren(); i++) text += rules((MetricTree) node.getChild(i));
        return text;
    }

    @Test
    public void harmonizerRulesReadTheStrengthsOfNotesLongerThanAQuarter() throws Exception {
        // 4/4: C whole | D half, E half
        MetricTreeHarmonizer harmonizer = new MetricTreeHarmonizer(song(4, 4, 60, 4 * Q, 62, 2 * Q, 64, 2 * Q));
        harmonizer.tagNotes();
        // There are five leaves for three notes; the null entries are leaves that carry no rule.
        assertEquals("L0 L1 null L3b null ", rules(harmonizer.getMetricTree()));
    }

    @Test
    public void strongRepeatedNoteBeforeAStepIsTaggedA() throws Exception {
        MetricTree tree = new MetricTree(melody(), false);
        // child(0).child(1).child(0) is bar 1, beat 2, first half: the eighth G that repeats the
        // quarter G and steps down to F#.
        tree.bottomUpPropagation(MetricTree.MELODIC_ANALYSIS_CURRENT);
        // the repeated G on the strong half of beat 2, then F#
        assertEquals("A", ((MetricTree) tree.getChild(0).getChild(1).getChild(0)).getMTKey().getMelodicAnalisisRule());
    }

    @Test
    public void onlyWeakShortNotesAreNeighbourOrPassingTones() throws Exception {
        // 2/4: C D | E F | G F | C half; E and G stand on the strong beat, the first a step up, the second up then down
        MetricTree tree = new MetricTree(song(2, 4, 60, Q, 62, Q, 64, Q, 65, Q, 67, Q, 65, Q, 60, 2 * Q), false);
        tree.tagMelodicRules(false);
        // D and the first F are weak and lie a step between neighbours, so they are PT; the second
        // F is weak but leaps down to C, so it stays H like the strong notes.
        assertEquals("H PT H PT H H H ", rules(tree));
    }

    @Test
    public void exportedNotesKeepTheSongResolution() throws Exception {
        // The exported note at 2 * Q falls on the downbeat of bar 2 only when read at 480 ticks
        // per quarter.
        Vector<Note> exported = new MetricTree(melody(), false).exportNotes();
        // on the downbeat of bar 2: no syncopation at 480 ticks per quarter
        assertFalse(exported.get(3).isSyncopation());
    }
}
