package es.ua.dlsi.im.segmentation;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.Logging;
import es.ua.dlsi.im.NoKeyChangeException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Metaelement;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.im.statistics.Histogram;
import es.ua.dlsi.im.tree.PolyphonicSongTree;
import es.ua.dlsi.im.tree.PolyphonicSongTreeKey;
import es.ua.dlsi.im.tree.QTreeExporter;
import es.ua.dlsi.im.tree.TonalityTreeKey;
import es.ua.dlsi.im.util.IMProperties;
import es.ua.dlsi.tree.ExportTreeException;
import es.ua.dlsi.tree.TreeException;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

public class TreeKeyMelodySegmenter {
	Logger logger = Logging.getLogger(TreeKeyMelodySegmenter.class.getName());

	public static int PUNCT_SCALE_NOTES = 2;

	public static int PUNCT_MODAL_DEGREES = 3;

	public static int PUNCT_TONAL_DEGREES = 4;

	public static int PUNCT_2NOTES_CHORDS = 9;

	public static int PUNCT_2NOTES_CHORDS_I_V = 10;

	public static int PUNCT_2NOTES_TRIADS = 8;

	public static int PUNCT_2NOTES_TRIADS_I_V = 9;

	public static int PUNCT_FULL_TRIADS = 15;

	public static int PUNCT_FULL_TRIADS_I_V = 16;

	public static int PUNCT_7TH = 2;

	public static int PUNCT_ROOT_TONIC = 16;

	/**
	 * Tree of song spaces built from the meters
	 */
	private PolyphonicSongTree tree;

	/**
	 * 24 possible keys
	 */
	private KeyChange[] keys = null;

	/**
	 * Enable debug information
	 */
	public static boolean debug = false;

	private Song song;

	private boolean aia2006Model = true;

	Histogram keyNumDominants = new Histogram();

	Histogram keyNumTonics = new Histogram();
	
	/**
	 * Creator
	 * @throws IOException 
	 */
	public TreeKeyMelodySegmenter(Song song, String propertiesFile) throws TreeException, NoMeterException, IMException, IOException {
		if (propertiesFile != null) {
			IMProperties prop = new IMProperties(propertiesFile);
			PUNCT_SCALE_NOTES = prop.getIntProperty("PUNCT_SCALE_NOTES");
			PUNCT_MODAL_DEGREES = prop.getIntProperty("PUNCT_MODAL_DEGREES");
			PUNCT_TONAL_DEGREES = prop
					.getIntProperty("PUNCT_TONAL_DEGREES");
			PUNCT_2NOTES_CHORDS = prop
					.getIntProperty("PUNCT_2NOTES_CHORDS");
			PUNCT_2NOTES_CHORDS_I_V = prop
					.getIntProperty("PUNCT_2NOTES_CHORDS_I_V");
			PUNCT_2NOTES_TRIADS = prop
					.getIntProperty("PUNCT_2NOTES_TRIADS");
			PUNCT_2NOTES_TRIADS_I_V = prop
					.getIntProperty("PUNCT_2NOTES_TRIADS_I_V");
			PUNCT_FULL_TRIADS = prop
					.getIntProperty("PUNCT_FULL_TRIADS");
			PUNCT_FULL_TRIADS_I_V = prop
					.getIntProperty("PUNCT_FULL_TRIADS_I_V");
			PUNCT_7TH = prop.getIntProperty("PUNCT_7TH");
			PUNCT_ROOT_TONIC = prop
					.getIntProperty("PUNCT_ROOT_TONIC");
		}
		
		this.song = song;

		// Set a single C major key at the beginning of the song
		Vector keyChanges = song.getMetaelements(KeyChange.class);
		song.setUniqueKey(new KeyChange(0, 0, 'M'));

		// Build spaces tree with the bottom level
		tree = new PolyphonicSongTree(null);
		tree.populateWithMeters(song, 1, 0, 8, true);
		song.setKeyChanges(keyChanges); // give the song its key changes back

		keys = new KeyChange[24];
		char modes[] = { 'M', 'm' };
		int n = 0;
		for (int i = 0; i < 12; i++) {
			for (int j = 0; j < 2; j++) {
				keys[n] = new KeyChange(0, i, modes[j]);
				n++;
			}
		}
	}

	/**
	 * Build a tree from the song spaces and match the best tonality with the
	 * highest top level wheight
	 * 
	 * @return
	 * @throws NoMeterException
	 * @throws IMException
	 * @throws NoKeyChangeException
	 * @throws ExportTreeException 
	 */
	public KeyChange[] segmentate() throws NoMeterException, IMException,
			NoKeyChangeException, ExportTreeException {
		KeyChange[] keySegmentation = new KeyChange[1];

		// Export the tree for inspection
		if (debug) {
			File f = new File("/tmp/keytree.tex");
			QTreeExporter qte = new QTreeExporter();
			qte.exportTree(f, tree);
		}

		// Compute tonality probabilities for every node
		calcKeyWheight(tree);

		if (debug) {
			for (int i = 0; i < tree.getNumChildren(); i++) {
				System.out.println("\nMeasure " + (i + 1));
				TonalityTreeKey hj =
						(TonalityTreeKey) ((PolyphonicSongTreeKey) tree
								.getChild(i).getKey()).getDecorator();
				KeyChange[] hi = hj.bestWheight();
				for (int j = 0; j < hi.length; j++) {
					System.out.println(hi[j].toString());
				}
			}

		}

		double totalD = keyNumDominants.getCountOfElements();
		double totalT = keyNumTonics.getCountOfElements();
		Hashtable sortedKeys = bestTonalityFromAlterations(this.song);
		// Merge all potential keys. Choose the biggest one

		double best = 0;
		KeyChange bestKey = new KeyChange(0, 0, 'M'); // no alterations: C major
		double sortedKeysTotal = 0;
		for (Iterator it = sortedKeys.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sortedKeysTotal += ((Double) entry.getValue()).doubleValue();
		}
		for (Iterator it = sortedKeys.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			double keyPunct = 0;
			Double dkeyDurationNorm = (Double) entry.getValue();
			double keyDurationNorm = dkeyDurationNorm.doubleValue();
			KeyChange key = (KeyChange) entry.getKey();

			if (totalD != 0 || totalT != 0) {
				double dakeyPunctNbD;
				if (totalD == 0) {
					dakeyPunctNbD = 0;
				} else {
					dakeyPunctNbD =
							keyNumDominants.getCountOfElement(key
									.toString())
									/ totalD;
				}
				double dakeyPunctNbT;
				if (totalT == 0) {
					dakeyPunctNbT = 0;
				} else {
					dakeyPunctNbT =
							keyNumTonics.getCountOfElement(key.toString())
									/ totalT;
				}

				// prioridad a las que más duración tengan
				keyDurationNorm = keyDurationNorm / sortedKeysTotal;
				if (keyDurationNorm < 0.05) {
					// si tiene una duración insignificante, me cargo el puntaje
					keyPunct = 0;
				} else {
					keyPunct =
							0.05 * keyDurationNorm + 0.65 * dakeyPunctNbD
									+ 0.3 * dakeyPunctNbT;
				}
			} else {
				keyPunct = keyDurationNorm;
			}

			if (keyPunct > best) {
				best = keyPunct;
				bestKey = key;
			}
		}

		keySegmentation[0] = bestKey;
		return keySegmentation;
	}

	/**
	 * Calc the probability of current space belonging to different tonalities
	 * taking into advantage the notes.
	 * 
	 * @param tree
	 * @return
	 * @throws IMException
	 */
	private TonalityTreeKey calTonalitiesProbabilities(PolyphonicSongTree tree)
			throws IMException {
		int bassnote = 129;

		TonalityTreeKey nttk = new TonalityTreeKey();

		Vector data = ((PolyphonicSongTreeKey) tree.getKey()).getData();

		// Transform the space into a variable length array with tonics
		int vnotes[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		int nn = 0;
		for (int i = 0; i < data.size(); i++) {
			Note n = (Note) data.get(i);
			if (!n.isSilence()) {
				int midi = n.getMidiNote();

				if (midi < bassnote) {
					bassnote = midi;
				}

				int nnote = midi % 12;
				if (vnotes[nnote] == 0) {
					vnotes[nnote] = 1;
					nn++;
				}

			}
		}

		int notes[] = new int[nn];
		nn = 0;
		for (int i = 0; i < vnotes.length; i++) {
			if (vnotes[i] != 0) {
				notes[nn] = i;
				nn++;
			}
		}

		if (debug) {
			StringBuffer sb = new StringBuffer();
			sb.append("-------- Debug ---------\n");
			sb.append("Tree data at level: " + tree.getLevel() + ": "
					+ tree.getKey().toString() + "\n");

			sb.append("Without octave ...: ");
			for (int i = 0; i < notes.length; i++) {
				sb.append(notes[i] + ",");
			}
			System.out.println(sb.toString());
		}

		for (int j = 0; j < this.keys.length; j++) {
			int tonic = 0;
			int thirdminor = 0;
			int inKey = 0;
			int[] inChord = new int[7];
			int[] inSeventh = new int[7];

			for (int i = 0; i < inChord.length; i++) {
				inChord[i] = 0;
				inSeventh[i] = 0;
			}

			// 0 not present, 1 present
			int vnotes2[] = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			for (int i = 0; i < notes.length; i++) {
				int intervalFromKey = this.keys[j].intervalFromKey(notes[i]);

				int degree = this.keys[j].getDegree(intervalFromKey);
				if (degree == 1 || degree == 4 || degree == 5) {
					tonic++;
					inKey++;
				} else if ((degree == 3)) {
					thirdminor++;
					inKey++;
				} else if (degree != 0) {
					inKey++;
				}

				for (int k = 0; k < inChord.length; k++) {
					if (KeyChange.CHORDS[this.keys[j].getIMode()][k][intervalFromKey] == 1) {
						inChord[k]++;
					}
					if (KeyChange.SEVENTH[this.keys[j].getIMode()][k][intervalFromKey] == 1) {
						inSeventh[k]++;
					}
				}
			}

			int punct = 0;

			if (aia2006Model) {
				if (notes.length == 3) {
					/************************************************
					 * 3 NOTES *
					 ************************************************/
					if (inChord[0] == 3 || inChord[4] == 3) {
						punct = PUNCT_FULL_TRIADS_I_V;
					} else if (inChord[3] == 3 || inChord[1] == 3
							|| inChord[2] == 3 || inChord[5] == 3
							|| inChord[6] == 3) {
						punct = PUNCT_FULL_TRIADS;
					} else if (inChord[0] == 2 || inChord[4] == 2) {
						/* imprescindible el fundamental */
						punct = PUNCT_2NOTES_TRIADS_I_V;
					} else if (inChord[1] == 2 || inChord[2] == 2
							|| inChord[5] == 2 || inChord[6] == 2
							|| inChord[3] == 2) {
						punct = PUNCT_2NOTES_TRIADS;
					}

				} else if (notes.length == 2) {
					/************************************************
					 * 2 NOTES *
					 ************************************************/
					if (inChord[0] == 2 || inChord[4] == 2) {
						/* imprescindible el fundamental */
						punct = PUNCT_2NOTES_CHORDS_I_V;
					} else if (inChord[3] == 2 || inChord[1] == 2
							|| inChord[2] == 2 || inChord[5] == 2
							|| inChord[6] == 2 || inChord[3] == 2) {
						punct = PUNCT_2NOTES_CHORDS;
					}
				} else if (punct == 0 && (notes.length - inKey) < 2) {
					/************************************************
					 * TONAL DEGREES *
					 ************************************************/
					if (tonic > 0) {
						punct = PUNCT_TONAL_DEGREES;
					} else if (thirdminor > 0) {
						punct = PUNCT_MODAL_DEGREES;
					} else if (inKey > 0) {
						punct = PUNCT_SCALE_NOTES;
					}
				}

				// Negativize punctuation
				nttk.addTonality(keys[j], -punct);
				if (debug) {
					System.out.println("-------- Key " + keys[j].toString()
							+ " --------->" + -punct);
				}
			} else {
				/************************************************
				 * Rule chord matching *
				 ************************************************/
				int[] iScale =
						new int[] { 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0 };
				int[] viScale =
						new int[] { 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0 };
				int[] vScale =
						new int[] { 0, 0, 2, 0, 0, 1, 0, 1, 0, 0, 0, 1 };
				int[] viiScale =
						new int[] { 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1 };
				int[] viiScale_minor =
						new int[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 };

				// Construir el vector de presencia de notas de la escala
				int[] notesInPunct =
						new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

				for (int i = 0; i < notes.length; i++) {
					int inKey2 = this.keys[j].intervalFromKey(notes[i]);
					notesInPunct[inKey2] = 1;
				}

				punct = 0;
				if (keys[j].getMode() == 'M') {

					// Primera habemos de chequar el grado V
					double punct2 = belongsToChord(vScale, notesInPunct);
					if (punct2 == 0) {
						// Segunda cosa por chequar: Séptimo grado
						punct2 = belongsToChord(viiScale, notesInPunct);
						if (punct2 == 0) {
							// Tercera cosa por chequar: Primer grado
							punct2 = belongsToChord(iScale, notesInPunct);
							if (punct2 == 0) {
								// Cuarta cosa por chequar: Sexto grado
								punct2 = belongsToChord(viScale, notesInPunct);
								if (punct2 != 0) {
									ruleOutput("RVI");
									punct = (int) (10 * punct2);
									keyNumTonics.addElement(keys[j].toString());
								}

							} else {
								ruleOutput("RI");
								punct = (int) (20 * punct2);
								keyNumTonics.addElement(keys[j].toString());
							}
						} else {
							ruleOutput("RVII");
							punct = (int) (40 * punct2);
							keyNumDominants.addElement(keys[j].toString());
						}
					} else {
						ruleOutput("RV");
						punct = (int) (50 * punct2);
						keyNumDominants.addElement(keys[j].toString());
					}
				} else {
					// Modo menor
					// chequear grado VII
					double punct2 =
							belongsToChord(viiScale_minor, notesInPunct);
					if (punct2 != 0) {
						ruleOutput("RVIIm");
						keyNumDominants.addElement(keys[j].toString());
						punct = (int) (40 * punct2);
					}
				}
				// Negativizar el puntaje
				nttk.addTonality(keys[j], -punct);

				if (debug) {
					System.out.println("-------- Key " + keys[j].toString()
							+ " --------->" + -punct);
				}

			}
		}

		return nttk;
	}

	/**
	 * Checks whether the present notes match the chord. In chord, 1 marks a
	 * required note and 2 an optional one; at most one optional note may be
	 * missing. Every present note outside the chord lowers the score by 0.2.
	 * 
	 * @param chord
	 * @param present
	 * @return
	 */
	double belongsToChord(int[] chord, int[] present) {
		int nottotal = 0;
		int notmissing = 0;
		double penalizer = 0;
		for (int i = 0; i < 12; i++) {
			if (chord[i] == 1) {
				if (present[i] == 0) {
					return 0;
				}
			} else if (chord[i] == 2) {
				nottotal++;
				if (present[i] == 0) {
					notmissing++;
				}
			} else if (present[i] != 0) {
				/**
				 * Esta nota no está en el acorde pero también está en el piano
				 * roll, penalizar
				 */
				penalizer = penalizer + 0.2;
			}
		}

		if (notmissing == 0) {
			return (1.0 - penalizer);
		} else {
			/*
			 * Falta una de las notas opcionales: medio puntaje
			 */
			if (notmissing == 1) {
				return (0.5 - penalizer);
			} else {
				return 0;
			}
		}
	}

	private void ruleOutput(String string) {
		System.out.println(string);
	}

	/**
	 * 
	 * Distribuir el peso del claculado arriba en el siguiente nivel y pedirlo
	 * arriba
	 * 
	 * @param space
	 * @throws IMException
	 */
	private void calcKeyWheight(PolyphonicSongTree space) throws IMException {
		if (space.isLeaf()) {
			TonalityTreeKey ttk = calTonalitiesProbabilities(space);
			ttk.rank();
			((PolyphonicSongTreeKey) space.getKey()).setDecorator(ttk);
		} else {
			((PolyphonicSongTreeKey) space.getKey()).getData();

			float childPunctuations[][] =
					new float[this.keys.length][space.getNumChildren()];
			int nChilds = space.getNumChildren();
			for (int j = 0; j < nChilds; j++) {
				PolyphonicSongTree child = (PolyphonicSongTree) space.getChild(j);
				calcKeyWheight(child);
				for (int i = 0; i < this.keys.length; i++) {
					childPunctuations[i][j] =
							((TonalityTreeKey) ((PolyphonicSongTreeKey) child
									.getKey()).getDecorator())
									.getTonalityWheight(keys[i]);
				}
			}

			// Calcular el puntaje del nodo actual

			TonalityTreeKey ttk = calTonalitiesProbabilities(space);
			ttk.rank();
			((PolyphonicSongTreeKey) space.getKey()).setDecorator(ttk);

			// Sumar ambos y guardarlos en el nodo

			TonalityTreeKey summed = new TonalityTreeKey();

			for (int i = 0; i < this.keys.length; i++) {
				float sumVal = ttk.getTonalityWheight(keys[i]);
				for (int j = 0; j < nChilds; j++) {
					sumVal += childPunctuations[i][j];
				}
				summed.addTonality(keys[i], sumVal);
			}
			summed.rank();
			((PolyphonicSongTreeKey) space.getKey()).setDecorator(summed);
		}
	}

	private KeyChange getBestKeySegmentation(PolyphonicSongTree tree)
			throws NoMeterException, IMException, NoKeyChangeException {
		// Borrar todos los cambios de tonalidad
		for (Iterator it = song.getMetaelements().iterator(); it.hasNext();) {
			Metaelement me = (Metaelement) it.next();
			if (me.getClass() == KeyChange.class) {
				it.remove();
			}
		}
		if (song.getMetaelements(KeyChange.class).size() > 0) {
			throw new IMException("Key changes badly removed");
		}

		int nMeasures = tree.getNumChildren();

		// Set up lattices
		float[][] latticeHeight = new float[24][nMeasures];
		int[][] latticeParent = new int[24][nMeasures];
		for (int i = 0; i < 24; i++) {
			PolyphonicSongTree pst = (PolyphonicSongTree) tree.getChild(0);
			/* Base case */
			latticeHeight[i][0] =
					((TonalityTreeKey) ((PolyphonicSongTreeKey) pst.getKey())
							.getDecorator()).getTonalityWheight(keys[i]);
			latticeParent[i][0] = -1;
		}

		// Populate lattices
		for (int e = 1; e < nMeasures; e++) {
			PolyphonicSongTree pst = (PolyphonicSongTree) tree.getChild(e);

			for (int i = 0; i < 24; i++) {
				float maxHeight = Float.MAX_VALUE;
				int whatParent = -1;

				// Chequear resto de padres
				for (int j = 0; j < 24; j++) {
					float h = latticeHeight[j][e - 1];
					h +=
							((TonalityTreeKey) ((PolyphonicSongTreeKey) pst
									.getKey()).getDecorator())
									.getTonalityWheight(keys[i]);

					/* Penalizar el cambio de tonalidad */
					if (j != i) {
						h += 5;
					}

					if (h < maxHeight) {
						maxHeight = h;
						whatParent = j;
					}
				}

				latticeHeight[i][e] = maxHeight;
				latticeParent[i][e] = whatParent;

			}
		}

		// Recuperar el mejor camino
		float maxascendHeight = Float.MAX_VALUE;
		int lastLevel = -1;
		for (int i = 0; i < 24; i++) {
			float h = latticeHeight[i][nMeasures - 1];
			if (h < maxascendHeight) {
				maxascendHeight = h;
				lastLevel = i;
			}
		}
		int bestPath[] = new int[nMeasures];

		// Descendiendo, el último nivel está ahí mismo
		bestPath[nMeasures - 1] = lastLevel;

		// Reconstruyendo el camino hacia atrás
		for (int i = nMeasures - 2; i >= 0; i--) {
			int lastParent = latticeParent[lastLevel][i + 1];
			bestPath[i] = lastParent;
			lastLevel = lastParent;
		}

		// Calcular histogramas
		int histo[] = new int[24];
		for (int i = 0; i < 24; i++) {
			histo[i] = 0;
		}

		int last = -1;
		// Añadir un cambio de tonalidad en cada compás donde cambia la tonalidad
		for (int i = 0; i < nMeasures; i++) {
			int curr = bestPath[i];
			if (curr != last) {
				last = curr;

				long instant;

				if ((bestPath[i] % 2) == 0) {
					instant = i * song.getMeasureDuration();
					int mod = bestPath[i] / 2;
					KeyChange kc =
							new KeyChange(instant, mod,
									'M');
					song.addMetaelement(kc);
				} else {
					instant = i * song.getMeasureDuration();
					int mod = bestPath[i] / 2;
					KeyChange kc =
							new KeyChange(instant, mod,
									'm');
					song.addMetaelement(kc);

				}

				histo[curr]++;
			}
		}

		return song.getFirsKeyChange();
	}

	public void setDebug(boolean debug) {
		TreeKeyMelodySegmenter.debug = debug;
	}

	/*
	 * Determine the key signature with highest duration ignoring silences
	 */
	public Hashtable bestTonalityFromAlterations(Song song)
			throws IMException {
		double keyDurationFromAlterations[] =
				new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		double resolution = song.getResolution();
		for (int i = 0; i < song.getNumVoices(); i++) {
			Voice voice = song.getVoice(i);

			int number_of_notes = voice.getNumNotes();

			for (int j = 0; j < number_of_notes; j++) {
				Note note = voice.getNote(j);

				if (!note.isSilence()) {
					keyDurationFromAlterations[note.getFoldedPitch() - 1] +=
							note.getDuration() / resolution;
				}
			}
		}

		return bestTonalityFromAlterations(keyDurationFromAlterations);
	}

	/**
	 * Choose the best tonality according to alterations' voice duration
	 * 
	 * @param keyDuration :
	 *            Pitch duration
	 * @return
	 */
	protected Hashtable bestTonalityFromAlterations(double[] keyDuration) {

		// Rellenar los histoSharps y los histoFlats con los números de los
		// armaduras
		int[][] histoSharps = new int[7][12];
		int[][] histoFlats = new int[7][12];
		int historial = 1;

		for (int i = 0; i < 7; i++) {
			// Inicializar el keySignature
			for (int j = 0; j < 12; j++) {
				histoSharps[i][j] = 0;
				histoFlats[i][j] = 0;
			}

			for (int j = 0; j < historial; j++) {
				histoSharps[i][KeyChange.SHARPS_FIFTHS_CIRCLE[j]] = 1;
				histoFlats[i][KeyChange.FLATS_FIFTHS_CIRCLE[j]] = 1;
			}

			historial++;
		}

		/*
		 * Comprobamos la correlación entre el keySignature extraído y las
		 * notas del vector H
		 */
		double sumA = 0;
		int cKeyA = -1;
		double sumB = 0;
		int cKeyB = -1;

		double total = 0;

		Hashtable keys = new Hashtable();
		if (keyDuration[1] + keyDuration[3] + keyDuration[6] + keyDuration[8] + keyDuration[10] == 0) {
			return keys; // no black key, no alterations (E#, B#, Cb, Fb sound as F, C, B, E): C major
		}

		for (int i = 0; i < 7; i++) {
			double sumAi = 0;
			double sumBi = 0;
			double decA = 0;
			double decB = 0;
			for (int j = 0; j < 12; j++) {
				sumAi = sumAi + (histoSharps[i][j] * keyDuration[j]);
				sumBi = sumBi + (histoFlats[i][j] * keyDuration[j]);

				decA = decA + (histoSharps[i][j] * keyDuration[(12 + j - 1) % 12]);
				decB = decB + (histoFlats[i][j] * keyDuration[(j + 1) % 12]);
			}
			total = total + sumAi + sumBi + decA + decB;
			/* que tenga muchas de histo y muy poco del vecino inferior */
			sumAi = sumAi / (decA + 1);
			sumBi = sumBi / (decB + 1);
			KeyChange kcA =
					new KeyChange(0, KeyChange.getKeyFromKeySignature(i + 1,
							'M'), 'M');
			KeyChange kcB =
					new KeyChange(0, KeyChange.getKeyFromKeySignature(-i - 1,
							'M'), 'M');
			// enharmonic keys (7 sharps and 5 flats, 6 and 6, 5 and 7) keep the best score
			keys.merge(kcA, new Double(sumAi), (a, b) -> Math.max((Double) a, (Double) b));
			keys.merge(kcB, new Double(sumBi), (a, b) -> Math.max((Double) a, (Double) b));
		}
		logger.config("TODO - falta añadir tonos menores (CM: segmentate la da cuando ninguna puntúa)");
		return keys;

	}
}
