/*
 * Loads the files listed by EvaluateKeySegmentation.getMajorMinorMidiFiles together with their
 * expected keys, and measures how well TreeKeyFinder recovers those keys. The constructor imports
 * every file, taking each expected key from the file name, then calls run once and prints the mean
 * similarity. run scores only the first key change found for each song with CompareTonalityNames
 * and averages over all songs.
 */
package es.ua.dlsi.im.segmentation;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoKeyChangeException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.harmony.TreeKeyFinder;
import es.ua.dlsi.im.io.ISongImporter;
import es.ua.dlsi.im.io.MidiSongImporter;
import es.ua.dlsi.im.io.SongImportExportFactory;
import es.ua.dlsi.im.mains.CompareTonalityNames;
import es.ua.dlsi.im.mains.EvaluateKeySegmentation;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.tree.ExportTreeException;
import es.ua.dlsi.tree.TreeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TrainTreeKeyMelodySegmenter {
	/**
	 * songs[i] and expectedKeyChanges[i] describe the same file; run relies on this index pairing.
	 */
	Song[] songs;
	KeyChange[] expectedKeyChanges;
	public TrainTreeKeyMelodySegmenter(String dirName) throws Exception {
		
		
		// Get the midi song importer
		ISongImporter songImporter = SongImportExportFactory.createSongImporter(1);
		
		File[] melodyFiles = EvaluateKeySegmentation.getMajorMinorMidiFiles(dirName);
		expectedKeyChanges = new KeyChange[melodyFiles.length];
		songs = new Song[melodyFiles.length];
		// The importer from factory code 1 is cast to MidiSongImporter on every iteration; an
		// importer of another type would make the cast throw ClassCastException.
		for (int i=0; i<melodyFiles.length; i++) {
			File melodyFile = melodyFiles[i];
			// The expected key comes from the file name, not from the MIDI content.
			expectedKeyChanges[i] = EvaluateKeySegmentation.getKeyFromFilename(melodyFile.getName());
			
			//Use channels to get different staves in piano, necessary for accompaniment
			((MidiSongImporter)songImporter).setUseChannelsAsTracks(true);
            // Import the midi file
            songs[i] = songImporter.importSong(melodyFile);
		}
		// The nine scoring constants are passed to run in the order of its parameters.
		int [] values ={
				TreeKeyMelodySegmenter.PUNCT_SCALE_NOTES,
				TreeKeyMelodySegmenter.PUNCT_MODAL_DEGREES,
				TreeKeyMelodySegmenter.PUNCT_TONAL_DEGREES,
				TreeKeyMelodySegmenter.PUNCT_2NOTES_CHORDS,
				TreeKeyMelodySegmenter.PUNCT_2NOTES_CHORDS_I_V,
				TreeKeyMelodySegmenter.PUNCT_2NOTES_TRIADS,
				TreeKeyMelodySegmenter.PUNCT_2NOTES_TRIADS_I_V,
				TreeKeyMelodySegmenter.PUNCT_FULL_TRIADS,
				TreeKeyMelodySegmenter.PUNCT_FULL_TRIADS_I_V,
		};
		float bestVal = run(
				values[0],
				values[1],
				values[2],
				values[3],
				values[4],
				values[5],
				values[6],
				values[7],
				values[8]);
		System.out.println(bestVal);

		int[] valsBest = null;
		float bestResult = 0;
	}
	/**
	 * Returns the mean similarity between the expected and the found keys
	 */
	private float run(
			int PUNCT_SCALE_NOTES, 
			int PUNCT_MODAL_DEGREES,
			int PUNCT_TONAL_DEGREES, 
			int PUNCT_2NOTES_CHORDS, 
			int PUNCT_2NOTES_CHORDS_I_V,
			int PUNCT_2NOTES_TRIADS, 
			int PUNCT_2NOTES_TRIADS_I_V, 
			int PUNCT_FULL_TRIADS, 
			int PUNCT_FULL_TRIADS_I_V
			) throws FileNotFoundException, TreeException, IOException, NoMeterException, IMException, NoKeyChangeException, ExportTreeException {
		// Songs for which segmentate returns null add nothing to the sum but still count in the
		// divisor.
		float similaritySum=0;
		for (int i=0; i<songs.length; i++) {		
			//Form the expert from the Song
			TreeKeyFinder keyFinder = new TreeKeyFinder(songs[i], null);
			
			System.out.println("\nExpected " + expectedKeyChanges[i].toPrettyString());
			// Algorithm execution
			KeyChange[] keyChanges = keyFinder.segmentate();
			if (keyChanges==null)
				System.err.println("No key returned");
			else {
				//only the first key change is evaluated
				KeyChange keyChange = keyChanges[0];
				
				// A null first element scores 0 and is reported as "No key".
				double similarity = 0;
				String encoded = ""; 
				if (keyChange == null) {
						encoded = "No key";
				} else {
						similarity = CompareTonalityNames.compareTonalities(expectedKeyChanges[i], keyChange, false);
						encoded = keyChange.toPrettyString();
				}
				// When similarity is zero, every later key change the finder returned is also
				// listed.
				if (similarity == 0) {
						System.err.println("\tFailed " + songs[i].getTitle() + ", got " + encoded);
						for (int j=1; j<keyChanges.length; j++) {
							System.err.println("\t\t" + keyChanges[j].toPrettyString());
						}
						System.err.println();
				} else if (similarity == 0) {
						System.out.println("\tOK: " + similarity);		
				} else {
						System.out.println("\tOK: " + similarity + ", got " + keyChange.toPrettyString());
				}
				// The mean divides by songs.length, so an empty directory gives 0/0, which is NaN
				// for float.
				similaritySum+= similarity;
			}
		}
		//media de similitudes
		return similaritySum/songs.length;
	}
	

}
