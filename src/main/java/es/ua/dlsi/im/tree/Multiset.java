package es.ua.dlsi.im.tree;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * A multiset stored as an array of float values
 */
public class Multiset {
    static DecimalFormat nf = new DecimalFormat();
    private float [] elements;

    /**
     * Constructor
     * @param multiSet Values to copy, or null
     * @param size If multiSet == null ,the size of the vector to create
     */
    public Multiset (float [] multiSet, int size) {
        // Using . instead of ,
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');

        nf.setDecimalFormatSymbols(dfs);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumIntegerDigits(3);
        nf.setMinimumIntegerDigits(3);

        if (multiSet == null)
            elements = new float[size];
        else
            // Copy the source vector
            elements = multiSet.clone();
    }

    public Object clone() {
            return new Multiset(elements, elements.length);
    }

    public final float[] getElements() {
        return elements;
    }

    public boolean equals(Object otherObject) {
        Multiset otherSet = (Multiset) otherObject;
        double distance = euclideanDistance(elements, otherSet.elements);
        System.out.println(distance);
        return (distance < 5);
    }

    /**
     * Calculates the euclidean distance between two vectors
     * @param set1 A vector
     * @param set2 Another vector
     * @return the euclidean distance
     */
    public static double euclideanDistance(float [] set1, float [] set2) {
        float value;
        double sum=0;
        for (int i=0; i < set1.length; i++) {
            value = set1[i] - set2[i];
            sum += value * value;
        }
        return Math.sqrt(sum);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('[');
        for (int i=0; i < elements.length; i++) {
            if (i > 0) buffer.append(", ");
            buffer.append(nf.format(elements[i]));
        }
        buffer.append(']');
        return buffer.toString();
    }

        /**
         * Converts an array of floats to a bitset. That is, it assigns a 0 to the elements of the multiset whose value
         * is below threshold, and a 1 otherwise
         * @param threshold Threshold value
         */
        public void convertToBitSet(float threshold) {
            for (int i=0;i < elements.length; i++) {
                if (elements[i] < threshold) elements[i]=0;
                else elements[i]=1;
            }
        }

        /**
         * Returns the element-wise absolute difference between two arrays of floats
         * @param otherMultiset Multiset to compare with
         * @return The element-wise absolute difference
         * @throws Exception if otherMultiset.getElements() is null
         */

        public Multiset absDifference(Multiset otherMultiset) throws Exception {
            // 1. Calculate the absolute value of the element-wise difference
            if (getElements() == null || otherMultiset.getElements() == null)
                throw new Exception("getElements is null in difference");
            if (getElements().length != otherMultiset.getElements().length)
                throw new Exception("Elements lengths do not match");
            Multiset result = new Multiset(this.getElements(), 0);
            for (int i=0;i < elements.length; i++) {
                result.elements[i] -= otherMultiset.elements[i];
                if (result.elements[i] < 0) result.elements[i] = - result.elements[i];
            }
            return result;
        }

        public void setElements (float [] elements) {
            this.elements = elements;
        }

    /**
     * Shift to the right. If the array is size 12, this is equivalent to transposing to the next key
     */
    public void shiftRight() {
        float lastElement = elements[elements.length-1];
        for (int i=elements.length-1;i > 0; i--) {
            elements[i] = elements[i-1];
        }
        elements[0] = lastElement;
    }

}
