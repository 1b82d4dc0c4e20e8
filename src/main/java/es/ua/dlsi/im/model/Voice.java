/*
 * Keeps one voice of a song as a time-ordered list of played notes inherited from SimpleTrack,
 * plus an optional list of notated notes grouped into measures. quantize and then
 * constructNotatedVersion turn played notes into notation: notes are snapped to a grid, split at
 * bar lines, and broken into figures with dots and ties. constructPlayedVersion goes the other way
 * and joins tied notated notes back into played notes. poly2Mono and polyReduction remove
 * overlapping notes, and generateNotesCalculatedFields derives contour, interval and timing data
 * for a monophonic voice, which segmentate then marks with phrase boundaries. The alreadyPoly2Mono
 * flag caches the mono conversion, and methods that change the notes clear it.
 */
package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.Logging;
import es.ua.dlsi.im.NoKeyChangeException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.segmentation.IMelodySegmenter;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * A sequence of notes. Internally, it is a vector of {@link Note} objects.
 */

public class Voice extends SimpleTrack {
	/**
	 * Instance logger used for the mismatch report in equals, the comparator errors in poly2Mono
	 * and the overlap report in isMonophonic.
	 */
	Logger logger = Logging.getLogger(Voice.class.getName());
	
	/**
	 * A vector of {@link NotatedNote}
	 */
	private Vector notatedNotes, phrases, measures, metaelements;
	
	/**
	 * Created lazily on the first poly2Mono call and then shared by every Voice, since they are
	 * static.
	 */
	private static Comparator poly2MonoComparatorNotesByTime	= null;
	private static Comparator poly2MonoComparatorNotesByKey		= null;
	
	/**
	 * It contains a short name, for example "S"
	 */
	private String abbreviatedName = null;

	/**
	 * Set by poly2Mono so that a repeated call returns at once; addNote, quantize,
	 * constructPlayedVersion, clear and the other note-changing methods reset it so the next call
	 * processes the new notes again.
	 */
	private boolean alreadyPoly2Mono = false;
	
	/**
	 * Constructor of the class
	 * 
	 * @param song
	 *            The song, that contains this Voice
	 */
	public Voice(Song song) {
		super();
		notes = new Vector();
		phrases = new Vector();
		// Left null on purpose: hasNotatedNotes reports false and the notated getters throw until
		// constructNotatedVersion, createEmptyNotatedNotes or addNotatedNote creates the vector.
		notatedNotes = null;
		measures = new Vector();
		metaelements = new Vector();
		this.song = song;
	}

	/**
	 * Adds a note to the list of notes.
	 * 
	 * @param note
	 *            the note (the Note object) that is added.
	 * @throws {@link IMException}
	 * 			  If any error is detected
	 */
	public void addNote(SimpleNote note) throws IMException {
	
		// A new note can bring back overlaps, so the cached mono state is dropped before the note
		// is stored.
		alreadyPoly2Mono = false;
		super.addNote(note);
				
	}

	public void createEmptyNotatedNotes() {
		// Gives an empty notated list, so the notated getters stop throwing, without building any
		// measures.
		notatedNotes = new Vector();
	}
	
	/**
	 * Adds a notated note to the list of notes.
	 * 
	 * @param note
	 *            the note (the NotatedNote object) that is added to the internal
	 *            notatedNotes field (not to the notes).
	 */
	public void addNotatedNote(NotatedNote note) {
		if(notatedNotes==null) notatedNotes = new Vector();
		if(notatedNotes.size()==0) notatedNotes.add(note);
		else {
			// Insertion keeps notatedNotes sorted by time: the scan walks back from the end past
			// strictly later notes, so a note whose time equals an existing one goes after it.
			// Example: times [0, 480, 960] and a new note at 480; the scan stops at index 1 and
			// the note is inserted at position 2. A note earlier than all of them ends the scan at
			// -1 and goes first.
			int index = notatedNotes.size() - 1;
			while(index>=0 && ((NotatedNote)notatedNotes.get(index)).getTime()>note.getTime()) index--;
			notatedNotes.add(index + 1, note);
		}
	}

	/**
	 * Returns the number of notated notes objects in the notated notes Vector. 
	 * @return int
	 * @throws IMException
	 * 			If the notated notes are not constructed yet
	 */
	public int getNumNotatedNotes() throws IMException {
		// The vector is only built by constructNotatedVersion, createEmptyNotatedNotes or
		// addNotatedNote, so an untouched voice fails here.
		if (this.notatedNotes == null)
			throw new IMException(
					"Notated notes is not still constructed, call constructNotatedVersion first");
		return this.notatedNotes.size();
	}

	/**
	 * Returns the notated note with that number in the queue.
	 * 
	 * @param index
	 *            Order in the list of notated note, starting in 0
	 * @return NotatedNote
	 * @throws IMException
	 *             If there is a problem in the notated notes construction 
	 */
	public NotatedNote getNotatedNote(int index) throws IMException {
		if (this.notatedNotes == null)
			throw new IMException(
					"Notated notes is not still constructed, call constructNotatedVersion first");
		return (NotatedNote) notatedNotes.get(index);
	}

	/**
	 * Returns true if the notes sequences in this and other voice objects are equal
	 * 
	 * @param obj
	 *            Object
	 * @return boolean
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Voice)) {
			logger.severe("The object to be compared is not a Voice");
			return false;
		}
		Voice v = (Voice) obj;
		boolean equals = true;
		int i = 0, j = 0;
		// Rests are skipped independently on each side, so the sounding notes are compared in
		// order no matter where the rests fall. Example: [C, rest, D] and [C, D] reach the same
		// pairs C/C and D/D. Whether timings matter depends on Note.equals.
		while (equals && i < this.notes.size() && j < v.notes.size()) {
			if (this.getNote(i).isSilence()) {
				i++;
				continue;
			} else if (v.getNote(j).isSilence()) {
				j++;
				continue;
			} else {
				equals = this.getNote(i).equals(v.getNote(j));
				i++;
				j++;
				if (!equals)
					logger.fine("Distinct in this " + i + "th element and the other's " + j + "th element");
			}
		}
		// After a match, trailing rests are skipped on both sides; the voices are equal only if
		// both lists are used up, so a voice whose sounding notes are a prefix of the other's
		// sounding notes is not equal.
		if (equals) {
			while (i < this.notes.size() && this.getNote(i).isSilence()) i++;
			while (j < v.notes.size() && v.getNote(j).isSilence()) j++;
			equals = (i == this.notes.size()) && (j == v.notes.size());
		}
		return equals;
	}

	/**
	 * Return a concrete note in the vector ordered by time.
	 * 
	 * @param index
	 *            Number of the note to be returned
	 * @return the note{@link Note}, if there isn't any note in this position, null is
	 *         returned
	 */
	public Note getNote(int index) {
		// Narrows the inherited SimpleNote to Note; an element that is not a Note causes a
		// ClassCastException here.
		return (Note) super.getNote(index);
	}

	public Song getSong() {
		return (Song) super.getSong();
	}

	

	/**
	 * Builds the vector of notated notes from the vector of plain time and
	 * chromatic pitch notes. This vector will be notatedNotes, and will be
	 * sorted by time.
	 * 
	 * @param meters
	 *            an ordered vector with all meter changes.
	 * @param quantizingFigure
	 *            the figure used as quantization grid.
	 * @throws NoMeterException
	 *             If there is not a single meter for the piece
	 * @throws IMException
	 *             IM Exception
	 */
	public void constructNotatedVersion(Vector meters, int quantizingFigure) throws NoMeterException,	IMException {
		
		// An empty voice gets an empty notated list and no measures; quantization is skipped.
		if (this.notes.size() == 0) {
			this.notatedNotes = new Vector();
			return;
		}
		// Snaps both onset and end of every played note to the grid in place, so the durations
		// checked later by checkNoteDuration are multiples of the grid step.
		quantize(quantizingFigure, true);
		notatedNotes = new Vector();
		Meter meter = (Meter) meters.get(0);

		// Prepare data:
		long measureDuration = getSong().getMeasureDuration(), quantizeDuration = getSong()
				.getFigureDuration(quantizingFigure);

		Vector newNotes = new Vector();

		// If a voice starts in a non zero time, then add a rest
		if (this.getNote(0).getTime() != 0) newNotes.add(new Note(this, 0L, IMConstants.SILENCE, this.getNote(0).getTime()));
		// Copy all together and add rests if there are holes in the timings
		for (int i = 0; i < this.notes.size() - 1; i++) {
			// The loop stops one short of the end because each step looks at the following note;
			// the last note is appended after the loop.
			SimpleNote actualNote = getNote(i), nextNote = getNote(i + 1);
			newNotes.add(actualNote);
			// Adds a rest
			if (nextNote.getTime() - (actualNote.getTime() + actualNote.getDuration()) > 0) {
				long difference = nextNote.getTime()
						- (actualNote.getTime() + actualNote.getDuration());
				if (difference < quantizeDuration)
					// If the difference is too small, the note is enlarged
					actualNote.setDuration(actualNote.getDuration() + difference);
				else
					newNotes.add(new Note(this, actualNote.getTime() + actualNote.getDuration(), IMConstants.SILENCE, difference));
			}
		}
		newNotes.add(this.getNote(this.notes.size() - 1));

		Vector measureNotes = new Vector();
		// time is the onset given to the next notated piece, numMeasure counts bars from 1, and
		// currentLength is how much of the current bar is already filled.
		int time = 0, numMeasure = 1, currentLength = 0;
		long barDuration = getSong().getMeasureDuration();
		for (int i = 0; i < newNotes.size(); i++) {
			Note note = (Note) newNotes.get(i);
			checkNoteDuration(note.getDuration(), quantizeDuration);

			long length = note.getDuration();
			while (length > 0) {
				// The note reaches or passes the bar line, so only the part up to the bar line is
				// notated and the bar is closed. Example: bar 1920, currentLength 1440, note
				// length 960: firstPart is 480 and closes bar, and 480 carries into the next bar.
				if (length - (measureDuration - currentLength) >= 0) {
					long firstPart = measureDuration - currentLength;
					// Raised to one grid step when less than that remains in the bar, so
					// createNotatedNotes always receives at least one figure's worth of length.
					if (firstPart < quantizeDuration)
						firstPart = quantizeDuration;
					createNotatedNotes(barDuration, note, firstPart, measureNotes, quantizeDuration, time);
					time += firstPart;
					currentLength += firstPart;
					length -= firstPart;
					// Adds a measure
					addMeasureAndNotes(new Measure(numMeasure, measureDuration, (NotatedNote[]) measureNotes
							.toArray(new NotatedNote[] {})));
					numMeasure++;
					
					// The last piece of the closed bar is tied forward only when at least one
					// grid step of the note is still left; a note that ends exactly on the bar
					// line leaves length 0 and gets no tie.
					NotatedNote n = (NotatedNote)measureNotes.get(measureNotes.size() - 1);
					if (length >= quantizeDuration) {
						n.setStartsTie(true);
					}
					else
						n.setStartsTie(false);
					
					// The Measure was given an array built by toArray, so clearing the working
					// list does not empty the stored bar.
					measureNotes.clear();
					currentLength = 0;
				} else {
					createNotatedNotes(barDuration, note, length, measureNotes, quantizeDuration, time);
					time += length;
					currentLength += length;
					length = 0;
				}
			}
		}
		// Add the last measure
		if (currentLength != 0 && currentLength < measureDuration) {
			Note note = new Note(this, currentLength, IMConstants.SILENCE, measureDuration - currentLength);
			createNotatedNotes(barDuration, note, note.getDuration(), measureNotes, quantizeDuration, time);
			addMeasureAndNotes(new Measure(numMeasure, measureDuration, (NotatedNote[]) measureNotes
					.toArray(new NotatedNote[] {})));
			measureNotes.clear();
		}
	}

	/**
	 * Splits length into figures one at a time. Each pass picks the first FIGURES entry whose
	 * duration is not longer than length, then adds a dot for each following entry that still fits
	 * the remainder. Example: if the table holds figures of 480, 240 and 120 ticks in that order,
	 * length 720 gives the 480 figure with one dot. Any remainder shorter than quantizeDuration is
	 * dropped. The first piece starts at basetime and each later one where the one before ends.
	 */
	private void createNotatedNotes(long barDuration, Note note, 
			long length, Vector measureNotes, long quantizeDuration, 
			long basetime) throws NoMeterException, IMException {
		while (length >= quantizeDuration) {
			if (length > barDuration)
				throw new IMException("The duration of the note (" + length + ") is greater than the measure duration ("
						+ barDuration + ")");
			// Adjust the duration
			int figure = 0;
			long closerLength = 0;
			int index = 0;
			while (index < IMConstants.FIGURES.length
					&& length < getSong().getFigureDuration(IMConstants.FIGURES[index])) {
				index++;
			}
			// No table entry is short enough for length, so the note cannot be written with the
			// available figures.
			if (index == IMConstants.FIGURES.length)
				throw new IMException("The figure is too short: " + length + ". The minimum is "
						+ getSong().getFigureDuration(IMConstants.FIGURES[IMConstants.FIGURES.length - 1]));
			figure = IMConstants.FIGURES[index];
			closerLength = length - getSong().getFigureDuration(IMConstants.FIGURES[index]);
			int numDots = 0;
			// Dots are taken from the entries right after the chosen figure. Counting stops at the
			// first entry that no longer fits the remainder.
			index++;
			while (index < IMConstants.FIGURES.length	&& closerLength >= getSong().getFigureDuration(IMConstants.FIGURES[index])) {
				numDots++;
				closerLength -= getSong().getFigureDuration(IMConstants.FIGURES[index]);
				index++;
			}
			long pieceTime = basetime;
			basetime += length - closerLength;
			length = closerLength;
			NotatedNote nn = new NotatedNote(note, figure, numDots);
			nn.setTime(pieceTime);
			// Part of the length is still left for another figure in the next pass, so this piece
			// is tied to the one that follows.
			if (length > 0)
				nn.setStartsTie(true);

			measureNotes.add(nn);
		}
	}

	/**
	 * Builds a vector of notes simpleNote from notated notes. 
	 * 
	 */
	public void constructPlayedVersion() throws IMException {
		
		this.alreadyPoly2Mono = false;
		
		/*
		 * Build the vector notes from the notatedNotes
		 */
		int midi = 0;
		boolean previousNoteIsForTie = false;
		Note previousNote = null;
		// With no notated notes, the existing played notes are kept unchanged; otherwise they are
		// replaced completely below.
		if (notatedNotes.size() == 0) {
			return;
		}
		notes = new Vector();
		for (Iterator<NotatedNote> i = notatedNotes.iterator(); i.hasNext();) {
			NotatedNote nn = i.next();
			if (!nn.isSilence()) {
				// Rebuilds the MIDI number from pitch class and octave, e.g. folded pitch 0 in
				// octave 5 gives 60.
				midi = nn.getFoldedPitch() + nn.getOctave() * 12;
				// Tied notes are joined into the previous played note
				if (previousNoteIsForTie) {
					// Check previous conditions
					if (previousNote.getMidiNote() != midi)
						throw new IMException("The midi note " + midi
								+ " is not the same as previous tied note: " + previousNote.getMidiNote());
					// A tied continuation must have the same pitch and start strictly later; its
					// length is then added to the played note already started.
					if (previousNote.getTime() >= nn.getTime())
						throw new IMException("The time of previous tied note (" + previousNote.getTime()
								+ ") is >= current (" + nn.getTime() + ")");
					previousNote.setDuration(previousNote.getDuration()	+ nn.getDuration());
				} else {
					// Starts a new played note for an untied notated note, copying its pitch,
					// onset and length.
					previousNote = new Note(this);
					previousNote.setMidiNote(midi);
					previousNote.setTime(nn.getTime());
					previousNote.setDuration(nn.getDuration());
					addNote(previousNote);
					nn.setPlayedNote(previousNote);
				}
				// Every piece of a tied chain points to the same played note, so notation and
				// played version stay linked.
				nn.setPlayedNote(previousNote);
				// Whether the next notated note continues this one is taken from this note's tie
				// flag.
				previousNoteIsForTie = nn.isStartingTie();
			} else {
				// A tie into a rest is refused. A rest becomes a played note of pitch -1 and
				// always breaks the tie chain.
				if (previousNoteIsForTie)
					throw new IMException("A note is tied to a silence");
				previousNote = new Note(this, nn.getTime(), IMConstants.SILENCE, nn.getDuration());
				nn.setPlayedNote(previousNote);
				addNote(previousNote);
				previousNoteIsForTie = false;
			}
		}
	}

	/**
	 * Returns a StringBuffer version of the Voice
	 * 
	 * @return a description of the voice
	 */
	public String toString() {
		// Each entry is printed with its 1-based position; the notated list appears only when it
		// has been built.
		StringBuffer sb = new StringBuffer();
		sb.append("Voice[");
		sb.append("  notes = ");
		if (this.notes != null)
			for (int i = 0; i < this.notes.size(); i++) {
				sb.append('[');
				sb.append(i + 1);
				sb.append(this.notes.get(i));
				sb.append(']');
			}
		if (this.notatedNotes != null) {
			sb.append(", notatedNotes = ");
			for (int i = 0; i < this.notatedNotes.size(); i++) {
				sb.append('[');
				sb.append(i + 1);
				sb.append(this.notatedNotes.get(i));
				sb.append(']');
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public void addPhrase(Phrase phrase) {
		this.phrases.add(phrase);
	}

	/**
	 * Returns the NotatedNote objects queue.
	 * 
	 * @return Vector
	 * @throws IMException
	 * 			  If there is any problem in the notated notes construction
	 */
	public Vector getNotatedNotes() throws IMException {
		// Returns the stored vector itself, so callers that change it change this voice.
		if (this.notatedNotes == null) {
			throw new IMException("The notated notes vector is null");
		}
		return this.notatedNotes;
	}

	/**
	 * Returns true if the internal notated notes Vector is not null. 
	 * @return boolean
	 */
	public boolean hasNotatedNotes() {
		return (this.notatedNotes != null);
	}

	/**
	 * Adds a measure to the list of measures. 
	 * @param measure Measure
	 */
	public void addMeasure(Measure measure) {
		// Only records the bar; addMeasureAndNotes also copies the bar's notes into notatedNotes.
		this.measures.add(measure);
	}

	public void addMeasureAndNotes(Measure measure) throws IMException {
		alreadyPoly2Mono = false;
		this.measures.add(measure);
		// Each bar note goes through addNotatedNote, so the notated list stays ordered by time
		// even when bars are added out of order.
		for (int i = 0; i < measure.getNumNotatedNotes(); i++) {
			addNotatedNote(measure.getNotatedNote(i));
		}
	}

	/**
	 * Returns the number of measures constructed. 
	 * @return Number of measures
	 */
	public int getNumNotatedMeasures() {
		return (measures == null ? 0 : measures.size());
	}

	/**
	 * Returns the number of measures spanned by the notes. 
	 * @return Number of measures
	 * @throws NoMeterException
	 * 			  If there is any problem with the meter
	 * @throws IMException
	 *             If there is any problem in the notated notes construction 
	 */
	public int getNumMeasures() throws NoMeterException, IMException {
		int i = getNumNotes();
		// Bar count from the end of the last listed note, less one tick so that a note ending
		// exactly on a bar line does not count the next bar. Example: bar 1920 and end 3840 give
		// (3839/1920)+1 = 2; end 3841 gives 3.
		return i == 0 ? 0 : (int) ((getNote(i-1).getEndTime()-1L) / getSong().getMeasureDuration()) + 1;
	}

	/**
	 * Converts a polyphonic voice into a monophonic voice keeping the highest notes. 
	 */
	public void poly2Mono() throws IMException {

		if (this.alreadyPoly2Mono) return;
		this.alreadyPoly2Mono = true;
		
		// An empty voice that still holds notated notes is refused, while a fully empty voice
		// needs no work.
		if (notes == null || notes.isEmpty()) {
	    	if (this.notatedNotes!=null) 
				throw new IMException("Cannot convert into mono a NotatedNotes version of a Voice");
	    	else
	    		return;
		}
		// One start (on) or end (off) point of a played note, placed at a tick; each note gives
		// one of each.
		class _NoteEvent {
			boolean isNoteOn;
			long tick;
			Note note;
			
			public _NoteEvent(boolean isNoteOn, long tick, Note note) {
				this.isNoteOn = isNoteOn;
				this.tick = tick;
				this.note = note;
			}
			
			public String toString() {
				StringBuffer b = new StringBuffer();
				if (this.isNoteOn) b.append('+');
				else b.append('-');
				b.append(note.getMidiNote());
				return b.toString();
			}
		}
		
		// At equal ticks, note-ons sort before note-offs. So when one note ends at 960 and another
		// starts at 960, the start is handled first and both are briefly active.
		if (poly2MonoComparatorNotesByTime == null) { 
			poly2MonoComparatorNotesByTime = new Comparator()
			{				
				
				public int compare(Object o1, Object o2) {
					
					if (!(o1 instanceof _NoteEvent)) {
						logger.severe("The first parameter is not a _NoteEvent");
						return 0;
					}
					if (!(o2 instanceof _NoteEvent)) {
						logger.severe("The second parameter is not a _NoteEvent");
						return 0;
					}
					_NoteEvent ne1 = (_NoteEvent) o1, ne2 = (_NoteEvent) o2;
					if (ne1.tick < ne2.tick)
						return -1;
					else if (ne1.tick > ne2.tick)
						return 1;
					if (ne1.isNoteOn && !ne2.isNoteOn)
						return -1;
					else if (!ne1.isNoteOn && ne2.isNoteOn)
						return 1;

					/* If they are at the same time and with the 
					 * same status, they are ordered by pitches
					 * in order to get the highest note first. If
					 * they are exactly the same (same pitch) then
					 * they cannot be considered equal (otherwise
					 * they will be eliminated from the set TreeSet).
					 * That's why the hash code of the corresponding
					 * note events is used to get a distinct result. 
					 */
					if (ne1.note == null) {
						logger.severe("The first _NoteEvent has not a note object");
						return 0;
					}
					if (ne2.note == null) {
						logger.severe("The second _NoteEvent has not a note object");
						return 0;
					}
					// Subtracting in this order puts the higher pitch first, e.g. pitches 64 and
					// 60 give a negative result for the 64 event.
					int r = ne2.note.getMidiNote() - ne1.note.getMidiNote();
					if (r == 0) r = ne2.hashCode() - ne1.hashCode();
					return r;
				}

				public boolean equals(Object obj) {
					return true;
				}
			};
		}
		
		/*
		 * Set.first() gives the highest pitch
		 */
		if (poly2MonoComparatorNotesByKey == null) {
			poly2MonoComparatorNotesByKey = new Comparator ()
			{
				public int compare(Object o1, Object o2) {
					if (!(o1 instanceof _NoteEvent)) {
						logger.severe("The first parameter is not a _NoteEvent");
						return 0;
					}
					if (!(o2 instanceof _NoteEvent)) {
						logger.severe("The second parameter is not a _NoteEvent");
						return 0;
					}
					_NoteEvent ne1 = (_NoteEvent) o1, ne2 = (_NoteEvent) o2;

					/* The events are ordered by pitches in order
					 * to get the highest note first. If they have
					 * the same pitch, they are ordered by time and,
					 * if they are also at the same time, the hash
					 * code of the note events is used to get a
					 * distinct result (otherwise they will be
					 * eliminated from the set TreeSet). 
					 */
					if (ne1.note == null) {
						logger.severe("The first _NoteEvent has not a note object");
						return 0;
					}
					if (ne2.note == null) {
						logger.severe("The second _NoteEvent has not a note object");
						return 0;
					}
					int r = ne2.note.getMidiNote() - ne1.note.getMidiNote();
					if (r == 0) {
						// At equal pitch the earlier start comes first, so a note-off removes the
						// earliest started event of that pitch.
						int tickDiff = (int) (ne1.tick - ne2.tick);
						r = tickDiff == 0 ? ne1.hashCode() - ne2.hashCode() : tickDiff;
					}
					return r;
				}

				public boolean equals(Object obj) {
					return true;
				}
			};
		}

		/*
		 * Order the notes
		 */
		long lastOffTick = -1;
		TreeSet<_NoteEvent> eventSet = new TreeSet<_NoteEvent>(poly2MonoComparatorNotesByTime);
		// Every played note gives an on event at its start and an off event at its end; a
		// zero-length note has both at the same tick, with the on first.
		for (Iterator i = notes.iterator(); i.hasNext();) {
			Note note = (Note) i.next();
			_NoteEvent noteOn = new _NoteEvent(true, note.getTime(), note);
			_NoteEvent noteOff = new _NoteEvent(false, note.getTime()
					+ note.getDuration(), note);
			eventSet.add(noteOn);
			eventSet.add(noteOff);
		}
		
		Vector listOfMonoNotes = new Vector();
		/*
		 * Construct the final content by peeling the polyphony
		 */
		TreeSet<_NoteEvent> actualNotes = new TreeSet<_NoteEvent>(poly2MonoComparatorNotesByKey);
		Note actualNote = null;
		for (Iterator i = eventSet.iterator(); i.hasNext();) {
			_NoteEvent noteEvent = (_NoteEvent) i.next();

			// Update collection
			if (noteEvent.isNoteOn) {
				actualNotes.add(noteEvent);
			} else {
				lastOffTick = noteEvent.tick;
				boolean deleted = false;
				// Only the first matching pitch is removed, so two overlapping notes of the same
				// pitch need two offs to clear. An off with no matching active note is an error.
				for (Iterator j = actualNotes.iterator(); !deleted && j.hasNext();){
					_NoteEvent ne = (_NoteEvent) j.next();
					if (ne.note.getMidiNote()==noteEvent.note.getMidiNote()) {
						j.remove();
						deleted = true;
					}
				}
				if (!deleted) 
					throw new IMException("Cannot find note to remove: "+noteEvent.note.getMidiNote());
			}

			// Update state
			if (actualNote == null) {
				// We had a silence or we start the scores
				if (noteEvent.isNoteOn) {
					// The new note copies the pitch and, when the source note has been named
					// (pitch-spelled), its accidental and letter name.
					actualNote = new Note(this, noteEvent.tick, noteEvent.note.getMidiNote(), 0L);
					if (noteEvent.note.getName().length() > 0) {
						actualNote.setAccidental(noteEvent.note.getAccidental());
						actualNote.setBase7Name(noteEvent.note.getBase7Name());
					}
				} else {
					throw new IMException("The next _NoteEvent after a silence (or first note) is a Note OFF");
				}
			} else {
				// The actual note is not silence
				if (noteEvent.isNoteOn) {
					// A new onset only replaces the current note when it is higher; lower or equal
					// onsets wait in actualNotes. Example: C4 (60) from 0 to 960 and E4 (64) from
					// 480: C4 is closed at 0–480 and E4 starts at 480.
					if(actualNote.getMidiNote() < noteEvent.note.getMidiNote()){
						/*
						 * We change to a higher note, it can occur when using
						 * polyphony. 
						 */
						if (noteEvent.tick - actualNote.getTime() > 0) {
							actualNote.setDuration(noteEvent.tick - actualNote.getTime());
							listOfMonoNotes.add(actualNote);
							actualNote = new Note(this, noteEvent.tick, noteEvent.note.getMidiNote(), 0L);
							if (noteEvent.note.getName().length() > 0) {
								actualNote.setAccidental(noteEvent.note.getAccidental());
								actualNote.setBase7Name(noteEvent.note.getBase7Name());
							}
						}
						/*
						 * Sometimes, note On event has the same tick that the
						 * last note off, and THEN it is processed the notes on
						 * becasue of the ordering but there are not sense in
						 * that case, and it produces a note with zero duration,
						 * thus, we simply remove it
						 */
						else
							actualNote = null;
					}
				} else {
					// A note off occurred
					if (noteEvent.note.getMidiNote() == actualNote.getMidiNote()) {
						if (noteEvent.tick - actualNote.getTime() > 0) {
							actualNote.setDuration(noteEvent.tick - actualNote.getTime());
							listOfMonoNotes.add(actualNote);
						}
						if (actualNotes.isEmpty()) {
							// We enter a silence, pause in the voice
							actualNote = null;
						} else {
							// Get the highest note
							_NoteEvent firstNoteEvent = actualNotes.first();
							actualNote = new Note(this, noteEvent.tick, firstNoteEvent.note.getMidiNote(), 0L);
							if (firstNoteEvent.note.getName().length() > 0) {
								actualNote.setAccidental(firstNoteEvent.note.getAccidental());
								actualNote.setBase7Name(firstNoteEvent.note.getBase7Name());	
							}
						}
					}
				}
			}
		}

		// Last note
		if (actualNote != null) {
			// A note still open after the last event is closed at the latest off tick; a
			// zero-length one is dropped.
			if (lastOffTick - actualNote.getTime() > 0) {
				actualNote.setDuration(lastOffTick - actualNote.getTime());
				listOfMonoNotes.add(actualNote);
			}
		}
		
		// Only the played notes are replaced; notatedNotes and measures are not changed.
		notes = listOfMonoNotes;

	}

	/**
	 * Quantizes the onset and, optionally, the end of the notes to a grid.
	 * 
	 * @param numDurationFigure
	 *            the figure whose duration is the grid (minimum figure)
	 * @param bothExtremes
	 *            quantize the two extremes (begin and end of the note) if true,
	 *            else only the begin is quantized.
	 * @throws NoMeterException
	 *             If there is any problem with the meter
	 * @throws IMException
	 *             If there is any problem in the notated notes construction 
	 */
	public void quantize(int numDurationFigure, boolean bothExtremes) throws NoMeterException, 	IMException {
	
		alreadyPoly2Mono = false;
		
		// Grid step in ticks for the given figure; midGridDuration is the half step that decides
		// whether to round up or down.
		long gridDuration = getSong().getFigureDuration(numDurationFigure);
		long midGridDuration = gridDuration / 2;
		if (gridDuration == 0)
			throw new IMException("The gridDuration = 0");

		for (Iterator i = notes.iterator(); i.hasNext();) {
			SimpleNote note = (SimpleNote) i.next();
			long begin = note.getTime(), end = note.getTime()
					+ note.getDuration();
			// An off-grid onset moves to the next grid line only when it is past the half step and
			// the note would still last one full step from there; otherwise it moves back. Example
			// with grid 120: begin 190 and end 500 go to 240, because 500-240 ≥ 120. Begin 190 and
			// end 300 go back to 120.
			if (begin % gridDuration != 0) {
				long newBegin, newEnd;
				if (begin % gridDuration > midGridDuration
						&& end - (begin - begin%gridDuration + gridDuration) >= gridDuration) {
					// Begin is on next grid
					newBegin = begin - begin%gridDuration + gridDuration;
				} else {
					// Begin is on previous grid
					newBegin = begin - begin%gridDuration;
				}
				// Keeps the note at least one grid step long after the onset moves.
				if (end - newBegin < gridDuration)
					newEnd = newBegin + gridDuration;
				else
					newEnd = end;
				begin = newBegin;
				// Correct the gross quantizing
				note.setTime(begin);
				note.setDuration(newEnd - begin);
				checkNoteDuration(note.getDuration(), gridDuration);
			}
			if (bothExtremes == true) {
				// The end is quantized from the original end of the note
				if (end % gridDuration != 0 || end - begin == 0) {
					long newEnd;
					// The end rounds down only when it is within the half step and the note spans
					// more than one step; otherwise it rounds up. Example with grid 120: begin 240
					// and end 500 give newEnd 480, a duration of 240.
					if (end % gridDuration <= midGridDuration && end-begin > gridDuration) {
						// End is on previous joint
						newEnd = end - end%gridDuration;
					} else {
						// End is on next joint
						newEnd = end - end%gridDuration	+ gridDuration;
					}
					// If the rounded end meets the onset, the onset moves one step earlier so the
					// note keeps one grid step of length.
					if (newEnd - begin == 0) {
						begin -= gridDuration;
						note.setTime(begin);
					}
					note.setDuration(newEnd - begin);
					checkNoteDuration(note.getDuration(), gridDuration);
					if (newEnd - begin == 0)
						throw new IMException("Quantization error with a duration = 0, on note " + note.toString());
				}
			}
		}
	}

	/**
	 * Checks if the note is not lower than the gridDuration.
	 * 
	 * @param length
	 *            the duration of the note
	 * @param gridDuration
	 *            the duration of the grid
	 * @throws IMException
	 *             If there is a note shorter than the limit
	 */
	private void checkNoteDuration(long length, long gridDuration) throws IMException {
		// Used after quantizing and when splitting into bars, so any note shorter than one grid
		// step stops the process.
		if (length < gridDuration)
			throw new IMException("The note duration (" + length	+ ") is lower than the minimum quantized grid duration (" + gridDuration + ")");
	}

	/**
	 * Return the measure number with the firs note
	 * @throws IMException 
	 */
	public int getFirstMeasureWithNotatedNotes() throws IMException {
		if (this.notatedNotes == null) throw new IMException("The notated notes is not constructed yet");
		int index = 0;
		while (index < notatedNotes.size() && getNotatedNote(index).isSilence()) index++;
		if (index == notatedNotes.size()) 
			throw new IMException("The voice has not any note different of silence");		
		if (getNotatedNote(index)==null) 
			throw new IMException("The note number " + index + " is null in getFirstMeasureWithNotes");
		if (getNotatedNote(index).getMeasure()==null) 
			throw new IMException("The note number " + index + " has a null measure in getFirstMeasureWithNotes");
		
		return getNotatedNote(index).getMeasure().getNumber();
	}

	/**
	 * Return the measure number with the last note
	 * @throws IMException 
	 */
	public int getLastMeasureWithNotatedNotes() throws IMException {
		if (this.notatedNotes == null) throw new IMException("The notated notes is not constructed yet");
		// Scans back from the end past trailing rests to the last sounding notated note.
		int index = this.notatedNotes.size()-1;
		while (index >= 0 && getNotatedNote(index).isSilence()) index--;
		if (index < 0) 
			throw new IMException("The voice has not any note different of rest");		
		if (getNotatedNote(index)==null)
			throw new IMException("The note number " + index + " is null in getLastMeasureWithNotatedNotes");
		if (getNotatedNote(index).getMeasure()==null) 
			throw new IMException("The note number " + index + " has a null measure in getLastMeasureWithNotatedNotes");
		return getNotatedNote(index).getMeasure().getNumber();
	}

	/**
	 * Return the measure number with the firs note.
	 * @throws NoMeterException 
	 */
	public int getFirstMeasureWithNotes() throws NoMeterException, IMException {
		if (getNumNotes()==0)
			throw new IMException("Cannot calculate the first measure with notes because the song has no note");
		long time = -1;
		// The loop stops at the first sounding note, since time leaves -1 once it is found.
		for (int i=0; time == -1 && i<this.notes.size(); i++)
			if (!getNote(i).isSilence()) time = getNote(i).getTime();
		if (time == -1) {
			throw new IMException("Cannot find any non silence in voice");
		} else {
			// Bars are numbered from 1: onset 3840 with bar 1920 gives bar 3.
			return (int)(time / getSong().getMeasureDuration()) + 1;
		}
	}

	public Measure getMeasure(int measureNumber) throws IMException {
		// Measures are numbered from 1, matching the numbers given in constructNotatedVersion.
		if (measureNumber>=1 && measureNumber<=measures.size())
			return (Measure) this.measures.get(measureNumber-1);
		else
			throw new IMException("Cannot getMeasure with number "+measureNumber+", it must be between 1 and "+measures.size());
	}

	/**
	 * Returns true if there is not 'polyphonic' notes
	 * 
	 * @return True if no note overlaps with any other
	 */
	public boolean isMonophonic() {
		boolean overlap;
		SimpleNote sn1, sn2;
		// Compares every pair, so the cost grows with the square of the note count. Two notes
		// overlap only when their spans share positive time; a note starting exactly when another
		// ends does not count.
		for (int i=0; i<getNumNotes(); i++) {
			sn1 = getNote(i);
			for (int j=i+1; j<getNumNotes(); j++) {
				sn2 = getNote(j);
				overlap = Math.max(sn1.getTime(), sn2.getTime()) < 
						Math.min(sn1.getTime()+sn1.getDuration(), sn2.getTime()+sn2.getDuration());
				if (overlap) {
					logger.info("Overlap note no."+i +" "+sn1.toString()+", with no."+j+" "+sn2.toString());
					return false;
				}
			}
		}
		return true;
	}

	public void generateNotesCalculatedFields() throws IMException {
		// The contour and interval fields below assume one note at a time, so overlapping notes
		// are refused first.
		if (!isMonophonic())
			throw new IMException("The voice from which the contours, ioi, etc.. must be extracted is not monophonic");
		KeyChange tonality = null; // If there is no tonality specified, simply
									// does not fill the degree
		try {
			// Any failure to get a key leaves tonality null, and the degree is then simply not
			// filled.
			tonality = getSong().getFirsKeyChange();
		} catch (Exception e) {
		}
		int previousPitch = -1;
		long previousDuration = -1;
		SimpleNote previousNote = null; // the previous sounding note: rests are skipped
		for (int i = 0; i < notes.size(); i++) {
			Note n = (Note) notes.get(i);
			NoteCalcFields calculatedFields = new NoteCalcFields();
			n.setNoteCalcFields(calculatedFields);
			
			calculatedFields.setFoldedPitch(n.getFoldedPitch()); 
			calculatedFields.setIntervalFromTonic(n.getIntervalFromKey());
			calculatedFields.setMidiPitch(n.getMidiNote());
			if (tonality != null) calculatedFields.setDegree(tonality.getDegreeFromFoldedPitch(n.getMidiNote() % 12));
			// The first sounding note has no predecessor and rests are skipped, so all their relative
			// fields are zero.
			if (previousNote == null || n.isSilence()) { //This is set for the first note and the rests
				calculatedFields.setHdContour(0);
				calculatedFields.setPitchContour(0);
				calculatedFields.setInterval(0);
				calculatedFields.setMidiPitch(n.getMidiNote());
				calculatedFields.setFoldedPitch(n.getFoldedPitch()); 
				calculatedFields.setIntervalFromTonic(n.getIntervalFromKey());
				calculatedFields.setIoi(0.0F);
				calculatedFields.setRhythmContour(0);
				calculatedFields.setRest(0L);
				if (n.isSilence()) continue;
				previousPitch = n.getMidiNote();
				previousDuration = n.getDuration();
			} else {
				// Pitch contour of actual note
				int actualPitch = n.getMidiNote();
				if (previousPitch < actualPitch) {
					calculatedFields.setPitchContour(1);
				} else if (previousPitch == actualPitch) {
					calculatedFields.setPitchContour(0);
				} else {
					calculatedFields.setPitchContour(-1);
				}

				// HD Contour
				if (previousPitch < actualPitch - 4) {
					calculatedFields.setHdContour(2);
				} else if (previousPitch < actualPitch) {
					calculatedFields.setHdContour(1);
				} else if (previousPitch == actualPitch) {
					calculatedFields.setHdContour(0);
				} else if (previousPitch > actualPitch + 4) {
					calculatedFields.setHdContour(-2);
				} else {
					calculatedFields.setHdContour(-1);
				}

				// Interval from previous note
				int interval = actualPitch - previousPitch;
				// Clamped to two octaves either way, e.g. 60 to 90 stores 24.
				if (interval < -24)
					interval = -24;
				else if (interval > 24)
					interval = 24;
				calculatedFields.setInterval(interval);

				previousPitch = actualPitch;

				// Rhytm contour
				long actualDuration = n.getDuration();
				if (previousDuration < actualDuration) {
					calculatedFields.setRhythmContour(1);
				} else if (previousDuration == actualDuration) {
					calculatedFields.setRhythmContour(0);
				} else {
					calculatedFields.setRhythmContour(-1);
				}
				previousDuration = actualDuration;

				// The inter-onset interval is the gap between the two onsets, and rest is the time
				// from the previous note's end to this onset (0 for notes that follow directly).
				calculatedFields.setIoi(n.getTime() - previousNote.getTime());
				calculatedFields.setRest(n.getTime() - previousNote.getEndTime());
			}
			previousNote = n;
		}
		// The inter-onset ratio is the next note's IOI divided by this note's IOI, e.g. IOIs 480
		// then 240 give 0.5. The rests and the first and last sounding notes store 0.
		int lastIndex = notes.size()-1;
		if(lastIndex>=0) {
			((Note)notes.get(lastIndex)).getNoteCalcFields().setIor((float) 0);
	
			for (int i=0; i<notes.size()-1; i++) {
				Note n = (Note)notes.get(i);
				int next = i + 1;
				while (next < lastIndex && ((Note)notes.get(next)).isSilence()) next++;
				Note nextNote = (Note)notes.get(next);
				if (n.getNoteCalcFields().getIoi() > 0)
					n.getNoteCalcFields().setIor(nextNote.getNoteCalcFields().getIoi() / n.getNoteCalcFields().getIoi());
				else
					n.getNoteCalcFields().setIor((float) 0);
			}
		}
	}
	
	public void segmentate(IMelodySegmenter is) throws IMException {
		// The note fields are created by generateNotesCalculatedFields, so that call has to come
		// first. Every returned note is marked as a phrase begin, and the note just before every
		// returned note except the first is marked as a phrase end.
		Note notesArray[] = is.segmentate(this);
		if (notesArray != null && notesArray.length > 0) {
			for (int i=0; i<notesArray.length; i++) {
				if (i > 0) getNote(notes.indexOf(notesArray[i])-1).getNoteCalcFields().setPhraseEnd(true);
				notesArray[i].getNoteCalcFields().setPhraseBegin(true);
			}
		}
	}
	
	public void deleteNote(int numberNote) {
		notes.remove(numberNote);
	}
	
	public void clear() {
		// Leaves phrases and metaelements as they are.
		alreadyPoly2Mono = false;
		if (notes != null) notes.clear();
		if (notatedNotes != null) notatedNotes.clear();
		if (measures != null) measures.clear();
	}

	/**
	 * @return true if the voice has no notes
	 */
	public boolean isEmpty() {
		return getNumNotes() == 0;
	}
	
	public void checkNotesAreOrderedInTime() throws IMException {
		// Onsets must not decrease; equal onsets are allowed.
		long timeAnterior = -1;
		for (int i=0; i<notes.size(); i++) {
			long timeActual = notes.get(i).getTime();
			if (timeActual<timeAnterior)
				throw new IMException("The notes in voice "+getName()+" are not ordered in time");
			timeAnterior = timeActual;
		}
	}

	/**
	 * @return the end time of the last note
	 */
	public long getDuration() {
		if (notes.size()==0)
			return 0;
		else
			return getLastNote().getEndTime();
	}

	/**
	 * @return the last note
	 */
	public Note getLastNote() {
		return (Note) notes.get(notes.size()-1);
	}

	/**
	 * Returns the stored vector itself, so changes made by the caller reach this voice.
	 */
	public final Vector getMetaelements() {
		return metaelements;
	}

	public final void setMetaelements(Vector metaelements) {
		this.metaelements = metaelements;
	}
	
	public void addMetaevent(Metaelement metaevent) {
		metaelements.add(metaevent);
	}
	
	public int getNumMetaevents() {
		return metaelements.size();
	}
	
	public Metaelement getMetaevent(int i) {
		return (Metaelement) metaelements.get(i);
	}
	
	public void deleteMetaevent(int i) {
		metaelements.remove(i);
	}

	/**
	 * 
	 * @return a copy of the voice with shallow copies of its note vectors
	 */
	public Object clone() {
		// Note objects are shared with the copy. Measures, phrases, metaelements and the
		// abbreviated name are not copied, so the copy starts with the empty ones from the
		// constructor.
		Voice v = new Voice(this.getSong());
		if (notes!=null) v.notes = (Vector) this.notes.clone();
		if (notatedNotes!=null) v.notatedNotes = (Vector) this.notatedNotes.clone();
		if (name!=null) v.name = name.substring(0);
		v.midiChannel = midiChannel;
		return v;
	}
	
	/**
	 * Reduces the polyphony of a voice by cutting or removing the notes that overlap.
	 *
	 * @param method 1 keeps the highest pitches, 2 keeps the lowest pitches, 3 sorts by the highest
	 *            pitch and cuts the notes whose pitch lies between two overlapping notes
	 * @throws IMException if any error is detected
	 */
	public void polyReduction(int method) throws IMException{
		boolean inserted;

    	// 1. Pre-process notes to sort them in time if they are not already sorted
    	try {
			// Sorting happens only when the order check fails.
			checkNotesAreOrderedInTime();
		} catch (IMException e) {
			orderNotesByTime();
		}

		// 2. For each note, delete it as much as it overlaps with the next notes
		SimpleNote principalNote, newNote;
		long ti, tf, newI, newF;
		Vector vector;
		
		// For each note, the following notes that start before it ends form a group, ordered by
		// pitch priority: highest first for methods 1 and 3, lowest first for method 2.
		for(int i=0; i<notes.size(); i++){
			principalNote = notes.get(i);
			vector = new Vector<SimpleNote>();
			vector.add(principalNote);
			// Make a vector with all poliphonic notes
			for (int j=i+1; j<notes.size(); j++){
				newNote = notes.get(j);
				tf = principalNote.getEndTime();
				// Notes are ordered by onset, so the first note starting at or after the end of
				// the principal note ends the group.
				if(newNote.getTime() >= tf) break;	// Not more polyphony, no more notes
				inserted = false;
				// Insert newnote into vector ordered
		    	int k = 0;
		    	// The k-- and k++ pair leaves k at the first entry of lower priority. Example with
		    	// method 1: group [67, 60] and new 64 give [67, 64, 60]; equal pitches go after
		    	// those already there.
		    	while (k< vector.size() && inserted != true){
		    		SimpleNote nota1 = (SimpleNote) vector.get(k);
		    		if (method == 1 || method == 3){
		    			// Highest pitch first
		    			if (nota1.getMidiNote()<newNote.getMidiNote()){
		    				inserted = true;
		    				k--;
		    			}
		    		} else if(method == 2){
		    			// Lowest pitch first
		    			if (nota1.getMidiNote()>newNote.getMidiNote()){
		    				inserted = true;
		    				k--;
		    			}
		    		}
		    		k++;
		    	}
				vector.insertElementAt(newNote,k);
	        }
			// Methods 1 and 2: each note of higher priority cuts those below it. A lower note
			// running into its start is shortened to end there. A lower note running past its end
			// is moved to start at that end if the overlap is at most 10% of its length; otherwise
			// it is removed. A lower note lying inside its span is removed. Example: kept 0–960
			// and lower 900–1900 (length 1000): overlap 60 ≤ 100, so it becomes 960–1900.
			if (vector.size() > 1 && method != 3){ // Cut or delete the overlap between notes
				for (int k=0; k<vector.size(); k++){
					principalNote = (SimpleNote) vector.get(k);
					ti = principalNote.getTime();
					tf = principalNote.getEndTime();
			        vector.trimToSize();
					for (int z=vector.size()-1; z>k; z--){
						newNote = (SimpleNote) vector.get(z);
						newI = newNote.getTime();
						newF = newNote.getEndTime();
						if (newI < ti){
							if (newF > ti){
								newNote.setDuration(newNote.getDuration()-(newF - ti));	// Reduce the new note starting before
							}
						} else if(newF > tf){
							if (newI < tf){
								if((tf-newI)<=newNote.getDuration()*0.1){
									newNote.setTime(tf);				// or cutting it
									newNote.setDuration(newNote.getDuration()-(tf-newI));	// as it begins earlier
								}
								else{
							    	// Removed notes are never before index i. If the one at i
							    	// itself goes, the next note shifts into i, and stepping i
							    	// back makes the outer loop visit it.
							    	if(notes.indexOf(newNote)==i){
							    		i--;
							    	}
							    	vector.remove(newNote);
							    	notes.remove(newNote);		// or remove it
								}
							}
						}
						else{	// Both after, then, remove the new note
			    			if(notes.indexOf(newNote)==i){
			    				i--;	// adjust the index, because one element have been deleted
					    	}
							vector.remove(newNote);	// Remove it from the temporal poliphonic vector
							notes.remove(newNote);	// Remove it from the total notes
		    			}
					}	// All the notes in voice analyzed
				}
			}
			else if (vector.size() > 2 && method == 3){ // Cut or delete the notes between overlapping notes
				for (int k=0; k<vector.size()-1; k++){
					principalNote = (SimpleNote) vector.get(k);
					ti = principalNote.getTime();
					tf = principalNote.getEndTime();
					for (int z=vector.size()-1; z>k+1; z--){
						newNote = (SimpleNote) vector.get(z);
						long overlapBegin, overlapEnd;
						if (newNote.getTime()>ti) overlapBegin = newNote.getTime(); else overlapBegin = ti;
						if (newNote.getEndTime() < tf) overlapEnd = newNote.getEndTime(); else overlapEnd = tf;
						if (overlapBegin < overlapEnd){	// The new pitch occurs into time of the main note ti,tf
							for(int j=k+1; vector.size()>2 && j<z ; j++){	// Check the notes with a pitch in between
								SimpleNote middleNote = (SimpleNote) vector.get(j);
								newI = middleNote.getTime();
								newF = middleNote.getEndTime();
								if (newI < overlapBegin) {
									if (newF > overlapBegin) {
										middleNote.setDuration(middleNote.getDuration()-(newF - overlapBegin));	// Reduce the note starting before
									}
								} else if (newF > overlapEnd) {
									if (newI < overlapEnd) {
										if((overlapEnd-newI)<=middleNote.getDuration()*0.1){
											middleNote.setTime(overlapEnd);				// or cutting it
											middleNote.setDuration(middleNote.getDuration()-(overlapEnd-newI));	// as it begins earlier
										}
										else{
									    	if(notes.indexOf(middleNote)==i){
									    		i--;
									    	}
									    	vector.remove(middleNote);
									    	notes.remove(middleNote);		// or remove it
									    	j--;
									    	z--;
										}
									}
								} else {	// Inside the overlap, remove it
					    			if(notes.indexOf(middleNote)==i){
					    				i--;	// adjust the index, because one element have been deleted
							    	}
									vector.remove(middleNote);	// Remove it from the temporal poliphonic vector
									notes.remove(middleNote);	// Remove it from the total notes
									j--;
									z--;
				    			}
							}	// Analize all the notes that are into this duration
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rellena el hueco entre notas con un silencio de tipo nota
	 * @throws IMException 
	 */
	public void fillUpWithRests() throws IMException{
		alreadyPoly2Mono = false;
		long timeActual, timeAnterior;
		
		// Inserts a rest before any note that starts after the previous note ends, counting from
		// time 0 for the first. Example: notes 0–480 and 960–1440 get a rest 480–960 at index 1.
		// The next step then reaches the original note, finds no gap after the rest, and inserts
		// nothing more.
		for(int i=0; i<notes.size(); i++){
			// End time of the previous note
			SimpleNote actualNote = notes.get(i);
	    	if (i==0){
	    		timeAnterior = 0;
	    	} else{
	    		SimpleNote n = notes.get(i-1);
    			timeAnterior = n.getEndTime();
	    	}
    		timeActual = actualNote.getTime();
    		long rest = timeActual-timeAnterior;
    		
    		if (rest > 0){
    			// Rests are notes of pitch -1 with the letter name R and an empty accidental,
    			// matching pitchSpell.
    			Note silence = new Note(this,timeAnterior,IMConstants.SILENCE,rest,0);
		    	silence.setAccidental("");
		    	silence.setBase7Name("R");
    			//Insertar silencio en el vector notes
    			notes.insertElementAt(silence,i);
    		}
		}
	}

	/**
	 * Removes the field phraseBegin and phraseEnd from all notes
	 */
	public void cleanPhraseMarks() {
		int numNotes = getNumNotes(); 
		for (int i=0; i<numNotes; i++) {
			NoteCalcFields ncf = getNote(i).getNoteCalcFields();
			// Notes with no calculated fields are skipped.
			if (ncf!=null) {
				ncf.setPhraseBegin(false);
				ncf.setPhraseEnd(false);
			}
		}
	}

	/**
	 * @return the abbreviatedName
	 */
	public final String getAbbreviatedName() {
		return abbreviatedName;
	}

	/**
	 * @param abbreviatedName the abbreviatedName to set
	 */
	public final void setAbbreviatedName(String abbreviatedName) {
		this.abbreviatedName = abbreviatedName;
	}


	/**
	 * @return the first note in the voice.
	 * @throws IMException 
	 */
	public SimpleNote getFirstNote() throws IMException {
		if (this.notes.isEmpty()) {
			throw new IMException("There are no notes in this voice");
		} else
			return this.getNote(0);
	}
	
	/**
	 * @throws NoKeyChangeException 
	 * @throws IMException 
	 */
	public void pitchSpell() throws NoKeyChangeException, IMException{
		StringBuffer noteName;
		String actualName[];
		int foldedPitch, chromaticPitch, pitchSpelling[];
		// Played notes are spelled with the key of their own bar, e.g. a name pair {F, #} in
		// octave 4 gives F#4. Rests get an empty name and the letter R.
		for(int i=0; notes != null && i<notes.size(); i++){
			Note n = (Note) notes.get(i);
			if (!n.isSilence()) {
				KeyChange k = n.getBar().getKeyChange(); 
				if (k == null)
					throw new NoKeyChangeException("The bar " + n.getBar().toString()	+ " has not key");
				chromaticPitch = n.getMidiNote();
				foldedPitch = chromaticPitch % 12;
				actualName = k.getNoteName(foldedPitch);
				noteName = new StringBuffer();
				noteName.append(actualName[0]);
				if (actualName[1]!=null)
					noteName.append(actualName[1]);
				noteName.append(n.getOctave());
				n.setName(noteName.toString());
				n.setBase7Name(actualName[0]);
				n.setAccidental(actualName[1] == null ? "" : actualName[1]);
			}
			else {
				n.setName("");
				n.setBase7Name("R");
			}
		}
		
		//I assume a key for the whole song
		KeyChange k = getSong().getFirsKeyChange(); 
		// Notated notes are spelled with the song's first key for every bar.
		for(int i=0; notatedNotes != null && i<notatedNotes.size(); i++){
			NotatedNote n = (NotatedNote) notatedNotes.get(i);
			if (!n.isSilence()) {
				pitchSpelling = k.getPitchSpelling(n.getFoldedPitch());
				n.setNoteNameAndAccidental(pitchSpelling[0], pitchSpelling[1]);
			}
		}
	}

	public SimpleNote getFirstNoteNotRest() {
		// Returns null when the voice is empty or holds only rests; getLastNoteNotRest does the
		// same from the end.
		for (int i=0; i<getNumNotes(); i++) {
			Note n = getNote(i);
			if (!n.isSilence())
				return n;
		}
		return null;
	}
	
	public SimpleNote getLastNoteNotRest() {
		for (int i=getNumNotes()-1; i>=0; i--) {
			Note n = getNote(i);
			if (!n.isSilence())
				return n;
		}
		return null;
	}
	
	/**
	 * Delete notes with midi pitch lower than the parameter.
	 * @param midiPitchLowest
	 */
	public void removeNotesLowerThan(int midiPitchLowest) {
		alreadyPoly2Mono = false;
		// Walking backward means a deletion never shifts a note that is still to be checked.
		for (int i=getNumNotes()-1; i>=0; i--) {
			if (getNote(i).getMidiNote()<midiPitchLowest) deleteNote(i);
		}
	}
	
	/**
	 * Delete notes that start after the given time
	 * @param time
	 */
	public void removeNotesAfter(long time) {
		alreadyPoly2Mono = false;
		for (int i=getNumNotes()-1; i>=0; i--) {
			// Strict comparison: a note starting exactly at time is kept, and
			// removeNotesBefore below works the same way.
			if (getNote(i).getTime()>time) deleteNote(i);
		}
	}
	
	/**
	 * Delete notes that start before the given time
	 * @param time
	 */
	public void removeNotesBefore(long time) {
		alreadyPoly2Mono = false;
		for (int i=getNumNotes()-1; i>=0; i--) {
			if (getNote(i).getTime()<time) deleteNote(i);
		}
	}
	
	/**
	 * Mix-down the current voice with the one passed as parameter. After mixing, the first one contains all notes
	 * from both voices, and the MIDI channel of such voice is set to 0.
	 * @param otherVoice
	 * @throws IMException
	 */
	public void mixdownNotes(Voice otherVoice) throws IMException {
		alreadyPoly2Mono = false;
		// The same Note objects end up in both voices; otherVoice keeps its own notes unchanged.
		for (Enumeration e=otherVoice.notes.elements(); e.hasMoreElements(); ) {
			addNote((Note) e.nextElement());
		}
		this.setMidiChannel(0);
	}
}
