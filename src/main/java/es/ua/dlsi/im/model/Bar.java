/*
 * Holds one bar of a piano roll: its start tick, its number, the Meter that sets its length and
 * the KeyChange in force. Duration and end time are not stored; they are worked out from the meter
 * on every call, so replacing the meter through setMeter changes them at once. The meter must be
 * non-null before getDuration, getEndTime or toString is called, since all three dereference it.
 */
package es.ua.dlsi.im.model;

/**
 * The Bar class represents a bar in the piano roll notation.
 * It encapsulates the bar line time (a long integer), the measure number,
 * the Meter of the measure and the key change present in the bar.
 * @see Meter
 */
public class Bar {

    private Meter meter;
    /**
     * Package access, so classes in this package can move the bar's start directly as well as
     * through setStartTime.
     */
    long startTime;
    /** The measure number (0,1,2...) */
    protected int number;

    /** The Key Change present in this bar */
    protected KeyChange keyChange;

    public Bar(Meter pMeter, int pNumber, long pStartTime, KeyChange pKeyChange)
    {
        meter = pMeter;
        startTime = pStartTime;
        number = pNumber;
        keyChange = pKeyChange;
    }

    /**
     * Returns the contained measure
     * @return The measure
     */
    public final Meter getMeter()
    {
        return meter;
    }

    /**
     * Sets the bar meter measure
     * @param pMeter The measure
     */
    public final void setMeter( Meter pMeter )
    {
        meter = pMeter;
    }

    public final long getStartTime()
    {
        return startTime;
    }

    public final void setStartTime(long pStartTime)
    {
        startTime = pStartTime;
    }

    public String toString()
    {
        // Only the bar that starts exactly at the meter's own time shows the meter text; every
        // later bar under the same meter shows just its start tick.
        if ( startTime == meter.getTime() )
            return meter.toString();
        else
            return new Long(startTime).toString();
    }

    public long getDuration()
    {
        return meter.getDuration();
    }

    public long getEndTime()
    {
        // Example: a bar starting at tick 1920 under a 4/4 meter with resolution 480 gets 1920 +
        // 1920 = 3840.
        return startTime + meter.getDuration();
    }

    /**
     * Returns the measure number
     * @return The measure number (0,1,2...)
     */
    public final int getNumber()
    {
        return number;
    }

    /** 
     * Returns the KeyChange present in this bar 
     */
    public final KeyChange getKeyChange()
    {
        return this.keyChange;
    }

    /** 
     * Sets the KeyChange present in this bar 
     */
    public final void setKeyChange( KeyChange pKeyChange )
    {
        keyChange = pKeyChange;
    }
}
