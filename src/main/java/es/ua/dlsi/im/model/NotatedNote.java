/*
 * Represents a note or rest as written: folded pitch (0..11, or SILENCE for a rest), octave,
 * figure and dots, with links to its Voice, Measure, optional Tuplet and the played Note it came
 * from. Its tick duration is computed on demand from the figure through the voice's song, shared
 * out across a tuplet or lengthened by dots. Once linked to a played note its pitch can't be
 * changed through the setters, and spelling through setNoteNameAndAccidental also renames that
 * played note. getNoteName works only after a name has been set.
 */
package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;

/**
 * Represents a note notated a written. It contains the folded pitch, octave,
 * figure and dots number. As Note, the TimedElement class is subclassed.
 * @see TimedElement
 * @see Note
 */
public class NotatedNote extends TimedElement {

    public static final String[] NOTE_NAMES = {"C","D","E","F","G","A","B"};
    public static final String[] ACCIDENTALS = {"bb","b","","#","x"};

	/**
	 * getDuration reaches the song through this voice, so a note without a voice can't report its
	 * duration.
	 */
	private Voice voice;
    /**
     * Null for notes built from an explicit pitch or as rests; while it is set, setFoldedPitch and
     * setOctave refuse to change the pitch.
     */
    private Note playedNote = null;
    private boolean startsTie = false;
    /**
     * Back-link set by the full Measure constructor; printed by toString.
     */
    private Measure measure = null;

    /**
     * My figure value is an int. See the FIG___th constants in IMConstants.
     */
    private int figure;
    /**
     * My dot count is a nonnegative integer.
     */
    private int dots = 0;
    /**
     * The tuplet this object is associated with, set by addToTuplet;
     * null if not in a tuplet.
     *
     * It is referenced if this object needs to do something differently if in a tuplet,
     * like determine duration.
     */
    private Tuplet tuplet = null;

    /**
     * The folded pitch is 0..11, or SILENCE for a rest.
     */
    private int foldedPitch, octave;

    /**
     * Index 1..7 into NOTE_NAMES at noteName-1; 0 means no name has been set yet.
     */
    private int noteName = 0;
    /**
     * Index -2..2 into ACCIDENTALS at accidental+2, so -1 is "b" and 1 is "#".
     */
    private int accidental = 0;

    private String lyrics = null;

    /**
     * Create a NotatedNote object from a played note. Throw an IMException
     * with an appropriate error message if the played note, figure or dots is
     * invalid.
     * @param aplayedNote                         The played note
     * @param fig                                 The figure
     * @param dts                                 The dots number
     * @throws IMException   If there is an error creating this note.
     */
    public NotatedNote( Note aplayedNote, int fig, int dts )
    throws IMException {
        playedNote = aplayedNote;
        tuplet = null;

        // A null played note is rejected before any of its values are read.
        if (aplayedNote == null) throw new IMException("The aplayedNote parameter is null");

        playedNote = aplayedNote;
        // The written note takes its lyric syllable from the played note.
        lyrics = playedNote.getLyrics();

        // A played rest (SILENCE) passes; any other negative MIDI note is rejected.
        if (playedNote.getMidiNote() < 0 && playedNote.getMidiNote() != IMConstants.SILENCE)
            throw new IMException(
            "Cannot create a notated note from a Note with a "+
            "negative '"+playedNote.getMidiNote()+"' MIDI note");


        //NOTE: CHECK octave value!!!

        foldedPitch = playedNote.getMidiNote() % 12;
        // MIDI 60 gives folded pitch 0 and octave 5 by integer division. A rest's -1 gives -1 % 12
        // = -1 and -1 / 12 = 0, so it keeps SILENCE as its folded pitch with octave 0.
        octave = playedNote.getMidiNote() / 12;

		// The voice comes from the played note, and getDuration later relies on it.
		voice = playedNote.getVoice();
		// The written note starts where the played note starts.
		setTime(playedNote.getTime());

        figure = fig;
        // Only negative and zero figures are rejected here; unlike the other constructors, there
        // is no getFigureIndex check.
        if (figure < 0 ) throw new IMException(
            "Cannot create a notated note with a negative figure value");
        if (figure == IMConstants.EMPTY_FIGURE ) throw new IMException(
            "Cannot create a notated note with a zero figure value");

        dots = dts;
        // A negative dot count would break the dot loop in getDuration, so it is refused.
        if (dots < 0 ) throw new IMException(
            "Cannot create a notated note with a negative dots value");
    }

    /**
     * Create a NotatedNote object. Throw an IMException
     * with an appropriate error message if the figure is invalid.
     * @param voice                               The voice
     * @param time                                The time
     * @param octave                              The octave (-1..9)
     * @param foldedPitch                         The pitch (0..11)
     * @param figure                              The figure
     * @param dots                                The dots number
     * @throws IMException   If there is an error creating this note.
     */
    public NotatedNote( Voice voice, long time, int octave, int foldedPitch, int figure, int dots )
    throws IMException {
		this.voice = voice;
        this.foldedPitch = foldedPitch;
        this.octave = octave;

        //check figure
        if ( figure == IMConstants.EMPTY_FIGURE)
            throw new IMException( "The figure " + figure + " is not valid" );

        // getFigureIndex throws for values whose base-2 log falls outside 0..10; 8 passes with
        // index 3.
        int figureIndex = IMConstants.getFigureIndex(figure);
        if ( figureIndex < 0 || figureIndex >= IMConstants.FIGURES.length)
            throw new IMException( "The figure " + figure + " is not valid" );

        this.figure = figure;

        // With no played note linked, setFoldedPitch and setOctave stay usable on this note.
        setTime(time);

        //dots number
        this.dots = dots;
    }

    /**
     * Create a NotatedNote object. Throw an IMException
     * with an appropriate error message if the figure is invalid.
     * If this object comes from a silence, use this constructor, where the
     * folded pitch value is set to SILENCE constant.
     *
     * @param voice         The voice
     * @param time          The time
     * @param figure        The figure
     * @param dots          The dots number
     * @throws IMException   If there is an error creating this note.
     */
    public NotatedNote( Voice voice, long time, int figure, int dots )
    throws IMException {
		this.voice = voice;
        // The octave stays at its default 0, so getAbsPitch of a rest is -1.
        this.foldedPitch = IMConstants.SILENCE;

        //check figure
        if ( figure == IMConstants.EMPTY_FIGURE)
            throw new IMException( "The figure " + figure + " is not valid" );

        int figureIndex = IMConstants.getFigureIndex(figure);
        if ( figureIndex < 0 || figureIndex >= IMConstants.FIGURES.length)
            throw new IMException( "The figure " + figure + " is not valid" );

        this.figure = figure;

        setTime(time);

        //dots number
        this.dots = dots;
    }

    public Note getPlayedNote() { return playedNote; }
    public boolean isStartingTie() { return startsTie; }

    public void setPlayedNote(Note playedNote) {
        this.playedNote = playedNote;
        // The lyric is copied only when none is set yet, and playedNote must be non-null here
        // because its getLyrics is called.
        if (lyrics == null) lyrics = playedNote.getLyrics();
    }

    public void setStartsTie( boolean hasTie )
    {
        startsTie = hasTie;
    }

    /**
     * True both for notes built as rests and for notes made from a played rest.
     */
    public boolean isSilence() { return foldedPitch == IMConstants.SILENCE; }


    /**
     * Returns the measure associated
     * @return The measure
     */
    public Measure getMeasure()
    {
        return measure;
    }

    /**
     * Sets the measure associated
     * @param pMeasure The measure
     */
    public void setMeasure( Measure pMeasure )
    {
        measure = pMeasure;
    }

    public int getFoldedPitch() throws IMException { return this.foldedPitch; }

    public int getOctave() throws IMException { return this.octave; }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "NotatedNote[");
        sb.append( ", foldedPitch = " ).append( foldedPitch );
        sb.append( ", octave = " ).append( octave );
        sb.append( ", figure = " ).append( figure );
        sb.append( ", dots = " ).append( dots );
        sb.append( ", startsTie = " ).append( startsTie );
        sb.append( ", measure = " ).append( measure );
        sb.append( "]" );
        return sb.toString();
    }

	/**
	 * @param tuplet The tuplet this note belongs to
	 */
	public void addToTuplet(Tuplet tuplet) throws IMException {
		this.tuplet  = tuplet;
	}

    public void setFoldedPitch(int foldedPitch) throws IMException
	{
		// The pitch of a note linked to a played note is fixed. An unlinked rest can become a
		// pitched note through this call.
		if (playedNote != null)
			throw new IMException("Cannot change folded pitch in a notated note "+
					"linked to a played note");
    	if (foldedPitch < 0 || foldedPitch > 11)
    		throw new IMException("Parameter to setFoldedPitch out of range: "+foldedPitch);
        this.foldedPitch = foldedPitch;
	}

	/**
	 * Uses the same played-note guard as setFoldedPitch; the octave is not range-checked.
	 */
	public void setOctave(int octave) throws IMException
	{
		if (playedNote != null)
			throw new IMException("Cannot change folded pitch in a notated note "+
					"linked to a played note");
		this.octave = octave;
	}

	/**
	 * Turns any note into a rest, whether or not it is linked to a played note.
	 */
	public void setIsSilence() {
   	    this.foldedPitch = IMConstants.SILENCE;
   	    this.octave = 0;
	}

	public long getDuration() throws IMException
    {
		// The base figure length comes from the song, reached through the voice.
		long durationFigure = voice.getSong().getFigureDuration(figure);
		long duration;
	    if (tuplet != null) {
	        // A tuplet fits its notes into two figures of time. With an eighth of 240, each
	        // triplet note gets 480 / 3 = 160. With a figure of 100, the first two get 200 / 3 =
	        // 66 and the last gets 200 - 132 = 68. Dots are ignored here.
	        duration = (2 * durationFigure) / tuplet.getCardinality();
	        // the last note of the tuplet takes the rounding remainder
	        if (this == tuplet.getNotatedNote(tuplet.getCardinality()-1))
				duration = (2 * durationFigure) - (duration * (tuplet.getCardinality()-1));
	    } else
	    {
	    	duration = durationFigure;
	        // Each dot adds half of the previous addition: a quarter of 480 with one dot gives
	        // 720, and with two dots 840. Odd values lose a tick to integer division.
	        for (int i=0;i<dots;i++)
	        {
	            durationFigure /= 2;
	            duration += durationFigure;
            }
		}
	    return duration;
    }

	/**
	 * @return The figure
	 */
	public int getFigure() {
		return figure;
	}

	/**
	 * @return The dots number
	 */
	public int getDots() {
		return dots;
	}

    /**
     * Gets the lyric syllable
     * @return Syllable a String
     */
    public final String getLyrics()
    {
        return lyrics;
    }

    /**
     * Sets the lyric syllable
     * @param pLyrics The lyric syllable a String
     */
    public final void setLyrics( String pLyrics )
    {
        lyrics = pLyrics;
    }

    public void setNoteNameAndAccidental( int noteName, int accidental )
    {
    	this.noteName = noteName;
    	this.accidental = accidental;

    	// When linked, noteName must be 1..7 and accidental -2..2. For example, noteName 4 with
    	// accidental 1 renames the played note to "F#".
    	if (playedNote != null)
    		playedNote.setName(NOTE_NAMES[this.noteName-1]+ACCIDENTALS[this.accidental+2]);
    }

    public final int getNoteName()
    throws IMException
    {
    	// 0 is the "not yet named" sentinel, so reading it before setNoteNameAndAccidental throws.
    	if (noteName == 0) throw new IMException("Pitch spelling algorithm not run");
    	return noteName;
    }
    public final int getAccidental() {
    	return accidental;
    }

	/**
	 * @return The absolute pitch (octave * 12 + folded pitch)
	 */
	public int getAbsPitch() {
		// Octave 5 with folded pitch 0 gives 60, matching the MIDI note the pitch was split from.
		return octave*12+foldedPitch;
	}
}
