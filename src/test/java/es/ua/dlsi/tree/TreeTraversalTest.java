/*
 * TreeTraversal preorder (whole and down to a level), postorder and leaves, with each of its
 * visitors: ParenthesisNotesTraversalVisitor, PolyphonicSongTreeTraversalVisitor and
 * SystemOutPrinterTraversalVisitor.
 */
package es.ua.dlsi.tree;

import static org.junit.Assert.assertEquals;

import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.im.tree.ParenthesisNotesTraversalVisitor;
import es.ua.dlsi.im.tree.PolyphonicSongTree;
import es.ua.dlsi.im.tree.PolyphonicSongTreeKey;
import es.ua.dlsi.im.tree.PolyphonicSongTreeTraversalVisitor;
import es.ua.dlsi.im.tree.TreeSong;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import org.junit.Test;

/**
 * Runs every TreeTraversal order over two trees built from the same one-bar song, checking what
 * each visitor collects or prints.
 */
public class TreeTraversalTest {
    /** A one-bar 4/4 song in G major at 480 ticks per quarter: G4 half, B4 and D5 quarters */
    private static Song song() throws Exception {
        // At 480 ticks per quarter, the 960-tick note at time 0 and the 480-tick notes at 960 and
        // 1440 fill one 1920-tick 4/4 bar back to back.
        Song song = new Song();
        song.setResolution(480);
        song.addMetaelement(new Meter(480, 0, 4, 4));
        song.addMetaelement(new KeyChange(0, 7, 'M'));
        Voice voice = song.addVoice();
        voice.addNote(new Note(voice, 0, 67, 960));
        voice.addNote(new Note(voice, 960, 71, 480));
        voice.addNote(new Note(voice, 1440, 74, 480));
        return song;
    }

    /** The collected parentheses and notes, a note as its MIDI key */
    private static String text(ITraversalVisitor visitor) {
        StringBuilder text = new StringBuilder();
        // A Note becomes its MIDI key and any other item its own text, joined by single spaces, so
        // the whole traversal compares as one string.
        for (Object item : (Vector) visitor.getCollectedData())
            text.append(text.length() > 0 ? " " : "").append(item instanceof Note ? ((Note) item).getMidiNote() : item);
        return text.toString();
    }

    @Test
    public void traversalsWithEachVisitor() throws Exception {
        Song song = song();
        song.constructNotatedVersion(16);
        TreeSong tree = new TreeSong(null);
        tree.populate(song.getVoice(0), 1, 1);
        ITraversalVisitor visitor = new ParenthesisNotesTraversalVisitor();
        TreeTraversal.preorderTraversal(tree, visitor);
        // In preorder each node gives "(", its value, its children, ")"; inner nodes show -129,
        // and the root's child splits into the half note and a node holding the two quarters.
        assertEquals("( -129 ( -129 ( 67 ) ( -129 ( 71 ) ( 74 ) ) ) )", text(visitor));
        TreeTraversal.preorderTraversal(tree, visitor = new ParenthesisNotesTraversalVisitor(), 0, 1);
        // With levels 0 to 1 only the root and its first child are visited, so no note appears.
        assertEquals("( -129 ( -129 ) )", text(visitor));
        TreeTraversal.postorderTraversal(tree, visitor = new ParenthesisNotesTraversalVisitor());
        // Postorder writes each value after its children's groups.
        assertEquals("( ( ( 67 ) ( ( 71 ) ( 74 ) -129 ) -129 ) -129 )", text(visitor));
        TreeTraversal.leavesTraversal(tree, visitor = new ParenthesisNotesTraversalVisitor());
        // Leaves come out left to right with no parentheses.
        assertEquals("67 71 74", text(visitor));

        // the normalised interval profile of each quarter: G, G, B, D
        song.calculateNotesIntervalFromKey();
        PolyphonicSongTree polyphonic = new PolyphonicSongTree(null);
        polyphonic.populateWithMeters(song, 1, 0, 8, true);
        PolyphonicSongTreeKey.setPropagationConstants(1, 1, 1, 1, 0, 2, 0);
        polyphonic.propagateIntervalFromKeyCountsWithPropagationConstants(0, 'M');
        TreeTraversal.leavesTraversal(polyphonic, visitor = new PolyphonicSongTreeTraversalVisitor());
        // Each profile has twelve entries with 1.0 at the note's distance above G in semitones: 0
        // for G, 71-67=4 for B and 74-67=7 for D; the half note G fills two quarter leaves, so it
        // appears twice.
        String g = "1.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0";
        String b = "0.0 0.0 0.0 0.0 1.0 0.0 0.0 0.0 0.0 0.0 0.0 0.0";
        String d = "0.0 0.0 0.0 0.0 0.0 0.0 0.0 1.0 0.0 0.0 0.0 0.0";
        assertEquals("[" + g + ", " + g + ", " + b + ", " + d + "]", visitor.getCollectedData().toString());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The finally block restores System.out even when a traversal throws.
        System.setOut(new PrintStream(printed, true));
        try {
            TreeTraversal.postorderTraversal(polyphonic.getChild(0), new SystemOutPrinterTraversalVisitor());
        } finally {
            System.setOut(out);
        }
        // Runs of whitespace collapse to single spaces; each leaf prints its notes in braces, and
        // the parent, printed last, lists all four.
        assertEquals("( ( \\{67\\} ) ( \\{67\\} ) ( \\{71\\} ) ( \\{74\\} ) \\{67,67,71,74\\} )",
                printed.toString().trim().replaceAll("\\s+", " "));
    }
}
