package es.ua.dlsi.im.formats;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.Logging;
import es.ua.dlsi.im.NoKeyChangeException;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.NoteCalcFields;
import es.ua.dlsi.im.model.SimpleNote;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.im.segmentation.TreeKeyMelodySegmenter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Vector;
import java.util.logging.Logger;

/** This class creates a PitchDurationString from a Vector
 *  of Note (see Voice). This class calculates several representations
 *  of the Vector of Note's:
 * <ul>
 * <li> Pitches of the notes in MIDI format.
 * <li> Folded pitches.
 * <li> Pitch contour.
 * <li> High definition pitch contour.
 * <li> Pitch intervals.
 * <li> Intervals from tonic.
 * <li> Durations: each value indicates the duration of each note in quarter notes.
 * <li> Rhythm contour.
 * <li> High definition rhythm contour
 * <li> Inter-onset intervals: each value indicates the inter-onset interval between that note and the following one.
 * <li> Inter-onset ratios: the ratio of the inter-onset intervals.
 * <li> Empty values which can be filled by another application (strings with "-" are put in this structure)
 * </ul>
 */
public class PitchDurationString {

    Logger logger = Logging.getLogger(PitchDurationString.class.getName());

    public final static String ZEROZERO = "00";
    private final static String MINUS2 = "-2";
    private final static String MINUS1 = "-1";
    private final static String ZERO = "0";
    private final static String ONE = "1";
    private final static String TWO = "2";

    /** Left empty pitch format */
    public static final int PITCH_FORMAT_EMPTY = 0;
    /** Pitches are represented by their MIDI numbers */
    public static final int PITCH_FORMAT_NAMES = 1;
    /** 
     * The 12 possible pitch classes are represented by numbers from 1 to 12. <code>Folded pitch = pitch % 12 + 1</code>
     */
    public static final int PITCH_FORMAT_FOLDED_PITCH = 2;
    /** 
     * There is a value of 1 to represent an upward motion in pitch, a value of 
     * -1 to represent a downward motion, and a 0 to represent 
     * the repetition of the same pitch.
     */
    public static final int PITCH_FORMAT_CONTOUR = 3;
    /** 
     * There is a value of 2 to represent an upward motion of more than 4 semitones, a value of 
     * 1 to represent an upward motion of up to 4 semitones, a value of 
     * -1 to represent a downward motion of up to 4 semitones, a value 
     * of -2 to represent a downward motion of more than 4 semitones, and a 0 to represent 
     * the repetition of the same pitch.
     */
    public static final int PITCH_FORMAT_HIGH_DEF_CONTOUR = 4;
    /**
     * <code>Intervals = pitch_current - pitch_last</code>, limited to [-24, 24]
     */
    public static final int PITCH_FORMAT_INTERVAL = 5;
    /** intervals = pitch_current - pitch_current_key*/
    public static final int PITCH_FORMAT_INTERVAL_FROM_TONIC = 6;
    public static final int PITCH_FORMAT_DORAISAMY = 7;

    /**
     * Greatest possible value of pitch format
     */
    public static final int MAX_PITCH_FORMAT = 7;
    /**
     * Pitch format as Strings
     */
    public static final String[] PITCH_FORMAT_STRINGS = {"EMPTY", "NAMES", "FOLDED_PITCH", "CONTOUR", "HIGH_DEF_CONTOUR",
                                                         "INTERVAL", "INT_TONIC", "DORAISAMY"};
    /**
     * Alphabet size of each pitch format.
     */
    public static final int[] PITCH_ALPHABET_SIZES = {Integer.MAX_VALUE, 128, 13, 3, 5, 49, 12, 129};
    public static final int[] PITCH_MIN_VALUES = {Integer.MAX_VALUE, 0, 0, -1, -2, -24, 0, 0};

    /** Left empty duration format */
    public static final int DURATION_FORMAT_EMPTY = 0;
    /** Length of each note is represented by its duration divided by the song resolution */
    public static final int DURATION_FORMAT_ABSOLUTE = 1;
    /** 
     * 
     * There is a value of 1 to represent an upward motion in duration, a value of 
     * -1 to represent a downward motion, and a 0 to represent 
     * the repetition of the same duration.
     */
    public   static final int DURATION_FORMAT_CONTOUR = 2;
    /** This format represents the time interval between two consecutive notes in ticks.
     */
    public   static final int DURATION_FORMAT_IOI = 3;
    /** 
     * Inter Onset Ratios: this value indicates the ratio of the IOI of
     * the following note to the IOI of this note.
     */
    public   static final int DURATION_FORMAT_IOR = 4;

    /** 
     * There is a value of 2 to represent more than a doubling in duration, a value of 
     * 1 to represent a longer duration, a 0 to represent a duration repetition,
     * a -1 to represent a shorter duration and a -2 to represent less than a halving in duration.
     */
    public   static final int DURATION_FORMAT_HIGH_DEF_CONTOUR = 5;
    /**
     * Doraioswamy representation
     */
    public   static final int DURATION_FORMAT_DORAIOSAMY = 6;

    /**
     * Greatest possible value of duration format
     */
    public static final int MAX_DURATION_FORMAT = 6;

    /**
     * Duration format as Strings
     */
    public static final String[] DURATION_FORMAT_STRINGS = {"EMPTY", "ABSOLUTE", "CONTOUR", "IOI",
                                                            "IOR", "HIGH_DEF_CONTOUR", "DORAISAMY"};
    /**
     * Alphabet size of each duration format.
     * Note ABSOLUTE is MAX_VALUE, although this value should be ignored
     */
    public static final int[] DURATION_ALPHABET_SIZES = {Integer.MAX_VALUE, Integer.MAX_VALUE, 5, Integer.MAX_VALUE,
                                                         Integer.MAX_VALUE, 7, 12, 129};
    public static final int[] DURATION_MIN_VALUES = {Integer.MAX_VALUE, 0, -2, 0, 0, -3, 0};
    private static final String DIVIDE = "/";
    private static final String MULTIPLY = "*";
    private static final String LESS = "-";
    private static final String EQUAL = "=";
    private static final String PLUS = "+";

    private static final String EMPTY_STRING = "";
    private static final String REST_CHAR = "s";
    private static final String EMPTY_TREE_LABEL = "-";

    private Note[] notes;
    private Vector<Note> nonRestNotes;
    
    
    
    private String[] pitchNames;
    
    /**
     * Folded pitches have values from 1 (for C) to 12 (for B)
     */
    private String[] foldedPitches;
    private String[] pitchContour;
    private String[] highDefPitchContour;
    private String[] intervals;
    
    /**
     * Intervals from tonic have values from 0 (for tonic) to 11
     */
    private String[] intervalsFromTonic;
    private String[] pitchDoraisamy = null;
    
    private String[] emptyPitches;

    private String[] durations;    
    private String[] rhythmContour;
    private String[] highDefRhythmContour;

    /**
     * Inter-onset intervals
     */
    private String[] ioi;
    /**
     * Inter-onset ratios
     */
    private String[] ior;
    private String[] durationDoraisamy = null;
    private int[] pitchValues;
    
    private final static String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    public final String[] getDurations() {
        return durations;
    }

    public final String[] getFoldedPitches() {
        return foldedPitches;
    }

    public final String[] getHighDefPitchContour() {
        return highDefPitchContour;
    }

    public final String[] getIntervals() {
        return intervals;
    }

    public final String[] getPitchDoraisamy() throws IMException {
        return pitchDoraisamy;
    }

    public final String[] getIntervalsFromTonic() {
        return intervalsFromTonic;
    }

    public final String[] getIoi() {
        return ioi;
    }

    public final String[] getIor() {
        return ior;
    }

    public final SimpleNote[] getNotes() {
        return notes;
    }

    public final String[] getPitchContour() {
        return pitchContour;
    }

    public final String[] getPitchNames() {
        return pitchNames;
    }

    public final String[] getRhythmContour() {
        return rhythmContour;
    }
    
    public final String[] getDurationDoraisamy() throws IMException {
        return durationDoraisamy;
    }

    public PitchDurationString(Voice voice) throws IMException {
        if (!voice.isMonophonic()) {
            throw new IMException("The voice from which the PitchDuration must be extracted is not monophonic");
        }
        init(voice.getNotes());
    }

    /** The vector may contain String objects, which are copied as they are
     *  into the pitch representations, and Note objects. Any leading objects
     *  that are not Notes are ignored.
     * @param notes
     * @throws es.ua.dlsi.im.IMException
     */
    public PitchDurationString(Vector notes) throws IMException {
        init(notes);
    }

    /*
     * This method calculates several representations
     * of the Vector of Note's:
     * <ul>
     * <li> Pitches of the notes in MIDI format.
     * <li> Folded pitches.
     * <li> Pitch contour.
     * <li> High definition pitch contour.
     * <li> Pitch intervals.
     * <li> Intervals from tonic, taking the key returned by Song.getFirsKeyChange().
     * <li> Durations: each value indicates the duration of each note in quarter notes.
     * <li> Rhythm contour.
     * <li> High definition rhythm contour
     * <li> Inter-onset intervals: each value indicates the inter-onset interval between that note and the following one.
     * <li> Inter-onset ratios: the ratio of the inter-onset intervals.
     * <li> Empty values which can be filled by another application (strings with "-" are put in this structure)
     * </ul>
     *
     * At the end of the processing of the notes input, the note represented by the n-th object of the Vector has
     * the n-th value of each of the String[]'s:
     * <ul>
     * <li> Pitch contour. There is a value of 1 to represent an upward motion in pitch, a value of  -1 to represent a downward motion, and a 0 to represent  the repetition of the same pitch.
     * <li> In the highDefPitchContour, there is a value of 2 to represent an upward motion of more than 4 semitones, a value of 
     * 1 for a smaller upward motion, a value of -1 for a downward motion of up to 4 semitones, a value of -2 for a greater downward motion, and a 0 to represent  the repetition of the same pitch.
     * <li> Rhythm contour. There is a value of 1 to represent an upward motion in rhythm (the second note of the couple is longer), a value of  -1 to represent a downward motion (the second note in the couple is shorter), and a 0 to represent  the repetition of the same duration.
     * <li> In the highDefRhythmContour, there is a value of 2 to represent more than a doubling in duration, and a -2 to represent less than a halving in duration.
     * </ul>
     */
    public void init(Vector notes) throws IMException {
        if (notes==null || notes.size()==0) {
            throw new IMException("Cannot create the PitchDurationString with a sequence of 0 notes");
        }
        int first=0;
        // We ignore any other initial event (like KeyChange and TimeSignature)
        while (first<notes.size() && (!(notes.get(first) instanceof Note))) {
            first++;
        }
        if (first==notes.size()) {
            throw new IMException("Cannot find any Note object");
        }
        Song song = ((Note)notes.get(first)).getVoice().getSong();
        KeyChange key=null;
        try {
            key = song.getFirsKeyChange();
        } catch (NoKeyChangeException ex) {
            logger.warning("No key change found, calculating key with TreeKeyMelodySegmenter");
            try {
                TreeKeyMelodySegmenter tree = new TreeKeyMelodySegmenter(song, null);
                KeyChange[] keys = tree.segmentate();
                if (keys!=null && keys.length!=0) {
                    key = keys[0];
                } else {
                    throw new IMException("Cannot get the key of song");
                }
            } catch (Exception e) {
                throw new IMException(e.toString());
            }
        }


        this.notes = new Note[notes.size()];
        this.nonRestNotes = new Vector<Note>();
        this.durations = new String[this.notes.length];
        this.foldedPitches = new String[this.notes.length];
        this.highDefPitchContour = new String[this.notes.length];
        this.intervals = new String[this.notes.length];
        this.intervalsFromTonic = new String[this.notes.length];
        this.ioi = new String[this.notes.length];
        this.ior = new String[this.notes.length];
        this.pitchContour = new String[this.notes.length];
        this.pitchNames = new String[this.notes.length];
        this.rhythmContour = new String[this.notes.length];
        this.pitchValues = new int[this.notes.length];
        this.emptyPitches = new String[this.notes.length];
        this.highDefRhythmContour = new String[this.notes.length];
        this.pitchDoraisamy = new String[this.notes.length];
        this.durationDoraisamy = new String[this.notes.length];

        int[] intPitchIntervals = new int[this.notes.length];


        //Last time used variables, initialized with -1 as an invalid value
        int lastMidiPitch = -1;
        long lastDuration = -1;
        int  lastNoteIndex = -1;
        Note lastNote = null;
        String lastNotePitchName = null;
        String lastNotePitchContour = null, lastNoteHDPitchContour = null;
        String lastNoteInterval = null, lastNoteFoldedPitch=null;
        String lastNoteIntervalFromTonic = null;

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(1);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        ((DecimalFormat) nf).setDecimalFormatSymbols(symbols);
        
        
        for (int n=first; n<this.notes.length; n++) {
            Object element = notes.get(n);
            if (element==null) continue;
            if (element instanceof String) {
                this.durations[n] = (String) element;
                this.foldedPitches[n] = (String) element;               
                this.highDefPitchContour[n] = (String) element;
                this.highDefRhythmContour[n] = ZEROZERO;
                this.intervals[n] = (String) element;
                this.intervalsFromTonic[n] = (String) element;
                this.ioi[n] = ZEROZERO;
                this.ior[n] = ZEROZERO;
                this.pitchContour[n] = (String) element;
                this.durationDoraisamy[n] = ZEROZERO;
                this.pitchDoraisamy[n] = (String) element;
                this.pitchNames[n] = (String) element;
                this.notes[n] = null;
            } else { //Note
                this.notes[n] = (Note) notes.get(n);
                Note note = this.notes[n];
                boolean isNewNote = note!=lastNote;
                this.emptyPitches[n] = EMPTY_TREE_LABEL;
                // Pitch values
                if (note==lastNote) { // Same note
                    this.intervalsFromTonic[n] = lastNoteIntervalFromTonic;
                    this.pitchNames[n] = lastNotePitchName;
                    this.pitchContour[n] = lastNotePitchContour;
                    this.highDefPitchContour[n] = lastNoteHDPitchContour;
                    this.intervals[n] = lastNoteInterval;
                    this.foldedPitches[n] = lastNoteFoldedPitch;
                    this.pitchValues[n] = 0;
                } else {
                    int midiPitch = 0, foldedPitch=0, pitchContourNumber=0,  hdContour=0, interval=0, aux=0;
                    if (note.isSilence()) {
                        this.pitchNames[n] = ZEROZERO;
                        this.foldedPitches[n] = ZEROZERO;
                        this.intervalsFromTonic[n] = ZEROZERO;
                        this.pitchValues[n] = 0;
                        this.pitchContour[n] = ZEROZERO;
                        this.highDefPitchContour[n] = ZEROZERO;
                        this.intervals[n] = ZEROZERO;
                        this.pitchDoraisamy[n] = ZEROZERO;
                        
                    } else {                                                
                        this.nonRestNotes.add(this.notes[n]);
                        int pc = note.getMidiNote() % 12;
                        foldedPitch = pc + 1;
                        this.foldedPitches[n] = new Integer(foldedPitch).toString();
                        this.intervalsFromTonic[n] = new Integer( aux = key.intervalFromKey(pc)).toString();
                        midiPitch = note.getMidiNote();
                        this.pitchNames[n] = new Integer(midiPitch).toString();
                        this.pitchValues[n] = this.notes[n].getMidiNote();
                            if (lastMidiPitch==-1) { //first note
                                lastMidiPitch = note.getMidiNote();
                                this.pitchContour[n] = ZEROZERO;
                                this.highDefPitchContour[n] = ZEROZERO;
                                this.intervals[n] = ZEROZERO;
                            } else {
                                int midi = note.getMidiNote();
                                //Contour
                                if (lastMidiPitch<midi) {
                                    this.pitchContour[n] = ONE;                                                                        
                                } else if (lastMidiPitch==midi) {
                                    this.pitchContour[n] = ZERO;
                                } else {
                                    this.pitchContour[n] = MINUS1;                                    
                                }
                                pitchContourNumber = new Integer(this.pitchContour[n]).intValue();
                                //High definition contour
                                if (lastMidiPitch<midi-4) {
                                    this.highDefPitchContour[n] = TWO;
                                } else if (lastMidiPitch<midi) {
                                    this.highDefPitchContour[n] = ONE;
                                } else if (lastMidiPitch==midi) {
                                    this.highDefPitchContour[n] = ZERO;
                                } else if (lastMidiPitch>midi+4) {
                                    this.highDefPitchContour[n] = MINUS2;
                                } else {
                                    this.highDefPitchContour[n] = MINUS1;
                                }
                                hdContour = new Integer(this.highDefPitchContour[n]).intValue();
                                                           
                                // Intervals, limited to [-24, 24]
                                interval = midi-lastMidiPitch;
                                if (interval<-24) {
                                    interval = -24;
                                } else if (interval>24) {
                                    interval = 24;
                                }
                                this.intervals[n] = new Integer(interval).toString();
                                lastMidiPitch = midi;
                            } //end if (lastMidiPitch==-1)
                            

                    }
                    NoteCalcFields noteCalcFields = new NoteCalcFields();
                    noteCalcFields.setFoldedPitch(foldedPitch);
                    noteCalcFields.setHdContour(hdContour);
                    noteCalcFields.setInterval(interval);
                    noteCalcFields.setIntervalFromTonic(aux);
                    noteCalcFields.setPitchContour(pitchContourNumber);
                    noteCalcFields.setMidiPitch(midiPitch);
                    note.setNoteCalcFields(noteCalcFields);
                }

                lastNote = note;
                lastNotePitchName = this.pitchNames[n];
                lastNotePitchContour = this.pitchContour[n];
                lastNoteHDPitchContour = this.highDefPitchContour[n];
                lastNoteInterval = this.intervals[n];
                lastNoteFoldedPitch = this.foldedPitches[n];
                lastNoteIntervalFromTonic = this.intervalsFromTonic[n];


                float value = ((float) note.getDuration()) / song.getResolution();               
                this.durations[n] = nf.format(value);

                //Rhythm contour beginning
                if (lastDuration==-1) {
                    lastDuration = note.getDuration();
                    this.rhythmContour[n] = ZEROZERO;
                    this.highDefRhythmContour[n] = ZEROZERO;
                } else {
                    //Rhythm contour
                    long duration = note.getDuration();
                    if (lastDuration<duration) {
                        this.rhythmContour[n] = ONE;
                    } else if (lastDuration==duration) {
                        this.rhythmContour[n] = ZERO;
                    } else {
                        this.rhythmContour[n] = MINUS1;
                    }
                    //High definition rhythm contour
                    if (lastDuration*2<duration) {
                        this.highDefRhythmContour[n] = TWO;
                    } else if (lastDuration<duration) {
                        this.highDefRhythmContour[n] = ONE;
                    } else if (lastDuration==duration) {
                        this.highDefRhythmContour[n] = ZERO;
                    } else if (lastDuration>duration*2) {
                        this.highDefRhythmContour[n] = MINUS2;
                    } else {
                        this.highDefRhythmContour[n] = MINUS1;
                    }
                    lastDuration = duration;
                }

                // Set IOI at very end
                this.ioi[n] = ZEROZERO;
                this.pitchDoraisamy[n] = ZEROZERO;

                if (!note.isSilence() && isNewNote) {
                    if (lastNoteIndex!=-1) { //no es la primera nota
                            long ioi0 = note.getTime() - this.notes[lastNoteIndex].getTime();
                            this.ioi[lastNoteIndex] = new Long(ioi0).toString();
                            int noImportaLoQueHagaAqui = note.getMidiNote() - this.notes[lastNoteIndex].getMidiNote();
                            intPitchIntervals[lastNoteIndex] = noImportaLoQueHagaAqui;
                            this.pitchDoraisamy[lastNoteIndex] = ""+CPerezFormat.encodeInterval(noImportaLoQueHagaAqui);
                            if (ioi0==0) {
                                logger.severe("Last IOI index: "+this.notes[lastNoteIndex].toString()+", this note: "+note.toString());
                                throw new IMException("The ioi is 0 between the note with index "+lastNoteIndex+" and the one with index "+n);
                            }
                    }
                    lastNoteIndex = n;
                }
            }           
        }
        if (lastNoteIndex!=-1) { //the las real note of the song
            this.ioi[lastNoteIndex] = new Long(this.notes[lastNoteIndex].getDuration()).toString();
        }
        //With the IOI calculated, we can calculate the IOR
        int ioiLastIndex = -1;
        for (int n=0; n<this.notes.length; n++) {
            
            this.ior[n] = ZEROZERO;  
            this.durationDoraisamy[n] = ZEROZERO;
            if (this.ioi[n]!=null && this.ioi[n]!=ZEROZERO) { //it is a note
                if (ioiLastIndex!=-1) {
                    float ior0 = ((float) Long.parseLong(this.ioi[n])) / Long.parseLong(this.ioi[ioiLastIndex]);
                    this.ior[ioiLastIndex] = new Float(ior0).toString();
                    this.durationDoraisamy[ioiLastIndex] = ""+CPerezFormat.encodeIOR(ior0);
                }
                ioiLastIndex = n;
            }
        }
    }

    /**
     * squareBracketFormat 1 encloses each note in brackets with a comma between pitch and duration,
     * 0 separates the values with spaces.
     */
    public final StringBuffer getRepresentation(int pitchFormat, int durationFormat,
                                                int squareBracketFormat) throws IMException {
        StringBuffer buf = new StringBuffer();

        for (int n=0; n<this.notes.length; n++) {
            if (squareBracketFormat==1) { // Pattern arranger format
                buf.append('[');
            }
            switch (pitchFormat) {
                case PitchDurationString.PITCH_FORMAT_NAMES:
                    buf.append(this.pitchNames[n]); break;
                case PitchDurationString.PITCH_FORMAT_FOLDED_PITCH:
                    buf.append(this.foldedPitches[n]); break;
                case PitchDurationString.PITCH_FORMAT_INTERVAL_FROM_TONIC:
                    buf.append(this.intervalsFromTonic[n]); break;
                case PitchDurationString.PITCH_FORMAT_CONTOUR:
                    buf.append(this.pitchContour[n]); break;
                case PitchDurationString.PITCH_FORMAT_HIGH_DEF_CONTOUR:
                    buf.append(this.highDefPitchContour[n]); break;
                case PitchDurationString.PITCH_FORMAT_INTERVAL:
                    buf.append(this.intervals[n]); break;
                case PitchDurationString.PITCH_FORMAT_DORAISAMY:
                    if (this.pitchDoraisamy[n]!=null) buf.append(this.pitchDoraisamy[n]);
                    break;
                case PitchDurationString.PITCH_FORMAT_EMPTY:
                    if (durationFormat==PitchDurationString.DURATION_FORMAT_EMPTY) {
                        buf.append(this.emptyPitches[n]);
                    } break;
                default: throw new IMException("Invalid pitch format: "+pitchFormat);
            }
            
            if (squareBracketFormat==1) {
                buf.append(',');
            } else if (squareBracketFormat==0){
                buf.append(' ');
            }
            switch(durationFormat) {
                case PitchDurationString.DURATION_FORMAT_ABSOLUTE:
                    buf.append(this.durations[n]); break;
                case PitchDurationString.DURATION_FORMAT_CONTOUR:
                    buf.append(this.rhythmContour[n]); break;
                case PitchDurationString.DURATION_FORMAT_IOI:
                    buf.append(this.ioi[n]); break;
                case PitchDurationString.DURATION_FORMAT_IOR:
                    buf.append(this.ior[n]); break;
                case PitchDurationString.DURATION_FORMAT_HIGH_DEF_CONTOUR:
                    buf.append(this.highDefRhythmContour[n]); break;
                case PitchDurationString.DURATION_FORMAT_DORAIOSAMY:
                    if (this.durationDoraisamy[n]!=null) buf.append(this.durationDoraisamy[n]); 
                    break;
                case PitchDurationString.DURATION_FORMAT_EMPTY: 
                    break;
                default: throw new IMException("Invalid duration format: "+durationFormat);
            }

            if (squareBracketFormat==1) { // Pattern arranger format
                    buf.append("] ");
            } else if (squareBracketFormat==0){
                buf.append(' ');
            }
        }

        return buf;
    }

    public final String[] getRepresentation(int pitchFormat, int durationFormat) throws IMException {
        String[] representations = new String[this.notes.length];

        if (pitchFormat==PitchDurationString.PITCH_FORMAT_EMPTY &&
                durationFormat==PitchDurationString.DURATION_FORMAT_EMPTY) {
            throw new IMException("Cannot getRepresentation for both pitch and duration empty formats");
        }
        for (int n=0; n<this.notes.length; n++) {
            StringBuffer buf = new StringBuffer();

                 switch (pitchFormat) {
                case PitchDurationString.PITCH_FORMAT_NAMES:
                    buf.append(this.pitchNames[n]); break;
                case PitchDurationString.PITCH_FORMAT_FOLDED_PITCH:
                    buf.append(this.foldedPitches[n]); break;
                case PitchDurationString.PITCH_FORMAT_CONTOUR:
                    buf.append(this.pitchContour[n]); break;
                case PitchDurationString.PITCH_FORMAT_HIGH_DEF_CONTOUR:
                    buf.append(this.highDefPitchContour[n]); break;
                case PitchDurationString.PITCH_FORMAT_INTERVAL:
                    buf.append(this.intervals[n]); break;
                case PitchDurationString.PITCH_FORMAT_INTERVAL_FROM_TONIC:
                    buf.append(this.intervalsFromTonic[n]); break;
                case PitchDurationString.PITCH_FORMAT_DORAISAMY:
                    if (n<this.pitchDoraisamy.length)
                            buf.append(this.pitchDoraisamy[n]); break;
                case PitchDurationString.PITCH_FORMAT_EMPTY:
                    if (durationFormat==PitchDurationString.DURATION_FORMAT_EMPTY) {
                        buf.append(this.emptyPitches[n]);
                    } break;
                default: throw new IMException("Invalid pitch format: "+pitchFormat);
            }

            if (pitchFormat!=PitchDurationString.PITCH_FORMAT_EMPTY && durationFormat!=PitchDurationString.DURATION_FORMAT_EMPTY) {
                buf.append(' ');
            }
            switch(durationFormat) {
                case PitchDurationString.DURATION_FORMAT_ABSOLUTE:
                    buf.append(this.durations[n]); break;
                case PitchDurationString.DURATION_FORMAT_CONTOUR:
                    buf.append(this.rhythmContour[n]); break;
                case PitchDurationString.DURATION_FORMAT_IOI:
                    buf.append(this.ioi[n]); break;
                case PitchDurationString.DURATION_FORMAT_IOR:
                    buf.append(this.ior[n]); break;
                case PitchDurationString.DURATION_FORMAT_HIGH_DEF_CONTOUR:
                    buf.append(this.highDefRhythmContour[n]); break;
                case PitchDurationString.DURATION_FORMAT_DORAIOSAMY:
                    if (n<this.durationDoraisamy.length)
                            buf.append(this.durationDoraisamy[n]); break;
                case PitchDurationString.DURATION_FORMAT_EMPTY:
                    break;
                default: throw new IMException("Invalid duration format: "+durationFormat);
            }
            representations[n] = buf.toString();
        }
        return representations;
    }

    public final int[] getPitchValues() {return this.pitchValues;}

    public static int getPitchFormatFromString(String desc) throws IMException{
        if (desc.equals("EMPTY")) {
            return PitchDurationString.PITCH_FORMAT_EMPTY;
        } else if (desc.equals("NAMES")) {
            return PitchDurationString.PITCH_FORMAT_NAMES;
        } else if (desc.equals("FOLDED_PITCH")) {
            return PitchDurationString.PITCH_FORMAT_FOLDED_PITCH;
        } else if (desc.equals("CONTOUR")) {
            return PitchDurationString.PITCH_FORMAT_CONTOUR;
        } else if (desc.equals("HIGH_DEF_CONTOUR")) {
            return PitchDurationString.PITCH_FORMAT_HIGH_DEF_CONTOUR;
        } else if (desc.equals("INTERVAL")) {
            return PitchDurationString.PITCH_FORMAT_INTERVAL;
        } else if (desc.equals("INT_TONIC")) {
            return PitchDurationString.PITCH_FORMAT_INTERVAL_FROM_TONIC;
        } else if (desc.equals("DORAISAMY")) {
            return PitchDurationString.PITCH_FORMAT_DORAISAMY;
        }
        throw new IMException ("The pitch format is not correct: "+desc);
    }

    public static int getDurationFormatFromString(String desc) throws IMException{
        if (desc.equals("EMPTY")) {
            return PitchDurationString.DURATION_FORMAT_EMPTY;
        } else if (desc.equals("ABSOLUTE")) {
            return PitchDurationString.DURATION_FORMAT_ABSOLUTE;
        } else if (desc.equals("CONTOUR")) {
            return PitchDurationString.DURATION_FORMAT_CONTOUR;
        } else if (desc.equals("HIGH_DEF_CONTOUR")) {
            return PitchDurationString.DURATION_FORMAT_HIGH_DEF_CONTOUR;
        } else if (desc.equals("IOI")) {
            return PitchDurationString.DURATION_FORMAT_IOI;
        } else if (desc.equals("IOR")) {
            return PitchDurationString.DURATION_FORMAT_IOR;
        } else if (desc.equals("DORAISAMY")) {
            return PitchDurationString.DURATION_FORMAT_DORAIOSAMY;
        }
        throw new IMException ("The duration format is not correct: "+desc);
    }

    /**
     * Returns the Notes of the PDS. Rests and other events are not considered here.
     */
    public Vector<Note> getNonRestNotes() {
        return nonRestNotes;
    }

    
}
