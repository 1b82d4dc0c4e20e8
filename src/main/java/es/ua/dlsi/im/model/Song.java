package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.Logging;
import es.ua.dlsi.im.NoKeyChangeException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.io.melisma.roman.MelismaBar;
import es.ua.dlsi.im.segmentation.TreeKeyMelodySegmenter;
import es.ua.dlsi.im.statistics.Histogram;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

public class Song extends SimpleSequence {

	static public Logger logger = Logging.getLogger(Song.class.toString());


	/**
	 * The metaelement vector (meter changes, key changes, tempos...)
	 */
	private Vector<Metaelement> metaelements;

	/** Subtitle of the song */
	private String subtitle;

	/** Song author(s) */
	private String author;

	private Bar[] bars = null;//Every time metaelements is modified it should be reset to null and be regenerated when required


	/**
	 * Get the voice
	 * @param voiceIndex
	 * @return
	 * @throws IMException
	 */
	public Voice getVoice(int voiceIndex) throws IMException {
		return (Voice) super.getVoice(voiceIndex);
	}

	/**
	 * Get a voice with notes like in Essen notation
	 * @throws IMException 
	 */
	public Voice getUniqueVoice() throws IMException {
		return (Voice) super.getUniqueVoice();
	}

	public Voice getUniqueVoice(int minimumWindow) throws IMException {
		return (Voice) super.getUniqueVoice(minimumWindow);
	}

	/**
	 * Default constructor
	 */
	public Song() {
		voices = new Vector();
		metaelements = new Vector();
		resolution = 220;
	}

	/**
	 * Returns the minimum quantization figure, i.e. the shorter figure in the score
	 * according quantization: eighth notes, sixteenth notes...
	 * @return the long value of minimum quantization figure (32, 16, 8...)
	 */
	public int getMinimumQuantizationFigure() {
		int i = IMConstants.QUARTER_FIGURE_INDEX;
		int wholeNote = resolution*4;
		for (i = IMConstants.QUARTER_FIGURE_INDEX; (i < IMConstants.FIGURES.length) 
			&& (wholeNote % IMConstants.FIGURES[i] == 0) ; i++);

		return IMConstants.FIGURES[i-1];
	}

	/**
	 * Add a metaelement to the song
	 * @param newMetaelement
	 */
	public void addMetaelement(Metaelement newMetaelement) {
		metaelements.add(newMetaelement);
		resetBars();
	}

	/**
	 * Retreives a vector of a given metaelement type
	 * @param type specified type of metaelement, e.g. Tempo.class
	 * @return
	 */
	public Vector getMetaelements(Class type) {
		Vector selectedVector = new Vector();

		for(Metaelement m:metaelements)
			if (type.isInstance(m)) {		
				selectedVector.add(m);							
			}

		return selectedVector;
	}

	/**
	 * Creates the notation of the song if it does not exist yet.
	 * Sets the notation parameters in the notes:
	 * - tied
	 * - tuplets with number of notes and time duration
	 * - figure duration and dots
	 * Attention: this method only should be invoked when the song has just one
	 * meter. If, for example, a song has a mixture of 2/3 and 2/4 in a bar, it is
	 * treated as if it were 2/3 in this bar and 2/4 in the next one. There would be 
	 * a tie for the 2th beat and a tuplet of 3/4 in 2/4 measure. But this case is 
	 * no taken into account so ties could be wrong.
	 * @param bottomMeasureValue the number of beats to be taken into account in order to 
	 * 			contain the note in a beat instead of tying it
	 * @throws IMException
	 */
	public void constructNotatedVersion(int bottomMeasureValue) throws IMException, NoMeterException {
		Vector meters = getMetaelements(Meter.class);
		
		if (meters.size() == 0) {
			throw new NoMeterException("There are is no meter in song");
		}
		else if (meters.size() > 1) {
			System.err.println("There are more than one meter changes in song, they are ignored");
			for(int i = 0 ; i < meters.size() ; i++) {
				System.err.println("\t" + ((Meter)meters.get(i)).toString());
			}
		}

		for (int i = 0; i < voices.size(); i++) {
			Voice v = getVoice(i);
			v.constructNotatedVersion(meters, bottomMeasureValue);
		}
	}

	/**
	 * Updates the played version of the song: notes are trimmed, silences are introduced... 
	 * @throws IMException
	 */
	public void constructPlayedVersion() throws IMException {
		for (int i = 0; i < voices.size(); i++) {
			Voice v = getVoice(i);
			v.constructPlayedVersion();
		}
	}

	/**
	 * Compares two songs
	 * @param obj the Song object to be compared
	 * @return true if the songs have the same number of voices and equal voices
	 * 		   false otherwise
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Song) ) {
			System.err.println("The object to be compared is not a Song");
			return false;
		}

		Song s = (Song) obj;
		boolean equals = true;

		if (getNumVoices() != s.getNumVoices()) {
			return false;
		}

		for(int i = 0 ; equals && i < voices.size() ; i++) {
			try {
				equals = getVoice(i).equals(s.getVoice(i));

			} catch (IMException e) {				
				System.err.println("Error getting voice in Song.equals " + e.getMessage());
			}
		}

		return equals;
	}

	/**
	 * Returns the conatined metaelements vector
	 * @return
	 */
	public Vector getMetaelements() {
		return metaelements;
	}

	/**
	 * Returns the duration in ticks of a figure. The  duration is approximated to
	 * the next integer.
	 * @param figure Fraction defined in Song.Fraction
	 * @return  The value of the figure in ticks.
	 * @throws IMException  if the figure is not valid
	 */
	public int getFigureDuration(int figure) throws IMException {
		
		if (figure < 0) {
			throw new IMException("The figureConstant is not valid: " + figure);
		}
		return (int) Math.ceil(4.0 * getResolution() / figure);
	}

	/**
	 * Returns the first meter of the song, or a default 4/4 meter at tick 0 if it has none
	 * @return Meter the first meter, or a 4/4 meter at position 0
	 * @throws NoMeterException
	 */
	public Meter getFirstMeter() throws NoMeterException, IMException {
		Vector meters = getMetaelements(Meter.class);
		return meters.isEmpty() ? new Meter(resolution, 0, 4, 4) : (Meter) meters.get(0);

		
	}

	/**
	 * Returns the first tonality on the song
	 * @return FirsKeyChange first tonality in the song
	 * @throws NoKeyChangeException if there is no key change in the song
	 */
	public KeyChange getFirsKeyChange() throws NoKeyChangeException {
		Vector keyChanges = getMetaelements(KeyChange.class);

		if ((keyChanges == null) || (keyChanges.size() == 0)) {
			throw new NoKeyChangeException("No key change found");
		}

		return (KeyChange) keyChanges.get(0);
	}

	static public final KeyChange CMAJOR = new KeyChange(0, 0, 'M');
	/**
	 * Sets the default tonality on the song C major
	 */
	public void setDefaultKeyChange() {
		addMetaelement(CMAJOR);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("Song[");
		buffer.append("title = " + title);
		buffer.append(", resolution = " + resolution);
		buffer.append(", voices = " + voices);
		buffer.append(", metaelements = " + metaelements);
		buffer.append("]");

		return buffer.toString();
	}

	/**
	 * Return the duration of a measure (whole bar) in MIDI ticks
	 * @return
	 * @throws IMException
	 * @throws NoMeterException  
	 */
	public long getMeasureDuration() throws NoMeterException, IMException {
		Meter m = getFirstMeter();

		if (resolution == 0) {
			throw new IMException("Cannot getMeasureDuration() because resolution is 0");
		}

		return m.getDuration();
	}

	/**
	 * Return true if there are meter changes in the song
	 * @return
	 * @throws NoMeterException  
	 */
	public boolean hasMeterChanges() throws NoMeterException {
		Vector meters = getMetaelements(Meter.class);

		if ((meters == null) || (meters.size() == 0)) {
			throw new NoMeterException("No meter found");
		}

		return meters.size() > 1;
	}

	/**
	 * Converts a polyphonic voice to a monophonic voice
	 * @throws IMException
	 */
	public void poly2Mono() throws IMException {

		for (int i = 0; i < voices.size(); i++) {
			Voice v = getVoice(i);
			v.poly2Mono();
		}
	}


	/**
	 * Removes intermediate notes with the same or similar melodic pitch. To remove them
	 * there are two possibilities: the first note remains and the second note is removed
	 * or the second note remains with its rhytmic values and the first one is removed
	 * @param method the reduction method of Voice.polyReduction (1, 2 or 3)
	 * @throws IMException
	 */
	public void polyReduction(int method) throws IMException {

		for (int i = 0; i < voices.size(); i++) {
			Voice v = getVoice(i);
			v.polyReduction(method);
		}
	}


	/**
	 * Trims the time of the notes. The onset and the end time are set at the closest possible
	 * according the specifed quantization figure.
	 * @param quantizationFigure
	 * @param bothExtremes quantize the end of the notes too if true, else only their onset
	 * @throws NoMeterException 
	 */	
	public void quantize(int quantizationFigure, boolean bothExtremes)
	throws NoMeterException, IMException {

		for (int i = 0; i < voices.size(); i++) {
			Voice v = getVoice(i);
			v.quantize(quantizationFigure, bothExtremes);
		}
	}

	/**
	 * Trims the time of the metaelements of the given type. Their onset times are quantized at the closest 
	 * beat. 
	 * Note the beat time is calculated as a figure corresponding to the maximum meter denominator. So, it will
	 * be eighth note for a 12/8 or 6/4 and quarter note for the other measures.
	 * @throws IMException 
	 */	
	private void quantizeMetaevents(Class type) throws IMException {
		Vector meters = getMetaelements(Meter.class);
		
		int maxDenominator = 0;
		for(int i = 0 ; i < meters.size() ; i++) {
			maxDenominator = Math.max(maxDenominator, ((Meter) meters.get(i)).getDenominator());
		}
		
		long beatDuration = getFigureDuration(maxDenominator);
		long halfBeat = beatDuration / 2; 
		
		Vector<Metaelement> changes;
		if (type == Meter.class)
			changes = meters;
		else {
			changes =  getMetaelements(type);
		}

		for (int i = 0 ; i < changes.size(); i++) {
			Metaelement m = changes.get(i);
			long time = m.getTime();
			long remainder = time % beatDuration;

			if (remainder!=0) {
				long newTime;
				if (remainder <= halfBeat)
					newTime = time - remainder;
				else
					newTime = time - remainder + beatDuration;

				logger.info("Quantizing " + m.toString()
						+ " from time " + m.getTime()
						+ " to " + newTime);

				m.setTime(newTime);
			}            
		}

	}

	/**
	 * Trims the time of the Meter changes. The onset time of the Meter changes are quantized at the closest 
	 * beat. The Meter change element has a time, which is multiple of beat throughout the song.
	 * The bar on the current meter has just an integer number of beats. Then, the next Meter change would
	 * be in or near the next beat. 
	 * This method modifies the Meter change element to quantize the time of the Meter change to the beat.
	 * Note the beat time is calculated as a figure corresponding to the denominator. So, it will
	 * be eighth note for a 12/8 or 6/4 and quarter note for the other measures.
	 * @throws IMException 
	 */	
	public void quantizeMeterChangesAtBeat() throws IMException {
		quantizeMetaevents(Meter.class);
	}


	/**
	 * Trims the time of the key changes. The onset time of the key changes are quantized at the closest 
	 * beat, calculated as in quantizeMeterChangesAtBeat.
	 * @throws IMException 
	 */	
	public void quantizeKeyChangesAtBeat() throws IMException {
		quantizeMetaevents(KeyChange.class);
	}

	/**
	 * Return the duration of the song in MIDI ticks
	 * @return
	 * @throws IMException
	 */
	public long getSongDuration() throws IMException {
		long tickDuration = 0;
		Voice v;

		for (int i = 0; i < voices.size(); i++) {
			v = getVoice(i);
			if (v.getNumNotes() > 0) {
				tickDuration = Math.max(tickDuration, v.getLastNote().getEndTime());
			}
		}

		return tickDuration;
	}

	/**
	 * Return the number of measures of a song
	 * @return
	 * @throws IMException
	 * @throws NoMeterException  
	 */
	public int getNumMeasures() throws NoMeterException, IMException {
		return (int) Math.ceil((double) getSongDuration() / getMeasureDuration());
	}

	/**
	 * Calculates the interval from the key. From 0 to 11. The key is a position from 0 to 11
	 * where 0 means C, 1 means C#... Every note pitch is folded to 0..12 and it is substracted the 
	 * corresponding key position. Then, the nearest upper tonality is searched. The interval from
	 * the upper tonality is calculated and then, the haromnic character of the degree. If there is no
	 * key change it is guessed with a TreeKeyMelodySegmenter
	 * @throws IMException 
	 */
	public void calculateNotesIntervalFromKey() throws IMException {
		KeyChange firstKeyChange, nextKeyChange;
		
		if (getMetaelements(KeyChange.class).size() == 0) {
			logger.warning("There is no key change in the song, guessing it... ");
			try {
				KeyChange [] keyChanges = new TreeKeyMelodySegmenter(this, null).segmentate();
				addMetaelement(keyChanges[0]);
				System.err.println(keyChanges[0].toString());
			} catch (Exception e) {
				throw new IMException(e);	
			}
		}
		
		Vector keyChanges = getMetaelements(KeyChange.class);
		
		int numVoices = getNumVoices();
		for(int i = 0 ; i < numVoices ; i++)
		{
			//Abort percussions as MIDI 10
			if (i==9) {
				continue;
			}

			Voice voice = getVoice(i);

			// Iterate over the notes taking into account segments and assign the interval
			int numNotes = voice.getNumNotes();
			int currentNote = 0;
			
			int numKeyChanges = keyChanges.size();
			for(int j = 0 ; j < numKeyChanges ; j++) {	
				//The next change is stored as keyChange		
				firstKeyChange = (KeyChange) keyChanges.get(j);

				long upperLimit;

				//if there are no more changes the upper limit is maximum						
				if (j==numKeyChanges-1) // Not more segments
					upperLimit = Long.MAX_VALUE;
				else {
					nextKeyChange = (KeyChange) keyChanges.get(j+1);
					upperLimit = nextKeyChange.getTime();
				}
				
				boolean endOfSegment = false;
				while ((currentNote < numNotes) && !endOfSegment) {
					Note curNote = voice.getNote(currentNote);

					if (curNote.getTime() < upperLimit) {	
						if (curNote.isSilence())
							curNote.setIntervalFromKey(-1);
						else {
							int interval = (((curNote.getFoldedPitch() - 1) + 12 - firstKeyChange.getKey()) % 12);
							curNote.setIntervalFromKey(interval);
							curNote.setNonDiatonicIndex(firstKeyChange.getNonDiatonicIndex(interval));
						}
						currentNote++;
					}
					else { //There are no more items in this segment
						endOfSegment = true;
					}						
				}
			}
		}			
	}


	/**
	 * Return the first measure of a song containing notes
	 * @return
	 * @throws IMException
	 * @throws NoMeterException  
	 */
	public int getFirstMeasureWithNotes() throws NoMeterException, IMException {
		long minNoteStart = Long.MAX_VALUE;
		int i;

		//First calculate the minimum note start
		for (i = 0; i < getNumVoices(); i++) {
			if (i==9) //Percussions are not taken into account 
				continue;

			SimpleTrack voice = getVoice(i);

			if (voice.getNumNotes()>0) {
				long time = voice.getNote(0).getTime();

				if (time < minNoteStart) {
					minNoteStart = time;
				}
			}
		}

		if (minNoteStart == Long.MAX_VALUE) {
			throw new IMException("Cannot calculate the first measure with notes because the song has no note");
		}

		return (int) (minNoteStart / getMeasureDuration());
	}

	/**
	 * Calculates a 12 x (N+1) matrix with the intervals accumulation with root at first key signature (C).
	 * The first item is C, then C# ... For tracking it is useful.
	 * @param numDivisions Specifies the number of segments of the measure duration. If it is 4, a bar in a 4/x meter would be a grid, for 
	 *  	  example for 4, it would be C#, D#, F#, G# and A#. If it is 6, it would be: C#, D, D#, F#, G, G# and A#.
	 * @throws IMException
	 * @throws NoMeterException 
	 * @throws NoKeyChangeException 
	 */
	public int[][] getTonalGrid(int numDivisions) throws NoMeterException, IMException, NoKeyChangeException {
		long tickDuration = this.getSongDuration();
		long tickDivisionDuration = this.getMeasureDuration() / numDivisions;
		int numItems = 1 + (int) Math.ceil((float) tickDuration / (float) tickDivisionDuration);  

		//Construct the notation of each voice with the selected voice
		int[][] intervalHistogram = new int[12][numItems]; 

		//TODO tonality is fixed to the first tonality from C

		//Initialization
		for (int i = 0; i < 12; i++) 
			for (int j = 0; j < numItems; j++) 				
				intervalHistogram[i][j] = 0;	

		int key = getFirsKeyChange().getKey();

		for(int voiceIndex = 0 ; voiceIndex < getNumVoices(); voiceIndex++)
		{
			//Abort percussions as MIDI 10
			if (voiceIndex==9) {
				continue;
			}

			Voice voice = getVoice(voiceIndex);

			// Iterate over the notes and add the durations to the histogram
			int numNotes = voice.getNumNotes();

			for (int j = 0; j < numNotes; j++) {
				Note note = voice.getNote(j);
				if (note.isSilence()) continue;
				int folded = (12 + note.getFoldedPitch() - 1 - key) % 12;
				long initialTime = note.getTime();
				long endTime = note.getEndTime()-1;

				//Adds the duration to each histogram addressed by the tonal array index
				int initNoteItem = (int) (initialTime / tickDivisionDuration);
				int endNoteItem = (int) (endTime / tickDivisionDuration);
				for (int k = initNoteItem; (k < numItems) && (k <= endNoteItem); k++) {				
					intervalHistogram[folded][k]++;
				}
			}
		}

		return intervalHistogram;
	}

	/**
	 * Calculates a numVoices x 128 x (N+1) matrix with the absolute MIDI pitch accumulation of each voice.
	 * @param tickDivisionDuration duration in ticks of each grid cell
	 * @throws IMException
	 */
	public short[][][] getAbsolutePitchGrid(int tickDivisionDuration) throws IMException {
		long tickDuration = this.getSongDuration();
		int numItems = 1 + (int) Math.ceil((float) tickDuration / (float) tickDivisionDuration);  

		short[][][] intervalHistogram = new short[getNumVoices()][128][numItems]; 

		//Initialization
		for (int k = 0; k < getNumVoices(); k++) 
			for (int i = 0; i < 128; i++) 
				for (int j = 0; j < numItems; j++) 				
					intervalHistogram[k][i][j] = 0;	


		for(int voiceIndex = 0 ; voiceIndex < getNumVoices(); voiceIndex++)
		{
			SimpleTrack voice = getVoice(voiceIndex);

			// Iterate over the notes and add the durations to the histogram
			int numNotes = voice.getNumNotes();

			for (int j = 0; j < numNotes; j++) {
				SimpleNote note = voice.getNote(j);
				if (note.getMidiNote() == IMConstants.SILENCE) continue;
				long initialTime = note.getTime();
				long endTime = note.getEndTime()-1;

				//Adds the duration to each histogram addressed by the pitch
				int initNoteItem = (int) (initialTime / tickDivisionDuration);
				int endNoteItem = (int) (endTime / tickDivisionDuration);
				for (int k = initNoteItem; (k < numItems) && (k <= endNoteItem); k++) {				
					intervalHistogram[voiceIndex][note.getMidiNote()][k]++;
				}
			}
		}

		return intervalHistogram;
	}

	/**
	 * Calculates a (Num Chords) x 7 array with the number of chord changes adding partially 
	 * or fully the notes. A vector [I ... VII] is cosntructed
	 * @param numDivisions Specifies the number of divisions of the measure duration. If it is 4, a bar in a 4/x meter would be a grip, for 
	 *  	  example for 4, it would be C#, D#, F#, G# and A#. If it is 6, it would be: C#, D, D#, F#, G, G# and A#.
	 * @param gridResolution number of divisions of the measure used in the tonal grid
	 * @throws IMException
	 * @throws NoMeterException 
	 * @throws NoKeyChangeException 
	 */
	public int[][] getChordGrid(int numDivisions, int gridResolution) throws NoMeterException, IMException, NoKeyChangeException {
		int mayorIndex;

		if (getFirsKeyChange().getMode()=='M') {
			mayorIndex=0;
		}
		else {
			mayorIndex=1;
		}

		//numDivisions shows the divisions in the gridResolution resolution	    
		getFirsKeyChange().getKey();
		int[][] grid = getTonalGrid(gridResolution);

		//Initialization
		int numDivisionDuration = gridResolution / numDivisions;
		int numChords = grid[0].length / numDivisionDuration;
		int[][] chordGrid = new int[numChords][7]; 

		for (int i = 0; i < numChords; i++) 
			for (int j = 0; j < 7; j++) 				
				chordGrid[i][j] = 0;	

		//Iterate for grouping in bars and find the chord
		for (int i = 0; i < numChords; i++) {
			for (int k = 0; k < 7; k++) {//One pass for each degree of the tonality
				int numSuccess = 0; 
				for (int degreeCell = 0; degreeCell < numDivisionDuration; degreeCell++) { 
					int activeToneNum = 0;
					for (int i3 = 0; i3 < 12; i3++) {
						if (grid[i3][i * numDivisionDuration + degreeCell]
						    * KeyChange.CHORDS[mayorIndex][k][i3] > 0) {
							activeToneNum++;
						}
					}
					//The 3 tones of the triad are sounding
					if (activeToneNum == 3) {
						numSuccess++;
					}
				}

				//The chord is marked when at least half of the cells contain its triad
				float percentil = 0.5f;
				if ((float) numSuccess / (float) numDivisionDuration >= percentil) {
					chordGrid[i][k]++;
				}
			}
		}   

		return chordGrid;
	}

	/**
	 * Removes all the key changes of the song and adds the key change passed as parameter
	 * @param keyChange
	 */
	public void setUniqueKey(KeyChange keyChange) {

		Iterator it = metaelements.iterator();

		while (it.hasNext()) {
			Metaelement m = (Metaelement)it.next();

			if (m instanceof KeyChange) {
				it.remove();
			}
		}

		addMetaelement(keyChange);
	}

	/**
	 * Clear the voices vector
	 */
	public void clearVoices() {
		for(int i = voices.size() - 1 ; i >= 0 ; i--)
			voices.remove(i);
		resetBars();
	}

	/**
	 * Trims empty bars at the beginning and at the end
	 * IMPORTANT: it does not work for tracks, only in the beginnig 
	 * because they can have notes at very early positions and bar duration
	 * varies with meter changes *
	 * @throws IMException 
	 */
	public void trim() throws IMException {
		SimpleNote firstNoteNotRest;
		SimpleNote lastNote;
		long minTime = Long.MAX_VALUE, maxEndTime = 0;
		Voice voice;
		Bar []bars = getBars();
		boolean found = true; // Of first note not rest or end of measure
		long measureTime = 0;
		
		// Go through the voices, get the position of the first note and the end time of the last one
		for (int i = 0 ; i < voices.size() ; i++) {
			voice = getVoice(i);

			firstNoteNotRest = voice.getFirstNoteNotRest();
			if ((firstNoteNotRest != null) && (minTime > firstNoteNotRest.getTime())) {
				minTime = firstNoteNotRest.getTime();
			}
			
			lastNote = voice.getLastNoteNotRest();
			if (lastNote != null && maxEndTime < lastNote.getEndTime()) {
				maxEndTime = lastNote.getEndTime();
			}
		}
			
		if (minTime == Long.MAX_VALUE) {
			logger.warning("The song is empty and it has nothing to be trimmed");
			return;
		}
			
		int lastMeasure = bars.length;
		boolean finished = false;

		//Remove empty measures at the end
		for(int j = bars.length - 1 ; !finished && j >= 0 ; j--) {
			finished = bars[j].getStartTime() < maxEndTime;

			if (!finished) {				
				lastMeasure = j;	
			}
		}		
		
		if (lastMeasure < bars.length) {
			removeNotesAfter(bars[lastMeasure].getStartTime()-1);
		}
		
		found = true;
		measureTime = 0;
		int measuresRemoved = 0;
		for(int j = 0 ; found && j < bars.length ; j++) {
			found = bars[j].getEndTime() <= minTime;

			if (found) {
				measureTime = bars[j].getEndTime();
				measuresRemoved++;
			}
		}
		
		if (measureTime > 0) {
			logger.info("Trimming " + measureTime + " ticks corresponding to the first " + measuresRemoved + " bars");
		}

		// Remove the corresponding notes (which are between the first note and the end of the first measure)
		removeNotesBefore(measureTime);

		// Set time of notes (shifted)
		for(int i = 0 ; i < voices.size() ; i++) {
			voice = getVoice(i);

			for (SimpleNote note : voice.getNotes()) {
				note.setTime(note.getTime()-measureTime);
			}

			if(voice.hasNotatedNotes())
				for (NotatedNote note : (Vector<NotatedNote>) voice.getNotatedNotes()) {
					note.setTime(note.getTime()-measureTime);
				}
		}
		
		long time;
		// Set metaevents and bars (shifted)
		for(Metaelement m : metaelements)
		{
			time = m.getTime() - measureTime;
			
			//Is below zero if it is placed in a previous  bar, where the addition is negative
			//So, it is placed to 0
			if (time < 0) {
				time = 0;
			}
			m.setTime(time);
		}
		
		//It set to null to force to recalculate
		this.bars = null;
		getBars();
	}

	/**
	 * Resets the notes from the bars
	 */
	public void resetBars() {
		this.bars=null;
	}
	
	/**
	 * Return an array of bars. Bar objects are just temporal blocks, not musical
	 * objects with notes. By now it just creates the Bar objects from Meter changes.
	 * IMPORTANT: if the song is not empty we assume that there is a meter change at tick 0
	 * @return The array of bar objects
	 * @throws IMException 
	 */
	public Bar[] getBars() throws IMException {
		if (this.bars != null) {
			return this.bars;
		}

		Vector changes = getMetaelements(Meter.class);
		Vector metaelementsOk = getMetaelements(Meter.class); // To test if there is a meter, because the guessing can loop
		Vector keyChanges = getMetaelements(KeyChange.class);
		
		//If there are no meter it is added one at tick 0
		if ((metaelementsOk == null) || (metaelementsOk.size() == 0)) {
			logger.warning("	#(No meter found importing MIDI file, a 4/4 is added)");
			metaelements.insertElementAt(new Meter(getResolution(), 0, 4, 4), 0);
		}
		else //there is a meter, but it is not at tick 0, it is moved to tick 0
			if (((Meter) changes.get(0)).getTime() != 0) {
				long myTime = ((Meter) changes.get(0)).getTime();
				((Metaelement)changes.get(0)).setTime(0);		
				logger.warning("Moving first meter change from tick " + myTime + " to possition 0");
		}

//		We assume that the first key change is not after the first meter change, because 
// in this case it is useless and it can raise an exception. Besides, there is no
// first tonality an not zero
		if (keyChanges != null && keyChanges.size()>0) {
			KeyChange fk = (KeyChange) keyChanges.get(0);
			if (changes.size() > 0 && keyChanges != null && keyChanges.size() > 0) {
				if (fk.getTime() < ((Meter)changes.get(0)).getDuration() && fk.getTime() != 0) {
					logger.warning("Moving first key change from tick " + fk.getTime() + " to possition 0");
					fk.setTime(0);
				}
			}
		}
		
		// Quantize according to the quantization the meter changes
		quantizeMeterChangesAtBeat();
		// Quantize according to the quantization the key changes
		quantizeKeyChangesAtBeat();
		
		long songDuration = getSongDuration();
		Vector changes2 = getMetaelements(Meter.class);
		long currentTime;
		Vector barTimes = new Vector();
		Vector barMeters = new Vector();

		//Adjust metaelements (keychanges and meter changes) to perform a correct bar calculation
		Meter currentMeter;
		Meter nextMeter;
		long nextMeterTime;
		Meter m;
		long barTime;
		boolean inconsistent;

		currentTime = 0;		
		//Order changes
		Collections.sort(changes2, Meter.METER_COMPARATOR);
		Collections.sort(keyChanges, KeyChange.KEYCHANGE_COMPARATOR);

		//Erase duplicate changes
		for (int i = 1; i < changes2.size(); ) {
			m = (Meter) changes2.get(i-1);
			if (((Meter)changes2.get(i)).equals(m)) {
				changes2.remove(i);
			}
			else {
				i++;
			}
		}
		
		//Erase duplicate changes
		for (int i = 1; i < keyChanges.size(); ) {
			KeyChange c2 = (KeyChange) keyChanges.get(i-1);
			if (((KeyChange)keyChanges.get(i)).equals(c2)) {
				keyChanges.remove(i);
			}
			else {
				i++;
			}
		}

		//Set again the metaelements with the sorted changes, after the other metaelements
		metaelements.removeIf(me -> me instanceof Meter || me instanceof KeyChange);
		metaelements.addAll(changes2);
		metaelements.addAll(keyChanges);

		if ((keyChanges == null) || (keyChanges.size() == 0)) {
			logger.warning("Adding a CMajor key change to song " + getSourceFileName() + " in getBars");
			KeyChange change = new KeyChange(0, 0, 'M');
			keyChanges.add(change);
			metaelements.insertElementAt(change, 0);
		}

		//Set variables again
		changes = getMetaelements(Meter.class);
		changes2 = getMetaelements(KeyChange.class);

		inconsistent=false; 
		currentTime = ((Meter) changes.get(0)).getTime();
		if (currentTime != 0) {
			throw new IMException ("The first meter is not set at tick 0, it is: " + ((Metaelement)changes.get(0)).toString());
		}
		for (int i = 0; !inconsistent && (i < changes.size()); i++) {	
			currentMeter = (Meter) changes.get(i);
			if (i<changes.size()-1) {
				nextMeter = (Meter) changes.get(i+1);

			}
			else {
				nextMeter = null;				
			}

			if (nextMeter == null) {
				nextMeterTime = songDuration;
			}
			else {
				nextMeterTime = nextMeter.getTime();
			}

//			We started with the meter CurrentMeter and the change could be before than the
// song duration An example, for a change at (let's say) 100 and the nextMeterTime at let's say 300 and the current time at
// 150, the bars from 150 up to 200 are for the current change
			for (barTime = currentTime ; barTime < nextMeterTime ; barTime+=currentMeter.getDuration()) {
				barTimes.add(new Long(barTime));
				barMeters.add(currentMeter);
			}

//			Sometime this is not true because there is an inconsistence in the measure durations vs. meter changes
			if ((barTime != nextMeterTime) && (barTime < songDuration)) {
				inconsistent = true;
				System.err.println("Current meter = " + currentMeter.toString()
										+ " duration of meter "	+ currentMeter.getDuration());
				System.err.println("Next meter = " + nextMeter.toString()
										+ " duration of meter "	+ nextMeter.getDuration());
				logger.warning("The duration of the meter times is not correct, currentTime = " 
						+ barTime + ", nextMeterTime = " + nextMeterTime + ", duration of song = " + songDuration
						+ ", with current meter=" + currentMeter.toString());
			}
			
			currentTime = barTime;
		}

		Bar [] bars = new Bar[barTimes.size()];
		currentMeter = null;
		KeyChange currentChange = (KeyChange) changes2.get(0), nextChange;
		int currentChangeIndex = -1;

		for (int i = 0; i < bars.length; i++) {
			currentMeter = (Meter) barMeters.get(i);
			//1 is added to 0 because bars are starting at 1. Not 0
			currentTime = ((Long) barTimes.get(i)).longValue();

			/* See if there is any new tonality or it can still be part of the
    		 current tonality */
			while (currentChangeIndex+1 < changes2.size()) {
				nextChange = (KeyChange) changes2.get(currentChangeIndex+1);

				//The last tonality that starts before the end of the bar is assigned to the bar
				long initialTime = currentTime;
				long endTime = initialTime + currentMeter.getDuration(); 

				//Does it start before the end of the bar? The tonality time is < to the end time
				if (nextChange.getTime() < endTime) {
					currentChange = nextChange;
					currentChangeIndex++;
				}
				else break;
			}
			
			if (currentChange == null) {
				throw new IMException("The keyChange to be assigned to the bar is null");
			}
			
			bars[i]   = new Bar(currentMeter, i+1, currentTime, currentChange);
			
		}

		this.bars = bars;

		//Assign to each note the bar that it belongs to
		//It is not created an array for notes in the bar because the array really is a view
		for(int i = 0 ; i < getNumVoices() ; i++) {
			Voice v = getVoice(i);
			int numNotes = v.getNumNotes();
			if (numNotes>0) {
				Note n  = v.getNote(0);
				long end;
				
				//Search the bar of the first note
				int j = 0;
				for (int barIndex = 0; (j < numNotes) && (barIndex < bars.length); barIndex++) {
					n = v.getNote(j);
					end = bars[barIndex].getEndTime();
	
					while ((j < numNotes) && (n.getTime() < end)) {
						Bar b = bars[barIndex];
						n.setBar(b);
						j++;
						if (j < numNotes) {
							n = v.getNote(j);							
						}
					}
				}

				//If there are still notes without bar
				if (j < numNotes) {
					System.err.println("Resolution: " + getResolution());
					System.err.println("Bars count=" + bars.length);
					
					for(int barIndex = 0 ; barIndex < bars.length ; barIndex++) {
						System.err.println(bars[barIndex].toString());
					}
					
					throw new IMException("There are still " + (numNotes-j) + " notes without bar in getBars() in song " + getSourceFileName());
				}
			}
		}
	
		return this.bars;
	}

	//Two voices with melody and another with the rest of the voices
	public int joinVoices(int melodyIndex) throws IMException {
		Voice melodyVoice = null;
		Voice drums = null;

		Voice otherVoice = new Voice(this);
		for(int i = 0 ; i < getNumVoices() ; i++)
		{
			Voice v = getVoice(i);

			if (i == melodyIndex) {
				melodyVoice = v;
			} else {
				if (v.getNumNotes() > 0 && v.getNote(0).getMidiChannel() == 9) {
					drums = v;
				}
				else {			
					int numNotes = v.getNumNotes();
					for(int k = 0 ; k < numNotes; k++) {
						otherVoice.addNote(v.getNote(k));
					}
				}
			}
		}

		otherVoice.orderNotesByTime();
		voices.clear();

		if (melodyVoice != null) {
			voices.add(melodyVoice);
		}
		else
			System.out.println("No melody voice");

		if (otherVoice != null) {
			voices.add(otherVoice);
		}
		else
			System.out.println("No other voice");

		if (drums != null) {
			voices.add(drums);
		}
		else
			System.out.println("No drums voice");

		return 2;
	}

	/**
	 * Generates an histogram with the ocurrence of different melodic intervals 
	 * @param histogram The histogram to be filled counting occurrences of each interval. If it is null it is instantiated
	 * @return The filled histogram
	 */
	public Histogram absoluteIntervalHistogram(Histogram histogram) throws IMException {
		if (histogram == null)
			histogram = new Histogram();

		for(int i = 0 ; i < getNumVoices() ; i++)
		{
			Voice v = getVoice(i);
			
			//Force the reordering
			try {
				v.checkNotesAreOrderedInTime();
			} catch (IMException e) {
				v.orderNotesByTime();
			}
			//Rests are skipped
			v = (Voice) v.clone();
			v.getNotes().removeIf(rest -> rest.getMidiNote() == IMConstants.SILENCE);

			long currentTime = 0;
			int numNotes = v.getNumNotes();

			if (numNotes > 0) {
				Vector notesVector1 = new Vector();
				Vector notesVector2 = new Vector();
				int j = 0;
				SimpleNote n = v.getNote(j);

				long time = n.getTime();
				currentTime = time;

				//First time
				while ((currentTime == time) && (j < numNotes)) {
					notesVector1.add(n);

					j++;
					if (j < numNotes) {
						n = v.getNote(j);
						currentTime = n.getTime();
					}
				}

				//Onset time is a jump we are out of the melody
				while (j < numNotes) {
					n = v.getNote(j);
					time = n.getTime();
					currentTime = time;
					notesVector2.clear();

					// Iterate over the number of notes located in the same time
					//Interval is added (subtraction)
					while (currentTime == time) {
						notesVector2.add(n);
						int pitch2 = n.getMidiNote();

						for(int k = 0; k < notesVector1.size(); k++) {	
							SimpleNote n1 = (SimpleNote) notesVector1.get(k);
							int abs = Math.abs(pitch2 - n1.getMidiNote());
							histogram.addElement(new Integer(abs));
						}
						j++;
						if (j < numNotes) {
							n = v.getNote(j);
							time = n.getTime();
						}
						else
							break;
					}

					notesVector1 = new Vector(notesVector2);
				}
			}
		}

		return histogram;
	}

	/**
	 * Generates an histogram with the ocurrence of different inter onset intervals
	 * @param histogram The histogram to be filled counting occurrences of each interval. If it is null it is instantiated
	 * @return The filled histogram
	 */
	public Histogram IOIHistogram(Histogram histogram) throws IMException {
		if (histogram == null)
			histogram = new Histogram();

		for(int i = 0 ; i < getNumVoices() ; i++)
		{
			Voice v = getVoice(i);
		
			//Force the reordering
			try {
				v.checkNotesAreOrderedInTime();
			} catch (IMException e) {
				v.orderNotesByTime();
			}
			//Rests are skipped
			v = (Voice) v.clone();
			v.getNotes().removeIf(rest -> rest.getMidiNote() == IMConstants.SILENCE);
	
			long currentTime = 0;
			int numNotes = v.getNumNotes();

			if (numNotes > 0) {
				int j = 0;
				SimpleNote n = v.getNote(j);

				long time = n.getTime();
				long prevTime = time;
				currentTime = time;
				
				long abs;

				//First time
				while ((currentTime == time) && (j < numNotes)) {
					j++;
					if (j < numNotes) {
						n = v.getNote(j);
						currentTime = n.getTime();
					}
				}

				//Onset time is a jump we are out of the melody
				while (j < numNotes) {
					n = v.getNote(j);
					time = n.getTime();
					currentTime = time;

					abs = Math.abs(time - prevTime);
					histogram.addElement(new Long(abs));

					//Skip the rest of notes starting at the same time
					while (currentTime == time) {
						j++;
						if (j < numNotes) {
							n = v.getNote(j);
							currentTime = n.getTime();
						} else {
							break;
						}
					}

					prevTime = time;
				}
			}
		}

		return histogram;
	}


	public void setAuthor(String author) {
		this.author = author;
	}

	public final String getSubtitle() {
		return subtitle;
	}

	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public final String getAuthor() {
		return author;
	}
	
	public boolean hasNotatedNotesVersion() throws IMException {
		for(int i = 0 ; i < getNumVoices() ; i++)
		{
			if (getVoice(i).hasNotatedNotes()) {
				if (getVoice(i).getNumNotatedNotes()>0)
					return true;
			}				
		}
		
		//False if no voice has notated notes
		return false;
	}

	/**
	 * Removes meter changes and left only the first
	 */	
	public void leaveFirstMeterChange() {
		Vector meters = getMetaelements(Meter.class);
		
		if (meters.size()>0) {
			logger.info("Leaving an only meter change: " + ((Metaelement)meters.get(0)).toString());
			
			Metaelement m;
			for(int i = meters.size()-1 ; i > 0 ; i--) {
				m = (Metaelement) meters.get(i);
				logger.info("Removing meter change " + m.toString());
				this.metaelements.removeElement(m);
				
			}
			resetBars();
			
		}
	}

	/**
	 * Spell the pitch of the song according to key changes and augmented chords, because
	 * MIDI notes do not include letter nor octave
	 * @throws NoKeyChangeException If there is no key change I do not know
	 * how to spell notes
	 * @throws IMException 
	 */	
	public void pitchSpell() throws NoKeyChangeException, IMException {

		for (int i = 0 ; i < getNumVoices() ; i++) {
			getVoice(i).pitchSpell();
		}
	}

	/**
	 * Removes the notes in the song after the specified time
	 * @param time in ticks
	 */
	public void removeNotesAfter(long time) throws IMException {		
		for(int i = 0 ; i < getNumVoices() ; i++)
		{
			getVoice(i).removeNotesAfter(time);
		}		
	}

	/**
	 * Removes the notes of the song before the specified time
	 * @param time in ticks
	 */
	public void removeNotesBefore(long time) throws IMException {		
		for(int i = 0 ; i < getNumVoices() ; i++)
		{
			getVoice(i).removeNotesBefore(time);
		}		
	}

	/**
	 * Remove the existing key changes and added the 
	 * specified vector to the song
	 * @param changes
	 */
	public void setKeyChanges(Vector changes) {
		Iterator it = metaelements.iterator();

		while (it.hasNext()) {
			Metaelement m = (Metaelement)it.next();

			if (m instanceof KeyChange) {
				it.remove();
			}
		}

		metaelements.addAll(changes);
		resetBars();
	}

	/**
	 * Adds a chord change at the specified time and a degree at the specified tonality
	 * @param time the time where the chord change occurs
	 * @param degree one of the Roman numerals I,II,III,IV,V,VI, VII without applied chords (V/V...)
	 * @param tonalFunction T, D, SD
	 * @param keyChange tonality for the specified chord change
	 * @return
	 */
	private ChordChange addChordChange(long time, String degree, String tonalFunction, KeyChange keyChange) throws IMException {
		if (keyChange == null) {
			throw new IMException("Cannot create a chord change without a tonality");
		}
		
		ChordChange chordChange = new ChordChange(time, keyChange);

		addMetaelement(chordChange);
		int deg;

		degree = degree.toUpperCase(); 
		if (degree != null) {
			if (degree.equals("I")) {
				deg = 1;
			} else if (degree.equals("II")) {
				deg = 2;
			} else if (degree.equals("III")) {
				deg = 3;
			} else if (degree.equals("IV")) {
				deg = 4;
			} else if (degree.equals("V")) {
				deg = 5;
			} else if (degree.equals("VI")) {
				deg = 6;
			} else if (degree.equals("VII")) {
				deg = 7;
			} else {
				throw new IMException("Invalid degree: " + degree);
			}

			chordChange.setDegree(deg);
		}

		if (tonalFunction != null) {
			if (tonalFunction.equals("T")) {
				deg = 'T';
			} else if (tonalFunction.equals("D")) {
				deg = 'D';
			} else if (tonalFunction.equals("SD")) {
				deg = 'S';
			} else {
				throw new IMException("Invalid tonal function: " + tonalFunction);
			}

			chordChange.setTonalFunction((char)deg);
		}

		return chordChange;
	}

	/**
	 * Creates key changes and chord changes from the lyrics added in notes. The lyrics are
	 * checked whether they are degrees (I, II, III...) or tonal funtions (T, D, SD) or 
	 * a key name
	 * @throws IMException 
	 */
	public void lyricsToTonalAnalysis() throws IMException {
		String degree;
		String funcTonal;

		for (int i = 0 ; i < voices.size() ; i++) {
			KeyChange keyChange = null;
			KeyChange localKeyChange;
			Voice v = getVoice(i);
			ChordChange chordChange = null;

			for (int j = 0 ; j < v.getNumNotes() ; j++) {				
				Note n = v.getNote(j);
				Vector lyrics = n.getMultipleLyrics();

				degree = null;
				funcTonal = null;
				localKeyChange = null;
				
				for(int k = 0 ; (lyrics != null) && (k < lyrics.size()) ; k++) {
					String txt = (String) lyrics.get(k);
					
					char firstChar = txt.charAt(0);
					if ((firstChar >= 'a') && (firstChar <= 'z')) {
						n.setMelodicAnalysis(txt);
					}
					else if (txt.startsWith("I") || txt.startsWith("V")) {
						if (degree != null) {
							throw new IMException("Repeated degree for note " + n.toString() + ", it was " + degree + " and now it is " + txt);
						}

						degree = txt;
					}
					else if (txt.equals("T") || txt.equals("D") || txt.equals("SD")) {
						if (funcTonal != null) {
							throw new IMException("Repeated tonal function for note " + n.toString() + ", it was " + funcTonal + " and now it is " + txt);
						}		
						funcTonal = txt;
					}		
					else {
						KeyChange keyFromName = KeyChange.getKeyFromName(txt);
						if (keyFromName != null) {
							if (localKeyChange != null) {
								throw new IMException("Repeated key for note " + n.toString() + ", it was " + localKeyChange.toString() + " and now it is " + txt);
							}

							localKeyChange = keyFromName;
						}
					}										
				}
				
				if (localKeyChange != null) {
					localKeyChange.setTime(n.getTime());
					addMetaelement(localKeyChange);
					keyChange = localKeyChange;
				}
				
				if ((degree != null) && (funcTonal != null)) {
					//Use the last key change found in the voice
					chordChange = addChordChange(n.getTime(), degree, funcTonal, keyChange);
				}

				n.setChordChange(chordChange);
			}
		}
	}

	/**
	 * Converts milliseconds to MIDI ticks
	 * @param time
	 * @param quarterDurationInMicroseconds
	 * @return
	 */
	public long millisecondsToTicks(long time, long quarterDurationInMicroseconds) {
		//Set the ticks
		return (long) ((double) time * (double) resolution * 1000 / (double)quarterDurationInMicroseconds);
	}

	/**
	 * Converts MIDI ticks to milliseconds
	 * @param time in ticks
	 * @param quarterDurationInMicroseconds 
	 * @return
	 */
	public long ticksToMilliseconds(long time, long quarterDurationInMicroseconds) {
		return (long) ((double) time * (double) quarterDurationInMicroseconds
				/ ((double) resolution * 1000));
	}

	/**
	 * Searches for an appropriate tempo change for the analysis
	 * @param tempoIndex
	 * @param tempoTimes
	 * @param time
	 * @return
	 * @throws IMException 
	 */
	private int getTempoChange(int tempoIndex, Vector<Long> tempoTimes, long time) throws IMException {
		int numTempos = tempoTimes.size();
		boolean found = false;
		for(int i = tempoIndex ; !found && i < numTempos; i++) {
			if ((time >= (long)tempoTimes.get(i)) && (i == numTempos - 1 || time < (long)tempoTimes.get(i+1))) {
				tempoIndex = i;
				found = true;
			}
		}
		if (!found) {
			throw new IMException("This should not happen");
		}
		return tempoIndex;
	}

	/** 
	 * Set the melisma analysis added to the corresponding bars (positions)
	 * @param melismaTonals
	 * @throws IMException 
	 */
	public void setMelismaTonalAnalysis(Vector<MelismaBar> melismaTonals) throws IMException {
		getBars();

		Vector tempos =  getMetaelements(Tempo.class);
		long microsecondsPerQuarter;
		Vector<Long> tempoTimes = new Vector();
		Vector<Long> tempoValues = new Vector();
		Vector<Long> tempoTicks = new Vector();
		KeyChange keyChange = null;

		//Convert the tempoTimes in milliseconds: each adds up the tempos before it (500000 before the first)
		Tempo t;
		for(int i = 0 ; i < tempos.size() ; i++) {

			t = (Tempo) tempos.get(i);
			tempoTimes.add(i == 0 ? ticksToMilliseconds(t.getTime(), 500000) : tempoTimes.get(i-1) + ticksToMilliseconds(t.getTime() - tempoTicks.get(i-1), tempoValues.get(i-1)));
			tempoValues.add(t.getMicrosecondsPermidiQuarters());
			tempoTicks.add(t.getTime());
		}

		if (tempoTimes.size() == 0) {
			//Adds the default tempo
			tempoTimes.add((long) 0);
			tempoValues.add((long) 500000);
			tempoTicks.add((long) 0);
		} else {
			//If there is no tempo adds an initial tempo in 0
			if (tempoTimes.get(0) > 0) {
				tempoTimes.insertElementAt((long) 0, 0);
				tempoValues.insertElementAt((long) 500000, 0);
				tempoTicks.insertElementAt((long) 0, 0);
			}
		}
		
		int tempoIndex = 0;
		long time;

		setKeyChanges(new Vector());
		
		for (int i = 0; i < melismaTonals.size(); i++) {
			MelismaBar currentBar = melismaTonals.get(i);
			
			//If a tonality is present set as a KeyChange
			if ((currentBar.tonality != null) && (currentBar.tonality.length()>0)) {
				time = currentBar.tonalityTime;
				tempoIndex = getTempoChange(tempoIndex, tempoTimes, time);
				microsecondsPerQuarter = tempoValues.get(tempoIndex);
				time = tempoTicks.get(tempoIndex) + millisecondsToTicks(time - tempoTimes.get(tempoIndex), microsecondsPerQuarter);
								
				keyChange = KeyChange.getKeyFromName(currentBar.tonality);
				if (keyChange==null) {
					throw new IMException("The tonality does not exist: " + currentBar.tonality);
				}
				
				keyChange.setTime(quantizeMelismaToBeat(time));
				addMetaelement(keyChange);
			}

			//Add the chords
			for(int j = 0 ; j < currentBar.chords.size() ; j++) {
				MelismaBar.MelismaChord chord = (MelismaBar.MelismaChord) currentBar.chords.get(j);
				time = chord.time;
				
				tempoIndex = getTempoChange(tempoIndex, tempoTimes, time);
				microsecondsPerQuarter = tempoValues.get(tempoIndex);
				time = tempoTicks.get(tempoIndex) + millisecondsToTicks(time - tempoTimes.get(tempoIndex), microsecondsPerQuarter);
				time = quantizeMelismaToBeat(time);
				
				String degree = chord.chord;
				
				//Diminished and chromatic chords cannot be coded as a degree, and '.' is no chord
				if (!degree.equals("Dim") && !chord.chord.equals("Chr") && !degree.equals(".")) {
					addChordChange(time, degree, null, keyChange);
				} else {
					logger.warning("The unknown degree " + degree + " cannot be imported");
				}
			}
		}
	}

	private long quantizeMelismaToBeat(long time) {
		long remainder = time % resolution;
		if (remainder < resolution / 2) {
			time-=remainder;
		}
		else {
			time = time - remainder + resolution;
		}
		
		return time;
	}
	
	/**
	 * Removes the notes in the song shorter than minDuration
	 * @param minDuration in ticks
	 * @throws IMException 
	 */
	public void removeNotesShorterThan(long minDuration) throws IMException {
		logger.info("Removing notes shorter than " + minDuration + " using resolution " + resolution);
		
		Voice v;
        SimpleNote n;
		long duration;		

		for(int i = 0 ; i < voices.size() ; i++) {
			v = (Voice) voices.get(i);
			//		Get the number of notes of the melody
			for(int j = v.getNumNotes()-1; j >= 0; j--) {
				n = v.getNote(j);
				duration = n.getDuration();
				if (duration < minDuration) {
					logger.info("Removing short note " + n.toString());
					v.deleteNote(j);
					if (j==0) {
						if (v.getNumNotes()>0)
						{
							n = v.getNote(0);
							n.setDuration(n.getDuration()+duration);
							n.setTime(n.getTime()-duration);
						}
					}
					else {
						n = v.getNote(j-1);
						n.setDuration(n.getDuration()+duration);
					}
				}
			}
		}			
	}
	
	/**
	 * Combines all the notes of all the voices in just one voice
	 * ignoring channel 10. Then the song has only the merged voice.
	 * Poly2mono is executed to obtain a monophonic voice.
	 * The resulting voice is the skyline.
	 * @throws IMException 
	 */
	public void skyline() throws IMException {
		Voice v = addVoice();
		Voice otherVoice;
		Note n;
		 
		for(int i = 0 ; i < voices.size() - 1 ; i++) {
			otherVoice = getVoice(i);
			for(int j = 0 ; j < otherVoice.getNumNotes() ; j++) {
				n = otherVoice.getNote(j);
				
				if (n.getMidiChannel() != 9) {
					v.addNote(n);
				}
			}
		}
	
		while(voices.size() > 1) {
			voices.remove(0);
		}
					
		//Order notes and remove polyphony
		v.orderNotesByTime();
		poly2Mono();
	}

	/**
	 * Adds a new voice
	 */
	public Voice addVoice() {
		Voice v = new Voice(this);
		voices.add(v);
		return v;
	}
}
