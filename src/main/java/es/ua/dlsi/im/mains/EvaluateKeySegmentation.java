/*
 * Measures how well TreeKeyMelodySegmenter estimates the key of MIDI files whose names state their
 * key. getKeyFromFilename turns a file name written in Spanish or English into a pitch class and
 * mode. getMajorMinorMidiFiles keeps only the .mid and .kar files whose name parses to a non-minor
 * key. run imports each of those files, compares the first estimated key against the key taken
 * from the name, and prints the percentage of matches.
 */
package es.ua.dlsi.im.mains;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoKeyChangeException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.formats.FormatConstants;
import es.ua.dlsi.im.io.ISongImporter;
import es.ua.dlsi.im.io.ImportException;
import es.ua.dlsi.im.io.MidiSongImporter;
import es.ua.dlsi.im.io.SongImportExportFactory;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.segmentation.TreeKeyMelodySegmenter;
import es.ua.dlsi.tree.ExportTreeException;
import es.ua.dlsi.tree.TreeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

public class EvaluateKeySegmentation {

	/**
	 * The Spanish syllables fill indices 0–11 and the English letters fill 12–23, laid out
	 * identically, so keyIndex % 12 gives the same pitch class for both.
	 */
	private static final String[] keys = { "do", "-", "re", "-", "mi", "fa", "-", "sol", "-", "la", "-", "si", "c",
			"-", "d", "-", "e", "f", "-", "g", "-", "a", "-", "b" };
	private static final String[] accidentals = { "#", "flat", "sharp", "b", "", "sost", "bemol" };
	private static final String[] modes = { "major", "maj", "mayor", "minor", "min", "menor" };

	public final static KeyChange getKeyFromFilename(String filename) {
		// The name is normalised first: backspace, space, underscore and hyphen are removed, the
		// text is lowercased, and "sostenido" is shortened so that it matches "sost".
		filename = filename.replaceAll("[\b _-]", "").toLowerCase().replace("sostenido", "sost");
		for (int keyIndex = 0; keyIndex < keys.length; keyIndex++) {
			for (int accidentalIndex = 0; accidentalIndex < accidentals.length; accidentalIndex++) {
				for (int modeIndex = 0; modeIndex < modes.length; modeIndex++) {
					// The first combination found in array order wins. For example,
					// "Si_bemol_mayor" becomes "sibemolmayor"; it fails the "b" accidental (no
					// "sibm…" substring) and then matches "si" + "bemol" + "mayor", giving 11 − 1
					// = 10 and mode 'M'. There is no empty mode entry, so a name without a mode
					// word returns null.
					if (filename.indexOf(keys[keyIndex] + accidentals[accidentalIndex] + modes[modeIndex]) >= 0) {
						int finalKey = keyIndex % 12;
						if (accidentals[accidentalIndex].equals("sharp") || accidentals[accidentalIndex].equals("#")
								|| accidentals[accidentalIndex].startsWith("sost")) {
							finalKey += 1;
						} else if (accidentals[accidentalIndex].equals("flat")
								|| accidentals[accidentalIndex].equals("b")
								|| accidentals[accidentalIndex].equals("bemol")) {
							finalKey -= 1;
							if (finalKey == -1)
								finalKey = 11;
						}

						char finalMode;
						// "major", "maj" and "mayor" give 'M'; "minor", "min" and "menor" give
						// 'm'.
						if (modes[modeIndex].startsWith("maj") || modes[modeIndex].equals("mayor")) {
							finalMode = 'M';
						} else {
							finalMode = 'm';
						}
						return new KeyChange(0, finalKey, finalMode);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Devuelve los ficheros MIDI (.mid, .kar) de la carpeta cuya tonalidad,
	 * deducida del nombre, no es menor
	 * 
	 * @param folder
	 */
	public final static File[] getMajorMinorMidiFiles(String folder) {
		return new File(folder).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				filename = filename.toLowerCase();
				if (filename.endsWith(".mid") || filename.endsWith(".kar")) {

					KeyChange key = getKeyFromFilename(filename);
					// This message is printed once for every .mid or .kar file examined, whether
					// or not the file is kept.
					System.err.println("Estoy quitando los menores");
					return key != null && key.getMode() != 'm';
				}
				return false;
			}
		});
	}

	public void run(String folder) throws ImportException, NoKeyChangeException, FileNotFoundException, TreeException,
			NoMeterException, IMException, IOException, ExportTreeException {
		ISongImporter songImporter = SongImportExportFactory.createSongImporter(FormatConstants.MIDI);
		File[] files = getMajorMinorMidiFiles(folder);
		int totalCorrectos = 0;
		int total = 0;
		// Because the filter accepts only names that parse, getKeyFromFilename on the same name
		// gives a non-null trueName here.
		for (int i = 0; i < files.length; i++) {
			try {
				System.out.println("-----");
				File f = files[i];
				System.out.println(f.getName());

				KeyChange trueName = getKeyFromFilename(f.getName());

				// One importer from the factory is reused for every file, and it is cast because
				// channel-as-track mode is specific to MIDI.
				MidiSongImporter importer = (MidiSongImporter) songImporter;
				importer.setUseChannelsAsTracks(true);
				Song canc = importer.importSong(f);

				TreeKeyMelodySegmenter treeSegmenter = new TreeKeyMelodySegmenter(canc, null);
				// This local array shadows the static keys table. Its first element is taken as
				// the segmenter's chosen key.
				KeyChange[] keys = treeSegmenter.segmentate();

				KeyChange estimatedKeyName = keys[0];
				String associatedKeyNames = "Expected " + trueName.toString() + " ... and got "
						+ estimatedKeyName.toString();
				// Keys are compared through their string forms rather than with equals.
				if (trueName.toString().equals(estimatedKeyName.toString())) {
					totalCorrectos++;
					System.out.println(associatedKeyNames);
				} else {
					System.err.println(associatedKeyNames);
					if (keys.length > 0) {
						// On a miss, every lower-ranked key equal to the expected one prints a
						// note, but the file still counts as incorrect.
						for (int j = 1; j < keys.length; j++) {
							if (trueName.toString().equals(keys[j].toString())) {
								System.err.println("...... but present in bests keys (not first)");
							}
						}
					}
				}
				System.out.println();
				total++;

			} catch (ImportException e) {
				e.printStackTrace();
			}
		}

		// Files that fail to import are not counted in total. For example, 3 matches out of 4
		// gives "75.0 %", and with no counted files the float division prints "NaN %".
		System.err.println(100f * totalCorrectos / total + " %");
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			throw new Exception("Directory missing");

		}
		EvaluateKeySegmentation evaluator = new EvaluateKeySegmentation();
		evaluator.run(args[0]);
	}

}
