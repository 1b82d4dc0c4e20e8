/*
 * The key rules that the rest of the library rests on: key signatures, names, spelling, degrees.
 */
package es.ua.dlsi.im.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Checks KeyChange on all 24 keys: round trips between key, fifths and name, that no spelling
 * yields Cb or B#, and that degree and non-diatonic index agree. A few fixed cases follow each
 * loop.
 */
public class KeyChangeTest {
    private static final char[] MODES = {'M', 'm'};

    @Test
    public void keySignaturesAndNamesGiveBackTheSameKey() {
        for (char mode : MODES) {
            for (int key = 0; key < 12; key++) {
                KeyChange kc = new KeyChange(0, key, mode);
                assertEquals(key, KeyChange.getKeyFromKeySignature(kc.getFifths(), mode));
                assertEquals(kc, KeyChange.getKeyFromName(kc.toString()));
            }
        }
        // C minor has three flats and B minor two sharps; the name B# folds to C major, while a
        // chord symbol is no key name.
        assertEquals(-3, new KeyChange(0, 0, 'm').getFifths());
        assertEquals(2, new KeyChange(0, 11, 'm').getFifths());
        assertEquals(new KeyChange(0, 0, 'M'), KeyChange.getKeyFromName("B#"));
        assertNull(KeyChange.getKeyFromName("V7"));
    }

    @Test
    public void spellingNeverGivesCflatNorBsharp() {
        for (char mode : MODES) {
            for (int key = 0; key < 12; key++) {
                KeyChange kc = new KeyChange(0, key, mode);
                for (int pc = 0; pc < 12; pc++) {
                    String name = kc.getNoteName(pc)[0] + kc.getNoteName(pc)[1];
                    assertNotEquals("Cb", name);
                    assertNotEquals("B#", name);
                }
            }
        }
        // In D minor pitch class 1 is spelled C# and 10 is Bb; in G major 6 is F#.
        assertEquals("#", new KeyChange(0, 2, 'm').getNoteName(1)[1]); // leading tone of D minor
        assertEquals("b", new KeyChange(0, 2, 'm').getNoteName(10)[1]);
        assertEquals("#", new KeyChange(0, 7, 'M').getNoteName(6)[1]);
    }

    @Test
    public void degreeIsZeroExactlyForNonDiatonicIntervals() {
        for (char mode : MODES) {
            KeyChange kc = new KeyChange(0, 5, mode);
            int nonDiatonic = 0;
            for (int interval = 0; interval < 12; interval++) {
                int index = kc.getNonDiatonicIndex(interval);
                assertEquals(kc.getDegree(interval) == 0, index != -1);
                if (index != -1) {
                    // Non-diatonic intervals are numbered 0, 1, 2 and so on in ascending order; 12
                    // minus the 7 diatonic leaves 5.
                    assertEquals(nonDiatonic++, index);
                }
            }
            assertEquals(5, nonDiatonic);
        }
        // In A minor, folded pitch 8 is the raised seventh.
        assertEquals(7, new KeyChange(0, 9, 'm').getDegreeFromFoldedPitch(8)); // G# in A minor
        // An interval of -1 wraps to 11.
        assertEquals(11, new KeyChange(0, 0, 'M').intervalFromKey(-1));
    }
}
