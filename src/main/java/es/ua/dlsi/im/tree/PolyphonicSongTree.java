/*
 * Builds a metric tree for a polyphonic song. populateWithMeters slices the chosen measures into
 * cells one figure long and gathers the notes sounding in each cell. It then hangs one subtree per
 * measure, whose deepest nodes take the cells in order through the shared static currentCell
 * counter. propagate fills note-less inner keys bottom-up from their children. Other passes count
 * notes and intervals, fill per-node multisets, convert to a tree of sorted unique MIDI pitches,
 * and read leaves or one level.
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.model.Bar;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.SimpleNote;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.tree.Tree;
import es.ua.dlsi.tree.TreeException;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class PolyphonicSongTree extends Tree {

    /**
     * Dividing a natural logarithm by this gives the base-2 logarithm used to count tree levels.
     */
    private static final double LOG2 = Math.log(2);
    /**
     * Shared by all instances. populateWithMeters resets it to 0, and each deepest-level node
     * consumes one cell, so leaves get cells in depth-first order.
     */
    private static int currentCell;
    private static final String PROPAGATION_RULE_1 ="1";
    private static final String PROPAGATION_RULE_2 ="2";
    /**
     * Set only by fillMultisetsWithPropagationConstants, and stays null until that pass runs.
     */
    private Multiset multiset;

    public PolyphonicSongTree(Tree parent) {
        super(parent);
    }

    /**
     * Propagation starts at the children with depth 1, so the root's own key is never replaced
     * here.
     */
    public void propagate(boolean assignToNodeAllChildren) throws TreeException {
        for (int i = 0; i < getNumChildren(); i++) {
            PolyphonicSongTree child = (PolyphonicSongTree) getChild(i);
            child.propagate(1, assignToNodeAllChildren);
        }
    }

    /**
     * @param depth Depth of this node
     * @param includeAllNotes Whether the children are merged into this node
     */
    public void propagate(final int depth, boolean includeAllNotes) throws TreeException {
        // Children are propagated first, so each parent decides from keys that have already been
        // filled.
        if (!isLeaf()) {
            int numChildren = getNumChildren();
            for (int i = 0; i < numChildren; i++) {
                PolyphonicSongTree child = (PolyphonicSongTree) getChild(i);
                child.propagate(depth + 1, includeAllNotes);
            }
            PolyphonicSongTreeKey parentKey = (PolyphonicSongTreeKey) getKey();

            // Only a node without notes is filled from its children. A node that has notes keeps
            // them and, with includeAllNotes, also gains its children's notes.
            if (parentKey.isEmpty() || parentKey.getData().size() == 0) {
                boolean allTheSame = true;
                // This flag is ANDed only over children examined before the first mismatch, but it
                // is used only when every child matched.
                boolean allchildrenHaveNoChildren = getChild(0).isLeaf();
                Tree firstChild = getChild(0);
                for (int i = 1; allTheSame && i < numChildren; i++) {
                    PolyphonicSongTree polyphonicSongTree = (PolyphonicSongTree) getChild(i);
                    allchildrenHaveNoChildren = allchildrenHaveNoChildren && polyphonicSongTree.isLeaf();
                    if (! polyphonicSongTree.getKey().equals(firstChild.getKey())) {
                        allTheSame = false;
                    }
                }

                if (allTheSame) {
                    // Rule 1: when all children have equal keys, the parent takes the first
                    // child's key.
                    promoteNode(firstChild, allchildrenHaveNoChildren, PROPAGATION_RULE_1);
                } else {
                    if (includeAllNotes) {
                        mergeChildren();
                    } else {
                        // Without merging, the parent's new key gathers every child key that has
                        // notes; empty children are skipped.
                        PolyphonicSongTreeKey newTreeKey = new PolyphonicSongTreeKey();
                        for (int i = 0; i < numChildren; i++) {
                            PolyphonicSongTreeKey childKey = (PolyphonicSongTreeKey) getChild(i).getKey();
                            if (childKey.getData().size() > 0) {
                                newTreeKey.add(childKey);
                            }
                        }
                        setKey(newTreeKey);
                    }
                }
            } else {
                if (includeAllNotes) mergeChildren();
            }
        }
    }

    /**
     * Post-order pass. After each child is processed, this node counts its notes with the
     * propagation constant and then adds intervals from that child's key counts. The final
     * argument is true only for the first child. A leaf counts once, with that flag true when it
     * is the root or its parent's first child.
     */
    public void propagateIntervalFromKeyCountsWithPropagationConstants(final int depth, char propagationConstant) throws TreeException {
        try {
            if (!isLeaf()) {
                int numChildren = getNumChildren();
                for (int i = 0; i < numChildren; i++) {
                    PolyphonicSongTree child = (PolyphonicSongTree) getChild(i);
                    PolyphonicSongTreeKey childKey = (PolyphonicSongTreeKey) child.getKey();
                    // The child must finish before the parent adds its intervals, so the child's
                    // key counts are complete when they are read.
                    child.propagateIntervalFromKeyCountsWithPropagationConstants(depth + 1, propagationConstant);
                    // It is necessary to count notes, add to key counts and than add intervals
                    ((PolyphonicSongTreeKey)getKey()).countNotesWithPropagationConstants(depth, propagationConstant, i == 0);
                    ((PolyphonicSongTreeKey)getKey()).addIntervalsFromKeyCount(childKey);
                }
            } else {
                ((PolyphonicSongTreeKey)getKey()).countNotesWithPropagationConstants(depth, propagationConstant, (getParent() == null) || (getParent().getChild(0) == this));
            }
        } catch (IMException e) {
            // Only the exception text is kept; the IMException itself is not chained.
            throw new TreeException(e.toString());
        }
    }

    /**
     * Starts from a clone of this node's key and appends each child note that contains does not
     * already find. The result keeps this node's notes first, then new child notes in child order.
     */
    private void mergeChildren() throws TreeException {
        PolyphonicSongTreeKey newTreeKey = (PolyphonicSongTreeKey) ((PolyphonicSongTreeKey) getKey()).clone();
        for (int i = 0; i < getNumChildren(); i++) {
            Vector childNotes = ((PolyphonicSongTreeKey) getChild(i).getKey()).getData();
            for (int j = 0; j < childNotes.size(); j++) {
                if (!newTreeKey.getData().contains(childNotes.get(j)))
                    newTreeKey.getData().add(childNotes.get(j));
            }
        }
        setKey(newTreeKey);
    }

    /**
     * Promotes a node, including optionally the children notes
     * @param node  Node to be promoted
     * @param allchildrenHaveNoChildren All the children of the node will be deleted
     * @param propagationRuleApplied Propagation rule applied
     */
    private void promoteNode(Tree node, boolean allchildrenHaveNoChildren, String propagationRuleApplied) throws TreeException {
        ((PolyphonicSongTreeKey) node.getKey()).clone();
        // The parent shares the child's key object, so the rule tag set below also marks the
        // child's key.
        setKey((PolyphonicSongTreeKey) node.getKey());
        if (!(node.getKey() instanceof PolyphonicSongTreeKey))
            throw new TreeException("The key of the tree is not a TreeSongKey");
        PolyphonicSongTreeKey treeKey = (PolyphonicSongTreeKey) getKey();
        treeKey.setPropagationRuleApplied(propagationRuleApplied);
        // Children are removed only when all of them are leaves, so deeper structure survives a
        // promotion.
        if (allchildrenHaveNoChildren)
            removeChildren();
    }



    public void populateWithMeters(Song song, int fromMeasure, int toMeasure, int note,
                                             boolean treePropagation) throws TreeException, NoMeterException, IMException {
        // Measures are numbered from 1. A toMeasure of 0, or one at or past the last bar, extends
        // the range to the song's end.
        if (fromMeasure < 1)
            throw new IMException("Measure numbering begins with 1, and the fromMeasure is "+fromMeasure);
        if (toMeasure != 0 && toMeasure < fromMeasure)
            throw new IMException("toMeasure < fromMeasure");
        // The duration of the figure given by note sets the width of each cell.
        long timeOfFigureInVoiceUnits = song.getFigureDuration(note);
        Bar [] bars = song.getBars();
        if (bars.length == 0)
            throw new IMException("Empty song");
        long startTimeVoiceUnits = bars[fromMeasure - 1].getStartTime();
        long endTimeVoiceUnits;
        if (toMeasure <= 0 || toMeasure >= bars.length)
            toMeasure = bars.length;
        endTimeVoiceUnits = bars[toMeasure - 1].getStartTime() + bars[toMeasure - 1].getDuration();
        // Example: a span of 3840 units with a figure of 240 units gives 16 cells, and one extra
        // slot makes 17 vectors.
        int numberOfNotesInTime = (int) Math.ceil((float)(endTimeVoiceUnits - startTimeVoiceUnits) / timeOfFigureInVoiceUnits);
        int numberOfLeaves = numberOfNotesInTime + 1;
        // Leaves
        Vector notes[] = new Vector[numberOfLeaves];
        for (int i = 0; i < numberOfLeaves; i++) {
            notes[i] = new Vector();
        }
        for (int voiceNumber = 0; voiceNumber < song.getNumVoices(); voiceNumber++) {
            if (voiceNumber == 9)
                continue; // Do not take into account the drums
            Voice voice = song.getVoice(voiceNumber);
            int numNotes = voice.getNumNotes();
            boolean ended = false;
            // Scanning a voice stops at its first note that ends after the range, so notes after
            // it in that voice are never read.
            for (int i = 0; !ended && i < numNotes; i++) {
                Note voiceNote = voice.getNote(i);
                if (voiceNote.getEndTime() > endTimeVoiceUnits) {
                    ended = true;
                } else {
                    // A note starting before the range is skipped, even if it sounds into it.
                    if (voiceNote.getTime() >= startTimeVoiceUnits) {
                        long minTime = voiceNote.getTime();
                        long maxTime = voiceNote.getEndTime() - 1;
                        maxTime = Math.min(maxTime, endTimeVoiceUnits);
                        voiceNote.getMidiNote();
                        // Example: start 0 and a figure of 240 put a note from 480 to 960 into
                        // cells 480/240=2 through 959/240=3.
                        int minCount = (int)((minTime - startTimeVoiceUnits) / timeOfFigureInVoiceUnits);
                        int maxCount = (int) ((maxTime - startTimeVoiceUnits) / timeOfFigureInVoiceUnits);
                        for (int count = minCount; count <= maxCount; count++) {
                            notes[count].add(voiceNote);
                        }
                    }
                }
            }
        }

        int numberOfMeasures = toMeasure - fromMeasure + 1;
        // Resetting the shared counter makes the first leaf of the first measure take cell 0.
        currentCell=0;
        Vector data = new Vector();
        setKey(new PolyphonicSongTreeKey(data));
        // For example, note 16 gives 4 levels.
        int levelsPerNote = (int)(Math.log(note) / LOG2);

        for (int i = 0; i < numberOfMeasures; i++) {
            PolyphonicSongTree measureTree = new PolyphonicSongTree(this);
            measureTree.setKey(new PolyphonicSongTreeKey());
            addChild(measureTree);
            Bar bar = bars[i + fromMeasure - 1];
            int childrenPerNode;
            int firstLevelChildrenPerNode = 0;
            // Example: with note 16, a 4/4 bar gives 4+1-2+1=4 levels, which is 4×2×2=16 leaves. A
            // 6/8 bar gives 4+1-3+2=4 levels, which is 2×3×2=12 leaves, one per sixteenth.
            int levels = levelsPerNote + 1 - (int)(Math.log(bar.getMeter().getDenominator()) / LOG2);
            if (bar.getMeter().isCompound()) {
                childrenPerNode = 3;
                firstLevelChildrenPerNode = bar.getMeter().getNumerator() / 3;
                levels+=2; // In compound meters, the base is the dotted note
            } else {
                childrenPerNode = 2;
                firstLevelChildrenPerNode = bar.getMeter().getNumerator();
                levels++;
            }

            measureTree.populateSubtreeWithMeters(measureTree, 1, levels, notes, firstLevelChildrenPerNode, childrenPerNode);
            if (treePropagation) {
                // Each measure subtree is propagated from depth 0 right after it is built, before
                // the next measure consumes cells.
                measureTree.propagate(0, false);
            }

        }
    }

    /**
     * Populates the subtree levels up to maxLevel
     * @param node Node to populate
     * @param level Current level of this node
     * @param maxLevel Maximum level
     * @param notes Notes
     * @param firstLevelChildrenPerNode Number of children of the first level of each node
     * @param childrenPerNode Number of children of the rest of levels of each node
     */
    private void populateSubtreeWithMeters(PolyphonicSongTree node, int level, int maxLevel, Vector[] notes,
                                           int firstLevelChildrenPerNode, int childrenPerNode) throws TreeException {
        // Level 1 uses the meter-derived count, level 2 uses childrenPerNode, and all deeper
        // levels split in two.
        int numChildrenPerNode;
        if (level == 1)
            numChildrenPerNode  = firstLevelChildrenPerNode;
        else if (level == 2)
            numChildrenPerNode = childrenPerNode;
        else
            numChildrenPerNode = 2;

        // Nothing left to do once all the cells have been assigned
        if (currentCell >= notes.length)
            return;

        // Once the cells run out, later branches are not built, so a measure can end up with fewer
        // leaves than its meter implies.
        if (level < maxLevel) {
            for (int i = 0; i < numChildrenPerNode; i++) {
                PolyphonicSongTree child = new PolyphonicSongTree(node);
                child.setKey(new PolyphonicSongTreeKey());
                node.addChild(child);
                populateSubtreeWithMeters(child, level +  1, maxLevel, notes, firstLevelChildrenPerNode, childrenPerNode);
            }
        } else if (level == maxLevel) {
            // We must only add the keys for the notes corresponding to the cell we are processing
            if (currentCell >= notes.length) {
                throw new TreeException("Internal populateSubtreeWithMeters: "+currentCell+" >= "+notes.length+" and maxLevel="+maxLevel);
            }
            PolyphonicSongTreeKey treeSongKey;
            try {
                // The leaf key is built from the notes of the current cell, and any IMException
                // becomes a TreeException carrying its text.
                treeSongKey = new PolyphonicSongTreeKey(notes[currentCell]);
            } catch (IMException e) {
                throw new TreeException(e.toString());
            }
            node.setKey(treeSongKey);
            // Advancing the shared counter gives the next leaf, in depth-first order, the next
            // cell.
            currentCell++;
        }
    }

    /**
     * Prints the key followed by each child in its own parentheses, e.g. "(k(c1)(c2))". An empty
     * tree prints "()".
     */
    public String toString() {
        StringBuffer output = new StringBuffer();

        output.append('(');
        if (!isEmpty()) {
            output.append(getKey().toString());
            for (int i = 0; i < getNumChildren(); i++) {
                Tree childNode = getChild(i);
                output.append(childNode.toString());
            }
        }
        output.append(')');

        return output.toString();
    }

    /**
     * Builds a new root-level tree of the same shape in which each key holds only the distinct
     * MIDI pitches of its notes, in ascending order.
     */
    public PolyphonicTreeSong convertToKeysTreeSong() throws TreeException {
        PolyphonicTreeSong convertedTree = new PolyphonicTreeSong(null);
        this.convertToKeysTreeSong(convertedTree);
        return convertedTree;
    }

    private void convertToKeysTreeSong(PolyphonicTreeSong node) throws TreeException {
        // An empty node gets no key, and its children are not converted.
        if (!isEmpty()) {
            Vector allNotes = ((PolyphonicSongTreeKey)getKey()).getData();

            // Each note must be a SimpleNote. The TreeSet drops repeats and sorts, so pitches 64,
            // 60, 64 become [60, 64].
            TreeSet uniqueNotes = new TreeSet();
            for (int i = 0; i < allNotes.size(); i++)
                uniqueNotes.add(new Integer(((SimpleNote) allNotes.get(i)).getMidiNote()));

            Vector orderedUniqueNotes = new Vector();
            for (Iterator iterator = uniqueNotes.iterator(); iterator.hasNext();) {
                Integer integer = (Integer) iterator.next();
                orderedUniqueNotes.add(integer);
            }

            PolyphonicTreeSongKey key = new PolyphonicTreeSongKey(orderedUniqueNotes);
            node.setKey(key);
            for (int i = 0; i < getNumChildren(); i++) {
                PolyphonicTreeSong childConverted = new PolyphonicTreeSong(node);
                node.addChild(childConverted);
                PolyphonicSongTree child = (PolyphonicSongTree) getChild(i);
                child.convertToKeysTreeSong(childConverted);
            }
        }
   }

    /**
     * Returns leaf keys from left to right in depth-first order.
     */
    public Vector getLeavesContent() {
        Vector output = new Vector();
        getLeavesContent(output);
        return output;
    }

    protected void getLeavesContent(Vector output) {
        if (isLeaf()) {
            output.add(getKey());
        } else {
            for (int i = 0; i < getNumChildren(); i++) {
                PolyphonicSongTree childNode = (PolyphonicSongTree) getChild(i);
                childNode.getLeavesContent(output);
            }
        }
    }

    public void tagMelodicRules() {
    }

    /**
      * Gets content at specific level
      * @param output Vector where the multisets are added
      * @param depth Current depth
      * @param level Goal level
    */
    private void getContentAtLevel(Vector<Multiset> output, int depth, int level) {
        // Depth counts from 0 at the node where the search starts, so level 1 returns the
        // children's multisets. Any of them is null if the fill pass has not run.
        if (level == depth) {
            output.add(this.multiset);
        } else {
            for (int i = 0; i < getNumChildren(); i++) {
                PolyphonicSongTree childNode = (PolyphonicSongTree) getChild(i);
                childNode.getContentAtLevel(output, depth+1, level);
            }
        }
    }

    public Vector<Multiset> getContentAtLevel(int level) {
        Vector<Multiset> output = new Vector<Multiset>();
        getContentAtLevel(output, 0, level);
        return output;
    }

    /**
     * Post-order: children are filled before this node. Each node with a key gets a Multiset
     * copied from its interval array, and the size 12 applies only when that array is null.
     */
    public void fillMultisetsWithPropagationConstants() throws Exception {
        for (int i = 0; i < getNumChildren(); i++) {
            PolyphonicSongTree childNode = (PolyphonicSongTree) getChild(i);
            childNode.fillMultisetsWithPropagationConstants();
        }
        if (getKey() != null) {
            float[] multisetArray = ((PolyphonicSongTreeKey) getKey()).getIntervalsFromKeyCountWithPropagationConstants();
            this.multiset = new  Multiset(multisetArray, 12);
        }
    }

    public final Multiset getMultiset() {
            return multiset;
        }

}
