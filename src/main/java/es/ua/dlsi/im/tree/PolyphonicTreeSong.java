/*
 * Builds a tree from a song. The root has one child per measure, and each measure is split in
 * binary steps down to cells of 1/figure of the measure (one figure long in 4/4); each leaf holds
 * the pitch indices (octave * 12 + interval from key) that sound in its cell. populate first fills
 * a cell-by-pitch matrix from every voice, then builds the leaves in time order through the static
 * currentCell cursor, and then propagates child keys up into inner nodes whose keys are empty.
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.tree.Tree;
import es.ua.dlsi.tree.TreeException;

import java.util.Vector;

/**
 * A tree made from a song. level 1 represents a measure
 */
public class PolyphonicTreeSong extends Tree {
    private final static double LOG2 = Math.log(2);
    /**
     * Row of the matrix to give the next leaf. populate resets it to 0, and populateSubtree
     * advances it in depth-first order, which is the cells' time order.
     */
    private static int currentCell;

    private static final String PROPAGATION_RULE_1 = "1";
    private static final String PROPAGATION_RULE_2 = "2";

    public PolyphonicTreeSong(Tree parent) {
        super(parent);
    }

    /**
     * Populates the tree with a subtree for each
     * measure. Each subtree has a height given by "figure".
     */
    public void populate(Song song, int mea1, int mea2, int figure) throws TreeException, NoMeterException, IMException {
        if (mea1 < 1) throw new IMException("Measure numbering begins with 1, and the fromMeasure is " + mea1);
        if (mea2 < 1) throw new IMException("Measure numbering begins with 1, and the toMeasure is " + mea2);

        long durationFigure = song.getMeasureDuration() / figure;
        long durationMeasure = song.getMeasureDuration();
        int numMeasures = mea2 - mea1 + 1;
        long topValue = durationMeasure * numMeasures;

        long measureStartTime = (mea1 - 1) * durationMeasure;
        long measureEndTime = mea2 * durationMeasure;
        // Example: a 1920-tick measure, a 240-tick figure and measures 1 to 2 give topValue 3840
        // and numCells 1 + 16 = 17.
        int numCells = 1 + (int) Math.ceil(((float) topValue / durationFigure));

        // One row per cell, indexed by octave * 12 + interval from key
        int matrix[][] = new int[numCells][128];
        for (int i = 0; i < numCells; i++) {
            for (int j = 0; j < 128; j++)
                matrix[i][j] = 0;
        }

        for (int voicei = 0; voicei < song.getNumVoices(); voicei++) {

            // Not consider channel 9
            if (voicei == 9)
                continue;

            Voice voice = song.getVoice(voicei);
            int numNotes = voice.getNumNotes();
            boolean finish = false;
            // Reading of a voice stops at its first note that ends after measureEndTime.
            for (int i = 0; !finish && i < numNotes; i++) {
                Note nota = voice.getNote(i);
                if (nota.getEndTime() > measureEndTime)
                    finish = true;
                else if (nota.getTime() >= measureStartTime && !nota.isSilence()) {
                    long ini = nota.getTime();
                    // Ending one tick early keeps a note from marking the next cell: a note from 0
                    // to 240 with a 240-tick figure gets fin 239 and marks only cell 0.
                    long fin = Math.min(nota.getEndTime() - 1, measureEndTime);

                    // Getting the interval from key instead of the absolute value
                    int j = nota.getIntervalFromKey();
                    int octave = nota.getOctave(); // Adding the octave
                    int ic = (int) ((ini - measureStartTime) / durationFigure);
                    int fc = (int) ((fin - measureStartTime) / durationFigure);
                    for (int k = ic; k <= fc; k++)
                        matrix[k][octave * 12 + j]++;
                }
            }
        }
        // 4 * figure / 4 is figure, so the level is 1 + log2(figure): figure 8 gives 4 levels, or
        // 8 leaves per measure.
        int treeLevel = 1 + (int) (Math.log((int) ((float) 4 * figure / (float) 4)) / LOG2);

        currentCell = 0;
        Vector notes = new Vector();
        this.setKey(new PolyphonicTreeSongKey(notes));
        for (int i = 0; i < numMeasures; i++) {
            PolyphonicTreeSong tree = new PolyphonicTreeSong(this);
            tree.setKey(new PolyphonicTreeSongKey());
            this.addChild(tree);
            // The leaves of each measure take the next cells in order, and the measure is then
            // propagated without erasing.
            tree.populateSubtree(tree, 1, treeLevel, matrix);
            tree.propagate(0, false);
        }
    }

    /**
     * Splits each node into two children until treeLevel is reached. Each leaf there gets the
     * nonzero pitch indices of the current matrix row, in ascending order.
     */
    private void populateSubtree(PolyphonicTreeSong tree, int level, int treeLevel, int[][] data) throws TreeException {
        if (level < treeLevel) {
            for (int i = 0; i < 2; i++) {
                PolyphonicTreeSong ht = new PolyphonicTreeSong(tree);
                ht.setKey(new PolyphonicTreeSongKey());
                tree.addChild(ht);
                populateSubtree(ht, level + 1, treeLevel, data);
            }
        } else if (level == treeLevel) {
            Vector notes = new Vector();
            for (int j = 0; j < 128; j++) {
                if (data[currentCell][j] != 0)
                    notes.add(new Integer(j));
            }

            tree.setKey(new PolyphonicTreeSongKey(notes));
            currentCell++;
        }
    }

    /**
     * Starts propagation at level 1 on each measure child; the root's own key is not changed here.
     */
    public void propagate(boolean erase) throws TreeException {
        for (int i = 0; i < getNumChildren(); i++)
            ((PolyphonicTreeSong) getChild(i)).propagate(1, erase);
    }

    /**
     * Post-order: children are handled first, so a parent compares keys that are already
     * propagated. Only a parent whose key is null or empty takes a child's key. When all children
     * are equal, the first child's key is promoted under rule 1. Otherwise, with erase the
     * children are merged; without it, the first child that has notes is promoted under rule 2.
     */
    public void propagate(int level, boolean erase) throws TreeException {
        if (isLeaf()) return;

        int numChildren = getNumChildren();
        for (int i = 0; i < numChildren; i++)
            ((PolyphonicTreeSong) getChild(i)).propagate(level + 1, erase);

        PolyphonicTreeSongKey key1 = (PolyphonicTreeSongKey) getKey();

        if (key1.isEmpty() || key1.getData().size() == 0) {
            boolean all_equal = true;
            boolean last_leaf = getChild(0).isLeaf();

            PolyphonicTreeSong n0 = (PolyphonicTreeSong) getChild(0);
            for (int i = 1; all_equal && i < numChildren; i++) {
                PolyphonicTreeSong n1 = (PolyphonicTreeSong) getChild(i);
                // True only when every child is a leaf; it decides whether rule 1 also removes
                // the children.
                last_leaf = last_leaf && n1.isLeaf();
                if (!n1.getKey().equals(n0.getKey()))
                    all_equal = false;
            }
            if (all_equal)
                promoteNode(n0, last_leaf, PROPAGATION_RULE_1);
            else if (erase)
                mergeChildren();
            else {
                int ifirst = -1;
                for (int i = 0; ifirst == -1 && i < numChildren; i++) {
                    int n = ((PolyphonicTreeSongKey) getChild(i).getKey()).getData().size();
                    if (n > 0)
                        ifirst = i;
                }
                if (ifirst == -1) {
                    System.err.println("This case of propagation in PolyphonicTreeSong should'nt appear");
                    removeChildren();
                } else {
                    promoteNode(getChild(ifirst), false, PROPAGATION_RULE_2);
                }
            }
        } else if (erase) {
            mergeChildren();
        }
    }

    /**
     * Sets this node's key to the union of its own notes and its non-empty children's notes, as
     * ascending distinct indices; the children are kept.
     */
    private void mergeChildren() {
        int[] inpack = new int[128];
        for (int j = 0; j < 128; j++)
            inpack[j] = 0;

        // Hago una copia de este padre
        Vector data = ((PolyphonicTreeSongKey) getKey()).getData();
        for (int j = 0; j < data.size(); j++)
            inpack[((Integer) data.get(j)).intValue()]++;

        int numChildren = getNumChildren();
        for (int i = 0; i < numChildren; i++) {
            Tree child = getChild(i);
            if (!child.isEmpty()) {
                data = ((PolyphonicTreeSongKey) child.getKey()).getData();
                for (int j = 0; j < data.size(); j++)
                    inpack[((Integer) data.get(j)).intValue()]++;
            }
        }
        Vector notes = new Vector();
        for (int j = 0; j < 128; j++)
        {
            if (inpack[j] != 0)
                notes.add(new Integer(j));
        }
        setKey(new PolyphonicTreeSongKey(notes));
    }

    /**
     * The parent takes the child's key object itself, so the two share it, and recording the rule
     * also marks the child's key.
     */
    private void promoteNode(Tree hijo, boolean erase, String rule) throws TreeException {
        PolyphonicTreeSongKey newkey = (PolyphonicTreeSongKey) ((PolyphonicTreeSongKey) hijo.getKey()).clone();
        newkey = (PolyphonicTreeSongKey) hijo.getKey();
        setKey(newkey);
        if (!(hijo.getKey() instanceof PolyphonicTreeSongKey))
            throw new TreeException("The key of the tree is not a TreeSongKey");

        ((PolyphonicTreeSongKey) getKey()).setPropagationRuleApplied(rule);
        // Children are removed only when the flag is set.
        if (erase)
            removeChildren();
    }
}
