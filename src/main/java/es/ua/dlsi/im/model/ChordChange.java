/*
 * Annotates a time with the harmonic degree and tonal function of the chord that starts there,
 * optionally tied to the KeyChange in force. Unset values use sentinels: -1 for the degree and '?'
 * for the tonal function, and isDegreeSet, isTonalFunctionSet and both text methods rely on them.
 * clone goes through the three-argument constructor and then copies the key change reference.
 * equals compares degree, function and key but not time.
 */
package es.ua.dlsi.im.model;

/**
 * The ChordChange class represents a Chord Change in the Piano Roll notation.
 * It contains the beginning time, the degree and the tonal fuction. The tuple
 * <time, degree> must be unique in a ChordChanges collection
 * @see ChordChanges
 */
public class ChordChange extends Metaelement
{
    /** The text representation of degrees */
    public static final String[] DEGREES = new String[] { "I", "II", "III", "IV", "V", "VI", "VII" };

    /**The key change of this chord change  */
    private KeyChange keyChange;
    /** The degree of the chord. Possible values: 1 (I), 2 (II), 3 (III), 4 (IV), 5(V), 6(VI), or 7(VII); -1 when not set */
    private int degree = -1;
    /** The tonal function of the chord. Possible values: '?': not given, 'T' (Tonic), 'S' (Sub-Dominant) or 'D' (Dominant) */
    private char tonalFunction = '?';

    /** Returns the key change of this chord change */
    public final KeyChange getKeyChange() { return this.keyChange; }
    /** Sets the key change of this chord change */
    public final void setKeyChange( KeyChange pKeyChange ) { this.keyChange = pKeyChange; }

    /** Returns degree of the chord. Possible values: 1 (I), 2 (II), 3 (III), 4 (IV), 5(V), 6(VI), or 7(VII)*/
    public final int getDegree()
    {
        return degree;
    }

    /** 
     * Sets degree of the chord. Possible values: 1 (I), 2 (II), 3 (III), 4 (IV), 5(V), 6(VI), or 7(VII)
     * @param pDegree The degree (1..7)
     */
    public final void setDegree( int pDegree )
    {
        // Callers must keep the value in 1..7, or -1 for unset, because both text methods index
        // DEGREES at degree-1.
        degree = pDegree;
    }

    public final char getTonalFunction()
    {
        return tonalFunction;
    }

    public final void setTonalFunction( char pTonalFunction )
    {
        tonalFunction = pTonalFunction;
    }

    /**
    * The ChordChange constructor
    * @param pTime Beginning time
    * @param pDegree Degree
    * @param pTonalFunction Tonal function
    */
    public ChordChange( long pTime, int pDegree, char pTonalFunction  )
    {
        // setTime is inherited from the timed base class; the key change stays null with this
        // constructor.
        setTime(pTime);
        degree = pDegree;
        tonalFunction = pTonalFunction;
    }

    /**
     * Degree stays -1 and tonal function '?', so both read as unset until their setters are
     * called.
     */
    public ChordChange( long pTime, KeyChange pKeyChange )
    {
        setTime(pTime);
        keyChange = pKeyChange;
    }

    /**
    * Clone the ChordChanges
    * @return a copy of this object
    */
    public Object clone()
    {
        ChordChange cc = new ChordChange( getTime(), degree, tonalFunction );
        // The key change is copied by reference, so the clone and the original share the same
        // KeyChange object.
        cc.setKeyChange( keyChange );
        return cc;
    }

    /** Returns true if the degree is set */
    public boolean isDegreeSet() { return degree != -1; }
    /** Returns true if the tonal function is set */
    public boolean isTonalFunctionSet() { return tonalFunction != '?'; }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( getTime() );
        sb.append( ':' );
        // Degree 5 maps to DEGREES[4], "V": a change at tick 960 with degree 5 and function 'D'
        // prints "960:V,D".
        if( isDegreeSet() ) sb.append( DEGREES[degree-1] );
        // With only the tonal function set, the text still begins with the comma, as in "960:,T".
        if( isTonalFunctionSet() ) {sb.append( ',' ); sb.append( tonalFunction );}
        return sb.toString();
    }

    public String toStringWithoutTime()
    {
        StringBuffer sb = new StringBuffer();
        // Same format as toString without the time prefix, e.g. "V,D".
        if( isDegreeSet() ) sb.append( DEGREES[degree-1] );
        if( isTonalFunctionSet() ) {sb.append( ',' ); sb.append( tonalFunction );}
        return sb.toString();
    }

    public boolean equals( Object o )
    {
        // Another type, or another key change (either may be null), is not equal.
        if( !( o instanceof ChordChange ) ) return false;
        ChordChange cc = (ChordChange) o;
        return ( degree == cc.degree && tonalFunction == cc.tonalFunction && java.util.Objects.equals( keyChange, cc.keyChange ) ); 
    }
}
