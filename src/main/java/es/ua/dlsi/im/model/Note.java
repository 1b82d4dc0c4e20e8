package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;

import java.util.Vector;

public class Note extends SimpleNote {
	public static final String [] NOTE_NAMES = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};
	
	public static final String[] ACCIDENTALS = {"bb", "b", "", "#", "x"};
	
	// Private members
	
	/**Reference to an object containing calculated fields of this Note: it must be initialized invoking the @class NoteCalcBuilder
	 * and its init() method with the list of Note objects. An uninitialized Note does not have this reference */
	private NoteCalcFields noteCalcFields;
	
	/**The name of the pitch of this note: it may contain the accidental as well. If not present (empty), the getNoteName() function
	 * returns a string with the classical naming ("C,"C#",etc."*/
	private String name="";
	
	/**The accidental if this note is pitch-spelled, empty otherwise: a valid accidental is one of {"bb", "b", "", "#", "x"}*/
	private String accidental="";
	
	private int accidentalIndex=2;

	private int intervalFromKey;
	
	private int nonDiatonicIndex;
	
	private String lyrics;
	private Vector<String> multipleLyrics=null;
	
	private Bar bar=null;
	
	private boolean tiedToPrevious=false;
	
	private ChordChange chord;
	
	private String melodicAnalysis;
	
	public final String getMelodicAnalysis() {
		return melodicAnalysis;
	}

	public final void setMelodicAnalysis(String melodicAnalysis) {
		this.melodicAnalysis = melodicAnalysis;
	}

	private int base7Name=-1;
	
	/**
	 * Creates an uninitialized Note object. To calculate the pitch/duration fields, the method
	 * 	NoteCalcBuilder.init() must be invoked after creating all the song's notes. 
	 */
	public Note (SimpleTrack voice){
		super();
        this.voice=voice;
        noteCalcFields=null;
        intervalFromKey=-2;
        nonDiatonicIndex=-1;
    }
	
	/**
	 * Note constructor: initializes the fields of this object.
	 * @param voice The voice this notes belongs to. This field is compulsory: no analysis would be
	 * possible on notes not belonging to any voice.
	 * @param time The onset time of the note measured in clock ticks
	 * @param midi_note The actual pitch measured in MIDI values, where a value of 60 corresponds to a Middle C
	 * @param duration The duration of the note in clock ticks
	 */
	public Note(SimpleTrack voice, long time, int midi_note, long duration) {
		super();
		this.voice=voice;
		this.midiNote=midi_note;
		this.duration=duration;
		setTime(time);
		noteCalcFields=null;
		intervalFromKey=-2;
		nonDiatonicIndex=-1;
	}
	
	/**
	 * Note constructor: initializes the fields of this object.
	 * @param voice The voice this notes belongs to. This field is compulsory: no analysis would be
	 * possible on notes not belonging to any voice.
	 * @param time The onset time of the note
	 * @param midi_note The actual pitch measured in MIDI values, where a value of 60 corresponds to a Middle C
	 * @param duration The duration of the note
	 * @param channel The channel of this note
	 */
	public Note (SimpleTrack voice, long time, int midi_note, long duration, int channel){
		super();
        this.voice=voice;
        this.midiNote=midi_note;
        this.channel=channel;
        this.duration=duration;
        setTime(time);
		noteCalcFields=null;
		intervalFromKey=-2;
		nonDiatonicIndex=-1;
    }

	/**
	 * Makes a copy of a @class Note
	 * @param note The note to be copied
	 */
    public Note (Note note){
        super();
        this.voice=note.voice;
        this.midiNote=note.midiNote;
        this.channel=note.channel;
        this.duration=note.duration;
        setTime(note.getTime());
		noteCalcFields=null;
		intervalFromKey=-2;
		nonDiatonicIndex=-1;
    }

    public boolean equals(Object o){
        if (!(o instanceof Note)){
            System.err.println("The object to be compared is not a Note");
            return false;
        }
        Note n2=(Note)o;


        boolean base=getTime()==n2.getTime()
        	&& getMidiNote()==n2.getMidiNote()
        	&& getDuration()==n2.getDuration();

        return base;
    }

    /**
	 * An interface to  create a copy of this object.
	 * @return A new Note object with the same data as the current one.
	 */
    public Object clone(){
        return new Note(voice, getTime(), midiNote, duration);
    }
    
	/**
	 * Checks if this Note is a silence, that is, a rest or an unpitched note.
	 * @return true if this note is a silence
	 */
    public boolean isSilence() {
        return getMidiNote()==-1;
    }


    /***
     * Returns a human readable string with the MIDI pitch and duration of the note.
	 * @return A human-readable string with the data of the note
     */
    public String toString(){
        StringBuffer text=new StringBuffer();
        	text.append("Note[");
        	if (isTiedToPrevious())
        		text.append("tied, ");
        	else
        		text.append(' ');
        	text.append("time = ").append(getTime());
        	text.append(", midiNote = ").append(midiNote);
        	text.append(", duration = ").append(duration);
        text.append("]");
        return text.toString();
    }
	/**
	 * Retrieves the reference to an object containing calculated fields of this Note. The default object is "null", meaning that
	 * the fields are not currently calculated.
	 * @return A NoteCalcFields object, which contains the calculated data fields for this note.
	 * @see NoteCalcBuilder for more information about how to access this field.
	 */
	public final NoteCalcFields getNoteCalcFields() {
		return noteCalcFields;
	}

	/**
	 * Allows the @class NoteCalcBuilder to set the calculated fields of this Note.
	 * @param noteCalcFields The noteCalcFields to set.
	 */
	public final void setNoteCalcFields(NoteCalcFields noteCalcFields) {
		this.noteCalcFields = noteCalcFields;
	}
	
	public int getFoldedPitch() {
		return getMidiNote()%12+1;
	}
	
    

    /**
     * Converts the int pitch to a String
     */
    public String getNoteName() {
    	if (name!=null && name.length()>0)
    			return name;
    	if (isSilence())
    		return "";
        return NOTE_NAMES[getMidiNote()%12]+(new Integer(getOctave())).toString();
    }

    /***
     * Returns the octave associated to its pitch, computed as the MIDI pitch divided by 12.
	 * @return The octave of this note.
     */
    public int getOctave(){
        return getMidiNote()/12;
    }

    /**Returns the accidental of this note if pitch-spelled, empty otherwise.
	 */
	public final String getAccidental() {
		return accidental;
	}

	/** Sets the accidental of this note.
	 * @param accidental A valid accidental in the range {"bb", "b", "", "#", "x"}
	 * @throws IMException if the @param accidental is not in the valid range.
	 */
	public final void setAccidental(String accidental) throws IMException {
		for (int i=0;i<ACCIDENTALS.length;i++){
			if (ACCIDENTALS[i].equals(accidental)){
				this.accidental=accidental;
				accidentalIndex=i;
				return;
			}
		}
		throw new IMException("The accidental '"+accidental+"' is not valid");
	}

	/** Returns the pitch name in string format, as in ABC notation.
	 * @return The name of the pitch
	 */
	public final String getName() {
		return name;
	}

	/**Sets the pitch name in text format, as in ABC notation.
	 * @param name The name of the pitch
	 */
	public final void setName(String name) {
		this.name = name;
	}
	
	public void setIntervalFromKey(int intervalFromKey) {
		this.intervalFromKey=intervalFromKey;
	}
	
	public final int getIntervalFromKey() throws IMException {
		if (intervalFromKey==-2)
			throw new IMException("Not yet calculated: to construct it the "
					+" song.calculateNotesIntervalFromKey must be called. Note="+toString());
		return intervalFromKey;
	}
	
	public boolean isSyncopation(){
		int resolution=voice.getSong().getResolution();
		int margin=resolution/4;
		
		long modulo=getTime()%resolution;
		long min=(resolution/2)-margin;
		long max=(resolution/2)+margin;
		return (modulo>=min && modulo<=max && this.getEndTime()>=(resolution/2));
	}
	
	
	/**
	 * Returns if this note belongs to the diatonic scale.
	 * @return true if the note is diatonic, false otherwise
	 */
	public boolean isDiatonic(){
		return nonDiatonicIndex==-1;
	}
	
	public void setNonDiatonicIndex(int nonDiatonicIndex) {
		this.nonDiatonicIndex=nonDiatonicIndex;
	}
	
	public int getNonDiatonicIndex() {
		return nonDiatonicIndex;
	}
	
	public void setLyrics(String lyrics) {
		this.lyrics=lyrics;
	}
	
	public final String getLyrics() {
		return lyrics;
	}

	public Bar getBar() throws IMException{
		if (bar==null)
			throw new IMException("The song.getBars() must be invoked before using this method");
		return bar;
	}
	
	public void setBar(Bar bar) {
		this.bar=bar;
	}

	/**Returns the MIDI pitch of a note for a given name, octave and tone modifications.
	 * @param base_note Base note name (A-G)
	 * @param modifications Number of semitone modifications: 1  means sharp, -1 means flat.
	 * @param octave Octave of the note
	 * @return The MIDI pitch or this note
	 */
	public static final int calculateMidiPitch(char base_note, int modifications, int octave){
	    // Los indices son C=0, D=1,... A=5, B=6
	    int index=(base_note-'A'+5)%7;
	    int[] intervals={0,2,4,5,7,9,11};
	    return intervals[index]+modifications+(octave*12);
	}

	public void setTiedToPrevious(boolean tiedToPrevious) {
		this.tiedToPrevious=tiedToPrevious;
	}
	
	public boolean isTiedToPrevious(){
		return tiedToPrevious;
	}
	
	public void addLyric(String lyric){
		if (lyrics==null) lyrics=lyric; // the first verse is the one getLyrics gives
		if (multipleLyrics==null){
			multipleLyrics=new Vector<String>();
		}
		multipleLyrics.add(lyric);
	}
	
	public Vector<String> getMultipleLyrics(){
		return multipleLyrics;
	}

	public void setChordChange(ChordChange chord){
		this.chord=chord;
	}
	
	public ChordChange getChordChange(){
		return chord;
	}

	public int getAccidentalIndex() throws IMException {
		if (accidental==null)
			throw new IMException("The accidental is not set");
		return accidentalIndex;
	}

	
	public void setBase7Name(String base) throws IMException{
		switch (base.toUpperCase().charAt(0)){
			case 'R':
				base7Name=0;
				break;
			case 'C':
				base7Name=1;
				break;
			case 'D':
				base7Name=2;
				break;
			case 'E':
				base7Name=3;
				break;
			case 'F':
				base7Name=4;
				break;
			case 'G':
				base7Name=5;
				break;
			case 'A':
				base7Name=6;
				break;
			case 'B':
				base7Name=7;
				break;
			default:
				throw new IMException("Invalid base-7: "+base);
		}
	}

	public void setBase7Name(int value) throws IMException{
		
		if (value<0 || value>7){
				throw new IMException("Invalid base-7: "+value);
		}

		base7Name=value;
	}

	public final int getBase7Name() throws IMException {
		if (base7Name==-1)
			throw new IMException("The base-7 name is not set for note "+toString());
		return base7Name;
	}
	
	public Voice getVoice(){
		return (Voice)super.getVoice();
	}


	
}
