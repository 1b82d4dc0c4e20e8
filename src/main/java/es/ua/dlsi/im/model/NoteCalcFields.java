/*
 * Stores the values derived for one note so analysis code can read them by field or by a numeric
 * code: pitch views (MIDI, folded, contours, intervals, base21 and base40, doraisamyPitch),
 * duration views (absolute duration and time, contours, inter-onset interval and ratio, accent),
 * phrase boundaries, markup, scale degree and a melodic-analysis mark. Nothing is computed here;
 * each getter returns what the matching setter last stored, or the Java default if it was never
 * set, except melodicAnalysis, which starts at '-'. The three switch methods map an integer code
 * to one field, so callers can choose a representation at run time.
 */
package es.ua.dlsi.im.model;

public class NoteCalcFields {
	//Constants
	public static final String EMPTY="";
	/**
	 * Zero defaults for interval, inter-onset interval and ratio; they equal Java's default field
	 * values, so an unset field compares equal to them.
	 */
	public static final int EMPTY_INTERVAL=0;
	public static final long EMPTY_IOI=0;
	public static final float EMPTY_IOR=0;
	
	/**
	 * Contour codes: +1 up, -1 down, 0 unchanged. CONTOUR_EQUAL and EMPTY_CONTOUR are both 0, so a
	 * stored 0 cannot tell the two apart.
	 */
	public static final int EMPTY_CONTOUR=0;
	public static final int CONTOUR_UP=1;
	public static final int CONTOUR_DOWN=-1;
	public static final int CONTOUR_EQUAL=0;
	
	/**
	 * These widen the contour scale to five values, -2 through +2.
	 */
	public static final int CONTOUR_DOUBLE_UP=2;
	public static final int CONTOUR_DOUBLE_DOWN=-2;
	
	private int pitchContour;
	private int hdContour;//according to the HarmonyDirection model
	private int interval;
	private int intervalFromTonic;
	private int intervalFromCentralNote;
	private int midiPitch;
	private int foldedPitch;
	private int rhythmContour;
	private int rhythmHDContour;
	private float ioi;
	private float ior;
	private long rest;
	private boolean phraseBegin;
	private boolean phraseEnd;
	private String markup;
	private int degree;
	
	private float absoluteDuration;
	/**
	 * doraisamyDur and doraisamyPitch are single chars, read as text by getPitchString and as
	 * character codes by the numeric getters.
	 */
	private char doraisamyDur;
	private char doraisamyPitch;
	private double rd;
	private double ratio;
	private boolean strong;
	// '-' marks a harmonic tone
	private char melodicAnalysis = '-';
	public final int getRhythmHDContour() {
		return rhythmHDContour;
	}
	
	private int base21; //base21.  1 si -- -1 si ++
	private int base40; //base40.  1 si -- -1 si ++
	
	public final float getAbsoluteTime() {
		return absoluteTime;
	}
	public final void setAbsoluteTime(float absoluteTime) {
		this.absoluteTime = absoluteTime;
	}


	private float absoluteTime;

	/**
	 * Returns the same strong flag as isStrong; both are set only through setStrong.
	 */
	public final boolean isAccent() {
		return strong;
	}
	
	
	
	public final int getBase21() {
		return base21;
	}
	public final void setBase21(int base) {
		this.base21 = base;
	}
	

	
	public final int getBase40() {
		return base40;
	}
	public final void setBase40(int base) {
		this.base40 = base;
	}
	
	public final char getMelodicAnalysis() {
		return melodicAnalysis;
	}
	public final void setMelodicAnalysis(char melodicAnalysis) {
		this.melodicAnalysis = melodicAnalysis;
	}
	
	public final boolean isStrong() {
		return strong;
	}
	public final void setStrong(boolean strong) {
		this.strong = strong;
	}

	public final double getRd() {
		return rd;
	}

	public final void setRd(double rd) {
		this.rd = rd;
	}

	public final double getRatio() {
		return ratio;
	}

	public final void setRatio(double ratio) {
		this.ratio = ratio;
	}

	public final char getDoraisamyDur() {
		return doraisamyDur;
	}


	public final float getAbsoluteDuration() {
		return absoluteDuration;
	}

	
	public final int getHdContour() {
		return hdContour;
	}
	public final void setHdContour(int hdContour) {
		this.hdContour = hdContour;
	}

	
	public final int getInterval() {
		return interval;
	}
	public final void setInterval(int interval) {
		this.interval = interval;
	}
	
	public final float getIoi() {
		return ioi;
	}
	
	public final void setIoi(float ioi) {
		this.ioi = ioi;
	}

	public final float getIor() {
		return ior;
	}
	public final void setIor(float ior) {
		this.ior = ior;
	}
	
	public final int getPitchContour() {
		return pitchContour;
	}
	
	public final void setPitchContour(int pitchContour) {
		this.pitchContour = pitchContour;
	}

	
	public final int getRhythmContour() {
		return rhythmContour;
	}
	public final void setRhythmContour(int rhythmContour) {
		this.rhythmContour = rhythmContour;
	}
	
	
	public final long getRest() {
		return rest;
	}
	public final void setRest(long rest) {
		this.rest = rest;
	}

	public final boolean isPhraseBegin() {
		return phraseBegin;
	}

	public final boolean isPhraseEnd() {
		return phraseEnd;
	}

	public final void setPhraseBegin(boolean phraseBegin) {
		this.phraseBegin = phraseBegin;
	}
	
	public void setPhraseEnd(boolean phraseEnd) {
		this.phraseEnd = phraseEnd;
	}

	public void setMarkup(String markup) {
		this.markup = markup;
	}
	
	public final String getMarkup() {
		return markup;
	}
	
	
	public void setDegree(int degree){
		this.degree = degree;
	}
	
	public int getDegree(){
		return degree;
	}
	
	/** Returns a String representing the pitch representation specified as actual parameter.*/
	public String getPitchString(int pitchRepresentation) throws Exception {
		// Codes: 1 MIDI pitch, 2 folded pitch, 3 pitch contour, 4 hdContour, 5 interval, 6
		// interval from tonic, 10 doraisamyPitch as a one-character string; codes 7 to 9 have no
		// case here, so they throw like any other unknown code.
		switch (pitchRepresentation){
		case 1:
			return new Integer(this.midiPitch).toString();				
		case 2:
			return new Integer(this.foldedPitch).toString();				
		case 3:
			return new Integer(this.pitchContour).toString();				
		case 4:
			return new Integer(this.hdContour).toString();				
		case 5:
			return new Integer(this.interval).toString();									
		case 6:
			return new Integer(this.intervalFromTonic).toString();									
		case 10:
			return String.valueOf(this.doraisamyPitch);
		default: 
			throw new Exception("Invalid pitch representation: "+pitchRepresentation);
		}
	}
	
	/** Returns the number representing the pitch representation specified as actual parameter.*/
	public int getPitchRepresentation(int pitchRepresentation) throws Exception {
		// Same codes as getPitchString plus 7 base21, 8 base40 and 9 interval from central note;
		// code 10 widens the char to its numeric character code, so 'A' returns 65, not a digit.
		switch (pitchRepresentation){
			case 1:
				return this.midiPitch;				
			case 2:
				return this.foldedPitch;				
			case 3:
				return this.pitchContour;				
			case 4:
				return this.hdContour;				
			case 5:
				return this.interval;									
			case 6:
				return this.intervalFromTonic;									
			case 7:
				return this.base21;
			case 8:
				return this.base40;									
			case 9:
				return this.intervalFromCentralNote;
			case 10:
				return this.doraisamyPitch;
			default: 
				throw new Exception("Invalid pitch representation: "+pitchRepresentation);
			}
	}
	
	public float getDurationRepresentation(int representation) throws Exception {
		// Codes: 1 absolute duration, 2 rhythm contour, 3 ioi, 4 ior, 5 rhythmHDContour, 6
		// absolute time, 7 accent, 8 doraisamyDur; int fields widen to float, so a contour of -1
		// comes back as -1.0.
		switch (representation){
		case 1:
			return this.absoluteDuration;				
		case 2:
			return this.rhythmContour;				
		case 3:
			return this.ioi;				
		case 4:
			return this.ior;												
		case 5:
			return this.rhythmHDContour;
		case 6:
			return this.absoluteTime;									
		case 7:
			// The accent flag becomes a number: 1 when strong, otherwise 0.
			return this.strong?1:0;									
		case 8:
			// The char widens to its character code as a float, so 'a' returns 97.0.
			return this.doraisamyDur;						
		default: 
			throw new Exception("Invalid duration representation: "+representation);
	}
	}
				
	
	public final int getIntervalFromTonic() {
		return intervalFromTonic;
	}
	public final void setIntervalFromTonic(int intervalFromTonic) {
		this.intervalFromTonic = intervalFromTonic;
	}
	
		
	public final int getMidiPitch() {
		return midiPitch;
	}
	public final void setMidiPitch(int midiPitch) {
		this.midiPitch = midiPitch;
	}
	public final int getFoldedPitch() {
		return foldedPitch;
	}
	public final void setFoldedPitch(int foldedPitch) {
		this.foldedPitch = foldedPitch;
	}
	
	public void setAbsoluteDuration(float duration) {
		this.absoluteDuration = duration;
	}
	
	public void setRhythmHDContour(int hdRhythm) {
		this.rhythmHDContour = hdRhythm;
		
	}

	
	//Doraisamy model
	public void setDoraisamyDur(char dur) {
		this.doraisamyDur = dur;		
	}

	public void setDoraisamyPitch(char pitch) {
		this.doraisamyPitch = pitch;
	}
	
	/**
	 * Any mark other than '-' counts as non-harmonic; setMelodicAnalysis accepts any char without
	 * checking it.
	 */
	public boolean isNonHarmonicTone(){
		return melodicAnalysis!='-';
	}
	public final int getIntervalFromCentralNote() {
		return intervalFromCentralNote;
	}
	public final void setIntervalFromCentralNote(int intervalFromCentralNote) {
		this.intervalFromCentralNote = intervalFromCentralNote;
	}
}
