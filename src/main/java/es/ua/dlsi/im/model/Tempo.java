/*
 * A tempo change at a tick, given as MIDI gives it: microseconds per quarter note (500000 is
 * 120 quarters per minute). The MIDI importer creates it and the MIDI exporter writes it back.
 */
package es.ua.dlsi.im.model;

public class Tempo extends Metaelement
{
    /** Microseconds per quarter note */
    private long microsecondsPermidiQuarters;

    /**
     * @param pTime Time (in MIDI ticks)
     * @param pMicrosecondsPermidiQuarters Microseconds per quarter note
     */
    public Tempo( long pTime, long pMicrosecondsPermidiQuarters )
    {
        setTime(pTime);
        microsecondsPermidiQuarters = pMicrosecondsPermidiQuarters;
    }

    /** @return Microseconds per quarter note */
    public long getMicrosecondsPermidiQuarters() { return microsecondsPermidiQuarters; }

    public Object clone()
    {
        return new Tempo(getTime(), microsecondsPermidiQuarters);
    }
}
