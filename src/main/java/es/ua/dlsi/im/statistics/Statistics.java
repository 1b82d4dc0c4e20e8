/*
 * Builds histograms over a song's notes. For each voice it prints a histogram of melodic intervals
 * folded to 0-11. For the whole song it counts pitch classes relative to the first key (weighted
 * by duration, first eight measures only), chord degrees from a chord grid, and pitch-class
 * bigrams between consecutive tonal time groups. The constructor fills static bigram label tables
 * that calcTonalBigramsStatistics reads, so an instance must be created before that method runs.
 */
package es.ua.dlsi.im.statistics;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoKeyChangeException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.SimpleSequence;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;

public class Statistics {
	public final static String[] DEGREES = {"I", "II", "III", "IV", "V", "VI", "VII"};
	public final static String[] KEYS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
	public static String[] bigramKeys = null;
	private static String[][] bigramLabels = null;
	
	/**
	 * Labels are "j-k" for j and k in 0..11, stored row by row, so bigramKeys[13] is "1-1"; every
	 * new instance rebuilds the same shared tables.
	 */
	public Statistics() {
		int i = 0;
		bigramKeys = new String[12*12];
		bigramLabels = new String[12][12];
		for (int j = 0; j < KEYS.length; j++) {
			for (int j2 = 0; j2 < KEYS.length; j2++) {
				bigramLabels[j][j2] = KEYS[j] + "-" + KEYS[j2];
				bigramKeys[i++] =  bigramLabels[j][j2];
			}
		}
	}
	
	public void printVoiceStatistics(Voice voice) throws IMException {
		voice.generateNotesCalculatedFields();
		// Because voice is statically a Voice, this call resolves to the private Voice overload,
		// not the SimpleSequence one.
		calcIntervalHistogram(voice);
	}
	
	public void calcIntervalHistogram(SimpleSequence voice) {
		System.err.println("@TODO printIntervalHistogram for song");
	}

	private void calcIntervalHistogram(Voice voice) {
		System.out.println("Voice interval histogram");
		Histogram h = new Histogram();
		for (int i = 0; i < voice.getNumNotes(); i++ )  {
			Note note = voice.getNote(i);
			if (note.isSilence()) continue;
			int iInterval = note.getNoteCalcFields().getInterval();

			int intervalPitchClass;
			if (iInterval < 0) {
				// Folds a negative interval into 0..11, and the outer %12 maps whole octaves to 0:
				// -5 gives 7, and -12 gives 0.
				intervalPitchClass = (12 - (-iInterval) % 12) % 12;
			} else {
				intervalPitchClass = iInterval % 12;
			}

			h.addElement(new Integer(intervalPitchClass));
		}
		System.out.println(h.toString());
	}

	public void printSongStatistics(Song song) throws IMException {
		for (int i = 0; i < song.getNumVoices(); i++) {
			System.out.println("Voice n\u00ba" + (i+1));
			printVoiceStatistics(song.getVoice(i));
		}
	}

	public Histogram calcIntervalFromTonicStatistics(Song song) throws NoKeyChangeException, NoMeterException, IMException {
		KeyChange firstKeyChange = song.getFirsKeyChange();
		int iNumVoices = song.getNumVoices();
		
		Histogram h = new Histogram(KEYS);

		// Only notes that start before the end of the eighth measure are counted.
		long lEndMeasures = song.getMeasureDuration() * 8L;
		long singleMinimumFigure = song.getFigureDuration (64);
		
		for (int i = 0; i < iNumVoices; i++) {
			// Voice 9: drums
			if (i == 9)
				continue;
			
			Voice voice = song.getVoice(i);
			int iNumNotes = voice.getNumNotes();

			for (int j = 0; j < iNumNotes; j++) {
				Note note = voice.getNote(j);
				if (note.getTime() < lEndMeasures && !note.isSilence()) {
					int iPitchClass = note.getFoldedPitch() - 1;
					
					// Adding 12 keeps the sum non-negative before the modulo, e.g. pitch class 2
					// in key 7 gives (14-7)%12 = 7.
					int iKey = ((iPitchClass + 12) - firstKeyChange.getKey()) % 12;
					Integer iKeyInteger = new Integer(iKey);
					// The weight is the duration in units of getFigureDuration(64), truncated, so
					// a note shorter than one unit adds 0.
					int iFigureCount = (int)((float)note.getDuration() / (float)singleMinimumFigure);
					
					h.addElement(iKeyInteger.toString(), iFigureCount);
				}
			}
			
		}
		
		return h;
		
	}
	
	public Histogram calcChordStatistics(Song song) throws NoKeyChangeException, NoMeterException, IMException {
		song.getFirsKeyChange();
		song.getNumVoices();
		
		Histogram h = new Histogram(DEGREES);

		// Each row's column index selects a degree, so a row longer than seven entries would
		// overrun DEGREES.
		int table[][] = song.getChordGrid(4, 64);
		for (int i = 0; i < table.length; i++) {
			for (int j = 0; j < table[i].length; j++) {
				h.addElement(DEGREES[j], table[i][j]);
			}
		}
		
		return h;
	}
	
	public Histogram calcTonalBigramsStatistics(Song song) throws NoKeyChangeException, NoMeterException, IMException {
		song.getFirsKeyChange();
		song.getNumVoices();
		
		Histogram h = new Histogram(bigramKeys);

		int table[][] = song.getTonalGrid(32);
		
		int iNumTimeGroups = table[0].length;
		
		// Rows 0-11 are pitch classes and columns are time groups. Every active pitch class in
		// group i is paired with every active one in group i+1, e.g. {0,7} then {5} adds "0-5" and
		// "7-5".
		for (int i = 0; i < iNumTimeGroups-1; i++) {
			for (int j = 0; j < 12; j++) {
				if (table[j][i] > 0)
					for (int k = 0; k < 12; k++) {
						if (table[k][i+1] > 0) {
							h.addElement(bigramLabels[j][k]);
						}
					}
			}
		}
		
		return h;
	}

}
