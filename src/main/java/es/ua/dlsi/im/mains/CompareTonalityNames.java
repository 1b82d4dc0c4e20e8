/*
 * Parses two key names given on the command line and prints a similarity score between them.
 * parseKeyName maps a name to a pitch class from 0 to 11 and a mode, and compareTonalities scores
 * the two parsed keys. The input "No" on either side short-circuits to a score of 0.
 */
package es.ua.dlsi.im.mains;

import es.ua.dlsi.im.model.KeyChange;

public class CompareTonalityNames {

    /**
     * The array index is the semitone count above C; the "-" slots keep black-key positions so
     * that an index equals a pitch class.
     */
    private static final String[] keys = {"C", "-", "D", "-", "E", "F", "-", "G", "-", "A", "-", "B"};
    private static final String[] accidentals = {"#", "flat", "sharp", "b", ""};
    private static final String[] modes = {"M", "m", ""};

    /**
     * Tries each key, accidental and mode combination in array order and returns the first one
     * found anywhere in the string. For example, "Bb" fails "B#…" and "Bflat…", then matches "Bb"
     * with the empty mode, giving 11 − 1 = 10 and mode 'M'. Empty accidental and mode entries come
     * last, so "C#m" matches as C# minor before plain "C" can match.
     */
    private static KeyChange parseKeyName(String string) throws Exception {
        for (int keyIndex = 0; keyIndex < keys.length; keyIndex++) {
            for (int accidentalIndex = 0; accidentalIndex < accidentals.length; accidentalIndex++) {
                for (int modeIndex = 0; modeIndex < modes.length; modeIndex++) {
                    if (string.indexOf(keys[keyIndex] + accidentals[accidentalIndex] + modes[modeIndex]) >= 0) {
                        int finalKey = keyIndex;
                        if (accidentals[accidentalIndex].equals("sharp") || accidentals[accidentalIndex].equals("#")) {
                            finalKey += 1;
                        } else if (accidentals[accidentalIndex].equals("flat") || accidentals[accidentalIndex].equals("b")) {
                            finalKey -= 1;
                            // A flat on C wraps around to B, so the key becomes 11.
                            if (finalKey == -1) {
                                finalKey = 11;
                            }
                        }

                        char finalMode;
                        if (modes[modeIndex].equals("M")) {
                            finalMode = 'M';
                        } else if (modes[modeIndex].equals("m")) {
                            finalMode = 'm';
                        } else {
                            // no hay modo
                            finalMode = 'M';
                        }
                        // The pitch class and mode are passed with 0 as the first constructor
                        // argument.
                        return new KeyChange(0, finalKey, finalMode);
                    }
                }
            }
        }
        throw new Exception("The key name has not been parsed: " + string);
    }

    /**
     * The checks run in order, so a pair that is both a fifth apart and related in another way
     * scores as a fifth.
     */
    public static float compareTonalities(KeyChange tonality1, KeyChange tonality2, boolean essenRules) {
        if (tonality1.equals(tonality2)) {
            return 1;
        }

        /*
         * Perfect fifth .5, relative major/minor .3, parallel major/minor .2
         * (relative and parallel score 1 with the Essen rules), otherwise 0.
         */
        if (tonality1.isPerfectFifth(tonality2)) {
            return .5f;
        }
        if (tonality1.isRelativeTonality(tonality2)) {
            return essenRules ? 1 : .3f;
        }
        if (tonality1.isParallel(tonality2)) {
            return essenRules ? 1 : .2f;
        }
        return 0;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 3) {
            throw new Exception("Missing 2 tonalities and optionally the 'essen' flag");
        }
        String tonality1 = args[0];
        String tonality2 = args[1];
        // "No" on either side prints 0 without parsing either name.
        if (tonality1.equals("No") || tonality2.equals("No")) {
            System.out.println("0");
            return;
        }
        boolean essenRules = false;
        // Any third argument other than "essen" leaves the default scoring in place.
        if (args.length > 2) {
            if (args[2] != null) {
                if (args[2].equals("essen")) {
                    essenRules = true;
                }
            }
        }
        KeyChange tonalityKey1 = parseKeyName(tonality1);
        KeyChange tonalityKey2 = parseKeyName(tonality2);
        System.out.println(compareTonalities(tonalityKey1, tonalityKey2, essenRules));
    }

}
