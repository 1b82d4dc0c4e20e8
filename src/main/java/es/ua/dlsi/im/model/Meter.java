/*
 * Represents a time signature that takes effect at a tick, and turns it into the length of one
 * measure in ticks using the resolution, the ticks per quarter note. The numerator and denominator
 * must be positive when built, but the setters don't recheck them. Every constructor call replaces
 * the shared static METER_COMPARATOR, which orders meters by time, so it stays null until the
 * first Meter is created. parseMeter builds a Meter from text such as "3/4".
 */
package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;

import java.util.Comparator;

/**
 * Represents a meter change. It contains items like time, numerator and the denominator of the meter
 * If the meter is 4/4, 0 is the time, the denominator is 4, and nominator is 4
 */
public class Meter extends Metaelement {

    /** The character used to separe parts of a meter in a textual format */
    private static final String SLASH = "/";

    /** Comparator to sort the METER collections */
    public static Comparator METER_COMPARATOR = null;

    /** The meter numerator */
    private int numerator;
    /** The meter denominator */
    private int denominator;
    /**
     * Ticks per quarter note; getDuration scales it by the denominator.
     */
    private long resolution;

    /**
    * The Meter constructor. Meter is created with a resolution, a time, a numerator and a denominator
    * @param pResolution Tick resolution
    * @param pTime Time (in MIDI ticks)
    * @param pNumerator Numerator (as in 4/4 meter)
    * @param pDenominator Denominator (as in 4/4 meter)
    */
    public Meter( long pResolution, long pTime, int pNumerator, int pDenominator ) throws IMException
    {
        // Reassigned on every construction, with identical behaviour each time. Its equals always
        // returns false, so two comparator instances never count as equal.
        METER_COMPARATOR = new Comparator(){
            public boolean equals (Object obj) { return false; }
            public int compare( Object o1, Object o2 )
            {
                Meter m1 = (Meter) o1;
                Meter m2 = (Meter) o2;
                if ( m1.getTime() < m2.getTime() ) return -1 ;
                else if ( m1.getTime() == m2.getTime() ) return 0;
                else return 1;
            }
        };

        setTime(pTime);
        resolution = pResolution;
        numerator = pNumerator;
        denominator = pDenominator;
        // The checks run after the fields are set, but a throw here means no Meter reaches the
        // caller.
        if (numerator <= 0) throw new IMException("The numerator is <=0, it is=" + pNumerator);
        if (denominator <= 0) throw new IMException("The denominator is <=0, it is=" + pDenominator);
    }

    /**
    * Returns the meter denominator
    * @return The denominator (like the '4' in the 4/4 metric)
    */
    public int getDenominator() { return denominator; }
    /**
    * Returns the meter numerator
    * @return The numerator (like the first '4' in the 4/4 metric)
    */
    public int getNumerator() { return numerator; }
    /**
    * Sets the meter denominator
    * @param pDenominator The denominator (like the '4' in the 4/4 metric)
    */
    public void setDenominator( int pDenominator ) { this.denominator = pDenominator; }
    /**
    * Sets the meter numerator
    * @param pNumerator The numerator (like the first '4' in the 4/4 metric)
    */
    public void setNumerator( int pNumerator ) { this.numerator = pNumerator; }

    /**
    * Return the meter object in text format
    * @return String representation
    */
    public String toString()
    {
        return getTime() + ":[" + numerator + SLASH + denominator+ "]";
    }

    /**
    * Returns true if the meter is compound (6/8, 9/8, ....)
    * @return true if the meter is compound, and false in another case
    */
    public boolean isCompound()
    {
        // 6/2 counts as compound. Otherwise the denominator must be even and above 2, and the
        // numerator a multiple of 3 above 3. So 6/8, 9/8, 12/16 and 6/4 are compound, while 3/8 is
        // not because 3/3 is 1.
        return ( (denominator == 2 && numerator == 6)
            || (denominator > 2 && numerator % 3 == 0 && denominator % 2 == 0 && numerator/3 > 1 ) );
    }

    /**
    * Returns the duration (in MIDI ticks) corresponding to one measure according
    * to the numerator, the denominator and the tick resolution
    * @return The duration in MIDI ticks
    */
    public int getDuration()
    {
        // A beat is denominator/4 quarters. For 3/8 at resolution 480 that is 0.5, giving 240
        // ticks per beat and 3 × 240 = 720. For 4/4 it is 1.0, giving 480 and 1920.
        float beatDuration = (float)this.denominator/4.0f;
        float quarterDuration = (float)resolution/beatDuration;
        // Float arithmetic, then truncation to int, so a fractional tick count is cut down.
        return (int) (numerator * quarterDuration);
    }

    public boolean equals( Object oMeter )
    {
        if (oMeter == null) return false;

        if (oMeter instanceof Meter )
        {
            Meter meter = (Meter) oMeter;
            // Resolution is not part of equality, so meters at the same time and signature but
            // with different resolutions are equal.
            return
                (
                ( getTime() == meter.getTime() )  && ( numerator == meter.numerator) && ( denominator == meter.denominator)
                )
            ;
        }
        else
            return false;
    }

	public Object clone() {
		Meter result = null;
		try {
			// This throws only if the setters left a non-positive numerator or denominator; the
			// stack trace is printed and null is returned.
			result = new Meter(resolution, getTime(), numerator, denominator);
		} catch (IMException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @return The tick resolution
	 */
	public final long getResolution() {
		return resolution;
	}

	/**
	 * @param resolution The tick resolution
	 */
	public final void setResolution(long resolution) {
		this.resolution = resolution;
	}

	public static Meter parseMeter(long time, int resolution, String s) throws IMException {
		// split takes a regular expression, and "/" matches itself. "3/4" gives ["3","4"], while
		// "3", "3/4/2" and "3/" (trailing empty parts are dropped) throw.
		String[] meterParts = s.split(Meter.SLASH);
		if (meterParts.length != 2) throw new IMException("Invalid meter string: " +
				s + ", must have the form NN/DD");
		try {
			int numerator = Integer.parseInt(meterParts[0]);
			int denominator = Integer.parseInt(meterParts[1]);
			// A parsed value of 0 or below throws from the constructor.
			return new Meter(resolution, time, numerator, denominator);
		} catch (NumberFormatException e) {
			// A part that is not an integer, as in "a/4", throws too.
			if (meterParts.length != 2) throw new IMException("Invalid meter string: " +
					s + ", must have the form NN/DD");
			else
				throw new IMException(e);
		}
	}
}
