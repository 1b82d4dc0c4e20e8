/*
 * Wraps a notated note as a tree key whose text label is "+" when empty and "s" for a silence.
 * Otherwise the label is the pitch-class name and octave between dollar signs, e.g. folded pitch 1
 * in octave 4 gives "$C#_4$".
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.tree.IKey;

public class NotatedNoteKey implements IKey {
    /**
     * Indexed by folded pitch 0 to 11, starting at C, so only those twelve values have a name.
     */
    private static final String NOTE_LABELS[] = {"C", "C#", "D", "D#",
            "E", "F", "F#", "G", "G#", "A", "Bb", "B"};
    private NotatedNote notatedNote;

    public NotatedNoteKey () {
        this.notatedNote = null;
    }

    public NotatedNoteKey(NotatedNote notatedNote) {
        this.notatedNote = notatedNote;
    }

    public String visit() {
        if (isEmpty()) return "+";
        if (getNotatedNote().isSilence()) return "s";
        try {
            // An out-of-range pitch is reported on standard error, and the exception text becomes
            // the label instead of being thrown.
            if (getNotatedNote().getFoldedPitch() < 0 || getNotatedNote().getFoldedPitch() >= NOTE_LABELS.length)
                throw new IMException("The folded pitch is invalid: "+getNotatedNote().getFoldedPitch());
            return "$" + NOTE_LABELS[getNotatedNote().getFoldedPitch()] +"_"+new Integer(getNotatedNote().getOctave()).toString() + "$";
        } catch (IMException e) {
            System.err.println("Error visiting node: "+e);
            return e.toString();
        }
    }

    public NotatedNote getNotatedNote() {
        return notatedNote;
    }

    public void setNotatedNote(NotatedNote notatedNote) {
        this.notatedNote = notatedNote;
    }

    public boolean isEmpty() {
        return (notatedNote == null);
    }

    public String getStringLabel() {
        return visit();
    }

    public String getColor() {
        return null;
    }

    /**
     * Cloning is not supported, so any caller that copies keys fails with this key type.
     */
    public IKey clone() {
        throw new UnsupportedOperationException();
    }

    /**
     * Uses the same test as isEmpty: only a key without a note has an empty label.
     */
    public boolean isEmptyLabel() {
        return (notatedNote == null);
    }
}
