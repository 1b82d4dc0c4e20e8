/*
 * The CompareTonalityNames program, run through its main and read from what it prints.
 */
package es.ua.dlsi.im.mains;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs CompareTonalityNames.main with key names as arguments and checks the similarity it prints,
 * and that an unparsable name throws.
 */
public class CompareTonalityNamesTest {

    /**
     * Standard output is restored in finally even when main throws, which the expected-exception
     * test needs.
     */
    private static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            CompareTonalityNames.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString().trim();
    }

    @Test
    public void printsTheSimilarityOfTwoKeyNames() throws Exception {
        assertEquals("1.0", run("Bb", "Bb"));
        assertEquals("0.5", run("C", "G"));
        assertEquals("0.3", run("C", "Am"));
        assertEquals("1.0", run("Am", "C", "essen"));
        assertEquals("0.2", run("C", "Cm"));
        // "No" is accepted and printed as 0, without the decimal that the 0.0 for C against F#
        // has.
        assertEquals("0", run("No", "C"));
        assertEquals("0.0", run("C", "F#"));
    }

    @Test(expected = Exception.class)
    public void refusesAnUnparsableName() throws Exception {
        run("C", "xyz");
    }
}
