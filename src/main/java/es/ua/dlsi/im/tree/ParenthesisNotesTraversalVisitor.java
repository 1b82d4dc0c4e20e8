/*
 * Collects visited keys into one Vector, with startTree and endTree adding "(" and ")" around each
 * tree. A song key contributes its played note and a metric key its Note object. Empty keys add
 * the string "-129", and any other key class raises a TreeException.
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.tree.IKey;
import es.ua.dlsi.tree.ITraversalVisitor;
import es.ua.dlsi.tree.TreeException;

import java.util.Vector;

/**
 * Collects all the visits into a Vector, and get it as a "(Note1 (Note2)(Note3))" vector
 */
public class ParenthesisNotesTraversalVisitor implements ITraversalVisitor {
    private Vector notes;
    /**
     * Counts only TreeSongKey visits, empty or not; metric keys are added to the list without
     * being counted.
     */
    int count;

    public ParenthesisNotesTraversalVisitor() {
        notes = new Vector();
    }

    public void startTree() {
        notes.add("(");
    }

    public void visitKey(IKey key) throws TreeException {
        // Null keys add nothing and are not counted.
        if (key == null) return;

        if (key instanceof TreeSongKey) {
            TreeSongKey treeSongKey = (TreeSongKey) key;
            if (treeSongKey.isEmpty()) {
                notes.add("-129");
                count++;
            } else {
                // The list mixes bracket strings, placeholder strings and note values, so readers
                // of getCollectedData must check each element's type.
                notes.add(treeSongKey.getNotatedNote().getPlayedNote());
                count++;
            }
        } else if (key instanceof MetricTreeKey) {
            MetricTreeKey metricTreeKey = (MetricTreeKey) key;
            if (metricTreeKey.getNote() == null) {
                notes.add("-129");
            } else {
                notes.add(metricTreeKey.getNote());
            }
        } else
            throw new TreeException("Unknown tree key class: "+key.getClass().toString());
    }

    public void endTree() {
        notes.add(")");
    }

    public Object getCollectedData() {
        return notes;
    }

    public final int getCount() {
        return count;
    }
}
