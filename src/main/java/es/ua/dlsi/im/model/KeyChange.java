/*
 * A key (tonality) that takes effect at a tick: the tonic as a pitch class 0..11 (C=0) and the
 * mode, 'M' major or 'm' minor (harmonic minor scale). It relates pitch classes to the key
 * (intervals, degrees, diatonic or not, spelling) and to key signatures, and holds the chord tables
 * that the harmonic analysis reads. Equality and ordering look at tonic and mode only, not time.
 */
package es.ua.dlsi.im.model;

import java.util.Comparator;

/**
 * Represents a key change: the tonic pitch class and the mode from a given time on
 */
public class KeyChange extends Metaelement implements Comparable<KeyChange> {

    /** Pitch classes raised by the sharps of a key signature, in signature order */
    public static final int[] SHARPS_FIFTHS_CIRCLE = {6, 1, 8, 3, 10, 5, 0};
    /** Pitch classes lowered by the flats of a key signature, in signature order */
    public static final int[] FLATS_FIFTHS_CIRCLE = {10, 3, 8, 1, 6, 11, 4};
    /** Intervals from the tonic of the scale of each mode: [0] major, [1] harmonic minor */
    private static final int[][] SCALES = {{0, 2, 4, 5, 7, 9, 11}, {0, 2, 3, 5, 7, 8, 11}};
    /** Triads on each degree: [mode][degree 0..6][interval 0..11] = 1 for the tones of the chord */
    public static final int[][][] CHORDS = buildChords(3);
    /** Seventh chords on each degree: [mode][degree 0..6][interval 0..11] = 1 for the tones of the chord */
    public static final int[][][] SEVENTH = buildChords(4);
    /** Orders key changes by time */
    public static final Comparator KEYCHANGE_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            long t1 = ((KeyChange) o1).getTime();
            long t2 = ((KeyChange) o2).getTime();
            return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
        }
    };
    /** Letters of the natural pitch classes, null for the black keys */
    private static final String[] LETTERS = {"C", null, "D", null, "E", "F", null, "G", null, "A", null, "B"};

    /** The tonic pitch class, 0..11 (C=0) */
    private int key;
    /** The mode: 'M' major or 'm' minor */
    private char mode;

    /**
     * @param pTime Time (in MIDI ticks)
     * @param pKey The tonic pitch class (C=0); taken modulo 12
     * @param pMode 'M' major or 'm' minor
     */
    public KeyChange(long pTime, int pKey, char pMode) {
        setTime(pTime);
        key = mod12(pKey);
        mode = pMode;
    }

    private static int mod12(int n) {
        return ((n % 12) + 12) % 12;
    }

    private static int[][][] buildChords(int tones) {
        int[][][] result = new int[2][7][12];
        for (int m = 0; m < 2; m++) {
            for (int degree = 0; degree < 7; degree++) {
                for (int t = 0; t < tones; t++) {
                    result[m][degree][SCALES[m][(degree + 2 * t) % 7]] = 1;
                }
            }
        }
        return result;
    }

    /**
     * @param fifths Number of sharps (positive) or flats (negative) of the key signature
     * @param pMode 'M' major or 'm' minor
     * @return The tonic pitch class of that key signature in that mode
     */
    public static int getKeyFromKeySignature(int fifths, char pMode) {
        int major = mod12(7 * fifths);
        return pMode == 'm' ? mod12(major + 9) : major;
    }

    /**
     * @param name A key name: a letter A-G, an optional '#' or 'b' and an optional 'M' or 'm' (major when absent)
     * @return A key change at time 0, or null when the text is not a key name
     */
    public static KeyChange getKeyFromName(String name) {
        if (name == null || !name.matches("[A-G][#b]?[Mm]?")) {
            return null;
        }
        int k = SCALES[0]["CDEFGAB".indexOf(name.charAt(0))];
        if (name.indexOf('#') > 0) {
            k++;
        } else if (name.indexOf('b') > 0) {
            k--;
        }
        return new KeyChange(0, k, name.endsWith("m") ? 'm' : 'M');
    }

    /** @return The tonic pitch class, 0..11 (C=0) */
    public int getKey() {
        return key;
    }

    /** @return 'M' major or 'm' minor */
    public char getMode() {
        return mode;
    }

    /** @return 0 for major, 1 for minor */
    public int getIMode() {
        return mode == 'm' ? 1 : 0;
    }

    /** @return The key signature: sharps (positive) or flats (negative), from -5 to 6 */
    public int getFifths() {
        int major = mode == 'm' ? mod12(key + 3) : key;
        int fifths = mod12(7 * major);
        return fifths > 6 ? fifths - 12 : fifths;
    }

    /** @return The interval in semitones from the tonic up to the pitch class, 0..11 */
    public int intervalFromKey(int pitchClass) {
        return mod12(pitchClass - key);
    }

    /** @return The scale degree 1..7 of the interval from the tonic, or 0 when it is not in the scale */
    public int getDegree(int interval) {
        for (int i = 0; i < 7; i++) {
            if (SCALES[getIMode()][i] == interval) {
                return i + 1;
            }
        }
        return 0;
    }

    /** @return The scale degree 1..7 of a pitch class, or 0 when it is not in the scale */
    public int getDegreeFromFoldedPitch(int pitchClass) {
        return getDegree(intervalFromKey(pitchClass));
    }

    /** @return -1 for a diatonic interval, else the index 0..4 of the interval among the non-diatonic ones */
    public int getNonDiatonicIndex(int interval) {
        if (getDegree(interval) != 0) {
            return -1;
        }
        int index = 0;
        for (int i = 0; i < interval; i++) {
            if (getDegree(i) == 0) {
                index++;
            }
        }
        return index;
    }

    /**
     * Spells a pitch class: sharps in sharp keys and for the leading tone of minor keys, flats otherwise
     * @return {letter "A".."G", "#", "b" or null}
     */
    public String[] getNoteName(int pitchClass) {
        int pc = mod12(pitchClass);
        if (LETTERS[pc] != null) {
            return new String[]{LETTERS[pc], null};
        }
        if (getFifths() > 0 || (mode == 'm' && pc == mod12(key + 11))) {
            return new String[]{LETTERS[pc - 1], "#"};
        }
        return new String[]{LETTERS[pc + 1], "b"};
    }

    /** @return {letter 1..7 (C=1), accidental -1, 0 or +1} */
    public int[] getPitchSpelling(int pitchClass) {
        String[] name = getNoteName(pitchClass);
        int accidental = name[1] == null ? 0 : (name[1].equals("#") ? 1 : -1);
        return new int[]{"CDEFGAB".indexOf(name[0]) + 1, accidental};
    }

    /** @return true when both keys have the same mode and their tonics are a fifth apart */
    public boolean isPerfectFifth(KeyChange other) {
        int interval = intervalFromKey(other.key);
        return mode == other.mode && (interval == 5 || interval == 7);
    }

    /** @return true when the other key is the relative major or minor of this one */
    public boolean isRelativeTonality(KeyChange other) {
        return mode != other.mode && intervalFromKey(other.key) == (mode == 'M' ? 9 : 3);
    }

    /** @return true when both keys share the tonic and differ in mode */
    public boolean isParallel(KeyChange other) {
        return mode != other.mode && key == other.key;
    }

    public boolean equals(Object o) {
        return o instanceof KeyChange && ((KeyChange) o).key == key && ((KeyChange) o).mode == mode;
    }

    public int hashCode() {
        return key * 2 + getIMode();
    }

    public int compareTo(KeyChange other) {
        return hashCode() - other.hashCode();
    }

    public String toString() {
        return IMConstants.NOTE_NAMES[key] + mode;
    }

    /** @return The key name in words, as "G major" */
    public String toPrettyString() {
        return IMConstants.NOTE_NAMES[key] + (mode == 'm' ? " minor" : " major");
    }

    /** @return The key name with its time */
    public String toLongString() {
        return getTime() + ":[" + toString() + "]";
    }

    public Object clone() {
        return new KeyChange(getTime(), key, mode);
    }
}
