/*
 * Collects one entry per visited PolyphonicSongTreeKey, made of twelve space-separated normalised
 * interval weights, with "(" and ")" entries marking where each tree starts and ends. startTree,
 * visitKey and endTree all append to one Vector, which getCollectedData returns as is.
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.tree.IKey;
import es.ua.dlsi.tree.ITraversalVisitor;
import es.ua.dlsi.tree.TreeException;

import java.util.Vector;

public class PolyphonicSongTreeTraversalVisitor implements ITraversalVisitor {
    private Vector notes = new Vector();
    int count;

    public void startTree() {
        notes.add("(");
    }

    private String getKeyData(PolyphonicSongTreeKey key)
            throws TreeException {
        StringBuffer str = new StringBuffer();

        // An empty key, or one without counts, prints twelve zeros so every entry has the same
        // width.
        if (key.isEmpty())
            str.append("0 0 0 0 0 0 0 0 0 0 0 0");
        else {
            float[] relNotes;
            try {
                relNotes = key.getIntervalsFromKeyCountWithPropagationConstants();
            } catch (Exception e) {
                throw new TreeException(e.toString());
            }

            if (relNotes == null) {
                str.append("0 0 0 0 0 0 0 0 0 0 0 0");
            } else {
                for (int i = 0; i < 12; i++) {
                    str.append(relNotes[i]);
                    if (i < 11) str.append(' ');
                }
            }
        }
        return str.toString();
    }

    public void visitKey(IKey key) throws TreeException {
        // A null key is skipped silently, while any other key type aborts the traversal.
        if (key == null) return;
        if (!(key instanceof PolyphonicSongTreeKey))
            throw new TreeException("Expecting a PolyphonicSongTreeKey and got a " + key.getClass().toString());

        PolyphonicSongTreeKey polySongKey = (PolyphonicSongTreeKey) key;

        notes.add(getKeyData(polySongKey));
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
