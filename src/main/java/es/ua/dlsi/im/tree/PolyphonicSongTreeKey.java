/*
 * Holds the notes of one song-tree node and turns them into a twelve-slot count array, indexed by
 * each note's interval from the key, which can be weighted by node height and side and then
 * normalised. The weighting and normalisation read static constants that every instance shares.
 * setPropagationConstants must therefore run before countNotesWithPropagationConstants or
 * getIntervalsFromKeyCountWithPropagationConstants; with the default -1 values, norm makes the
 * getter throw. Counts are filled by a count method, can be summed across keys, and are read
 * through a getter that caches its normalised result on the first call.
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.SimpleNote;
import es.ua.dlsi.tree.IKey;

import java.util.TreeSet;
import java.util.Vector;

public class PolyphonicSongTreeKey implements IKey {
    /**
     * Propagation constants, all -1 until setPropagationConstants assigns them: lc and rc weight
     * the left and right side, wn, wd and wl shape the height factor, sum scales the previous
     * count, and norm picks the normalisation.
     */
    public static float lc = -1;
    public static float rc = -1;
    public static float wn = -1;
    public static float wd = -1;
    public static float wl = -1;
    public static float sum = -1;
    public static int norm = -1;
    /**
     * Reference height for the depth term: a node at height h gets its factor multiplied by
     * 2^((MAX_TREE_HEIGHT - h) * wl).
     */
    public static int MAX_TREE_HEIGHT = 5;

    public final static double[] MAJOR_PROFILE =
            {1, 1, 1, 1,1, 1, 1, 1, 1,1, 1, 1};

    public final static double[] MINOR_PROFILE =
            {1, 1, 1, 1,1, 1, 1, 1, 1,1, 1, 1};

    private final static String EMPTY = "";

    /**
     * Stays null until a propagation rule is recorded on this key.
     */
    private String propagationRuleApplied = null;

    /**
     * Elements are cast to Note or SimpleNote below. Only a null Vector counts as empty; an empty
     * Vector does not.
     */
    Vector data;

    /**
     * Twelve counts indexed by interval from key, created lazily by whichever count method runs
     * first.
     */
    private float[] intervalsFromKeyCount;
    /**
     * Shared cache for both normalising getters, so whichever getter runs first decides what both
     * return afterwards.
     */
    private float[] normIntervalsFromKeyCount = null;

    IPolyphonicKeyDecorator decorator;

    public PolyphonicSongTreeKey() {
        data = new Vector();
        decorator = null;
    }

    /**
     * Sets the slot of each non-silent note's interval to 1/weight, so with weight 2 every
     * interval present holds 0.5 however many notes share it. A mode other than 'M' or 'm' throws
     * before anything is counted, and weight 0 gives Infinity through float division.
     */
    public void countNotes(int weight, char mode) throws IMException {
        float countFactor = (float) 1 / (float) weight;
        double[] profile = null;
        if (mode == 'M') {
            profile = MAJOR_PROFILE;
        } else if (mode == 'm') {
            profile = MINOR_PROFILE;
        } else {
            throw new IMException("Invalid tonality mode: " + mode);
        }

        if (intervalsFromKeyCount == null)
            intervalsFromKeyCount = new float[12];

        for (int i = 0; i < data.size(); i++) {
            Note note = (Note) data.get(i);
            if (!note.isSilence()) {
                int intervalFromKey = note.getIntervalFromKey();
                intervalsFromKeyCount[intervalFromKey] = countFactor;
            }
        }
    }

    public void countNotesWithPropagationConstants(int height, char mode, boolean left) throws IMException {
        float constantFactor;
        if (left)
            constantFactor = (float) (lc * wn * Math.pow(2, (MAX_TREE_HEIGHT - height) * wl) / wd);
        else
            constantFactor = (float) (rc * wn * Math.pow(2, (MAX_TREE_HEIGHT - height) * wl) / wd);

        double[] profile = null;
        if (mode == 'M') {
            profile = MAJOR_PROFILE;
        } else if (mode == 'm') {
            profile = MINOR_PROFILE;
        } else {
            throw new IMException("Invalid tonality mode: " + mode);
        }

        if (intervalsFromKeyCount == null)
            intervalsFromKeyCount = new float[12];

        for (int i = 0; i < data.size(); i++) {
            Note note = (Note) data.get(i);
            if (!note.isSilence()) {
                int intervalFromKey = note.getIntervalFromKey();
                // Each non-silent note updates its slot to (sum/2) * old + factor: with sum 1, an
                // old value of 0.5 and a factor of 2, the slot becomes 2.25. A second note on the
                // same interval applies the update again.
                intervalsFromKeyCount[intervalFromKey] = (sum / 2f) * intervalsFromKeyCount[intervalFromKey] + constantFactor;
            }
        }
    }

    /**
     * Vector.clone is shallow, so later changes to the caller's Vector leave this key alone, but
     * the note objects are shared.
     */
    public PolyphonicSongTreeKey(Vector data) throws IMException {
        this.data = (Vector) data.clone();
        decorator = null;
    }

    public boolean isEmpty() {
        if (data == null) return true;
        return false;
    }

    public final String getPropagationRuleApplied() {
        return propagationRuleApplied;
    }

    public final void setPropagationRuleApplied(String propagationRuleApplied) {
        this.propagationRuleApplied = propagationRuleApplied;
    }

    public Vector getData() {
        return data;
    }

    /**
     * Prints each element's MIDI number between escaped braces, e.g. \{60,64\}. A null element
     * leaves an empty field between commas, and a non-SimpleNote element throws
     * ClassCastException.
     */
    public String toString() {
        if (isEmpty()) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("\\{");
            sbuf.append("\\}");
            return sbuf.toString();
        }

        StringBuffer sbuf = new StringBuffer();
        sbuf.append("\\{");
        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                if (i > 0) sbuf.append(',');
                SimpleNote note = (SimpleNote) data.get(i);
                if (note != null)
                    sbuf.append(note.getMidiNote());
            }
        }
        sbuf.append("\\}");
        return sbuf.toString();
    }

    public boolean equals(Object o) {
        // An unchecked cast, so comparing with another type throws ClassCastException. Two empty
        // keys are equal; otherwise the Vectors are compared element by element in order.
        PolyphonicSongTreeKey other = (PolyphonicSongTreeKey) o;

        if (isEmpty())
            if (other.isEmpty()) return true;
            else return false;
        else
            return data.equals(other.data);
    }

    /**
     * Copies only the notes: the counts, the cache, the decorator and the rule are not carried
     * over.
     */
    public IKey clone() {
        PolyphonicSongTreeKey ntk = new PolyphonicSongTreeKey();
        ntk.data = (Vector) data.clone();
        return ntk;
    }

    public final IPolyphonicKeyDecorator getDecorator() {
        return decorator;
    }

    public final void setDecorator(IPolyphonicKeyDecorator decorator) {
        this.decorator = decorator;
    }

    /**
     * Lists each distinct MIDI number once, in order of first appearance, between plain braces;
     * returns the empty string when data is null.
     */
    public String getStringLabel() {
        if (isEmpty()) return EMPTY;

        TreeSet midiNotesSet = new TreeSet();

        StringBuffer sbuf = new StringBuffer();
        sbuf.append("{");
        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                SimpleNote note = (SimpleNote) data.get(i);
                if (note != null) {
                    Integer aux = new Integer(note.getMidiNote());
                    if (!midiNotesSet.contains(aux)) {
                        if (i > 0) sbuf.append(',');
                        midiNotesSet.add(aux);
                        sbuf.append(note.getMidiNote());
                    }
                }
            }
        }
        sbuf.append("}");
        return sbuf.toString();
    }

    /**
     * Skips a note whose interval from key was already seen, so among notes sharing an interval
     * only the first one's MIDI number is printed.
     */
    public String getIntervalFromTonicLabel() throws IMException {
        if (isEmpty()) return EMPTY;

        TreeSet intervalSet = new TreeSet();

        StringBuffer sbuf = new StringBuffer();
        sbuf.append("{");
        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                Note note = (Note) data.get(i);
                if (note != null) {
                    Integer aux = new Integer(note.getIntervalFromKey());
                    if (!intervalSet.contains(aux)) {
                        if (i > 0) sbuf.append(',');
                        intervalSet.add(aux);
                        sbuf.append(note.getMidiNote());
                    }
                }
            }
        }
        sbuf.append("}");
        return sbuf.toString();
    }

    /**
     * Appends the other key's notes without touching the counts or the normalised cache.
     */
    public void add(PolyphonicSongTreeKey otherKey) {
        data.addAll(otherKey.getData());
    }

    /**
     * Adds slot by slot; the other key must already have counts, or a NullPointerException
     * results.
     */
    public void addIntervalsFromKeyCount(PolyphonicSongTreeKey otherKey) {
        if (this.intervalsFromKeyCount == null)
            intervalsFromKeyCount = new float[12];

        for (int i = 0; i < 12; i++)
            this.intervalsFromKeyCount[i] += otherKey.intervalsFromKeyCount[i];
    }

    /**
     * Divides each count by the largest, so the largest becomes 1. The counts must already exist,
     * and the result is computed once and cached.
     */
    public float[] getNormalizedIntervalsFromKeyCount() {
        if (normIntervalsFromKeyCount == null) {
            normIntervalsFromKeyCount = new float[intervalsFromKeyCount.length];

            float max = Float.MIN_VALUE;
            for (int i = 0; i < intervalsFromKeyCount.length; i++) {
                max = Math.max(max, intervalsFromKeyCount[i]);
            }
            for (int i = 0; i < intervalsFromKeyCount.length; i++)
                normIntervalsFromKeyCount[i] = intervalsFromKeyCount[i] / max;
        }
        return normIntervalsFromKeyCount;
    }

    /**
     * Las constantes sí se normalizan
     */
    public float[] getIntervalsFromKeyCountWithPropagationConstants() throws Exception {
        // norm 0 keeps the raw counts, 1 divides by their total so the slots sum to 1 (all zeros
        // stay zeros), and 2 divides by the largest. For counts 2 and 6, norm 1 gives 0.25 and
        // 0.75 and norm 2 gives 0.33 and 1. Nothing counted yet gives null.
        if (normIntervalsFromKeyCount == null && intervalsFromKeyCount != null) {
            normIntervalsFromKeyCount = new float[intervalsFromKeyCount.length];

            float max = Float.MIN_VALUE;
            // This local hides the static sum constant inside this method.
            float sum = 0;
            for (int i = 0; i < intervalsFromKeyCount.length; i++) {
                max = Math.max(max, intervalsFromKeyCount[i]);
                sum += intervalsFromKeyCount[i];
            }
            float norm_;
            switch (norm) {
                case 0:
                    norm_ = 1;
                    break;
                case 1:
                    norm_ = sum == 0 ? 1 : sum;
                    break;
                case 2:
                    norm_ = max;
                    break;
                default:
                    throw new Exception("Invalid normalization constant: " + norm);
            }

            for (int i = 0; i < intervalsFromKeyCount.length; i++)
                normIntervalsFromKeyCount[i] = intervalsFromKeyCount[i] / norm_;
        }
        return normIntervalsFromKeyCount;
    }

    /**
     * Takes ints and stores them as floats, so only whole-number constants can be set through this
     * method.
     */
    public static void setPropagationConstants(int lc, int rc, int wn, int wd, int wl, int norm, int sum) {
        PolyphonicSongTreeKey.lc = lc;
        PolyphonicSongTreeKey.rc = rc;
        PolyphonicSongTreeKey.wn = wn;
        PolyphonicSongTreeKey.wd = wd;
        PolyphonicSongTreeKey.wl = wl;
        PolyphonicSongTreeKey.norm = norm;
        PolyphonicSongTreeKey.sum = sum;
    }

    public boolean isEmptyLabel() {
        return data == null;
    }

    public String getColor() {
        return EMPTY;
    }
}
