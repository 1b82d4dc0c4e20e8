package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;

/**
 * Propagation visitor. Two keys are equal if both are empty or their notes have the same folded pitch and octave
 */
public class PitchOctavePropagateVisitor implements IPropagateVisitor {
    public boolean equalKeys(TreeSongKey node1, TreeSongKey node2) throws IMException {
        if (node1.isEmpty() && node2.isEmpty())
            return true;
        if (node1.isEmpty() || node2.isEmpty())
            return false;
        return (node1.getNotatedNote().getFoldedPitch() == node2.getNotatedNote().getFoldedPitch() &&
                node1.getNotatedNote().getOctave() == node2.getNotatedNote().getOctave());
    }
}
