/*
 * One bar of a Melisma roman numeral analysis (.rmn file) as MelismaRomanParser reads it: the
 * tonality stated at the start of the bar, if any, and the chords of the bar, each with its onset.
 * All times are in milliseconds.
 */
package es.ua.dlsi.im.io.melisma.roman;

import java.util.Vector;

/**
 * A bar of a Melisma roman numeral analysis
 */
public class MelismaBar {
	/**
	 * A chord of the bar: its degree (I..VII, i..vii, "Dim", "Chr", or "." for no chord) and its onset
	 */
	public static class MelismaChord {
		/** Onset in milliseconds */
		public long time;
		/** The degree */
		public String chord;
	}

	/** Tonality name (e.g. "C", "Ebm"), null when the bar does not state one */
	public String tonality;
	/** Time in milliseconds of the tonality */
	public long tonalityTime;
	/** The chords of the bar (MelismaChord), in the order of the file */
	public Vector chords = new Vector();

	/**
	 * Appends a chord to the bar
	 * @param time Onset in milliseconds
	 * @param chord The degree
	 */
	public void addChord(long time, String chord) {
		MelismaChord c = new MelismaChord();
		c.time = time;
		c.chord = chord;
		chords.add(c);
	}
}
