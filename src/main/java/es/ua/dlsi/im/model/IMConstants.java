/*
 * Gathers shared tables for pitches, figures and key signatures, plus two lookups: degree to
 * semitone offset, and figure value to its position in FIGURES. FIGURES, FIGURE_NAMES and
 * FIGURE_DURATIONS are parallel arrays in which one index names one figure. Each figure value is a
 * power of two whose base-2 logarithm equals that index, which is what getFigureIndex relies on.
 */
package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;

/**
 * The IMConstants class encapsulates some intermodel constants
 */
public class IMConstants
{
    /** The note names (in English evidently, scientific notation) */
    public static final String[] NOTE_NAMES = { "C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B" };
    /** The central octave. This octave contains the central C */
    public static final int CENTRAL_OCTAVE = 4;
    /** Empty note figure value */
    public static final int EMPTY_FIGURE = 0;
    /** Whole figure value */
    public static final int WHOLE = 1;
    /** Half figure value */
    public static final int HALF = 2;
    /** Quarter figure value */
    public static final int QUARTER = 4;
    /** 8th figure value */
    public static final int FIG_8th = 8;
    /** 16th figure value */
    public static final int FIG_16th = 16;
    /** 32th figure value */
    public static final int FIG_32th = 32;
    /** 64th figure value */
    public static final int FIG_64th = 64;
    /** 128th figure value */
    public static final int FIG_128th = 128;
    /** 256th figure value */
    public static final int FIG_256th = 256;
    /** 512th figure value */
    public static final int FIG_512th = 512;
    /** 1024th figure value */
    public static final int FIG_1024th = 1024;
    /** The pitches which must be raised when a number of sharps indicated in the key signature */
    public static final int[] KEY_SIGNATURE_SHARPS = {7,2,9,4,11,6,1};
    /** The pitches which must be raised when a number of flats indicated in the key signature */
    public static final int[] KEY_SIGNATURE_FLATS = {5,10,3,8,1,6,11};
    /** An empty string */
    public static final String EMPTY_STRING = "";
    /** The figures */
    public static final int[] FIGURES = { WHOLE, HALF, QUARTER, FIG_8th, FIG_16th, FIG_32th, FIG_64th, FIG_128th, FIG_256th, FIG_512th, FIG_1024th };
    /** The figure names */
    public static final String[] FIGURE_NAMES = { "WHOLE", "HALF", "QUARTER", "8th", "16th", "32th", "64th", "128th", "256th", "512th", "1024th" };
    /** The figure durations (in quarter multiplications) */
    public static final double[] FIGURE_DURATIONS = {4.0, 2.0, 1.0, 0.5, 0.25, 0.125, 0.0625, 0.03125, 0.015625, 0.0078125, 0.00390625 };
    /** The quarter note figure index (2) */
    public static final int QUARTER_FIGURE_INDEX = 2;

    /**
     * Natural log of 2, computed once, used to turn Math.log into a base-2 logarithm in
     * getFigureIndex.
     */
    private static final double LOG2 = Math.log(2);
    /**
     * Used as the folded pitch of a rest, and accepted as the MIDI note of a played rest.
     */
    public static final int SILENCE = -1;

    /** semitones: The semitones for each degree  */
    public static final int[] SEMITONES = {0,2,4,5,7,9,11};
    /**
     * Degrees 1..7 index SEMITONES at degree-1, so degree 5 gives 7 semitones above the tonic.
     * Zero, negative values and values above 7 throw.
     */
    public static int getSemitones( int pDegree ) throws IMException
    {
        if ( pDegree <=0 || pDegree > 7 )
            throw new IMException("The degree in IConstans.getSemitone is out of range: " + pDegree );
        else
            return SEMITONES[pDegree-1];
    }

    public static int getFigureIndex( int pFigure ) throws IMException
    {
        // The base-2 logarithm is truncated: 8 gives 3, the index of FIG_8th, and 1024 gives 10. A
        // non-power such as 6 truncates to 2, the quarter index. A figure of 0 gives negative
        // infinity, which casts below zero and throws, and 2048 gives 11, which also throws.
        int figureIndex = (int) (Math.log(pFigure)/LOG2);
        if ( figureIndex < 0 || figureIndex >= FIGURES.length )
            throw new IMException("Cannot get the figure index (out of range) for figure " + pFigure );
        return figureIndex;
    }
}
