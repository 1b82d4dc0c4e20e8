/*
 * Key of a PolyphonicTreeSong node: a Vector of Integer pitch indices for one cell, printed as
 * "[a,b]" and compared element by element. It can record which propagation rule produced it and
 * carry a decorator.
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.tree.IKey;

import java.util.Vector;

public class PolyphonicTreeSongKey implements IKey {
    private String propagationRuleApplied = null;

    Vector data;

    IPolyphonicKeyDecorator decorator;

    public PolyphonicTreeSongKey() {
        data = new Vector();
        decorator = null;
    }

    /**
     * The shallow clone keeps later changes to the caller's Vector out of this key.
     */
    public PolyphonicTreeSongKey(Vector data) {
        this.data = (Vector) data.clone();
        decorator = null;
    }

    /**
     * Only a null Vector is empty; a key with no notes is not.
     */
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

    public String toString() {
        if (isEmpty()) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append('[');
            sbuf.append(']');
            return sbuf.toString();
        } else {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append('[');
            if (data.size() > 0) {
                sbuf.append(data.get(0));
                for (int i = 1; i < data.size(); i++) {
                    sbuf.append(',');
                    sbuf.append(data.get(i));
                }
            }
            sbuf.append(']');
            return sbuf.toString();
        }
    }

    /**
     * Order-sensitive Vector equality. Keys built from ascending indices therefore match exactly
     * when they hold the same set. Another type throws ClassCastException.
     */
    public boolean equals(Object o) {
        PolyphonicTreeSongKey other = (PolyphonicTreeSongKey) o;

        if (isEmpty())
            if (other.isEmpty()) return true;
            else return false;
        else
            return data.equals(other.data);
    }

    public final IPolyphonicKeyDecorator getDecorator() {
        return decorator;
    }

    public final void setDecorator(IPolyphonicKeyDecorator decorator) {
        this.decorator = decorator;
    }

    /**
     * Copies only the notes; the rule and the decorator are dropped.
     */
    public IKey clone() {
        PolyphonicTreeSongKey ntk = new PolyphonicTreeSongKey();
        ntk.data = (Vector) this.data.clone();
        return ntk;
    }

    public String getStringLabel() {
        return this.toString();
    }

    public String getColor() {
        return null;
    }

    public boolean isEmptyLabel() {
        return data == null;
    }
}
