/*
 * TrainTreeKeyMelodySegmenter over a folder of key-named MIDI files written here; it prints the
 * mean similarity between the keys of the names and the keys the tree key finder gives.
 */
package es.ua.dlsi.im.segmentation;

import static es.ua.dlsi.im.io.MidiSongImportExportTest.melody;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrainTreeKeyMelodySegmenterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void printsTheMeanSimilarityOverTheFolder() throws Exception {
        // The segmenter reads the MIDI files in the folder and takes each expected key from the
        // file name.
        File dir = folder.getRoot();
        int[] gMajor = {67, 71, 74, 72, 71, 69, 66, 67};
        melody(new File(dir, "Tune G major.mid"), null, gMajor);
        // The same G major tune under an E major name, so its key cannot match.
        melody(new File(dir, "Same tune E major.mid"), null, gMajor); // misnamed: similarity 0
        melody(new File(dir, "Ode C major.mid"), 0, 64, 64, 65, 67, 67, 65, 64, 62, 60, 60, 62, 64, 64, 62, 62);

        // Both streams go into one buffer, since the results are printed. The originals are
        // restored in finally, even if the constructor throws, so later tests print normally.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            // The constructor performs the whole run.
            new TrainTreeKeyMelodySegmenter(dir.getPath());
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("Expected G major\n\tOK: 1.0, got G major\n"));
        assertTrue(text, text.contains("Expected C major\n\tOK: 1.0, got C major\n"));
        // This is the line for the misnamed file: the finder still answers G major.
        assertTrue(text, text.contains("\tFailed null, got G major\n"));
        // The last line is the mean over the three files, (1 + 0 + 1) / 3, printed as a float.
        assertTrue(text, text.endsWith("\n" + 2f / 3 + "\n"));
    }
}
