/*
 * Key of a trie node: an arbitrary label object plus a counter of how many inserted sequences
 * passed through the node, with text forms for display.
 */
package es.ua.dlsi.tree.im.suffixtree;

import es.ua.dlsi.tree.IKey;

/**
 * This class represents keys for a trie.
 */
public class TrieKey implements IKey {

    /** The counter of repetitions */
    protected int counter;
    /** The label */
    protected Object label;

    public TrieKey(Object label) {
        // Starts at 1 because creating the node counts as its first visit; Trie.insert and
        // insertInverted call incCounter on each later visit.
        this.counter = 1;
        this.label = label;
    }

    public final int getCounter() {
        return counter;
    }
    
    public final void incCounter() {
        counter++;
    }
    
    public final Object getLabel() {
        return label;
    }

    public final void setLabel(Object label) {
        this.label = label;
    }
    
    /**
     * Label A with counter 3 gives $A_3$; a null label, as on the root, prints as a dash.
     */
    public String getStringLabel() {
        StringBuffer strbuf = new StringBuffer();
        strbuf.append('$');
        if (label == null) {
            strbuf.append('-');
        } else {
            strbuf.append(label.toString());
        }
        strbuf.append('_');
        strbuf.append(this.counter);
        strbuf.append('$');
        return strbuf.toString();
    }
    
    @Override
    public String toString() {
        if (label == null) {
            return "-127";
        } else {
            return label.toString() + "|" + counter;
        }
    }
    
    public String getColor() {
        return null;
        
    }

    /**
     * True for the root key, which Trie creates with a null label.
     */
    public boolean isEmptyLabel() {
        return (label==null);
        
    }
    
    /**
     * Cloning is not supported and always throws.
     */
    public TrieKey clone() {
        throw new UnsupportedOperationException();
    }
}
