/*
 * The EvaluateKeySegmentation program on a folder of key-named MIDI files, read from what it
 * prints; then the TreeKeyMelodySegmenter rules it rests on (the song keeps its keys, no alterations is C major).
 */
package es.ua.dlsi.im.mains;

import static es.ua.dlsi.im.io.MidiSongImportExportTest.melody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.ua.dlsi.im.io.MidiSongImporter;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.segmentation.TreeKeyMelodySegmenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes one-voice MIDI melodies whose file names carry the key, runs EvaluateKeySegmentation.main
 * on the folder, and checks the expected and found key for each file, the number of result blocks
 * and the final percentage. The other tests check the Spanish names read by getKeyFromFilename,
 * and that TreeKeyMelodySegmenter returns its keys without changing the song's key changes.
 */
public class EvaluateKeySegmentationTest {

    /**
     * G major shows its F# (66); NO_ALTERATIONS uses only white keys, and F_MAJOR holds Bb (70).
     */
    static final int[] G_MAJOR = {67, 71, 74, 72, 71, 69, 66, 67};
    static final int[] NO_ALTERATIONS = {60, 64, 65, 67, 71, 72, 67, 60};
    static final int[] F_MAJOR = {65, 69, 72, 70, 69, 67, 64, 65};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void printsExpectedAndFoundKeysAndThePercentage() throws Exception {
        File dir = folder.getRoot();
        melody(new File(dir, "Tune G major.mid"), null, G_MAJOR);
        melody(new File(dir, "Dance C major.mid"), null, NO_ALTERATIONS);
        melody(new File(dir, "Air F major.mid"), null, F_MAJOR);
        melody(new File(dir, "Lament A minor.mid"), null, NO_ALTERATIONS); // minor keys are left out
        // Neither this file nor the minor one may add a result, since the test counts exactly
        // three '-----' separators.
        new File(dir, "notes in D major.txt").createNewFile();

        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Both streams go into one buffer, so any messages land in the same text; both are
        // restored in finally.
        System.setErr(new PrintStream(printed, true));
        try {
            EvaluateKeySegmentation.main(new String[] {dir.getPath()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("Tune G major.mid\nExpected GM ... and got GM\n"));
        assertTrue(text, text.contains("Dance C major.mid\nExpected CM ... and got CM\n"));
        assertTrue(text, text.contains("Air F major.mid\nExpected FM ... and got FM\n"));
        // Three major keys found out of three gives 100.0 %.
        assertTrue(text, text.endsWith("100.0 %\n"));
        assertEquals(3, text.split("-----").length - 1);
    }

    @Test
    public void theFullSpanishWordForSharpNamesTheKey() {
        // Fa sostenido is F#, six semitones above C, and re sostenido is D#, three; mayor and
        // menor give the mode.
        assertEquals(new KeyChange(0, 6, 'M'), EvaluateKeySegmentation.getKeyFromFilename("Fa sostenido mayor.mid"));
        assertEquals(new KeyChange(0, 3, 'm'), EvaluateKeySegmentation.getKeyFromFilename("re sostenido menor.mid"));
    }

    @Test
    public void theSegmenterGivesTheKeysBackAndFindsCMajorWithoutAlterations() throws Exception {
        // Written with 2 as the melody helper's second argument, the file imports with a DM key
        // change; segmentate returns GM yet leaves that DM in the song.
        Song song = new MidiSongImporter().importSong(melody(folder.newFile("d.mid"), 2, G_MAJOR));
        KeyChange[] found = new TreeKeyMelodySegmenter(song, null).segmentate();
        assertEquals("GM", found[0].toString());
        assertEquals("[DM]", song.getMetaelements(KeyChange.class).toString());

        song = new MidiSongImporter().importSong(melody(folder.newFile("g.mid"), null, G_MAJOR));
        song.calculateNotesIntervalFromKey(); // estimates the key: the only one the song then holds
        assertEquals("[GM]", song.getMetaelements(KeyChange.class).toString());

        song = new MidiSongImporter().importSong(melody(folder.newFile("c.mid"), null, NO_ALTERATIONS));
        assertEquals("CM", new TreeKeyMelodySegmenter(song, null).segmentate()[0].toString());
    }
}
