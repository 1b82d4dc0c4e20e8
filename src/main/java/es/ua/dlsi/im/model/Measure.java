/*
 * Groups the notated notes of one measure as a MEASURE-type NotatedNotesGroup, with a number
 * starting at 1, a duration in ticks, and an optional meter and key. The full constructor adds
 * each note in array order, links the note back through setMeasure, and compares the sum of the
 * note durations with the declared duration, only logging a mismatch. setNotatedNotes adds notes
 * without that back-link and without the sum check.
 */
package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.Logging;

import java.util.logging.Logger;

/**
 * Represents a measure (in Western notation culture). The Measure can be created
 * directly when Measure representation is extracted directly from some score,
 * or indirectly from some piano roll representation (when this representation
 * has metric information)
 */
public class Measure extends NotatedNotesGroup
{
	/**
	 * A logger for every instance, used only to report duration mismatches.
	 */
	Logger logger = Logging.getLogger(Measure.class.getName());

	private int number;
    private long duration;
    private Meter meter;
    private KeyChange currentKey;

    /**
     * Creates a measure without duration -empty-
     * @param number Measure number, begining from 1
     */
    public Measure( int number ) throws IMException {
    	super();
    	setGroupType(MEASURE);
        // Measure numbers start at 1, so 0 or a negative value throws.
        if ( number <= 0 )
            throw new IMException( "Creating Measure with number (" + number + "). Number of measures begin from 1" );
        else
            this.number = number;
        // A duration of 0 marks a measure with no declared length.
        duration = 0;
    }

    /**
     * Creates a measure with a given duration
     * @param number Measure number, begining from 1
     * @param duration Measure duration
     * @param figures Array with the figures per measure
     */
    public Measure( int number, long duration, NotatedNote[] figures )
    throws IMException {
    	super();
    	setGroupType(MEASURE);
        //parameters check
        if ( duration <= 0)
            throw new IMException( "Creating Measure with an invalid duration (" + duration + ")" );
        if ( number <= 0)
            throw new IMException( "Creating Measure with number (" + number + "). Number of measures begin from 1" );

        this.number = number;
        this.duration = duration;

        if ( figures == null )
            throw new IMException( "Creating Measure with a null notes array" );

        long durationSum = 0;
        //traverse the figures array and compute the total duration
        for ( int i = 0 ; i < figures.length ; i++ )
        {
            if ( figures[i] == null )
                throw new IMException( "The "+i+"th measure figure is null" );
            // Each note's getDuration reaches through its voice to the song, so every note needs a
            // voice whose song is set, or this loop fails.
            durationSum += figures[i].getDuration();
            // Notes go in array order, so group index i matches figures[i].
            super.addNotatedNote(figures[i]);
            figures[i].setMeasure( this );
        }

        //the notes sum should be equal to total duration
        if ( durationSum != duration )
            logger.severe("TODO: Creating measure #" + number + ": " +
                                     "the sum of the notes (" + durationSum + ") is distinct of measure duration (" + duration + ")" );
    }

    /**
     * Gets the measure number
     * @return
     * The measure number
     */
    public int getNumber()
    {
        return number;
    }

    /**
     * Sets the measure number
     * @param number
     * The measure number, begining from 1
     * @throws IMException If the number is not positive
     */
    public void setNumber(int number) throws IMException
    {
        // Keeps the same rule as the constructors: numbers start at 1.
        if ( number <= 0 )
            throw new IMException( "received setNumber(" + number + "). Number of measures begin from 1" );
        else
            this.number = number;
    }


    /**
     * Provide a string representation for this measure.
     * The composition is: "Measure[, number = n]"
     * @return
     * The string representation
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "Measure[" );
        // Gives text such as "Measure[, number = 3]"; the leading comma is part of the fixed
        // format.
        sb.append( ", number = " ).append( number );
        sb.append( "]" );
        return sb.toString();
    }

	/**
	 * @param meter The meter of this measure
	 */
	public void setMeter(Meter meter) {
		// Stored only; nothing in this class reads the meter.
		this.meter = meter;
	}

	/**
	 * @param keyChange The current key of this measure
	 */
	public void setTonality(KeyChange keyChange) {
		// Stored only; nothing in this class reads the current key.
		this.currentKey = keyChange;
	}

	/**
	 * @param rolledNotes The notes to add to this measure
	 */
	public void setNotatedNotes(NotatedNote[] rolledNotes) throws IMException {
		// A null array fails with a NullPointerException; notes are appended after any already in
		// the group.
		for (int i = 0; i < rolledNotes.length; i++) {
			NotatedNote note = rolledNotes[i];
			addNotatedNote(note);
		}
	}

}
